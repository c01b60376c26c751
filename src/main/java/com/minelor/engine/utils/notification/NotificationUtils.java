/*
 * Collects pending local pushes keyed by message text, turns the ones still in the future into an
 * intent that starts LocalNotificationService, and posts or clears system notifications. init must
 * run first, because addLocalPush and cancelAllLocalPush use the map without a null check.
 * getStartLocalPushIntent returns null while the map is null, which is the case before init and
 * after purge. The push switches saved by setLocalPushSwitch are read back from DataUtils
 * preferences when the intent is built.
 */
package com.minelor.engine.utils.notification;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.Html;
import android.util.Pair;

import com.minelor.engine.GameActivity;
import com.minelor.engine.R;
import com.minelor.engine.utils.data.DataUtils;
import com.minelor.engine.utils.system.DebugUtil;

import java.util.Arrays;
import java.util.HashMap;

public class NotificationUtils {

	private final static String TAG = "NotificationUtils";
	private final static boolean DEBUG = true;

    /**
     * Package and activity name of the launcher activity that a notification without a URL opens.
     */
    public static final String packageName = "com.dalrovel.seagame";
    public static final String activityName = packageName + ".CustomGameActivity";

    /**
     * Main-thread handler; stopLocalPushService removes every callback and message still pending
     * on it.
     */
    public static Handler pushHandler = new Handler(Looper.getMainLooper());
    
    /**
     * Maps message text to (fire time in epoch seconds, type), so queuing the same text twice
     * keeps only the last time and type.
     */
    private static HashMap<String, Pair<Long, String>> localPushInfoMap;
	public static void init(){
		localPushInfoMap = new HashMap<String, Pair<Long, String>>();
        initJNI();
	}
	
	public static void cancelAllLocalPush(){
		if(DEBUG) {        
            DebugUtil.LogInfo(TAG, "cancelAllLocalPush");
        }
		localPushInfoMap.clear();
	}
	
	/**
	 * Replaces any earlier entry with the same message; fireTime must be in seconds, because the
	 * service multiplies it by 1000 to get a Date.
	 */
	public static void addLocalPush(String message, String notificationType, long fireTime){
		Pair<Long, String> pair = new Pair<Long, String>(fireTime, notificationType);
		localPushInfoMap.put(message, pair);
	}
	
	/**
	 * Only the names BUILD and COMBAT are stored; any other name is ignored without error.
	 */
	public static void setLocalPushSwitch(String ifName, boolean enabled){
		if(DEBUG) {
        	DebugUtil.LogInfo(TAG, String.format("setLocalPushSwitch, type: %s, enabled: %s", ifName, enabled));
        }
		if (ifName.equals(LocalNotificationService.KEY_IS_LOCAL_PUSH_BUILD)) {
			DataUtils.saveBooleanValue(LocalNotificationService.KEY_IS_LOCAL_PUSH_BUILD, enabled);
		} else if (ifName.equals(LocalNotificationService.KEY_IS_LOCAL_PUSH_COMBAT)) {
			DataUtils.saveBooleanValue(LocalNotificationService.KEY_IS_LOCAL_PUSH_COMBAT, enabled);
		}
	}

	public static void startLocalPushService(){
		// A null intent means nothing to schedule or both switches off, so the service is not
		// started; otherwise GameActivity.gameActivity must be non-null.
		Intent intent = getStartLocalPushIntent();
		if (intent != null){
            if(DEBUG) {
                DebugUtil.LogWarn(TAG, "phy startLocalPushService");
            }
            GameActivity.gameActivity.startService(intent);
        }
	}
	
	public static Intent getStartLocalPushIntent(){
	    Intent intent = null;
	    
	    if(localPushInfoMap == null){
	        return intent;
	    }
	    
		// An intent is built only when at least one push is queued and at least one of the two
		// switches is on.
		if(!localPushInfoMap.isEmpty() && (DataUtils.getSharedPreferences().getBoolean(LocalNotificationService.KEY_IS_LOCAL_PUSH_BUILD, false) || DataUtils.getSharedPreferences().getBoolean(LocalNotificationService.KEY_IS_LOCAL_PUSH_COMBAT, false))){

			// Pushes at or before now are dropped: with now 1000 and pushes at 900 and 1500, only
			// 1500 is copied, i ends at 1, and the arrays are trimmed to length 1.
			long currentStamp = System.currentTimeMillis() / 1000;
			int size = localPushInfoMap.keySet().size();
			int i = 0;
			String[] notificationContent = new String[size];
			long[] notificationTime = new long[size];
			String[] notificationType = new String[size];
			// HashMap order is unspecified, so the index, and with it the service's notification
			// id, does not follow the order pushes were added.
			for(String notifyString : localPushInfoMap.keySet()){
				long fireTime = localPushInfoMap.get(notifyString).first;
				String notifyType = localPushInfoMap.get(notifyString).second;
				if(fireTime > currentStamp){
					notificationContent[i]  = notifyString;
					notificationTime[i] = fireTime;
					notificationType[i] = notifyType;
					i++;
				}

			}
			// drop the slots left empty by pushes that are already past
			if (i < size) {
				notificationContent = Arrays.copyOf(notificationContent, i);
				notificationTime = Arrays.copyOf(notificationTime, i);
				notificationType = Arrays.copyOf(notificationType, i);
			}

			// If every push is past, the arrays are empty, and the service's start check then
			// refuses and stops itself.
			intent = new Intent(GameActivity.gameActivity, LocalNotificationService.class);
			intent.putExtra(LocalNotificationService.KEY_NOTIFICATION_CONTENTS, notificationContent);
			intent.putExtra(LocalNotificationService.KEY_NOTIFICATION_TIMES, notificationTime);
			intent.putExtra(LocalNotificationService.KEY_NOTIFICATION_TYPES, notificationType);

		}
		
		return intent;

	}
	
