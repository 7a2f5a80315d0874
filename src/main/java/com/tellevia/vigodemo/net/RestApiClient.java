/*
 * Sends one POST per call to a URL built from the stored REST base URL, the method name and
 * ".ashx", authenticating with the stored username and password. It parses the XML reply into a
 * ResponseInfo. callWebMethod sends form fields, while uploadPhrase sends a multipart body with an
 * audio part. Each call creates its own PinnedHttpClient and shuts its connection manager down at
 * the end. Any failure inside the request is logged and becomes a null return, which the task
 * retry loops treat as a failed attempt.
 */
package com.tellevia.vigodemo.net;

import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.InputStreamBody;
import org.apache.http.entity.mime.content.StringBody;

import android.content.SharedPreferences;
import android.util.Log;

import com.tellevia.vigodemo.service.AppPrefs;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.util.List;

import javax.xml.parsers.SAXParserFactory;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.util.EntityUtils;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

public class RestApiClient {
	
	// Calls a REST API method with form parameters
	public static ResponseInfo callWebMethod(String methodName, List nameValuePairs) {
        // Stays null unless a reply body arrives and parses, so both an exception and an empty
        // response return null.
        ResponseInfo responseInfo = null;
        BasicHttpParams params = new BasicHttpParams();
    	// Set timeouts to 10s
    	HttpConnectionParams.setConnectionTimeout(params, 10000);
    	// Connecting and waiting for data each give up after 10000 ms, ending the attempt with a
    	// logged exception.
    	HttpConnectionParams.setSoTimeout(params, 10000);
    	// Create the HTTP client
        PinnedHttpClient httpClient = new PinnedHttpClient(params);
		SharedPreferences prefs = AppPrefs.getPrefs();

		try {
			// Disables the Expect: 100-continue handshake, so the body goes out with the headers
			// without waiting for an interim reply.
			HttpProtocolParams.setUseExpectContinue(httpClient.getParams(), false);
			
        	// Provide username and password credentials for HTTP authentication
        	httpClient.getCredentialsProvider().setCredentials(
        			new AuthScope("api.demo.example", 443),
                    new UsernamePasswordCredentials(prefs.getString("PREFS_USERNAME", null), 
                    		prefs.getString("PREFS_PASSWORD", null)));

	    	// The method name is appended straight to the stored base URL, so StartDialogue posts
	    	// to that base followed by StartDialogue.ashx.
	    	HttpPost httpPost = new HttpPost(prefs.getString("PREFS_REST_URL", null) + methodName + ".ashx");
	
	    	// Appends to the caller's list, so passing the same list twice would send the
	    	// credentials twice; the tasks build a new list for each attempt.
	    	nameValuePairs.add(new BasicNameValuePair("username", prefs.getString("PREFS_USERNAME", null)));
	    	nameValuePairs.add(new BasicNameValuePair("password", prefs.getString("PREFS_PASSWORD", null)));
	        httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
	        	
	    	// The regex cuts everything from ", password=" to the closing bracket, so
	    	// [dialogue_id=7, username=u, password=p] is logged as [dialogue_id=7, username=u,
	    	// password=...].
	    	Log.i("RestApiClient", "Call to " + prefs.getString("PREFS_REST_URL", null) + methodName + ".ashx with params " +
	    			nameValuePairs.toString().replaceFirst(", password=.*]", ", password=...]"));
	        HttpResponse response = httpClient.execute(httpPost);
	        HttpEntity entity = response.getEntity();
	
	        if(entity != null) {
	            String xml = EntityUtils.toString(entity);
	            entity.consumeContent();
	    	    XMLReader xr = SAXParserFactory.newInstance().newSAXParser().getXMLReader();
	    	    ResponseInfoParser handler = new ResponseInfoParser();
	    	    xr.setContentHandler(handler);
	    	    
	    	    Log.i("RestApiClient", "Response " + xml);
	    	    
	    	    // The body is parsed from the already-buffered string, because consumeContent
	    	    // above has released the entity stream.
	    	    InputStream is = new ByteArrayInputStream(xml.getBytes());          	    
	    	    xr.parse(new InputSource(is));
	    	    responseInfo = handler.getResponseInfo();
	        }
		}
        catch (Exception e) {
		    Log.d("RestApiClient", "Web method call failed " + e.toString());
        }
        finally {
        	// Runs on success and failure alike and releases this call's client, which is never
        	// reused.
        	httpClient.getConnectionManager().shutdown();
        }
        
        return responseInfo;
	}
	
