/*
 * Runs one reachability probe as an AsyncTask. setUrl must be called before execute, because
 * onPreExecute already reads mName and the background request reads mUrl. The status is set once
 * before the request and again with its result, and only the response code is read.
 */
package com.minelor.engine;

import android.os.AsyncTask;

import com.minelor.engine.utils.system.DebugUtil;

import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Probes one address in the background and moves the matching status of GameActivity ("Google":
 * googleStatus, "GateWay": gatewayStatus) to HTTP_CONNECTING, then to HTTP_CONNECT_SUCCESS when the
 * address answers 200 OK, else to HTTP_CONNECT_FAIL.
 */
public class httpTask extends AsyncTask<Void, Void, Integer> {

	private static final String TAG = "httpTask";
	/**
	 * In milliseconds, applied to both the connect and the read.
	 */
	private static final int PROBE_TIMEOUT = 10000;

	private String mUrl;
	private String mName;

	public void setUrl(String url, String name) {
		mUrl = url;
		mName = name;
	}

	@Override
	protected void onPreExecute() {
		setStatus(GameActivity.HTTP_CONNECTING);
	}

	@Override
	protected Integer doInBackground(Void... params) {
		// Starts as fail, so a thrown exception and a non-200 answer both report
		// HTTP_CONNECT_FAIL.
		int status = GameActivity.HTTP_CONNECT_FAIL;
		try {
			HttpURLConnection conn = (HttpURLConnection) new URL(mUrl).openConnection();
			conn.setConnectTimeout(PROBE_TIMEOUT);
			conn.setReadTimeout(PROBE_TIMEOUT);
			if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
				status = GameActivity.HTTP_CONNECT_SUCCESS;
			}
			conn.disconnect();
		} catch (Exception e) {
			DebugUtil.LogWarn(TAG, mName + " probe failed: " + e);
		}
		return status;
	}

	@Override
	protected void onPostExecute(Integer status) {
		setStatus(status);
	}

	private void setStatus(int status) {
		DebugUtil.LogInfo(TAG, mName + " status: " + status);
		// Any other name only logs, and no status field changes.
		if ("Google".equals(mName)) {
			GameActivity.googleStatus = status;
		} else if ("GateWay".equals(mName)) {
			GameActivity.gatewayStatus = status;
		}
	}
}
