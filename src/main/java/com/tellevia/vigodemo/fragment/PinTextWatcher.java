/*
 * Text watcher shared by both PIN fields of PinSwipeFragment; only afterTextChanged acts, moving
 * focus to the confirmation field and validating once both fields hold four characters.
 */
package com.tellevia.vigodemo.fragment;

import android.text.Editable;
import android.text.TextWatcher;

import com.tellevia.vigodemo.R;

class PinTextWatcher implements TextWatcher {

    final PinSwipeFragment fragment;

    PinTextWatcher(PinSwipeFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }

    @Override
    public void afterTextChanged(Editable s) {
        // Once four digits are in, move to the confirmation field and validate when it is complete too
        if (s != null && s.length() == 4
                && fragment.pinEditText.getText().length() == 4) {
            fragment.focusEditTextDelayed(R.id.editTextPINConfirmation);

            // While a saved PIN is being checked, the confirmation field stays hidden and empty,
            // so this never fires and validation waits for the Continue button.
            if (fragment.confirmEditText.getText().length() == 4)
                fragment.validateEnteredPin();
        }
    }

}
