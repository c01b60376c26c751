package com.minelor.platformsdk;

import android.app.Activity;
import android.os.SystemClock;

import com.minelor.engine.utils.system.DebugUtil;

/**
 * Session tracker of the main activity. It keeps the product environment and the user's ids and
 * logs each lifecycle event with them; a pause also gives how long the session since the last
 * resume lasted. In debug mode the lines are logged at info level, otherwise at debug level.
 */
public class EventTracker {
	private static final String TAG = "EventTracker";

	private static String productEnv = "production";
	private static String customerUID = "";
	private static String androidID = "";
	private static boolean debugMode = false;
	private static String activityName = null;
	/** elapsedRealtime of the last resume, or -1 while no session runs. */
	private static long sessionStart = -1;

	public static void setProductEnv(String env) {
		productEnv = env;
	}

	public static void setCustomerUID(String uid) {
		customerUID = uid;
	}

	public static void setAndroidIDData(String id) {
		androidID = id;
	}

	public static void setDebugMode(boolean debug) {
		debugMode = debug;
	}

	public static void onCreate(Activity activity) {
		activityName = activity.getClass().getName();
		track("onCreate");
	}

	public static void onStart() {
		track("onStart");
	}

	public static void onResume() {
		sessionStart = SystemClock.elapsedRealtime();
		track("onResume");
	}

	public static void onPause() {
		if (sessionStart >= 0) {
			track("onPause session=" + (SystemClock.elapsedRealtime() - sessionStart) + "ms");
			sessionStart = -1;
		} else {
			track("onPause");
		}
	}

	public static void onStop() {
		track("onStop");
	}

	public static void onDestroy() {
		track("onDestroy");
		activityName = null;
	}

	private static void track(String event) {
		String line = event + " activity=" + activityName + " env=" + productEnv + " uid=" + customerUID + " androidId=" + androidID;
		if (debugMode) {
			DebugUtil.LogInfo(TAG, line);
		} else {
			DebugUtil.LogDebug(TAG, line);
		}
	}
}
