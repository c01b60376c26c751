/*
 * Adapts the engine's analytics interface to static FlurryAgent calls, so most methods log an
 * optional debug line and then forward their arguments to one Flurry call. The context given to
 * the constructor is what startSession and stopSession hand to Flurry, so a session is opened by
 * startSession and closed by stopSession on that same context. The debug flag is static, so
 * setDebugMode on any instance turns LogD output and Flurry's own logging on or off for all
 * instances. Methods with an empty body, such as launch and logPurchase, report nothing.
 */
package com.minelor.engine.utils.sdk;

import android.content.Context;
import android.util.Log;

import com.flurry.android.FlurryAgent;
import com.minelor.engine.plugin.InterfaceAnalytics;

import java.util.Hashtable;

/**
 * Analytics plug-in for Flurry.
 */
public class AnalyticsFlurry implements InterfaceAnalytics {

    /** The tag. */
    protected static String TAG = "AnalyticsFlurry";

    /** The is debug. */
    private static boolean isDebug = false;

    /** The m context. */
    private Context mContext = null;

    /**
     * Instantiates a new analytics flurry.
     * 
     * @param context
     *        the context
     */
    public AnalyticsFlurry(Context context) {
        // Kept only for the session calls; no null check is made here or where it is used.
        mContext = context;
    }

    /**
     * Log e.
     * 
     * @param string
     *        the string
     * @param e
     *        the e
     */
    protected static void LogE(String string, Exception e) {
        // Unlike LogD, this logs whatever the debug flag says, and it also prints the stack trace
        // to standard error.
        Log.e(TAG, string, e);
        e.printStackTrace();
    }

    /**
     * Log d.
     * 
     * @param string
     *        the string
     */
    protected static void LogD(String string) {
        // The static flag stays false until setDebugMode(true) is called on some instance.
        if (isDebug) {
            Log.d(TAG, string);
        }
    }

    /* (non-Javadoc)
     * @see com.minelor.engine.plugin.InterfaceAnalytics#startSession(java.lang.String, java.lang.String)
     */
    @Override
    public void startSession(final String appKey, final String appId) {
        LogD("startSession invoked!");
        // Flurry is set up with appKey alone, so appId has no effect. init runs before
        // onStartSession so that the session starts on a configured agent.
        FlurryAgent.init(mContext, appKey);
        FlurryAgent.onStartSession(mContext);
    }

    /* (non-Javadoc)
     * @see com.minelor.engine.plugin.InterfaceAnalytics#stopSession()
     */
    @Override
    public void stopSession() {
        LogD("stopSession invoked!");
        // Closes the session that startSession opened on the same stored context.
        FlurryAgent.onEndSession(mContext);
    }

    /* (non-Javadoc)
     * @see com.minelor.engine.plugin.InterfaceAnalytics#launch()
     */
    @Override
    public void launch() {}

    /* (non-Javadoc)
     * @see com.minelor.engine.plugin.InterfaceAnalytics#setSessionContinueMillis(int)
     */
    @Override
    public void setSessionContinueMillis(int millis) {
        LogD("setSessionContinueMillis invoked!");
        FlurryAgent.setContinueSessionMillis(millis);
    }

    /* (non-Javadoc)
     * @see com.minelor.engine.plugin.InterfaceAnalytics#setCaptureUncaughtException(boolean)
     */
    @Override
    public void setCaptureUncaughtException(boolean isEnabled) {
        LogD("setCaptureUncaughtException invoked!");
        FlurryAgent.setCaptureUncaughtExceptions(isEnabled);
    }

    /* (non-Javadoc)
     * @see com.minelor.engine.plugin.InterfaceAnalytics#setDebugMode(boolean)
     */
    @Override
    public void setDebugMode(boolean isDebugMode) {
        isDebug = isDebugMode;
        // Uses the field just written, so LogD output and Flurry logging stay in step after this
        // call.
        FlurryAgent.setLogEnabled(isDebug);
    }

    /* (non-Javadoc)
     * @see com.minelor.engine.plugin.InterfaceAnalytics#logError(java.lang.String)
     */
    @Override
    public void logError(String message) {
        LogD("logError invoked!");
        // The message is passed as Flurry's first argument, and the other two arguments are empty
        // strings.
        FlurryAgent.onError(message, "", "");
    }

    /* (non-Javadoc)
     * @see com.minelor.engine.plugin.InterfaceAnalytics#logEvent(java.lang.String)
     */
    @Override
    public void logEvent(String eventId) {
        LogD("logEvent(eventId) invoked!");
        // An empty table is passed instead of no parameters, so this takes the same call path as
        // the two-argument logEvent.
        FlurryAgent.logEvent(eventId, new Hashtable<String, String>());
    }

    /* (non-Javadoc)
     * @see com.minelor.engine.plugin.InterfaceAnalytics#logEvent(java.lang.String, java.util.Hashtable)
     */
    @Override
    public void logEvent(String eventId, Hashtable<String, String> paramMap) {
        LogD("logEvent(eventId, paramMap) invoked!");
        FlurryAgent.logEvent(eventId, paramMap);
    }

    /* (non-Javadoc)
     * @see com.minelor.engine.plugin.InterfaceAnalytics#logPurchase(java.lang.String, java.util.Hashtable)
     */
    @Override
    public void logPurchase(String name, Hashtable<String, String> paramMap) {
    }

    /* (non-Javadoc)
     * @see com.minelor.engine.plugin.InterfaceAnalytics#logTimedEventBegin(java.lang.String)
     */
    @Override
    public void logTimedEventBegin(String eventId) {
        LogD("logTimedEventBegin invoked!");
        // The true flag starts a timed event, which stays open until logTimedEventEnd is called
        // with the same eventId.
        FlurryAgent.logEvent(eventId, true);
    }

    /* (non-Javadoc)
     * @see com.minelor.engine.plugin.InterfaceAnalytics#logTimedEventEnd(java.lang.String)
     */
    @Override
    public void logTimedEventEnd(String eventId) {
        LogD("logTimedEventEnd invoked!");
        FlurryAgent.endTimedEvent(eventId);
    }

    /* (non-Javadoc)
     * @see com.minelor.engine.plugin.InterfaceAnalytics#getSDKVersion()
     */
    @Override
    public String getSDKVersion() {
        // A fixed string, not read from the Flurry library at run time.
        return "3.2.1";
    }

    /* (non-Javadoc)
     * @see com.minelor.engine.plugin.InterfaceAnalytics#setUserId(java.lang.String)
     */
    @Override
    public void setUserId(String userId) {
        LogD("setUserId invoked!");
        // Passed straight through; no null or empty check is made here.
        FlurryAgent.setUserId(userId);
    }

    /* (non-Javadoc)
     * @see com.minelor.engine.plugin.InterfaceAnalytics#getPluginVersion()
     */
    @Override
    public String getPluginVersion() {
        return "0.2.0";
    }
}
