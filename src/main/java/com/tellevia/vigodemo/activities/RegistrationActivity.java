/*
 * Runs enrollment as a sequence of fragments in one container: user details, phrase choice, voice
 * enrollment and, for profiles that require two factors, a PIN swipe step. Each fragment reports
 * completion through a listener callback, and stepIndex selects the next fragment and survives
 * recreation. The REGISTRATION_STEP extra can start the flow part-way through. Finishing tracks an
 * analytics event and opens either the success screen, marked as coming from registration, or the
 * failure screen.
 */
package com.tellevia.vigodemo.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import com.tellevia.vigodemo.R;
import com.tellevia.vigodemo.SampleApplication;
import com.tellevia.vigodemo.data.DialogueHolder;
import com.tellevia.vigodemo.fragment.PhrasePickerFragment;
import com.tellevia.vigodemo.fragment.PhrasePickerListener;
import com.tellevia.vigodemo.fragment.PinSwipeFragment;
import com.tellevia.vigodemo.fragment.PinSwipeListener;
import com.tellevia.vigodemo.fragment.UserDetailsFragment;
import com.tellevia.vigodemo.fragment.UserDetailsListener;
import com.tellevia.vigodemo.fragment.VoiceFragment;
import com.tellevia.vigodemo.fragment.VoiceListener;

/**
 * Guide the user through an enrollment procedure, optionally with a PIN
 * fallback choice.
 */
public class RegistrationActivity extends TopActivity implements
		PinSwipeListener, PhrasePickerListener, UserDetailsListener,
		VoiceListener {
	/**
	 * Holds the index of the next step to show, not the one on screen. Each onStepCompleted shows
	 * the step for the current value and then increments it.
	 */
	private int stepIndex;

	public void showFragment(Fragment fragment) {
		FragmentManager fm = getSupportFragmentManager();
		Fragment otherFragment = fm.findFragmentById(R.id.container);
		if (otherFragment != null) {
			FragmentTransaction ft = fm.beginTransaction();
			ft.replace(R.id.container, fragment);
			ft.commit();
		} else {
			FragmentTransaction ft = fm.beginTransaction();
			ft.add(R.id.container, fragment);
			ft.commit();
		}
	}

	@Override
	public void onFinished(boolean success) {
		if (success) {
			SampleApplication.getInstance().getTracker()
					.trackEvent("Registration Success");
		} else {
			SampleApplication.getInstance().getTracker()
					.trackEvent("Registration Fail");
		}
		Intent intent = null;
		if (success) {
			intent = new Intent(this, SuccessActivity.class);
			intent.putExtra("SUCCESS_MESSAGE",
					getString(R.string.succes_registration));
			intent.putExtra("FROM_REGISTRATION", true);
		} else {
			intent = new Intent(this, FailActivity.class);
		}
		startActivity(intent);
		finish();
	}

	@Override
	public void onStepCompleted() {
		// Trace: an extra of 1 skips user details and shows phrase picking, leaving 2. Each later
		// completion shows the next step, up to 3, which either shows the PIN fragment or
		// finishes.
		switch (stepIndex) {
		case 0:
			UserDetailsFragment userDetailsFragment = new UserDetailsFragment();
			showFragment(userDetailsFragment);
			break;
		case 1:
			PhrasePickerFragment phrasePickerFragment = new PhrasePickerFragment();
			showFragment(phrasePickerFragment);
			break;
		case 2:
			VoiceFragment voiceFragment = new VoiceFragment();
			showFragment(voiceFragment);
			break;
		case 3:
			// Only a profile that requires two factors gets the PIN fallback; otherwise registration
			// ends here as a success.
			if (DialogueHolder.getConfig().isTwoFactorRequired()) {
				PinSwipeFragment pinSwipeFragment = new PinSwipeFragment();
				showFragment(pinSwipeFragment);
			} else {
				onFinished(true);
			}
			break;
		}
		stepIndex++;
	}

	@Override
	public void onVerificationRejected() {
	}

	@Override
	public void onRegistrationCompleted() {
		// Completing the user details advances the sequence the same way as any other finished
		// step.
		onStepCompleted();
	}

	@Override
	public void onBackPressed() {
		// Back returns to the profile list only when a profile is active; otherwise it just closes
		// this screen.
		if (DialogueHolder.getConfig() != null) {
			startActivity(new Intent(this, ProfileActivity.class));
		}
		finish();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_registration);
		SampleApplication.getInstance().getTracker()
				.trackEvent("Start Registration Process");

		// On recreation the shown fragment comes back by itself, and stepIndex from the saved state.
		if (savedInstanceState == null) {
			Intent intent = getIntent();
			// Defaults to 0, the user details step.
			stepIndex = intent.getIntExtra("REGISTRATION_STEP", 0);
			onStepCompleted();
		} else {
			stepIndex = savedInstanceState.getInt("REGISTRATION_STEP");
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Saved so that recreation resumes the same sequence instead of restarting at user
		// details.
		outState.putInt("REGISTRATION_STEP", stepIndex);
	}
}
