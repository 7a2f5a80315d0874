/*
 * Starts a dialogue on the server for a given phrase and the current profile. It hides the record
 * button before the background work and passes the result to the fragment's handleDialogueStart
 * afterwards. The request runs up to five times, until a non-null response arrives.
 */
package com.tellevia.vigodemo.net;

import android.os.AsyncTask;
import android.view.View;

import com.tellevia.vigodemo.R;
import com.tellevia.vigodemo.data.DialogueHolder;
import com.tellevia.vigodemo.model.DialogueConfig;
import com.tellevia.vigodemo.model.Phrase;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

class StartDialogueTask extends AsyncTask<String, Integer, ResponseInfo> {
	
	final DialogueController owner;
	private final Phrase phrase;
	
	StartDialogueTask(DialogueController owner, Phrase phrase) {
		this.owner = owner;
		this.phrase = phrase;
	}
	public ResponseInfo requestStartDialogue() {
        ResponseInfo responseInfo = null;
        
		try {
			// The profile is read from DialogueHolder on each attempt. If it is null, the
			// dereferences below throw, and the catch makes the attempt return null after a 1 s
			// pause.
			DialogueConfig dc = DialogueHolder.getConfig();
	    	List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
	    	nameValuePairs.add(new BasicNameValuePair("configuration_id", phrase.getConfigurationId()));
	    	nameValuePairs.add(new BasicNameValuePair("claimant_id", dc.getClaimantId()));
	    	// The reference is sent with a leading "#", so external ref demo goes out as "#demo".
	    	nameValuePairs.add(new BasicNameValuePair("external_ref", "#" + dc.getExternalRef()));
	    	nameValuePairs.add(new BasicNameValuePair("language", phrase.getLanguage()));

			responseInfo = RestApiClient.callWebMethod("StartDialogue", nameValuePairs);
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
    protected ResponseInfo runWithRetries(String... params) {
		ResponseInfo response = null;
		
		int count = 5;
		while ((response == null) && (count > 0)) {
			response = requestStartDialogue();
			count = count - 1;
			
		}
		
		return response;
    }

    protected void deliverResult(ResponseInfo responseInfo) {
        super.onPostExecute(responseInfo);
        
    	// Gets null when all five attempts fail, and this task does not itself make the record
    	// button visible again.
    	owner.fragment.handleDialogueStart(responseInfo);
    }

    @Override
    protected ResponseInfo doInBackground(String... params) {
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
		record.setVisibility(View.INVISIBLE);		
	}
}
