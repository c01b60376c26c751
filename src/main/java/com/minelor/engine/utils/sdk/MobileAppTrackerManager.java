/*
 * Wraps the MobileAppTracker library in one shared manager that first sets up the tracker and then
 * reports named in-app events to it. init must run before any other call: it creates the library's
 * tracker from the advertiser ID and conversion key, keeps the context, and attaches the Android
 * ID and, when available, the MAC address. Each event method builds a MATEvent, carrying at most
 * one MATEventItem in a list, and sends it through the library's MobileAppTracker.getInstance().
 * reEngagement instead uses the stored tracker field and context. Nothing in this class records
 * whether init has run, so callers such as CommonMarketSDKUtils keep that flag themselves.
 */
package com.minelor.engine.utils.sdk;

import android.app.Activity;
import android.content.Context;
import android.net.wifi.WifiManager;
import android.provider.Settings;

import com.mobileapptracker.MATEvent;
import com.mobileapptracker.MATEventItem;
import com.mobileapptracker.MobileAppTracker;

import java.util.ArrayList;
import java.util.List;

public class MobileAppTrackerManager {
    private static final String TAG = "MobileAppTrackerManager";

    /**
     * Created lazily by getInstance and never reset, so every caller shares one context and one
     * tracker.
     */
    private static MobileAppTrackerManager mInstance; // singleton

    private Context mContext;

    private MobileAppTracker mMobileAppTracker = null;

    public static MobileAppTrackerManager getInstance() {
        if (mInstance == null)
            mInstance = new MobileAppTrackerManager();

        return mInstance;
    }

    /**
     * Private, so the only way to get an instance is getInstance.
     */
    private MobileAppTrackerManager() {
    }

    public boolean init(Context context, String advertiser_ID, String conversion_key) {
        // The context is kept for reEngagement, which casts it to Activity, so it must be an
        // Activity for that later call to work.
        mContext = context;
        // Initialize the MobileAppTracker library using the Advertiser ID and Conversion Key
        mMobileAppTracker = MobileAppTracker.init(context, advertiser_ID, conversion_key);
        // Collect Android ID
        mMobileAppTracker.setAndroidId(Settings.Secure.getString(mContext.getContentResolver(), Settings.Secure.ANDROID_ID));
        // Collect mac address information
        try {
            // A null WifiManager or null connection info throws NullPointerException here, which
            // is caught. The MAC address is then left unset, but init still succeeds.
            WifiManager wm = (WifiManager) mContext.getSystemService(Context.WIFI_SERVICE);
            mMobileAppTracker.setMacAddress(wm.getConnectionInfo().getMacAddress());
        } catch (NullPointerException ex) {
            // WifiManager or its connection info may be unavailable
        }
        // Every path that returns gives true. Any exception other than the caught
        // NullPointerException goes to the caller instead of producing false.
        return true;
    }

    // /////////////////////////////////////////////////////////
    // / Event Tracking
    // /////////////////////////////////////////////////////////

    /**
     * 用户在电商应用中将产品加入购物车时触发,如积分墙中的上传截图之类<br>
     * <br>
     * Name : add_to_cart
     */
    public void addToCart(String itemName, String productID, double unitPrice, int quantity, double revenue, String currencyCode) {
        // Uses the library's shared tracker rather than the mMobileAppTracker field, and like the
        // other event methods it relies on the tracker that init set up.
        MobileAppTracker mobileAppTracker = MobileAppTracker.getInstance();

        // Quantity, unit price and product ID go on the single item, while revenue and currency go
        // on the event itself.
        MATEventItem eventItem = new MATEventItem(itemName) //
                        .withQuantity(quantity) //
                        .withUnitPrice(unitPrice) //
                        .withAttribute1(productID); //
        List<MATEventItem> list = new ArrayList<MATEventItem>();
        list.add(eventItem);

        mobileAppTracker.measureEvent(new MATEvent("add_to_cart") //
                        .withEventItems(list) //
                        .withRevenue(revenue) //
                        .withCurrencyCode(currencyCode));
    }

    /**
     * 用户在电商应用中将产品加入愿望清单时触发.<br>
     * <br>
     * Name : add_to_wishlist<br>
     * Revenue : No
     */
    public void addToWishlist(String itemName, String productID, double unitPrice, String currencyCode) {
        MobileAppTracker mobileAppTracker = MobileAppTracker.getInstance();

        MATEventItem eventItem = new MATEventItem(itemName) //
                        .withUnitPrice(unitPrice) //
                        .withAttribute1(productID); //
        List<MATEventItem> list = new ArrayList<MATEventItem>();
        list.add(eventItem);

        mobileAppTracker.measureEvent(new MATEvent("add_to_wishlist") //
                        .withEventItems(list));
    }

    /**
     * 用户在电商应用中添加付款信息时触发.<br>
     * <br>
     * Name : added_payment_info<br>
     * Revenue : No
     */
    public void addedPaymentInfo() {
        MobileAppTracker mobileAppTracker = MobileAppTracker.getInstance();
        mobileAppTracker.measureEvent(new MATEvent("added_payment_info"));
    }

