/*
 * Static bridge between native game code and the Bugly crash-reporting SDK. init and purge start
 * and release the native side through the JNI methods. The remaining methods forward messages, a
 * player id and key/value data to CrashReport or BuglyLog, with every log tagged "BuglyInterface".
 */
package com.minelor.engine.bugly;

import com.minelor.engine.GameActivity;
import com.tencent.bugly.crashreport.BuglyLog;
import com.tencent.bugly.crashreport.CrashReport;

public class BuglyInterface {
    private static final String TAG = "BuglyInterface";

    public static void init() {
        BuglyInterface.initJNI();
    }
    /**
     * The native release is queued on each GL target the game activity has. If there is no
     * activity, nothing is released.
     */
    public static void purge() {
        Runnable r = new Runnable() {
            @Override
            public void run() {
                BuglyInterface.releaseJNI();
            }
        };
        if (GameActivity.gameActivity != null) {
            if (GameActivity.gameActivity.uGLThread != null) {
                GameActivity.gameActivity.uGLThread.queueEvent(r);
            }
            if (GameActivity.gameActivity.mGLView != null) {
                GameActivity.gameActivity.mGLView.queueEvent(r);
            }
        }
    }
    /**
     * Wraps the text in an Exception so it is reported as a caught exception rather than a crash.
     */
    public static void sendCustomBugly(String error) {
        CrashReport.postCatchedException(
                new Exception(error)
        );
    }
    public static void sendErrorLog(String log) {
        BuglyLog.e(TAG, log);
    }
    public static void sendWarnLog(String log) {
        BuglyLog.w(TAG, log);
    }

    public static void sendInfoLog(String log) {
        BuglyLog.i(TAG, log);
    }

    public static void sendDebugLog(String log) {
        BuglyLog.d(TAG, log);
    }
    public static void sendVerboseLog(String log) {
        BuglyLog.v(TAG, log);
    }
    public static void setBuglyPlayerId(String id) {
        CrashReport.setUserId(id);
    }
    /**
     * Needs a live game activity, because its application context is passed to the SDK.
     */
    public static void setBuglyUserData(String key, String value) {
        CrashReport.putUserData(GameActivity.gameActivity.getApplicationContext(), key, value);
    }
    public static void testCrash() {
        // Deliberately raises a Java crash through the SDK so reporting can be tested end to end.
        CrashReport.testJavaCrash();
    }
    private static native void initJNI();
    private static native void releaseJNI();
}
