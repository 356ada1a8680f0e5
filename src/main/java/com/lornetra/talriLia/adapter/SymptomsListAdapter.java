/*
 * Shows a list of Symptom items as one-line text rows, gives a fast-scroll letter index, and
 * narrows the list to items matching a typed prefix. The constructor builds the letter index once
 * from the initial list. getCount, getItem and getView then read whatever list mObjects currently
 * points to. Filtering runs through ArrayFilter: performFiltering searches a snapshot of the full
 * list taken on first use, and publishResults swaps mObjects for the matches, refreshes the list
 * and then tells the registered listener.
 */
package com.lornetra.talriLia.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.lornetra.talriLia.common.R;
import com.lornetra.talriLia.model.Symptom;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Set;

public class SymptomsListAdapter extends ArrayAdapter<Symptom> implements Filterable, SectionIndexer {
	
	private int mResource;
	
	/**
	 * The list on screen; it starts as the constructor's list and is replaced by each filter
	 * result.
	 */
	private List<Symptom> mObjects;
	
	private OnListFilteredListener onListFilteredListener;
	
	private LayoutInflater mInflater;
	
	/**
	 * Snapshot of the full list, filled on the first filter call, so each new prefix searches
	 * every symptom rather than the last matches.
	 */
	private ArrayList<Symptom> mSymptoms;
	
	private final Object mLock = new Object();
	
	private int mFieldId = 0; 
	
	private ArrayFilter mFilter;
	
	Context mContext;
	HashMap<String, Integer> alphaIndexer;
	String[] sections;
	
	public SymptomsListAdapter(Context context, int resource, ArrayList<Symptom> objects) {
        super(context, resource, objects);
        this.mContext = context;
        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mResource = resource;
        mObjects = objects;
        mFieldId = 0;
        alphaIndexer = new HashMap<String, Integer>();
        	// Walking backwards lets lower indices overwrite higher ones, so each first character
        	// maps to its first position: "Ache", "Anemia", "Cough" gives A->0, C->2. Keys are
        	// case-sensitive, and each toString must be non-empty.
        	for (int i = mObjects.size() - 1; i >= 0; i--) {
            alphaIndexer.put(mObjects.get(i).toString().substring(0, 1), i);
        }

        Set<String> sectionLetters = alphaIndexer.keySet();

        // create a list from the set to sort
        ArrayList<String> sectionList = new ArrayList<String>(sectionLetters);

        // Natural String order gives ["A","C"] for the example above; the sections are built only
        // here and filtering does not rebuild them.
        Collections.sort(sectionList);

        sections = new String[sectionList.size()];

        sectionList.toArray(sections);
    }
	
	public void setOnListFilteredListener(OnListFilteredListener onListFilteredListener) {
		this.onListFilteredListener = onListFilteredListener;
	}
	
	@Override
    public int getCount() {
		return mObjects.size();
    }

    @Override
    public Symptom getItem(int position) {
        return mObjects.get(position);
    }

    @Override
    public int getPosition(Symptom item) {
        return mObjects.indexOf(item);
    }

    @Override
    public long getItemId(int position) {
         // Row ids come from the model's own id, not from the position.
         return mObjects.get(position).getId();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View v = convertView;

        if (v == null) {
        	v = mInflater.inflate(R.layout.list_item_1, parent, false);
        }

        Symptom item = getItem(position);
        if (item != null) {
            TextView text = (TextView) v.findViewById(R.id.text_1);
            text.setText(item.getName());
        }

        return v;
    }
    
    public int getPositionForSection(int section)
	{
		String name = sections[section];
		// Unboxes the first position stored for that section's letter.
		return alphaIndexer.get(name);
	}
    
    public int getSectionForPosition(int nPosition)
	{
		return 0;
	}

	@Override
	public Object[] getSections()
	{
		return sections;
	}
	
	@Override
	public Filter getFilter() {
		if (mFilter == null) {
			mFilter = new ArrayFilter();
		}
		return mFilter;
	}
	
	private class ArrayFilter extends Filter {
		
		@Override
		protected FilterResults performFiltering(CharSequence prefix) {
			FilterResults results = new FilterResults();

			// performFiltering runs off the UI thread, so the snapshot is copied under the lock.
			if (mSymptoms == null) {
				synchronized (mLock) {
					mSymptoms = new ArrayList<Symptom>(mObjects);
				}
			}

			// A null or empty prefix returns a copy of the whole snapshot, which restores the full
			// list.
			if (prefix == null || prefix.length() == 0) {
				synchronized (mLock) {
					ArrayList<Symptom> list = new ArrayList<Symptom>(mSymptoms); 
					results.values = list;
					results.count = list.size();
				}
			} else {
				// The prefix and each item's text are lowercased with a fixed locale, so matching
				// ignores case.
				String prefixString = prefix.toString().toLowerCase(Locale.US);
				
				ArrayList<Symptom> values = mSymptoms;
				int count = values.size();
				ArrayList<Symptom> newValues = new ArrayList<Symptom>(count);
				
				for (int i = 0; i < count; i++) {
					Symptom item = values.get(i);
					final String value = item.toString().toLowerCase(Locale.US);

					if (value.startsWith(prefixString)) {
						newValues.add(item);
					} else {
						// When the whole string does not match, each word split on whitespace or
						// parentheses is tested: "Chest pain (acute)" with prefix "acu" matches
						// the word "acute". The break keeps an item from being added twice.
						final String[] words = value.split("[\\s()]");
						final int wordCount = words.length;

						for (int k = 0; k < wordCount; k++) {
							if (words[k].startsWith(prefixString)) {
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
			//noinspection unchecked
			mObjects = (List<Symptom>) results.values;
			// When nothing matches, the list is invalidated instead of just marked changed.
			if (results.count > 0) {
				notifyDataSetChanged();
			} else {
				notifyDataSetInvalidated();
			}
			
			// Runs after the refresh, so the listener sees the updated count.
			if (onListFilteredListener != null) {
				onListFilteredListener.onListFiltered(SymptomsListAdapter.this);
			}
		}
		
	}

}
