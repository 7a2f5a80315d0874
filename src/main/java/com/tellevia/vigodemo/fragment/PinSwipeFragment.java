/*
 * Lets the user register a credential, a PIN or a swipe pattern, or enter the registered one to
 * have it checked. onCreate reads the saved PIN into storedPin, and a null value puts the fragment
 * into registering mode before onCreateView builds the layout. PIN input comes through
 * PinTextWatcher and the Continue button into validateEnteredPin. Pattern input comes from
 * PatternLayout through onPatternEntered. Both paths end in processEntry, which compares
 * enteredPin with storedPin and reports the outcome through PinSwipeListener.onFinished.
 */
package com.tellevia.vigodemo.fragment;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.tellevia.vigodemo.R;
import com.tellevia.vigodemo.SampleApplication;
import com.tellevia.vigodemo.data.DialogueHolder;
import com.tellevia.vigodemo.model.DialogueConfig;
import com.tellevia.vigodemo.ui.PatternLayout;

public class PinSwipeFragment extends Fragment implements View.OnClickListener {

    String enteredPin = "";

    private PinSwipeListener listener;

    // One watcher for both PIN fields, taken off before each setup adds it again.
    private final PinTextWatcher pinWatcher = new PinTextWatcher(this);

    /**
     * True when no PIN was saved in the config at onCreate; nothing changes it afterwards.
     */
    private boolean registering;

    // 1 = PIN, 0 = swipe pattern
    private int credentialType;

    /**
     * While registering it holds the first of two entries, null meaning none yet; while checking
     * it holds the saved credential from the config.
     */
    String storedPin;

    private Button pinButton, swipeButton;

    /**
     * Assigned by setupPinLayout; PinTextWatcher reads both fields to decide when to move focus
     * and validate.
     */
    EditText pinEditText, confirmEditText;

    /**
     * Resets the pattern prompt and, while registering, the stored pattern.
     *
     * @param view Main screen view
     */
    public void resetPatternEntry(View view) {

        // Only during registration is the stored value a half-finished first entry; while checking
        // it is the saved credential and has to stay.
        if (registering)
            storedPin = null;
        ((TextView) view.findViewById(R.id.textViewRegisterPattern)).setText(getString(R.string.set_pattern));
    }

    /**
     * Stores and processes an entered pattern, displays a Toast otherwise.
     *
     * @param pattern the entered pattern, or null
     */
    public void onPatternEntered(String pattern) {
        if (pattern == null) {
            // A failed entry after the first pattern of a registration discards that first pattern
            // so the user starts over; otherwise only the pattern_short message is shown.
            if (registering && storedPin != null) {
                Toast.makeText(getActivity(), getResources().getString(R.string.pattern_incorrect), Toast.LENGTH_SHORT).show();
                resetPatternEntry(getView());
            }
            else
                Toast.makeText(getActivity(), getResources().getString(R.string.pattern_short), Toast.LENGTH_SHORT).show();
        }
        else {
            enteredPin = pattern;
            processEntry();
        }
    }

    /**
     * Compares the entered PIN or pattern with the stored one and reports the result to the listener.
     */
    public void processEntry() {
        // Example, pattern registration: the first pattern finds storedPin null, is kept, and the
        // prompt asks for confirmation; the second is compared. PIN registration usually arrives
        // with storedPin already set by validateEnteredPin, so it goes straight to the comparison.
        if (storedPin == null) {
            storedPin = enteredPin;

            if (registering && credentialType == 0) {
                    ((TextView) getView().findViewById(R.id.textViewRegisterPattern)).setText(
                            getString(R.string.confirm_pattern));
            }
        }
        else {
            if (enteredPin.equals(storedPin)) {
                // Registration saves the PIN and credentialType in the config, while a successful
                // check starts the AdaptClaimant call in the background; both then report success.
                if (registering) {
                    DialogueConfig config = DialogueHolder.getConfig();
                    config.setPin(enteredPin);
                    config.setCredentialType(credentialType);
                    DialogueHolder.saveConfig(config);
                } else {
                    adaptClaimant();
                }
                listener.onFinished(true);
            } else if (registering) {
                storedPin = null;
                Toast.makeText(getActivity(), getString(credentialType == 1
                        ? R.string.pin_not_match : R.string.pattern_incorrect), Toast.LENGTH_SHORT).show();
                if (credentialType == 0)
                    resetPatternEntry(getView());
            }
            else
                listener.onFinished(false);
        }
    }

