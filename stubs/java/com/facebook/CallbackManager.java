/*
 * Stand-in for the Facebook Android SDK's CallbackManager, a sign-in service that cannot be had
 * here. Only the members the project's com.minelor.facebook wrappers call. No Facebook screen is
 * ever started here, so no result is Facebook's: each result handed in is written to the Android
 * log under the tag "CallbackManager" (Robolectric's ShadowLog reads it back) and reported as not
 * handled.
 */
package com.facebook;

import android.content.Intent;
import android.util.Log;

public interface CallbackManager {

	boolean onActivityResult(int requestCode, int resultCode, Intent data);

	class Factory {
		public static CallbackManager create() {
			Log.i("CallbackManager", "create()");
			return new CallbackManager() {
				@Override
				public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
					Log.i("CallbackManager", "onActivityResult(" + requestCode + ", " + resultCode + ", " + data + ")");
					return false;
				}
			};
		}
	}
}
