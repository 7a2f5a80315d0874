/*
 * Deletes a claimant on the server off the UI thread by calling the DeleteClaimant web method with
 * the claimant id as its only parameter. Failures are retried and then only logged, so the profile
 * screen never learns the outcome.
 */
package com.tellevia.vigodemo.activities;

import android.os.AsyncTask;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import com.tellevia.vigodemo.net.RestApiClient;
import com.tellevia.vigodemo.net.ResponseInfo;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

class DeleteClaimantTask extends AsyncTask<String, String, ResponseInfo> {
	private final String claimantId;
	final ProfileActivity activity;

	DeleteClaimantTask(ProfileActivity profileActivity, String claimantId) {
		this.activity = profileActivity;
		this.claimantId = claimantId;
	}

	@Override
	protected ResponseInfo doInBackground(String... strings) {
		ResponseInfo responseInfo = null;
		// Allows up to five tries. A try that throws yields null and waits one second, so a server
		// that keeps throwing costs about five seconds before null is returned.
		int remainingAttempts = 5;
		while (responseInfo == null && remainingAttempts > 0) {
			responseInfo = requestDelete();
			remainingAttempts--;
		}
		return responseInfo;
	}

	protected void onPostExecute(ResponseInfo responseInfo) {
		super.onPostExecute(responseInfo);
		if (responseInfo == null) {
			Log.w("Profile", "Error deleting claimant id , result null");
		} else if (responseInfo.getStatusCode() != 0) {
			Log.w("Profile",
					"Error deleting claimant id, " + responseInfo.toString());
		}
	}

	public ResponseInfo requestDelete() {
		ResponseInfo info = null;
		try {
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			params.add(new BasicNameValuePair("claimant_id", claimantId));
			info = RestApiClient.callWebMethod(
					"DeleteClaimant", params);
		} catch (Exception e) {
			try {
				Thread.sleep(1000);
			} catch (InterruptedException e1) {
				// ignore
			}
		}
		return info;
	}
}
