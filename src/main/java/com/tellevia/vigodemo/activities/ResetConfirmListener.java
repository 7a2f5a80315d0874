/*
 * On confirming the reset dialog, erases the stored phrases and all app preferences, then restarts
 * the app. An alarm relaunches the splash screen shortly after the process exits.
 */
package com.tellevia.vigodemo.activities;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;

import com.tellevia.vigodemo.data.PhraseStore;
import com.tellevia.vigodemo.service.AppPrefs;

class ResetConfirmListener implements
		DialogInterface.OnClickListener {
	final TopActivity activity;

	ResetConfirmListener(TopActivity topActivity) {
		this.activity = topActivity;
	}
	
	@Override
	public void onClick(DialogInterface dialog, int which) {
		PhraseStore.clearAll(activity);
		SharedPreferences.Editor edit = AppPrefs.getPrefs()
				.edit();
		edit.clear();
		// commit writes synchronously, so the cleared preferences are stored before System.exit
		// ends the process.
		edit.commit();
		// Restart the App
		Intent intent = new Intent(activity, SplashActivity.class);
		// FLAG_CANCEL_CURRENT replaces any earlier pending intent with this request code, so
		// repeated resets schedule a single relaunch.
		int resetPendingIntentId = 123456;
		PendingIntent pendingIntent = PendingIntent.getActivity(
				activity, resetPendingIntentId,
				intent, PendingIntent.FLAG_CANCEL_CURRENT);
		AlarmManager mgr = (AlarmManager) activity
				.getSystemService(Context.ALARM_SERVICE);
		mgr.set(AlarmManager.RTC, System.currentTimeMillis() + 200,
				pendingIntent);
		// The alarm fires about 200 ms after exit and starts the app again from the cleared state.
		System.exit(0);
	}
}
