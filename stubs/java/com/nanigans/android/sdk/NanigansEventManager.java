/*
 * Stand-in for the Nanigans ad-tracking SDK (com.nanigans.android.sdk.NanigansEventManager), which
 * no registry serves here. Only the members this project calls. There is no Nanigans server: every
 * call is written with its arguments to the Android log under the tag "NanigansEventManager"
 * (Robolectric's ShadowLog reads it back).
 */
package com.nanigans.android.sdk;

import android.content.Context;
import android.util.Log;

public final class NanigansEventManager {
	private static final String TAG = "NanigansEventManager";

	private static NanigansEventManager sInstance;

	private NanigansEventManager() {
	}

	public static synchronized NanigansEventManager getInstance() {
		if (sInstance == null) {
			sInstance = new NanigansEventManager();
		}
		return sInstance;
	}

	private static void log(String call) {
		Log.i(TAG, call);
	}

	public void onApplicationCreate(Context context, String fbAppId, int nanAppId) {
		log("onApplicationCreate(" + (context == null ? "null" : context.getClass().getName()) + ", " + fbAppId + ", " + nanAppId + ")");
	}

	public void setUserId(String userId) {
		log("setUserId(" + userId + ")");
	}

	public void trackPurchase(float value, String sku, double quantity) {
		log("trackPurchase(" + value + ", " + sku + ", " + quantity + ")");
	}

	public void onDestroy() {
		log("onDestroy()");
	}
}
