package com.minelor.engine.utils.view;

import android.app.Activity;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewTreeObserver;

/**
 * Watches the visible size of an activity's window (it shrinks while the soft keyboard is up) and
 * reports each change to its listener while started.
 */
public class ViewSizeObserver implements ViewTreeObserver.OnGlobalLayoutListener {

	public interface OnResizeListener {
		public void onWindowResize(int width, int height);
	}

	private final View mRootView;
	private final OnResizeListener mListener;
	private final Rect mVisibleFrame = new Rect();
	private int mLastWidth = -1;
	private int mLastHeight = -1;
	private boolean mStarted = false;

	private ViewSizeObserver(Activity activity, OnResizeListener listener) {
		mRootView = activity.getWindow().getDecorView();
		mListener = listener;
	}

	public static ViewSizeObserver getInstance(Activity activity, OnResizeListener listener) {
		return new ViewSizeObserver(activity, listener);
	}

	public void start() {
		if (!mStarted) {
			mStarted = true;
			mRootView.getViewTreeObserver().addOnGlobalLayoutListener(this);
		}
	}

	public void stop() {
		if (mStarted) {
			mStarted = false;
			mRootView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
		}
	}

	@Override
	public void onGlobalLayout() {
		mRootView.getWindowVisibleDisplayFrame(mVisibleFrame);
		int width = mVisibleFrame.width();
		int height = mVisibleFrame.height();
		if (width != mLastWidth || height != mLastHeight) {
			mLastWidth = width;
			mLastHeight = height;
			mListener.onWindowResize(width, height);
		}
	}
}
