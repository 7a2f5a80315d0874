/*
 * Runs on the UI thread once a capture ends. It moves the screen into processing and sends the
 * captured audioData with the dialogue id through the fragment's DialogueController.
 */
package com.tellevia.vigodemo.fragment;

import com.tellevia.vigodemo.SampleApplication;

class SubmitTask implements Runnable {
    final VoiceFragment fragment;

    SubmitTask(VoiceFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void run() {
        // stopRecording only changes state and views; the audio thread keeps reading because
        // recording stays true.
        fragment.stopRecording();
        SampleApplication.getInstance().getTracker().trackEvent("SubmitPhrase API Call");

        // SENTENCE prompts send the prompt's language as the second argument; any other type sends
        // the prompt hint instead.
        if (fragment.prompt.getType().equals("SENTENCE")) {
            fragment.apiClient.submitPhrase(
                    fragment.dialogueId,
                    fragment.prompt.getLanguage(),
                    fragment.audioData
            );
        }
        else {
            fragment.apiClient.submitPhrase(
                    fragment.dialogueId,
                    fragment.promptHint,
                    fragment.audioData
            );
        }
    }
}
