/*
 * Carries four strings (content, key, subtitle and title) through plain getters and setters; all
 * four start null.
 */
package com.lornetra.talriLia.model;

import java.io.Serializable;

/**
 * Every field is a String, so Java serialization can write out an instance without extra handling.
 */
public class DiseaseInteliHealth implements Serializable {
	private String mContent;
	private String mKey;
	private String mSubTitle;
	private String mTitle;

	public String getContent() {
		return mContent;
	}

	public String getKey() {
		return mKey;
	}

	public String getSubTitle() {
		return mSubTitle;
	}

	public String getTitle() {
		return mTitle;
	}

	public void setContent(String mContent) {
		this.mContent = mContent;
	}

	public void setKey(String mKey) {
		this.mKey = mKey;
	}

	public void setSubTitle(String mSubTitle) {
		this.mSubTitle = mSubTitle;
	}

	public void setTitle(String mTitle) {
		this.mTitle = mTitle;
	}
}