    /**
     * 用户刚进入电商应用的checkout时触发.<br>
     * <br>
     * Name : checkout_initiated
     */
    public void checkoutInitiated(String itemName, String productID, double unitPrice, int quantity, double revenue, String currencyCode, String orderId) {
        MobileAppTracker mobileAppTracker = MobileAppTracker.getInstance();

        MATEventItem eventItem = new MATEventItem(itemName) //
                        .withQuantity(quantity) //
                        .withUnitPrice(unitPrice) //
                        .withAttribute1(productID);
        List<MATEventItem> list = new ArrayList<MATEventItem>();
        list.add(eventItem);

        // orderId is sent as the advertiser reference id, the same field that purchase uses.
        mobileAppTracker.measureEvent(new MATEvent("checkout_initiated") //
                        .withEventItems(list) //
                        .withRevenue(revenue) //
                        .withCurrencyCode(currencyCode) //
                        .withAdvertiserRefId(orderId));
    }

    /**
     * 在purchase<br>
     * <br>
     * Name : purchase<br>
     * Revenue : Yes
     */
    public void purchase(String itemName, String productID, double unitPrice, int quantity, double revenue, String currencyCode, String orderId) {
        MobileAppTracker mobileAppTracker = MobileAppTracker.getInstance();

        MATEventItem eventItem = new MATEventItem(itemName) //
                        .withQuantity(quantity) //
                        .withUnitPrice(unitPrice) //
                        .withAttribute1(productID);
        List<MATEventItem> list = new ArrayList<MATEventItem>();
        list.add(eventItem);

        // Revenue is sent as given and is not computed from the item. For example,
        // purchase("Gems", "gem_10", 0.99, 3, 2.97, "USD", "A1") sends one item with quantity 3 at
        // 0.99 and attribute1 gem_10, plus revenue 2.97 in USD and reference id A1. A caller that
        // passes 0 for revenue reports no revenue even though the item has a price.
        mobileAppTracker.measureEvent(new MATEvent("purchase") //
                        .withEventItems(list) //
                        .withRevenue(revenue) //
                        .withCurrencyCode(currencyCode) //
                        .withAdvertiserRefId(orderId));
    }

    /**
     * 在解锁成就<br>
     * <br>
     * Name : achievement_unlocked<br>
     * Revenue : No
     */
    public void achievementUnlocked(String achievementId) {
        MobileAppTracker mobileAppTracker = MobileAppTracker.getInstance();
        mobileAppTracker.measureEvent(new MATEvent("achievement_unlocked")//
                        .withContentId(achievementId));
    }

    /**
     * 在达到用户级别的应用程序中达到新的级别时<br>
     * <br>
     * Name : level_achieved<br>
     * Revenue : No
     */
    public void levelAchieved(int level) {
        MobileAppTracker mobileAppTracker = MobileAppTracker.getInstance();
        mobileAppTracker.measureEvent(new MATEvent("level_achieved")//
                        .withLevel(level));
    }

    /**
     * 在用户能够通过在应用程序中购买花费虚拟的信用（例如代币或游戏代币）<br>
     * <br>
     * Name : spent_credits<br>
     * Revenue : No<br>
     */
    public void spentCredits(int credits) {
        MobileAppTracker mobileAppTracker = MobileAppTracker.getInstance();
        // The credit count is sent as the event quantity, with no item list.
        mobileAppTracker.measureEvent(new MATEvent("spent_credits")//
                        .withQuantity(credits));
    }

    /**
     * 在新用户能够完成在应用程序导览，教程或新手训练<br>
     * <br>
     * Name : tutorial_complete<br>
     * Revenue : No<br>
     */
    public void tutorialComplete() {
        // The string overload sends only the event name, with no items, revenue or extra fields.
        MobileAppTracker.getInstance().measureEvent("tutorial_complete");
    }

    /**
     * 用户通过一些社交邀请机制邀请<br>
     * <br>
     * Name : invite<br>
     * Revenue : No<br>
     */
    public void invite() {
        MobileAppTracker.getInstance().measureEvent("invite");
    }

    /**
     * 用户评分时触发<br>
     * <br>
     * Name : rated<br>
     * Revenue : No<br>
     */
    public void rated(double rate) {
        MobileAppTracker mobileAppTracker = MobileAppTracker.getInstance();
        // The rating is passed through unchanged; no range is checked here.
        mobileAppTracker.measureEvent(new MATEvent("rated")//
                        .withRating(rate));
    }

    /**
     * 用户分享时触发<br>
     * <br>
     * Name : share<br>
     * Revenue : No<br>
     */
    public void share() {
        MobileAppTracker.getInstance().measureEvent("share");
    }

    /**
     * Re-engagement 再参与<br>
     * <br>
     * 记录推荐来源并测量会话。
     */
    public void reEngagement() {
        // 在每个会话
        mMobileAppTracker.setReferralSources((Activity) mContext); // 根据 MobileAppTracker自动处理推荐的源
        // Unlike the event methods, this uses the field and context stored by init. Called before
        // init, it fails on the null field, and a non-Activity context fails the cast to Activity.
        mMobileAppTracker.measureSession(); // Measure session - call in onResume()
    }

}
