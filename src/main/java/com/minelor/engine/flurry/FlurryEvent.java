package com.minelor.engine.flurry;

import com.flurry.android.FlurryAgent;

import java.util.HashMap;

/**
 * One Flurry event: parameters are added, then the event is sent under a name.
 */
public class FlurryEvent {

	private final HashMap<String, String> params = new HashMap<String, String>();

	public void addEvent(String key, String value) {
		params.put(key, value);
	}

	public void sendEvent(String eventName) {
		FlurryAgent.logEvent(eventName, params);
	}

	public void sendError(String errorId, String message, String error) {
		FlurryAgent.onError(errorId, message, error);
	}
}
