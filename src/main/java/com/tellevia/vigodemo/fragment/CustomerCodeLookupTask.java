/*
 * Looks up the saved customer code with an exact search. When exactly one record matches, it
 * copies that record's language and two-factor flag into the shared DialogueConfig. It then asks
 * PhrasePickerFragment to load the record's category, which starts PhraseLoadTask. It is started
 * by lookupCustomerCode with the retry count and the code as its two execute arguments.
 */
package com.tellevia.vigodemo.fragment;

import android.os.AsyncTask;

import com.tellevia.vigodemo.R;
import com.tellevia.vigodemo.data.DialogueHolder;
import com.tellevia.vigodemo.model.DialogueConfig;
import com.tellevia.vigodemo.net.ResponseInfo;
import com.tellevia.vigodemo.service.ParseClient;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

class CustomerCodeLookupTask extends AsyncTask<String, String, List<ResponseInfo>> {

    final PhrasePickerFragment fragment;

    CustomerCodeLookupTask(PhrasePickerFragment fragment){
        this.fragment = fragment;
    }

    public List<ResponseInfo> searchCustomerCode(String customerCode) {

        List<NameValuePair> params = new ArrayList<NameValuePair>();

        params.add(new BasicNameValuePair("application_name", "ViGoDemo"));
        params.add(new BasicNameValuePair("grouping_name", "CustomerCode"));
        params.add(new BasicNameValuePair("property_name", "CustomerCodeID"));
        params.add(new BasicNameValuePair("search_term", customerCode));
        params.add(new BasicNameValuePair("exact", "true"));

        return ParseClient.fetchConfig("Search", params);
    }

    @Override
    protected List<ResponseInfo> doInBackground(String... params) {
        // params[0] is the retry count and params[1] the code; each failed attempt is followed by
        // a one second busy wait before the count drops.
        int retriesRemaining = Integer.parseInt(params[0]);

        List<ResponseInfo> results = null;
        while (results == null && retriesRemaining > 0) {
            results = searchCustomerCode(params[1]);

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

        // Zero matches and more than one both count as failure and show the no_parse_data message.
        if (results != null && results.size() == 1 && results.get(0).getStatusCode() == 0) {

            DialogueConfig config = DialogueHolder.getConfig();
            config.setLanguage(results.get(0).getValue("SetLanguage"));
            // Boolean.parseBoolean gives true only for "true" in any letter case, so a missing or
            // other value turns two-factor off.
            config.setTwoFactorRequired(Boolean.parseBoolean(results.get(0).getValue("TFactAuthReq")));
            DialogueHolder.saveConfig(config);
            fragment.loadPhrases(results.get(0).getValue("Category"), 5);

        } else {
            fragment.showError(fragment.getString(R.string.no_parse_data));
        }
    }
}
