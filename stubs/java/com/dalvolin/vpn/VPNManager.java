// Stand-in for the accelerator's native VPN engine, which cannot be had here.
package com.dalvolin.vpn;

import android.text.TextUtils;
import android.util.Log;

import com.dalvolin.gamemaster.engine.jni.JNICallback;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * The engine's commands. start checks and keeps its parameters and takes from the node list only
 * the nodes on this machine (127.x.x.x or localhost): the stand-in never reaches another host.
 * Delay detection, while the front game is on the support list, times a TCP connect to the current
 * node every DETECT_PERIOD_MS and reports the delay (-1 when no node answered) and the game
 * connection. While accelerated, a failed connect is a broken connection: a repair ("start") tries
 * every node in turn and the first that answers becomes the current one ("success"). When none
 * answers, "fail" is reported and the repair goes on with each later detection until a node
 * answers ("success"). Detection reports come from the engine's thread; the switch is reported
 * from within sendSwitchAccel, as native code calls back within the call.
 */
public class VPNManager {

    private static final String TAG = "VPNManager";
    private static final long DETECT_PERIOD_MS = 3000;
    private static final int CONNECT_TIMEOUT_MS = 1000;

    private static final VPNManager sInstance = new VPNManager();

    private final ScheduledExecutorService mEngineThread = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread thread = new Thread(r, TAG);
        thread.setDaemon(true);
        return thread;
    });
    private volatile VPNStartParam mParam;
    private volatile List<InetSocketAddress> mNodes = Collections.emptyList();
    private volatile Set<Integer> mSupportUids = Collections.emptySet();
    private volatile int mNetState;
    private volatile int mFrontUid = -1;
    private volatile boolean mAccelStarted;
    private ScheduledFuture<?> mDetection;
    // Used on the engine thread only, apart from the reset before detection is scheduled.
    private int mNode;
    private int mRepairRounds;
    private long mTotalCost;
    private long mDetectionStart;

    public static VPNManager getInstance() {
        return sInstance;
    }

    /**
     * Fails when no callback is set, the hook module is missing or the data path is not a
     * directory.
     */
    public boolean start(VPNStartParam param) {
        String error = null;
        if (VPNJni.sCallback == null) {
            error = "no callback set";
        } else if (TextUtils.isEmpty(param.hookModule)) {
            error = "no hook module";
        } else if (param.dataPath == null || !new File(param.dataPath).isDirectory()) {
            error = "data path is not a directory: " + param.dataPath;
        }
        if (error != null) {
            Log.e(TAG, "start failed: " + error);
            return false;
        }
        List<InetSocketAddress> nodes = new ArrayList<>();
        for (String node : TextUtils.split(param.nodelist == null ? "" : param.nodelist, ",")) {
            int colon = node.lastIndexOf(':');
            String host = colon < 0 ? "" : node.substring(0, colon).trim();
            try {
                if (!host.matches("127(\\.\\d{1,3}){3}|localhost")) {
                    throw new IllegalArgumentException("not on this machine");
                }
                nodes.add(new InetSocketAddress(host, Integer.parseInt(node.substring(colon + 1).trim())));
            } catch (IllegalArgumentException e) {
                Log.w(TAG, "node ignored: " + node + " (" + e.getMessage() + ")");
            }
        }
        mNodes = nodes;
        mNetState = param.netState;
        mParam = param;
        Log.i(TAG, "started: hook " + param.hookModule + ", proxy port " + param.proxyPort + ", http port "
                + param.httpPort + ", data " + param.dataPath + ", nodes " + nodes + ", udp " + param.supportUdp);
        return true;
    }

    /**
     * Takes "uid:package:flag:flag," entries; only their uids are used.
     */
    public void sendSetSupportUidList(String list) {
        Set<Integer> uids = new HashSet<>();
        for (String entry : TextUtils.split(list, ",")) {
            if (!entry.isEmpty()) {
                uids.add(Integer.parseInt(entry.substring(0, entry.indexOf(':'))));
            }
        }
        mSupportUids = uids;
    }

    public void sendSetNetworkState(int state) {
        mNetState = state;
    }

    public void sendSetFrontGameUid(int uid) {
        mFrontUid = uid;
    }

    public synchronized void sendStartGameDelayDetect() {
        if (mDetection != null) {
            return;
        }
        mTotalCost = 0;
        mDetectionStart = System.nanoTime();
        mDetection = mEngineThread.scheduleWithFixedDelay(this::detectDelay, 0, DETECT_PERIOD_MS, TimeUnit.MILLISECONDS);
    }

    public synchronized void sendStopGameDelayDetect() {
        if (mDetection != null) {
            mDetection.cancel(false);
            mDetection = null;
        }
    }

    /**
     * Switching on needs a started engine, a network (state other than -1) and a node; switching
     * off needs a started engine. The new state is reported before this returns.
     */
    public boolean sendSwitchAccel(boolean on) {
        String error = null;
        if (mParam == null) {
            error = "engine not started";
        } else if (on && mNetState == -1) {
            error = "no network";
        } else if (on && mNodes.isEmpty()) {
            error = "no node on this machine in the node list";
        }
        if (error != null) {
            Log.w(TAG, "switch to " + on + " refused: " + error);
            return false;
        }
        mAccelStarted = on;
        VPNJni.sCallback.onAccelSwitch(on);
        return true;
    }

    private void detectDelay() {
        if (!mSupportUids.contains(mFrontUid)) {
            return;
        }
        JNICallback callback = VPNJni.sCallback;
        long delay = connect(mNode);
        if (delay < 0 && mAccelStarted) {
            if (mRepairRounds++ == 0) {
                callback.onConnectionRepair("start");
            }
            for (int i = 0; i < mNodes.size() && delay < 0; i++) {
                delay = connect(i);
                mNode = i;
            }
            if (delay < 0 && mRepairRounds == 1) {
                callback.onConnectionRepair("fail");
            }
        }
        if (delay >= 0 && mRepairRounds > 0) {
            mRepairRounds = 0;
            callback.onConnectionRepair("success");
        }
        callback.onNetDelay(delay);
        if (delay >= 0) {
            mTotalCost += delay;
            callback.onGameConnection(delay, mTotalCost, (System.nanoTime() - mDetectionStart) / 1000000);
        }
    }

    /**
     * The ms a TCP connect to the node took, -1 when it failed.
     */
    private long connect(int index) {
        List<InetSocketAddress> nodes = mNodes;
        if (index >= nodes.size()) {
            return -1;
        }
        long start = System.nanoTime();
        try (Socket socket = new Socket()) {
            socket.connect(nodes.get(index), CONNECT_TIMEOUT_MS);
            return (System.nanoTime() - start) / 1000000;
        } catch (IOException e) {
            return -1;
        }
    }
}
