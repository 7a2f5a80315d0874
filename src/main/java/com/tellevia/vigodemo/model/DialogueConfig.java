package com.tellevia.vigodemo.model;

/**
 * Settings for one dialogue. Only claimantId and externalRef are read when a dialogue is started;
 * configuration id and language come from the Phrase instead.
 */
public class DialogueConfig {
	
	private String externalRef;
	private String language;
	private String claimantId;
	private boolean autoPlay;
	private String configurationId;
	private boolean enabled;
	private String format;
	private String channel;
	private String fallbackName;
	private String reference;
	private boolean confirmed;
	private int maxRetries;
	private String displayName;
	private int timeoutMs;
	
	/**
	 * Short form leaves the optional fields at Java defaults (null, false, 0), except enabled,
	 * which starts true. A zero timeout makes getTimeout return 5000.
	 */
	public DialogueConfig(String externalRef, String language, String claimantId) {
		this.externalRef = externalRef;
		this.language = language;
		this.claimantId = claimantId;
		this.enabled = true;
	}
	
	public DialogueConfig(String externalRef, 
			String language, 
			String claimantId, 
			String configurationId,
			boolean autoPlay,
			boolean enabled,
			String format, 
			String channel, 
			String fallbackName, 
			String reference, 
			boolean confirmed, 
			int maxRetries, 
			String displayName,
			int timeoutMs) {
		this.externalRef = externalRef;
		this.language = language;
		this.claimantId = claimantId;
		this.autoPlay = autoPlay;
		this.configurationId = configurationId;
		this.enabled = enabled;
		this.format = format;
		this.channel = channel;
		this.fallbackName = fallbackName;
		this.reference = reference;
		this.confirmed = confirmed;
		this.maxRetries = maxRetries;
		this.displayName = displayName;
		this.timeoutMs = timeoutMs;
	}
	
	public int getMaxRetries() {
		return maxRetries;
	}
	public void setMaxRetries(int maxRetries) {
		this.maxRetries = maxRetries;
	}
	public void setClaimantId(String claimantId) {
		this.claimantId = claimantId;
	}
	public void setAutoPlay(boolean autoPlay) {
		this.autoPlay = autoPlay;
	}
	
	/**
	 * False for both null and empty, so callers need only this one check before using the id.
	 */
	public boolean hasConfigurationId() {
		if (configurationId == null || configurationId.length() <= 0) {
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
	public void setConfigurationId(String configurationId) {
		this.configurationId = configurationId;
	}
	public void setConfirmed(boolean confirmed) {
		this.confirmed = confirmed;
	}
	public String getLanguage() {
		return language;
	}
	public void setFormat(String format) {
		this.format = format;
	}
	public String getClaimantId() {
		return claimantId;
	}
	public void setChannel(String channel) {
		this.channel = channel;
	}
	public void setFallbackName(String fallbackName) {
		this.fallbackName = fallbackName;
	}
	public boolean isAutoPlay() {
		return autoPlay;
	}

	public String getConfigurationId() {
		return configurationId;
	}
	public void setReference(String reference) {
		this.reference = reference;
	}
	public void setDisplayName(String displayName) {
		this.displayName = displayName;
	}
	public boolean isEnabled() {
		return enabled;
	}
	public String getFormat() {
		return format;
	}
	public String getChannel() {
		return channel;
	}
	public String getFallbackName() {
		return fallbackName;
	}
	public String getReference() {
		return reference;
	}
	public boolean isConfirmed() {
		return confirmed;
	}
	

	/**
	 * Falls back only when displayName is null. An empty string is returned as is, and if both are
	 * null the result is null.
	 */
	public String getDisplayName() {
		if (displayName == null) {
			return fallbackName;
		}
		else {
			return displayName;
		}
	}


	
	/**
	 * Any non-positive value, including the default 0, gives 5000. For example, -1 gives 5000 and
	 * 3000 gives 3000.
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
