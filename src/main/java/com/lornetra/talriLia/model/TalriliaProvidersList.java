/*
 * Wraps a list of providers so it can be handed on as one Parcelable. Each provider is written and
 * read through its own CREATOR.
 */
package com.lornetra.talriLia.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

/**
 * The provider locations handed to the map screen in the "locationsList" extra.
 */
public class TalriliaProvidersList implements Parcelable {
	/**
	 * The list is initialised here so the parcel constructor can read straight into it.
	 */
	private ArrayList<TalriliaProvider> providers = new ArrayList<TalriliaProvider>();

	public TalriliaProvidersList() {
	}

	private TalriliaProvidersList(Parcel in) {
		// readTypedList fills the empty list in the order writeTypedList wrote it.
		in.readTypedList(providers, TalriliaProvider.CREATOR);
	}

	public void add(TalriliaProvider provider) {
		providers.add(provider);
	}

	/**
	 * Throws IndexOutOfBoundsException for an index outside 0 to size() - 1.
	 */
	public TalriliaProvider get(int index) {
		return providers.get(index);
	}

	public int size() {
		return providers.size();
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeTypedList(providers);
	}

	public static final Parcelable.Creator<TalriliaProvidersList> CREATOR = new Parcelable.Creator<TalriliaProvidersList>() {
		public TalriliaProvidersList createFromParcel(Parcel in) {
			return new TalriliaProvidersList(in);
		}

		public TalriliaProvidersList[] newArray(int size) {
			return new TalriliaProvidersList[size];
		}
	};
}
