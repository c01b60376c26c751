package com.minelor.engine.google.gcm;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;

import com.google.android.gcm.GCMRegistrar;
import com.minelor.engine.utils.common.CommonUtils;
import com.minelor.engine.utils.system.DebugUtil;

/**
 * GCM registration of the game. The registration id goes to the engine as its push token.
 */
public class GCMUtils {
	private static final String TAG = "GCMUtils";

	/** The same sender id GCMIntentService gives its super constructor. */
	private static final String SENDER_ID = "YOUR_GCM_SENDER_ID";

	private static Context context = null;

	/**
	 * A stored registration id goes to the engine at once; without one the device registers and
	 * GCMIntentService.onRegistered hands the new id to register().
	 */
	public static void registerGCMService(Activity activity) {
		try {
			GCMRegistrar.checkDevice(activity);
			GCMRegistrar.checkManifest(activity);
		} catch (Exception e) {
			// No push messages on this device or build; the game runs on without them.
			DebugUtil.LogException(TAG, e);
			return;
		}
		context = activity.getApplicationContext();
		String regId = GCMRegistrar.getRegistrationId(activity);
		if (TextUtils.isEmpty(regId)) {
			GCMRegistrar.register(activity, SENDER_ID);
		} else {
			register(activity, regId);
		}
	}

	public static void register(Context context, String regId) {
		DebugUtil.LogInfo(TAG, "register " + regId);
		CommonUtils.setGCMToken(regId);
		GCMRegistrar.setRegisteredOnServer(context, true);
	}

	public static void unregister(Context context, String regId) {
		DebugUtil.LogInfo(TAG, "unregister " + regId);
		GCMRegistrar.setRegisteredOnServer(context, false);
		CommonUtils.setGCMToken("");
	}

	public static void purge() {
		if (context != null) {
			GCMRegistrar.onDestroy(context);
			context = null;
		}
	}
}
