/*
 * Bridges the native game engine and Android: native code calls these static methods for device
 * facts, clipboard, dialogs, web views, URLs, permissions and photos, and the native methods
 * declared here carry results back. Work is moved onto the UI thread with runOnUiThread, and
 * replies to native code are queued with queueEvent on uGLThread or mGLView. The alert and web
 * view methods share GLThreadLock and isMainThreadFinished to block their caller until the UI
 * thread is done. Photos flow from LocalPhoto or TakePhoto through onActivityResult,
 * processIntentData and saveImage to onLocalPhoto or onTakePhoto. Many methods use
 * GameActivity.gameActivity, so it must exist before they are called.
 */
package com.minelor.engine.utils.common;

import android.Manifest;
import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.DisplayMetrics;
import android.util.Log;

import com.google.android.gms.common.GooglePlayServicesUtil;
import com.minelor.engine.GameActivity;
import com.minelor.engine.R;
import com.minelor.engine.flurry.FlurryEvent;
import com.minelor.engine.utils.alert.CustomAlertDialog;
import com.minelor.engine.utils.data.DataUtils;
import com.minelor.engine.utils.network.ExtHttpConnection;
import com.minelor.engine.utils.sdk.CommonMarketSDKUtils;
import com.minelor.engine.utils.system.DebugUtil;
import com.minelor.engine.utils.system.DeviceInfo;
import com.minelor.engine.utils.webview.WebViewUtils;
import com.minelor.facebook.FacebookAppEventLogger;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;
import java.util.HashMap;

public class CommonUtils {

	private static final String TAG = "CommonUtils";

	private static final boolean DEBUG = false;

	/**
	 * Titles shown on the app chooser by sendMail and openURL.
	 */
	private static final String EmailTip = "Select your email client";
    private static final String WebTip = "Select your web browser";

    /**
     * Built with the no-argument Handler constructor, so it is bound to the looper of the thread
     * that first initializes this class; CopyStringToPastBoard posts here so the clipboard write
     * runs on that thread rather than on the caller's.
     */
    static Handler handler=new Handler(){  
        @Override  
        public void handleMessage(Message msg) {  
            // Reads the text from the "copy" key that CopyStringToPastBoard puts in the message
            // bundle; any failure is printed and the clipboard is left unchanged.
            try {  
                ClipboardManager clipboard = (ClipboardManager) GameActivity.gameActivity
                        .getSystemService(Context.CLIPBOARD_SERVICE);
                ClipData clip = ClipData.newPlainText("text/plain",
                        msg.getData().getString("copy"));
                clipboard.setPrimaryClip(clip);  
            } catch (Exception e) {
                e.printStackTrace();
            }
        }  
    };

    /**
     * Monitor for the blocking handshake in showAlertView and the web view methods; the UI-thread
     * block and the waiting caller both synchronize on this same object.
     */
    private static String GLThreadLock = "";
    /**
     * Set false by the caller before posting work to the UI thread and true by the UI thread when
     * the work is done; it is volatile and read under GLThreadLock, so the waiting caller sees the
     * change. One flag serves every handshake method.
     */
    private static volatile boolean isMainThreadFinished = false;

	/**
	 * Runs the four native init routines in a fixed order; purge later queues only releaseJNI.
	 */
	public static void init() {
		initJNI();
		initSysmailJNI();
		initWebviewJNI();
		initAvatarJNI();
	}

	/**
	 * Ends the process at once, skipping activity callbacks; ExitGame instead finishes the
	 * activity on the UI thread.
	 */
	public static void killSelf() {
		android.os.Process.killProcess(android.os.Process.myPid());
	}

	public static String getAppVersion() {
		DebugUtil.LogErr(TAG, String.format("getAppVersion %s ", DeviceInfo.getVersionName()));
		return DeviceInfo.getVersionName();
	}

	public static String getTimeZone() {
		return DeviceInfo.getTimeZone();
	}

	public static String getUDID() {
		return DeviceInfo.getUdid();
	}

	public static String getCPUName() {
		return DeviceInfo.getCPUName();
	}

	/**
	 * Keeps only the low 32 bits.
	 */
	public static int getCpuMaxFreq() {
		return (int) DeviceInfo.getCpuMaxFreq();
	}

	public static String getADID() {
		return DeviceInfo.getAdid();
	}

	public static String getAndroidId() {
		return DeviceInfo.getAndroidId();
	}

	/**
	 * Swaps each colon for a hyphen, so "aa:bb:cc:dd:ee:ff" comes back as "aa-bb-cc-dd-ee-ff".
	 */
	public static String getMacAddress() {
		return DeviceInfo.getMacAddress().replace(":", "-");
	}

	/**
	 * Looks up an R.string field by its exact name through reflection and loads that resource; an
	 * unknown name throws inside the try, is logged, and yields "".
	 */
	public static String getXMLStringByName(String str) {
		String nameString = "";
		try {
			Field field = R.string.class.getField(str);
			if (field != null) {
				nameString = GameActivity.gameActivity.getString(field
						.getInt(null));
			}
		} catch (Exception e) {
			DebugUtil.LogException(TAG, e);
		}
		return nameString;
	}

