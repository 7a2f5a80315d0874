/*
 * Handles the OK button of the customer code dialog. An empty entry shows an inline prompt inside
 * the dialog. Otherwise it shows the dialog's progress bar and hands the code, together with the
 * dialog, to the activity's check.
 */
package com.tellevia.vigodemo.activities;

import android.app.Dialog;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.tellevia.vigodemo.R;

class CustomerCodeOkListener implements View.OnClickListener {
	final TopActivity activity;
	private final Dialog dialog;

	CustomerCodeOkListener(TopActivity topActivity, Dialog dialog) {
		this.activity = topActivity;
		this.dialog = dialog;
	}

	@Override
	public void onClick(View view) {
		String customerCode = ((EditText) dialog
				.findViewById(R.id.editTextCustomerCode)).getText()
				.toString();
		if (customerCode.length() == 0) {
			dialog.findViewById(R.id.textViewResultCustomerCode)
					.setVisibility(View.VISIBLE);
			((TextView) dialog.findViewById(R.id.textViewResultCustomerCode))
					.setText(R.string.enter_customer_code);
		} else {
			dialog.findViewById(R.id.progressBarCustomerCode)
					.setVisibility(View.VISIBLE);
			// Upper-casing means a code typed in lower case is checked the same way as its
			// capitalised form.
			activity.verifyCustomerCode(customerCode.toUpperCase(), dialog);
		}
	}
}
