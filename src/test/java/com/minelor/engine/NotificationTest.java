/*
 * Exercises local notifications and push messages under Robolectric, reading posted notifications
 * from the shadow NotificationManager. Local pushes are queued through NotificationUtils while the
 * game runs; stopping the game starts LocalNotificationService with their contents, times and
 * types, and the service posts them later, so checks wait through await. Push messages are fed
 * straight to GCMIntentService.onHandleIntent as RECEIVE or REGISTRATION intents. Several tests
 * null the static GameActivity.gameActivity to act as a process without the game, and restore it
 * in finally because later tests share it.
 */
package com.minelor.engine;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.DialogInterface;
import android.content.Intent;
import android.provider.Settings;

import com.dalrovel.seagame.CustomGameActivity;
import com.dalrovel.seagame.Game;
import com.google.android.gcm.GCMRegistrar;
import com.minelor.engine.stub.EngineCalls;
import com.minelor.engine.utils.notification.LocalNotificationService;
import com.minelor.engine.utils.notification.NotificationUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPendingIntent;
import org.robolectric.shadows.ShadowSystemClock;

import java.net.URLEncoder;
import java.time.Duration;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.function.BooleanSupplier;

/** Local notifications (NotificationUtils, LocalNotificationService) and push messages (GCMIntentService). */
@RunWith(RobolectricTestRunner.class)
public class NotificationTest {

	private final Application app = RuntimeEnvironment.getApplication();

	@Test
	public void backgroundSchedulesFuturePushesAndTapReachesEngine() throws Exception {
		ActivityController<CustomGameActivity> game = Game.launch(true);
		long now = System.currentTimeMillis() / 1000;
		// A push needs its type switched on; the first push here is cancelled and the second is
		// already past.
		NotificationUtils.setLocalPushSwitch("BUILD", true);
		NotificationUtils.addLocalPush("Gone", "BUILD", now + 60);
		NotificationUtils.cancelAllLocalPush();
		NotificationUtils.addLocalPush("Old", "BUILD", now - 60);
		NotificationUtils.addLocalPush("Barracks ready", "BUILD", now + 3);
		NotificationUtils.addLocalPush("Attack soon", "COMBAT", now + 3600);
		// Clears earlier started services so the next one read is the one started when the game
		// goes to the background.
		shadowOf(app).clearStartedServices();
		game.pause().stop();
		Intent started = shadowOf(app).getNextStartedService();
		List<String> contents = Arrays.asList(started.getStringArrayExtra(LocalNotificationService.KEY_NOTIFICATION_CONTENTS));
		// Of the three pushes not cancelled only two reach the service; Barracks ready is one of
		// them, as the request-code check below relies on.
		assertEquals(2, contents.size());

		LocalNotificationService service = service();
		// The service asks for redelivery and posts later, so the test waits for the first
		// notification, due 3 s after now.
		assertEquals(Service.START_REDELIVER_INTENT, service.onStartCommand(started, 0, 1));
		assertTrue(await(() -> notifications().size() > 0));
		Notification n = notifications().get(0);
		// The title is the app name, the text the push content and the small icon the app icon.
		assertEquals("Sea Game", n.extras.getString(Notification.EXTRA_TITLE));
		assertEquals("Barracks ready", n.extras.getString(Notification.EXTRA_TEXT));
		assertEquals(R.drawable.icon, n.getSmallIcon().getResId());
		assertFalse(shadowOf(service).isStoppedBySelf());
		service.onDestroy();

		ShadowPendingIntent tap = shadowOf(n.contentIntent);
		// The tap intent's request code is 200 plus the content's index in the array sent to the
		// service.
		assertEquals(200 + contents.indexOf("Barracks ready"), tap.getRequestCode());
		assertEquals(CustomGameActivity.class.getName(), tap.getSavedIntent().getComponent().getClassName());
		// Clears engine calls so the check below sees only what the tap caused; the event arrives
		// on the next frame.
		EngineCalls.take();
		game.newIntent(tap.getSavedIntent());
		Game.frame();
		assertTrue(EngineCalls.take().contains("CommonUtils.onCustomEngineEvent(onClickNotification, BUILD)"));
	}

