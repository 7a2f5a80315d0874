/*
 * Wraps one private SharedPreferences file, fetched afresh from the application on every call,
 * with typed getters and setters. Each write uses commit(), so the value is stored before the call
 * returns. Both audio settings default to off.
 */
package com.tellevia.vigodemo.service;

import android.content.Context;
import android.content.SharedPreferences;

import com.tellevia.vigodemo.SampleApplication;

/**
 * The app's preferences: the service credentials, the last dialogue id, the customer code and the
 * two audio settings.
 */
public class AppPrefs {

	private static final String PREFS_NAME = "ViGoDemoPrefs";
	private static final String CUSTOMER_CODE = "CUSTOMER_CODE";
	private static final String NOISE_THRESHOLD = "NOISE_THRESHOLD";
	private static final String NOISE_CANCELLATION = "NOISE_CANCELLATION";
	/**
	 * The code used until the user saves another one from the menu.
	 */
	private static final String DEFAULT_CUSTOMER_CODE = "DEMO";

	public static SharedPreferences getPrefs() {
		// Goes through getInstance(), so it works only after the application's onCreate has run.
		return SampleApplication.getInstance().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
	}

	public static String getCustomerCode() {
		return getPrefs().getString(CUSTOMER_CODE, DEFAULT_CUSTOMER_CODE);
	}

	public static void setCustomerCode(String customerCode) {
		getPrefs().edit().putString(CUSTOMER_CODE, customerCode).commit();
	}

	public static boolean getNoiseThreshold() {
		return getPrefs().getBoolean(NOISE_THRESHOLD, false);
	}

	public static void toggleNoiseThreshold() {
		// Flips the stored value, so the first toggle turns the setting on, since an unset value
		// counts as false.
		getPrefs().edit().putBoolean(NOISE_THRESHOLD, !getNoiseThreshold()).commit();
	}

	public static boolean getNoiseCancellation() {
		return getPrefs().getBoolean(NOISE_CANCELLATION, false);
	}

	public static void toggleNoiseCancellation() {
		// Like the noise threshold, the first toggle turns it on.
		getPrefs().edit().putBoolean(NOISE_CANCELLATION, !getNoiseCancellation()).commit();
	}
}
