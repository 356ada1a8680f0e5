/*
 * Fills the shared thingtype_row layout with each ThingType's label, reusing rows the list view
 * hands back.
 */
package com.lornetra.talriLia.healthrecord.healthvault.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.lornetra.talriLia.healthrecord.healthvault.R;
import com.lornetra.talriLia.healthrecord.healthvault.model.ThingType;

import java.util.ArrayList;

/**
 * One row per thing type, showing its label.
 */
public class ThingTypesAdapter extends ArrayAdapter<ThingType> {

	public ThingTypesAdapter(Context context, ArrayList<ThingType> items) {
		super(context, R.layout.thingtype_row, items);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View row = convertView;
		if (row == null) {
			row = LayoutInflater.from(getContext()).inflate(R.layout.thingtype_row, parent, false);
		}
		TextView label = (TextView) row.findViewById(R.id.thingtype_label);
		// The label is set on every call because a recycled row still shows the text of the item
		// it last displayed.
		label.setText(getItem(position).getLabel());
		return row;
	}
}
