/*
 * The Exit button of the splash connectivity error closes the splash screen; the dialog itself
 * cannot be cancelled.
 */
package com.tellevia.vigodemo.activities;

import android.content.DialogInterface;

class SplashExitListener implements
		DialogInterface.OnClickListener {
	final SplashActivity activity;

	SplashExitListener(SplashActivity splashActivity) {
		this.activity = splashActivity;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		activity.finish();
	}
}
