/*
 * Hosts a game inside a Unity-based native activity and connects the native engine, Java helper
 * utilities and outside SDKs through the Android lifecycle. In onCreate it lays a splash image
 * over the decor view, then sets up utilities, data and the game only when CommonUtils reports
 * every permission granted. Native callbacks and engine events go onto the game thread through
 * either mGLView or uGLThread. The main-looper gameHandler routes unzip, progress and wake-lock
 * messages to the static gameActivity. Pause, stop, screen-off and destroy hooks pause media and
 * sensors, start the local push service and purge shared static state, in that order.
 */
package com.minelor.engine;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Rect;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.PowerManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;

import com.minelor.engine.GamePlatformExt.PlatformExtGameInterface;
import com.minelor.engine.GamePlatformExt.PlatformExtInterface;
import com.minelor.engine.GamePlatformExt.StaticGameHelper;
import com.minelor.engine.bugly.BuglyInterface;
import com.minelor.engine.consts.GameConfig;
import com.minelor.engine.consts.PlatformChannel;
import com.minelor.engine.flurry.FlurryEvent;
import com.minelor.engine.google.gcm.GCMUtils;
import com.minelor.engine.helpshift.HelpshiftInterface;
import com.minelor.engine.utils.audio.AudioEngine;
import com.minelor.engine.utils.common.CommonUtils;
import com.minelor.engine.utils.data.DataUtils;
import com.minelor.engine.utils.gl.GL2JNILib;
import com.minelor.engine.utils.gl.GL2JNIView;
import com.minelor.engine.utils.input.TextInput;
import com.minelor.engine.utils.network.ExtHttpConnection;
import com.minelor.engine.utils.notification.NotificationUtils;
import com.minelor.engine.utils.sdk.CommonMarketSDKUtils;
import com.minelor.engine.utils.socail.SoCailUtils;
import com.minelor.engine.utils.store.StoreUtils;
import com.minelor.engine.utils.store.util.IabHelper;
import com.minelor.engine.utils.store.util.IabResult;
import com.minelor.engine.utils.store.util.Inventory;
import com.minelor.engine.utils.store.util.Purchase;
import com.minelor.engine.utils.system.DebugUtil;
import com.minelor.engine.utils.system.DeviceInfo;
import com.minelor.engine.utils.video.VideoEngine;
import com.minelor.engine.utils.view.MyRelativeLayout;
import com.minelor.engine.utils.view.ViewSizeObserver;
import com.minelor.facebook.FacebookInterface;
import com.minelor.facebook.GameAppInfo;
import com.minelor.googleplay.GooglePlayInterface;
import com.minelor.platformsdk.EventTracker;
import com.unity3d.player.UnityPlayer;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.concurrent.FutureTask;

/**
 * Methods that touch gameActivity, gameHandler or the GL fields depend on static state shared by
 * every instance, so only one live activity is assumed at a time.
 */
public class GameActivity extends UnityPlayerNativeActivity implements ViewSizeObserver.OnResizeListener, PlatformExtGameInterface {

	/**
	 * Listeners get onKeyboardShow with the height in pixels, or onKeyboardHide, each time the
	 * window size changes; see onWindowResize.
	 */
	public interface SoftKeyboardEventListener {
		public void onKeyboardShow(int keyboardHeightInPx);
		public void onKeyboardHide();
	}
	
	public final static boolean DEBUG = false;
	private static final boolean DEBUG_LIFE_CYCLE = true;
	private static final boolean DEBUG_INIT_DATA = false;
	
	private static final boolean GLVIEW_IN_LAYOUT_WIDGET = false;
	
	private static final String TAG = "GameActivity";
	
	public static final String SKU_PREMIUM = "premium";
	
	private boolean mIsPremium = false;
	
	// Request code to use when launching the in-app billing UI
	static final int RC_REQUEST = 10001;
	
	private static final String LIB_NAME = "T4FEngine";
	
	private static final long VERIFY_PURCHASE_DELAY = 2 * 60 * 1000l;
	
	/**
	 * Milliseconds the logo stays as the GL view background before startDisplayLogo clears it.
	 */
	private static final long LOGO_DISPLAY_TIME = 3 * 1000l;
	/**
	 * Converted to pixels with the current density; for example, at 480 dpi it becomes 300 px.
	 */
	private static final int KEYBOARD_VISIBLE_THRESHOLD_DP = 100;
	
	/**
	 * Stays true across onPause, which drops the lock but leaves the flag set; only
	 * releaseWakeLock clears it.
	 */
	private boolean isScreenLocked = false;
	
	private ViewSizeObserver viewSizeObserver = null;
	/**
	 * Holds no duplicates, because RegisterSoftkeyboardEventListener checks contains before
	 * adding.
	 */
	private ArrayList<SoftKeyboardEventListener> mSoftkeyboardEventListeners = new ArrayList<SoftKeyboardEventListener>();
	
	private Sensor m_accelerometer;
	private SensorManager m_sensorManager;
	private SensorEventListener m_sensorEventListener;
	/**
	 * The accelerometer state the game last requested; suspendResumeSensors restores it on resume.
	 */
	private boolean m_accelerometerEnabled;
	
	public IabHelper mHelper;
	
	public static String APP_NAME="";
	
	static {
		DebugUtil.LogWarn(TAG, "load library");
		// Runs when the class loads, so native methods such as setAssetManager are bound before
		// onCreate calls them.
		System.loadLibrary(LIB_NAME);
	}

	public  static String Game_Name = "";
	/**
	 * View id of the splash ImageView that onCreate adds, which CallThreadOnGLThread finds and
	 * removes.
	 */
	public static int IMGBG_VIEW_ID = 10000;
	//platform thread call
	public void CallNativeLoginEnd(Object LoginInfo)
	{
		Log.i(TAG, "call natice login end");
		Runnable r = new Runnable(){public void run(){
			StaticGameHelper.nativeLoginEnd(LoginInfo.toString());
			Log.i(TAG, "lch login end");
		}};
		// The callback methods here try mGLView before uGLThread, while runOnGameThread tries
		// uGLThread first.
		if(gameActivity.mGLView!=null){
			Log.i(TAG, "mGLView is not null");
			gameActivity.mGLView.queueEvent(r);
		}else if(gameActivity.uGLThread != null){
			Log.i(TAG, "uGLThread is not null");
			gameActivity.uGLThread.queueEvent(r);
		}else{
			Log.e(TAG, "NO Thread for CallNativeLoginEnd");
		}
	}

	public void CallNativeLogoutEnd()
	{
		Runnable r = new Runnable(){public void run(){
			StaticGameHelper.nativeLogoutEnd();
		}};
		if(gameActivity.mGLView!=null){
			gameActivity.mGLView.queueEvent(r);
		}else if(gameActivity.uGLThread != null){
			gameActivity.uGLThread.queueEvent(r);
		}else{
			Log.e(TAG, "NO Thread for CallNativeLogoutEnd");
		}
	}

