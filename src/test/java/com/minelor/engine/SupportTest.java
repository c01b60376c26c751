package com.minelor.engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.dalrovel.seagame.CustomGameActivity;
import com.dalrovel.seagame.Game;
import com.dalrovel.seagame.R;
import com.helpshift.support.HSApiData;
import com.helpshift.support.HSStorage;
import com.helpshift.util.HelpshiftContext;
import com.minelor.engine.bugly.BuglyInterface;
import com.minelor.engine.helpshift.HelpshiftInterface;
import com.tencent.bugly.crashreport.CrashReport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.HashMap;

/**
 * Crash reports to Bugly and customer support through Helpshift. Bugly keeps the custom errors
 * and logs to itself (memory, its database, its server): only the app id, user id and user data
 * can be read back through its API.
 */
@RunWith(RobolectricTestRunner.class)
public class SupportTest {

	@Test
	public void buglyHasTheAppIdUserIdAndUserData() {
		CustomGameActivity game = Game.launch(true).get();
		assertEquals(game.getString(R.string.BuglyAppId), CrashReport.getAppID());
		BuglyInterface.setBuglyPlayerId("player-42");
		BuglyInterface.setBuglyUserData("guild", "Sea Wolves");
		assertEquals("player-42", CrashReport.getUserId());
		assertEquals("Sea Wolves", CrashReport.getUserData(game, "guild"));
	}

	@Test
	public void contactUsOpensWithTheMetadataAndTags() throws Exception {
		CustomGameActivity game = Game.launch(true).get();
		HashMap<String, Object> meta = new HashMap<String, Object>();
		meta.put("level", "12");
		HelpshiftInterface.helpshiftContactUs(meta, new String[]{"vip"});
		helpshiftRuns();
		Intent screen = shadowOf(game).getNextStartedActivity();
		assertEquals("com.helpshift.support.activities.ParentActivity", screen.getComponent().getClassName());
		assertEquals(1, screen.getIntExtra("support_mode", 0));
		assertEquals("{\"level\":\"12\",\"hs-tags\":[\"vip\"]}", helpshiftStore().getCustomMetaData().toString());
	}

	@Test
	public void faqOpensWithTheMetadataAndNoTagsWhenNoneAreGiven() throws Exception {
		CustomGameActivity game = Game.launch(true).get();
		HashMap<String, Object> meta = new HashMap<String, Object>();
		meta.put("level", "13");
		HelpshiftInterface.helpshiftShowFAQ(meta, new String[0]);
		helpshiftRuns();
		Intent screen = shadowOf(game).getNextStartedActivity();
		assertEquals("com.helpshift.support.activities.ParentActivity", screen.getComponent().getClassName());
		assertFalse(screen.hasExtra("support_mode"));
		assertFalse(meta.containsKey("hs-tags"));
		assertEquals("{\"level\":\"13\"}", helpshiftStore().getCustomMetaData().toString());
	}

	@Test
	public void loginReachesHelpshiftAfterALogout() {
		Game.launch(true);
		HelpshiftInterface.helpshiftLoginUser("u6", "Bob", "bob@sea.example");
		HelpshiftInterface.helpshiftLoginUser("u7", "Ann", "ann@sea.example");
		helpshiftRuns();
		assertEquals("u7", helpshiftStore().getLoginIdentifier());
		HSApiData user = new HSApiData(HelpshiftContext.getApplicationContext());
		assertEquals("Ann", user.getUsername());
		assertEquals("ann@sea.example", user.getEmail());
	}

	/** Helpshift works on its own thread and then posts to the UI thread: lets both run. */
	private static void helpshiftRuns() {
		for (Looper looper : ShadowLooper.getAllLoopers()) {
			if (looper.getThread().getName().equals("com.helpshift.api.runner")) {
				shadowOf(looper).idle();
			}
		}
		Game.idle();
	}

	/** What Helpshift stored, in the app it was installed in (the first one in this JVM). */
	private static HSStorage helpshiftStore() {
		return new HSStorage(HelpshiftContext.getApplicationContext());
	}
}