	/**
	 * 得到拖动阈值像素：6 像素按屏幕纵向 dpi 相对 132 dpi 缩放
	 * */
	public static int getDragPixes() {

        DisplayMetrics dm = new DisplayMetrics();
        GameActivity.gameActivity.getWindowManager().getDefaultDisplay().getMetrics(dm);
        // Worked numbers: a screen with ydpi 264 gives 6 * 264 / 132 = 12 pixels; ydpi 160 gives
        // 7.27, truncated to 7.
        return (int) (6.0f * dm.ydpi / 132);
	}
	
	public static String getDeviceInfo() {
		return DeviceInfo.getDeviceInfo();
	}

	public static String getGameName() {
		return DeviceInfo.getAppName();
	}

	public static String getDeviceLanguage() {
		return DeviceInfo.getLanguage();
	}

	public static String getCountryCode() {
		return DeviceInfo.getCountry();
	}

	public static int getAndroidDeviceMem() {
		return DeviceInfo.getTotalMem();
	}

	/**
	 * Each tracker forwarder drops the event silently when no GameActivity exists yet.
	 */
	public static void onTrackerEventPurchase(String itemName, String productId,
			double unitPrice, int quantity, double revenue, String currency, String transactionId) {
		if (GameActivity.gameActivity != null) {
			GameActivity.onTrackerEventPurchase(itemName, productId, unitPrice, quantity, revenue,
					currency, transactionId);
			DebugUtil.LogDebug(TAG, "onTrackerEventPurchase....");
		}
	}

	public static void onTrackerEventAchievementUnlocked(String achievement) {
		if (GameActivity.gameActivity != null) {
			GameActivity.onTrackerEventAchievementUnlocked(achievement);
			DebugUtil.LogDebug(TAG, "onTrackerEventAchievementUnlocked....");
		}
	}

	public static void onTrackerEventLevelAchieved(int level) {
		if (GameActivity.gameActivity != null) {
			GameActivity.onTrackerEventLevelAchieved(level);
			DebugUtil.LogDebug(TAG, "onTrackerEventLevelAchieved....");
		}
	}

	public static void onTrackerEventSpentCredits(int credits) {
		if (GameActivity.gameActivity != null) {
			GameActivity.onTrackerEventSpentCredits(credits);
			DebugUtil.LogDebug(TAG, "onTrackerEventSpentCredits....");
		}
	}

	public static void onTrackerEventTutorialComplete() {
		if (GameActivity.gameActivity != null) {
			GameActivity.onTrackerEventTutorialComplete();
			DebugUtil.LogDebug(TAG, "onTrackerEventTutorialComplete....");
		}
	}

	public static void onTrackerEventInvite() {
		if (GameActivity.gameActivity != null) {
			GameActivity.onTrackerEventInvite();
			DebugUtil.LogDebug(TAG, "onTrackerEventInvite....");
		}
	}

	public static void onTrackerEventRated(double rate) {
		if (GameActivity.gameActivity != null) {
			GameActivity.onTrackerEventRated(rate);
			DebugUtil.LogDebug(TAG, "onTrackerEventRated....");
		}
	}

	public static void onTrackerEventShare() {
		if (GameActivity.gameActivity != null) {
			GameActivity.onTrackerEventShare();
		}
	}

	/**
	 * Does not touch the clipboard itself; it wraps the text in a bundle under "copy" and hands it
	 * to handler, whose thread performs the write later, so this returns before the copy happens.
	 */
	public static void CopyStringToPastBoard(String name) {
		try {
			Message msg = new Message();  
			Bundle bundle = new Bundle();
			bundle.putString("copy", name);
			msg.setData(bundle);
	 
			handler.sendMessage(msg);  
	
	    } catch (Exception e) {
            e.printStackTrace();
        }
	}

	public static String getCopyStringToPastBoard() {
		String info="";
        ClipboardManager clipBoard = (ClipboardManager) GameActivity.gameActivity
                .getSystemService(Context.CLIPBOARD_SERVICE);
        // GetText
        if (clipBoard.hasPrimaryClip()) {
            // Text copied in another app may be styled, a CharSequence that is not a String.
            CharSequence text = clipBoard.getPrimaryClip().getItemAt(0).getText();
            // Returns "" when the clipboard is empty, null when the first item holds no text (for
            // example a URI-only clip), and otherwise the text as a plain String.
            info = (text == null) ? null : text.toString();
        }
        return info;
	}

	/**
	 * Only asks the activity to show its exit dialog on the UI thread; GameActivity decides what
	 * DIALOG_EXIT_GAME does.
	 */
	public static void showExitGameDialog() {
		GameActivity.gameActivity.runOnUiThread(new Runnable() {
			public void run() {
				GameActivity.gameActivity.showDialog(GameActivity.DIALOG_EXIT_GAME);
			}
		});
	}

