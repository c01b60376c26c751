/*
 * Stand-in for the Google Cloud Messaging client library's GCMBaseIntentService (gcm.jar), which no
 * registry serves here. An IntentService that turns the GCM protocol's intents into callbacks: a
 * registration result (com.google.android.c2dm.intent.REGISTRATION with "registration_id",
 * "unregistered" or "error") and a message (com.google.android.c2dm.intent.RECEIVE; with
 * message_type "deleted_messages" and "total_deleted" it reports deleted messages). The
 * registration id is stored or cleared through GCMRegistrar. A SERVICE_NOT_AVAILABLE error that
 * onRecoverableError agrees to retry registers again with the sender ids. Each dispatch is written
 * to the Android log under the tag "GCMBaseIntentService" (Robolectric's ShadowLog reads it back).
 */
package com.google.android.gcm;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public abstract class GCMBaseIntentService extends IntentService {
	private static final String TAG = "GCMBaseIntentService";

	private final String[] mSenderIds;

	protected GCMBaseIntentService(String... senderIds) {
		super("GCMIntentService");
		mSenderIds = senderIds;
	}

	protected abstract void onRegistered(Context context, String registrationId);

	protected abstract void onUnregistered(Context context, String registrationId);

	protected abstract void onMessage(Context context, Intent intent);

	protected abstract void onError(Context context, String errorId);

	protected void onDeletedMessages(Context context, int total) {
	}

	/** Returns whether a recoverable error should be retried; true unless overridden. */
	protected boolean onRecoverableError(Context context, String errorId) {
		return true;
	}

	@Override
	public final void onHandleIntent(Intent intent) {
		Context context = this;
		String action = intent == null ? null : intent.getAction();
		if (GCMRegistrar.ACTION_REGISTRATION.equals(action)) {
			String regId = intent.getStringExtra(GCMRegistrar.EXTRA_REGISTRATION_ID);
			String unregistered = intent.getStringExtra(GCMRegistrar.EXTRA_UNREGISTERED);
			String error = intent.getStringExtra(GCMRegistrar.EXTRA_ERROR);
			if (regId != null) {
				GCMRegistrar.setRegistrationId(context, regId);
				Log.i(TAG, "onRegistered(" + regId + ")");
				onRegistered(context, regId);
			} else if (unregistered != null) {
				String oldId = GCMRegistrar.clearRegistrationId(context);
				Log.i(TAG, "onUnregistered(" + oldId + ")");
				onUnregistered(context, oldId);
			} else if (GCMRegistrar.ERROR_SERVICE_NOT_AVAILABLE.equals(error)) {
				Log.i(TAG, "onRecoverableError(" + error + ")");
				if (onRecoverableError(context, error)) {
					GCMRegistrar.register(context, mSenderIds);
				}
			} else {
				Log.i(TAG, "onError(" + error + ")");
				onError(context, error);
			}
		} else if (GCMRegistrar.ACTION_RECEIVE.equals(action)) {
			if (GCMRegistrar.VALUE_DELETED_MESSAGES.equals(intent.getStringExtra(GCMRegistrar.EXTRA_MESSAGE_TYPE))) {
				int total = 0;
				try {
					total = Integer.parseInt(intent.getStringExtra(GCMRegistrar.EXTRA_TOTAL_DELETED));
				} catch (NumberFormatException e) {
					// no count given: reported as 0
				}
				Log.i(TAG, "onDeletedMessages(" + total + ")");
				onDeletedMessages(context, total);
			} else {
				Log.i(TAG, "onMessage(" + intent.getExtras() + ")");
				onMessage(context, intent);
			}
		} else {
			Log.w(TAG, "ignored intent " + intent);
		}
	}
}
