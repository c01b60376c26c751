package com.minelor.engine.utils.notification;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.IBinder;

import com.minelor.engine.GameActivity;
import com.minelor.engine.R;

import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

/**
 * local notifications services
 */
public class LocalNotificationService extends Service {

	/**
	 * Declared but not read anywhere in this class.
	 */
	private final static boolean DEBUG = false;

	public static final String KEY_NOTIFICATION_CONTENTS = "NOTIFICATION_CONTENTS";
	public static final String KEY_NOTIFICATION_TIMES = "NOTIFICATION_TIMES";
	public static final String KEY_NOTIFICATION_TYPES = "NOTIFICATION_TYPES";
	public static final String KEY_IS_LOCAL_PUSH_ON_FOREGROUND = "KEY_NOTIFICATION_SERVICE_ON_FOREGROUND";
	public static final String KEY_IS_LOCAL_PUSH_BUILD = "BUILD";
	public static final String KEY_IS_LOCAL_PUSH_COMBAT = "COMBAT";

	private NotificationManager notificationManager;
	private Timer notifyTaskTimer;
	private CharSequence notifyTitle;
	private long latestTime = 0;

	private static final String TAG = "LocalNotificationService";
	private static final String Title = "Notification";

	@Override
	public IBinder onBind(Intent arg0) {
		return null;
	}

	@Override
	public void onCreate() {
		notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		notifyTitle = Title;
		super.onCreate();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Stops at once and returns START_NOT_STICKY so that a refused start is not restarted by
		// the system.
		if (!canStartNotification(intent, flags)) {
			stopSelf();
			return START_NOT_STICKY;
		} else {
			String[] notificationContents = intent.getStringArrayExtra(KEY_NOTIFICATION_CONTENTS);
			long[] notificationTimes = intent.getLongArrayExtra(KEY_NOTIFICATION_TIMES);
			String[] notificationTypes = intent.getStringArrayExtra(KEY_NOTIFICATION_TYPES);
			// A new start replaces the earlier timer and its tasks, and the latest fire time too.
			if (notifyTaskTimer != null) notifyTaskTimer.cancel();
			notifyTaskTimer = new Timer("LocalNotificationService Timer", true);
			latestTime = 0;

			// Times and types are read at the same index as contents, so both arrays must be at
			// least as long as the contents array.
			for (int i = 0; i < notificationContents.length; i++) {
				long datetime = notificationTimes[i];
				// latestTime keeps the largest fire time seen. The task due at that time stops the
				// service.
				if (latestTime < datetime) {
					latestTime = datetime;
				}
				Date d = new Date(datetime * 1000);
				notifyTaskTimer.schedule(getTimerTask(getId(i), notificationContents[i], datetime, notificationTypes[i]), d);
			}

			// Asks the system to restart with the same intent if the process is killed.
			// canStartNotification checks the push switches again on that redelivery.
			return START_REDELIVER_INTENT;
		}
	}

	/**
	 * 是否允许开启通知
	 * 
	 */
	private boolean canStartNotification(Intent intent, int flags) {

		// Refuses when there is no game activity (except on a redelivery, which comes in a new
		// process that has none), when a redelivery finds both push switches off, or when the
		// intent or its contents or times array is missing, or the contents are empty.
		if (GameActivity.gameActivity == null && flags != Service.START_FLAG_REDELIVERY) {
			return false;
		}

		boolean can = true;
		if (flags == Service.START_FLAG_REDELIVERY) {// 由系统重启
			SharedPreferences sp = this.getSharedPreferences("warofend_config", MODE_PRIVATE);
			can = sp.getBoolean(KEY_IS_LOCAL_PUSH_BUILD, false) || sp.getBoolean(KEY_IS_LOCAL_PUSH_COMBAT, false);
		}

		if (can) {
			if (intent == null) {
				can = false;
			} else {
				String[] notificationContents = intent.getStringArrayExtra(KEY_NOTIFICATION_CONTENTS);
				long[] notificationTimes = intent.getLongArrayExtra(KEY_NOTIFICATION_TIMES);
				if (notificationContents == null || notificationTimes == null || notificationContents.length == 0) {
					can = false;
				}
			}
		}

		return can;
	}

	/**
	 * Get notification id;
	 * 
	 * @param i
	 *            Notification index
	 * @return Return the notification id.
	 */
	private int getId(int i) {
		// Ids start at 200, so index 0 gives 200 and index 3 gives 203. The id becomes the
		// PendingIntent request code in generateNotification.
		return i + 200;
	}

	/**
	 * configure the timer task
	 * 
	 * @param id
	 *            notification id
	 * @param content
	 *            task content
	 * @param datetime
	 *            notification time
	 * @return Return the TimerTask.
	 */
	private TimerTask getTimerTask(final int id, final String content, final long datetime, final String type) {
		return new TimerTask() {
			public void run() {
				// only notify when the game is not in front: no game activity, or it is in the
				// background (the rule GCMIntentService uses for pushes)
				if (GameActivity.gameActivity == null || GameActivity.gameActivity.isEnterBackground) {
					NotificationUtils.generateNotification(getApplicationContext(), id, content, type, null);
				}

				// Timer runs tasks in time order, so the task holding latestTime runs last and
				// ends the service. onDestroy then cancels the timer.
				if (datetime >= latestTime) {
					stopSelf();
				}
			}
		};
	}

	/**
	 * build notification
	 * 
	 * @param content
	 *            notification contents
	 * @param notifyTime
	 *            notification time
	 * @return Return the Notification.
	 */
	private Notification getNotification(String content, long notifyTime) {
		Notification.Builder builder = new Notification.Builder(GameActivity.gameActivity);
		builder.setAutoCancel(true).setSmallIcon(R.drawable.icon).setWhen(notifyTime).setContentTitle(GameActivity.Game_Name).setContentText(content)
				.setContentIntent(getPendingIntent()).setLights(Color.RED, 1000, 500)// ledARGB, ledOnMS, ledOffMS
				.setDefaults(Notification.DEFAULT_VIBRATE | Notification.DEFAULT_SOUND);

		return builder.build();

	}

	/**
	 * Build the user switch to the notification of the game
	 * 
	 * @return Return the PendingIntent.
	 */
	private PendingIntent getPendingIntent() {
		Intent intent = new Intent(this, GameActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		// Request code 0 and FLAG_UPDATE_CURRENT give one shared PendingIntent whose extras are
		// replaced on each call.
		return PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
	}

	@Override
	public void onDestroy() {
		if (notifyTaskTimer != null) {
			// Cancelling drops every task not yet run, so nothing fires after the service is gone.
			notifyTaskTimer.cancel();
			notifyTaskTimer.purge();
			// Cleared so that a second onDestroy does nothing.
			notifyTaskTimer = null;
		}
		super.onDestroy();
	}
}
