/*
 * Stand-in for the Chartboost ads SDK (com.chartboost.sdk.Chartboost), which no registry serves
 * here. Only the members this project calls, plus showInterstitial / showMoreApps so that an ad
 * can be shown and closed. There is no ad server and no ad screen: every call is written with its
 * arguments to the Android log under the tag "Chartboost" (Robolectric's ShadowLog reads it back),
 * and a shown ad counts as closed at once, so the registered delegate hears of the dismiss.
 */
package com.chartboost.sdk;

import android.app.Activity;
import android.util.Log;

public final class Chartboost {
	private static final String TAG = "Chartboost";

	private static Chartboost sShared;

	private ChartboostDefaultDelegate mDelegate;

	private Chartboost() {
	}

	public static synchronized Chartboost sharedChartboost() {
		if (sShared == null) {
			sShared = new Chartboost();
		}
		return sShared;
	}

	private static void log(String call) {
		Log.i(TAG, call);
	}

	private static String name(Activity activity) {
		return activity == null ? "null" : activity.getClass().getName();
	}

	public void onCreate(Activity activity, String appId, String appSignature, ChartboostDefaultDelegate delegate) {
		log("onCreate(" + name(activity) + ", " + appId + ", " + appSignature + ")");
		mDelegate = delegate;
	}

	public void onStart(Activity activity) {
		log("onStart(" + name(activity) + ")");
	}

	public void onStop(Activity activity) {
		log("onStop(" + name(activity) + ")");
	}

	public void cacheInterstitial(String location) {
		log("cacheInterstitial(" + location + ")");
	}

	public void cacheMoreApps() {
		log("cacheMoreApps()");
	}

	/** Shows the interstitial of this location; with no ad screen here it is closed at once. */
	public void showInterstitial(String location) {
		log("showInterstitial(" + location + ")");
		if (mDelegate != null) {
			log("didDismissInterstitial(" + location + ")");
			mDelegate.didDismissInterstitial(location);
		}
	}

	/** Shows the More Apps page (after the loading view, if the delegate asks for it); closed at once. */
	public void showMoreApps() {
		log("showMoreApps()");
		if (mDelegate != null) {
			log("shouldDisplayLoadingViewForMoreApps() = " + mDelegate.shouldDisplayLoadingViewForMoreApps());
			log("didDismissMoreApps()");
			mDelegate.didDismissMoreApps();
		}
	}
}
