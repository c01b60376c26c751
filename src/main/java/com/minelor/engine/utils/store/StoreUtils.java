package com.minelor.engine.utils.store;

import com.minelor.engine.GameActivity;

/**
 * The store's bridge to the engine: purchases to verify go to the engine on the game thread.
 */
public class StoreUtils {

	public static void init() {
		initJNI();
	}

	public static void purge() {
		GameActivity.runOnGameThread(new Runnable() {
			@Override
			public void run() {
				releaseJNI();
			}
		});
	}

	public static void verifyPurchase(final String purchaseJson, final String signature, final String sku) {
		GameActivity.runOnGameThread(new Runnable() {
			@Override
			public void run() {
				verifyPurchaseJNI(purchaseJson, signature, sku);
			}
		});
	}

	private static native void initJNI();
	private static native void releaseJNI();
	private static native void verifyPurchaseJNI(String purchaseJson, String signature, String sku);
}
