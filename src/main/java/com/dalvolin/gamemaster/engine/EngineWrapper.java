/*
 * Bridges the app to a native VPN-based network accelerator through a single shared EngineWrapper.
 * The caller gets the instance from newInstance and then calls initialise once on the main thread.
 * initialise sets up the helper singletons, starts the VPN service and, only if that succeeds,
 * registers one EventObserver with the task, network and accelerator managers. That observer turns
 * their callbacks into VPN commands, effect-flag changes and MessageQueue entries. The public
 * query and switch methods all go through mAccelManager, so they need initialise to have run
 * first.
 */
package com.dalvolin.gamemaster.engine;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.os.Build;
import android.util.Log;

import com.dalvolin.gamemaster.GameMaster;
import com.dalvolin.gamemaster.engine.accel.AccelManager;
import com.dalvolin.gamemaster.engine.accel.AccelNodeList;
import com.dalvolin.gamemaster.engine.jni.JNICallback;
import com.dalvolin.gamemaster.engine.net.NetManager;
import com.dalvolin.gamemaster.engine.util.Config;
import com.dalvolin.gamemaster.engine.util.FileUtils;
import com.dalvolin.gamemaster.engine.util.InfoUtils;
import com.dalvolin.gamemaster.engine.util.MainHandler;
import com.dalvolin.gamemaster.engine.util.MessageQueue;
import com.dalvolin.gamemaster.engine.util.TaskManager;
import com.dalvolin.gamemaster.engine.util.ThreadUtils;
import com.dalvolin.gamemaster.statistics.UserActionManager;
import com.dalvolin.gamemaster.statistics.UserActionSerializer;
import com.dalvolin.vpn.VPNJni;
import com.dalvolin.vpn.VPNManager;
import com.dalvolin.vpn.VPNStartParam;

public class EngineWrapper {

    private static final String TAG = "EngineWrapper";

    /**
     * Shared instance, created lazily by newInstance and never cleared.
     */
    private static EngineWrapper instance = null;

    /**
     * Result codes published for callers; nothing in this class returns them.
     */
    public static final int RESULT_SUCCESS = 0;
    public static final int RESULT_FAIL = 1;
    public static final int RESULT_RUNNING = 2;


    private final Context mContext;
    private final ApplicationInfo mAppInfo;
    /**
     * Directory the native VPN library is loaded from in initVPN.
     */
    private String mNativePath;
    /**
     * Assigned only in initialise; it also serves as the "already initialised" marker, and every
     * accelerator method dereferences it.
     */
    private AccelManager mAccelManager;
    private NetManager mNetManager;
    private VPNManager mVPNManager;
    private final String mGuid;
    private final String mDistributeChannel;

    private EngineWrapper(Context context, String nativePath, String guid, String distributeChannel) {
        mContext = context.getApplicationContext();
        mAppInfo = this.mContext.getApplicationInfo();
        mNativePath = nativePath;
        mGuid = guid;
        mDistributeChannel = distributeChannel;
    }

    /**
     * Double-checked creation: only the first call's arguments are used, and later calls return
     * the same object whatever they pass.
     */
    public static EngineWrapper newInstance(
            Context context,
            String nativePath,
            String guid,
            String distributeChannel) {
        if (instance == null) {
            synchronized (EngineWrapper.class) {
                if (instance == null) {
                    instance = new EngineWrapper(context, nativePath, guid, distributeChannel);
                }
            }
        }
        return instance;
    }


    public String getGameGuid() {
        return this.mGuid;
    }

    public String getDistributeChannel() {
        return this.mDistributeChannel;
    }


    /**
     * Falls back to 0 when the application info is missing.
     */
    public int getUIDSelf() {
        return this.mAppInfo == null ? 0 : this.mAppInfo.uid;
    }

    public boolean startAccelerator() {
        return mAccelManager.switchAccel(true);
    }

    public boolean stopAccelerator() {
        return mAccelManager.switchAccel(false);
    }

    public long getNetworkDelay() {
        return mAccelManager.getNetDelay();
    }

    /**
     * Maps the accelerator state to a number: 1 when started, 0 otherwise.
     */
    public long getAccelerateStatus() {
        long result = 0;
        if (mAccelManager.isAccelStarted()) {
            result = 1;
        }
        return result;
    }

