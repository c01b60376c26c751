package com.dalrovel.seagame;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.os.Looper;

import com.minelor.engine.GameActivity;
import com.minelor.engine.stub.EngineCalls;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;

/**
 * Test helper: starts the game as the host does and plays the user's and Unity's parts.
 */
public final class Game {

	public static final String[] PERMISSIONS = {Manifest.permission.READ_EXTERNAL_STORAGE,
			Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.GET_ACCOUNTS};

	/** Launches CustomGameActivity; with granted, the permissions are given before it starts. */
	public static ActivityController<CustomGameActivity> launch(boolean granted) {
		GameActivity.bclearBg = false;
		EngineCalls.take();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		ActivityManager.MemoryInfo memory = new ActivityManager.MemoryInfo();
		memory.availMem = 1536L << 20;
		memory.totalMem = 3L << 30;
		shadowOf((ActivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.ACTIVITY_SERVICE)).setMemoryInfo(memory);
		if (granted) {
			shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(PERMISSIONS);
		}
		ActivityController<CustomGameActivity> controller = Robolectric.buildActivity(CustomGameActivity.class).setup();
		idle();
		return controller;
	}

	/** Launches without permissions and answers the request as a user who allows them. */
	public static CustomGameActivity launchAndGrant() {
		CustomGameActivity activity = launch(false).get();
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(PERMISSIONS);
		activity.onRequestPermissionsResult(1, PERMISSIONS, new int[]{PackageManager.PERMISSION_GRANTED,
				PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
		idle();
		return activity;
	}

	/** One Unity frame. */
	public static void frame() {
		GameActivity.CallThreadOnGLThread();
		idle();
	}

	public static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The messages logged under tag, one per line. */
	public static String logs(String tag) {
		StringBuilder text = new StringBuilder();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
			text.append(item.msg).append('\n');
		}
		return text.toString();
	}
}
