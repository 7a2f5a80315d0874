/*
 * Looks up the customer code field inside the given dialog, so the dialog's content must already
 * be set when this runs. It then focuses the field and asks the activity's input method service to
 * show the keyboard, implicitly.
 */
package com.tellevia.vigodemo.activities;

import android.app.Dialog;
import android.content.Context;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.tellevia.vigodemo.R;

/**
 * Focuses the customer code field and opens the keyboard once the dialog shows.
 */
class DelayedDialogRunnable implements Runnable {
	final TopActivity activity;
	private final Dialog dialog;

	DelayedDialogRunnable(TopActivity topActivity, Dialog dialog) {
		this.activity = topActivity;
		this.dialog = dialog;
	}

	@Override
	public void run() {
		EditText field = (EditText) dialog.findViewById(R.id.editTextCustomerCode);
		field.requestFocus();
		((InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE))
				.showSoftInput(field, InputMethodManager.SHOW_IMPLICIT);
	}
}
