package com.minelor.engine.utils.sdk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.util.Base64;

import com.flurry.android.FlurryAgent;
import com.nanigans.android.sdk.NanigansEventManager;
import com.minelor.engine.GameActivity;
import com.minelor.engine.flurry.FlurryEvent;
import com.minelor.engine.utils.common.CommonUtils;
import com.minelor.engine.utils.system.DebugUtil;
import com.minelor.engine.utils.system.DeviceInfo;
import com.umeng.analytics.MobclickAgent;

import java.security.MessageDigest;

/**
 * The Class CommonMarketSDKUtils.
 */
public class CommonMarketSDKUtils {

    /** The Constant TAG. */
    private static final String TAG = "CommonMarketSDKUtils";

    /** The Constant DEBUG. */
    private final static boolean DEBUG = true;

    /** The Constant CURRENCY_CODE. */
    private static final String CURRENCY_CODE = "USD";

    /** The Constant EVENT_NAME_PURCHASE. */
    private static final String EVENT_NAME_PURCHASE = "Sale";

    /** The Facebook app id passed to Nanigans. */
    public final static String FB_APP_ID = "YOUR_FACEBOOK_APP_ID";

    /** The Nanigans app id. */
    public final static int NAN_APP_ID = 0;

    /** The Constant USER_ID. */
    public final static String USER_ID = "test";

    /** The Flurry api key. */
    public static String FLURRY_API_KEY = "";

    /** The AppsFlyer api key. */
    public static String APPSFLYER_API_KEY = "";

    /** The Facebook api id. */
    public static String FACEBOOK_API_ID = "";

    /** The Umeng api key. */
    public static String UMENG_API_KEY = "";

    /** The dalvolin guid. */
    public static String DALVOLIN_GUID = "";

    /** The advertiser id. */
    public static String ADVERTISER_ID = "";

    /** The conversion key. */
    public static String CONVERSION_KEY = "";

    /**
     * The shared tracker manager is fetched when this class first loads, so it exists before
     * onCreate. Its tracker is only set up by initMobileAppTrackerManager.
     */
    private static MobileAppTrackerManager sMobileAppTrackerManager = //
                                                                    MobileAppTrackerManager.getInstance();

    /** Set once initMobileAppTrackerManager has set the tracker up. */
    private static boolean sTrackerInitialised = false;

    // run this to find the key hash

    /**
     * Prints the key hash.
     * 
     * @param gameActivity
     *        the game activity
     */
    private static void printKeyHash(Activity gameActivity) {
        try {
            // Each signing certificate is hashed with SHA (SHA-1 in the standard providers) and
            // logged as Base64. Any failure is logged and onCreate carries on.
            PackageInfo info = gameActivity.getPackageManager().getPackageInfo(gameActivity.getPackageName(), PackageManager.GET_SIGNATURES);
            for (Signature signature : info.signatures) {
                MessageDigest md;
                md = MessageDigest.getInstance("SHA");
                md.update(signature.toByteArray());
                DebugUtil.LogInfo(TAG, "KeyHash for facebook: " + Base64.encodeToString(md.digest(), Base64.DEFAULT));
            }
        } catch (Exception e) {
            DebugUtil.LogException(TAG, e);
        }
    }

    /**
     * Start nanigans.
     * 
     * @param instance
     *        the instance
     */
    private static void startNanigans(Activity instance) {
        // Passes the application context, not the activity itself. purge() is the matching
        // teardown.
        NanigansEventManager.getInstance().onApplicationCreate(
                        //
                        instance.getApplicationContext(),//
                        FB_APP_ID, //
                        NAN_APP_ID);
    }

    /**
     * Track nanigans set user id.
     * 
     * @param userId
     *        the user id
     */
    public static void trackNanigansSetUserId(String userId) {
        NanigansEventManager.getInstance().setUserId(userId);
    }

    /**
     * Track nanigans purchase.
     * 
     * @param values
     *        the value
     * @param skus
     *        the sku
     * @param quantities
     *        the quantity
     */
    public static void trackNanigansPurchase(String values, String skus, String quantities) {
        // values must parse as a float and quantities as a double. A null or non-numeric string
        // throws before Nanigans is called. For example, "4.99" and "1" become 4.99f and 1.0.
        NanigansEventManager.getInstance().trackPurchase(Float.valueOf(values), skus, Double.valueOf(quantities));
    }

