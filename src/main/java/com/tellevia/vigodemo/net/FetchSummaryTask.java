/*
 * Fetches the summary of one dialogue after a caller-given delay, retrying up to five times. It
 * hands the result to the fragment's handleResponse on the UI thread, and that result is null
 * after five failed attempts.
 */
package com.tellevia.vigodemo.net;

import android.os.AsyncTask;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

class FetchSummaryTask extends AsyncTask<String, Void, ResponseInfo> {
	
	final DialogueController owner;
	private final long delay;
	private final String dialogueId;
	
	FetchSummaryTask(DialogueController owner, long delay, String dialogueId) {
		this.owner = owner;
		this.delay = delay;
		this.dialogueId = dialogueId;
	}
	public ResponseInfo requestSummary() {
        ResponseInfo responseInfo = null;
        
		// The delay sleep sits inside each attempt, so it repeats on retries: with delay 2000 and
		// five null responses, at least 10 s pass in delays alone. A negative delay makes sleep
		// throw, which the catch turns into a 1 s pause and null.
		try {
			// Wait the specified number of milliseconds
			Thread.sleep(this.delay);
			
	    	List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
	        nameValuePairs.add(new BasicNameValuePair("dialogue_id", dialogueId));
			responseInfo = RestApiClient.callWebMethod("GetDialogueSummary", nameValuePairs);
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
			response = requestSummary();
			count = count - 1;
		}
		
		return response;
    }

    protected void deliverResult(ResponseInfo responseInfo) {
        super.onPostExecute(responseInfo);
        
    	// Receives null when every attempt fails.
    	owner.fragment.handleResponse(responseInfo);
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
