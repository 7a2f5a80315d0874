/*
 * Callback the host activity implements to learn that a phrase was chosen and saved.
 */
package com.tellevia.vigodemo.fragment;

public interface PhrasePickerListener {

    public void onStepCompleted();

}
