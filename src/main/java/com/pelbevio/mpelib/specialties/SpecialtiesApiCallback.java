package com.pelbevio.mpelib.specialties;

import android.util.Log;

import com.pelbevio.api.ApiCallback;

import org.json.JSONObject;

class SpecialtiesApiCallback implements ApiCallback {
	
	 final SpecialtiesLoader owner;

	 SpecialtiesApiCallback(SpecialtiesLoader specialtiesLoader) {
		owner = specialtiesLoader;
	}

	@Override
	public void onSuccess(JSONObject response) {
		// Reads the static context as it was set by the most recent load call.
		SpecialtiesParser parser = new SpecialtiesParser( owner.appContext, response );
		// Runs even for a null response and then gets an empty list.
		owner.listener.onSpecialtiesRecieved(parser.getSpecialties());
	}


	@Override
	public void onError(String error) {
		// The listener is told with an empty list so that it does not wait for a result.
		Log.d(SpecialtiesLoader.TAG, "ExampleHealth API Error (CostEstimate) in getting results: " + error);
		SpecialtiesParser parser = new SpecialtiesParser( owner.appContext, (JSONObject) null );
		owner.listener.onSpecialtiesRecieved(parser.getSpecialties());
	}
	
}
