/*
 * Runs login as a sequence of fragments in one container, starting with voice verification. A
 * completed voice step ends in the success screen, while a rejected verification jumps to the PIN
 * swipe fragment instead. Fragments report back through the listener callbacks, and stepIndex
 * decides what each completion does next. Both outcomes track an analytics event, open the success
 * or failure screen and finish this activity.
 */
package com.tellevia.vigodemo.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import com.tellevia.vigodemo.R;
import com.tellevia.vigodemo.SampleApplication;
import com.tellevia.vigodemo.fragment.PhrasePickerListener;
import com.tellevia.vigodemo.fragment.PinSwipeFragment;
import com.tellevia.vigodemo.fragment.PinSwipeListener;
import com.tellevia.vigodemo.fragment.VoiceFragment;
import com.tellevia.vigodemo.fragment.VoiceListener;

/**
 * Conduct the login procedure to authenticate a previously registered user.
 */
public class LoginActivity extends TopActivity implements PinSwipeListener,
		PhrasePickerListener, VoiceListener {
	private int stepIndex;

	/**
	 * Replaces whatever fragment is in the container, or adds the first one when the container is
	 * empty.
	 */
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
					.trackEvent("Login Success");
		} else {
			SampleApplication.getInstance().getTracker()
					.trackEvent("Login Fail");
		}
		Intent intent = null;
		if (success) {
			intent = new Intent(this, SuccessActivity.class);
			intent.putExtra("SUCCESS_MESSAGE", getString(R.string.succes_log));
		} else {
			intent = new Intent(this, FailActivity.class);
		}
		startActivity(intent);
		finish();
	}

	@Override
	public void onStepCompleted() {
		// Trace: onCreate calls this at 0, which shows voice and moves to 1. The next completion
		// at 1 finishes with success. A rejection sets 2, which shows the PIN fragment and leaves
		// 3, a value no case matches.
		switch (stepIndex) {
		case 0:
			VoiceFragment voiceFragment = new VoiceFragment();
			showFragment(voiceFragment);
			break;
		case 1:
			onFinished(true);
			break;
		case 2:
			PinSwipeFragment pinSwipeFragment = new PinSwipeFragment();
			showFragment(pinSwipeFragment);
			break;
		}
		stepIndex++;
	}

	@Override
	public void onVerificationRejected() {
		stepIndex = 2;
		onStepCompleted();
	}

	@Override
	public void onBackPressed() {
		startActivity(new Intent(this, ProfileActivity.class));
		finish();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login);
		SampleApplication.getInstance().getTracker()
				.trackEvent("Start Login Process");

		if (savedInstanceState == null) {
			onStepCompleted();
		}
	}
}
