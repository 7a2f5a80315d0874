/*
 * Fetches the phrase records for a category and fills the PhrasePickerFragment list with them.
 * doInBackground retries in the same way as the customer code tasks. onPostExecute sorts the
 * records into a number list and a phrase list and builds a PhraseAdapter from the two. It writes
 * the adapter and both counts back into the fragment, where the mode buttons and the Next button
 * read them. Finally it makes the first selection and attaches PhraseItemClickListener for later
 * taps.
 */
package com.tellevia.vigodemo.fragment;

import android.os.AsyncTask;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.ListView;

import com.tellevia.vigodemo.R;
import com.tellevia.vigodemo.model.Phrase;
import com.tellevia.vigodemo.net.ResponseInfo;
import com.tellevia.vigodemo.service.ParseClient;
import com.tellevia.vigodemo.ui.PhraseAdapter;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

class PhraseLoadTask extends AsyncTask<String, String, List<ResponseInfo>> {

    final PhrasePickerFragment fragment;

    PhraseLoadTask(PhrasePickerFragment fragment){
        this.fragment = fragment;
    }

    public List<ResponseInfo> searchPhraseData(String filter) {

        List<NameValuePair> params = new ArrayList<NameValuePair>();

        params.add(new BasicNameValuePair("application_name", "ViGoDemo"));
        params.add(new BasicNameValuePair("grouping_name", "PhraseData"));
        params.add(new BasicNameValuePair("property_name", "CategoryType"));
        params.add(new BasicNameValuePair("search_term", filter));
        params.add(new BasicNameValuePair("exact", "false"));

        return ParseClient.fetchConfig("Search", params);
    }

    @Override
    protected List<ResponseInfo> doInBackground(String... params) {
        // params[0] is the retry count and params[1] the category passed to loadPhrases.
        int retriesRemaining = Integer.parseInt(params[0]);

        List<ResponseInfo> results = null;
        while (results == null && retriesRemaining > 0) {
            results = searchPhraseData(params[1]);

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

        // When getView() returns null, no UI is touched and the results are dropped.
        if (fragment.getView() != null) {
            fragment.getView().findViewById(R.id.progressBarPhrasePicker).setVisibility(View.GONE);
            if (results != null && results.size() >= 1 && results.get(0).getStatusCode() == 0) {
                List<Phrase> numbers = new ArrayList<Phrase>(), phrases = new ArrayList<Phrase>();
                for (ResponseInfo resultInfo : results) {
                    // VoiceLength becomes milliseconds: "1.25" gives 1.25 * 1000 = 1250, which is
                    // the phrase duration that saveSelectedPhrases later stores as the dialogue
                    // timeout.
                    float voiceLen = Float.parseFloat(resultInfo.getValue("VoiceLength"));
                    Phrase phrase = new Phrase(resultInfo.getValue("PhraseType"),
                            resultInfo.getValue("Phrase"), resultInfo.getValue("ConfigurationID"),
                            resultInfo.getValue("Language"), resultInfo.getValue("Prompt"),
                            Math.round(voiceLen * 1000));
                    // NUMBER entries go to the number list. A phrase starting "TelleVia" goes to
                    // the front once the list is non-empty, so the last such phrase ends up first.
                    if (phrase.getType().equals("NUMBER"))
                        numbers.add(phrase);
                    else if (phrase.getText().startsWith("TelleVia") && phrases.size() > 0) {
                        phrases.add(0, phrase);
                    }
                    else
                        phrases.add(phrase);
                }

                ListView listView = (ListView) fragment.getView().findViewById(R.id.listView);
                // updateNextButtonState and saveSelectedPhrases use this adapter without a null
                // check, and setPhraseMode skips the list switch while it is still null.
                fragment.adapter = new PhraseAdapter(phrases, numbers, false);
                listView.setAdapter(fragment.adapter);
                listView.startAnimation(AnimationUtils.loadAnimation(fragment.getActivity(),
                        android.R.anim.fade_in));
                // These counts gate the mode buttons in onClick: a button does nothing when its
                // list is empty.
                fragment.numberCount = numbers.size();
                fragment.phraseCount = phrases.size();
                // The fragment starts in number mode, so with numbers present row 0 is selected
                // directly; with none, setPhraseMode(true) switches to phrases and selects the
                // first one if there is any.
                if (fragment.numberCount > 0)
                    fragment.updateNextButtonState(0);
                else
                    fragment.setPhraseMode(true);

                listView.setOnItemClickListener(
                        new PhraseItemClickListener(this));
            }
            else {
                fragment.showError(fragment.getString(R.string.no_parse_data));
            }
        }
    }
}