    /**
     * On create.
     * 
     * @param gameActivity
     *        the game activity
     */
    public static void onCreate(Activity gameActivity) {

        DebugUtil.LogWarn(TAG, "onCreate");

        printKeyHash(gameActivity);

        // Without all permissions the tracker stays uninitialised. onResume then requests
        // permissions and, only once they are granted, sets it up if need be and calls
        // reEngagement.
        if (CommonUtils.isAllGranted()) {
            initMobileAppTrackerManager(gameActivity, ADVERTISER_ID, CONVERSION_KEY);
        }

        startNanigans(gameActivity);

        // FlurryAgent.init must come before onStartSession, which onStart calls; Android runs
        // onCreate before onStart. FLURRY_API_KEY has to be assigned before this point.
        FlurryAgent.init(gameActivity, FLURRY_API_KEY);
        FlurryAgent.setReportLocation(true);
        FlurryAgent.setLogEnabled(true);

        // The device UDID is sent to Flurry as a parameter of this launch event.
        FlurryEvent flurryEvent = new FlurryEvent();
        flurryEvent.addEvent("UDID", DeviceInfo.getUDIDExt());
        flurryEvent.sendEvent("T0TonCreate");
        // trackEvent only writes to the log; no SDK receives "Launch".
        trackEvent("Launch");
    }

    /**
     * On new intent.
     * 
     * @param gameActivity
     *        the game activity
     * @param intent
     *        the intent
     */
    public static void onNewIntent(Activity gameActivity, Intent intent) {
    }

    // ////////////////////////////////////////////////////////////
    // / MobileAppTracker
    // ////////////////////////////////////////////////////////////

    /**
     * Inits the mobile app tracker manager.
     * 
     * @param context
     *        the context
     * @param advertiser_ID
     *        the advertiser id
     * @param conversion_key
     *        the conversion key
     */
    public static void initMobileAppTrackerManager(Context context, String advertiser_ID, String conversion_key) {
        // Must run before reEngagement, which uses the tracker and context stored by init.
        sTrackerInitialised = sMobileAppTrackerManager.init(context, advertiser_ID, conversion_key);
    }

    /**
     * On tracker event purchase.
     * 
     * @param itemName
     *        the item name
     * @param productID
     *        the product id
     * @param unitPrice
     *        the unit price
     * @param quantity
     *        the quantity
     * @param revenue
     *        the revenue
     * @param currencyCode
     *        the currency code
     * @param orderId
     *        the order id
     */
    public static void onTrackerEventPurchase(String itemName, String productID, double unitPrice, int quantity, double revenue, String currencyCode, String orderId) {
        sMobileAppTrackerManager.purchase(itemName, productID, unitPrice, quantity, revenue, currencyCode, orderId);
    }

    /**
     * On tracker event achievement unlocked.
     * 
     * @param achievementId
     *        the achievement id
     */
    public static void onTrackerEventAchievementUnlocked(String achievementId) {
        sMobileAppTrackerManager.achievementUnlocked(achievementId);
    }

    /**
     * On tracker event level achieved.
     * 
     * @param level
     *        the level
     */
    public static void onTrackerEventLevelAchieved(int level) {
        sMobileAppTrackerManager.levelAchieved(level);
    }

    /**
     * On tracker event spent credits.
     * 
     * @param credits
     *        the credits
     */
    public static void onTrackerEventSpentCredits(int credits) {
        sMobileAppTrackerManager.spentCredits(credits);
    }

    /**
     * On tracker event tutorial complete.
     */
    public static void onTrackerEventTutorialComplete() {
        sMobileAppTrackerManager.tutorialComplete();
    }

    /**
     * On tracker event invite.
     */
    public static void onTrackerEventInvite() {
        sMobileAppTrackerManager.invite();
    }

    /**
     * On tracker event rated.
     * 
     * @param rate
     *        the rate
     */
    public static void onTrackerEventRated(double rate) {
        sMobileAppTrackerManager.rated(rate);
    }

