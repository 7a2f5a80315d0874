/*
 * Sends an AdaptClaimant web call pairing the last dialogue id kept in shared preferences with the
 * claimant id of the current DialogueConfig. doInBackground tries requestAdaptClaimant up to five
 * times and returns the first non-null response. onPostExecute only logs a warning when all
 * attempts gave null, and the execute arguments are not read.
 */
package com.tellevia.vigodemo.fragment;

import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.util.Log;

import com.tellevia.vigodemo.data.DialogueHolder;
import com.tellevia.vigodemo.model.DialogueConfig;
import com.tellevia.vigodemo.net.ResponseInfo;
import com.tellevia.vigodemo.net.RestApiClient;
import com.tellevia.vigodemo.service.AppPrefs;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

class AdaptClaimantTask extends AsyncTask<String, String, ResponseInfo> {

    final PinSwipeFragment fragment;

    AdaptClaimantTask(PinSwipeFragment fragment) {
        this.fragment = fragment;
    }

    public ResponseInfo requestAdaptClaimant() {

        // Any exception from the preferences, the config or the web call is caught; the method
        // then sleeps one second and returns null, which doInBackground counts as a failed
        // attempt.
        ResponseInfo result = null;
        try {
            List<NameValuePair> params = new ArrayList<NameValuePair>();
            SharedPreferences apSharedPref = AppPrefs.getPrefs();
            String dialogueId = apSharedPref.getString("LAST_DIALOGUE_ID", null);

            params.add(new BasicNameValuePair("dialogue_id", dialogueId));
            DialogueConfig config = DialogueHolder.getConfig();
            params.add(new BasicNameValuePair("claimant_id", config.getClaimantId()));
            result = RestApiClient.callWebMethod("AdaptClaimant", params);

        } catch (Exception e) {
            try {
                Thread.sleep(1000);
            } catch (InterruptedException ie) {
            }
        }

        return result;
    }

    @Override
    protected ResponseInfo doInBackground(String... params) {

        int retriesRemaining = 5;
        while (retriesRemaining > 0) {
            ResponseInfo adaptResponse = requestAdaptClaimant();

            // A null that comes without an exception skips the one second pause, so the next
            // attempt starts at once.
            if (adaptResponse != null)
                return adaptResponse;
            retriesRemaining--;
        }
        return null;
    }

    @Override
    protected void onPostExecute(ResponseInfo adaptResponse) {
        super.onPostExecute(adaptResponse);

        if (adaptResponse == null)
            Log.w("Profile", "Error adapting claimant id " + ", result null");
    }
}