    public boolean initialise(String hookModule) {
        // The check below must run on the main thread.
        if (!ThreadUtils.isInAndroidUIThread()) {
            throw new RuntimeException("EngineWrapper.init must be called in main thread");
        }
        // A second call throws even when the first one failed, because mAccelManager is assigned
        // before the VPN start is attempted.
        if (this.mAccelManager != null) {
            throw new RuntimeException("EngineWrapper.init already invoked");
        }
        // The helpers are set up before AccelManager is created and before NetManager.getInstance
        // is read, which the following lines rely on. mNetManager must also be set before initVPN,
        // because createVPNStartParam queries it.
        MainHandler.init(this.mContext);
        FileUtils.init(this.mContext);
        NetManager.init(this.mContext);
        this.mAccelManager = AccelManager.newInstance(this.mContext);
        this.mNetManager = NetManager.getInstance();
        this.mVPNManager = VPNManager.getInstance();
        this.initUserActionManager();

        boolean result;
        // The observer is wired up only after a successful VPN start, so a failed start leaves no
        // event handling in place.
        if (this.initVPN(hookModule)) {
            TaskManager.init();
            EventObserver eventObserver = new EventObserver();
            TaskManager.instance.registerObserver(eventObserver);
            this.mNetManager.registerObserver(eventObserver);
            this.mAccelManager.registerObserver(eventObserver);
            result = true;
        } else {
            Log.e(TAG, "VpnManager start failed");
            result = false;
        }
        return result;
    }

    private void initUserActionManager() {
        UserActionManager.createInstance(this.mGuid,
                InfoUtils.DeviceId.get(this.mContext),
                InfoUtils.getVersionName(this.mContext),
                this.mDistributeChannel,
                "https://manager.example:8081/sdkAction",
                new UserActionSerializer());
    }


    private boolean initVPN(String hookModule) {
        // mAccelManager must already exist here, because the JNI callback is built around it.
        VPNJni.loadLibrary(this.mNativePath);
        // 设置回调接口,用户可以从回调中得知发生了什么事(例如游戏开始联机/连接断开),以等方便相应
        VPNJni.SetCallback(new JNICallback(this.mAccelManager));
        // 检查是否需要更新节点列表
        AccelNodeList accelNodeList = new AccelNodeList();
        // A newer node list is only requested here. The accelNodeList passed on below is the
        // freshly constructed one, whatever that download later returns.
        if (AccelNodeList.needCheckNewVersion()) {
            accelNodeList.postRequestDownloadFromRemote();
        }
        // 初始化VPN参数
        VPNStartParam vpnStartParam = createVPNStartParam(this.mContext, accelNodeList, hookModule);
        boolean result;
        // 初始化代理服务
        if (this.mVPNManager.start(vpnStartParam)) {
            // The uid list and the current network state are sent only after start returns true,
            // so the service is running when they arrive.
            this.mVPNManager.sendSetSupportUidList(buildSupportUidList());
            this.mVPNManager.sendSetNetworkState(mNetManager.getCurrentConnectionType(mContext));

            // Any nonzero autostart setting turns the accelerator on at once. If that switch
            // fails, initialisation as a whole reports failure even though the VPN is running.
            boolean needAutoStart = Config.getInstance().getAutostart() != 0;
            //如果初始化不需要自动加速或者加速初始化成功
            if (!needAutoStart || this.mAccelManager.switchAccel(true)) {
                result = true;
            } else {
                result = false;
            }
        } else {
            result = false;
        }
        return result;
    }

    /**
     * Builds a single entry of the form uid:package:1:0 followed by a comma. For example, uid
     * 10086 with package p gives "10086:p:1:0,".
     */
    private String buildSupportUidList() {
        ApplicationInfo app = this.mContext.getApplicationInfo();
        StringBuilder sb = new StringBuilder(128);
        sb.append(app.uid);
        sb.append(':').append(app.packageName);
        sb.append(':').append('1');
        sb.append(':').append('0');
        sb.append(',');
        return sb.toString();
    }

