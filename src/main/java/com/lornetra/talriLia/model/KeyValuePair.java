/*
 * An immutable key and display-text pair; toString gives the text, so list widgets show the text
 * while callers send the key.
 */
package com.lornetra.talriLia.model;

/**
 * One choice of a preference: the key sent to the server and the text shown.
 */
public class KeyValuePair {
	private String key;
	private String value;

	public KeyValuePair(String key, String value) {
		this.key = key;
		this.value = value;
	}

	public String getKey() {
		return key;
	}

	public String getValue() {
		return value;
	}

	@Override
	public String toString() {
		return value;
	}
}
