/*
 * Holds the name, text and logo string that credit a piece of content; the constructor fills all
 * three, and each setter replaces one on its own.
 */
package com.lornetra.talriLia.model;

public class ContentAttribution {
	
	private String mName;
	private String mAttributionText;
	private String mLogo;
	
	public ContentAttribution(String name, String attributionText, String attributionLogo) {
		this.mName = name;
		this.mAttributionText = attributionText;
		// The constructor's parameter is called attributionLogo, but the field and its accessors
		// use the shorter name Logo.
		this.mLogo = attributionLogo;
	}
	
	public String getName() {
		return mName;
	}
	
	public String getLogo() {
		return mLogo;
	}
	
	public void setName(String name) {
		this.mName = name;
	}
	
	public void setLogo(String logo) {
		this.mLogo = logo;
	}
	
	public String getAttributionText() {
		return mAttributionText;
	}
	
	public void setAttributionText(String attributionText) {
		this.mAttributionText = attributionText;
	}
}
