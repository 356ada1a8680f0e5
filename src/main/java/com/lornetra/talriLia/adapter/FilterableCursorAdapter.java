/*
 * A SimpleCursorAdapter, built with flags 0, whose filter is made once on demand. The filter hands
 * the typed text to the adapter's FilterQueryProvider on the background thread and keeps the
 * returned cursor in the results.
 */
package com.lornetra.talriLia.adapter;

import android.content.Context;
import android.database.Cursor;
import android.widget.Filter;
import android.widget.FilterQueryProvider;
import android.widget.SimpleCursorAdapter;

/**
 * A cursor adapter whose filtering only runs the FilterQueryProvider: the provider itself puts the
 * new cursor in mCursor and notifies the list, so the filter closes and swaps no cursor. Subclasses
 * give the row as a T from getItem.
 */
public class FilterableCursorAdapter<T> extends SimpleCursorAdapter {

	private Filter mFilter;

	public FilterableCursorAdapter(Context context, int layout, Cursor cursor, String[] from, int[] to) {
		super(context, layout, cursor, from, to, 0);
	}

	@Override
	public Filter getFilter() {
		if (mFilter == null) {
			mFilter = new Filter() {
				@Override
				protected FilterResults performFiltering(CharSequence constraint) {
					FilterResults results = new FilterResults();
					FilterQueryProvider provider = getFilterQueryProvider();
					if (provider != null) {
						// With no provider set, results.values stays null. publishResults does
						// nothing with the results, so this filter swaps no cursor itself.
						results.values = provider.runQuery(constraint);
					}
					return results;
				}

				@Override
				protected void publishResults(CharSequence constraint, FilterResults results) {
				}
			};
		}
		return mFilter;
	}
}
