/*
 * Base activity for the app's screens. It hides the action bar on creation and rebuilds the
 * options menu on each preparation: reset, two noise toggles whose labels follow the current
 * preference, a customer code entry showing the stored code, and a link to the profiles. The
 * customer code dialog wires its buttons to listener classes, and the OK listener calls back into
 * verifyCustomerCode, which runs the check as a background task.
 */
package com.tellevia.vigodemo.activities;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.Menu;
import android.view.MenuItem;
import android.view.Window;

import com.tellevia.vigodemo.R;
import com.tellevia.vigodemo.service.AppPrefs;

/**
 * Implements menu with reset option.
 */
public class TopActivity extends android.support.v7.app.AppCompatActivity {

	/**
	 * Runs the customer code check in the background; does nothing without a
	 * dialog.
	 */
	public void verifyCustomerCode(String customerCode, Dialog dialog) {
		if (dialog != null) {
			CustomerCodeTask task = new CustomerCodeTask(this, customerCode,
					dialog);
			task.execute(new String[] { Integer.toString(5), customerCode });
		}
	}

	public void showResetDialog() {
		new AlertDialog.Builder(this)
				.setTitle("Reset ViGo")
				.setMessage(
						"All your registration data will be erased. Are you sure?")
				.setIcon(android.R.drawable.ic_dialog_alert)
				.setPositiveButton("Yes", new ResetConfirmListener(this))
				.setNegativeButton("No", null).show();
	}

	/**
	 * Asks the user for a customer code.
	 */
	public void showCustomerCodeDialog() {
		final Dialog dialog = new Dialog(this);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.dialog_customer_code);
		dialog.findViewById(R.id.buttonCancel).setOnClickListener(
				new DismissDialogListener(this, dialog));
		dialog.findViewById(R.id.buttonOk).setOnClickListener(
				new CustomerCodeOkListener(this, dialog));
		dialog.show();
		// Runs DelayedDialogRunnable 50 ms after the dialog is shown.
		new Handler().postDelayed(new DelayedDialogRunnable(this, dialog), 50);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getSupportActionBar().hide();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Items handled here return true; unknown ids go to the superclass.
		boolean ret = true;
		switch (item.getItemId()) {
		case R.id.menu_reset:
			showResetDialog();
			break;
		case R.id.menu_noise:
			AppPrefs.toggleNoiseThreshold();
			break;
		case R.id.menu_noisecancel:
			AppPrefs.toggleNoiseCancellation();
			break;
		case R.id.menu_customercode:
			showCustomerCodeDialog();
			break;
		case R.id.menu_profile:
			startActivity(new Intent(this, ProfileActivity.class));
			// The current screen finishes, so the profile list replaces it.
			finish();
			break;
		default:
			ret = super.onOptionsItemSelected(item);
		}
		return ret;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Rebuilding from scratch each time keeps the toggle labels and the shown customer code
		// current.
		menu.clear();
		menu.add(0, R.id.menu_reset, 0, R.string.reset);
		menu.add(
				0,
				R.id.menu_noise,
				0,
				AppPrefs.getNoiseThreshold() ? R.string.noise_threshold_off
						: R.string.noise_threshold_on);
		menu.add(
				0,
				R.id.menu_noisecancel,
				0,
				AppPrefs.getNoiseCancellation() ? R.string.noise_cancel_off
						: R.string.noise_cancel_on);
		menu.add(0, R.id.menu_customercode, 0,
				getString(R.string.customer_code) + " "
						+ AppPrefs.getCustomerCode());

		menu.add(0, R.id.menu_profile, 0, R.string.profiles);
		return true;
	}

}
