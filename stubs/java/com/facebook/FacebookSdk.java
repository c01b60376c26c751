/*
 * Stand-in for the Facebook Android SDK's FacebookSdk, a sign-in and app-events service that cannot
 * be had here. Only the member the project's com.minelor.facebook wrappers call. The call is written
 * with its argument to the Android log under the tag "FacebookSdk" (Robolectric's ShadowLog reads
 * it back).
 */
package com.facebook;

import android.content.Context;
import android.util.Log;

public final class FacebookSdk {
	private static final String TAG = "FacebookSdk";

	private FacebookSdk() {
	}

	public static void sdkInitialize(Context context) {
		Log.i(TAG, "sdkInitialize(" + (context == null ? "null" : context.getClass().getName()) + ")");
	}
}
