/*
 * Asks the server on a background thread to abort one dialogue by id, retrying up to five times.
 * The outcome is only logged on the UI thread, and no result reaches the fragment.
 */
package com.tellevia.vigodemo.net;

import android.os.AsyncTask;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

class AbortDialogueTask extends AsyncTask<String, Void, ResponseInfo> {
	
	final DialogueController owner;
	private final String dialogueId;
	
	AbortDialogueTask(DialogueController owner, String dialogueId) {
		this.owner = owner;
		this.dialogueId = dialogueId;
	}
	public ResponseInfo requestAbortDialogue() {
        ResponseInfo responseInfo = null;

        try {
	    	List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
	        nameValuePairs.add(new BasicNameValuePair("dialogue_id", dialogueId));
			// RestApiClient appends the credentials to this list, so the list is rebuilt on every
			// attempt rather than reused.
			responseInfo = RestApiClient.callWebMethod("AbortDialogue", nameValuePairs);
        }
        catch (Exception e) {
    		try {
				// A thrown exception pauses this attempt for one second before the retry loop
				// tries again.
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
		// Stops at the first non-null response; after five null attempts, null is passed on.
		while ((response == null) && (count > 0)) {
			response = requestAbortDialogue();
			count = count - 1;
		}
		
		return response;
    }

    protected void deliverResult(ResponseInfo responseInfo) {
        super.onPostExecute(responseInfo);
        
        if (responseInfo != null) {
	        // A non-zero status code counts as failure, and both failure paths only log a warning.
	        if (responseInfo.getStatusCode().intValue() != 0) {
	        	Log.w("DemoApp", "Could not abort dialogue " + responseInfo.toString());
	        }
        }
        else {
        	Log.w("DemoApp", "Could not abort dialogue, null response");
        }
    }

    @Override
    protected ResponseInfo doInBackground(String... params) {
        return runWithRetries(params);
    }

    @Override
    protected void onPostExecute(ResponseInfo responseInfo) {
        deliverResult(responseInfo);
    }

}
