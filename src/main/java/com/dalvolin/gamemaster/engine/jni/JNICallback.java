package com.dalvolin.gamemaster.engine.jni;

import android.util.Log;

import com.dalvolin.gamemaster.engine.accel.AccelManager;

/**
 * What the VPN engine calls back into (given to it with VPNJni.SetCallback). The engine calls
 * from its own thread or from within a command; every report goes to the AccelManager, which keeps
 * the state and notifies its observers on the main thread.
 */
public class JNICallback {

    private static final String TAG = "JNICallback";

    private final AccelManager mAccelManager;

    public JNICallback(AccelManager accelManager) {
        mAccelManager = accelManager;
    }

    /**
     * The delay in ms of the last detection, -1 when no node answered.
     */
    public void onNetDelay(long delay) {
        mAccelManager.onNetDelayReported(delay);
    }

    public void onAccelSwitch(boolean started) {
        Log.i(TAG, "accel started: " + started);
        mAccelManager.onAccelSwitchReported(started);
    }

    /**
     * A repair of the accelerated connection: "start", then "success" or "fail".
     */
    public void onConnectionRepair(String state) {
        Log.i(TAG, "connection repair: " + state);
        mAccelManager.onConnectionRepairReported(state);
    }

    /**
     * A connection made for the front game: its time in ms, the total ms of all such connections
     * since delay detection started, and the ms detection has lasted.
     */
    public void onGameConnection(long timeCost, long totalCost, long totalLast) {
        mAccelManager.onGameConnectionReported(timeCost, totalCost, totalLast);
    }
}
