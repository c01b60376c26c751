/*
 * Robolectric tests that start the game through the `Game` helper and then check several things:
 * the startup gates, first-install work, the local-push service across background and foreground,
 * dialogs, `gameHandler` messages, the wake lock, the back key and the accelerometer. Most tests
 * call `EngineCalls.take()` before acting so that later checks see only the calls made after that
 * point. Calls meant for the game thread are looked for only after `Game.frame()`. Calls posted to
 * the main looper are looked for only after `Game.idle()`.
 */
package com.dalrovel.seagame;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Environment;
import android.os.PowerManager;
import android.view.KeyEvent;

import com.minelor.engine.GameActivity;
import com.minelor.engine.stub.EngineCalls;
import com.minelor.engine.utils.audio.AudioEngine;
import com.minelor.engine.utils.common.CommonUtils;
import com.minelor.engine.utils.notification.LocalNotificationService;
import com.minelor.engine.utils.notification.NotificationUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileWriter;
import java.nio.file.Files;

/**
 * Startup rules, foreground/background, dialogs, back key, idle timer and the accelerometer.
 */
@RunWith(RobolectricTestRunner.class)
public class LaunchAndLifecycleTest {

	/**
	 * The second of the three results is a denial, so one refused permission among granted ones
	 * must be enough to stop the startup.
	 */
	private static final int[] DENIED = {PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED,
			PackageManager.PERMISSION_GRANTED};

	// a denial, an empty answer or unmounted storage stop the startup
	@Test
	public void startupStopsWithoutPermissionsOrStorage() {
		CustomGameActivity activity = Game.launch(false).get();
		// The activity asks with request code 1, so every simulated answer in this file passes 1
		// back.
		assertEquals(1, shadowOf(activity).getLastRequestedPermission().requestCode);
		activity.onRequestPermissionsResult(1, Game.PERMISSIONS, DENIED);
		Game.idle();
		assertEquals(activity.getString(R.string.go_to_open_permission), ShadowToast.getTextOfLatestToast());
		ShadowToast.reset();
		// An answer with empty arrays must be treated like a denial and show the same toast.
		activity.onRequestPermissionsResult(1, new String[0], new int[0]);
		Game.idle();
		assertEquals(activity.getString(R.string.go_to_open_permission), ShadowToast.getTextOfLatestToast());
		// The exact-string assertions elsewhere in this file rely on `take()` returning everything
		// recorded since the last call and starting over.
		String calls = EngineCalls.take();
		assertFalse(calls.contains("CommonUtils.initJNI()") || calls.contains("GL2JNILib.createView()"));
		assertNull(activity.uGLThread);
		// The marker file is missing, which shows that first-install work never ran while
		// permissions were refused.
		assertFalse(new File(activity.getFilesDir(), "makeFirstInstall.txt").exists());

		// Permissions are now fully granted, so the storage check is the only gate left and can be
		// tested on its own.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Game.PERMISSIONS);
		activity.onRequestPermissionsResult(1, Game.PERMISSIONS, new int[3]); // all PERMISSION_GRANTED
		Game.idle();
		assertEquals(activity.getString(R.string.dialog_msg_need_mount_sd), message(ShadowDialog.getLatestDialog()));
		assertFalse(EngineCalls.take().contains("GL2JNILib.createView()"));
		assertNull(activity.uGLThread);
	}

	// the marker, the CA bundle and the resource reset happen on the first start only
	@Test
	public void firstInstallThenLaterStart() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		// The flag is set before the first launch so the test can see that the first start removes
		// it.
		SharedPreferences prefs = app.getSharedPreferences("warofend_config", Context.MODE_PRIVATE);
		prefs.edit().putBoolean("KEY_HAS_UNZIP_DATA", true).commit();
		Game.launch(true);
		File marker = new File(app.getFilesDir(), "makeFirstInstall.txt");
		File cacert = new File(app.getFilesDir(), "cacert.pem");
		assertTrue(marker.exists() && cacert.length() > 0);
		assertFalse(prefs.contains("KEY_HAS_UNZIP_DATA"));

