package com.minelor.engine.utils.store.util;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One purchase as the store signed it: its JSON (which names the sku as "productId") and the
 * signature over that JSON.
 */
public class Purchase {

	private final String mOriginalJson;
	private final String mSignature;
	private final String mSku;

	public Purchase(String jsonPurchaseInfo, String signature) throws JSONException {
		mOriginalJson = jsonPurchaseInfo;
		mSignature = signature;
		mSku = new JSONObject(jsonPurchaseInfo).getString("productId");
	}

	public String getOriginalJson() {
		return mOriginalJson;
	}

	public String getSignature() {
		return mSignature;
	}

	public String getSku() {
		return mSku;
	}
}
