/*
 * Fills each thingdata_row with a ThingFieldData's name and value; rows the list view hands back
 * are reused rather than inflated anew.
 */
package com.lornetra.talriLia.healthrecord.healthvault.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.lornetra.talriLia.healthrecord.healthvault.R;
import com.lornetra.talriLia.healthrecord.healthvault.model.ThingFieldData;

import java.util.ArrayList;

/**
 * One row per field of a thing: the field name over its value.
 */
public class ThingDataAdapter extends ArrayAdapter<ThingFieldData> {

	public ThingDataAdapter(Context context, ArrayList<ThingFieldData> items) {
		super(context, R.layout.thingdata_row, items);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View row = convertView;
		if (row == null) {
			row = LayoutInflater.from(getContext()).inflate(R.layout.thingdata_row, parent, false);
		}
		// A recycled row is fully overwritten here; both labels must be set on every call, or text
		// from the row's previous item would remain.
		ThingFieldData data = getItem(position);
		((TextView) row.findViewById(R.id.thingdata_label)).setText(data.getName());
		((TextView) row.findViewById(R.id.thingdata_value)).setText(data.getValue());
		return row;
	}
}
