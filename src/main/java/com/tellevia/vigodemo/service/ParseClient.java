/*
 * Posts form-encoded parameters to the configuration service URL from resources, with the method
 * name appended. It turns the results array of the JSON answer into ResponseInfo objects, one per
 * record, with every field as a string value. A non-200 answer, a network error or malformed JSON
 * gives null rather than an exception.
 */
package com.tellevia.vigodemo.service;

import android.util.Log;

import com.tellevia.vigodemo.R;
import com.tellevia.vigodemo.SampleApplication;
import com.tellevia.vigodemo.net.PinnedHttpClient;
import com.tellevia.vigodemo.net.ResponseInfo;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Client of the configuration service. A method ("List" or "Search") answers with the matching
 * records, each read into a ResponseInfo with status 0.
 */
public class ParseClient {

	/**
	 * Returns null when the call fails, so the tasks' retry loops try again.
	 */
	public static List<ResponseInfo> fetchConfig(String method, List<NameValuePair> params) {
		BasicHttpParams httpParams = new BasicHttpParams();
		// Connecting and each wait for data both give up after 10 seconds, after which the catch
		// returns null.
		HttpConnectionParams.setConnectionTimeout(httpParams, 10000);
		HttpConnectionParams.setSoTimeout(httpParams, 10000);
		PinnedHttpClient httpClient = new PinnedHttpClient(httpParams);
		try {
			HttpPost httpPost = new HttpPost(SampleApplication.getInstance()
					.getString(R.string.config_service_url) + method);
			httpPost.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));
			HttpResponse response = httpClient.execute(httpPost);
			if (response.getStatusLine().getStatusCode() != 200) {
				Log.d("ParseClient", method + " answered " + response.getStatusLine());
				return null;
			}
			JSONArray records = new JSONObject(EntityUtils.toString(response.getEntity(), "UTF-8"))
					.getJSONArray("results");
			List<ResponseInfo> results = new ArrayList<ResponseInfo>();
			for (int i = 0; i < records.length(); i++) {
				JSONObject record = records.getJSONObject(i);
				ResponseInfo info = new ResponseInfo();
				// Records carry no status of their own, so each is marked 0, which is success, to
				// read like a REST answer.
				info.setStatusCode(0);
				Iterator<String> names = record.keys();
				while (names.hasNext()) {
					String name = names.next();
					// getString turns numbers and booleans into text, and a nested object comes
					// out as its JSON text.
					info.setValue(name, record.getString(name));
				}
				results.add(info);
			}
			return results;
		} catch (Exception e) {
			Log.d("ParseClient", "Configuration call failed " + e.toString());
			return null;
		} finally {
			// Runs on every path, including the early null returns, so each call's connections are
			// closed.
			httpClient.getConnectionManager().shutdown();
		}
	}
}
