/*
 * Loads profiles.json from the app's private files when a store is built, and save() writes the
 * whole list and the current name back in one piece. A missing file gives an empty list and no
 * current profile. Read or JSON errors become IllegalStateException. DialogueHolder uses the
 * package-private profiles, current and save() directly.
 */
package com.tellevia.vigodemo.data;

import android.content.Context;

import com.tellevia.vigodemo.model.DialogueConfig;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Keeps the profiles and the name of the current one in a file in the app's private storage.
 */
public class PhraseStore {

	private static final String FILE_NAME = "profiles.json";

	private final Context context;

	final List<DialogueConfig> profiles = new ArrayList<DialogueConfig>();

	/**
	 * The user name of the current profile, or null.
	 */
	String current;

	PhraseStore(Context context) {
		this.context = context;
		if (!context.getFileStreamPath(FILE_NAME).exists()) {
			return;
		}
		try {
			FileInputStream in = context.openFileInput(FILE_NAME);
			// available() is taken as the file's length, and the loop reads until that many bytes
			// are in.
			byte[] bytes = new byte[in.available()];
			int read = 0;
			while (read < bytes.length) {
				read += in.read(bytes, read, bytes.length - read);
			}
			in.close();
			JSONObject stored = new JSONObject(new String(bytes, "UTF-8"));
			// The key is absent when current was null at save time, and optString then gives null
			// back.
			current = stored.optString("current", null);
			// profiles and the boolean and int fields are required, so a missing one throws
			// JSONException, which becomes IllegalStateException below.
			JSONArray list = stored.getJSONArray("profiles");
			for (int i = 0; i < list.length(); i++) {
				JSONObject p = list.getJSONObject(i);
				// The arguments are passed in the same order as the keys that save() writes.
				profiles.add(new DialogueConfig(p.optString("externalRef", null),
						p.optString("language", null), p.optString("claimantId", null),
						p.optString("configurationId", null), p.getBoolean("autoPlay"),
						p.getBoolean("enabled"), p.optString("format", null),
						p.optString("channel", null), p.optString("fallbackName", null),
						p.optString("reference", null), p.getBoolean("confirmed"),
						p.getInt("maxRetries"), p.optString("displayName", null),
						p.getInt("timeoutMs")));
			}
		} catch (IOException e) {
			throw new IllegalStateException("Profiles can't be read", e);
		} catch (JSONException e) {
			throw new IllegalStateException("Profiles can't be read", e);
		}
	}

	/**
	 * The keys are those of files already stored, so they keep the names they were first written
	 * under, whatever the fields are called now.
	 */
	void save() {
		try {
			JSONArray list = new JSONArray();
			for (DialogueConfig profile : profiles) {
				// Each key takes the value of the getter beside it; for example, getEmail() goes
				// under language and getPin() under configurationId.
				list.put(new JSONObject().put("externalRef", profile.getExternalRef())
						.put("language", profile.getEmail())
						.put("claimantId", profile.getClaimantId())
						.put("configurationId", profile.getPin())
						.put("autoPlay", profile.isEnrolled()).put("enabled", profile.isEnabled())
						.put("format", profile.getConfigurationId()).put("channel", profile.getLanguage())
						.put("fallbackName", profile.getPhraseText())
						.put("reference", profile.getPhraseType())
						.put("confirmed", profile.isTwoFactorRequired())
						.put("maxRetries", profile.getCredentialType())
						.put("displayName", profile.getDisplayName())
						.put("timeoutMs", profile.getTimeout()));
			}
			// put with a null current leaves the key out.
			JSONObject stored = new JSONObject().put("current", current).put("profiles", list);
			// MODE_PRIVATE replaces the file, so every save writes the full list rather than a
			// change.
			FileOutputStream out = context.openFileOutput(FILE_NAME, Context.MODE_PRIVATE);
			out.write(stored.toString().getBytes("UTF-8"));
			out.close();
		} catch (IOException e) {
			throw new IllegalStateException("Profiles can't be saved", e);
		} catch (JSONException e) {
			throw new IllegalStateException("Profiles can't be saved", e);
		}
	}

	/**
	 * Erases every profile.
	 */
	public static void clearAll(Context context) {
		// Stores built later start empty, but a store that already exists keeps its list and
		// writes the file again on its next save().
		context.deleteFile(FILE_NAME);
	}
}
