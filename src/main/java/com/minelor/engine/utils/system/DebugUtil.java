package com.minelor.engine.utils.system;

import android.util.Log;

/**
 * Logging front used across the engine layer; every line goes to logcat under the caller's tag.
 */
public class DebugUtil {

	public static void LogDebug(String tag, String msg) {
		Log.d(tag, msg);
	}

	public static void LogInfo(String tag, String msg) {
		Log.i(tag, msg);
	}

	public static void LogWarn(String tag, String msg) {
		Log.w(tag, msg);
	}

	public static void LogErr(String tag, String msg) {
		Log.e(tag, msg);
	}

	public static void LogException(String tag, Exception e) {
		Log.e(tag, String.valueOf(e), e);
	}
}
