/*
 * Contract for posting a JSON log payload to a URL and receiving back an array of long values.
 */
package com.lornetra.talriLia.common.util;

import org.json.JSONObject;

public interface LogPostable {

	public long[] postLog(String url, JSONObject jsonData) ;
	
}
