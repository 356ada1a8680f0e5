/*
 * Contract for objects that can present themselves as a map of string keys to string values.
 */
package com.lornetra.talriLia.common.util;

import java.util.Map;

public interface PostMappable {

	public Map<String, String> toPostMap() ;
	
}
