package com.minelor.engine.utils.view;

import android.content.Context;
import android.view.KeyEvent;
import android.widget.RelativeLayout;

/**
 * The game layout. It sees the back key before the input method does, so a back press that
 * closes the soft keyboard reaches its IMEBackKeyListener.
 */
public class MyRelativeLayout extends RelativeLayout {

	public interface IMEBackKeyListener {
		public void onIMEBackKeyPressed();
	}

	private IMEBackKeyListener mImeBackKeyListener = null;

	public MyRelativeLayout(Context context) {
		super(context);
	}

	public void setImeBackKeyListener(IMEBackKeyListener listener) {
		mImeBackKeyListener = listener;
	}

	@Override
	public boolean dispatchKeyEventPreIme(KeyEvent event) {
		if (mImeBackKeyListener != null && event.getKeyCode() == KeyEvent.KEYCODE_BACK
				&& event.getAction() == KeyEvent.ACTION_UP) {
			mImeBackKeyListener.onIMEBackKeyPressed();
		}
		return super.dispatchKeyEventPreIme(event);
	}
}
