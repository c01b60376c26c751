/*
 * Stand-in for the Google Cloud Messaging client library's GCMRegistrar (gcm.jar), which no registry
 * serves here; the GCM server cannot be had either. Only the members this project calls, plus
 * unregister. The registration id and the "registered on server" mark are kept in
 * SharedPreferences. Playing the server's part, register() makes a fresh registration id and
 * unregister() drops it, and each hands the result to the app's GCMBaseIntentService subclass
 * declared in the manifest, as the GCM protocol's registration intent, so the app's own handling
 * runs. Every call is written with its arguments to the Android log under the tag "GCMRegistrar"
 * (Robolectric's ShadowLog reads it back).
 */
package com.google.android.gcm;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.util.Log;

import java.util.Arrays;
import java.util.UUID;

public final class GCMRegistrar {
	private static final String TAG = "GCMRegistrar";

	static final String ACTION_REGISTRATION = "com.google.android.c2dm.intent.REGISTRATION";
	static final String ACTION_RECEIVE = "com.google.android.c2dm.intent.RECEIVE";
	static final String EXTRA_REGISTRATION_ID = "registration_id";
	static final String EXTRA_UNREGISTERED = "unregistered";
	static final String EXTRA_ERROR = "error";
	static final String EXTRA_MESSAGE_TYPE = "message_type";
	static final String VALUE_DELETED_MESSAGES = "deleted_messages";
	static final String EXTRA_TOTAL_DELETED = "total_deleted";
	static final String ERROR_SERVICE_NOT_AVAILABLE = "SERVICE_NOT_AVAILABLE";

	private static final String PREFERENCES = "com.google.android.gcm";
	private static final String KEY_REG_ID = "regId";
	private static final String KEY_ON_SERVER = "onServer";

	private GCMRegistrar() {
	}

	private static void log(String call) {
		Log.i(TAG, call);
	}

	private static SharedPreferences prefs(Context context) {
		return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
	}

	/** This stand-in is itself the device's GCM service, so every device is supported. */
	public static void checkDevice(Context context) {
		log("checkDevice()");
	}

	/**
	 * The app must hold its C2D_MESSAGE permission and declare a service extending
	 * GCMBaseIntentService; otherwise this throws IllegalStateException.
	 */
	public static void checkManifest(Context context) {
		log("checkManifest()");
		String permission = context.getPackageName() + ".permission.C2D_MESSAGE";
		PackageInfo info = packageInfo(context, PackageManager.GET_PERMISSIONS);
		if (info.requestedPermissions == null || !Arrays.asList(info.requestedPermissions).contains(permission)) {
			throw new IllegalStateException("Application does not request permission " + permission);
		}
		findService(context);
	}

	/** The stored registration id, or "" when there is none. */
	public static String getRegistrationId(Context context) {
		String regId = prefs(context).getString(KEY_REG_ID, "");
		log("getRegistrationId() = " + regId);
		return regId;
	}

	public static boolean isRegisteredOnServer(Context context) {
		boolean onServer = prefs(context).getBoolean(KEY_ON_SERVER, false);
		log("isRegisteredOnServer() = " + onServer);
		return onServer;
	}

	public static void setRegisteredOnServer(Context context, boolean flag) {
		log("setRegisteredOnServer(" + flag + ")");
		prefs(context).edit().putBoolean(KEY_ON_SERVER, flag).commit();
	}

	/** Registers with a fresh id, handed to the app's service as a registration intent. */
	public static void register(Context context, String... senderIds) {
		String regId = UUID.randomUUID().toString();
		log("register(" + Arrays.toString(senderIds) + ") -> " + regId);
		context.startService(new Intent(ACTION_REGISTRATION).setClassName(context, findService(context))
				.putExtra(EXTRA_REGISTRATION_ID, regId));
	}

	/** Drops the registration; the app's service is told by an unregistration intent. */
	public static void unregister(Context context) {
		log("unregister()");
		context.startService(new Intent(ACTION_REGISTRATION).setClassName(context, findService(context))
				.putExtra(EXTRA_UNREGISTERED, context.getPackageName()));
	}

	/** Nothing of the app's is held between calls, so there is nothing to release. */
	public static void onDestroy(Context context) {
		log("onDestroy()");
	}

	static void setRegistrationId(Context context, String regId) {
		prefs(context).edit().putString(KEY_REG_ID, regId).commit();
	}

	/** Forgets the stored id and returns it. */
	static String clearRegistrationId(Context context) {
		String regId = prefs(context).getString(KEY_REG_ID, "");
		prefs(context).edit().remove(KEY_REG_ID).commit();
		return regId;
	}

	private static PackageInfo packageInfo(Context context, int flags) {
		try {
			return context.getPackageManager().getPackageInfo(context.getPackageName(), flags);
		} catch (PackageManager.NameNotFoundException e) {
			throw new IllegalStateException(e);
		}
	}

	/** The class name of the service in the manifest that extends GCMBaseIntentService. */
	private static String findService(Context context) {
		ServiceInfo[] services = packageInfo(context, PackageManager.GET_SERVICES).services;
		if (services != null) {
			for (ServiceInfo service : services) {
				try {
					if (GCMBaseIntentService.class.isAssignableFrom(Class.forName(service.name))) {
						return service.name;
					}
				} catch (ClassNotFoundException e) {
					// a declared service this process cannot load is not the GCM service
				}
			}
		}
		throw new IllegalStateException("No service extending GCMBaseIntentService is declared in the manifest");
	}
}
