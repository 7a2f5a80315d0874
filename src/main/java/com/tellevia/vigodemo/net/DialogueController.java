package com.tellevia.vigodemo.net;

import com.tellevia.vigodemo.fragment.VoiceFragment;
import com.tellevia.vigodemo.model.Phrase;

/**
 * Each call starts a new AsyncTask, and results come back on the UI thread to the fragment held in
 * fragment.
 */
public class DialogueController {
	
	// The fragment that receives the task results.
	VoiceFragment fragment;
	
	public void startDialogue(Phrase phrase) {
		new StartDialogueTask(this, phrase).execute();
	}
	
	public void abortDialogue(String dialogueId) {
		new AbortDialogueTask(this, dialogueId).execute();
	}
	
	/**
	 * delay is in milliseconds and is slept on the background thread before each request.
	 */
	public void fetchSummary(String dialogueId, long delay) {
		new FetchSummaryTask(this, delay, dialogueId).execute();
	}
	
	public void submitPhrase(String dialogueId, String phrase, byte[] audio) {
	    new SubmitPhraseTask(this, dialogueId, phrase, audio).execute();
	}
	
	// Constructor
	public DialogueController(VoiceFragment fragment) {
		this.fragment = fragment;
	}

}
