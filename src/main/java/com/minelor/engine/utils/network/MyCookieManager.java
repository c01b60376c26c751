package com.minelor.engine.utils.network;

import java.net.CookieManager;
import java.net.HttpURLConnection;
import java.util.HashMap;
import java.util.List;

/**
 * Keeps the cookies that responses set and sends them back on later requests, following each
 * cookie's domain and path.
 */
public class MyCookieManager {

	private final CookieManager mCookieManager = new CookieManager();

	public void storeCookies(HttpURLConnection conn) {
		try {
			mCookieManager.put(conn.getURL().toURI(), conn.getHeaderFields());
		} catch (Exception e) {
			// a URL that is not a valid URI keeps no cookies
		}
	}

	public void setCookies(HttpURLConnection conn) {
		try {
			List<String> cookies = mCookieManager.get(conn.getURL().toURI(), new HashMap<String, List<String>>()).get("Cookie");
			if (cookies != null && !cookies.isEmpty()) {
				conn.setRequestProperty("Cookie", String.join("; ", cookies));
			}
		} catch (Exception e) {
			// no cookies are sent for a URL that is not a valid URI
		}
	}
}
