/*
 * Checks that game lifecycle events and engine tracking calls reach the analytics and tracking
 * libraries, read back as per-library text logs from Game.logs. The lifecycle test compares Flurry
 * and EventTracker logs across launch, pause and stop and waits for Umeng's preference timestamps.
 * The tracking tests call CommonUtils statics directly, some from a separate thread whose work
 * only shows once the UI thread is idled. The last two drive the Flurry and Chartboost plug-ins
 * through InterfaceAnalytics and compare their full call logs.
 */
package com.minelor.engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.SharedPreferences;
import android.provider.Settings;

import com.chartboost.sdk.Chartboost;
import com.dalrovel.seagame.CustomGameActivity;
import com.dalrovel.seagame.Game;
import com.minelor.engine.plugin.InterfaceAnalytics;
import com.minelor.engine.plugin.PluginListener;
import com.minelor.engine.utils.common.CommonUtils;
import com.minelor.engine.utils.sdk.AnalyticsChartBoost;
import com.minelor.engine.utils.sdk.AnalyticsFlurry;
import com.minelor.engine.utils.sdk.CommonMarketSDKUtils;
import com.minelor.engine.utils.system.DeviceInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.util.Hashtable;

/** Analytics and tracking, and the analytics plug-ins. */
@RunWith(RobolectricTestRunner.class)
public class AnalyticsTest {

	/**
	 * The activity's class name as it is printed in the logs.
	 */
	private static final String GAME = "com.dalrovel.seagame.CustomGameActivity";

	@Test
	public void launchAndLifecycleReachFlurryEventTrackerAndUmeng() throws Exception {
		// A fixed ANDROID_ID so the expected EventTracker suffix can include it.
		Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "a1d2");
		ActivityController<CustomGameActivity> game = Game.launch(true);
		// Suffix that each EventTracker line carries; the uid comes from DeviceInfo so it matches
		// whatever the game computed.
		String ids = " activity=" + GAME + " env=test uid=" + DeviceInfo.getUdid() + " androidId=a1d2";
		assertTrue(Game.logs("FlurryAgent").startsWith("init(" + GAME + ", FLURRY_API_KEY)\n"));
		assertTrue(Game.logs("FlurryAgent").contains("logEvent(T0TonCreate, {UDID=" + DeviceInfo.getUDIDExt() + "})\n"));
		assertTrue(Game.logs("FlurryAgent").endsWith("\nonStartSession(" + GAME + ")\n"));
		assertTrue(Game.logs("EventTracker").startsWith("onCreate" + ids + "\nonStart" + ids + "\nonResume" + ids + "\n"));
		SharedPreferences umeng = game.get().getSharedPreferences("umeng_general_config", 0);
		assertTrue(umengSets(umeng, "a_start_time"));