	public void CallNativeChargeEnd(Object ChargeCallBackInfo)
	{
		Runnable r = new Runnable(){public void run(){
			StaticGameHelper.nativeChargeEnd(ChargeCallBackInfo.toString());
		}};
		if(gameActivity.mGLView!=null){
			gameActivity.mGLView.queueEvent(r);
		}else if(gameActivity.uGLThread != null){
			gameActivity.uGLThread.queueEvent(r);
		}else{
			Log.e(TAG, "NO Thread for CallNativeChargeEnd");
		}
	}

	public void CallNativeShareEnd(final boolean Success)
	{
		Runnable r = new Runnable(){public void run(){
			StaticGameHelper.nativeShareEnd(Success);
		}};
		if(gameActivity.mGLView!=null){
			gameActivity.mGLView.queueEvent(r);
		}else if(gameActivity.uGLThread != null){
			gameActivity.uGLThread.queueEvent(r);
		}else{
			Log.e(TAG, "NO Thread for CallNativeShareEnd");
		}
	}
	
	/**
	 * Sends the product price string to the native side on the game thread, using the same
	 * mGLView-then-uGLThread routing as the other callbacks.
	 */
	public void CallNativeProductPriceEnd(final String productInfo)
	{
		Runnable r = new Runnable(){public void run(){
			StaticGameHelper.nativeSetProductPrice(productInfo);
		}};
		if(gameActivity.mGLView!=null){
			gameActivity.mGLView.queueEvent(r);
		}else if(gameActivity.uGLThread != null){
			gameActivity.uGLThread.queueEvent(r);
		}else{
			Log.e(TAG, "NO Thread for CallNativeShareEnd");
		}
	}
	
