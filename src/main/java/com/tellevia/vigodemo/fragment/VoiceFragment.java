/*
 * Drives one voice dialogue screen. Attaching starts the audio thread. onActivityCreated builds a
 * Phrase from the stored DialogueConfig and asks a DialogueController to start a dialogue, and
 * handleDialogueStart and handleResponse take the replies. The state field moves from STATE_IDLE
 * to STATE_RECORDING on a record click, to STATE_PROCESSING when the capture ends, and to
 * STATE_DONE on a final reply. recording, capturing, captureDeadline, audioData, volumeLevel and
 * audioRecorder are read and written both here and by AudioRecorderTask on its own thread, and
 * results go to the host activity as a VoiceListener.
 */
package com.tellevia.vigodemo.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.media.AudioRecord;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.tellevia.vigodemo.R;
import com.tellevia.vigodemo.SampleApplication;
import com.tellevia.vigodemo.model.DialogueConfig;
import com.tellevia.vigodemo.model.Phrase;
import com.tellevia.vigodemo.net.DialogueController;
import com.tellevia.vigodemo.net.ResponseInfo;
import com.tellevia.vigodemo.service.AppPrefs;
import com.tellevia.vigodemo.data.DialogueHolder;
import com.tellevia.vigodemo.ui.ProgressCircle;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class VoiceFragment extends Fragment implements View.OnClickListener {
    private VoiceListener listener;
    /**
     * Created in onActivityCreated and set to null in onDetach.
     */
    DialogueController apiClient;
    Phrase prompt;
    /**
     * Set only after a successful start reply; onPause aborts the dialogue only when this is true.
     */
    boolean dialogueReady;
    /**
     * Also saved as LAST_DIALOGUE_ID so that a later "already in progress" reply can abort it.
     */
    String dialogueId;
    /**
     * Taken from the start reply and from any later reply carrying prompt_hint; non-SENTENCE
     * prompts display it as digits and submit it in place of the language.
     */
    String promptHint;

    AudioRecord audioRecorder = null;
    /**
     * Cleared by beginRecording, filled by the audio thread at the deadline, and read by
     * SubmitTask.
     */
    byte  [] audioData = null;

    /**
     * Filled in layout order in onCreateView; updateVolumeIndicators reads indexes 0 to 4, so the
     * layout must hold at least five children.
     */
    private List<ImageView> volumeViews = new ArrayList<ImageView>();

    private TextView voiceInfoText;
    private TextView phraseText;
    private LinearLayout digitsContainer;
    private ImageView micButton;
    private ProgressCircle recordCircle;

    /**
     * Loop flag of the audio thread; clearing it in onPause or onDetach ends the thread after its
     * current read.
     */
    boolean recording;
    boolean capturing;
    /**
     * Wall-clock milliseconds, compared against System.currentTimeMillis on the audio thread.
     */
    long captureDeadline;
    /**
     * Not reset between restarts, so failures across all restarted threads share these five
     * retries.
     */
    int retriesLeft = 5;
    /**
     * Kept in 0 to 5 by the audio thread; stopRecording resets it to 0.
     */
    int volumeLevel;
    /**
     * Starts at 0, which equals STATE_IDLE.
     */
    int state;

    /**
     * The idle and processing constants are package-visible because VolumeUpdater compares state
     * against them.
     */
    final int STATE_IDLE = 0;
    private final int STATE_RECORDING = 1;
    final int STATE_PROCESSING = 2;
    private final int STATE_DONE = 3;

    public VoiceFragment() {
    }

    /**
     * A null reply counts as failure. A started dialogue shows the prompt when the request was
     * accepted and otherwise polls through tickCountdown. Success marks the profile enrolled and
     * reports the step, a rejected verification has its own callback, and every other outcome
     * finishes with false.
     */
    public void handleResponse(ResponseInfo responseObject) {
        if (responseObject != null) {
            if (responseObject.hasField("prompt_hint")) {
                promptHint = responseObject.getValue("prompt_hint");
            }

            if (responseObject.isDialogueStarted()) {
                if (responseObject.isRequestOk()) {
                    showSpeakPrompt();
                }
                else {
                    tickCountdown();
                }
            }
            else if (responseObject.isDialogueSucceeded()) {
                // The profile is marked enrolled after success, and the config is only written back
                // when it was not yet.
                if (!DialogueHolder.getConfig().isEnrolled()) {
                    DialogueConfig config = DialogueHolder.getConfig();
                    config.setEnrolled(true);
                    DialogueHolder.saveConfig(config);
                }

                state = STATE_DONE;
                listener.onStepCompleted();
            }
            else if (responseObject.isDialogueFailed()) {
                state = STATE_DONE;

                if (responseObject.isVerificationRejected()) {
                    listener.onVerificationRejected();
                }
                else {
                    listener.onFinished(false);
                }
            }
            else {
                state = STATE_DONE;
                listener.onFinished(false);
            }

            Log.d("RESPONSEOBJECT", responseObject.toString());
        }
        else {
            state = STATE_DONE;
            listener.onFinished(false);
        }
    }

    /**
     * The first tick sets countdown to 40 and fetches with 1000L; ticks at 40 down to 1 fetch with
     * 500L and decrement; the next tick, at 0, gives up. That is 41 fetches before failing, and
     * since countdown is never reset, any later tick fails at once.
     */
    private int countdown = -1;
    public void tickCountdown() {
        if (countdown < 0) {
            countdown = 40;
            apiClient.fetchSummary(dialogueId, 1000L);
        }
        else if (countdown > 0) {
            apiClient.fetchSummary(dialogueId, 500L);
            countdown--;
        }
        else {
            state = STATE_DONE;
            listener.onFinished(false);
        }
    }

    /**
     * Needs the view to exist. SENTENCE prompts show the prompt text; any other type shows the
     * hint as digits.
     */
    public void showSpeakPrompt() {
        // Returning to STATE_IDLE lets onClick start a recording again.
        state = STATE_IDLE;

        if (prompt.getType().equals("SENTENCE")) {
            phraseText.setText(String.valueOf(prompt.getText()));
            ((TextView) getView().findViewById(R.id.textViewPhraseGray)).setText(String.valueOf(prompt.getText()));
        }
        else {
            showDigits(promptHint, prompt.getLanguage());
        }

        // Clearing the animations undoes the permanent fade-outs that stopRecording starts.
        phraseText.clearAnimation();
        digitsContainer.clearAnimation();
        voiceInfoText.setText(getString(R.string.voice_info_say));
        voiceInfoText.clearAnimation();
        micButton.setImageResource(R.drawable.mic_on_3d);
        micButton.setEnabled(true);
        recordCircle.setState(0, 0);
    }

    /**
     * The deadline is the current time plus the prompt's duration; the audio thread checks it
     * after each buffer.
     */
    public void beginRecording() {
        state = STATE_RECORDING;
        audioData = null;
        captureDeadline = System.currentTimeMillis() + prompt.getDurationMs();
        capturing = true;

        voiceInfoText.startAnimation(AnimationUtils.loadAnimation(getActivity(), android.R.anim.fade_in));
        voiceInfoText.setText(getString(R.string.voice_info_recording));
        micButton.setImageResource(R.drawable.mic_off_3d);
        micButton.setEnabled(false);
        recordCircle.setState(1, prompt.getDurationMs());
    }

    /**
     * Only state and views change here; recording stays set, so the meter thread keeps running.
     */
    public void stopRecording() {
        state = STATE_PROCESSING;

        volumeLevel = 0;
        // volumeLevel is zeroed first so the indicators are drawn all off.
        updateVolumeIndicators();
        voiceInfoText.startAnimation(AnimationUtils.loadAnimation(getActivity(), R.anim.fade_out_permanent));
        phraseText.startAnimation(AnimationUtils.loadAnimation(getActivity(), R.anim.fade_out_permanent));
        digitsContainer.startAnimation(AnimationUtils.loadAnimation(getActivity(), R.anim.fade_out_permanent));
        micButton.setImageResource(0);
        recordCircle.setState(2, prompt.getDurationMs() / 2);
    }

    /**
     * Acts only when digits has exactly four characters; otherwise the digit views keep their old
     * text.
     */
    public void showDigits(String digits, String language) {
        if (digits.length() == 4) {
            Resources res = getResources();

            Context con = getActivity().getApplicationContext();

            Configuration conf = new Configuration(getResources().getConfiguration());
            conf.locale = new Locale(language);

            DisplayMetrics metrics = new DisplayMetrics();
            WindowManager wm = getActivity().getWindowManager();
            Display display = wm.getDefaultDisplay();
            display.getMetrics(metrics);

            // A Resources built with the prompt's locale reads R.array.numbers in that language.
            Resources nativeL = new Resources(con.getAssets(), metrics, conf);
            String [] array = nativeL.getStringArray(R.array.numbers);
            // Puts the shared assets back to the default configuration
            Resources defaultL = new Resources(con.getAssets(), metrics, res.getConfiguration());

            String lineWords = "";
            String lineDigits = "";

            for (int i = 0; i < 4; i++) {
                int index = Character.getNumericValue(digits.charAt(i));
                lineWords += array[index] + "\n";
                lineDigits += index + "\n";
            }

            // Drops the trailing newline left by the loop.
            lineWords = lineWords.substring(0, lineWords.length() - 1);
            lineDigits = lineDigits.substring(0, lineDigits.length() - 1);

            ((TextView) getView().findViewById(R.id.textViewDigitsText)).setText(lineWords);
            ((TextView) getView().findViewById(R.id.textViewDigits)).setText(lineDigits);
            ((TextView) getView().findViewById(R.id.textViewDigitsTextGray)).setText(lineWords);
            ((TextView) getView().findViewById(R.id.textViewDigitsGray)).setText(lineDigits);
        }
    }

    /**
     * Status code 0 means the dialogue started. An "already in progress" reply aborts the last
     * saved id and starts again, and any other reply shows a toast and finishes with false.
     */
    public void handleDialogueStart(ResponseInfo response) {
        if (response != null && response.getStatusCode() == 0) {
            getView().findViewById(R.id.buttonRecord).setVisibility(View.VISIBLE);
            dialogueReady = true;
            dialogueId = response.getValue("dialogue_id");
            promptHint = response.getValue("prompt_hint");
            SharedPreferences.Editor editor = AppPrefs.getPrefs().edit();
            editor.putString("LAST_DIALOGUE_ID", dialogueId);
            // commit writes synchronously, so the id is stored before the prompt appears.
            editor.commit();
            showSpeakPrompt();
        }
        else {
            if (response != null && response.isDialogueAlreadyInProgress()) {
                // With no saved id, the empty default is passed to the abort.
                apiClient.abortDialogue(AppPrefs.getPrefs().getString("LAST_DIALOGUE_ID", ""));
                apiClient.startDialogue(prompt);
            }
            else {
                String errorMessage = getString(R.string.error_web_service_call);

                if (response != null) {
                    // A null reply keeps the generic web-service message; otherwise the server's
                    // message is appended.
                    errorMessage = getString(R.string.error_starting_dialogue) + " " + response.getValue("message");
                }

                Toast.makeText(getActivity(), errorMessage, Toast.LENGTH_SHORT).show();
                listener.onFinished(false);
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SampleApplication.getInstance().getTracker().trackScreen("Voice screen");
    }

    /**
     * Needs the view from onCreateView and a config in DialogueHolder; the dialogue request goes
     * out as soon as the prompt is built.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        DialogueConfig config = DialogueHolder.getConfig();
        ((TextView) getView().findViewById(R.id.textViewUserName)).setText(config.getExternalRef());

        prompt = new Phrase(
                config.getPhraseType(),
                config.getPhraseText(),
                config.getConfigurationId(),
                config.getLanguage(),
                config.getDisplayName(),
                config.getTimeout()
        );

        apiClient = new DialogueController(this);
        apiClient.startDialogue(prompt);
        recordCircle.setState(2, prompt.getDurationMs());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_voice, container, false);
        // The record button's click comes back to onClick through this fragment.
        view.findViewById(R.id.buttonRecord).setOnClickListener(this);

        voiceInfoText = (TextView)view.findViewById(R.id.textViewVoiceInfo);
        phraseText = (TextView)view.findViewById(R.id.textViewPhrase);
        digitsContainer = (LinearLayout)view.findViewById(R.id.textViewDigitsContainer);
        micButton = (ImageView)view.findViewById(R.id.buttonRecord);
        recordCircle = (ProgressCircle)view.findViewById(R.id.buttonRecordCircle);

        LinearLayout volumeIndicators = (LinearLayout)view.findViewById(R.id.layoutVolumeIndicators);
        int indicatorsCount = volumeIndicators.getChildCount();

        // Indicators are collected in child order, so index 0 is the first view in the layout.
        for (int i = 0; i < indicatorsCount; i++) {
            volumeViews.add((ImageView) volumeIndicators.getChildAt(i));
        }

        return view;
    }

    /**
     * The audio thread starts here, so the volume meter runs from attach on, while samples are
     * kept only after beginRecording sets capturing.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        try {
            listener = (VoiceListener) activity;
            startAudioThread();
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.buttonRecord:
                // Clicks in any other state are ignored.
                if (state == STATE_IDLE) {
                    beginRecording();
                }

                break;
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Clearing recording ends the audio thread's loop.
        recording = false;
        listener = null;
        apiClient = null;
    }

    /**
     * One runnable is shared and posted again after every audio buffer.
     */
    Runnable volumeUpdater = new VolumeUpdater(this);

    /**
     * Each call runs a new AudioRecorderTask on a new thread; it is called from onAttach and from
     * the task's retry path.
     */
    final void startAudioThread() {
        Thread thread = new Thread(new AudioRecorderTask(this));
        thread.start();
    }

    /**
     * Called on the audio thread; SubmitTask is posted to the UI thread because it updates views.
     */
    public void onCaptureFinished() {
        getActivity().runOnUiThread(new SubmitTask(this));
    }

    /**
     * Level n lights the first n indicators for n from 0 to 4, while 5 and 6 light all five; any
     * other value leaves the images unchanged.
     */
    public void updateVolumeIndicators() {
        switch (volumeLevel) {
            case 0:
                volumeViews.get(0).setImageResource(R.drawable.green_off_3d);
                volumeViews.get(1).setImageResource(R.drawable.green_off_3d);
                volumeViews.get(2).setImageResource(R.drawable.green_off_3d);
                volumeViews.get(3).setImageResource(R.drawable.orange_off_3d);
                volumeViews.get(4).setImageResource(R.drawable.red_off_3d);
                break;
            case 1:
                volumeViews.get(0).setImageResource(R.drawable.green_on_3d);
                volumeViews.get(1).setImageResource(R.drawable.green_off_3d);
                volumeViews.get(2).setImageResource(R.drawable.green_off_3d);
                volumeViews.get(3).setImageResource(R.drawable.orange_off_3d);
                volumeViews.get(4).setImageResource(R.drawable.red_off_3d);
                break;
            case 2:
                volumeViews.get(0).setImageResource(R.drawable.green_on_3d);
                volumeViews.get(1).setImageResource(R.drawable.green_on_3d);
                volumeViews.get(2).setImageResource(R.drawable.green_off_3d);
                volumeViews.get(3).setImageResource(R.drawable.orange_off_3d);
                volumeViews.get(4).setImageResource(R.drawable.red_off_3d);
                break;
            case 3:
                volumeViews.get(0).setImageResource(R.drawable.green_on_3d);
                volumeViews.get(1).setImageResource(R.drawable.green_on_3d);
                volumeViews.get(2).setImageResource(R.drawable.green_on_3d);
                volumeViews.get(3).setImageResource(R.drawable.orange_off_3d);
                volumeViews.get(4).setImageResource(R.drawable.red_off_3d);
                break;
            case 4:
                volumeViews.get(0).setImageResource(R.drawable.green_on_3d);
                volumeViews.get(1).setImageResource(R.drawable.green_on_3d);
                volumeViews.get(2).setImageResource(R.drawable.green_on_3d);
                volumeViews.get(3).setImageResource(R.drawable.orange_on_3d);
                volumeViews.get(4).setImageResource(R.drawable.red_off_3d);
                break;
            case 5:
            case 6:
                volumeViews.get(0).setImageResource(R.drawable.green_on_3d);
                volumeViews.get(1).setImageResource(R.drawable.green_on_3d);
                volumeViews.get(2).setImageResource(R.drawable.green_on_3d);
                volumeViews.get(3).setImageResource(R.drawable.orange_on_3d);
                volumeViews.get(4).setImageResource(R.drawable.red_on_3d);
                break;
        }
    }

    /**
     * Level 5 disables the mic button and lower levels enable it, so recording cannot start while
     * input is that loud.
     */
    public void updateMicButton() {
        if (volumeLevel >= 5) {
            micButton.setImageResource(R.drawable.mic_off_3d);
            micButton.setEnabled(false);
        }
        else {
            micButton.setImageResource(R.drawable.mic_on_3d);
            micButton.setEnabled(true);
        }
    }

    /**
     * Stops the audio loop and aborts a started dialogue; unless a final reply has set STATE_DONE,
     * the host activity is finished.
     */
    @Override
    public void onPause() {
        recording = false;

        if (dialogueReady) {
            apiClient.abortDialogue(dialogueId);
        }

        super.onPause();

        if (state != STATE_DONE) {
            getActivity().finish();
        }
    }
}
