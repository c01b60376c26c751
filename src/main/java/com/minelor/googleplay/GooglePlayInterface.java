package com.minelor.googleplay;

import android.content.Intent;

import com.minelor.engine.utils.system.DebugUtil;

/**
 * Google Play results of the main activity. This build starts no Google Play request, so no result
 * is ever its own.
 */
public class GooglePlayInterface {
	private static final String TAG = "GooglePlayInterface";

	/** Returns whether the result belonged to a Google Play request: never, in this build. */
	public static boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		DebugUtil.LogDebug(TAG, "handleActivityResult " + requestCode + " " + resultCode + ": not a Google Play request");
		return false;
	}
}