	/**
	 * Called on the game thread. The first call after bclearBg is false removes the splash overlay
	 * on the UI thread, and later calls skip that step. Each call then runs uGLThread.run() on the
	 * calling thread.
	 */
	public static void CallThreadOnGLThread()
	{
		if(gameActivity != null)
		{
			// Holds only while bclearBg is false, so the removal is posted once.
			if(!bclearBg == true)
			{
				bclearBg = true;
				gameActivity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// The lookup goes through gameLayout, which is null after releaseData.
						ImageView imgbg = gameActivity.getGameLayout().findViewById(IMGBG_VIEW_ID);
						gameActivity.getGameLayout().removeView(imgbg);	
					}
					
				});				
			}
			if(gameActivity.uGLThread != null)
			{
				gameActivity.uGLThread.run();
			}
		}	
	}


    public String getProjectID(){
		// The assert message marks this for overriding. With assertions off, the base returns an
		// empty string.
		assert(false):"should override this function in CustomGameActivity";
		return "";
	}

	public String getSharedPreferenceName(){
		assert(false):"should override this function in CustomGameActivity";
		return "";
	}

	/**
	 * Message codes run from 1000 to 1005, all relative to this value; gameHandler switches on
	 * them.
	 */
	public final static int MSG_UNZIP_DATA_SHOW_LOADING_DIALOG = 1000;

	public final static int MSG_UNZIP_DATA_FAILED = MSG_UNZIP_DATA_SHOW_LOADING_DIALOG + 1;
	public final static int MSG_UNZIP_DATA_SET_PROGRESS = MSG_UNZIP_DATA_SHOW_LOADING_DIALOG + 2;
	public final static int MSG_UNZIP_DATA_SUCCEEDED = MSG_UNZIP_DATA_SHOW_LOADING_DIALOG + 3;

	public final static int MSG_ACQUIRE_WAKE_LOCK = MSG_UNZIP_DATA_SHOW_LOADING_DIALOG + 4;
	public final static int MSG_RELEASE_WAKE_LOCK = MSG_UNZIP_DATA_SHOW_LOADING_DIALOG + 5;
	
    public static int googleStatus = 1;
    public static int gatewayStatus = 1;
    static boolean isInChina = false;
    
	/**
	 * Bound to the main looper, so each case runs on the UI thread. Every case calls into the
	 * static gameActivity, which must be non-null when a message arrives.
	 */
	public static Handler gameHandler = new Handler(Looper.getMainLooper()) {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_UNZIP_DATA_SHOW_LOADING_DIALOG:
				gameActivity.showLoadingDialog();
				break;
			case MSG_UNZIP_DATA_FAILED:
				gameActivity.dismissLoadingDialog();
				gameActivity.showDialog(DIALOG_UNZIP_FAILED);
				break;
			case MSG_UNZIP_DATA_SET_PROGRESS:
				// arg1 carries the percent shown in the unzip dialog.
				gameActivity.setLoadingDialogProgress(msg.arg1);
				break;
			case MSG_UNZIP_DATA_SUCCEEDED:
				gameActivity.dismissLoadingDialog();
				// A successful unzip dismisses the dialog and starts the game right away.
				gameActivity.startGame();
				break;
			case MSG_ACQUIRE_WAKE_LOCK:
				gameActivity.acquireWakeLock();
				break;
			case MSG_RELEASE_WAKE_LOCK:
				gameActivity.releaseWakeLock();
				break;
			default:
				super.handleMessage(msg);
				break;
			}
		}
	};

	/**
	 * Dialog ids run from 1 to 10 and are used with showDialog and onCreateDialog.
	 */
	public static final int DIALOG_EXIT_GAME = 1;
	public static final int DIALOG_NEED_MOUNT_SD = DIALOG_EXIT_GAME + 1;
	public static final int DIALOG_SD_SPACE_NOT_ENOUGH = DIALOG_EXIT_GAME + 2;
	public static final int DIALOG_UNZIP_FAILED = DIALOG_EXIT_GAME + 3;
	public static final int DIALOG_CANNOT_CONNECT_ANDROID_MARKET = DIALOG_EXIT_GAME + 4;
	public static final int DIALOG_GOOGLE_BILLING_NOT_SUPPORTED = DIALOG_EXIT_GAME + 5;
	public static final int DIALOG_PAYMENT_PURCHASED = DIALOG_EXIT_GAME + 6;
	
	public static final int DIALOG_GCM_ERROR_ACCOUNT_MISSING = DIALOG_EXIT_GAME + 7;
	public static final int DIALOG_GCM_ERROR_AUTHENTICATION_FAILED = DIALOG_EXIT_GAME + 8;
	
	public static final int DIALOG_LOADING = DIALOG_EXIT_GAME + 9;
	
	/**
	 * Static reference that gameHandler, runOnGameThread and the native callbacks go through;
	 * releaseData sets it to null.
	 */
	public static GameActivity gameActivity = null;
	public GL2JNIView mGLView = null;
	/**
	 * Game thread used when no GL view exists; startGame creates it if absent.
	 */
	public UnityGLThread uGLThread = null;
	private MyRelativeLayout gameLayout = null;
	private ProgressDialog loadingDialog = null;
	private PowerManager.WakeLock mWakeLock = null;
	private ScreenOffReceiver screenOffReceiver = null;
	/**
	 * Guards doEnterBackGround so repeated stop and screen-off events start the push service once;
	 * doEnterForeground clears it.
	 */
	public boolean isEnterBackground = false;

	public static final int HTTP_BEFORE_CONNECT = 1;
    public static final int HTTP_CONNECTING = HTTP_BEFORE_CONNECT +1;
    public static final int HTTP_CONNECT_SUCCESS = HTTP_BEFORE_CONNECT +2;
    public static final int HTTP_CONNECT_FAIL = HTTP_BEFORE_CONNECT +3;

	private boolean isInit = true;
    
    public HashMap<String, String> mHashMap = new HashMap<String, String>();
	public static boolean bclearBg = false;
	
	public  ArrayList<Purchase> mConfirmPurchases = new ArrayList<Purchase>();
	/**
	 * Raw list of product ids; each entry is read through toString as a SKU.
	 */
	public   ArrayList skuList = new ArrayList();
	// Listener that's called when we finish querying the items and subscriptions we own
    IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
        public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
			if (result.isFailure()) {
                return;
            }

            // Do we have the premium upgrade?
            mIsPremium = inventory.hasPurchase(SKU_PREMIUM);
            
            // Do we have the Items
            for (int i = 0; i < 5; i++)
            {
            	if (inventory.hasPurchase(skuList.get(i).toString())) 
            	{
            		break;
            	}
            }
        }
    };

    /**
     * After a successful query, waits 2000 ms on the main handler, then gathers owned purchases
     * for skuList and sends the first for verification.
     */
    public IabHelper.QueryInventoryFinishedListener mVerListener = new IabHelper.QueryInventoryFinishedListener() {
        public void onQueryInventoryFinished(IabResult result, final Inventory inventory) {
			Log.e("iab", "Query inventory finished.");

            // A failed query returns before mIsPremium is touched, so it keeps its earlier value.
            if (result.isFailure()) {
                Log.v("iab", "Failed to query inventory: " + result); 
                return;
            }

            Log.d("iab", "Query inventory was successful.");
            
            // Do we have the premium upgrade?
            mIsPremium = inventory.hasPurchase(SKU_PREMIUM);
            Log.d("iab", "User is " + (mIsPremium ? "PREMIUM" : "NOT PREMIUM"));
            
            // collect owned items, then send the first one for verification
            class verRun implements Runnable {

                @Override
                public void run() {

                    // For each id that the inventory owns, its Purchase is appended to
                    // mConfirmPurchases. At the last index the send happens once, after every id
                    // has been checked. An empty skuList sends nothing.
                    for (int i = 0; i < skuList.size(); i++)
                    {
                		if (inventory.hasPurchase(skuList.get(i).toString())) 
                		{
                        	Purchase purchase = inventory.getPurchase(skuList.get(i).toString());

                    		mConfirmPurchases.add(purchase);
                		}
                		if (i == (skuList.size() -1))
                		{
                			SentComfirOrderToServer();
                		}
                    }
                }
                
            }

            // gameHandler is static and main-looper bound, so the scan runs on the UI thread.
            gameHandler.postDelayed(new verRun(), 2000);
        }
    };

	public void ComfirOrder()
	{
	}
	public void queryItem()
	{
	}
	
	
	
	// Callback for when a purchase is finished
    IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
        public void onIabPurchaseFinished(IabResult result, Purchase purchase) 
        {
        }
    };

    // Called when consumption is complete
    IabHelper.OnConsumeFinishedListener mConsumeFinishedListener = new IabHelper.OnConsumeFinishedListener() {
        public void onConsumeFinished(Purchase purchase, IabResult result) {
            Log.d(TAG, "Consumption finished. Purchase: " + purchase + ", result: " + result);
        }
    };



	/**
	 * These static tracker methods pass their arguments unchanged to CommonMarketSDKUtils.
	 */
	public static void onTrackerEventPurchase(String itemName,String productID,double unitPrice,int quantity,double revenue,String currencyCode,String orderId){
		CommonMarketSDKUtils.onTrackerEventPurchase(itemName, productID, unitPrice, quantity, revenue, currencyCode, orderId);
	}

	public static void onTrackerEventAchievementUnlocked(String achievementId) {
		CommonMarketSDKUtils.onTrackerEventAchievementUnlocked(achievementId);
	}

	public static void onTrackerEventLevelAchieved(int level){
		CommonMarketSDKUtils.onTrackerEventLevelAchieved(level);
	}

	public static void onTrackerEventSpentCredits(int credits){
		CommonMarketSDKUtils.onTrackerEventSpentCredits(credits);
	}

	public static void onTrackerEventTutorialComplete() {
		CommonMarketSDKUtils.onTrackerEventTutorialComplete();
	}

	public static void onTrackerEventInvite() {
		CommonMarketSDKUtils.onTrackerEventInvite();
	}

	public static void onTrackerEventRated(double rate) {
		CommonMarketSDKUtils.onTrackerEventRated(rate);
	}

	public static void onTrackerEventShare(){
		CommonMarketSDKUtils.onTrackerEventShare();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		// SDK setup runs before super.onCreate, so it is in place before the base activity's own
		// creation work.
		CommonMarketSDKUtils.onCreate(this);
		GameAppInfo.setMainActivity(this);
		FacebookInterface.initFacebookSdk();

		com.minelor.googleplay.GameAppInfo.setMainActivity(this);

		super.onCreate(savedInstanceState);
		
		viewSizeObserver = ViewSizeObserver.getInstance(this, this);
		
		acquireWakeLock();

		// The layout sits on the decor view, above the content the base activity creates, and
		// starts with the splash image as its only child.
		gameLayout = new MyRelativeLayout(UnityPlayer.currentActivity);
		
		ImageView imgbg = new ImageView(UnityPlayer.currentActivity);
		imgbg.setId(IMGBG_VIEW_ID);
		imgbg.setScaleType(ImageView.ScaleType.CENTER_CROP);
		imgbg.setImageDrawable(getResources().getDrawable(R.drawable.splash));
		
		gameLayout.addView(imgbg);

		ViewGroup vg = (ViewGroup)UnityPlayer.currentActivity.getWindow().getDecorView();
		vg.addView(gameLayout, new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.FILL_PARENT,  
				ViewGroup.LayoutParams.FILL_PARENT));

		
		PlatformExtInterface.getInstance().init(null , this);
		// With missing permissions, setup, data init and game start are all skipped here;
		// restCreateOperation is public so it can run later.
		if (CommonUtils.isAllGranted())
			restCreateOperation();

		// Passes the AssetManager to native code before any probes or intent handling.
		setAssetManager(getAssets());
		
		setThirdparty();
		
		try
		{
			// Any exception from the network probes is swallowed, so a probe failure cannot stop
			// creation.
			detecNetwork();
		}
		catch(Exception e)
		{
			
		}

		// Handles a launch from a notification the same way onNewIntent does.
		processIntent(getIntent());
	}
	
	/**
	 * Runs initUtils, then GL paths, tracker setup and data init, then the timezone check, and
	 * starts the game only if canStartGame allows it.
	 */
	public void restCreateOperation(){
		initUtils();
		
		GL2JNILib.setupPaths();
		
		// Outside production track mode the tracker is switched to the test environment.
		if(!CommonUtils.useProductionTrackMode()) {EventTracker.setProductEnv("test");}
		EventTracker.setCustomerUID(DeviceInfo.getUdid());
		EventTracker.setAndroidIDData(DeviceInfo.getAndroidId());
		EventTracker.setDebugMode(true);
		EventTracker.onCreate(this);

		initData();
		String timezone = CommonUtils.getTimeZone();
		
		Log.i(TAG,"mills14:"+System.currentTimeMillis());
		// Only an exact match with that timezone id sets isInChina; any other zone leaves it
		// false.
		if(timezone.compareTo( "Asia/Shanghai") == 0) 
		{
			isInChina = true;
		}
		
		Log.i(TAG,"isInChina: "+isInChina);

		if (canStartGame())
			startGame();
	}

	public void FaceBookLogin()
	{
	}

	private void initGooglePlay()
	{
	}


    /**
     * Starts two HTTP probes, each tagged, when there is a connected network or a mobile network.
     * Their results are not read here.
     */
    private void detecNetwork()
    {
    	Log.i(TAG, "detecNetwork 0");
    	if (isWifiEnabled(this) || is3rd(this)) 
    	{
    		Log.i(TAG, "detecNetwork 1");
    			Log.i(TAG, "detecNetwork 2");
    			httpTask internetProbe = new httpTask();
    			internetProbe.setUrl(getString(R.string.probe_internet_url),"Google");
    			internetProbe.execute();

    			httpTask gatewayProbe = new httpTask();
    			gatewayProbe.setUrl(getString(R.string.probe_gateway_url), "GateWay");
    			gatewayProbe.execute();	
    	}
    }
    
    // Check network connection 
    private boolean isWifiEnabled(Context context) 
    {
        // Returns true for any connected active network, Wi-Fi or not, or when the telephony
        // network type is UMTS.
        ConnectivityManager mgrConn = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        TelephonyManager mgrTel = (TelephonyManager) context
                .getSystemService(Context.TELEPHONY_SERVICE);
        return ((mgrConn.getActiveNetworkInfo() != null && mgrConn
                .getActiveNetworkInfo().getState() == NetworkInfo.State.CONNECTED) || mgrTel
                .getNetworkType() == TelephonyManager.NETWORK_TYPE_UMTS);
    }
    
    /**
     * True only when an active network exists and its type is mobile.
     */
    private boolean is3rd(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = cm.getActiveNetworkInfo();

        if (networkInfo != null
                && networkInfo.getType() == ConnectivityManager.TYPE_MOBILE) {
            return true;
        }
        return false;
    }


	public void CloseSession()
	{
	}
	
    /**
     * Verifies only the purchase at index 0; the list is not shortened here. With an empty list it
     * does nothing.
     */
    public void SentComfirOrderToServer()
    {
		if (mConfirmPurchases.size() > 0)
		{
			StoreUtils.verifyPurchase(mConfirmPurchases.get(0).getOriginalJson(),mConfirmPurchases.get(0).getSignature(), mConfirmPurchases.get(0).getSku());
		}
    }
	
	private void setThirdparty()
	{
	}

	
	private void initData()
	{
		// onCreate already sets gameLayout, so the lookup by id only runs when it is null.
		if(gameLayout == null)gameLayout = findViewById(R.id.gameLayout);
		DataUtils.initGameSettings();
	}

	/**
	 * Creates the full wake lock lazily once and reuses it. Acquiring is skipped when the lock is
	 * already held, so repeated calls do not stack holds.
	 */
	private void acquireWakeLock()
	{
		if(mWakeLock == null)
			mWakeLock = ((PowerManager)getSystemService(POWER_SERVICE)).newWakeLock(PowerManager.FULL_WAKE_LOCK, "wakelock");
		if(mWakeLock != null)
		{
			isScreenLocked = true;
			if(!mWakeLock.isHeld())mWakeLock.acquire();
		}
	}

	private void releaseWakeLock()
	{
		if(mWakeLock != null)
		{
			isScreenLocked = false;
			try{
				// Release only happens when the lock is held, and any exception from release is
				// ignored.
				if(mWakeLock.isHeld())mWakeLock.release();
			}catch(Exception e){}
		}
	}
	
	/**
	 * Returns false only when storage is not mounted, after showing DIALOG_NEED_MOUNT_SD.
	 * Otherwise the result is true whether or not the version, unzip and directory checks pass.
	 */
	private boolean canStartGame(){
		boolean	flag = true;	

			if(DataUtils.isStorageMounted() ==false)
			{
				showDialog(DIALOG_NEED_MOUNT_SD);
				flag =false;
			}  
			
			if(flag){
				File file = new File(DataUtils.RESOURCE_ROOT_DIRECTORY);

				DebugUtil.LogInfo(TAG, "canStartGame "+DataUtils.RESOURCE_ROOT_DIRECTORY+" over");

				if((DataUtils.isAppVersionExpired() == false) && DataUtils.getSharedPreferences().getBoolean(DataUtils.KEY_HAS_UNZIP_DATA, false) && file.exists()){
					flag = true;
				}
			}

			return flag;
	}
		
	private void showLoadingDialog(){
		// A new dialog is made on each call; dismissLoadingDialog clears the field so later
		// progress updates are ignored.
		loadingDialog = new ProgressDialog(this);
		loadingDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		loadingDialog.setTitle(R.string.dialog_title_unzipping_file);
		setLoadingDialogProgress(0);
		loadingDialog.setCancelable(false);
		loadingDialog.show();
	}

	private void setLoadingDialogProgress(int percent){
		if(loadingDialog != null){
			// The percent is formatted into the string resource; for example, 42 fills the format
			// argument with 42.
			loadingDialog.setMessage(String.format(getString(R.string.dialog_msg_unzipping_file), percent));
		}
	}

	public void BuyItem(String productId)
	{
	}

	private void dismissLoadingDialog()
	{
		if(loadingDialog != null)
		{
			loadingDialog.dismiss();
			loadingDialog = null;
		}
	}
		
	/**
	 * Creates the native view, sets paths and music volume control, and prepares the accelerometer
	 * listener. It then creates uGLThread if missing, registers the screen-off receiver, and
	 * reports free memory to Unity.
	 */
	public void startGame(){	

		GL2JNILib.createView();
		GL2JNILib.setupPaths();


		setVolumeControlStream(AudioManager.STREAM_MUSIC); 

		enableHardwareAcceleration();
		
		m_sensorManager = (SensorManager)getSystemService(Context.SENSOR_SERVICE);
	    // The sensor is looked up here but only registered later through enableAccelerometer or
	    // suspendResumeSensors.
	    m_accelerometer = m_sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
	    ActivityManager activityManager = (ActivityManager) getSystemService(ACTIVITY_SERVICE); 
	    ActivityManager.MemoryInfo info = new ActivityManager.MemoryInfo(); 
	    activityManager.getMemoryInfo(info); 

		m_sensorEventListener = new MySensorEventListener();
		if(uGLThread == null) uGLThread = new UnityGLThread();

		registScreenOffReceiver();
		
		System.gc();
		startDisplayLogo(R.drawable.splash);

	    // Sends available memory in bytes as a decimal string; for example, 1073741824 becomes
	    // "1073741824".
	    UnityPlayer.UnitySendMessage("swf2D", "calledbyandroid", ""+info.availMem); 
	}
	
	/**
	 * Does nothing when there is no GL view. The logo is set only if postDelayed accepted the
	 * clearing task, so the background is never left set without a task to clear it.
	 */
	private void startDisplayLogo(final int logoResId){
		if(mGLView != null){
			if(gameHandler.postDelayed(new Runnable() {
				
				@Override
				public void run() {
					mGLView.setBackgroundResource(0);
					System.gc();
				}
			}, LOGO_DISPLAY_TIME)){
				mGLView.setBackgroundResource(logoResId);
			}
		}
	}
	
	private void initUtils()
	{
		// DeviceInfo and CommonUtils are initialized first, and the game name is set right after
		// CommonUtils.init.
		DeviceInfo.init();
		
		CommonUtils.init();
		CommonUtils.setGameName(Game_Name);

		NotificationUtils.init();

		SoCailUtils.init();
		
		VideoEngine.init();		
		AudioEngine.init();
		TextInput.init();
		StoreUtils.init();
		
		ExtHttpConnection.init();
		
		HelpshiftInterface.init();
		
		BuglyInterface.init();
		
		GCMUtils.registerGCMService(this);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Each activity result goes to both SDK wrappers, then to the base class and CommonUtils;
		// requestCode decides which one acts.
		FacebookInterface.handleActivityResult(requestCode, resultCode, data);
		GooglePlayInterface.handleActivityResult(requestCode, resultCode, data);

		super.onActivityResult(requestCode, resultCode, data);
        CommonUtils.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		// CommonUtils handles the back key only when the market SDK does not consume it.
		if(!CommonMarketSDKUtils.onBackPressed(this))
			CommonUtils.onBackKeyPressed();
	}

	
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		CommonMarketSDKUtils.onNewIntent(this, intent);
		processIntent(intent);
	}
	
	/**
	 * A non-empty "notificationType" extra queues an "onClickNotification" engine event on the
	 * game thread. The task result is never awaited, and without a game thread the event is
	 * dropped. Exceptions are logged, so a bad intent cannot crash the activity.
	 */
	private void processIntent(Intent intent){
		try{
            final String notificationType = intent.getStringExtra("notificationType");
            if(notificationType != null && notificationType.length() != 0)
            {
            	FutureTask<Boolean> eventTask = new FutureTask<Boolean>(new Runnable() {
        			
        			@Override
        			public void run() {
        				CommonUtils.onCustomEngineEvent("onClickNotification", notificationType);
        				
        			}
        		}, true);
        		try{
        			runOnGameThread(eventTask);
        		}catch(Exception e){
        			e.printStackTrace();
        		}
            }
		}catch(Exception e){
			Log.e("clickNotification", "Exception onclick" + e);
		}
	}

	
	/**
	 * False until restCreateOperation has matched the timezone.
	 */
	public static boolean isChina ()
	{
		return isInChina;
	}
		
    public void checkGoogleBillingSupported() {
    	if(GameConfig.getPlatformChannel().equals(PlatformChannel.gp_android)){}
    }
    
    @Override
    protected Dialog onCreateDialog(int id) {
    	Dialog dialog = null;
    	switch (id) {
		case DIALOG_EXIT_GAME:
			{
				dialog = new AlertDialog.Builder(this)
								.setMessage(R.string.dialog_msg_exit_game)
								.setPositiveButton(R.string.yes, getFinishGameBtnListener())
								.setNegativeButton(R.string.no, null)
								.create();
			}
			break;
		case DIALOG_NEED_MOUNT_SD:
			// Each start-failure dialog can't be cancelled, and its OK button exits the game
			// through getFinishGameBtnListener.
			dialog = createStartFailedDialog(R.string.dialog_msg_need_mount_sd);
			break;
		case DIALOG_SD_SPACE_NOT_ENOUGH:
			dialog = createStartFailedDialog(R.string.dialog_msg_sd_space_not_enough);
			break;
		case DIALOG_UNZIP_FAILED:
			dialog = createStartFailedDialog(R.string.dialog_msg_unzip_failed);
			break;
		case DIALOG_GOOGLE_BILLING_NOT_SUPPORTED:
			dialog = createGoogleBillingErrorDialog(R.string.dialog_title_billing_not_supported, R.string.dialog_msg_billing_not_supported);
			break;
		case DIALOG_CANNOT_CONNECT_ANDROID_MARKET:
			dialog = createGoogleBillingErrorDialog(R.string.dialog_title_cannot_connect, R.string.dialog_msg_cannot_connect);
			break;
		case DIALOG_PAYMENT_PURCHASED:
			dialog = new AlertDialog.Builder(this)
							.setMessage(R.string.dialog_msg_payment_purchased)
							.setPositiveButton(R.string.ok, null)
							.setCancelable(false)
							.create();
			break;
		case DIALOG_GCM_ERROR_AUTHENTICATION_FAILED:
			dialog = createGoogleGCMErrorDialog(DIALOG_GCM_ERROR_AUTHENTICATION_FAILED, R.string.dialog_msg_gcm_error_authentication_failed);
			break;
		case DIALOG_GCM_ERROR_ACCOUNT_MISSING:
			dialog = createGoogleGCMErrorDialog(DIALOG_GCM_ERROR_ACCOUNT_MISSING, R.string.dialog_msg_gcm_error_account_missing);
			break;
		case DIALOG_LOADING:
			dialog = createLoadingDialog();
			break;
		default:
			dialog = super.onCreateDialog(id);
			break;
		}
        return dialog;
    }
    
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
    	super.onPrepareDialog(id, dialog);
    }
    
	/**
	 * The click queues an "onExitGame" engine event, then calls uGLThread.run() on the UI thread
	 * and blocks on get until the event has run. Any exception in these steps is printed, and the
	 * activity still finishes.
	 */
	private DialogInterface.OnClickListener getFinishGameBtnListener(){
		return new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            	
            	FutureTask<Boolean> eventTask = new FutureTask<Boolean>(new Runnable() {
        			
        			@Override
        			public void run() {
        				CommonUtils.onCustomEngineEvent("onExitGame", "");
        				
        			}
        		}, true);
        		try{
        			runOnGameThread(eventTask);
        			gameActivity.uGLThread.run();
        			eventTask.get();
        		}catch(Exception e){
        			e.printStackTrace();
        		}
            	
            	GameActivity.this.finish();
            }
		};
	}
	
	private DialogInterface.OnClickListener getDialogDismissBtnListener(){
		return new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            	dialog.dismiss();
            }
		};
	}
	
	/**
	 * Text without either placeholder comes back unchanged. For locale en_US, "%lang%-%region%"
	 * becomes "en-us"; for a locale with no country such as "fr", both become "fr".
	 */
	private String replaceLanguageAndRegion(String text)
	{
		if (!text.contains("%lang%") && !text.contains("%region%")) 
		{
		    return text;
		}
		
		Locale locale = Locale.getDefault();
		text = text.replace("%lang%", locale.getLanguage().toLowerCase());
		text = text.replace("%region%", locale.getCountry().length() == 0 ? locale.getLanguage().toLowerCase() : locale.getCountry().toLowerCase());
		return text;
	}
	
	 private DialogInterface.OnClickListener getGoogleBillingErrorNegativeBtnListener() {
		// The URL is built when the listener is made, not when it is clicked, so it uses the
		// locale at dialog creation.
		String helpUrl = replaceLanguageAndRegion(getString(R.string.google_billing_help_url));	        
		 final Uri helpUri = Uri.parse(helpUrl);
        return new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                Intent intent = new Intent(Intent.ACTION_VIEW, helpUri);
                startActivity( intent );
            }
        };
    }

	/**
	 * Maps the two GCM dialog ids to the sync settings or add-account screens.
	 * createGoogleGCMErrorDialog is only called with those two ids.
	 */
	private DialogInterface.OnClickListener getGCMPositiveBtnListener(final int tag) {
        return new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                Intent intent = null;
                switch (tag) {
					case DIALOG_GCM_ERROR_AUTHENTICATION_FAILED:
						intent = new Intent(Settings.ACTION_SYNC_SETTINGS);
						break;
					case DIALOG_GCM_ERROR_ACCOUNT_MISSING:
						intent = new Intent(Settings.ACTION_ADD_ACCOUNT);
						break;
					default:
						break;
				}

            	startActivity(intent);
            }
        };
    }
    
	private DialogInterface.OnClickListener getGCMNegativeBtnListener(){
		return new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            	// Sets a static flag on GCMIntentService, shared with that class.
            	GCMIntentService.isAlertMute = true;
            }
		};
	}
	
	 /**
	  * Null arguments leave that part of the dialog as is. A given button text updates the visible
	  * button if it exists and re-registers the button. A null listener is replaced with one that
	  * dismisses the dialog.
	  */
	 private void refreshDialog(AlertDialog dialog, String title, String msg, String positiveBtnTxt, DialogInterface.OnClickListener positiveBtnListener, String negativeBtnTxt, DialogInterface.OnClickListener negativeBtnListener) {
		if(title != null) dialog.setTitle(title);
		
		if(msg != null) dialog.setMessage(msg);
		
		if(positiveBtnTxt != null) {
			Button positiveBtn = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
			if(positiveBtn != null) positiveBtn.setText(positiveBtnTxt);
			
			dialog.setButton(DialogInterface.BUTTON_POSITIVE, positiveBtnTxt, positiveBtnListener == null ? getDialogDismissBtnListener() : positiveBtnListener);
		}
		
		if(negativeBtnTxt != null) {
			Button negativeBtn = dialog.getButton(DialogInterface.BUTTON_NEGATIVE);
			if(negativeBtn != null) negativeBtn.setText(negativeBtnTxt);
			
			dialog.setButton(DialogInterface.BUTTON_NEGATIVE, negativeBtnTxt, negativeBtnListener == null ? getDialogDismissBtnListener() : negativeBtnListener);
		}
    }
    
	private AlertDialog createStartFailedDialog(int msgId){
    	return new AlertDialog.Builder(this)
								.setTitle(R.string.sorry)
		                        .setIcon(android.R.drawable.stat_notify_sdcard_usb)
		                        .setMessage(msgId)
		                        .setPositiveButton(R.string.ok, 
                                			getFinishGameBtnListener())
		                        .setCancelable(false)
		                        .create();
	}
	
	private AlertDialog createGoogleBillingErrorDialog(int titleId, int msgId){
		return new AlertDialog.Builder(this)
				.setTitle(titleId)
				.setIcon(android.R.drawable.stat_sys_warning)
                .setMessage(msgId)
                .setCancelable(false)
                .setPositiveButton(R.string.ok, null)
                .setNegativeButton(R.string.learn_more, getGoogleBillingErrorNegativeBtnListener())
                .create();
	}
	
	private AlertDialog createGoogleGCMErrorDialog(int tag, int msgId){
		return new AlertDialog.Builder(this)
		.setTitle(R.string.dialog_title_gcm_error)
		.setMessage(msgId)
        .setPositiveButton(R.string.ok, getGCMPositiveBtnListener(tag))
        .setNegativeButton(R.string.remind_me_later, getGCMNegativeBtnListener())
        .setCancelable(false)
        .create();
	}
	
	private Dialog createLoadingDialog(){
		ProgressDialog dialog = new ProgressDialog(this);
		dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		dialog.setCancelable(false);
		return dialog;
	}

	/**
	 * Looks up the flag by reflection on API 11 and later. -1 marks a failed lookup, and then no
	 * window flag is set.
	 */
	private void enableHardwareAcceleration(){
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			int acceleratedFlag = -1;
			try {
				acceleratedFlag = WindowManager.LayoutParams.class.getField("FLAG_HARDWARE_ACCELERATED").getInt(null);
			} catch (Exception e) {
				DebugUtil.LogException(TAG, e);
			}
			if (acceleratedFlag != -1) {
				DebugUtil.LogWarn(TAG, "Enabled Hardware Acceleration, acceleratedFlag: " + acceleratedFlag);
				getWindow().setFlags(acceleratedFlag, acceleratedFlag);
			}
		}
	}
	
	public MyRelativeLayout getGameLayout()
	{
		return gameLayout;
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		DebugUtil.LogWarn(TAG, "GameActivity onConfigurationChanged");
		super.onConfigurationChanged(newConfig);
	}

	@Override
	protected void onRestart() {
		DebugUtil.LogWarn(TAG, "GameActivity onRestart");
		super.onRestart();		
	}
	
	@Override
	protected void onStart() {
		DebugUtil.LogWarn(TAG, "GameActivity onStart");
		// Lua resume runs only after the game has started, meaning a GL view or game thread
		// exists.
		if(mGLView != null || uGLThread != null){
			CommonUtils.onLuaResume();
		}
		
		super.onStart();
		
		EventTracker.onStart();	
		CommonMarketSDKUtils.onStart(this);
	}

	@Override
	protected void onResume() {
		DebugUtil.LogWarn(TAG, "GameActivity onResume");
		
		// onPause drops the lock but keeps isScreenLocked, so the lock the game last asked for is
		// taken again.
		if(isScreenLocked) acquireWakeLock();
		
		if(mGLView != null || uGLThread != null)
		{
			// While the window lacks focus, onWindowFocusChanged(true) does the foreground work
			// instead.
			if (!isFocusLost)
			{
				doEnterForeground();
			}
		}
		
		super.onResume();
		
		EventTracker.onResume();	
		CommonMarketSDKUtils.onResume(this);
		SetNetworkType();
	}

	// network type reported through DeviceInfo
		private void SetNetworkType() {
			// Stays empty when there is no connected network, so DeviceInfo gets "" in that case.
			String strNetworkType = "";

			ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
			NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
			if (networkInfo != null && networkInfo.isConnected()) {
				if (networkInfo.getType() == ConnectivityManager.TYPE_WIFI) {
					strNetworkType = "WIFI";
				} else if (networkInfo.getType() == ConnectivityManager.TYPE_MOBILE) {
					String _strSubTypeName = networkInfo.getSubtypeName();
					Log.e(TAG, "Network getSubtypeName : "
							+ _strSubTypeName);

					// Known subtypes map to 2G, 3G or 4G, so NETWORK_TYPE_LTE gives "4G".
					switch (networkInfo.getSubtype()) {
					case TelephonyManager.NETWORK_TYPE_GPRS:
					case TelephonyManager.NETWORK_TYPE_EDGE:
					case TelephonyManager.NETWORK_TYPE_CDMA:
					case TelephonyManager.NETWORK_TYPE_1xRTT:
					case TelephonyManager.NETWORK_TYPE_IDEN:
						strNetworkType = "2G";
						break;
					case TelephonyManager.NETWORK_TYPE_UMTS:
					case TelephonyManager.NETWORK_TYPE_EVDO_0:
					case TelephonyManager.NETWORK_TYPE_EVDO_A:
					case TelephonyManager.NETWORK_TYPE_HSDPA:
					case TelephonyManager.NETWORK_TYPE_HSUPA:
					case TelephonyManager.NETWORK_TYPE_HSPA:
					case TelephonyManager.NETWORK_TYPE_EVDO_B:
					case TelephonyManager.NETWORK_TYPE_EHRPD:
					case TelephonyManager.NETWORK_TYPE_HSPAP:
						strNetworkType = "3G";
						break;
					case TelephonyManager.NETWORK_TYPE_LTE:
						strNetworkType = "4G";
						break;
					default:
						// Unknown subtypes are matched by name: "WCDMA" gives "3G", while any
						// other name such as "NR" is stored as it is.
						if (_strSubTypeName.equalsIgnoreCase("TD-SCDMA")
								|| _strSubTypeName.equalsIgnoreCase("WCDMA")
								|| _strSubTypeName.equalsIgnoreCase("CDMA2000")) {
							strNetworkType = "3G";
						} else {
							strNetworkType = _strSubTypeName;
						}
						break;
					}

				}

			}

			DeviceInfo.NetWorkType = strNetworkType;

		}
	@Override
    public void onWindowFocusChanged(boolean hasFocus) 
    {
		// On KitKat and later, regaining focus reapplies the immersive flags after 200 ms.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && hasFocus)
		{
			gameHandler.postDelayed(DecorViewSet, 200);
		}
		
		super.onWindowFocusChanged(hasFocus);
		
		DebugUtil.LogWarn(TAG, "GameActivity hasFocus=" + hasFocus);
		if(mGLView != null || uGLThread != null){
			if(hasFocus){
				doEnterForeground();
			}
		}
		// Set after the foreground handling, so onResume sees the focus state from the last
		// change.
		isFocusLost = !hasFocus;
    }
	
	// immersive sticky full screen with hidden navigation
	private Runnable DecorViewSet = new Runnable() 
	{
		@Override
		public void run() 
		{
			// Hides navigation and the status bar. Sticky immersive mode lets swipes show the bars
			// only for a moment.
			gameActivity.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION |
					View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION |
					View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
		}	
	};
	
	private Boolean isFocusLost = false;
	
	
	/**
	 * Undoes doEnterBackGround and resumes media, the GL view and sensors, then restarts the size
	 * observer. viewSizeObserver must not be null, so this must not run after onDestroy.
	 */
	private void doEnterForeground(){
		isEnterBackground = false;

		NotificationUtils.stopLocalPushService();

		VideoEngine.resume();
		AudioEngine.resume();

		if(mGLView != null)
		{
			mGLView.onResume();
		}
		
		// Restores the accelerometer to the last state requested through enableAccelerometer.
		suspendResumeSensors(true);
		viewSizeObserver.start();
	}
	
	@Override
	protected void onPause() {
		DebugUtil.LogWarn(TAG, "GameActivity onPause");
		
		if(mWakeLock != null && mWakeLock.isHeld()) mWakeLock.release();

		// Media and sensors are paused only once a game view or thread exists. The wake lock is
		// released in every case.
		if(mGLView != null || uGLThread != null)
		{
			VideoEngine.pause();
			AudioEngine.pause();
			if(mGLView != null) mGLView.onPause();
			suspendResumeSensors(false);
		}

		super.onPause();
		
		EventTracker.onPause();
		CommonMarketSDKUtils.onPause(this);
		
		if(DEBUG_LIFE_CYCLE)
		new FlurryEvent().sendEvent("GameActivity_onPause");
	}
	
	@Override
	protected void onStop() {
		DebugUtil.LogWarn(TAG, "GameActivity onStop");
		
		// Pauses Lua before the background step, which starts the local push service.
		CommonUtils.onLuaPause();
		doEnterBackGround();
		
		EventTracker.onStop();
		super.onStop();
		CommonMarketSDKUtils.onStop(this);
	}
	
	/**
	 * Runs from both onStop and the screen-off receiver. The flag makes the second call do nothing
	 * until doEnterForeground resets it.
	 */
	private void doEnterBackGround(){
		if(!isEnterBackground){
			isEnterBackground = true;

			NotificationUtils.startLocalPushService();

			viewSizeObserver.stop();
		}
	}
	
	@Override
	protected void onDestroy() {
		DebugUtil.LogWarn(TAG, "GameActivity onDestroy");
		
		EventTracker.onDestroy();
		
		// Runs before super.onDestroy, while the window and decor view are still there for the
		// view cleanup.
		releaseData();
		
		super.onDestroy();
		
		// Called after the base destroy finishes, then the observer reference is dropped.
		CommonUtils.killSelf();

		viewSizeObserver = null;
	}

	/**
	 * Unregisters the receiver, purges each utility, and clears static references to this activity
	 * and to gameHandler. It then empties the decor view's first child.
	 */
	private void releaseData(){
		if(GameConfig.getPlatformChannel().equals(PlatformChannel.gp_android)){
		}

		unregistScreenOffReceiver();
		
		m_sensorEventListener = null;
		m_sensorManager = null;
		m_accelerometer = null;
		
		GCMUtils.purge();
		VideoEngine.purge();
		AudioEngine.purge();
		TextInput.purge();
		DeviceInfo.purge();
		DataUtils.purge();
		CommonUtils.purge();
		NotificationUtils.purge();
		HelpshiftInterface.purge();
		BuglyInterface.purge();
		StoreUtils.purge();
		
		gameActivity = null;
		if(mGLView != null) mGLView = null;
		// After this, gameHandler is null, so later posts to it need a null check.
		if(gameHandler != null) gameHandler = null;
		
		
		gameLayout = null;
		Log.e(TAG, "phy gameLayout = null");
		ViewGroup rootView = (ViewGroup) ((ViewGroup)getWindow().getDecorView()).getChildAt(0);
		rootView.destroyDrawingCache();
		rootView.removeAllViews();
		System.gc();
	}
	
	private void registScreenOffReceiver() {
		// Registered in startGame only, so the screen-off path exists only after the game has
		// started.
		screenOffReceiver = new ScreenOffReceiver();
		IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_OFF);
		registerReceiver(screenOffReceiver, filter);
	}

	private void unregistScreenOffReceiver() {
		// The null check allows this to run when startGame never ran or after an earlier
		// unregister.
		if (screenOffReceiver != null) {
			unregisterReceiver(screenOffReceiver);
			screenOffReceiver = null;
		}
	}
	
	private class ScreenOffReceiver extends BroadcastReceiver {
    	public void onReceive(Context context, Intent intent) {
    		doEnterBackGround();
		}
    }
	


	public static native boolean IsConfigExists();
	public static native boolean IsConfigDebug(String key);

	private static native void setAssetManager(AssetManager assetManager);


	/*
	 * accelerometer support
	 */
	class MySensorEventListener implements SensorEventListener {
				
					public void onAccuracyChanged(Sensor sensor, int accuracy) { }
		
					/**
					 * Each axis is negated and scaled by the same low_pass factor before going to
					 * native code.
					 */
					public void onSensorChanged(SensorEvent event) {
		 	 			final float low_pass = 0.1019367991845056122448979591837f;
		 	 			
						GL2JNILib.accelerometerEvent(event.values[0]*-low_pass, event.values[1]*-low_pass, event.values[2]*-low_pass);
					}

				}

	// needs resume/suspend call from activity resume/pause
	protected void updateAccelerometer(boolean enabled) {
		// Unregistering first means a later register does not add the listener twice.
		// m_sensorManager is set in startGame, so this needs startGame to have run.
		m_sensorManager.unregisterListener(m_sensorEventListener);
		if (enabled) m_sensorManager.registerListener(
				m_sensorEventListener,
				m_accelerometer,
				SensorManager.SENSOR_DELAY_GAME);
	}
	
	protected void suspendResumeSensors(boolean resume) {
		// Suspending unregisters without changing m_accelerometerEnabled, so resume can bring back
		// the earlier choice.
		if (resume) updateAccelerometer(m_accelerometerEnabled); else updateAccelerometer(false);
	}
	
	public void enableAccelerometer(boolean enabled, float freq) {
		DebugUtil.LogDebug(TAG, "enableAccelerometer " + enabled + ": " + freq + " Hz");
		
		// freq is only logged; registration always uses SENSOR_DELAY_GAME.
		updateAccelerometer(enabled);
		m_accelerometerEnabled = enabled;
	}
	
	//********************************************************************************************************
	//register/unregister softkey eventlistener
	//********************************************************************************************************

	@Override
	public void onWindowResize(int width, int height) {
		// For example, root height 1920 and visible frame height 1100 give 820. At 480 dpi that is
		// above the 300 px threshold, so each listener gets onKeyboardShow(820).
		int keyboardHeight = getKeyboardHeight();
		if(keyboardHeight > 0 && isKeyboardVisible(keyboardHeight)){
			for (SoftKeyboardEventListener listener : mSoftkeyboardEventListeners)
		    {
		        listener.onKeyboardShow(keyboardHeight);
		    }
		}else{
			// Any resize without a large enough gap sends onKeyboardHide, even if the keyboard was
			// already hidden.
			for (SoftKeyboardEventListener listener : mSoftkeyboardEventListeners)
		    {
		        listener.onKeyboardHide();
		    }
		}
	}

	private int getKeyboardHeight(){
		View ActivityRoot = ((ViewGroup) findViewById(android.R.id.content)).getChildAt(0);
		Rect r = new Rect();
		ActivityRoot.getWindowVisibleDisplayFrame(r);
		// The gap is the root view height minus the visible frame height, and it includes system
		// bars outside the frame.
		return ActivityRoot.getRootView().getHeight() - (r.height());
	}
	
	private boolean isKeyboardVisible(int height){
		int visibleThreshold = Math.round(convertDpToPx(KEYBOARD_VISIBLE_THRESHOLD_DP));
		return height > visibleThreshold;
	}
	
	private float convertDpToPx(float dp)
	{
		Resources resources = getResources();
		DisplayMetrics metrics = resources.getDisplayMetrics();
		// Uses 160 dpi as one dp per pixel; at 320 dpi, 100 dp becomes 200 px.
		return dp * (metrics.densityDpi / 160f);
	}
	
	public void RegisterSoftkeyboardEventListener(GameActivity.SoftKeyboardEventListener listener) 
	{
		if (!mSoftkeyboardEventListeners.contains(listener))
		{
			mSoftkeyboardEventListeners.add(listener);
		}
	}

	public void UnregisterSoftkeyboardEventListener(GameActivity.SoftKeyboardEventListener listener)
	{
		// Removes the listener if present; removing one that was never registered has no effect.
		mSoftkeyboardEventListeners.remove(listener);
	}

	/**
	 * run an event on the game thread
	 */
	public static void runOnGameThread(Runnable r){
		// Unlike the CallNative methods, this tries uGLThread first. If gameActivity or both
		// targets are null, the runnable is dropped without notice, and a FutureTask passed in
		// then never completes.
		if(gameActivity != null){
			if(gameActivity.uGLThread != null){
				gameActivity.uGLThread.queueEvent(r);
			}else if(gameActivity.mGLView != null){
				gameActivity.mGLView.queueEvent(r);
			}
		}
	}
	
}
