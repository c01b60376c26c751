/*
 * Stand-in for the MobileAppTracker (TUNE) attribution SDK (com.mobileapptracker.MobileAppTracker),
 * which no registry serves here. Only the members this project calls. There is no tracking server:
 * every call is written with its arguments to the Android log under the tag "MobileAppTracker"
 * (Robolectric's ShadowLog reads it back); a measured session carries the ids set before it, and a
 * measured event its name and every value it carries.
 */
package com.mobileapptracker;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

public class MobileAppTracker {
	private static final String TAG = "MobileAppTracker";

	private static MobileAppTracker sInstance;

	private final String mAdvertiserId;
	private String mAndroidId;
	private String mMacAddress;
	private String mReferrer;

	private MobileAppTracker(String advertiserId) {
		mAdvertiserId = advertiserId;
	}

	private static void log(String call) {
		Log.i(TAG, call);
	}

	/** Sets up the shared tracker; getInstance() returns null before this. */
	public static synchronized MobileAppTracker init(Context context, String advertiserId, String conversionKey) {
		log("init(" + (context == null ? "null" : context.getClass().getName()) + ", " + advertiserId + ", " + conversionKey + ")");
		sInstance = new MobileAppTracker(advertiserId);
		return sInstance;
	}

	public static synchronized MobileAppTracker getInstance() {
		return sInstance;
	}

	public void setAndroidId(String androidId) {
		log("setAndroidId(" + androidId + ")");
		mAndroidId = androidId;
	}

	public void setMacAddress(String macAddress) {
		log("setMacAddress(" + macAddress + ")");
		mMacAddress = macAddress;
	}

	/** Takes the referrer from the package that started the activity, if any. */
	public void setReferralSources(Activity activity) {
		mReferrer = activity.getCallingPackage();
		log("setReferralSources(" + activity.getClass().getName() + ") referrer=" + mReferrer);
	}

	public void measureSession() {
		log("measureSession() advertiserId=" + mAdvertiserId + " androidId=" + mAndroidId + " macAddress=" + mMacAddress + " referrer=" + mReferrer);
	}

	public void measureEvent(MATEvent event) {
		log("measureEvent(" + event + ")");
	}

	public void measureEvent(String eventName) {
		measureEvent(new MATEvent(eventName));
	}
}
