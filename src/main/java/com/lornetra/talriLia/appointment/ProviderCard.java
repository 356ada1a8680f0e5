/*
 * Parses a provider's image link and address list from JSON, mapping each address's street, city,
 * state and zip onto the numbered lines of ProviderAddress.
 */
package com.lornetra.talriLia.appointment;

import android.text.Html;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ProviderCard {
 	@SuppressWarnings("unused")
 	private static final String TAG = ProviderCard.class.getSimpleName();
	
	public String mImageUrl;
	public List<String> mSpecialties;
	public List<ProviderAddress> mAddresses;
	public ProviderAddress mPrimaryAddress;

    public static ProviderCard fromJson(JSONObject raw) throws JSONException {
        ProviderCard card = new ProviderCard();
        // Every key read with a get call here is required; a missing one throws JSONException and
        // no card is returned.
        card.mImageUrl = raw.getString("image_url");

        card.mAddresses = new ArrayList<ProviderAddress>();
        JSONArray rawAddresses = raw.getJSONArray("addresses");
        for (int i = 0; i < rawAddresses.length(); i++) {
           JSONObject rawAddress = rawAddresses.getJSONObject(i);
           ProviderAddress address = new ProviderAddress();
           address.mId = rawAddress.getLong("id");
           // The country is the only optional address field and defaults to "US" when absent.
           address.mCountry = rawAddress.optString("country", "US");
           address.mLine1 = rawAddress.getString("street");
           address.mLine2 = "";
           address.mLine3 = rawAddress.getString("city");
           address.mLine4 = rawAddress.getString("state");
           address.mLine5 = rawAddress.getString("zip");
           // The name arrives as HTML and is reduced to plain text, so "&amp;" becomes "&".
           address.mName = Html.fromHtml(rawAddress.getString("name")).toString();
           address.mPhoneNumber = rawAddress.getString("phone");
           card.mAddresses.add(address);
        }
        // mSpecialties and mPrimaryAddress are not set by this method and stay null.
        return card;
    }
}
