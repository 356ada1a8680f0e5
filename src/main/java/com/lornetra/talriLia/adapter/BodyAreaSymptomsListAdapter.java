/*
 * Renders headers and symptoms from a single Symptom list. It declares two view types so the list
 * recycles a row only into a row of the same kind.
 */
package com.lornetra.talriLia.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.lornetra.talriLia.R;
import com.lornetra.talriLia.model.Symptom;

import java.util.List;

/**
 * The symptoms of a body area; rows with id -1 are the section headers ("common", "less common").
 */
public class BodyAreaSymptomsListAdapter extends ArrayAdapter<Symptom> {

	private final LayoutInflater mInflater;

	public BodyAreaSymptomsListAdapter(Context context, List<Symptom> symptoms) {
		super(context, R.layout.list_item_1, symptoms);
		mInflater = LayoutInflater.from(context);
	}

	@Override
	public long getItemId(int position) {
		// Row ids are the symptom ids, so every header shares id -1.
		return getItem(position).getId();
	}

	@Override
	public int getViewTypeCount() {
		return 2;
	}

	@Override
	public int getItemViewType(int position) {
		// Type 1 marks headers and 0 marks symptoms; both values must stay below getViewTypeCount.
		return getItem(position).getId() == -1 ? 1 : 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Symptom symptom = getItem(position);
		boolean header = symptom.getId() == -1;
		View v = convertView;
		if (v == null) {
			// Because view types keep headers apart, a recycled view already has the right layout
			// and text view for this row.
			v = mInflater.inflate(header ? R.layout.list_header : R.layout.list_item_1, parent, false);
		}
		((TextView) v.findViewById(header ? R.id.list_header_title : R.id.text_1)).setText(symptom.getName());
		return v;
	}
}
