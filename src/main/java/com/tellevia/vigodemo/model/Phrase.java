/*
 * An immutable value: one phrase with its type, text, configuration, language, display name and
 * duration in milliseconds. PhraseAdapter shows getText() and matches the selected phrase by
 * identity, not by these fields.
 */
package com.tellevia.vigodemo.model;

/**
 * A phrase the user can speak: a sentence, or a NUMBER prompt of four digits.
 */
public class Phrase {

	private final String type;
	private final String text;
	private final String configurationId;
	private final String language;
	private final String displayName;
	private final int durationMs;

	public Phrase(String type, String text, String configurationId, String language,
			String displayName, int durationMs) {
		this.type = type;
		this.text = text;
		this.configurationId = configurationId;
		this.language = language;
		this.displayName = displayName;
		this.durationMs = durationMs;
	}

	public String getType() {
		return type;
	}

	public String getText() {
		return text;
	}

	public String getConfigurationId() {
		return configurationId;
	}

	public String getLanguage() {
		return language;
	}

	public String getDisplayName() {
		return displayName;
	}

	public int getDurationMs() {
		return durationMs;
	}
}
