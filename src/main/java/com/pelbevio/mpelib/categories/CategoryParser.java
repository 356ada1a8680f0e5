/*
 * Converts a service-bundle categories JSON response into ServiceCategory objects, parsing eagerly
 * in the constructor so getCategories only returns the finished list. A missing top-level part
 * ends parsing early with an empty list, and malformed entries are skipped one by one.
 */
package com.pelbevio.mpelib.categories;

import android.content.Context;
import android.util.Log;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CategoryParser {
	public static final String TAG = CategoryParser.class.getSimpleName();

	
	private ArrayList<ServiceCategory> categories;
	private Context context;
	
	/**
	 * Create a new CategoryParser instance, parse the provided JSON data.
	 * 
	 * @param data The JSON data specifying one or more ServiceCategory list items.
	 */
	
	public CategoryParser(Context context, JSONObject data){
		this.context = context;
		
		// The list is created before any check, so getCategories never returns null, even for null
		// input.
		categories = new ArrayList<ServiceCategory>();
		
		if (data == null) {
			Log.e(TAG, "JSON response was null");
			return;
		}
		
		JSONObject parentObject = data.optJSONObject("GetServiceBundleCategoriesRes");
		
		if( parentObject == null) {
			Log.e(TAG, "JSON object \"GetServiceBundleCategoriesRes\" was null");
			return;
		}
		
		JSONArray facts = parentObject.optJSONArray("serviceBundleCategories");
		
		if( facts == null ) {
			Log.e(TAG, "JSON array \"serviceBundleCategories\" was null");
			return;
		}
		
		for(int i = 0; i < facts.length(); i++) {
			try {
				JSONObject pObject = (JSONObject) facts.get(i);
				if (pObject == null)
					continue;
				// An entry without the links object or its _a array is dropped entirely rather
				// than added without an href.
				JSONObject actionArray  = pObject.optJSONObject("servicebundlecategoriesLinks");
				if(actionArray == null)
					continue;
				JSONArray hrefs = actionArray.optJSONArray("_a");
				if (hrefs == null)
					continue;
				ServiceCategory curCategory = new ServiceCategory();
				for(int j = 0; j < hrefs.length(); j++) {
					// If an _a element is not a JSON object, this throws; the catch below logs it
					// and skips that whole category.
					JSONObject curSub = hrefs.getJSONObject(j);
					String resource = curSub.optString("resource");
					// Each matching entry overwrites the href, so with two matches the second one
					// wins, and with none the href stays null.
					if( "servicebundlecategories.providerspecialties".equals(resource) ) {
						String temp = curSub.optString("href");
						curCategory.setHref(temp);
					}
				}
				// optString yields an empty string for a missing code or description.
				String code = pObject.optString("code");
				String description = pObject.optString("description");
				curCategory.setCode(code);
				curCategory.setDescription(description);
				categories.add(curCategory);
				
			} catch (JSONException e) {
				Log.e(TAG, "JSONException: " + e);
			}
		}
		
	}
	
	public ArrayList<ServiceCategory> getCategories () {
		return categories;
	}
		
}
