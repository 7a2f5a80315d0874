package com.tellevia.vigodemo.activities;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;

import com.tellevia.vigodemo.R;
import com.tellevia.vigodemo.SampleApplication;
import com.tellevia.vigodemo.data.DialogueHolder;
import com.tellevia.vigodemo.model.DialogueConfig;

/**
 * Opens the introduction, registration or login screen depending on the
 * active profile.
 */
public class SplashActivity extends TopActivity {
	private DialogueConfig activeProfile;

	/**
	 * Open introduction, registration or login.
	 */
	public void openNextScreen() {
		Intent intent;

		// No profile opens the introduction. An enrolled profile that requires two factors but has
		// no PIN resumes registration at step 3; other enrolled profiles log in.
		if (activeProfile == null) {
			intent = new Intent(this, IntroductionActivity.class);
		} else if (activeProfile.isEnrolled()) {
			if (activeProfile.isTwoFactorRequired()
					&& activeProfile.getPin() == null) {
				intent = new Intent(this, RegistrationActivity.class);
				intent.putExtra("REGISTRATION_STEP", 3);
			} else {
				intent = new Intent(this, LoginActivity.class);
			}
		} else {
			// A profile that already has a claimant id skips user details and starts at step 1.
			intent = new Intent(this, RegistrationActivity.class);
			if (activeProfile.getClaimantId().length() > 0) {
				intent.putExtra("REGISTRATION_STEP", 1);
			}
		}
		startActivity(intent);
		finish();
	}

	/**
	 * The dialog cannot be cancelled, so Exit is the only way to close it.
	 */
	public void showConnectivityError() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setCancelable(false);
		builder.setMessage(R.string.error_web_service_call).setTitle(
				R.string.no_connectivity);
		builder.setPositiveButton(getString(R.string.exit),
				new SplashExitListener(this));
		AlertDialog alert = builder.create();
		alert.show();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		SampleApplication.getInstance().getTracker()
				.trackScreen("Open screen");
		// Without a network connection no profile is read and no next screen opens.
		if (!SampleApplication.getInstance().isOnline()) {
			showConnectivityError();
		} else {
			activeProfile = DialogueHolder.getConfig();
			openNextScreen();
		}
	}

}
