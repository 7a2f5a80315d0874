/*
 * Shows the text passed in the SUCCESS_MESSAGE extra and reports the screen. On continue it picks
 * the next screen from the FROM_REGISTRATION extra, then finishes, so that back never lands here.
 */
package com.tellevia.vigodemo.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.tellevia.vigodemo.R;
import com.tellevia.vigodemo.SampleApplication;

/**
 * Shows a successful registration or login. After registration it leads on to the login through
 * the splash screen, after a login back to the profiles.
 */
public class SuccessActivity extends TopActivity implements View.OnClickListener {

	@Override
	public void onClick(View view) {
		// A missing extra counts as false, so a caller that sets nothing is treated as a login and
		// is sent to the profiles.
		if (getIntent().getBooleanExtra("FROM_REGISTRATION", false)) {
			startActivity(new Intent(this, SplashActivity.class));
		} else {
			startActivity(new Intent(this, ProfileActivity.class));
		}
		finish();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_success);
		SampleApplication.getInstance().getTracker().trackScreen("Success screen");
		((TextView) findViewById(R.id.textViewMessage)).setText(getIntent()
				.getStringExtra("SUCCESS_MESSAGE"));
		findViewById(R.id.buttonContinue).setOnClickListener(this);
	}
}
