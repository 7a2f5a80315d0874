/*
 * Opens registration from the introduction and finishes the introduction, so it is no longer on
 * the back stack once registration starts.
 */
package com.tellevia.vigodemo.activities;

import android.content.Intent;
import android.view.View;

class IntroductionButtonListener implements View.OnClickListener {
	final IntroductionActivity activity;

	IntroductionButtonListener(IntroductionActivity introductionActivity) {
		this.activity = introductionActivity;
	}

	@Override
	public void onClick(View v) {
		Intent introIntent = new Intent(activity, RegistrationActivity.class);
		activity.startActivity(introIntent);
		activity.finish();
	}
}
