/*
 * Writes each screen name and event name, with its parameters when they are given, to the log
 * under the tag Tracker; nothing else is sent or kept.
 */
package com.tellevia.vigodemo;

import android.util.Log;

import java.util.Map;

/**
 * Stand-in for the analytics service, which can't be had here: it only logs each screen and event.
 */
public class Tracker {

	private static final String TAG = "Tracker";

	public void trackScreen(String screenName) {
		Log.i(TAG, "Screen " + screenName);
	}

	public void trackEvent(String eventName) {
		Log.i(TAG, "Event " + eventName);
	}

	public void trackEvent(String eventName, Map<String, String> parameters) {
		Log.i(TAG, "Event " + eventName + " " + parameters);
	}
}
