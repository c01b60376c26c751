package com.minelor.facebook;

import android.app.Activity;
import android.os.Bundle;

import com.facebook.appevents.AppEventsLogger;
import com.minelor.engine.utils.system.DebugUtil;

/**
 * Sends app events to Facebook through a logger for the main activity.
 */
public class FacebookAppEventLogger {
	private static final String TAG = "FacebookAppEventLogger";

	/** The value is sent only when hasValue is set and a value is given. */
	public static void logEvent(String eventName, boolean hasValue, Double value, Bundle params) {
		Activity activity = GameAppInfo.getMainActivity();
		if (activity == null) {
			DebugUtil.LogErr(TAG, "logEvent " + eventName + ": no main activity");
			return;
		}
		AppEventsLogger logger = AppEventsLogger.newLogger(activity);
		if (hasValue && value != null) {
			logger.logEvent(eventName, value.doubleValue(), params);
		} else {
			logger.logEvent(eventName, params);
		}
	}
}
