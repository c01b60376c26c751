/*
 * Stand-in for the Facebook Android SDK's AppEventsLogger, part of a sign-in and app-events service
 * that cannot be had here. Only the members the project's com.minelor.facebook wrappers call. There
 * is no Facebook server: each call is written with its arguments to the Android log under the tag
 * "AppEventsLogger" (Robolectric's ShadowLog reads it back).
 */
package com.facebook.appevents;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

public class AppEventsLogger {
	private static final String TAG = "AppEventsLogger";

	private AppEventsLogger() {
	}

	public static AppEventsLogger newLogger(Context context) {
		Log.i(TAG, "newLogger(" + (context == null ? "null" : context.getClass().getName()) + ")");
		return new AppEventsLogger();
	}

	public void logEvent(String eventName, Bundle parameters) {
		Log.i(TAG, "logEvent(" + eventName + ", " + parameters + ")");
	}

	public void logEvent(String eventName, double valueToSum, Bundle parameters) {
		Log.i(TAG, "logEvent(" + eventName + ", " + valueToSum + ", " + parameters + ")");
	}
}
