/*
 * Keeps the single Application object in a static field set in onCreate, so that plain classes
 * reach the tracker, the preferences and the files through getInstance(). Before onCreate has run,
 * getInstance() returns null.
 */
package com.tellevia.vigodemo;

import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * The application: gives every screen the tracker and the network state.
 */
public class SampleApplication extends Application {

	private static SampleApplication instance;

	private final Tracker tracker = new Tracker();

	public static SampleApplication getInstance() {
		return instance;
	}

	public Tracker getTracker() {
		return tracker;
	}

	/**
	 * True when the active network is connected.
	 */
	public boolean isOnline() {
		ConnectivityManager manager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo network = manager.getActiveNetworkInfo();
		// When there is no active network, the app counts as offline.
		return network != null && network.isConnected();
	}

	@Override
	public void onCreate() {
		super.onCreate();
		instance = this;
	}
}
