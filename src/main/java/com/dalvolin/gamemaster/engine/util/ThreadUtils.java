/*
 * Tells whether the calling thread runs on the main (UI) looper.
 */
package com.dalvolin.gamemaster.engine.util;

import android.os.Looper;

/**
 * Thread checks.
 */
public class ThreadUtils {

    public static boolean isInAndroidUIThread() {
        return Looper.myLooper() == Looper.getMainLooper();
    }
}