	public static void stopLocalPushService(){
		// All of this app's notifications are cleared first; stopping the service then makes its
		// onDestroy cancel the timer, so no queued task fires.
		NotificationManager nm = (NotificationManager) GameActivity.gameActivity.getSystemService(Context.NOTIFICATION_SERVICE);
		nm.cancelAll();

		Intent intent = new Intent(GameActivity.gameActivity, LocalNotificationService.class);

		pushHandler.removeCallbacksAndMessages(null);
		if(intent != null || GameActivity.gameActivity != null){
			GameActivity.gameActivity.stopService(intent);
		}
	}
	
	public static AlertDialog createAlertDialog(final Context context, String message, final String targetURL) {
        // The message is parsed as HTML, and the dialog cannot be dismissed with Back.
        AlertDialog.Builder builder = (new AlertDialog.Builder(context)).setMessage(Html.fromHtml(message)).setCancelable(false);
        if (targetURL != null && targetURL.trim().length() != 0) {
            // With a non-blank URL, OK opens it through a VIEW intent and No just closes; a failed
            // start is logged, not thrown.
            builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    Intent intent = new Intent("android.intent.action.VIEW", Uri.parse(targetURL));
                    try {
                        context.startActivity(intent);
                    } catch (Exception e) {
                        DebugUtil.LogException(TAG, e);
                    }
                }
            }).setNegativeButton(R.string.no, null);
        } else {
            builder.setPositiveButton(R.string.ok, null);
        }
        return builder.create();
    }
	public static Notification generateNotification(Context context, int notificationCode, String message, String notificationType, String targetURL) {

        long when = System.currentTimeMillis();
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        Intent notificationIntent = new Intent();
        notificationIntent.setType("text/plain");
        // A non-blank URL gives a VIEW intent; otherwise the intent launches the fixed activity as
        // a new task.
        if (targetURL != null && targetURL.trim().length() != 0) {
            notificationIntent.setAction("android.intent.action.VIEW");
            notificationIntent.setData(Uri.parse(targetURL));
        } else {
            notificationIntent = new Intent("android.intent.action.MAIN", null);
            notificationIntent.addCategory("android.intent.category.LAUNCHER");
            notificationIntent.setComponent(new ComponentName(packageName, activityName));
            notificationIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
        }
        // The extra is never empty: a null or empty type is replaced with a placeholder text.
        notificationIntent.putExtra("notificationType", notificationType == null || notificationType.length() == 0 ? "Notification type is empty" : notificationType);
        // notificationCode is used as the request code, so each code keeps its own PendingIntent,
        // and FLAG_UPDATE_CURRENT refreshes the extras of one that matches.
        PendingIntent contentIntent = PendingIntent.getActivity(context, notificationCode, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

		Notification.Builder builder = new Notification.Builder(context);
		builder.setAutoCancel(true)
		.setSmallIcon(R.drawable.icon)
		.setWhen(when)
		.setContentTitle(context.getString(R.string.app_name))
		.setContentText(message)
		.setContentIntent(contentIntent)
		.setLights(Color.RED, 1000, 500)// ledARGB, ledOnMS, ledOffMS
		.setDefaults(Notification.DEFAULT_VIBRATE|Notification.DEFAULT_SOUND);

		Notification n = builder.build();

		// The id is uptime in milliseconds cast to int, not notificationCode, so each call
		// normally adds a new entry instead of replacing the last one.
		notificationManager.notify((int)SystemClock.elapsedRealtime(), n);

        return n;
    }

    public static void purge() {
        Runnable tmp = new Runnable() {
            @Override
            public void run() {
                releaseJNI();
            }
        };
        // releaseJNI is queued on the GL thread and on the GL view, on each one that exists.
        if (GameActivity.gameActivity != null) {
            if (GameActivity.gameActivity.uGLThread != null) {
                GameActivity.gameActivity.uGLThread.queueEvent(tmp);
            }
            if (GameActivity.gameActivity.mGLView != null) {
                GameActivity.gameActivity.mGLView.queueEvent(tmp);
            }
        }
        if (localPushInfoMap.size() > 0) {
            localPushInfoMap.clear();
        }
        // After this, getStartLocalPushIntent returns null until init runs again.
        localPushInfoMap = null;
    }

    private static native void initJNI();

    private static native void releaseJNI();
}
