/*
 * Shows the fail layout, reports the screen to the tracker and wires the continue button to this
 * activity.
 */
package com.tellevia.vigodemo.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.tellevia.vigodemo.R;
import com.tellevia.vigodemo.SampleApplication;

/**
 * Shows a failed registration or login and leads back through the splash screen to try again.
 */
public class FailActivity extends TopActivity implements View.OnClickListener {

	@Override
	public void onClick(View view) {
		// Starts over at the splash screen; finishing removes this screen, so going back does not
		// return to it.
		startActivity(new Intent(this, SplashActivity.class));
		finish();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_fail);
		SampleApplication.getInstance().getTracker().trackScreen("Fail screen");
		findViewById(R.id.buttonContinue).setOnClickListener(this);
	}
}
