/*
 * Fetches a member's co-brand JSON from a remote endpoint, caches the raw response text in default
 * shared preferences and parses it back on demand. getCoBrandDataFromApi first reads the member's
 * saved insurance items, then builds the URL and requests JSON. On success it stores the text and
 * notifies the listener; on failure it clears the cache and notifies with null. clearAdminFlags
 * removes both stored keys.
 */
package com.lornetra.talriLia.service;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.util.Log;

import com.lornetra.talriLia.common.NonDbConstants;
import com.lornetra.talriLia.common.util.RemoteUtil;
import com.lornetra.talriLia.model.NarrowNetworkCoBrandData;
import com.lornetra.talriLia.my.DocumentDatabase;
import com.lornetra.talriLia.my.MyTalriliaDataItem;
import com.lornetra.talriLia.my.MyTalriliaDocument;
import com.talrilia.auth.AuthCore;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.List;

public class NarrowNetworkHelper {
	
	/**
	 * Preference keys; COBRAND_DATA holds the raw response text, not a parsed object.
	 */
	public static final String ADMIN_FLAGS = "com.lornetra.talriLia.view.my.NarrowNetworkHelper.narrowNetworkAdminFlags";
	public static final String COBRAND_DATA = "com.lornetra.talriLia.view.my.NarrowNetworkHelper.narrowNetworkCoBrandData";
	
	/**
	 * Two separate edits, each applied asynchronously; once COBRAND_DATA is gone
	 * getSavedCoBrandData returns null.
	 */
	public static void clearAdminFlags(Context context) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		prefs.edit().remove(ADMIN_FLAGS).apply();
		prefs.edit().remove(COBRAND_DATA).apply();
	}
	
	public static void getCoBrandDataFromApi(final Context context, final NarrowNetworHelperListener listener) {
		DocumentDatabase db = new DocumentDatabase(context);
		// With no member id nothing is requested and the listener is never called.
		final String familyMemberId = (AuthCore.getInstance().getMemberId());
		if (familyMemberId == null)
			return;
		// The request starts only inside onDocumentsRead, so it waits for this asynchronous read
		// to finish.
		db.getSavedDataItemsAsync(familyMemberId, MyTalriliaDocument.DOCUMENT_TYPE.INSURANCE, new com.lornetra.talriLia.my.MyTalriliaDataItem.MyTalriliaDataItemListener() {
			
			@Override
			public void onNoKey1() {
				
			}
			
			@Override
			public void onDocumentsRead(List<MyTalriliaDataItem> list) {
				
				// For member id "42" this gives base/42/co_brand.json?logo_size=android;
				// appendEncodedPath does not encode the id.
				Uri.Builder urlBuilder = Uri.parse(NonDbConstants.url.COBRAND_DATA_URL).buildUpon();
				urlBuilder.appendEncodedPath(familyMemberId);
				urlBuilder.appendEncodedPath("co_brand.json");
                urlBuilder.appendQueryParameter("logo_size", "android");
				String url = urlBuilder.build().toString();
				
				RemoteUtil.JsonListener removeJsonListener = new RemoteUtil.JsonListener() {
					
					@Override
					public void onDecodeJson(String String, JSONObject json, int id, String resultString) {
						// A null json leaves the cache untouched and calls no listener.
						if (json != null) {
								SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
								// Stores resultString, which getSavedCoBrandData later parses as a
								// JSONObject.
								prefs.edit().putString(COBRAND_DATA, resultString).apply();		        		
									
		                        NarrowNetworkCoBrandData networkCoBrandData = new NarrowNetworkCoBrandData(json);
		                        if (listener != null) {
		                        	listener.onNewNetworkCoBrandDataObtained(networkCoBrandData);
		                        }
						}
					}
					
					@Override
					public void onRemoteException(Exception arg0) {
						Log.d("OZA", "error getting cobrand data: " + arg0.getClass().getCanonicalName() + ", " + arg0.getMessage());
						SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
						// Dropping earlier cached data makes later getSavedCoBrandData calls
						// return null.
						prefs.edit().remove(COBRAND_DATA).apply();		        		
						if (listener != null) {
							listener.onNewNetworkCoBrandDataObtained(null);
						}
					}
				};
				RemoteUtil.getJsonFromUrl(url, removeJsonListener);	
			}
		});
	}

	/**
	 * Returns null when nothing is cached or the text fails to parse; the unparsable entry stays
	 * stored.
	 */
	public static NarrowNetworkCoBrandData getSavedCoBrandData(Context context) {
		String cobrandJson = PreferenceManager.getDefaultSharedPreferences(context).getString(COBRAND_DATA, null);
		NarrowNetworkCoBrandData networkCoBrandData = null;
		if (cobrandJson != null) {
			JSONObject o;
			try {
				o = new JSONObject(cobrandJson);
				networkCoBrandData = new NarrowNetworkCoBrandData(o);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return networkCoBrandData;
	}
	
	
	/**
	 * Receives null after a remote failure, so implementations must handle null.
	 */
	public interface NarrowNetworHelperListener {
		void onNewNetworkCoBrandDataObtained(NarrowNetworkCoBrandData networkCoBrandData);
	}
}
