/*
 * Shows condition names from an AlphabeticIndexList as list rows. Because it extends
 * FilterableArrayAdapter, every position indexes the currently filtered items, so row ids and
 * names follow the filter.
 */
package com.lornetra.talriLia.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.lornetra.talriLia.R;
import com.lornetra.talriLia.view.disease.AlphabeticIndexList;

/**
 * Rows of condition names, filtered by the text typed in the screen's filter box; a row's id is
 * the condition id.
 */
public class DiseasesListAdapter extends FilterableArrayAdapter<AlphabeticIndexList.Item> {

	private final LayoutInflater mInflater;

	public DiseasesListAdapter(Context context, AlphabeticIndexList items, EditText filterText) {
		super(context, R.layout.diseases_list_item, items);
		mInflater = LayoutInflater.from(context);
	}

	@Override
	public long getItemId(int position) {
		// The position refers to the filtered list, so this is the id of the visible item, not of
		// the item at that index in the full list.
		return getItem(position).getId();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View v = convertView != null ? convertView : mInflater.inflate(R.layout.diseases_list_item, parent, false);
		((TextView) v.findViewById(R.id.dm_tv_name)).setText(getItem(position).getName());
		return v;
	}
}
