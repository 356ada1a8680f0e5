/*
 * A provider location that can travel in intents and bundles as a Parcelable. The public
 * constructor parses the premium flag from text. writeToParcel and the private Parcel constructor
 * move the same fields in the same order, with the flag as an int, and CREATOR rebuilds instances
 * from a parcel.
 */
package com.lornetra.talriLia.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A provider location shown on the map: address, position, detail page URL, kind, premium flag,
 * logo and the ER / provider tags.
 */
public class TalriliaProvider implements Parcelable {
	/**
	 * These are public fields; the no-argument constructor leaves them null, 0 or false for
	 * callers to fill.
	 */
	public long id;
	public String name;
	public String street;
	public String city;
	public String state;
	public String zip;
	public String lat;
	public String lng;
	public String url;
	public String providerType;
	public boolean isPremium;
	public String imgUrl;
	public String erTag;
	public String providerTag;

	public TalriliaProvider() {
	}

	/** isPremium is the text "true" or "false". */
	public TalriliaProvider(long id, String name, String street, String city, String state,
			String zip, String lat, String lng, String url, String providerType, String isPremium,
			String imgUrl, String erTag, String providerTag) {
		this.id = id;
		this.name = name;
		this.street = street;
		this.city = city;
		this.state = state;
		this.zip = zip;
		this.lat = lat;
		this.lng = lng;
		this.url = url;
		this.providerType = providerType;
		// parseBoolean ignores case and gives false for anything else, null included: "TRUE" is
		// true and "yes" is false.
		this.isPremium = Boolean.parseBoolean(isPremium);
		this.imgUrl = imgUrl;
		this.erTag = erTag;
		this.providerTag = providerTag;
	}

	/**
	 * Reads must keep the exact order of writeToParcel. Swapping two lines would put, say, the
	 * city into the street.
	 */
	private TalriliaProvider(Parcel in) {
		id = in.readLong();
		name = in.readString();
		street = in.readString();
		city = in.readString();
		state = in.readString();
		zip = in.readString();
		lat = in.readString();
		lng = in.readString();
		url = in.readString();
		providerType = in.readString();
		// 1 means premium, matching the int written for it.
		isPremium = in.readInt() == 1;
		imgUrl = in.readString();
		erTag = in.readString();
		providerTag = in.readString();
	}

	@Override
	public int describeContents() {
		// No file descriptors are carried.
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeLong(id);
		dest.writeString(name);
		dest.writeString(street);
		dest.writeString(city);
		dest.writeString(state);
		dest.writeString(zip);
		dest.writeString(lat);
		dest.writeString(lng);
		dest.writeString(url);
		dest.writeString(providerType);
		dest.writeInt(isPremium ? 1 : 0);
		dest.writeString(imgUrl);
		dest.writeString(erTag);
		dest.writeString(providerTag);
	}

	public static final Parcelable.Creator<TalriliaProvider> CREATOR = new Parcelable.Creator<TalriliaProvider>() {
		public TalriliaProvider createFromParcel(Parcel in) {
			return new TalriliaProvider(in);
		}

		public TalriliaProvider[] newArray(int size) {
			return new TalriliaProvider[size];
		}
	};
}
