/*
 * Hands the caller's timeout parameters straight to DefaultHttpClient; ParseClient builds one for
 * each call and shuts its connection manager down afterwards.
 */
package com.tellevia.vigodemo.net;

import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpParams;

/**
 * The HTTP client of both services, built from the caller's parameters. It adds no socket factory
 * of its own: the services here are reached over plain http.
 */
public class PinnedHttpClient extends DefaultHttpClient {

	public PinnedHttpClient(HttpParams params) {
		super(params);
	}
}