    public void focusEditTextDelayed(final int id) {
        // The focus change is posted 100 ms later on a Handler bound to the calling thread, and
        // the view is looked up only when it runs.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                EditText editText = (EditText) getView().findViewById(id);
                editText.requestFocus();
                editText.selectAll();
            }
        }, 100);
    }

    public void validateEnteredPin() {
        Log.d("VALIDATE", "VALIDATE");

        boolean errorDetected = false;

        // Any non-empty PIN passes here; the four-character rule applies only to PinTextWatcher's
        // automatic validation.
        enteredPin = pinEditText.getText().toString();

        if (enteredPin.length() == 0) {
            errorDetected = true;
            Toast.makeText(getActivity(), getString(R.string.introduce_pin), Toast.LENGTH_SHORT).show();
        }

        // The confirmation row is visible only while registering, since onCreateView hides it
        // otherwise; a matching pair sets storedPin, so processEntry compares the PIN with itself
        // and saves it in one call.
        if (getView().findViewById(R.id.linearLayoutConfirmation).getVisibility() == View.VISIBLE) {
            String pinConfirmation = confirmEditText.getText().toString();

            if (!enteredPin.equals(pinConfirmation)) {
                errorDetected = true;
                Toast.makeText(getActivity(), getString(R.string.pin_not_match), Toast.LENGTH_SHORT).show();
            }
            else
                storedPin = enteredPin;

        }

        if (!errorDetected)
            processEntry();
        else {
            // On any error both fields are cleared and the PIN field refocused, so the user enters
            // both again.
            setupPinLayout(getView());
        }
    }

    public void adaptClaimant() {
        // Runs with no execute arguments; the task reads the dialogue and claimant ids itself.
        new AdaptClaimantTask(this).execute();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_pin_or_swipe, container, false);

        DialogueConfig config = DialogueHolder.getConfig();
        credentialType = config.getCredentialType();
        if (credentialType == 1)
            setupPinLayout(view);
        else
            setupSwipeLayout(view);

        // The PIN and swipe buttons are wired only while registering, so pinButton and swipeButton
        // stay null when checking and switchEntryMode must not be reached then.
        if (registering) {
            view.findViewById(R.id.textViewUserName).setVisibility(View.GONE);

            pinButton = (Button) view.findViewById(R.id.buttonPIN);
            swipeButton = (Button) view.findViewById(R.id.buttonSwipe);
            pinButton.setOnClickListener(this);
            swipeButton.setOnClickListener(this);

        } else {
            view.findViewById(R.id.linearLayoutRegistration).setVisibility(View.GONE);
            view.findViewById(R.id.linearLayoutConfirmation).setVisibility(View.GONE);
            view.findViewById(R.id.textViewRegisterPattern).setVisibility(View.GONE);

            ((TextView) view.findViewById(R.id.textViewUserName)).setText(config.getExternalRef());

        }

        return view;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        try {
            this.listener = (PinSwipeListener) activity;
        }
        catch (ClassCastException cce) {
            throw new ClassCastException(
                    activity.toString() + " must implement OnFragmentInteractionListener");
        }

    }

    public void setupPinLayout(View view) {

        focusEditTextDelayed(R.id.editTextPIN);
        view.findViewById(R.id.layoutPIN).setVisibility(View.VISIBLE);
        view.findViewById(R.id.layoutSwipe).setVisibility(View.GONE);

        confirmEditText = ((EditText) view.findViewById(R.id.editTextPINConfirmation));
        confirmEditText.setText("");
        pinEditText = ((EditText) view.findViewById(R.id.editTextPIN));
        pinEditText.setText("");

        // Removing before adding keeps one registration per field when setup runs again after an
        // error or mode switch; a second add would run afterTextChanged twice per edit.
        pinEditText.removeTextChangedListener(pinWatcher);
        confirmEditText.removeTextChangedListener(pinWatcher);
        pinEditText.addTextChangedListener(pinWatcher);
        confirmEditText.addTextChangedListener(pinWatcher);

        view.findViewById(R.id.buttonPINContinue).setOnClickListener(this);

    }

    public void switchEntryMode(boolean pinMode) {

        // Only the field changes here; the config keeps the old type until a matching registration
        // saves it.
        credentialType = pinMode ? 1 : 0;
        pinButton.setBackgroundColor(getResources().getColor(pinMode ? R.color.dark_grey
                : R.color.white));
        swipeButton.setBackgroundColor(getResources().getColor(pinMode ? R.color.white
                : R.color.dark_grey));

        pinButton.setTextColor(getResources().getColor(pinMode ? R.color.white : R.color.dark_grey));
        swipeButton.setTextColor(getResources().getColor(!pinMode ? R.color.white : R.color.dark_grey));

        // The setup call below sets both layouts' visibility again, so its settings are the ones
        // that last.
        getView().findViewById(R.id.layoutPIN).setVisibility(
                pinMode ? View.VISIBLE : View.GONE);
        getView().findViewById(R.id.layoutSwipe).setVisibility(
                !pinMode ? View.GONE : View.VISIBLE);

        if (pinMode)
            setupPinLayout(getView());
        else
            setupSwipeLayout(getView());

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        SampleApplication app = SampleApplication.getInstance();
        app.getTracker().trackScreen("Swipe or PIN screen");

        // Has to run before onCreateView, which reads registering to choose between the
        // registration and check layouts.
        storedPin = DialogueHolder.getConfig().getPin();
        registering = storedPin == null;

    }

    public void setupSwipeLayout(View view) {

        // Resetting here clears a half-entered registration pattern, so switching modes discards a
        // first entry.
        resetPatternEntry(view);
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(
                Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        view.findViewById(R.id.layoutPIN).setVisibility(View.GONE);
        view.findViewById(R.id.layoutSwipe).setVisibility(View.VISIBLE);
        ((PatternLayout) view.findViewById(R.id.layoutSwipeTiles)).setFragmentReference(this);

    }

    @Override
    public void onClick(View v) {

        switch (v.getId()) {

            case R.id.buttonSwipe:
                switchEntryMode(false);
                break;
            case R.id.buttonPIN:
                switchEntryMode(true);
                break;
            case R.id.buttonPINContinue:
                validateEnteredPin();
                break;
        }

    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }
}
