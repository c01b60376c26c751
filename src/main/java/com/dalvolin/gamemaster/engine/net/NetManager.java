package com.dalvolin.gamemaster.engine.net;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The network the device is on, as a connection type: -1 (TYPE_NONE) no connected network,
 * 1 (TYPE_WIFI) Wi-Fi, 2 (TYPE_MOBILE) mobile data, 3 (TYPE_OTHER) any other connected network
 * (ethernet, bluetooth, ...). A receiver on the application context watches connectivity and
 * airplane mode broadcasts and tells the observers, on the main thread, when the type changes or
 * airplane mode is switched. NetworkInfo and CONNECTIVITY_ACTION are deprecated but are what the
 * app's oldest supported Android (API 19) offers.
 */
@SuppressWarnings("deprecation")
public class NetManager {

    private static final String TAG = "NetManager";

    public static final int TYPE_NONE = -1;
    public static final int TYPE_WIFI = 1;
    public static final int TYPE_MOBILE = 2;
    public static final int TYPE_OTHER = 3;

    private static NetManager sInstance;

    private final List<Observer> mObservers = new CopyOnWriteArrayList<>();
    private int mConnectionType;

    public static void init(Context context) {
        Context appContext = context.getApplicationContext();
        sInstance = new NetManager();
        sInstance.mConnectionType = sInstance.getCurrentConnectionType(appContext);
        IntentFilter filter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
        filter.addAction(Intent.ACTION_AIRPLANE_MODE_CHANGED);
        appContext.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context receiverContext, Intent intent) {
                sInstance.onBroadcast(receiverContext, intent);
            }
        }, filter);
    }

    public static NetManager getInstance() {
        return sInstance;
    }

    public int getCurrentConnectionType(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();
        if (info == null || !info.isConnected()) {
            return TYPE_NONE;
        }
        switch (info.getType()) {
            case ConnectivityManager.TYPE_WIFI:
                return TYPE_WIFI;
            case ConnectivityManager.TYPE_MOBILE:
                return TYPE_MOBILE;
            default:
                return TYPE_OTHER;
        }
    }

    public void registerObserver(Observer observer) {
        mObservers.add(observer);
    }

    private void onBroadcast(Context context, Intent intent) {
        if (Intent.ACTION_AIRPLANE_MODE_CHANGED.equals(intent.getAction())) {
            boolean on = intent.getBooleanExtra("state", false);
            Log.i(TAG, "airplane mode: " + on);
            for (Observer observer : mObservers) {
                observer.onAirplaneModeChange(on);
            }
            return;
        }
        int type = getCurrentConnectionType(context);
        if (type == mConnectionType) {
            return;
        }
        Log.i(TAG, "connection type " + mConnectionType + " -> " + type);
        mConnectionType = type;
        for (Observer observer : mObservers) {
            observer.onConnectivityChange(type);
        }
    }

    public interface Observer {
        void onConnectivityChange(int connectionType);

        void onAirplaneModeChange(boolean isAirplaneModeOn);
    }
}
