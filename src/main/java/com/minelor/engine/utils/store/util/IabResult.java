package com.minelor.engine.utils.store.util;

/**
 * The outcome of a billing request: the store's response code (0 is success) and its message.
 */
public class IabResult {

	public static final int BILLING_RESPONSE_RESULT_OK = 0;

	private final int mResponse;
	private final String mMessage;

	public IabResult(int response, String message) {
		mResponse = response;
		mMessage = message;
	}

	public boolean isFailure() {
		return mResponse != BILLING_RESPONSE_RESULT_OK;
	}

	@Override
	public String toString() {
		return "IabResult: " + mMessage + " (response " + mResponse + ")";
	}
}
