/*
 * Stand-in for the MobileAppTracker (TUNE) SDK's MATEventItem, which no registry serves here: one
 * item of a measured event. Only the builders this project calls; toString lists the values set,
 * in the order they were set, for MobileAppTracker's log line.
 */
package com.mobileapptracker;

import java.util.LinkedHashMap;
import java.util.Map;

public class MATEventItem {
	private final String mItemName;
	private final Map<String, Object> mValues = new LinkedHashMap<String, Object>();

	public MATEventItem(String itemName) {
		mItemName = itemName;
	}

	public MATEventItem withQuantity(int quantity) {
		mValues.put("quantity", quantity);
		return this;
	}

	public MATEventItem withUnitPrice(double unitPrice) {
		mValues.put("unitPrice", unitPrice);
		return this;
	}

	public MATEventItem withAttribute1(String attribute) {
		mValues.put("attribute1", attribute);
		return this;
	}

	@Override
	public String toString() {
		return mItemName + " " + mValues;
	}
}
