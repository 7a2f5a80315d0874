/*
 * Turns the keyboard's Done action into a call to the fragment's submitDetails, the same path the
 * register button takes.
 */
package com.tellevia.vigodemo.fragment;

import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;

class EditorSubmitListener implements OnEditorActionListener {
	
	final UserDetailsFragment details;
	
	EditorSubmitListener(UserDetailsFragment fragment) {
		details = fragment;
	}

	@Override
	public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
		if (actionId == EditorInfo.IME_ACTION_DONE) {
			details.submitDetails();
		}
		// Returning false leaves the action unconsumed, so the default Done handling still runs.
		return false;
	}
}
