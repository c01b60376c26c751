package com.minelor.engine.utils.webview;

import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;

import com.minelor.engine.GameActivity;
import com.minelor.engine.utils.common.CommonUtils;
import com.minelor.engine.utils.system.DeviceInfo;

/**
 * One web view over the game, on the game layout. Positions and sizes are in stage units and are
 * scaled to the screen like the other widgets. Call on the UI thread.
 */
public class WebViewUtils {

	private static WebView mWebView = null;

	/**
	 * content is either an address to load or the page's HTML itself. A link the user follows is
	 * not opened but handed to the engine.
	 */
	public static void createWebView(String content, int x, int y, int w, int h) {
		destroyWebView();
		mWebView = new WebView(GameActivity.gameActivity);
		mWebView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, final String url) {
				GameActivity.runOnGameThread(new Runnable() {
					@Override
					public void run() {
						CommonUtils.callLuaHandleWebViewURL(url);
					}
				});
				return true;
			}
		});
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
				(int) (w * DeviceInfo.getWidthScale()), (int) (h * DeviceInfo.getHeightScale()));
		GameActivity.gameActivity.getGameLayout().addView(mWebView, lp);
		moveWebView(x, y);
		if (content.matches("\\w+://\\S+")) {
			mWebView.loadUrl(content);
		} else {
			mWebView.loadDataWithBaseURL(null, content, "text/html", "UTF-8", null);
		}
	}

	public static void hideWebView(boolean hide) {
		if (mWebView != null) {
			mWebView.setVisibility(hide ? WebView.INVISIBLE : WebView.VISIBLE);
		}
	}

	public static void moveWebView(int x, int y) {
		if (mWebView != null) {
			RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) mWebView.getLayoutParams();
			lp.leftMargin = (int) (x * DeviceInfo.getWidthScale());
			lp.topMargin = (int) (y * DeviceInfo.getHeightScale());
			mWebView.setLayoutParams(lp);
		}
	}

	public static void destroyWebView() {
		if (mWebView != null) {
			GameActivity.gameActivity.getGameLayout().removeView(mWebView);
			mWebView.destroy();
			mWebView = null;
		}
	}
}
