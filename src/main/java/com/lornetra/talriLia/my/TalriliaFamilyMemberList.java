/*
 * Makes a list of family members Parcelable by writing the list size, then each member's name and
 * number as two strings. Members are rebuilt from those strings in the same order. The read side
 * must mirror writeToParcel exactly, because a parcel carries no field names.
 */
package com.lornetra.talriLia.my;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

public class TalriliaFamilyMemberList extends ArrayList<FamilyMemberDataItem>
		implements Parcelable {
	private static final long serialVersionUID = 882336735956901466L;

	public static final Parcelable.Creator CREATOR = new Parcelable.Creator() {
		public TalriliaFamilyMemberList createFromParcel(Parcel in) {
			return new TalriliaFamilyMemberList(in);
		}

		public TalriliaFamilyMemberList[] newArray(int size) {
			return new TalriliaFamilyMemberList[size];
		}
	};
	
	public TalriliaFamilyMemberList(){
		super();
	}

	public TalriliaFamilyMemberList(Parcel in) {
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
			// Arguments evaluate left to right, so the first read is the name and the second the
			// number, matching writeToParcel.
			FamilyMemberDataItem fam = new FamilyMemberDataItem(in.readString(), in.readString());
			this.add(fam);
		}
	}
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		int size = this.size();
		dest.writeInt(size);
		for(int i=0; i<size; i++){
			FamilyMemberDataItem fam = this.get(i);
			dest.writeString(fam.getName());
			dest.writeString(fam.getNumber());
		}
	}

}
