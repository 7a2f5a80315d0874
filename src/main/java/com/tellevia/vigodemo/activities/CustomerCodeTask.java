/*
 * Checks a typed customer code against the customer code list fetched from the config service, off
 * the main thread. The caller passes the retry count as the first execute argument. doInBackground
 * calls requestCustomerCodes until one returns non-null or the retries run out. onPostExecute then
 * runs on the UI thread with the dialog and activity given to the constructor. It either dismisses
 * the dialog and saves the code in AppPrefs, or shows an error.
 */
package com.tellevia.vigodemo.activities;

import android.app.Dialog;
import android.os.AsyncTask;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.tellevia.vigodemo.R;
import com.tellevia.vigodemo.net.ResponseInfo;
import com.tellevia.vigodemo.service.AppPrefs;
import com.tellevia.vigodemo.service.ParseClient;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

class CustomerCodeTask extends AsyncTask<String, String, List<ResponseInfo>> {

    private final Dialog dialog;

    private final String customerCode;

    CustomerCodeTask(TopActivity activity, String input, Dialog dialog) {
        this.activity = activity;
        this.customerCode = input;
        this.dialog = dialog;
    }

    final TopActivity activity;

    /**
     * Fetches every entry of the CustomerCode grouping rather than searching for one code, so the
     * match is made on the device in onPostExecute; a null return counts as a failed attempt.
     */
    public List<ResponseInfo> requestCustomerCodes() {
        List<NameValuePair> params = new ArrayList<NameValuePair>();

        params.add(new BasicNameValuePair("application_name", "ViGoDemo"));
        params.add(new BasicNameValuePair("grouping_name", "CustomerCode"));

        return ParseClient.fetchConfig("List", params);
    }

    @Override
    protected List<ResponseInfo> doInBackground(String... params) {
        // Example: execute("3") makes at most three requests, and each failure, including the
        // last, is followed by a one second busy wait, so three failures take about three seconds
        // before null is returned; a count of zero or less returns null without any request.
        int retriesRemaining = Integer.parseInt(params[0]);

        List<ResponseInfo> results = null;
        while (results == null && retriesRemaining > 0) {
            results = requestCustomerCodes();

            if (results != null)
                return results;
            long endTime = System.currentTimeMillis() + 1 * 1000;
            while (System.currentTimeMillis() < endTime) {
            }
            retriesRemaining--;
        }
        return results;
    }


    @Override
    protected void onPostExecute(List<ResponseInfo> results) {
        super.onPostExecute(results);

        // Only the first entry's status code is checked; a null or empty list goes to the toast
        // branch.
        if (results != null && results.size() >= 1 && results.get(0).getStatusCode() == 0) {
            boolean found = false;
            // Every entry is compared, so duplicates do no harm; the match is exact and
            // case-sensitive.
            for (ResponseInfo resultInfo : results) {
                String customerCodeId = resultInfo.getValue("CustomerCodeID");
                if(customerCodeId.equals(this.customerCode)){
                    found = true;
                }
            }
            if (found) {
                dialog.dismiss();
                AppPrefs.setCustomerCode(this.customerCode);
            }else{
                dialog.findViewById(R.id.progressBarCustomerCode).setVisibility(View.INVISIBLE);
                dialog.findViewById(R.id.textViewResultCustomerCode).setVisibility(View.VISIBLE);
                ((TextView)dialog.findViewById(R.id.textViewResultCustomerCode)).setText(R.string.wrong_code);
            }

        } else {
            // Here the dialog stays open and only its progress bar is hidden.
            Toast.makeText(activity, activity.getString(R.string.error_retrieving_code), Toast.LENGTH_LONG).show();
            dialog.findViewById(R.id.progressBarCustomerCode).setVisibility(View.INVISIBLE);
        }

    }
}
