/*
 * Holds an integer status and an ordered map of named string values, filled by ResponseInfoParser
 * or by ParseClient. Each is-helper compares one named value with a fixed word, so an absent value
 * makes it false.
 */
package com.tellevia.vigodemo.net;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * One answer of a service: its status code (0 is success) and its named values. A dialogue answer
 * carries dialogue_status (Started, Succeeded, Failed), request_status (Ok when the next prompt may
 * be spoken, Pending while the result is worked out) and, for a failure, its reason.
 */
public class ResponseInfo {

	/**
	 * Null until a status_code element, or ParseClient, sets it.
	 */
	private Integer statusCode;

	/**
	 * Keeps names in arrival order, which toString shows; a repeated name keeps its last value.
	 */
	private final Map<String, String> values = new LinkedHashMap<String, String>();

	public Integer getStatusCode() {
		return statusCode;
	}

	public void setStatusCode(Integer statusCode) {
		this.statusCode = statusCode;
	}

	public String getValue(String name) {
		return values.get(name);
	}

	public void setValue(String name, String value) {
		values.put(name, value);
	}

	public boolean hasField(String name) {
		return values.containsKey(name);
	}

	public boolean isDialogueStarted() {
		return "Started".equals(getValue("dialogue_status"));
	}

	public boolean isRequestOk() {
		return "Ok".equals(getValue("request_status"));
	}

	public boolean isDialogueSucceeded() {
		return "Succeeded".equals(getValue("dialogue_status"));
	}

	public boolean isDialogueFailed() {
		return "Failed".equals(getValue("dialogue_status"));
	}

	public boolean isVerificationRejected() {
		return "VerificationRejected".equals(getValue("reason"));
	}

	public boolean isDialogueAlreadyInProgress() {
		String message = getValue("message");
		// Needs a non-zero status as well as the message, so a success that mentions the words
		// does not count, and neither does a null status.
		return statusCode != null && statusCode != 0 && message != null
				&& message.contains("already in progress");
	}

	@Override
	public String toString() {
		return "status " + statusCode + " " + values;
	}
}
