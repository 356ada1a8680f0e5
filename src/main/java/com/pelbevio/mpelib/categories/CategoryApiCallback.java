/*
 * Bridges ApiClient results to a CategoryLoader's listener and always answers with a list: the
 * parsed categories on success and an empty list on error.
 */
package com.pelbevio.mpelib.categories;

import android.util.Log;

import com.pelbevio.api.ApiCallback;

import org.json.JSONObject;

class CategoryApiCallback implements ApiCallback {
	
	 final CategoryLoader owner;

	 CategoryApiCallback(CategoryLoader catLoader) {
		owner = catLoader;
	}

	@Override
	public void onSuccess(JSONObject response) {
		// A null response, such as one from a failed parse upstream, also yields an empty list,
		// because the parser stops at its null check.
		CategoryParser parser = new CategoryParser( owner.appContext, response );
		owner.listener.onCategoryDataRecieved(parser.getCategories());
	}


	@Override
	public void onError(String error) {
		// On errors the listener gets an empty list, and the error text is not logged.
		Log.d(CategoryLoader.TAG, "ExampleHealth API Error (CostEstimate) in getting results.");
		owner.listener.onCategoryDataRecieved(new CategoryParser( owner.appContext, (JSONObject) null ).getCategories());
	}
	
}
