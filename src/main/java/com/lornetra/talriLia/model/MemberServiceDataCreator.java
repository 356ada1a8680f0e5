/*
 * Rebuilds MemberServiceData instances from a Parcel through its parcel constructor and allocates
 * typed arrays for them.
 */
package com.lornetra.talriLia.model;

import android.os.Parcel;
import android.os.Parcelable;

final class MemberServiceDataCreator implements Parcelable.Creator {
	@Override
	public MemberServiceData createFromParcel(Parcel p) {
		return new MemberServiceData(p);
	}

	@Override
	public Object[] newArray(int size) {
		return new MemberServiceData[size];
	}
}
