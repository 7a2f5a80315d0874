/*
 * Lists the stored profiles and lets the user open one, manage one through a long-press action
 * mode, start a new profile, or open the options menu. The list and its adapter are rebuilt on
 * every resume. The package-private fields are shared with the listener and action mode callback
 * classes, which read the selected profile and clear the selection.
 */
package com.tellevia.vigodemo.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.view.ActionMode;
import android.view.View;
import android.widget.ListView;

import com.tellevia.vigodemo.R;
import com.tellevia.vigodemo.SampleApplication;
import com.tellevia.vigodemo.data.DialogueHolder;
import com.tellevia.vigodemo.model.DialogueConfig;
import com.tellevia.vigodemo.ui.ProfileAdapter;

/**
 * Allows the user to select one of many potential profiles (identities).
 */
public class ProfileActivity extends TopActivity implements
		View.OnClickListener {
	/**
	 * Set by a tap or a long press and read by the action mode callback; it is null before either
	 * happens.
	 */
	DialogueConfig selectedProfile;
	ListView profileList;
	ProfileAdapter profileAdapter;
	/**
	 * Non-null only while the contextual action mode runs; the callback sets it back to null when
	 * the mode is destroyed.
	 */
	ActionMode actionMode;

	public void startProfileSelection(int pos) {
		selectedProfile = (DialogueConfig) profileAdapter.getItem(pos);
		this.actionMode = startSupportActionMode(new ProfileActionModeCallback(this));
		profileList.setSelection(pos);
		profileAdapter.toggleSelection(pos);
	}

	public void deleteProfile(DialogueConfig dialogueConfig) {
		DialogueHolder.remove(dialogueConfig);
		// With an empty claimant id no server call is made, and only the local entry is removed.
		if (dialogueConfig.getClaimantId().length() > 0) {
			deleteClaimantOnServer(dialogueConfig.getClaimantId());
		}
	}

	/**
	 * Keeps the external reference and email in a fresh local entry. Unlike delete, the server
	 * call is made even when the claimant id is empty.
	 */
	public void unenrolProfile(DialogueConfig dialogueConfig) {
		DialogueHolder.remove(dialogueConfig);
		DialogueConfig newEntry = new DialogueConfig(
				dialogueConfig.getExternalRef(),
				dialogueConfig.getEmail(), "");
		DialogueHolder.addProfile(newEntry);
		deleteClaimantOnServer(dialogueConfig.getClaimantId());
	}

	public void deleteClaimantOnServer(final String claimantId) {
		new DeleteClaimantTask(this, claimantId).execute();
	}

	public void loadProfiles() {
		profileList = (ListView) findViewById(R.id.listView);
		profileAdapter = new ProfileAdapter(this);
		profileList.setAdapter(profileAdapter);
		profileList.setOnItemLongClickListener(new ProfileLongClickListener(
				this));
		profileList.setOnItemClickListener(new ProfileItemClickListener(
				this));
	}

	@Override
	public void onBackPressed() {
		finish();
	};

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.buttonNewProfile: {
			DialogueHolder.reset();
			Intent introIntent = new Intent(this, RegistrationActivity.class);
			startActivity(introIntent);
		}
			break;
		case R.id.buttonNewSettings:
			openOptionsMenu();
			break;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_profile);
		SampleApplication.getInstance().getTracker()
				.trackScreen("Profile Management screen");

		findViewById(R.id.buttonNewProfile).setOnClickListener(this);
		findViewById(R.id.buttonNewSettings).setOnClickListener(this);
		// The action bar stays hidden until a profile action mode shows it.
		getSupportActionBar().hide();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Reloading on every resume picks up profiles that were added or changed while another
		// screen was in front.
		loadProfiles();
	}

}
