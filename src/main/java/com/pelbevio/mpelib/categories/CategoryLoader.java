/*
 * Starts a category request and routes its result through CategoryApiCallback to the listener.
 */
package com.pelbevio.mpelib.categories;

import android.content.Context;

import com.pelbevio.api.ApiCallback;
import com.pelbevio.api.ApiClient;
import com.pelbevio.config.ApiConfig;

/**
 * Loader for ServiceCategory objects.
 */
public class CategoryLoader {

	public static final String TAG = CategoryLoader.class.getSimpleName();
	
	/**
	 * This field is static, so every loader shares it, and the context from the latest load call
	 * is used by all callbacks.
	 */
	static Context appContext;
	
	CategoryListener listener;
	
    private ApiCallback callback = new CategoryApiCallback(this);

	
	public CategoryLoader(CategoryListener _listener) {
		listener = _listener;
	}


	public void load(Context context) {
		appContext = context;
		// ApiClient needs its context set before it issues any request.
		ApiClient.setContext(appContext);
		ApiClient.getCategories(ApiConfig.SERVICE_BUNDLE_CATEGORIES_URL, callback);
	}


}