	/**
	 * Follows the same flow as callWebMethod, but the credentials, dialogue fields and audio
	 * travel as multipart parts instead of a form list.
	 */
	public static ResponseInfo uploadPhrase(
		String methodName,
		String dialogueId, 
		String phrase, 
		String audioFormat, 
		String audioFieldName, 
		byte[] audio, 
		String audioContentType) {
		
        ResponseInfo responseInfo = null;
        BasicHttpParams params = new BasicHttpParams();
    	// Set timeouts to 10s
    	HttpConnectionParams.setConnectionTimeout(params, 10000);
    	HttpConnectionParams.setSoTimeout(params, 10000);
    	// Create the HTTP client
        PinnedHttpClient httpClient = new PinnedHttpClient(params);
		HttpProtocolParams.setUseExpectContinue(httpClient.getParams(), false);
		SharedPreferences prefs = AppPrefs.getPrefs();

		// Create an input stream from the audio bytes
		InputStream is = new ByteArrayInputStream(audio);
		
		// The audio stream is built before this try, so a null audio array throws out of the
		// method instead of returning null, and the caller's catch handles it.
		try {
        	// Provide the username and password for HTTP authentication
        	httpClient.getCredentialsProvider().setCredentials(
        			new AuthScope("api.demo.example", 443),
                    new UsernamePasswordCredentials(prefs.getString("PREFS_USERNAME", null), 
                    		prefs.getString("PREFS_PASSWORD", null)));

	    	HttpPost httpPost = new HttpPost(prefs.getString("PREFS_REST_URL", null) + methodName + ".ashx");
	
	    	// Multipart body: credentials and dialogue fields, then the audio part
	    	Charset chars = Charset.forName("UTF-8");
	    	MultipartEntity reqEntity = new MultipartEntity(HttpMultipartMode.STRICT);
	        reqEntity.addPart("username", new StringBody(prefs.getString("PREFS_USERNAME", null)));
	        reqEntity.addPart("password", new StringBody(prefs.getString("PREFS_PASSWORD", null)));
	        reqEntity.addPart("dialogue_id", new StringBody(dialogueId));
	        // Only the prompt gets an explicit UTF-8 charset, so non-ASCII prompt text keeps its
	        // characters.
	        reqEntity.addPart("prompt", new StringBody(phrase, chars));
	        reqEntity.addPart("format", new StringBody(audioFormat));
	        // The part's field name also names the file: field utterance is sent as utterance.wav
	        // with the given content type.
	        reqEntity.addPart(audioFieldName, new InputStreamBody(is, audioContentType, audioFieldName + ".wav"));
	        httpPost.setEntity(reqEntity);
	        	
	    	Log.i("RestApiClient", "Call to " + prefs.getString("PREFS_REST_URL", null) + methodName + ".ashx with params " +
	    			reqEntity.toString());
	        HttpResponse response = httpClient.execute(httpPost);
	        HttpEntity entity = response.getEntity();
	
	        if(entity != null) {
	            String xml = EntityUtils.toString(entity);
	            entity.consumeContent();
	    	    XMLReader xr = SAXParserFactory.newInstance().newSAXParser().getXMLReader();
	    	    ResponseInfoParser handler = new ResponseInfoParser();
	    	    xr.setContentHandler(handler);
	    	    
	    	    Log.i("RestApiClient", "Response " + xml);
	    	    
	    	    is = new ByteArrayInputStream(xml.getBytes());          	    
	    	    xr.parse(new InputSource(is));
	    	    responseInfo = handler.getResponseInfo();
	        }
		}
        catch (Exception e) {
		    Log.d("RestApiClient", "Web method call failed " + e.toString());
        }
        finally {
        	httpClient.getConnectionManager().shutdown();
        }
        
        return responseInfo;
	}

}
