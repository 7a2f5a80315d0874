/*
 * Uploads one recorded utterance with its prompt text for a dialogue, retrying up to five times
 * until one attempt yields a non-null response. The record button stays disabled from before the
 * first attempt until the final result. That result then goes to the fragment's handleResponse.
 */
package com.tellevia.vigodemo.net;

import android.os.AsyncTask;
import android.view.View;

import com.tellevia.vigodemo.R;

class SubmitPhraseTask extends AsyncTask<Integer, Integer, ResponseInfo> {
	
	final DialogueController owner;
	private final String dialogueId;
	private final String prompt;
	private final byte[] audio;
	/**
	 * The field name also names the uploaded file, giving utterance.wav.
	 */
	String audioFieldName = "utterance";
	String audioFormat = "ALaw";
	String audioContentType = "audio/x-wave";
	
	SubmitPhraseTask(DialogueController owner, String dialogueId, String prompt, byte[] audio) {
		this.owner = owner;
		this.dialogueId = dialogueId;
		this.prompt = prompt;
		this.audio = audio;
	}

	public ResponseInfo requestSubmitPhrase() {
		ResponseInfo responseInfo = null;
        
		try {
	        responseInfo = RestApiClient.uploadPhrase(
	        		"SubmitPhrase",
	        		dialogueId, 
	        		prompt, 
	        		audioFormat,
	        		audioFieldName, 
	        		audio, 
	        		audioContentType);
        }
        catch (Exception e) {
    		try {
				Thread.sleep(1000);
			} 
    		catch (InterruptedException e1) {
    		}
        }
	
		return responseInfo;
	}	
    protected ResponseInfo runWithRetries(Integer... params) {
		ResponseInfo response = null;
		
		int count = 5;
		// Each attempt uploads the whole audio array again, since RestApiClient wraps it in a
		// fresh stream per call.
		while ((response == null) && (count > 0)) {
			response = requestSubmitPhrase();
			count = count - 1;
		}
		
		return response;
    }

    protected void deliverResult(ResponseInfo responseInfo) {
        super.onPostExecute(responseInfo);
        View view = owner.fragment.getView();
		View record = view.findViewById(R.id.buttonRecord);
		// Re-enabled before the response is handled, whether or not the response is null.
		record.setEnabled(true);
        
		owner.fragment.handleResponse(responseInfo);
    }

    @Override
    protected ResponseInfo doInBackground(Integer... params) {
        return runWithRetries(params);
    }

    @Override
    protected void onPostExecute(ResponseInfo responseInfo) {
        deliverResult(responseInfo);
    }

	@Override
	protected void onPreExecute() {
	    super.onPreExecute();
		View view = owner.fragment.getView();
		View record = view.findViewById(R.id.buttonRecord);
		// Runs on the UI thread before doInBackground, so the button cannot be pressed while
		// attempts run.
		record.setEnabled(false);		
	}

}
