package com.tellevia.vigodemo.fragment;

/**
 * Host activity callbacks. onAttach throws ClassCastException when the activity does not implement
 * them.
 */
public interface VoiceListener {
    void onPhrasesSelected();
    void onDialogueDone();
    void onEntryModeChanged(boolean isTextMode);
}
