package com.dalvolin.gamemaster.engine.accel;

import android.content.Context;
import android.util.Log;

import com.dalvolin.gamemaster.engine.util.MainHandler;
import com.dalvolin.vpn.VPNManager;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Acceleration state as the VPN engine reports it through JNICallback: whether acceleration is on,
 * the last network delay, the connection repairs since acceleration last switched on, and the
 * acceleration effect. Switching is asked of the engine; observers are notified on the main thread.
 * <p>
 * The effect flag (randomAccelAffect) is set while chance rather than acceleration governs the
 * delay: acceleration off, no network or mobile data, a repair under way. It starts set. Delays
 * reported while it is set make the reference; delays reported while it is clear are the
 * accelerated ones. The percentage is how much lower the accelerated average is than the reference
 * average ("0%" until both exist, never below 0).
 */
public class AccelManager {

    private static final String TAG = "AccelManager";

    private final List<Observer> mObservers = new CopyOnWriteArrayList<>();
    private volatile boolean mAccelStarted;
    private volatile long mNetDelay = -1;
    private volatile long mRepairCount;
    private boolean mAffected = true;
    private long mReferenceSum;
    private long mReferenceCount;
    private long mAccelSum;
    private long mAccelCount;

    /**
     * The manager keeps no context.
     */
    public static AccelManager newInstance(Context context) {
        return new AccelManager();
    }

    /**
     * Asks the engine to switch acceleration on or off; true when the engine accepted. The engine
     * reports the new state back through JNICallback before this returns.
     */
    public boolean switchAccel(boolean on) {
        boolean accepted = VPNManager.getInstance().sendSwitchAccel(on);
        Log.i(TAG, "switchAccel(" + on + ") accepted: " + accepted);
        return accepted;
    }

    /**
     * The last delay the engine reported in ms, -1 before any or when no node answered.
     */
    public long getNetDelay() {
        return mNetDelay;
    }

    public boolean isAccelStarted() {
        return mAccelStarted;
    }

    public synchronized void randomAccelAffect(boolean affected) {
        mAffected = affected;
    }

    public synchronized String getAccelPercentage() {
        if (mReferenceCount == 0 || mAccelCount == 0 || mReferenceSum == 0) {
            return "0%";
        }
        double reference = (double) mReferenceSum / mReferenceCount;
        double accelerated = (double) mAccelSum / mAccelCount;
        return Math.max(0, Math.round((reference - accelerated) * 100 / reference)) + "%";
    }

    /**
     * Successful repairs since acceleration last switched on.
     */
    public long getConnectionRepairCountThisTime() {
        return mRepairCount;
    }

    public void registerObserver(Observer observer) {
        mObservers.add(observer);
    }

    public synchronized void onAccelSwitchReported(boolean started) {
        if (started == mAccelStarted) {
            return;
        }
        mAccelStarted = started;
        if (started) {
            mRepairCount = 0;
        }
        MainHandler.post(() -> {
            for (Observer observer : mObservers) {
                observer.onAccelSwitch(started);
            }
        });
    }

    public synchronized void onNetDelayReported(long delay) {
        if (delay >= 0 && mAffected) {
            mReferenceSum += delay;
            mReferenceCount++;
        } else if (delay >= 0) {
            mAccelSum += delay;
            mAccelCount++;
        }
        if (delay == mNetDelay) {
            return;
        }
        mNetDelay = delay;
        MainHandler.post(() -> {
            for (Observer observer : mObservers) {
                observer.onNetDelayChange(delay);
            }
        });
    }

    @SuppressWarnings("deprecation")
    public synchronized void onConnectionRepairReported(String state) {
        if ("success".equals(state)) {
            mRepairCount++;
        }
        ConnectionRepairParams params = new ConnectionRepairParams(state, mRepairCount);
        MainHandler.post(() -> {
            for (Observer observer : mObservers) {
                observer.onConnectionRepair(params);
                observer.onConnectionRepair(state);
            }
        });
    }

    public void onGameConnectionReported(long timeCost, long totalCost, long totalLast) {
        MainHandler.post(() -> {
            for (Observer observer : mObservers) {
                observer.onGameConnection(timeCost, totalCost, totalLast);
            }
        });
    }

    /**
     * A repair event: its state and the successful repairs counted this time, itself included.
     */
    public static class ConnectionRepairParams {
        public final String state;
        public final long countThisTime;

        ConnectionRepairParams(String state, long countThisTime) {
            this.state = state;
            this.countThisTime = countThisTime;
        }
    }

    public interface Observer {
        /**
         * @deprecated {@link #onConnectionRepair(String)} gives the same event.
         */
        @Deprecated
        void onConnectionRepair(ConnectionRepairParams params);

        void onNetDelayChange(long delay);

        void onGameConnection(long timeCost, long totalCost, long totalLast);

        void onAccelSwitch(boolean isAccel);

        void onConnectionRepair(String state);
    }
}
