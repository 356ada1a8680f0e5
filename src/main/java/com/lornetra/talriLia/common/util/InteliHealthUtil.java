/*
 * Fetches a JSON document for a numeric id and turns its entries into a map of DiseaseInteliHealth
 * objects keyed by each entry's key field. Network and top-level parse failures propagate to the
 * caller.
 */
package com.lornetra.talriLia.common.util;

import com.lornetra.talriLia.common.NonDbConstants;
import com.lornetra.talriLia.model.DiseaseInteliHealth;
import com.lornetra.talriLia.newsAlerts.util.WebServiceClient;

import java.io.IOException;
import java.net.UnknownHostException;
import java.util.HashMap;
import java.util.Locale;

import org.apache.http.HttpException;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class InteliHealthUtil {

	public static HashMap<String, DiseaseInteliHealth> getInteliHealthData(int id) throws UnknownHostException, HttpException, IOException,
			JSONException {
		
		HashMap<String, DiseaseInteliHealth> map = new HashMap<String, DiseaseInteliHealth>();

		String url = String.format(Locale.US, "%s%d%s", NonDbConstants.intelihealth.INTELIHEALTH_URL, id, ".json");

		WebServiceClient client = new WebServiceClient(url);
		client.execute(WebServiceClient.RequestMethod.GET);
		String json = client.getResponse();
		
		// The column-name array is positional: index 0 names the top-level array, and indexes 1 to
		// 4 name the key, title, subtitle and content fields.
		JSONArray jsonArray = new JSONObject(json).getJSONArray(NonDbConstants.intelihealth.INTELIHEALTH_JSON_COLUMNS[0]);
		// A bad entry stops the loop, but the map still returns with the entries built so far.
		try { 
			for (int i = 0; i < jsonArray.length(); i++) {
				JSONObject obj = jsonArray.getJSONObject(i);
				DiseaseInteliHealth inteliHealth = new DiseaseInteliHealth();
				String key = obj.getString(NonDbConstants.intelihealth.INTELIHEALTH_JSON_COLUMNS[1]);
				inteliHealth.setKey(key);	
				inteliHealth.setTitle(obj.getString(NonDbConstants.intelihealth.INTELIHEALTH_JSON_COLUMNS[2]));
				inteliHealth.setSubTitle(obj.getString(NonDbConstants.intelihealth.INTELIHEALTH_JSON_COLUMNS[3]));
				inteliHealth.setContent(obj.getString(NonDbConstants.intelihealth.INTELIHEALTH_JSON_COLUMNS[4]));
				
				// A repeated key replaces the earlier entry.
				map.put(key, inteliHealth);
			}
		} catch(Exception e) {
			e.printStackTrace();
		}
		
		return map;
	}
}
