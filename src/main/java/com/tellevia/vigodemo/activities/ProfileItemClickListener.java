/*
 * A tap makes the chosen profile the active one and hands over to the splash screen, and the
 * profile list finishes.
 */
package com.tellevia.vigodemo.activities;

import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;

import com.tellevia.vigodemo.data.DialogueHolder;
import com.tellevia.vigodemo.model.DialogueConfig;

class ProfileItemClickListener implements AdapterView.OnItemClickListener {
	final ProfileActivity activity;

	ProfileItemClickListener(ProfileActivity profileActivity) {
		this.activity = profileActivity;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		activity.selectedProfile = (DialogueConfig) activity.profileAdapter
				.getItem(position);
		// Activation has to happen before the splash starts, because the splash reads the active
		// profile when it is created.
		DialogueHolder.activate(activity.selectedProfile);

		Intent splashIntent = new Intent(activity, SplashActivity.class);
		activity.startActivity(splashIntent);
		activity.finish();
	}
}
