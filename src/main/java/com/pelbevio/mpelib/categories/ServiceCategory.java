/*
 * Holds one service category as parsed by CategoryParser; because it is Serializable, it can be
 * passed in Android Intents and Bundles.
 */
package com.pelbevio.mpelib.categories;

import java.io.Serializable;

/**
 * Service category with its code, description and provider specialties link.
 */
public class ServiceCategory implements Serializable {
	
	private String description;
	private String type;
	private String code;
	private String href;
	
	public ServiceCategory() {
		this(null, null, null, null);
	}
	
	/**
	 * This constructor also backs the no-argument one, which leaves every field null until the
	 * setters run.
	 */
	public ServiceCategory (String _description, String _type, String _code, String _href) {
		description=_description;
		type=_type;
		code=_code;
		href=_href;
	}
	
	public String getCode() {
		return code;
	}
	
	public void setCode( String code ) {
		this.code = code;
	}
	
	public String getDescription() {
		return description;
	}
	
	public void setDescription( String description ) {
		this.description = description;
	}

	public void setHref(String temp) {
		 href=temp;
	}
	
	public String getHref() {
		return href;
	}
	
	@Override
	public String toString() {
		// Lists and adapters that rely on toString show the description, or null if it was never
		// set.
		return getDescription();
	}


}