	public static void ExitGame() {
		GameActivity.gameActivity.runOnUiThread(new Runnable() {
			public void run() {
				GameActivity.gameActivity.finish();
			}
		});
	}

	public static void showMoreApps() {
	}

	private static native void callLuaOnResume();

	private static native void callLuaOnPause();

	private static native void releaseJNI();

	private static native void initJNI();

	private static native void initSysmailJNI();

	private static native void releaseSysmailJNI();

	private static native void initWebviewJNI();

	public static native void callLuaHandleWebViewURL(String url);
	
	
	private static native void initAvatarJNI();
	private static native void releaseAvatarJNI();
	private static native boolean backKeyPressed();

	public static native void onCustomEngineEvent(String eventName,
			String eventArgs);

	public static native boolean useProductionTrackMode();

	public static native void setGameName(String gameName);

	public static native void restartGame();

	public static native void setGCMToken(String token);
	
	public static native void setGameOrientation(int direction);

	/**
	 * Alias that delegates to openURL.
	 */
	public static void OpenUrl(String url) {
		CommonUtils.openURL(url);
	}

	public static void showInterstitial(String name) {
	}

	public static int getAndroidDeviceAvailMem() {
		return DeviceInfo.getAvailMem();
	}

	public static String getBundleIdentifier() {
		return DeviceInfo.getPackageName();
	}

	public static String getDeviceVersion() {
		return DeviceInfo.getDeviceVersion();
	}

	public static String getOSVersion() {
		return DeviceInfo.getOsVersion();
	}

	/**
	 * true acquires the wake lock and false releases it, by sending the matching message to
	 * GameActivity.gameHandler; the lock itself lives in GameActivity.
	 */
	public static void disableIdleTimer(boolean disable) {
		if (disable) {
			GameActivity.gameHandler
					.sendEmptyMessage(GameActivity.MSG_ACQUIRE_WAKE_LOCK);
		} else {
			GameActivity.gameHandler
					.sendEmptyMessage(GameActivity.MSG_RELEASE_WAKE_LOCK);
		}
	}

	/**
	 * Returns 1 when the Wi-Fi network is connected, else 0, including when no ConnectivityManager
	 * is available.
	 */
	public static int isReachableWifi() {
		int ret = 0;
		if (ConnectivityManager.isNetworkTypeValid(ConnectivityManager.TYPE_WIFI)
				&& DeviceInfo.getConnectManager() != null) {
			NetworkInfo wifiInfo = DeviceInfo.getConnectManager().getNetworkInfo(
					ConnectivityManager.TYPE_WIFI);
			if (wifiInfo != null && wifiInfo.isConnected()) {
				ret = 1;
			}
		}
		return ret;
	}

	/**
	 * Returns the Google Play services status code, where 0 (ConnectionResult.SUCCESS) means
	 * available; -1 marks an exception while checking.
	 */
	public static int isServicesAvailable() {
		try {
			return GooglePlayServicesUtil.isGooglePlayServicesAvailable(GameActivity.gameActivity);
		} catch (Exception e) {
			return -1;
		}
	}

	/**
	 * Returns 1 if mobile data is connected, otherwise checks Wi-Fi; the Wi-Fi check is skipped
	 * once ret is already 1, so only 0 or 1 comes back.
	 */
	public static int isNetConnected() {
		int ret = 0;
		if (ConnectivityManager.isNetworkTypeValid(ConnectivityManager.TYPE_MOBILE)) {
			NetworkInfo mobileNetInfo = DeviceInfo.getConnectManager()
					.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
			if (mobileNetInfo != null && mobileNetInfo.isConnected()) {
				ret = 1;
			}
		}
		if (ret == 0 && ConnectivityManager.isNetworkTypeValid(ConnectivityManager.TYPE_WIFI)) {
			NetworkInfo wifiInfo = DeviceInfo.getConnectManager().getNetworkInfo(
					ConnectivityManager.TYPE_WIFI);
			if (wifiInfo != null && wifiInfo.isConnected()) {
				ret = 1;
			}
		}
		return ret;
	}

	/**
	 * Blocks the calling thread until the dialog has been shown, not until it is dismissed; the
	 * user's OK press is reported later and separately through callLuaOnAlertViewCanceled with the
	 * same tag.
	 */
	public static void showAlertView(final String text, final int tag){

		// Reset before posting so a true left over from an earlier handshake cannot let the wait
		// below return early.
		isMainThreadFinished = false;

		GameActivity.gameActivity.runOnUiThread(new Runnable() {
			public void run() {
				synchronized (GLThreadLock) {

					CustomAlertDialog cAlert = new CustomAlertDialog(GameActivity.gameActivity);
					// A null text becomes an empty message; setCancelable(false) makes the OK
					// button the only user action that closes the dialog.
					cAlert.setAlertTag(tag).setMessageTxt(text != null ? text :"")
							.setPositiveBtn(GameActivity.gameActivity.getString(R.string.ok), new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {

									// The tag is read back from the dialog rather than captured,
									// so the value reaches native code through the dialog object.
									CustomAlertDialog cAlert = (CustomAlertDialog) dialog;
									final int alertTag =cAlert.getAlertTag();

									// The native callback is queued for the GL side instead of
									// being called on the UI thread; it is queued on each of
									// uGLThread and mGLView that is non-null.
									Runnable tmp = new Runnable() {
										public void run() {
											callLuaOnAlertViewCanceled(alertTag);
										}
									};

									if (GameActivity.gameActivity != null) {
										if (GameActivity.gameActivity.uGLThread != null) {
											GameActivity.gameActivity.uGLThread.queueEvent(tmp);
										}
										if (GameActivity.gameActivity.mGLView != null) {
											GameActivity.gameActivity.mGLView.queueEvent(tmp);
										}
									}

									return;
								}
							})
							.setCancelable(false);




					cAlert.show();

					// Flag and notify happen inside the same synchronized block as the work, so
					// the waiting caller cannot miss the signal.
					isMainThreadFinished = true;
					GLThreadLock.notify();
				}

			}
		});


