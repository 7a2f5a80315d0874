/*
 * Each synchronized method opens a fresh PhraseStore, which reads the whole file, then changes its
 * list or its current name and writes everything back with save(). Nothing is cached between
 * calls, so every call sees the file as it was last written. Profiles are matched by
 * getExternalRef() alone, and the current profile is kept only as that name.
 */
package com.tellevia.vigodemo.data;

import com.tellevia.vigodemo.SampleApplication;
import com.tellevia.vigodemo.model.DialogueConfig;

import java.util.List;

/**
 * The profiles and the current one, kept across restarts by PhraseStore. A profile is known by its
 * user name (the external reference), which no two profiles share.
 */
public class DialogueHolder {

	private static PhraseStore open() {
		return new PhraseStore(SampleApplication.getInstance());
	}

	/**
	 * Linear search by user name; it returns -1 when the name is absent, and also for a null
	 * userName, because equals(null) is false.
	 */
	private static int indexOf(List<DialogueConfig> profiles, String userName) {
		for (int i = 0; i < profiles.size(); i++) {
			if (profiles.get(i).getExternalRef().equals(userName)) {
				return i;
			}
		}
		return -1;
	}

	public static synchronized List<DialogueConfig> getProfiles() {
		// The list belongs to a store that is then dropped, so changing it changes nothing on
		// disk.
		return open().profiles;
	}

	/**
	 * The current profile, or null when there is none.
	 */
	public static synchronized DialogueConfig getConfig() {
		PhraseStore store = open();
		// A current name whose profile has since been removed also gives null, because remove
		// leaves current as it is.
		int index = indexOf(store.profiles, store.current);
		return index < 0 ? null : store.profiles.get(index);
	}

	/**
	 * Stores the profile in place of the one with its user name.
	 */
	public static synchronized void saveConfig(DialogueConfig profile) {
		PhraseStore store = open();
		int index = indexOf(store.profiles, profile.getExternalRef());
		// An unknown name is appended, so saveConfig adds as well as replaces.
		if (index < 0) {
			store.profiles.add(profile);
		} else {
			store.profiles.set(index, profile);
		}
		store.save();
	}

	/**
	 * False when the user name is already taken.
	 */
	public static synchronized boolean addProfile(DialogueConfig profile) {
		PhraseStore store = open();
		if (indexOf(store.profiles, profile.getExternalRef()) >= 0) {
			return false;
		}
		store.profiles.add(profile);
		store.save();
		return true;
	}

	public static synchronized void activate(DialogueConfig profile) {
		PhraseStore store = open();
		// Only the name is stored; if no stored profile has it, getConfig returns null.
		store.current = profile.getExternalRef();
		store.save();
	}

	public static synchronized void remove(DialogueConfig profile) {
		PhraseStore store = open();
		int index = indexOf(store.profiles, profile.getExternalRef());
		if (index >= 0) {
			store.profiles.remove(index);
			store.save();
		}
	}

	/**
	 * Leaves no profile current.
	 */
	public static synchronized void reset() {
		PhraseStore store = open();
		store.current = null;
		store.save();
	}
}
