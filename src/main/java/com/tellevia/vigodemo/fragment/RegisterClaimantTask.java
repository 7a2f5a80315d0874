package com.tellevia.vigodemo.fragment;

import android.content.Context;
import android.os.AsyncTask;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import com.tellevia.vigodemo.R;
import com.tellevia.vigodemo.net.ResponseInfo;
import com.tellevia.vigodemo.net.RestApiClient;
import com.tellevia.vigodemo.data.DialogueHolder;
import com.tellevia.vigodemo.service.AppPrefs;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * Registers a claimant under the stored org unit. On success it writes the returned claimant_id
 * into the current profile.
 */
class RegisterClaimantTask extends AsyncTask<String, Void, ResponseInfo> {
	
	final UserDetailsFragment details;
	
	RegisterClaimantTask(UserDetailsFragment fragment) {
		details = fragment;
	}

	public ResponseInfo fetchClaimant() {
		ResponseInfo result = null;
		try {
			// take the organisation unit cached in the local preferences
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			params.add(new BasicNameValuePair("organisation_unit",
					AppPrefs.getPrefs().getString("PREFS_ORGUNIT", "")));
			result = RestApiClient.callWebMethod("RegisterClaimant", params);
		} catch (Exception e) {
			try {
				// wait 1 second
				Thread.sleep(1000);
			} catch (InterruptedException e2) {
			}
		}
		return result;
	}

	@Override
	protected ResponseInfo doInBackground(String... params) {
		ResponseInfo result = null;
		int retries = 5;
		// At most 5 calls. Any non-null response ends the loop, even one with a non-zero result
		// code.
		while (result == null && retries > 0) {
			result = fetchClaimant();
			retries--;
		}
		return result;
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		// show the progress circle and disable the button
		details.getView().findViewById(
				R.id.progressBarRegisterDetails)
				.setVisibility(View.VISIBLE);
		details.getView()
				.findViewById(R.id.buttonRegisterDetails)
				.setEnabled(false);
	}

	@Override
	protected void onPostExecute(ResponseInfo claimantInfo) {
		super.onPostExecute(claimantInfo);
		// A screen that was left or rebuilt has no view; a rebuilt one registers the profile again.
		if (details.getView() == null) {
			return;
		}
		details.getView().findViewById(
				R.id.progressBarRegisterDetails)
				.setVisibility(View.GONE);
		if (claimantInfo != null && claimantInfo.getStatusCode() == 0) {
			String claimantId = claimantInfo.getValue("claimant_id");
			// submitDetails always sets profile before starting this task.
			details.profile.setClaimantId(claimantId);
			// update the locally stored profile with claimant's ID, received from server
			DialogueHolder.saveConfig(details.profile);
			DialogueHolder.activate(details.profile);
			// hide the keyboard
			((InputMethodManager) details.getActivity()
					.getSystemService(Context.INPUT_METHOD_SERVICE))
					.hideSoftInputFromWindow(
							details.userNameField
									.getWindowToken(), 0);
			// notify listener that the registration is done
			details.listener.onRegistrationCompleted();
		} else {
			Toast.makeText(details.getActivity(),
					details.getString(R.string.error_web_service_call),
					Toast.LENGTH_SHORT).show();
			// Re-enabled so the user can retry. profile is kept, so the retry goes straight to
			// registration.
			details.getView()
					.findViewById(R.id.buttonRegisterDetails)
					.setEnabled(true);
		}
	}
}
