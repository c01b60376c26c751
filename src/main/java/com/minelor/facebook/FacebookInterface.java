package com.minelor.facebook;

import android.app.Activity;
import android.content.Intent;

import com.facebook.CallbackManager;
import com.facebook.FacebookSdk;
import com.minelor.engine.utils.system.DebugUtil;

/**
 * Starts the Facebook SDK for the main activity and hands it the activity results.
 */
public class FacebookInterface {
	private static final String TAG = "FacebookInterface";

	private static CallbackManager callbackManager = null;

	/** GameAppInfo.setMainActivity must have run first. */
	public static void initFacebookSdk() {
		Activity activity = GameAppInfo.getMainActivity();
		if (activity == null) {
			DebugUtil.LogErr(TAG, "initFacebookSdk: no main activity");
			return;
		}
		FacebookSdk.sdkInitialize(activity.getApplicationContext());
		callbackManager = CallbackManager.Factory.create();
	}

	/** Returns whether Facebook took the result. */
	public static boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		if (callbackManager == null) {
			return false;
		}
		return callbackManager.onActivityResult(requestCode, resultCode, data);
	}
}
