/*
 * Requests specialties from a caller-given URL and hands the result to the listener through
 * SpecialtiesApiCallback.
 */
package com.pelbevio.mpelib.specialties;

import android.content.Context;

import com.pelbevio.api.ApiCallback;
import com.pelbevio.api.ApiClient;

/**
 * Loader for SpecialtyInfo objects.
 */
public class SpecialtiesLoader {

	public static final String TAG = SpecialtiesLoader.class.getSimpleName();
	
	static Context appContext;
	
	SpecialtiesListener listener;
	
    private ApiCallback callback = new SpecialtiesApiCallback(this);

	
	public SpecialtiesLoader(SpecialtiesListener _listener) {
		listener = _listener;
	}


	public void load(Context context, String URL) {
		appContext = context;
		ApiClient.setContext(appContext);
		// This uses the category request path, so responses follow CategoryResponseFragment's
		// handling: an unparseable body arrives as null and becomes an empty list.
		ApiClient.getCategories( URL, callback);
	}


}