    /**
     * On tracker event share.
     */
    public static void onTrackerEventShare() {
        sMobileAppTrackerManager.share();
    }

    /**
     * On resume.
     * 
     * @param gameActivity
     *        the game activity
     */
    public static void onResume(Activity gameActivity) {
        DebugUtil.LogInfo(TAG, "onResume");
        if (CommonUtils.isAllGranted()) {
            // Permissions granted in the system settings, not through the permission request,
            // leave the tracker to be set up here.
            if (!sTrackerInitialised) {
                initMobileAppTrackerManager(gameActivity, ADVERTISER_ID, CONVERSION_KEY);
            }
            sMobileAppTrackerManager.reEngagement();
        } else {
            CommonUtils.grantPermission();
        }
        try {
            // Umeng gets the static GameActivity.gameActivity, not the activity passed in.
            // Exceptions are logged so resume continues.
            MobclickAgent.onResume(GameActivity.gameActivity);
        } catch (Exception e) {
            DebugUtil.LogException(TAG, e);
        }

    }

    /**
     * On start.
     * 
     * @param gameActivity
     *        the game activity
     */
    public static void onStart(Activity gameActivity) {
        DebugUtil.LogInfo(TAG, "onStart");
        try {
            // Flurry sessions open in onStart and close in onStop, following the activity
            // lifecycle.
            FlurryAgent.onStartSession(gameActivity);
        } catch (Exception e) {
            DebugUtil.LogException(TAG, e);
        }
    }

    /**
     * On pause.
     * 
     * @param gameActivity
     *        the game activity
     */
    public static void onPause(Activity gameActivity) {
        DebugUtil.LogInfo(TAG, "onPause");
        try {
            MobclickAgent.onPause(GameActivity.gameActivity);
        } catch (Exception e) {
            DebugUtil.LogException(TAG, e);
        }
    }

    /**
     * On stop.
     * 
     * @param gameActivity
     *        the game activity
     */
    public static void onStop(Activity gameActivity) {
        DebugUtil.LogInfo(TAG, "onStop");
        try {
            FlurryAgent.onEndSession(gameActivity);
        } catch (Exception e) {
            DebugUtil.LogException(TAG, e);
        }
    }

    /**
     * On back pressed.
     * 
     * @param gameActivity
     *        the game activity
     * @return always false
     */
    public static boolean onBackPressed(Activity gameActivity) {
        // The back press is never consumed.
        return false;
    }

    /**
     * Track event.
     * 
     * @param eventName
     *        the event name
     */
    public static void trackEvent(String eventName) {
        DebugUtil.LogInfo(TAG, String.format("trackEvent %s", eventName));
        // DEBUG is a compile-time constant set to true, so both log lines are always written.
        if (DEBUG) {
            DebugUtil.LogDebug(TAG, String.format("Track event, eventName: %s", eventName));
        }
    }

    /**
     * Track purchase with order id.
     * 
     * @param transactionId
     *        the transaction id
     * @param productId
     *        the product id
     * @param priceInCents
     *        the price in cents
     * @param currencyCode
     *        the currency code
     */
    public static void trackPurchaseWithOrderId(String transactionId, String productId, float priceInCents, String currencyCode) {
    }

    /**
     * Track purchase.
     * 
     * @param sku
     *        the sku
     * @param price
     *        the price
     * @param currency
     *        the currency code
     * @param orderId
     *        the order id
     */
    public static void trackPurchase(String sku, float price, String currency, String orderId) {
        DebugUtil.LogInfo(TAG, "trackPurchase");
        if (DEBUG) {
            // %f prints six decimals, so a price of 0.99 logs as 0.990000. The purchase is only
            // logged and not sent to any SDK.
            DebugUtil.LogDebug(TAG, String.format("Track purchase event, item: %s, price: %f", sku, price));
        }
    }

    /**
     * Purge.
     * 
     * @param gameActivity
     *        the game activity
     */
    public static void purge(Activity gameActivity) {
        // Tears down what startNanigans set up in onCreate.
        NanigansEventManager.getInstance().onDestroy();
    }
}
