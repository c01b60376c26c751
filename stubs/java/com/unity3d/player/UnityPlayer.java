package com.unity3d.player;

import android.app.Activity;
import android.util.Log;
import android.widget.FrameLayout;

/**
 * Stand-in for Unity's player, the host engine that cannot be had here. It is the view that the
 * activity shows as its content and publishes that activity in currentActivity; a message sent to
 * a Unity object is logged under the tag "UnityPlayer" as "UnitySendMessage(object, method, msg)".
 * It renders nothing and calls no frames by itself: whoever plays Unity calls
 * GameActivity.CallThreadOnGLThread() once per frame.
 */
public class UnityPlayer extends FrameLayout {

	private static final String TAG = "UnityPlayer";

	public static Activity currentActivity = null;

	public UnityPlayer(Activity activity) {
		super(activity);
		currentActivity = activity;
	}

	public static void UnitySendMessage(String gameObject, String method, String message) {
		Log.i(TAG, "UnitySendMessage(" + gameObject + ", " + method + ", " + message + ")");
	}
}
