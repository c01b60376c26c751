/*
 * Stand-in for the Chartboost SDK's ChartboostDefaultDelegate, which no registry serves here: the
 * callbacks Chartboost makes to the app, with do-nothing defaults an app overrides as it needs.
 * Only the callbacks this project overrides.
 */
package com.chartboost.sdk;

public abstract class ChartboostDefaultDelegate {

	/** An interstitial shown for this location was closed. */
	public void didDismissInterstitial(String location) {
	}

	/** The More Apps page was closed. */
	public void didDismissMoreApps() {
	}

	/** Whether a loading view shows while the More Apps page is fetched. */
	public boolean shouldDisplayLoadingViewForMoreApps() {
		return true;
	}
}
