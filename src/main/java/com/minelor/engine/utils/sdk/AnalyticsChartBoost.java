package com.minelor.engine.utils.sdk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.chartboost.sdk.Chartboost;
import com.chartboost.sdk.ChartboostDefaultDelegate;
import com.minelor.engine.plugin.InterfaceAnalytics;
import com.minelor.engine.plugin.PluginListener;

import java.util.Hashtable;

/**
 * Analytics plug-in for Chartboost.
 * Interstitials and the More Apps page are re-cached right after they are dismissed.
 */
public class AnalyticsChartBoost implements InterfaceAnalytics, PluginListener {

    /** The Constant TAG. */
    private static final String TAG = "AnalyticsChartBoost";

    /** The m enable debug mode. */
    private boolean mEnableDebugMode = true;

    /** The m context. */
    private Context mContext = null;

    /**
     * Instantiates a new analytics chart boost.
     * 
     * @param context
     *        the context
     */
    public AnalyticsChartBoost(Context context) {
        // The context is cast to Activity in startSession, launch and onDestroy, so it must be an
        // Activity or those calls throw ClassCastException.
        mContext = context;
    }

    /**
     * Log e.
     * 
     * @param msg
     *        the msg
     */
    private void LogE(String msg) {
        // Logging is on by default because mEnableDebugMode starts true; only setDebugMode(false)
        // turns it off.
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
     * @see com.minelor.engine.plugin.PluginListener#onResume()
     */
    @Override
    public void onResume() {
    }

    /* (non-Javadoc)
     * @see com.minelor.engine.plugin.PluginListener#onPause()
     */
    @Override
    public void onPause() {
    }

    /* (non-Javadoc)
     * @see com.minelor.engine.plugin.PluginListener#onDestroy()
     */
    @Override
    public void onDestroy() {
        // Chartboost's stop hook runs from this plug-in's destroy callback; onPause and onResume
        // make no Chartboost call.
        Chartboost.sharedChartboost().onStop((Activity) mContext);
    }

    /* (non-Javadoc)
     * @see com.minelor.engine.plugin.PluginListener#onActivityResult(int, int, android.content.Intent)
     */
    @Override
    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        // Returning false leaves every activity result to other listeners.
        return false;
    }

    /* (non-Javadoc)
     * @see com.minelor.engine.plugin.InterfaceAnalytics#startSession(java.lang.String, java.lang.String)
     */
    @Override
    public void startSession(String appKey, String appId) {
        // Registers the activity with Chartboost; this has to run before launch(), which calls
        // onStart on the same activity. appId is passed before appKey, the reverse of this
        // method's parameter order.
        Chartboost.sharedChartboost().onCreate((Activity) mContext, appId, appKey, new ChartboostDefaultDelegate() {
            // Called when the user dismisses the interstitial
            @Override
            public void didDismissInterstitial(String location) {
                // Any exception from re-caching is swallowed so it never leaves the SDK's dismiss
                // callback.
                try {
                    // Immediately re-caches an interstitial
                    Chartboost.sharedChartboost().cacheInterstitial(location);
                } catch (Exception e) {
                }
            }

            // Called when the MoreApps page has been dismissed.
            @Override
            public void didDismissMoreApps() {
                try {
                    // Immediately re-caches the MoreApps page
                    Chartboost.sharedChartboost().cacheMoreApps();
                } catch (Exception e) {
                }
            }

            // Asks Chartboost to show its loading view while the More Apps page is fetched.
            @Override
            public boolean shouldDisplayLoadingViewForMoreApps() {
                return true;
            }
        });
    }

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
        // Starts the Chartboost session for the activity registered in startSession.
        Chartboost.sharedChartboost().onStart((Activity) mContext);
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
    public void logPurchase(String name, Hashtable<String, String> paramMap) {}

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
        // No Chartboost SDK version is reported; callers receive null.
        return null;
    }

    /* (non-Javadoc)
     * @see com.minelor.engine.plugin.InterfaceAnalytics#getPluginVersion()
     */
    @Override
    public String getPluginVersion() {
        return "0.2.0";
    }
}
