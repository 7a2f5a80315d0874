/*
 * Dismisses the dialog it was built with when the bound button is clicked, such as the Cancel
 * button of the customer code dialog.
 */
package com.tellevia.vigodemo.activities;

import android.app.Dialog;
import android.view.View;

class DismissDialogListener implements View.OnClickListener {
	final TopActivity activity;
	private final Dialog dialog;

	DismissDialogListener(TopActivity topActivity, Dialog dialog) {
		this.activity = topActivity;
		this.dialog = dialog;
	}

	@Override
	public void onClick(View view) {
		dialog.dismiss();
	}
}
