/*
 * Parcelable, so a category and its nested sub-category tree can be written to a Parcel.
 * writeToParcel and the private Parcel constructor must keep the same field order: id, name,
 * detailText, resource, displayOrder, then the typed list. Otherwise every later field is read
 * from the wrong slot.
 */
package com.lornetra.talriLia.providers.models;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

/**
 * A medical-facility category as the provider directory sends it (read by Gson with
 * lower-case-with-underscores names), with its sub-categories and the icon the list shows.
 */
public class Category implements Parcelable {
	private int id;
	private String name;
	private String detailText;
	private int resource;
	private int displayOrder;
	/**
	 * The public constructor leaves this null. Of the constructors shown, only the Parcel one sets
	 * it, and getCategories returns it as it is, possibly null.
	 */
	private ArrayList<Category> categories;

	public Category(int id, String name, String detailText, int resource, int displayOrder) {
		this.id = id;
		this.name = name;
		this.detailText = detailText;
		this.resource = resource;
		this.displayOrder = displayOrder;
	}

	private Category(Parcel in) {
		id = in.readInt();
		name = in.readString();
		detailText = in.readString();
		resource = in.readInt();
		displayOrder = in.readInt();
		// Passing CREATOR makes each nested entry a Category read the same way, so the tree is
		// rebuilt recursively. A list written as null comes back as null.
		categories = in.createTypedArrayList(CREATOR);
	}

	public int getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public String getDetailText() {
		return detailText;
	}

	public void setDetailText(String detailText) {
		this.detailText = detailText;
	}

	public int getResource() {
		return resource;
	}

	public void setResource(int resource) {
		this.resource = resource;
	}

	public int getDisplayOrder() {
		return displayOrder;
	}

	public void setDisplayOrder(int displayOrder) {
		this.displayOrder = displayOrder;
	}

	public List<Category> getCategories() {
		return categories;
	}

	@Override
	public String toString() {
		return name;
	}

	@Override
	public int describeContents() {
		// 0: the parcel holds no file descriptors.
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(id);
		dest.writeString(name);
		dest.writeString(detailText);
		dest.writeInt(resource);
		dest.writeInt(displayOrder);
		// writeTypedList calls each child's writeToParcel, so the whole nested tree is written.
		dest.writeTypedList(categories);
	}

	/**
	 * The Parcel framework looks up this static field by its name CREATOR. newArray supplies typed
	 * arrays when whole arrays are read.
	 */
	public static final Parcelable.Creator<Category> CREATOR = new Parcelable.Creator<Category>() {
		public Category createFromParcel(Parcel in) {
			return new Category(in);
		}

		public Category[] newArray(int size) {
			return new Category[size];
		}
	};
}
