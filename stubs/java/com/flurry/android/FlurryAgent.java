/*
 * Stand-in for the Flurry Analytics SDK (com.flurry.android.FlurryAgent), which no registry serves
 * here. Only the members this project calls. There is no Flurry server to report to: every call is
 * written with its arguments to the Android log under the tag "FlurryAgent", which is where a run
 * shows it and a test (Robolectric's ShadowLog) reads it back.
 */
package com.flurry.android;

import android.content.Context;
import android.util.Log;

import java.util.Map;
import java.util.TreeMap;

public final class FlurryAgent {
	private static final String TAG = "FlurryAgent";

	private FlurryAgent() {
	}

	private static void log(String call) {
		Log.i(TAG, call);
	}

	private static String name(Context context) {
		return context == null ? "null" : context.getClass().getName();
	}

	public static void init(Context context, String apiKey) {
		log("init(" + name(context) + ", " + apiKey + ")");
	}

	public static void setReportLocation(boolean reportLocation) {
		log("setReportLocation(" + reportLocation + ")");
	}

	public static void setLogEnabled(boolean enabled) {
		log("setLogEnabled(" + enabled + ")");
	}

	public static void setContinueSessionMillis(long millis) {
		log("setContinueSessionMillis(" + millis + ")");
	}

	public static void setCaptureUncaughtExceptions(boolean capture) {
		log("setCaptureUncaughtExceptions(" + capture + ")");
	}

	public static void setUserId(String userId) {
		log("setUserId(" + userId + ")");
	}

	public static void onStartSession(Context context) {
		log("onStartSession(" + name(context) + ")");
	}

	public static void onEndSession(Context context) {
		log("onEndSession(" + name(context) + ")");
	}

	/** Parameters are logged sorted by key, so the line does not depend on the map's order. */
	public static void logEvent(String eventId, Map<String, String> parameters) {
		log("logEvent(" + eventId + ", " + (parameters == null ? "null" : new TreeMap<String, String>(parameters)) + ")");
	}

	public static void logEvent(String eventId, boolean timed) {
		log("logEvent(" + eventId + ", " + timed + ")");
	}

	public static void endTimedEvent(String eventId) {
		log("endTimedEvent(" + eventId + ")");
	}

	public static void onError(String errorId, String message, String errorClass) {
		log("onError(" + errorId + ", " + message + ", " + errorClass + ")");
	}
}