		// Both files are overwritten with a known text so that a second launch that rewrote them
		// would show up.
		write(marker, "kept");
		write(cacert, "kept");
		// The flag is set again so the test can check that a later start leaves it alone.
		prefs.edit().putBoolean("KEY_HAS_UNZIP_DATA", true).commit();
		Game.launch(true);
		assertEquals("kept", read(marker));
		assertEquals("kept", read(cacert));
		assertTrue(prefs.getBoolean("KEY_HAS_UNZIP_DATA", false));
	}

	// background starts the push service with the future pushes, foreground stops it
	@Test
	public void backgroundStartsPushServiceAndForegroundStopsIt() {
		Application app = RuntimeEnvironment.getApplication();
		ActivityController<CustomGameActivity> controller = Game.launch(true);
		// Push times are given in epoch seconds. With `now + 3600` and `now - 60`, only the future
		// push should appear in the service's extras.
		long now = System.currentTimeMillis() / 1000;
		NotificationUtils.addLocalPush("come back", "build", now + 3600);
		NotificationUtils.addLocalPush("too late", "combat", now - 60);
		// Without a switch turned on, no service starts, as the next test shows.
		NotificationUtils.setLocalPushSwitch("BUILD", true);
		// Services started during launch are cleared so that `getNextStartedService` returns the
		// one started by going to the background.
		shadowOf(app).clearStartedServices();
		controller.pause().stop();
		Intent started = shadowOf(app).getNextStartedService();
		assertEquals(LocalNotificationService.class.getName(), started.getComponent().getClassName());
		assertArrayEquals(new String[]{"come back"}, started.getStringArrayExtra(LocalNotificationService.KEY_NOTIFICATION_CONTENTS));
		assertArrayEquals(new long[]{now + 3600}, started.getLongArrayExtra(LocalNotificationService.KEY_NOTIFICATION_TIMES));
		assertArrayEquals(new String[]{"build"}, started.getStringArrayExtra(LocalNotificationService.KEY_NOTIFICATION_TYPES));

		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		// A notification with id 200 is posted while the game is in the background so that
		// returning to the foreground can be shown to clear it.
		NotificationUtils.generateNotification(app, 200, "come back", "build", null);
		while (shadowOf(app).getNextStoppedService() != null);
		// Stopped-service records were drained just before, so the next record must come from this
		// return to the foreground.
		controller.restart().start().resume();
		Intent stopped = shadowOf(app).getNextStoppedService();
		assertEquals(LocalNotificationService.class.getName(), stopped.getComponent().getClassName());
		assertEquals(0, shadowOf(nm).size());
	}

	// no service with both switches off; screen off starts it once per background period
	@Test
	public void pushServiceNeedsSwitchAndStartsOncePerBackground() {
		Application app = RuntimeEnvironment.getApplication();
		ActivityController<CustomGameActivity> controller = Game.launch(true);
		NotificationUtils.addLocalPush("come back", "build", System.currentTimeMillis() / 1000 + 3600);
		shadowOf(app).clearStartedServices();
		controller.pause().stop();
		// A future push exists but no switch is on, so no service starts.
		assertNull(shadowOf(app).getNextStartedService());

		controller.restart().start().resume();
		// Only the COMBAT switch is turned on, yet the pending push has type build; one switch is
		// enough for the service to start.
		NotificationUtils.setLocalPushSwitch("COMBAT", true);
		controller.get().sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
		Game.idle();
		assertNotNull(shadowOf(app).getNextStartedService());
		controller.pause().stop();
		// The screen-off broadcast already started the service, so the stop that follows must not
		// start a second one.
		assertNull(shadowOf(app).getNextStartedService());
	}

	// pause stops music, sensors and the wake lock; resume brings back what was chosen
	@Test
	public void pauseSuspendsMusicSensorsAndWakeLock() {
		// The accelerometer is added before launch so the activity can find it when it registers
		// its listener.
		SensorManager sensors = withAccelerometer(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
		ActivityController<CustomGameActivity> controller = Game.launch(true);
		CustomGameActivity activity = controller.get();
		// Launch is expected to acquire a wake lock, and the test keeps that lock to follow its
		// state.
		PowerManager.WakeLock lock = ShadowPowerManager.getLatestWakeLock();
		assertTrue(lock.isHeld());
		// The shadow player needs media info registered for this path (60000 ms long, no
		// preparation delay) before it can play it.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("/music/theme.mp3"), new ShadowMediaPlayer.MediaInfo(60000, 0));
		AudioEngine.playBackgroundMusic("/music/theme.mp3", true);
		activity.enableAccelerometer(true, 60);
		assertTrue(AudioEngine.isBackgroundMusicPlaying());

		controller.pause();
		assertFalse(AudioEngine.isBackgroundMusicPlaying());
		assertTrue(shadowOf(sensors).getListeners().isEmpty());
		assertFalse(lock.isHeld());
		controller.resume();
		assertTrue(AudioEngine.isBackgroundMusicPlaying());
		assertEquals(1, shadowOf(sensors).getListeners().size());
		assertTrue(lock.isHeld());

		// With the accelerometer and the idle timer both turned off, a pause and resume cycle must
		// bring back neither the listener nor the lock.
		activity.enableAccelerometer(false, 60);
		// The change takes effect only after the main looper is idled.
		CommonUtils.disableIdleTimer(false);
		Game.idle();
		controller.pause().resume();
		assertTrue(shadowOf(sensors).getListeners().isEmpty());
		assertFalse(lock.isHeld());
		// Turning the idle timer back on makes resume acquire the lock again after a pause
		// released it.
		CommonUtils.disableIdleTimer(true);
		Game.idle();
		controller.pause();
		assertFalse(lock.isHeld());
		controller.resume();
		assertTrue(lock.isHeld());
	}

	// Yes on the exit dialog tells the engine, then the game finishes
	@Test
	public void exitDialogYesSendsOnExitGameThenFinishes() {
		CustomGameActivity activity = Game.launch(true).get();
		Game.frame();
		// Calls produced by the first frame are dropped so the assertion below sees only the exit
		// event.
		EngineCalls.take();
		CommonUtils.showExitGameDialog();
		Game.idle();
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals(activity.getString(R.string.dialog_msg_exit_game), message(dialog));
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Game.idle();
		// The engine event carries an empty argument, which shows up as nothing after the comma.
		assertEquals("CommonUtils.onCustomEngineEvent(onExitGame, )\n", EngineCalls.take());
		assertTrue(activity.isFinishing());
	}

	// each alert shows its text and its OK reports its own tag
	@Test
	public void alertViewOkReportsItsTag() {
		Game.launch(true);
		Game.frame();
		CommonUtils.showAlertView("first", 7);
		AlertDialog first = (AlertDialog) ShadowDialog.getLatestDialog();
		// A null message must show as an empty string rather than fail.
		CommonUtils.showAlertView(null, 9);
		AlertDialog second = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals("first", message(first));
		assertEquals("", message(second));
		EngineCalls.take();
		first.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Game.idle();
		// The assertion comes after a frame, so calls queued for the game thread are included; the
		// OK on the first alert must report tag 7, not tag 9.
		Game.frame();
		assertEquals("CommonUtils.callLuaOnAlertViewCanceled(7)\n", EngineCalls.take());
	}

	// every dialog id shows its title and message
	@Test
	public void eachDialogShowsItsText() {
		CustomGameActivity activity = Game.launch(true).get();
		// Each row holds a dialog id, a title string and a message string. A title of 0 means the
		// title is not checked, as for `DIALOG_PAYMENT_PURCHASED`.
		int[][] texts = {
				{GameActivity.DIALOG_NEED_MOUNT_SD, R.string.sorry, R.string.dialog_msg_need_mount_sd},
				{GameActivity.DIALOG_SD_SPACE_NOT_ENOUGH, R.string.sorry, R.string.dialog_msg_sd_space_not_enough},
				{GameActivity.DIALOG_UNZIP_FAILED, R.string.sorry, R.string.dialog_msg_unzip_failed},
				{GameActivity.DIALOG_CANNOT_CONNECT_ANDROID_MARKET, R.string.dialog_title_cannot_connect, R.string.dialog_msg_cannot_connect},
				{GameActivity.DIALOG_GOOGLE_BILLING_NOT_SUPPORTED, R.string.dialog_title_billing_not_supported, R.string.dialog_msg_billing_not_supported},
				{GameActivity.DIALOG_PAYMENT_PURCHASED, 0, R.string.dialog_msg_payment_purchased},
				{GameActivity.DIALOG_GCM_ERROR_ACCOUNT_MISSING, R.string.dialog_title_gcm_error, R.string.dialog_msg_gcm_error_account_missing},
				{GameActivity.DIALOG_GCM_ERROR_AUTHENTICATION_FAILED, R.string.dialog_title_gcm_error, R.string.dialog_msg_gcm_error_authentication_failed}};
		for (int[] text : texts) {
			activity.showDialog(text[0]);
			Dialog dialog = ShadowDialog.getLatestDialog();
			if (text[1] != 0) {
				assertEquals(activity.getString(text[1]), String.valueOf(shadowOf((AlertDialog) dialog).getTitle()));
			}
			assertEquals(activity.getString(text[2]), message(dialog));
		}
		// The loading dialog is only checked for its type, not its text.
		activity.showDialog(GameActivity.DIALOG_LOADING);
		assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
	}

	// the unzip messages drive the loading dialog and the start (keeping queued game work); the idle timer drives the wake lock
	@Test
	public void gameHandlerMessagesDriveLoadingStartAndWakeLock() {
		CustomGameActivity activity = Game.launch(true).get();
		send(GameActivity.MSG_UNZIP_DATA_SHOW_LOADING_DIALOG, 0);
		ProgressDialog loading = (ProgressDialog) ShadowDialog.getLatestDialog();
		assertTrue(loading.isShowing());
		// The unzipping message is a format string; 0 and later 42 fill its one placeholder with
		// the progress number.
		assertEquals(String.format(activity.getString(R.string.dialog_msg_unzipping_file), 0), message(loading));
		send(GameActivity.MSG_UNZIP_DATA_SET_PROGRESS, 42);
		assertEquals(String.format(activity.getString(R.string.dialog_msg_unzipping_file), 42), message(loading));
		send(GameActivity.MSG_UNZIP_DATA_FAILED, 0);
		assertFalse(loading.isShowing());
		assertEquals(activity.getString(R.string.dialog_msg_unzip_failed), message(ShadowDialog.getLatestDialog()));

		// The loading dialog is shown again for the success path, and the test keeps the new
		// dialog instance.
		send(GameActivity.MSG_UNZIP_DATA_SHOW_LOADING_DIALOG, 0);
		loading = (ProgressDialog) ShadowDialog.getLatestDialog();
		EngineCalls.take();
		// The back key is pressed while loading is shown, and the test checks that this press is
		// not lost once the game starts.
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		send(GameActivity.MSG_UNZIP_DATA_SUCCEEDED, 0);
		assertFalse(loading.isShowing());
		// Unzip success dismisses loading and creates the view; the queued back press is then
		// delivered on the next frame.
		assertTrue(EngineCalls.take().contains("GL2JNILib.createView()"));
		Game.frame();
		assertTrue(EngineCalls.take().contains("CommonUtils.backKeyPressed()"));

		PowerManager.WakeLock lock = ShadowPowerManager.getLatestWakeLock();
		CommonUtils.disableIdleTimer(false);
		Game.idle();
		assertFalse(lock.isHeld());
		CommonUtils.disableIdleTimer(true);
		Game.idle();
		assertTrue(lock.isHeld());
	}

	// a notification's launch intent and the back key reach the engine on the game thread
	@Test
	public void notificationLaunchAndBackKeyReachEngine() {
		// This repeats part of `Game.launch` by hand, because the activity has to be built with a
		// launch intent that `Game.launch` cannot supply.
		GameActivity.bclearBg = false;
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Game.PERMISSIONS);
		// The `notificationType` extra should reach the engine as the argument of
		// `onClickNotification`.
		Intent launch = new Intent(Intent.ACTION_MAIN).putExtra("notificationType", "build");
		CustomGameActivity activity = Robolectric.buildActivity(CustomGameActivity.class, launch).setup().get();
		Game.idle();
		EngineCalls.take();
		Game.frame();
		assertTrue(EngineCalls.take().contains("CommonUtils.onCustomEngineEvent(onClickNotification, build)"));

		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		Game.frame();
		assertTrue(EngineCalls.take().contains("CommonUtils.backKeyPressed()"));
	}

	// a sensor event reaches the engine negated and scaled
	@Test
	public void accelerometerReachesEngineNegatedAndScaled() {
		Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
		SensorManager sensors = withAccelerometer(accelerometer);
		CustomGameActivity activity = Game.launch(true).get();
		activity.enableAccelerometer(true, 60);
		assertEquals(1, shadowOf(sensors).getListeners().size());
		EngineCalls.take();
		shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer, new float[]{1f, 2f, -3f}).build());
		// Each component is negated and multiplied by the same factor. For example, 1 becomes
		// -0.101937 and 2 becomes exactly twice that, -0.203874. The value -3 becomes 0.30581,
		// which is three times the factor with the sign flipped.
		assertEquals("GL2JNILib.accelerometerEvent(-0.101937, -0.203874, 0.30581)\n", EngineCalls.take());
	}

	/**
	 * The sensor is added to the shared `SensorManager`, which is why tests call this before
	 * launch.
	 */
	private static SensorManager withAccelerometer(Sensor accelerometer) {
		SensorManager sensors = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
		shadowOf(sensors).addSensor(accelerometer);
		return sensors;
	}

	/**
	 * `arg1` carries values such as the progress percent, and `arg2` is always 0. Idling the
	 * looper delivers the message before the method returns.
	 */
	private static void send(int what, int arg1) {
		GameActivity.gameHandler.obtainMessage(what, arg1, 0).sendToTarget();
		Game.idle();
	}

	/**
	 * `ProgressDialog` extends `AlertDialog`, so the loading dialog can be read here too.
	 */
	private static String message(Dialog dialog) {
		return String.valueOf(shadowOf((AlertDialog) dialog).getMessage());
	}

	/**
	 * The writer replaces any existing content of the file.
	 */
	private static void write(File file, String text) throws Exception {
		try (FileWriter writer = new FileWriter(file)) {
			writer.write(text);
		}
	}

	/**
	 * The bytes are decoded with the platform default charset, which is enough for the plain text
	 * written by `write`.
	 */
	private static String read(File file) throws Exception {
		return new String(Files.readAllBytes(file.toPath()));
	}
}
