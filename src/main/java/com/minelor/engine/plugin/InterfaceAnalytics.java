/*
 * Contract an analytics plugin fulfils: start and stop a session with a key and server, set debug,
 * session-timeout and exception-capture options, and log plain, parameterised, timed, error and
 * purchase events. PluginType is the constant 2 for this interface.
 */
package com.minelor.engine.plugin;

import java.util.Hashtable;

public interface InterfaceAnalytics
{
	// get plugin version
	String getPluginVersion();
	
	// plugin type
	static final int PluginType = 2;

	void    startSession(String key, String server );	// 启动SDK
	void    stopSession();	                            // 解除SDK
	void    setCaptureUncaughtException(boolean enable);	// 捕捉异常
	void    setDebugMode(boolean isDebugMode );
	
	void    setSessionContinueMillis(int milliseconds);

    String  getSDKVersion();
    void    launch();
    void    logError(String error);

    void    logEvent(String event);
    void    logEvent(String event, Hashtable<String, String> params);

	void    logTimedEventBegin(String event);
	void    logTimedEventEnd(String event);

	void    setUserId(String Id);
	void    logPurchase(String productID, Hashtable<String, String> params);

}
