package com.tellevia.vigodemo.fragment;

import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.view.View;
import android.widget.Toast;

import com.tellevia.vigodemo.R;
import com.tellevia.vigodemo.net.ResponseInfo;
import com.tellevia.vigodemo.service.AppPrefs;
import com.tellevia.vigodemo.service.ParseClient;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * Fetches connection settings from ParseClient off the UI thread. It saves them to preferences,
 * where RegisterClaimantTask reads the org unit.
 */
class UserInfoLoadTask extends AsyncTask<String, Void, List<ResponseInfo>> {

	final UserDetailsFragment details;

	UserInfoLoadTask(UserDetailsFragment fragment) {
		details = fragment;
	}

	/**
	 * Fetch credentials from the cloud service
	 * 
	 * @return result of retrieval
	 */
	public List<ResponseInfo> requestUserInfo() {
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("application_name",
				"ViGoDemo"));
		params.add(new BasicNameValuePair("grouping_name", "UserInfo"));
		return ParseClient.fetchConfig("List", params);
	}

	@Override
	protected List<ResponseInfo> doInBackground(String... retriesList) {
		List<ResponseInfo> result = null;
		// A count of zero or less skips the loop and returns null, which onPostExecute reports as
		// missing data.
		int retries = Integer.parseInt(retriesList[0]);
		while (result == null && retries > 0) {
			result = requestUserInfo();
			if (result != null) {
				break;
			}
			// wait 1 second
			long waitStarting = System.currentTimeMillis();
			// Spins on this background thread until 1000 ms have passed since the failed attempt.
			while (System.currentTimeMillis() < waitStarting + 1000) {
			}
			retries--;
		}
		return result;
	}

	@Override
	protected void onPostExecute(List<ResponseInfo> result) {
		super.onPostExecute(result);
		// A screen that was left or rebuilt has no view; a rebuilt one loads the credentials itself.
		if (details.getView() == null) {
			return;
		}
		// Only exactly one entry with result code 0 is accepted. Anything else shows a toast,
		// leaves credentialsLoaded false and ends a pending submit, so that it can be made again.
		if (result != null && result.size() == 1
				&& result.get(0).getStatusCode() == 0) {
			// save user info parameters into the local preferences storage
			SharedPreferences.Editor editor = AppPrefs.getPrefs().edit();
			editor.putString("PREFS_USERNAME", result.get(0).getValue("UserName"));
			editor.putString("PREFS_PASSWORD", result.get(0).getValue("Password"));
			editor.putString("PREFS_ORGUNIT", result.get(0).getValue("OrgUnitID"));
			editor.putString("PREFS_REST_URL", result.get(0).getValue("URL"));
			editor.commit();
			details.credentialsLoaded = true;
			// if the register button was hit before the credentials are loaded, get back and submit
			if (details.getView().findViewById(R.id.progressBarRegisterDetails)
					.getVisibility() == View.VISIBLE) {
				details.submitDetails();
			}
		} else {
			Toast.makeText(details.getActivity(),
					details.getString(R.string.no_parse_data),
					Toast.LENGTH_LONG).show();
			details.getView().findViewById(R.id.progressBarRegisterDetails)
					.setVisibility(View.GONE);
			details.getView().findViewById(R.id.buttonRegisterDetails)
					.setEnabled(true);
		}
	}

}
