/*
 * Drives the contextual action mode started by a long press on a profile. The menu is built from
 * the selected profile's enrollment state, and a chosen item deletes, unenrols or activates that
 * profile. The list is then reloaded and the mode ended. Ending the mode clears the activity's
 * action mode reference and the list selection, and hides the action bar again.
 */
package com.tellevia.vigodemo.activities;

import android.support.v7.view.ActionMode;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import com.tellevia.vigodemo.R;
import com.tellevia.vigodemo.data.DialogueHolder;

class ProfileActionModeCallback implements ActionMode.Callback {
	final ProfileActivity activity;

	ProfileActionModeCallback(ProfileActivity profileActivity) {
		this.activity = profileActivity;
	}

	@Override
	public boolean onPrepareActionMode(ActionMode actionMode, Menu menu) {
		// Enrolled profiles get the full action menu; the others get the unenrolled menu.
		menu.clear();
		MenuInflater inflater = activity.getMenuInflater();
		if (activity.selectedProfile.isEnrolled()) {
			inflater.inflate(R.menu.profile_activity_actions, menu);
		} else {
			inflater.inflate(R.menu.profile_activity_actions_unenrolled, menu);
		}
		// The action bar is hidden by default in these activities, so it is shown while the mode
		// is active.
		activity.getSupportActionBar().show();
		return false;
	}

	@Override
	public boolean onCreateActionMode(ActionMode actionMode, Menu menu) {
		return true;
	}

	@Override
	public boolean onActionItemClicked(ActionMode actionMode, MenuItem item) {
		switch (item.getItemId()) {
		case R.id.action_delete:
			activity.deleteProfile(activity.selectedProfile);
			break;
		case R.id.action_unenrol:
			activity.unenrolProfile(activity.selectedProfile);
			break;
		case R.id.action_active:
			DialogueHolder.activate(activity.selectedProfile);
			break;
		}
		// Runs after every clicked item, including ids that match no case.
		activity.profileAdapter.loadProfiles();
		activity.actionMode.finish();
		return true;
	}

	@Override
	public void onDestroyActionMode(ActionMode actionMode) {
		activity.actionMode = null;
		activity.getSupportActionBar().hide();
		activity.profileList.clearChoices();
		activity.profileAdapter.clearSelection();
	}
}