		game.pause().stop();
		assertTrue(Game.logs("FlurryAgent").endsWith("logEvent(GameActivity_onPause, {})\nonEndSession(" + GAME + ")\n"));
		// The pause line carries a session length in ms, matched as any number.
		assertTrue(Game.logs("EventTracker").matches("(?s).*\nonPause session=\\d+ms" + ids + "\nonStop" + ids + "\n"));
		assertTrue(umengSets(umeng, "a_end_time"));
		// Besides setting a_end_time, stop puts a_start_time back to 0.
		assertEquals(0, umeng.getLong("a_start_time", -1));
	}

	@Test
	public void engineTrackingCallsReachTheirServices() throws Exception {
		Game.launchAndGrant();
		String tracker = Game.logs("MobileAppTracker");
		// The tracker is initialised with the advertiser id and conversion key, and measureSession
		// is logged after that.
		assertTrue(tracker.matches("init\\(" + GAME + ", MAT_ADVERTISER_ID, MAT_CONVERSION_KEY\\)\n(?s).*\nmeasureSession\\(\\).*\n"));
		CommonUtils.onTrackerEventPurchase("Gems", "gem_m", 0.99, 2, 1.98, "USD", "ord-1");
		CommonUtils.onTrackerEventAchievementUnlocked("ach-3");
		CommonUtils.onTrackerEventLevelAchieved(12);
		CommonUtils.onTrackerEventSpentCredits(30);
		CommonUtils.onTrackerEventTutorialComplete();
		CommonUtils.onTrackerEventInvite();
		CommonUtils.onTrackerEventRated(4.5);
		CommonUtils.onTrackerEventShare();
		// Full equality on the log: each call adds one measureEvent line and nothing else; the
		// purchase of quantity 2 at 0.99 logs revenue 1.98 and the order id as advertiserRefId.
		assertEquals(tracker
				+ "measureEvent(purchase {eventItems=[Gems {quantity=2, unitPrice=0.99, attribute1=gem_m}], revenue=1.98, currencyCode=USD, advertiserRefId=ord-1})\n"
				+ "measureEvent(achievement_unlocked {contentId=ach-3})\nmeasureEvent(level_achieved {level=12})\n"
				+ "measureEvent(spent_credits {quantity=30})\nmeasureEvent(tutorial_complete)\nmeasureEvent(invite)\n"
				+ "measureEvent(rated {rating=4.5})\nmeasureEvent(share)\n", Game.logs("MobileAppTracker"));

		CommonUtils.addFlurryError("E42", "boom", "java.lang.Error");
		assertTrue(Game.logs("FlurryAgent").endsWith("onError(E42, boom, java.lang.Error)\n"));

		// the engine calls these from its own thread: they run once the UI thread gets to them
		Thread engine = new Thread(() -> {
			// Called off the UI thread: these are posted to the UI thread rather than run here.
			CommonUtils.trackNanigansSetUserId("u7");
			CommonUtils.trackNanigansPurchase("4.99", "gem_m", "2");
			CommonUtils.trackFBAppEventLevelUp("7");
		});
		engine.start();
		engine.join();
		// The worker has finished, yet nothing is logged until the looper runs.
		assertFalse(Game.logs("NanigansEventManager").contains("setUserId"));
		Game.idle();
		// String arguments arrive as numbers: quantity "2" becomes 2.0 and level "7" becomes 7.0.
		assertTrue(Game.logs("NanigansEventManager").endsWith("setUserId(u7)\ntrackPurchase(4.99, gem_m, 2.0)\n"));
		assertTrue(Game.logs("AppEventsLogger").endsWith("logEvent(LevelUp, 7.0, null)\n"));
	}

	@Test
	public void permissionsGrantedInSettingsSetTheTrackerUpOnResume() throws Exception {
		// Resets the static flag that marks the tracker as set up, so this launch can set it up
		// again.
		Field initialised = CommonMarketSDKUtils.class.getDeclaredField("sTrackerInitialised");
		initialised.setAccessible(true);
		initialised.setBoolean(null, false); // as in a new process
		// launch(false) is followed by an explicit grant, as when the user grants permissions in
		// settings; the next resume then initialises the tracker.
		ActivityController<CustomGameActivity> game = Game.launch(false);
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Game.PERMISSIONS);
		game.pause().resume();
		assertTrue(Game.logs("MobileAppTracker").matches("init\\(" + GAME + ", MAT_ADVERTISER_ID, MAT_CONVERSION_KEY\\)\n(?s).*\nmeasureSession\\(\\).*\n"));
	}

	@Test
	public void flurryPluginPassesEachCallToFlurry() {
		InterfaceAnalytics flurry = new AnalyticsFlurry(RuntimeEnvironment.getApplication());
		Hashtable<String, String> params = new Hashtable<String, String>();
		params.put("item", "gem");
		flurry.startSession("KEY1", "APP1");
		flurry.setDebugMode(true);
		flurry.setSessionContinueMillis(30000);
		flurry.setCaptureUncaughtException(true);
		flurry.setUserId("u7");
		flurry.logEvent("open");
		flurry.logEvent("buy", params);
		flurry.logTimedEventBegin("fight");
		flurry.logTimedEventEnd("fight");
		flurry.logError("boom");
		flurry.stopSession();
		// Mapping shown by the log: setDebugMode becomes setLogEnabled, a timed begin becomes
		// logEvent(name, true), and logError passes empty second and third arguments.
		assertEquals("init(android.app.Application, KEY1)\nonStartSession(android.app.Application)\nsetLogEnabled(true)\n"
				+ "setContinueSessionMillis(30000)\nsetCaptureUncaughtExceptions(true)\nsetUserId(u7)\nlogEvent(open, {})\n"
				+ "logEvent(buy, {item=gem})\nlogEvent(fight, true)\nendTimedEvent(fight)\nonError(boom, , )\n"
				+ "onEndSession(android.app.Application)\n", Game.logs("FlurryAgent"));
	}

	@Test
	public void chartboostPluginStartsAndRecachesWhatWasDismissed() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		// startSession takes the signature first and the app id second; Chartboost.onCreate
		// receives them the other way round.
		AnalyticsChartBoost plugin = new AnalyticsChartBoost(activity);
		((InterfaceAnalytics) plugin).startSession("SIGNATURE", "APPID");
		((InterfaceAnalytics) plugin).launch();
		// Each show is followed by its dismiss callback, after which the plug-in caches the same
		// location again; more-apps also asks whether to show a loading view.
		Chartboost.sharedChartboost().showInterstitial("Level1");
		Chartboost.sharedChartboost().showMoreApps();
		((PluginListener) plugin).onDestroy();
		// onDestroy ends with onStop as the last call.
		assertEquals("onCreate(android.app.Activity, APPID, SIGNATURE)\nonStart(android.app.Activity)\n"
				+ "showInterstitial(Level1)\ndidDismissInterstitial(Level1)\ncacheInterstitial(Level1)\n"
				+ "showMoreApps()\nshouldDisplayLoadingViewForMoreApps() = true\ndidDismissMoreApps()\ncacheMoreApps()\n"
				+ "onStop(android.app.Activity)\n", Game.logs("Chartboost"));
	}

	/** Umeng records on its own thread: waits up to 10 s for it to set key. */
	private static boolean umengSets(SharedPreferences umeng, String key) throws InterruptedException {
		// 0 is the default for an unset key, so the loop waits while the key is absent or still 0.
		for (int i = 0; i < 100 && umeng.getLong(key, 0) == 0; i++) {
			Thread.sleep(100);
		}
		return umeng.getLong(key, 0) != 0;
	}
}