		// Looping on the flag covers two cases: if the UI thread already finished, no wait
		// happens; if wait returns without the flag set, it waits again. An interrupt is logged
		// and the wait resumes.
		synchronized (GLThreadLock) {
			while (!isMainThreadFinished) {
				try {
					GLThreadLock.wait();
				} catch (InterruptedException e) {
					DebugUtil.LogException(TAG, e);
				}
			}
		}
	}


	/**
	 * Builds an ACTION_SEND intent with one recipient, subject and body and opens a chooser titled
	 * EmailTip; returns true once the chooser is started, whether or not mail is sent.
	 */
	public static boolean sendMail(String recipient, String subject, String content) {
        Log.e("zsj", "sendMailInJava "+recipient+" "+content);         
        Intent email = new Intent(android.content.Intent.ACTION_SEND);
        email.setType("plain/text");
        email.putExtra(android.content.Intent.EXTRA_EMAIL,
            new String[] { recipient });
        email.putExtra(android.content.Intent.EXTRA_SUBJECT,
        		subject);
        email.putExtra(android.content.Intent.EXTRA_TEXT, content);
        GameActivity.gameActivity.startActivity(Intent.createChooser(email, EmailTip));

        return true;
	}

	public static void setLocale(String languageCode){
		// covert lua language code to ios language code
		setLocale(GameActivity.gameActivity, LocaleUtils.getIOSLanguageCodeFromLua(languageCode));
	}

	/**
	 * Stores the code under KEY_USER_SET_LANGUAGE only when it differs from the current game
	 * language, so repeating a code writes nothing.
	 */
	public static void setLocale(Activity activity, String iOSLanguageCode){
		
		String curLanguage = DataUtils.getGameSetLanguageCode();
		if(!iOSLanguageCode.equals(curLanguage)){

			DataUtils.saveStringValue(DataUtils.KEY_USER_SET_LANGUAGE, iOSLanguageCode);
		}
	}

	/**
	 * Runs WebViewUtils.createWebView on the UI thread with the same handshake as showAlertView
	 * and returns only after it completes; the result is always true.
	 */
	public static boolean createWebview(final String html, final int x,
			final int y, final int w, final int h) {

		isMainThreadFinished = false;

		GameActivity.gameActivity.runOnUiThread(new Runnable() {
			public void run() {
				synchronized (GLThreadLock) {
					WebViewUtils.createWebView(html,x,y,w,h);

					isMainThreadFinished = true;
					GLThreadLock.notify();
				}

			}
		});


		synchronized (GLThreadLock) {
			while (!isMainThreadFinished) {
				try {
					GLThreadLock.wait();
				} catch (InterruptedException e) {
					DebugUtil.LogException(TAG, e);
				}
			}
		}


		return true;
	}

	public static void hideWebview(final boolean hide) {

		// Same handshake as createWebview, so this returns only after the web view is hidden.
		isMainThreadFinished = false;

		GameActivity.gameActivity.runOnUiThread(new Runnable() {
			public void run() {
				synchronized (GLThreadLock) {
					WebViewUtils.hideWebView(hide);

					isMainThreadFinished = true;
					GLThreadLock.notify();
				}

			}
		});

		synchronized (GLThreadLock) {
			while (!isMainThreadFinished) {
				try {
					GLThreadLock.wait();
				} catch (InterruptedException e) {
					DebugUtil.LogException(TAG, e);
				}
			}
		}


	}

	public static void destroyWebview() {

		// Same handshake as createWebview, so this returns only after the web view is gone.
		isMainThreadFinished = false;

		GameActivity.gameActivity.runOnUiThread(new Runnable() {
			public void run() {
				synchronized (GLThreadLock) {
					WebViewUtils.destroyWebView();

					isMainThreadFinished = true;
					GLThreadLock.notify();
				}

			}
		});


		synchronized (GLThreadLock) {
			while (!isMainThreadFinished) {
				try {
					GLThreadLock.wait();
				} catch (InterruptedException e) {
					DebugUtil.LogException(TAG, e);
				}
			}
		}

	}

	public static void moveWebview(final int x, final int y) {

		// Same handshake as createWebview, so this returns only after the web view has moved.
		isMainThreadFinished = false;

		GameActivity.gameActivity.runOnUiThread(new Runnable() {
			public void run() {
				synchronized (GLThreadLock) {
					WebViewUtils.moveWebView(x, y);

					isMainThreadFinished = true;
					GLThreadLock.notify();
				}

			}
		});


		synchronized (GLThreadLock) {
			while (!isMainThreadFinished) {
				try {
					GLThreadLock.wait();
				} catch (InterruptedException e) {
					DebugUtil.LogException(TAG, e);
				}
			}
		}
	}

	/**
	 * Builds a new FlurryEvent for each error and sends the three strings through it.
	 */
	public static void addFlurryError(String errorId, String message,
			String errorString) {
		FlurryEvent flurryEvent = new FlurryEvent();
		flurryEvent.sendError(errorId, message, errorString);
	}

	/**
	 * Posted to the UI thread, so the call returns before the purchase is tracked.
	 */
	public static void trackNanigansPurchase(final String values,final String skus,final String quantities) {
		
		GameActivity.gameActivity.runOnUiThread(new Runnable() {
			public void run() {
				CommonMarketSDKUtils.trackNanigansPurchase(values,skus,quantities);
			}
		});
	}
	
	public static void trackNanigansSetUserId(final String userId) {
		
		GameActivity.gameActivity.runOnUiThread(new Runnable() {
			public void run() {
				CommonMarketSDKUtils.trackNanigansSetUserId(userId);
			}
		});
	}
	
	/**
	 * level must parse as a decimal number, e.g. "12" becomes 12.0; a non-numeric string throws
	 * NumberFormatException on the UI thread.
	 */
	public static void trackFBAppEventLevelUp(final String level) {
		
		GameActivity.gameActivity.runOnUiThread(new Runnable() {
			public void run() {
				FacebookAppEventLogger.logEvent("LevelUp", true, Double.valueOf(level),null);
			}
		});
	}

	public static void trackLogin(final String userName,final String serverType) {
		
		GameActivity.gameActivity.runOnUiThread(new Runnable() {
			public void run() {
			}
		});
	}
	
	public static void trackUserLevel(final int level) {
		
		GameActivity.gameActivity.runOnUiThread(new Runnable() {
			public void run() {
			}
		});
	}

	public static void trackGetCredit(final int credit) {
		
		GameActivity.gameActivity.runOnUiThread(new Runnable() {
			public void run() {
			}
		});
	}
	
	public static void trackConsumeCredit(final String item,final int number,final int credit) {
		
		GameActivity.gameActivity.runOnUiThread(new Runnable() {
			public void run() {
			}
		});
	}
	
	public static void trackBeginMission(final String mission) {
		
		GameActivity.gameActivity.runOnUiThread(new Runnable() {
			public void run() {
			}
		});
	}
	
	public static void trackEndMission(final String mission) {
		
		GameActivity.gameActivity.runOnUiThread(new Runnable() {
			public void run() {
			}
		});
	}
	
	public static void trackTalkingDataEvent(final String event,final HashMap<String, String> pMap) {
		
		GameActivity.gameActivity.runOnUiThread(new Runnable() {
			public void run() {
			}
		});
	}

	/**
	 * Posts to the activity's UI thread; when already on the UI thread, Android runs the runnable
	 * immediately.
	 */
	public static void runOnUiThread(final Runnable runnable) {
		GameActivity.gameActivity.runOnUiThread(runnable);
	}

	/**
	 * Delegates to GameActivity.runOnGameThread, the counterpart for work that must run on the
	 * game's GL thread.
	 */
	public static void runOnGLThread(final Runnable runnable) {
		GameActivity.runOnGameThread(runnable);
	}

	public static void onLuaResume() {
		//Do Nothing
	}

	public static void onLuaPause() {
		//Do Nothing
	}

	/**
	 * Queues the native releaseJNI on each of uGLThread and mGLView that is non-null, so the
	 * release runs on the GL side; it does nothing when no GameActivity exists.
	 */
	public static void purge() {
		Runnable tmp = new Runnable() {
			public void run() {
				releaseJNI();
			}
		};

		if (GameActivity.gameActivity != null) {
			if (GameActivity.gameActivity.uGLThread != null) {
				GameActivity.gameActivity.uGLThread.queueEvent(tmp);
			}
			if (GameActivity.gameActivity.mGLView != null) {
				GameActivity.gameActivity.mGLView.queueEvent(tmp);
			}
		}

	}

	/**
	 * Forwards the back key to native code the same way, on the GL side; the boolean the native
	 * call returns is not used here.
	 */
	public static void onBackKeyPressed() {

		Runnable tmp = new Runnable() {
			public void run() {
				backKeyPressed();
			}
		};

		if (GameActivity.gameActivity != null) {
			if (GameActivity.gameActivity.uGLThread != null) {
				GameActivity.gameActivity.uGLThread.queueEvent(tmp);
			}
			if (GameActivity.gameActivity.mGLView != null) {
				GameActivity.gameActivity.mGLView.queueEvent(tmp);
			}
		}
	}

	/**
	 * Handles results of the picker and camera intents started by LocalPhoto and beginTakePhoto; a
	 * RESULT_CANCELED result or any other request code does nothing.
	 */
	public static void onActivityResult(int requestCode, int resultCode, Intent data){

		if (requestCode == REQUEST_CODE_PICK_IMAGE && resultCode!=Activity.RESULT_CANCELED) {

			if (data != null) {
				processIntentData(data);
			}

		} else if (requestCode == REQUEST_CODE_CAPTURE_CAMERA && resultCode!=Activity.RESULT_CANCELED) {

			// With EXTRA_OUTPUT set, the camera may return no intent and instead write the photo
			// straight to docPath/my.png, so that file is decoded, rotated and scaled by
			// saveImage, overwritten, and reported through onTakePhoto.
			if (data == null) {
				
				String spath = DeviceInfo.getDocPath() +  File.separator + "my.png";
				Bitmap bitmap = BitmapFactory.decodeFile(spath);
				saveImage(bitmap, DeviceInfo.getDocPath(), "my.png");

				onTakePhoto(spath);						
			}
			// When the camera does return an intent, it is handled like a picked image, so the
			// result is reported through onLocalPhoto rather than onTakePhoto.
			if (data != null) {
				processIntentData(data);
			}

		}
	}

	/**
	 * Gets a bitmap from the intent's content URI, or from the "data" extra when there is no URI
	 * or the stream cannot be decoded; a URI that cannot be opened ends the method without saving.
	 */
	public static void processIntentData(Intent data) {
		if (data != null) {
			String spath;
			Bitmap bitmap = null;
			Uri uri = data.getData();
			if (uri != null) {
				ContentResolver cr = GameActivity.gameActivity.getContentResolver();
				InputStream inputStream = null;
				try {
					inputStream = cr.openInputStream(uri);
				} catch (FileNotFoundException e) {
					e.printStackTrace();
					return;
				}
				if (inputStream != null) {
					bitmap = BitmapFactory.decodeStream(inputStream);
					try {
						inputStream.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
				if (bitmap == null) {
					Bundle bundle = data.getExtras();
					if (bundle != null) {
						bitmap = (Bitmap) bundle.get("data");
					}
				}
			} else {
				// With no URI, the "data" extra is the only source.
				Bundle bundle = data.getExtras();
				if (bundle != null) {
					bitmap = (Bitmap) bundle.get("data");
				}

			}

			if (bitmap != null) {

				spath = DeviceInfo.getDocPath();
				// saveImage writes to docPath/my.png, replacing any earlier image; onLocalPhoto
				// runs with that path whether or not the save succeeded.
				saveImage(bitmap, DeviceInfo.getDocPath(), "my.png");
				spath = spath + File.separator + "my.png";
				onLocalPhoto(spath);

				// Frees the decoded original; saveImage has already written its own scaled copy to
				// disk.
				bitmap.recycle();
				
			}
		}
	}

	/**
	 * Request codes that tie startActivityForResult calls to the branches in onActivityResult;
	 * they must stay distinct from each other and from any other request codes the activity
	 * handles.
	 */
	public static int REQUEST_CODE_PICK_IMAGE = 70000;
	public static int REQUEST_CODE_CAPTURE_CAMERA = 70001;
	
	public static void onLocalPhoto(final String imgpath) {

		Runnable tmp = new Runnable() {
			public void run() {
				DebugUtil.LogDebug(TAG, "phy onLocalPhoto imgpath: " + imgpath);
				onLocalPhotoJNI(imgpath);
			}
		};

		if (GameActivity.gameActivity != null) {
			if (GameActivity.gameActivity.uGLThread != null) {
				GameActivity.gameActivity.uGLThread.queueEvent(tmp);
			}

			if (GameActivity.gameActivity.mGLView != null) {
				GameActivity.gameActivity.mGLView.queueEvent(tmp);
			}
		}
	}

	public static void onTakePhoto(final String imgpath) {
		Runnable tmp = new Runnable() {
			public void run() {
				DebugUtil.LogDebug(TAG, "phy onTakePhoto imgpath: " + imgpath);
				onTakePhotoJNI(imgpath);
			}
		};

		if (GameActivity.gameActivity != null) {
			if (GameActivity.gameActivity.uGLThread != null) {
				GameActivity.gameActivity.uGLThread.queueEvent(tmp);
			}

			if (GameActivity.gameActivity.mGLView != null) {
				GameActivity.gameActivity.mGLView.queueEvent(tmp);
			}
		}
	}

	/**
	 * Opens the system content picker for any image type; the result comes back through
	 * onActivityResult with REQUEST_CODE_PICK_IMAGE. Always returns 1, so callers cannot learn
	 * whether a picker appeared.
	 */
	public static int LocalPhoto() {
		if (ContextCompat.checkSelfPermission(GameActivity.gameActivity, Manifest.permission.CAMERA) ==
				PackageManager.PERMISSION_GRANTED) {
		}
		Intent getImage = new Intent(Intent.ACTION_GET_CONTENT);
		getImage.setType("image/*");
		GameActivity.gameActivity.startActivityForResult(getImage, REQUEST_CODE_PICK_IMAGE);


		return 1;
	}

	/**
	 * Starts the camera if CAMERA is already granted, else requests it with request code 2 and
	 * returns without taking a photo; returns 1 in both cases.
	 */
	public static int TakePhoto() {

		if (cameraGranted()) {
			beginTakePhoto();
		} else {
			grantCameraPermission();
		}
		return 1;
	}

	public static void beginTakePhoto() {
		// Nothing is started when external storage is not mounted, so the caller gets no result at
		// all.
		if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
			// The camera is told to write the full image to docPath/my.png, the same file
			// onActivityResult reads when the camera returns no intent.
			Uri imageUri = Uri.fromFile(new File(DeviceInfo.getDocPath(), "my.png"));

			Intent getImageByCamera = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
			getImageByCamera.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);

			GameActivity.gameActivity.startActivityForResult(getImageByCamera, REQUEST_CODE_CAPTURE_CAMERA);
		}
	}

	/**
	 * Creates the directory if needed, then writes the bitmap scaled to 1024 pixels wide and
	 * rotated into spath/name, replacing any existing file. Returns true only if the whole write
	 * completes; any exception is printed and gives false.
	 */
	public static boolean saveImage(Bitmap bitmap, String spath, String name) {
		boolean save = false;
		DebugUtil.LogDebug(TAG, "phy spath: " + spath);
		File path = new File(spath);
		if (!path.exists()) {
			path.mkdirs();
		}
		String avatarPath = spath + File.separator + name;
		try {
			int rotate = 0;
			File file = new File(avatarPath);
			// The rotation is read from the EXIF data of the file already at the target path,
			// before it is overwritten; with no file there, no rotation is applied.
			if (file.exists()) {
				rotate = readPictureDegree(avatarPath);
			}

			bitmap = rotateAndZoomBitmap(bitmap, rotate);

			BufferedOutputStream bos = new BufferedOutputStream(
					new FileOutputStream(avatarPath, false));
			// The bytes are JPEG at quality 100, whatever extension name carries.
			bitmap.compress(Bitmap.CompressFormat.JPEG, 100, bos);
			bos.flush();
			bos.close();
			save =  true ;

		} catch (Exception e) {
			e.printStackTrace();
		}
		return save;
	}

	/**
	 * Scales to 1024 pixels wide with the aspect ratio kept, the same scaling as
	 * rotateAndZoomBitmap without the rotation; smaller images are enlarged.
	 */
	public static Bitmap zoomImage(Bitmap bgimage) {
		float width = bgimage.getWidth();
		float height = bgimage.getHeight();

		float newWidth = 1024;
		float newHeight = height / width * newWidth;

		// create a matrix for the manipulation
		Matrix matrix = new Matrix();

		// resize the bit map
		float scaleWidth = newWidth / width;
		float scaleHeight = newHeight / height;
		matrix.postScale(scaleWidth, scaleHeight);

		return Bitmap.createBitmap(bgimage, 0, 0, (int) width,
				(int) height, matrix, true);
	}

	private static Bitmap rotateAndZoomBitmap(Bitmap bitmap, int rotate) {

		float width = bitmap.getWidth();
		float height = bitmap.getHeight();

		float newWidth = 1024;
		// Height keeps the aspect ratio: a 2048x1536 image gives scale 0.5 on both axes, so
		// 1024x768; a 512x384 image gives scale 2.0 and is enlarged to the same size.
		float newHeight = height / width * newWidth;


		Matrix mtx = new Matrix();

		float scaleWidth = newWidth / width;
		float scaleHeight = newHeight / height;
		mtx.postScale(scaleWidth, scaleHeight);

		// Rotation is applied after scaling, and Bitmap.createBitmap fits the output to the
		// transformed bounds, so a 90-degree turn of the 1024x768 example yields a 768x1024
		// bitmap.
		mtx.postRotate(rotate);
		return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(),
				bitmap.getHeight(), mtx, true);
	}

	/**
	 * Rotates by the degrees given, without scaling.
	 */
	private static Bitmap rotateBitmap(Bitmap bitmap, int rotate) {
		Matrix mtx = new Matrix();

		mtx.postRotate(rotate);
		return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(),
				bitmap.getHeight(), mtx, true);
	}

	/**
	 * Maps the EXIF orientation tag to 90, 180 or 270 degrees; normal, missing, mirrored or any
	 * other value, and an unreadable file, give 0.
	 */
	private static int readPictureDegree(String path) {
		int degree = 0;
		try {
			ExifInterface exifInterface = new ExifInterface(path);
			int orientation = exifInterface.getAttributeInt(
					ExifInterface.TAG_ORIENTATION,
					ExifInterface.ORIENTATION_NORMAL);
			switch (orientation) {
			case ExifInterface.ORIENTATION_ROTATE_90:
				degree = 90;
				break;
			case ExifInterface.ORIENTATION_ROTATE_180:
				degree = 180;
				break;
			case ExifInterface.ORIENTATION_ROTATE_270:
				degree = 270;
				break;
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		return degree;
	}
	
	/**
	 * Normalizes the URL with ExtHttpConnection.formatUrl, then opens it on
	 * GameActivity.gameHandler's thread.
	 */
	public static void openURL(String url) {
		DebugUtil.LogDebug(TAG, "openURL: " + url);
		final String formatUrl = ExtHttpConnection.formatUrl(url);
		
		GameActivity.gameHandler.post(new Runnable() {
			
			@Override
			public void run() {
				try {
					Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(formatUrl));
                    
	                if (formatUrl.indexOf("market://")!=-1) {
	                    GameActivity.gameActivity.startActivity(intent);
	                }
	                else {
	                    GameActivity.gameActivity.startActivity(Intent.createChooser(intent, WebTip));
	                }
				} catch (Exception e) {
                if (formatUrl.indexOf("market://")!=-1) {
                    String newUrl = "http://play.google.com/store/apps/details?"+formatUrl.substring("market://details?".length());
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(newUrl));

                    GameActivity.gameActivity.startActivity(Intent.createChooser(intent, WebTip));

                	}
                	else {

						DebugUtil.LogException(TAG, e);
                	}
				}
			}
		});
	}

	/**
	 * Checks READ_EXTERNAL_STORAGE, WRITE_EXTERNAL_STORAGE and GET_ACCOUNTS in that order and
	 * returns false at the first one not granted; true only if all three are granted.
	 */
	public static boolean isAllGranted(){
		String[] permissions = {
				//三个权限
				Manifest.permission.READ_EXTERNAL_STORAGE,
				Manifest.permission.WRITE_EXTERNAL_STORAGE,
				Manifest.permission.GET_ACCOUNTS};

		for (String permission : permissions) {
			if (ContextCompat.checkSelfPermission(GameActivity.gameActivity, permission)
					!= PackageManager.PERMISSION_GRANTED) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Requests the same three permissions as isAllGranted with request code 1; the answer arrives
	 * asynchronously in the activity's permission callback, so this returns before the user
	 * decides.
	 */
	public static void grantPermission(){

		ActivityCompat.requestPermissions(GameActivity.gameActivity, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE,
						Manifest.permission.WRITE_EXTERNAL_STORAGE,
						Manifest.permission.GET_ACCOUNTS},
				1);

	}

	public static boolean cameraGranted() {
		return ContextCompat.checkSelfPermission(GameActivity.gameActivity, Manifest.permission.CAMERA) ==
				PackageManager.PERMISSION_GRANTED;
	}

	/**
	 * Uses request code 2, separate from code 1 in grantPermission, so the activity can tell the
	 * two requests apart.
	 */
	public static void grantCameraPermission() {
		ActivityCompat.requestPermissions(GameActivity.gameActivity, new String[]{Manifest.permission.CAMERA}, 2);
	}

	/**
	 * Returns the first non-loopback IPv4 address found, in the order the system lists interfaces
	 * and addresses, or "" when none exists or listing fails.
	 */
	public static String GetIPv4(){
		
		try{

			for (Enumeration<NetworkInterface> en = NetworkInterface
					.getNetworkInterfaces(); en.hasMoreElements();) {
				NetworkInterface intf = en.nextElement();
				for (Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses();enumIpAddr.hasMoreElements();) {
					InetAddress inetAddress = enumIpAddr.nextElement();
					if (!inetAddress.isLoopbackAddress() && inetAddress instanceof Inet4Address){
						return inetAddress.getHostAddress();
					}
				}
			}

		}catch (SocketException ex){
			ex.printStackTrace();
		}

		return "";
	}

	public static String GetIPv6(){

		try{

			for (Enumeration<NetworkInterface> en = NetworkInterface
					.getNetworkInterfaces(); en.hasMoreElements();) {
				NetworkInterface intf = en.nextElement();
				for (Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses();enumIpAddr.hasMoreElements();) {
					InetAddress inetAddress = enumIpAddr.nextElement();
					// Unlike GetIPv4, only loopback is excluded, so the first non-loopback address
					// of either IP family is returned, in listing order.
					if (!inetAddress.isLoopbackAddress()){
						return inetAddress.getHostAddress();
					}
				}
			}

		}catch (SocketException ex){
			ex.printStackTrace();
		}

		return "";
	}

	/**
	 * Returns DeviceInfo's NetWorkType field as is; nothing is queried here.
	 */
	public static String GetNetWorkType(){
		return DeviceInfo.NetWorkType;
	}

	private static native void callLuaOnAlertViewCanceled(int tag);

	public static native void onLocalPhotoJNI(String imgpath);

	public static native void onTakePhotoJNI(String imgpath);
}
