/*
 * Callbacks the host activity must implement, cast in onAttach.
 */
package com.tellevia.vigodemo.fragment;

public interface VoiceListener {
    void onStepCompleted();
    void onVerificationRejected();
    void onFinished(boolean success);
}
