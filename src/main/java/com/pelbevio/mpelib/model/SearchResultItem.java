/*
 * Holds one provider parsed from a search reply and passes it between screens as a Parcelable.
 * parse is package-private and is called by SearchResultListData for each provider entry; every
 * field is a string, and it is null when the reply lacks it. The parcel form is a single
 * ten-element string array, and writeToParcel and createFromParcel must keep its order the same.
 */
package com.pelbevio.mpelib.model;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONObject;

/**
 * One provider of a SearchProvidersRes reply.
 */
public class SearchResultItem implements Parcelable {
    /**
     * The address of this provider's cost estimate for the searched bundle and member: the key
     * estimates are requested and cached under.
     */
    private String npi;
    private String providerId;
    private String name;
    private String specialty;
    private String streetAddress;
    private String city;
    private String state;
    private String zipCode;
    private String distance;
    private String phoneNumber;

    public SearchResultItem() {
    }

    void parse(JSONObject json) {
        // Comes from the providers.costestimations link, not from a field of the reply; it is null
        // when the entry has no such link.
        npi = Links.href(json, "providersLinks", "providers.costestimations");
        providerId = json.optString("providerId", null);
        name = json.optString("name", null);
        specialty = json.optString("specialty", null);
        streetAddress = json.optString("streetAddress", null);
        city = json.optString("city", null);
        state = json.optString("state", null);
        zipCode = json.optString("zipCode", null);
        // The distance is kept as the reply's text, not as a number.
        distance = json.optString("distance", null);
        phoneNumber = json.optString("phoneNumber", null);
    }

    public String getNpi() { return npi; }
    public String getProviderId() { return providerId; }
    public String getName() { return name; }
    public String getSpecialty() { return specialty; }
    public String getStreetAddress() { return streetAddress; }
    public String getCity() { return city; }
    public String getState() { return state; }
    public String getZipCode() { return zipCode; }
    public String getDistance() { return distance; }
    public String getPhoneNumber() { return phoneNumber; }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Adding a field means appending it here and reading it at the same index in
        // createFromParcel; index 0 is npi and index 9 is phoneNumber.
        dest.writeStringArray(new String[] {npi, providerId, name, specialty, streetAddress, city, state, zipCode, distance, phoneNumber});
    }

    public static final Parcelable.Creator<SearchResultItem> CREATOR = new Parcelable.Creator<SearchResultItem>() {
        public SearchResultItem createFromParcel(Parcel in) {
            // Indexes 0 to 9 mirror the order used in writeToParcel.
            String[] v = in.createStringArray();
            SearchResultItem item = new SearchResultItem();
            item.npi = v[0];
            item.providerId = v[1];
            item.name = v[2];
            item.specialty = v[3];
            item.streetAddress = v[4];
            item.city = v[5];
            item.state = v[6];
            item.zipCode = v[7];
            item.distance = v[8];
            item.phoneNumber = v[9];
            return item;
        }

        public SearchResultItem[] newArray(int size) {
            return new SearchResultItem[size];
        }
    };
}
