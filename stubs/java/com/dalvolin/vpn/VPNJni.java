// Stand-in for the accelerator's native VPN engine, which cannot be had here.
package com.dalvolin.vpn;

import android.util.Log;

import com.dalvolin.gamemaster.engine.jni.JNICallback;

/**
 * The engine's native entry: its library and the callback it reports through. The stand-in is
 * plain Java, so there is no library to load.
 */
public class VPNJni {

    private static final String TAG = "VPNJni";

    static volatile JNICallback sCallback;

    public static void loadLibrary(String nativePath) {
        Log.i(TAG, "stand-in engine: nothing to load from " + nativePath);
    }

    public static void SetCallback(JNICallback callback) {
        sCallback = callback;
    }
}
