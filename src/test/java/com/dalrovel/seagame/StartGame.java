/*
 * Drives a full first start of the game under Robolectric and prints the game layout's views, the
 * latest toast and the recorded calls at two points for a reader to inspect. Game.launchAndGrant
 * creates the activity and grants its permissions; a Runnable queued on the game thread then waits
 * until Game.frame runs one frame. The asserts check that the frame ran queued work, removed the
 * splash view, wrote files into the app's files directory and sent the expected Unity and Flurry
 * calls.
 */
package com.dalrovel.seagame;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.view.ViewGroup;

import com.minelor.engine.GameActivity;
import com.minelor.engine.stub.EngineCalls;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

/**
 * The README's start: the host launches the game, the user allows the permissions, Unity runs one
 * frame; it prints what shows and what the engine received.
 */
@RunWith(RobolectricTestRunner.class)
public class StartGame {

	@Test
	public void launchGrantAndFirstFrame() {
		CustomGameActivity activity = Game.launchAndGrant();
		// The permission request is expected to use request code 1.
		assertEquals(1, shadowOf(activity).getLastRequestedPermission().requestCode);
		print("after launch and grant", activity);
		// A one-element array lets the anonymous Runnable record that it ran, since a captured
		// local must be effectively final.
		final boolean[] ran = {false};
		GameActivity.runOnGameThread(new Runnable() {
			public void run() {
				ran[0] = true;
			}
		});
		// Before the first frame the splash view is still in the layout and the Runnable has not
		// run.
		assertTrue(activity.getGameLayout().findViewById(GameActivity.IMGBG_VIEW_ID) != null);
		Game.frame();
		print("after the first frame", activity);

		assertTrue(ran[0]);
		assertNull(activity.getGameLayout().findViewById(GameActivity.IMGBG_VIEW_ID));
		// cacert.pem must be non-empty, not merely present, and the first-install marker file must
		// exist.
		assertTrue(new File(activity.getFilesDir(), "cacert.pem").length() > 0);
		assertTrue(new File(activity.getFilesDir(), "makeFirstInstall.txt").exists());
		// (?s) lets . match line breaks, so the UnitySendMessage line may sit anywhere in the
		// Unity log; its last argument may be any number.
		assertTrue(Game.logs("UnityPlayer").matches("(?s).*UnitySendMessage\\(swf2D, calledbyandroid, \\d+\\).*"));
		assertTrue(Game.logs("FlurryAgent").contains("logEvent(Obb_Is_Not_Exisit, {ObbPath="));
	}

	/**
	 * Output only, no asserts. It calls EngineCalls.take, which the other tests use to clear the
	 * recorded engine calls, so printing also empties that record.
	 */
	private static void print(String when, GameActivity activity) {
		System.out.println("=== " + when + " ===");
		ViewGroup layout = activity.getGameLayout();
		System.out.println("game layout views:");
		for (int i = 0; i < layout.getChildCount(); i++) {
			View child = layout.getChildAt(i);
			// Marks the child whose id is IMGBG_VIEW_ID as the splash.
			System.out.println("  " + child.getClass().getSimpleName() + " id=" + child.getId() + (child.getId() == GameActivity.IMGBG_VIEW_ID ? " (splash)" : ""));
		}
		System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
		System.out.print("Unity received:\n" + Game.logs("UnityPlayer"));
		System.out.print("engine received:\n" + EngineCalls.take());
	}
}
