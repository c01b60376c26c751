package com.minelor.googleplay;

import android.app.Activity;

/**
 * The game's main activity, kept for Google Play requests. None is made in this build.
 */
public class GameAppInfo {

	private static Activity mainActivity = null;

	public static void setMainActivity(Activity activity) {
		mainActivity = activity;
	}
}
