/*
 * Stand-in for the MobileAppTracker (TUNE) SDK's MATEvent, which no registry serves here: a named
 * event and the values it carries. Only the builders this project calls; toString gives the name
 * and the values set, in the order they were set, for MobileAppTracker's log line.
 */
package com.mobileapptracker;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class MATEvent {
	private final String mEventName;
	private final Map<String, Object> mValues = new LinkedHashMap<String, Object>();

	public MATEvent(String eventName) {
		mEventName = eventName;
	}

	private MATEvent with(String key, Object value) {
		mValues.put(key, value);
		return this;
	}

	public MATEvent withEventItems(List<MATEventItem> items) {
		return with("eventItems", items);
	}

	public MATEvent withRevenue(double revenue) {
		return with("revenue", revenue);
	}

	public MATEvent withCurrencyCode(String currencyCode) {
		return with("currencyCode", currencyCode);
	}

	public MATEvent withAdvertiserRefId(String advertiserRefId) {
		return with("advertiserRefId", advertiserRefId);
	}

	public MATEvent withContentId(String contentId) {
		return with("contentId", contentId);
	}

	public MATEvent withLevel(int level) {
		return with("level", level);
	}

	public MATEvent withQuantity(int quantity) {
		return with("quantity", quantity);
	}

	public MATEvent withRating(double rating) {
		return with("rating", rating);
	}

	@Override
	public String toString() {
		return mValues.isEmpty() ? mEventName : mEventName + " " + mValues;
	}
}
