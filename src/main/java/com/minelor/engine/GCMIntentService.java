/*
 * Handles Google Cloud Messaging callbacks for the game. Registration and unregistration are
 * forwarded to GCMUtils. Incoming messages are decoded and shown as a system notification only
 * while the game activity is absent or in the background. Two specific errors become dialogs on
 * the running game activity unless alerts are muted.
 */
package com.minelor.engine;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Base64;

import com.google.android.gcm.GCMBaseIntentService;
import com.google.android.gcm.GCMRegistrar;
import com.minelor.engine.google.gcm.GCMUtils;
import com.minelor.engine.utils.network.NetUtils;
import com.minelor.engine.utils.notification.NotificationUtils;
import com.minelor.engine.utils.system.DebugUtil;

public class GCMIntentService extends GCMBaseIntentService {
    /**
     * Tag used on log messages.
     */
    private static final String TAG = "GCMIntentService";
    private static final boolean DEBUG = false;
    /**
     * Public static switch that other code can set to silence the error dialogs in onError.
     */
    public static boolean isAlertMute = false;

    public GCMIntentService() {
        super("YOUR_GCM_SENDER_ID");
    }

    @Override
    protected void onRegistered(Context context, String registrationId) {
        GCMUtils.register(context, registrationId);
    }

    @Override
    protected void onUnregistered(Context context, String registrationId) {
        // The server is told about the unregistration only if this device was recorded as
        // registered there.
        if (GCMRegistrar.isRegisteredOnServer(context)) {
            GCMUtils.unregister(context, registrationId);
        }
    }

    @Override
    protected void onMessage(Context context, Intent intent) {
        String message = intent.getStringExtra("message");
        // Messages without text are dropped before anything is decoded.
        if(TextUtils.isEmpty(message)) return;
        String url = intent.getStringExtra("url");
        String type  = intent.getStringExtra("reserved_type");
        intent.getStringExtra("reserved_id");
        message = decodeData(message);
        // A missing url stays null rather than being decoded to an empty string.
        url = (url == null) ? null : decodeData(url);
		// When the game is in the foreground the push is ignored, so nothing is shown on top of
		// play. The notification always uses id 0.
		if (GameActivity.gameActivity == null
				|| GameActivity.gameActivity.isEnterBackground) {
			NotificationUtils.generateNotification(this, 0, message,
					type, url);
		}
    }

    /**
     * URL-decodes the text, puts back any '+' that became a space, Base64-decodes it and reads the
     * bytes as UTF-8. For example, "aGk%3D" becomes "aGk=" and then "hi". Any failure is logged,
     * and an empty string is returned instead.
     */
    private String decodeData(String data) {
        String decodeData = "";
        try {
            decodeData = new String(android.util.Base64.decode(NetUtils.urlDecode(data).replace(" ", "+"), android.util.Base64.DEFAULT),
                    "UTF-8");
        } catch (Exception e) {
            DebugUtil.LogException(TAG, e);
        }
        return decodeData;
    }

    @Override
    protected void onDeletedMessages(Context context, int total) {
    }

    @Override
    public void onError(Context context, String errorId) {
        // When muted, or with no game activity to show it on, no error dialog is shown at all.
        if (isAlertMute || GameActivity.gameActivity == null) {
            return;
        }
        // The two dialogs are posted to the UI side by different routes, gameHandler and
        // runOnUiThread. Error ids other than these two are ignored.
        if ("ACCOUNT_MISSING".equals(errorId)) {
            GameActivity.gameHandler.post(new Runnable() {
                public void run() {
                    GameActivity.gameActivity.showDialog(GameActivity.DIALOG_GCM_ERROR_ACCOUNT_MISSING);
                }
            });
        } else if ("AUTHENTICATION_FAILED".equals(errorId)) {
            GameActivity.gameActivity.runOnUiThread(new Runnable() {
                public void run() {
                    GameActivity.gameActivity.showDialog(GameActivity.DIALOG_GCM_ERROR_AUTHENTICATION_FAILED);
                }
            });
        }
    }

    @Override
    protected boolean onRecoverableError(Context context, String errorId) {
        return super.onRecoverableError(context, errorId);
    }
}
