package com.minelor.engine.utils.sdk;

import android.content.Context;
import android.util.Log;

import com.minelor.engine.plugin.InterfaceAnalytics;

import java.util.Hashtable;

/**
 * Analytics plug-in for InMobi.
 */
public class AnalyticsInMobi implements InterfaceAnalytics {

    /** The Constant TAG. */
    private static final String TAG = "AnlyticsInMobi";

    /** The m enable debug mode. */
    private boolean mEnableDebugMode = true;

    /** The m context. */
    private Context mContext = null;

    /**
     * Instantiates a new analytics in mobi.
     * 
     * @param context
     *        the context
     */
    public AnalyticsInMobi(Context context) {
        // Every analytics call on this class is a no-op; setDebugMode is the only method that
        // changes state.
        mContext = context;
    }

    /**
     * Log e.
     * 
     * @param msg
     *        the msg
     */
    private void LogE(String msg) {
        // Logging is on by default because mEnableDebugMode starts true. Logcat filters must use
        // the TAG string exactly as declared.
        if (mEnableDebugMode) {
            Log.e(TAG, msg);
        }
    }

    /**
     * Log d.
     * 
     * @param msg
     *        the msg
     */
    private void LogD(String msg) {
        if (mEnableDebugMode) {
            Log.d(TAG, msg);
        }
    }

    /* (non-Javadoc)
     * @see com.minelor.engine.plugin.InterfaceAnalytics#startSession(java.lang.String, java.lang.String)
     */
    @Override
    public void startSession(String appKey, String appId) {}

    /* (non-Javadoc)
     * @see com.minelor.engine.plugin.InterfaceAnalytics#stopSession()
     */
    @Override
    public void stopSession() {

    }

    /* (non-Javadoc)
     * @see com.minelor.engine.plugin.InterfaceAnalytics#setUserId(java.lang.String)
     */
    @Override
    public void setUserId(String userId) {
        // not used
    }

    /* (non-Javadoc)
     * @see com.minelor.engine.plugin.InterfaceAnalytics#launch()
     */
    @Override
    public void launch() {

    }

    /* (non-Javadoc)
     * @see com.minelor.engine.plugin.InterfaceAnalytics#setSessionContinueMillis(int)
     */
    @Override
    public void setSessionContinueMillis(int millis) {
        // don't need
    }

    /* (non-Javadoc)
     * @see com.minelor.engine.plugin.InterfaceAnalytics#setCaptureUncaughtException(boolean)
     */
    @Override
    public void setCaptureUncaughtException(boolean isEnabled) {
        // don't need
    }

    /* (non-Javadoc)
     * @see com.minelor.engine.plugin.InterfaceAnalytics#setDebugMode(boolean)
     */
    @Override
    public void setDebugMode(boolean isDebugMode) {
        // Only the local log gate changes; no SDK is informed.
        mEnableDebugMode = isDebugMode;
    }

    /* (non-Javadoc)
     * @see com.minelor.engine.plugin.InterfaceAnalytics#logError(java.lang.String)
     */
    @Override
    public void logError(String message) {
        // don't need
    }

    /* (non-Javadoc)
     * @see com.minelor.engine.plugin.InterfaceAnalytics#logEvent(java.lang.String)
     */
    @Override
    public void logEvent(String eventId) {
        // don't need
    }

    /* (non-Javadoc)
     * @see com.minelor.engine.plugin.InterfaceAnalytics#logPurchase(java.lang.String, java.util.Hashtable)
     */
    @Override
    public void logPurchase(String name, Hashtable<String, String> paramMap) {

    }

    /* (non-Javadoc)
     * @see com.minelor.engine.plugin.InterfaceAnalytics#logEvent(java.lang.String, java.util.Hashtable)
     */
    @Override
    public void logEvent(String eventId, Hashtable<String, String> paramMap) {
        // don't need
    }

    /* (non-Javadoc)
     * @see com.minelor.engine.plugin.InterfaceAnalytics#logTimedEventBegin(java.lang.String)
     */
    @Override
    public void logTimedEventBegin(String eventId) {
        // don't need
    }

    /* (non-Javadoc)
     * @see com.minelor.engine.plugin.InterfaceAnalytics#logTimedEventEnd(java.lang.String)
     */
    @Override
    public void logTimedEventEnd(String eventId) {
        // don't need
    }

    /* (non-Javadoc)
     * @see com.minelor.engine.plugin.InterfaceAnalytics#getSDKVersion()
     */
    @Override
    public String getSDKVersion() {
        // Returns the same fixed string as getPluginVersion, not a version read from an SDK.
        return "0.2.0";
    }

    /* (non-Javadoc)
     * @see com.minelor.engine.plugin.InterfaceAnalytics#getPluginVersion()
     */
    @Override
    public String getPluginVersion() {
        return "0.2.0";
    }
}