	@Test
	public void switchesRedeliveryAndGameInFront() throws Exception {
		ActivityController<CustomGameActivity> game = Game.launch(true);
		long now = System.currentTimeMillis() / 1000;
		// With every type switched off, stopping the game starts no service.
		NotificationUtils.setLocalPushSwitch("BUILD", false);
		NotificationUtils.setLocalPushSwitch("COMBAT", false);
		NotificationUtils.addLocalPush("Walls done", "BUILD", now + 60);
		shadowOf(app).clearStartedServices();
		game.pause().stop();
		assertNull(shadowOf(app).getNextStartedService());

		// A hand-made redelivered intent with one BUILD push due a second ago.
		Intent intent = new Intent().putExtra(LocalNotificationService.KEY_NOTIFICATION_CONTENTS, new String[]{"Walls done"})
				.putExtra(LocalNotificationService.KEY_NOTIFICATION_TIMES, new long[]{now - 1})
				.putExtra(LocalNotificationService.KEY_NOTIFICATION_TYPES, new String[]{"BUILD"});
		LocalNotificationService refused = service();
		// While every switch is off the redelivered intent is refused: not sticky, and the service
		// stops itself.
		assertEquals(Service.START_NOT_STICKY, refused.onStartCommand(intent, Service.START_FLAG_REDELIVERY, 1));
		assertTrue(shadowOf(refused).isStoppedBySelf());
		NotificationUtils.setLocalPushSwitch("COMBAT", true);
		// With a switch on and the game back in front, the service accepts the intent but stops
		// without posting anything.
		game.restart().start().resume();
		LocalNotificationService inFront = service();
		assertEquals(Service.START_REDELIVER_INTENT, inFront.onStartCommand(intent, Service.START_FLAG_REDELIVERY, 1));
		assertTrue(await(() -> shadowOf(inFront).isStoppedBySelf()));
		assertEquals(0, notifications().size());

		GameActivity running = GameActivity.gameActivity;
		GameActivity.gameActivity = null; // the system restarts the service in a new process
		try {
			LocalNotificationService restarted = service();
			// With no game activity, the same intent is accepted and posts exactly one
			// notification.
			assertEquals(Service.START_REDELIVER_INTENT, restarted.onStartCommand(intent, Service.START_FLAG_REDELIVERY, 1));
			assertTrue(await(() -> notifications().size() == 1));
		} finally {
			// Restored because the static is shared with later tests.
			GameActivity.gameActivity = running;
		}
	}

	/**
	 * A created LocalNotificationService; onStartCommand is called by hand.
	 */
	private LocalNotificationService service() {
		return Robolectric.buildService(LocalNotificationService.class).create().get();
	}

	private List<Notification> notifications() {
		return shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications();
	}

	/**
	 * Polls up to 50 × 100 ms = 5 s, then checks once more so a late success still counts.
	 */
	private static boolean await(BooleanSupplier done) throws InterruptedException {
		for (int i = 0; i < 50 && !done.getAsBoolean(); i++) {
			Thread.sleep(100);
		}
		return done.getAsBoolean();
	}

	@Test
	public void tokenToEngineMessageShownInBackgroundUnregisterTellsServer() throws Exception {
		ActivityController<CustomGameActivity> game = Game.launch(true);
		// Launching starts the GCM registration service; its intent, handled here, carries the
		// registration id.
		Intent registration = shadowOf(app).getNextStartedService();
		GCMIntentService service = Robolectric.buildService(GCMIntentService.class).create().get();
		// Clears earlier engine calls so the token call is the only one read.
		EngineCalls.take();
		service.onHandleIntent(registration);
		assertEquals("CommonUtils.setGCMToken(" + registration.getStringExtra("registration_id") + ")\n", EngineCalls.take());

		game.pause().stop();
		// The message is Base64, then URL-encoded; the service undoes both. The game is stopped,
		// so the push is shown.
		service.onHandleIntent(message(URLEncoder.encode(base64("Your fleet is home"), "UTF-8"), null, "FLEET"));
		Notification n = notifications().get(0);
		assertEquals("Your fleet is home", n.extras.getString(Notification.EXTRA_TEXT));
		// The reserved_type extra becomes the tap intent's notificationType extra.
		assertEquals("FLEET", shadowOf(n.contentIntent).getSavedIntent().getStringExtra("notificationType"));

		GCMRegistrar.unregister(app);
		// Unregistering starts the service with an intent that sets the engine's token to empty.
		service.onHandleIntent(shadowOf(app).getNextStartedService());
		assertEquals("CommonUtils.setGCMToken()\n", EngineCalls.take());
	}

