/*
 * Screen where the user picks the phrase or number the dialogue will use. onActivityCreated starts
 * a chain: CustomerCodeLookupTask checks the saved customer code, then loadPhrases runs
 * PhraseLoadTask. That task fills adapter, numberCount and phraseCount. The Numbers and Phrases
 * buttons switch lists through setPhraseMode, row taps and mode switches select through
 * updateNextButtonState, and Next copies the selection into the shared DialogueConfig and tells
 * the hosting activity.
 */
package com.tellevia.vigodemo.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.tellevia.vigodemo.R;
import com.tellevia.vigodemo.SampleApplication;
import com.tellevia.vigodemo.data.DialogueHolder;
import com.tellevia.vigodemo.model.DialogueConfig;
import com.tellevia.vigodemo.model.Phrase;
import com.tellevia.vigodemo.service.AppPrefs;
import com.tellevia.vigodemo.ui.PhraseAdapter;

public class PhrasePickerFragment extends Fragment implements View.OnClickListener {

    private Button phrasesButton, numbersButton, nextButton;

    /**
     * false means the number list is shown; it starts false, and only setPhraseMode changes it.
     */
    private boolean phrasesMode;

    /**
     * Written by PhraseLoadTask; a zero count stops onClick from switching to that list.
     */
    int phraseCount, numberCount;

    PhraseAdapter adapter;

    private Phrase selection;

    private PhrasePickerListener listener;

    public void saveSelectedPhrases() {
        // The selection is dereferenced at once, so the adapter must hold a selected phrase, which
        // Next being enabled by updateNextButtonState indicates.
        selection = adapter.getSelectedPhrase();
        DialogueConfig config = DialogueHolder.getConfig();
        config.setPhraseText(selection.getText());
        config.setPhraseType(selection.getType());
        config.setConfigurationId(selection.getConfigurationId());
        config.setLanguage(selection.getLanguage());
        config.setTimeoutMs(selection.getDurationMs());
        config.setDisplayName(selection.getDisplayName());
        DialogueHolder.saveConfig(config);
        listener.onStepCompleted();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_phrase_picker, container, false);

        numbersButton = (Button) view.findViewById(R.id.buttonNumbers);
        phrasesButton = (Button) view.findViewById(R.id.buttonPhrases);
        nextButton = (Button) view.findViewById(R.id.buttonNext);

        numbersButton.setOnClickListener(this);
        phrasesButton.setOnClickListener(this);
        nextButton.setOnClickListener(this);

        ((TextView)view.findViewById(R.id.textViewUserName)).setText(DialogueHolder.getConfig().getExternalRef());

        return view;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        try {
            // The hosting activity must implement PhrasePickerListener, or attaching fails with a
            // ClassCastException.
            this.listener = (PhrasePickerListener) activity;
        }
        catch (ClassCastException cce) {
            throw new ClassCastException(
                    activity.toString() + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    public void showError(String message) {
        Toast.makeText(getActivity(), message, Toast.LENGTH_LONG).show();
        // Every error path hides the progress bar, whether the lookup failed or the device was
        // offline.
        getView().findViewById(R.id.progressBarPhrasePicker).setVisibility(View.GONE);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        SampleApplication app = SampleApplication.getInstance();
        app.getTracker().trackScreen("Phrases screen");

        // Offline, no task runs and both counts stay zero, so neither mode button does anything.
        if (app.isOnline())
            lookupCustomerCode(5);
        else
            showError(getString(R.string.error_web_service_call));
    }

    public void loadPhrases(String category, int retries) {
        // The retry count travels as text because AsyncTask takes one String array, and
        // PhraseLoadTask parses it back from params[0].
        new PhraseLoadTask(this).execute(Integer.toString(retries), category);
    }

    public void lookupCustomerCode(int retries) {
        new CustomerCodeLookupTask(this).execute(
                Integer.toString(retries), AppPrefs.getCustomerCode());
    }

    public void setPhraseMode(boolean phraseMode) {
        this.phrasesMode = phraseMode;

        // Switching always disables Next first, so a row from the previous list cannot be
        // submitted; it is enabled again only if the new list has a row to select.
        nextButton.setTextColor(getResources().getColor(R.color.grey));
        nextButton.setEnabled(false);

        phrasesButton.setBackgroundColor(getResources().getColor(phraseMode ? R.color.dark_grey
                : R.color.white));
        numbersButton.setBackgroundColor(getResources().getColor(phraseMode ? R.color.white
                : R.color.dark_grey));

        phrasesButton.setTextColor(getResources().getColor(phraseMode ? R.color.white : R.color.dark_grey));
        numbersButton.setTextColor(getResources().getColor(!phraseMode ? R.color.white : R.color.dark_grey));

        // adapter is null until PhraseLoadTask finishes, so earlier calls only recolour the
        // buttons.
        if (adapter != null) {
            adapter.switchList(phraseMode);
            adapter.notifyDataSetChanged();
            if (adapter.getCount() > 0)
                updateNextButtonState(0);
        }
    }

    public void updateNextButtonState(int position) {
        // adapter.select decides whether the position can be chosen; Next turns orange and is
        // enabled only when it returns true.
        boolean enabled = adapter.select(position);
        nextButton.setEnabled(enabled);

        nextButton.setTextColor(getResources().getColor(enabled ? R.color.orange : R.color.grey));
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {

            case R.id.buttonNext:
                saveSelectedPhrases();
                break;
            case R.id.buttonPhrases:
                // Each mode button acts only when it would change the mode and the target list has
                // entries.
                if (!phrasesMode && phraseCount > 0)
                    setPhraseMode(true);
                break;
            case R.id.buttonNumbers:
                if (phrasesMode && numberCount > 0)
                    setPhraseMode(false);
                break;
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so the fragment keeps no reference to the activity after detaching.
        listener = null;
    }
}
