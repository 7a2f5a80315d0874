/*
 * Keeps the user name field free of a fixed set of symbols. beforeTextChanged saves the text as it
 * was before each edit, and onTextChanged puts that saved text back when the new text contains any
 * character of the class. The two callbacks share lastText, so the check depends on the framework
 * calling beforeTextChanged before onTextChanged for each change.
 */
package com.tellevia.vigodemo.fragment;

import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;

class UsernameFilterWatcher implements TextWatcher {
	
	String lastText;
	final UserDetailsFragment details;
	
	UsernameFilterWatcher(UserDetailsFragment fragment) {
		details = fragment;
		lastText = "";
	}

	@Override
	public void afterTextChanged(Editable s) {
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count,
			int after) {
		try {
			lastText = s.toString();
		} catch (IndexOutOfBoundsException e) {
			Log.e("", "Failed getting the CharSequence: " + e.getMessage());
		}
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		try {
			// don't allow special symbols in user name input
			if(s.toString().matches(".*[\u00c2\u00a1!@#$/^&*()-/\"//'/:;,?'+//%=<>\\}\\{\\[\\]\u00e2\u201a\u00ac\u00e2\u201a\u00ac\u00c2\u00a3\u00c2\u00a5\u00e2\u201a\u00a9%~`\u00c2\u00a4\u00e2\u2122\u00a1\u00e2\u2122\u00a5_\\|\\\\\u00e3\u20ac\u0160\u00e3\u20ac\u2039\u00c2\u00a1\u00c2\u00bf\u00c2\u00b0\u00e2\u20ac\u00a2\u00e2\u2014\u2039\u00e2\u2014\ufffd\u00e2\u2013\u00a1\u00e2\u2013\u00a0\u00e2\u2014\u2021\u00e2\u2014\u2020\u00e2\u2122\u00a7\u00e2\u2122\u00a3\u00e2\u2013\u00b2\u00e2\u2013\u00bc\u00e2\u2013\u00b6\u00e2\u2014\u20ac\u00e2\u2020\u2018\u00e2\u2020\u201c\u00e2\u2020\ufffd\u00e2\u2020\u2019\u00e2\u02dc\u2020\u00e2\u02dc\u2026\u00e2\u2013\u00aa.].*")) {
				// setText calls beforeTextChanged again, which overwrites lastText with the rejected text.
				String restored = lastText;
				// setText runs this watcher's callbacks again, with the restored text.
				details.userNameField.setText(restored);
				// Puts the cursor after the last character of the restored text, so typing goes on
				// at the end.
				details.userNameField.setSelection(restored.length());
			}
		} catch (IndexOutOfBoundsException e) {
			Log.e("", "Failed getting the CharSequence: " + e.getMessage());
		}
	}

}
