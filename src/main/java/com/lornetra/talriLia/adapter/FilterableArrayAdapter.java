/*
 * Rows come from mFilteredData, which getCount and getItem read, while searches run over
 * mOriginalData, a snapshot of the full list taken on the first filter pass. The single filter,
 * made on demand, builds the matching subset on Filter's background thread. publishResults then
 * swaps mFilteredData on the main thread, notifies the list view and calls the optional listener.
 */
package com.lornetra.talriLia.adapter;

import android.content.Context;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.Filterable;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * An array adapter whose rows are mFilteredData: filtering keeps the items whose text (toString),
 * or a word of it, starts with the typed prefix, and tells the listener when the rows changed.
 */
public class FilterableArrayAdapter<T> extends ArrayAdapter<T> implements Filterable {

	/**
	 * Starts as the very list given to the constructor; after each filter pass it is a new list
	 * built by the filter.
	 */
	protected List<T> mFilteredData;

	/**
	 * Copied only once, on the first filter pass, and not refreshed here, so items added to the
	 * constructor's list later are not searched.
	 */
	private List<T> mOriginalData;

	private ItemFilter mFilter;

	private final Object mLock = new Object();

	private OnListFilteredListener onListFilteredListener;

	public FilterableArrayAdapter(Context context, int resource, List<T> objects) {
		super(context, resource, objects);
		mFilteredData = objects;
	}

	public void setOnListFilteredListener(OnListFilteredListener onListFilteredListener) {
		this.onListFilteredListener = onListFilteredListener;
	}

	@Override
	public int getCount() {
		return mFilteredData.size();
	}

	@Override
	public T getItem(int position) {
		return mFilteredData.get(position);
	}

	@Override
	public Filter getFilter() {
		if (mFilter == null) {
			mFilter = new ItemFilter();
		}
		return mFilter;
	}

	private class ItemFilter extends Filter {

		@Override
		protected FilterResults performFiltering(CharSequence prefix) {
			FilterResults results = new FilterResults();

			// The full list is kept from the first pass on, since publishResults replaces
			// mFilteredData with the subset.
			synchronized (mLock) {
				if (mOriginalData == null) {
					mOriginalData = new ArrayList<T>(mFilteredData);
				}
			}

			if (prefix == null || prefix.length() == 0) {
				synchronized (mLock) {
					ArrayList<T> list = new ArrayList<T>(mOriginalData);
					results.values = list;
					results.count = list.size();
				}
			} else {
				// Both sides are lowercased with Locale.US, so matching ignores case and does not
				// depend on the device locale.
				String prefixString = prefix.toString().toLowerCase(Locale.US);
				ArrayList<T> newValues = new ArrayList<T>();
				for (T item : mOriginalData) {
					String value = item.toString().toLowerCase(Locale.US);
					if (value.startsWith(prefixString)) {
						newValues.add(item);
					} else {
						// Example: for "flu (influenza)" and prefix "inf", the whole text fails,
						// but splitting on whitespace and parentheses yields "influenza", which
						// matches. The break keeps the item from being added twice.
						for (String word : value.split("[\\s()]")) {
							if (word.startsWith(prefixString)) {
								newValues.add(item);
								break;
							}
						}
					}
				}
				results.values = newValues;
				results.count = newValues.size();
			}
			return results;
		}

		@Override
		@SuppressWarnings("unchecked")
		protected void publishResults(CharSequence constraint, FilterResults results) {
			mFilteredData = (List<T>) results.values;
			// An empty result invalidates the data set instead of only reporting a change.
			if (results.count > 0) {
				notifyDataSetChanged();
			} else {
				notifyDataSetInvalidated();
			}
			if (onListFilteredListener != null) {
				onListFilteredListener.onListFiltered(FilterableArrayAdapter.this);
			}
		}
	}
}
