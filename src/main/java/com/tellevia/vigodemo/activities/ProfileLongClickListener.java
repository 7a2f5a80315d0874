/*
 * A long press starts the selection action mode for that profile. Returning true consumes the
 * press, so no normal click follows it.
 */
package com.tellevia.vigodemo.activities;

import android.view.View;
import android.widget.AdapterView;

class ProfileLongClickListener implements AdapterView.OnItemLongClickListener {
	final ProfileActivity activity;

	ProfileLongClickListener(ProfileActivity profileActivity) {
		this.activity = profileActivity;
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view, int position,
			long id) {
		activity.startProfileSelection(position);
		return true;
	}
}
