/*
 * Holds one profile's settings as plain fields behind getters and setters. It has two
 * constructors: a short one for identity only and a full one for every field. Two getters apply
 * fallbacks instead of returning the raw field: getDisplayName falls back to the phrase text, and
 * getTimeout falls back to 5000 ms.
 */
package com.tellevia.vigodemo.model;

/**
 * One profile: the user name (its external reference), email, claimant id, PIN or swipe credential
 * and the picked phrase. Only claimantId and externalRef are read when a dialogue is started; the
 * phrase's configuration id and language come from the Phrase instead.
 */
public class DialogueConfig {
	
	/**
	 * StartDialogueTask sends this with a leading "#" as the external_ref parameter.
	 */
	private String externalRef;
	private String email;
	private String claimantId;
	private boolean enrolled;
	private String pin;
	private boolean enabled;
	private String configurationId;
	private String language;
	private String phraseText;
	private String phraseType;
	private boolean twoFactorRequired;
	/**
	 * Stored and returned as given; nothing in this class checks or interprets its value.
	 */
	private int credentialType;
	private String displayName;
	/**
	 * Zero or negative means unset, and getTimeout then supplies the default.
	 */
	private int timeoutMs;
	
	/**
	 * Only enabled is set explicitly. enrolled stays false, pin and displayName stay null and
	 * timeoutMs stays 0, so getTimeout returns 5000 and getDisplayName returns phraseText, which
	 * is also still null.
	 */
	public DialogueConfig(String externalRef, String email, String claimantId) {
		this.externalRef = externalRef;
		this.email = email;
		this.claimantId = claimantId;
		this.enabled = true;
	}
	
	/**
	 * Arguments are positional, and pin comes before enrolled, unlike the field order, so callers
	 * must match this signature exactly.
	 */
	public DialogueConfig(String externalRef, 
			String email, 
			String claimantId, 
			String pin,
			boolean enrolled,
			boolean enabled,
			String configurationId, 
			String language, 
			String phraseText, 
			String phraseType, 
			boolean twoFactorRequired, 
			int credentialType, 
			String displayName,
			int timeoutMs) {
		this.externalRef = externalRef;
		this.email = email;
		this.claimantId = claimantId;
		this.enrolled = enrolled;
		this.pin = pin;
		this.enabled = enabled;
		this.configurationId = configurationId;
		this.language = language;
		this.phraseText = phraseText;
		this.phraseType = phraseType;
		this.twoFactorRequired = twoFactorRequired;
		this.credentialType = credentialType;
		this.displayName = displayName;
		this.timeoutMs = timeoutMs;
	}
	
	public int getCredentialType() {
		return credentialType;
	}
	public void setCredentialType(int credentialType) {
		this.credentialType = credentialType;
	}
	public void setClaimantId(String claimantId) {
		this.claimantId = claimantId;
	}
	public void setEnrolled(boolean enrolled) {
		this.enrolled = enrolled;
	}
	
	/**
	 * False for both null and empty, so callers need only this one check before using the PIN.
	 */
	public boolean hasPin() {
		if (pin == null || pin.length() <= 0) {
			return false;
		}
		else {
			return true;
		}
	}
	public String getExternalRef() {
		return externalRef;
	}
	public void setTimeoutMs(int timeoutMs) {
		this.timeoutMs = timeoutMs;
	}
	public void setPin(String pin) {
		this.pin = pin;
	}
	public void setTwoFactorRequired(boolean twoFactorRequired) {
		this.twoFactorRequired = twoFactorRequired;
	}
	public String getEmail() {
		return email;
	}
	public void setConfigurationId(String configurationId) {
		this.configurationId = configurationId;
	}
	public String getClaimantId() {
		return claimantId;
	}
	public void setLanguage(String language) {
		this.language = language;
	}
	public void setPhraseText(String phraseText) {
		this.phraseText = phraseText;
	}
	public boolean isEnrolled() {
		return enrolled;
	}

	public String getPin() {
		return pin;
	}
	public void setPhraseType(String phraseType) {
		this.phraseType = phraseType;
	}
	public void setDisplayName(String displayName) {
		this.displayName = displayName;
	}
	public boolean isEnabled() {
		return enabled;
	}
	public String getConfigurationId() {
		return configurationId;
	}
	public String getLanguage() {
		return language;
	}
	public String getPhraseText() {
		return phraseText;
	}
	public String getPhraseType() {
		return phraseType;
	}
	public boolean isTwoFactorRequired() {
		return twoFactorRequired;
	}
	

	/**
	 * Only null falls back: an empty displayName is returned as is, while a null displayName with
	 * phraseText "Open sesame" returns "Open sesame".
	 */
	public String getDisplayName() {
		if (displayName == null) {
			return phraseText;
		}
		else {
			return displayName;
		}
	}


	
	/**
	 * Values are in milliseconds: timeoutMs 3000 returns 3000, while 0 or -1 returns 5000.
	 */
	public int getTimeout() {
		if (timeoutMs > 0) {
			return timeoutMs;
		}
		else {
			return 5000;
		}
	}

}
