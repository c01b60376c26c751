package com.minelor.engine.utils.alert;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

/**
 * An alert that carries the engine's tag for it, so a button press can report which alert it was.
 * The setters return the dialog so they chain.
 */
public class CustomAlertDialog extends AlertDialog {

	private int mAlertTag = 0;

	public CustomAlertDialog(Context context) {
		super(context);
	}

	public CustomAlertDialog setAlertTag(int tag) {
		mAlertTag = tag;
		return this;
	}

	public int getAlertTag() {
		return mAlertTag;
	}

	public CustomAlertDialog setMessageTxt(String message) {
		setMessage(message);
		return this;
	}

	public CustomAlertDialog setPositiveBtn(String text, DialogInterface.OnClickListener listener) {
		setButton(DialogInterface.BUTTON_POSITIVE, text, listener);
		return this;
	}
}