    private VPNStartParam createVPNStartParam(Context context, AccelNodeList nodelist, String hookModule) {
        VPNStartParam paramsParcel = new VPNStartParam(hookModule);
        // The proxy and HTTP ports are fixed values. The network state and device identifier are
        // read at call time from mNetManager and InfoUtils.
        paramsParcel.setProxyPort(18800);
        paramsParcel.setHttpPort(18900);
        paramsParcel.setNodelist(nodelist.toStringForJNI());
        paramsParcel.setNetState(this.mNetManager.getCurrentConnectionType(context));
        paramsParcel.setImsi(InfoUtils.DeviceId.get(context));
        paramsParcel.setLogLevel(1);
        paramsParcel.setDataPath(FileUtils.getDataDirectoryAbsolutePath());
        paramsParcel.setVersion("1.2.8");
        paramsParcel.setChannel(this.getDistributeChannel());
        paramsParcel.setAndroidVersion(Build.VERSION.SDK_INT);
        paramsParcel.setSupportUdp(GameMaster.isModeUDPSupported());
        return paramsParcel;
    }


    public String getAccelPercentage() {
        return this.mAccelManager.getAccelPercentage();
    }

    public long getConnectionRepairCountThisTime() {
        return this.mAccelManager.getConnectionRepairCountThisTime();
    }

    /**
     * One object handles callbacks from all three managers. Its randomAccelAffect calls switch the
     * effect flag on during outages, repairs and manual stops, and off when the network is good, a
     * repair succeeds or acceleration is on.
     */
    private class EventObserver implements NetManager.Observer, AccelManager.Observer, TaskManager.Observer {

        @Override
        public void onConnectivityChange(int connectionType) {
            // The VPN is told about every change of connection type before the effect flag is
            // updated.
            VPNManager.getInstance().sendSetNetworkState(connectionType);
            // No network and mobile data set the effect flag. Any other type clears it, after first
            // asking for a newer node list if one is due.
            if (connectionType == NetManager.TYPE_NONE || connectionType == NetManager.TYPE_MOBILE) {
                mAccelManager.randomAccelAffect(true);
            } else {
                if (AccelNodeList.needCheckNewVersion()) {
                    new AccelNodeList().postRequestDownloadFromRemote();
                }
                mAccelManager.randomAccelAffect(false);
            }
            // Every change is queued for the message consumer, whichever branch ran above.
            MessageQueue.add(MessageQueue.createNetworkChangeMessage(connectionType));
        }

        @Override
        public void onAirplaneModeChange(boolean isAirplaneModeOn) {
            // The flag is set whether airplane mode turned on or off.
            EngineWrapper.this.mAccelManager.randomAccelAffect(true);
        }

        @Override
        @Deprecated
        public void onConnectionRepair(AccelManager.ConnectionRepairParams cParams) {
        }

        @Override
        public void onNetDelayChange(long delay) {
            MessageQueue.add(MessageQueue.createNetdelayMessage(delay));
        }

        @Override
        public void onGameConnection(long timeCost, long totalCost, long totalLast) {
            // not implemented
        }

        @Override
        public void onAccelSwitch(boolean isAccel) {
            // The flag is the inverse of the switch: stopping acceleration sets it, and starting
            // clears it.
            mAccelManager.randomAccelAffect(!isAccel);
        }

        @Override
        public void onGameForeground(boolean foreground) {
            if (foreground) {
                // On entering the foreground, the game's own uid is registered before delay
                // detection starts. On leaving, detection stops first and the uid is then cleared
                // with -1.
                mVPNManager.sendSetFrontGameUid(mAppInfo.uid);
                mVPNManager.sendStartGameDelayDetect();
            } else {
                mVPNManager.sendStopGameDelayDetect();
                mVPNManager.sendSetFrontGameUid(-1);
            }
        }

        @Override
        public void onConnectionRepair(String state) {
            Log.d(TAG, "onConnectionRepair, state = " + state);
            // Only "start" and "success" change the flag; any other state is logged and queued but
            // leaves it as it was.
            if ("start".equals(state)) {
                mAccelManager.randomAccelAffect(true);
            } else if ("success".equals(state)) {
                mAccelManager.randomAccelAffect(false);
            }
            MessageQueue.add(MessageQueue.createRepairMessage(state));
        }


    }


}