	@Test
	public void decodingDroppingAndWhenShown() throws Exception {
		ActivityController<CustomGameActivity> game = Game.launch(true);
		GCMIntentService service = Robolectric.buildService(GCMIntentService.class).create().get();
		String text = "Größer ~~~> Sieg";
		String encoded = base64(text); // holds a '+', sent without URL encoding
		// With the game in front the push is not shown.
		service.onHandleIntent(message(encoded, null, null));
		assertEquals(0, notifications().size());

		game.pause().stop();
		// An empty message is dropped even in the background.
		service.onHandleIntent(message("", null, "EMPTY"));
		assertEquals(0, notifications().size());
		service.onHandleIntent(message(encoded, URLEncoder.encode(base64("https://sea.example/news?a=1"), "UTF-8"), null));
		Notification n = notifications().get(0);
		assertEquals(text, n.extras.getString(Notification.EXTRA_TEXT));
		// The url extra, decoded the same way, becomes the tap intent's data.
		assertEquals("https://sea.example/news?a=1", shadowOf(n.contentIntent).getSavedIntent().getDataString());

		GameActivity running = GameActivity.gameActivity;
		GameActivity.gameActivity = null;
		// With no game activity and the clock 1 ms later, the next push is posted as a second
		// notification rather than replacing the first.
		ShadowSystemClock.advanceBy(Duration.ofMillis(1));
		try {
			service.onHandleIntent(message(base64("Come back"), null, null));
		} finally {
			GameActivity.gameActivity = running;
		}
		assertEquals(2, notifications().size());
	}

	@Test
	public void errorsOpenDialogsUntilMuted() {
		CustomGameActivity activity = Game.launch(true).get();
		GCMIntentService service = Robolectric.buildService(GCMIntentService.class).create().get();
		// The mute flag is static; it is reset in finally so later tests see dialogs.
		GCMIntentService.isAlertMute = false;
		try {
			error(service, "ACCOUNT_MISSING");
			// Each error id opens its own dialog: 8 for a missing account, 9 for failed
			// authentication.
			assertEquals((Integer) 8, shadowOf(activity).getLastShownDialogId());
			error(service, "AUTHENTICATION_FAILED");
			assertEquals((Integer) 9, shadowOf(activity).getLastShownDialogId());
			click(activity, 8, DialogInterface.BUTTON_POSITIVE);
			assertEquals(Settings.ACTION_ADD_ACCOUNT, shadowOf(activity).getNextStartedActivity().getAction());
			click(activity, 9, DialogInterface.BUTTON_POSITIVE);
			assertEquals(Settings.ACTION_SYNC_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
			// The negative button mutes alerts: the next error opens no new dialog, so the last
			// shown id stays 9.
			click(activity, 9, DialogInterface.BUTTON_NEGATIVE);
			error(service, "ACCOUNT_MISSING");
			assertEquals((Integer) 9, shadowOf(activity).getLastShownDialogId());

			GCMIntentService.isAlertMute = false;
			GameActivity.gameActivity = null; // the push service runs without the game
			// Without a game activity these errors must still pass without throwing.
			error(service, "ACCOUNT_MISSING");
			error(service, "AUTHENTICATION_FAILED");
		} finally {
			GCMIntentService.isAlertMute = false;
			GameActivity.gameActivity = activity;
		}
	}

	/**
	 * Delivers a REGISTRATION intent carrying an error, then idles the looper so posted work, such
	 * as showing a dialog, runs before the checks.
	 */
	private static void error(GCMIntentService service, String errorId) {
		service.onHandleIntent(new Intent("com.google.android.c2dm.intent.REGISTRATION").putExtra("error", errorId));
		Game.idle();
	}

	private static void click(GameActivity activity, int id, int button) {
		((AlertDialog) shadowOf(activity).getDialogById(id)).getButton(button).performClick();
		Game.idle();
	}

	/**
	 * Builds a RECEIVE intent; a null url or type leaves that extra null.
	 */
	private static Intent message(String message, String url, String type) {
		return new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("message", message).putExtra("url", url)
				.putExtra("reserved_type", type);
	}

	/**
	 * Standard Base64 of the UTF-8 bytes, whose alphabet includes '+' and '/'.
	 */
	private static String base64(String text) {
		return Base64.getEncoder().encodeToString(text.getBytes(UTF_8));
	}
}
