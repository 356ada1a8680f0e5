/*
 * Lets a list of claims be passed as an Android Parcelable. Each claim is written as a date
 * followed by seven strings and read back in the same order. writeToParcel and readFromParcel must
 * stay in step field for field, since a parcel carries no names.
 */
package com.lornetra.talriLia.my;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.Date;

public class TalriliaClaimsList extends ArrayList<ClaimDataItem> implements
		Parcelable {
	private static final long serialVersionUID = 882336735956901467L;

	public static final Parcelable.Creator CREATOR = new Parcelable.Creator() {
		public TalriliaClaimsList createFromParcel(Parcel in) {
			return new TalriliaClaimsList(in);
		}

		public TalriliaClaimsList[] newArray(int size) {
			return new TalriliaClaimsList[size];
		}
	};
	
	public TalriliaClaimsList(){
		super();
	}

	public TalriliaClaimsList(Parcel in) {
		readFromParcel(in);
	}
	
	@Override
	public int describeContents() {
		return 0;
	}

	private void readFromParcel(Parcel in){
		this.clear();
		int size = in.readInt();
		for(int i=0; i<size; i++){
			// The date travels as epoch milliseconds in text, e.g. "1000" for one second after the
			// epoch; a null string means no date.
			String dateStr = in.readString();
			Date date = null;
			if (dateStr != null) {
				date = new Date(Long.parseLong(dateStr));
			}
			// Java evaluates these arguments left to right, so the seven reads consume the strings
			// in the order writeToParcel wrote them.
			ClaimDataItem claim = new ClaimDataItem(date, in.readString(), in.readString(), 
					in.readString(), in.readString(), in.readString(), 
					in.readString(), in.readString());
			this.add(claim);
		}
	}
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		int size = this.size();
		dest.writeInt(size);
		for(int i=0; i<size; i++){
			ClaimDataItem claim = this.get(i);
			if (claim.getDate() != null) {
				dest.writeString(String.valueOf(claim.getDate().getTime()));
			} else {
				dest.writeString(null);
			}
			dest.writeString(claim.getType());
			dest.writeString(claim.getClaimAmount());
			dest.writeString(claim.getMemberName());
			dest.writeString(claim.getProvider());
			dest.writeString(claim.getStatus());
			dest.writeString(claim.getPaidByPlan());
			dest.writeString(claim.getYourPortion());
		}
	}

}
