/*
 * Backs the specialty list with a replaceable list of MedicalSpecialty rows that supports prefix
 * filtering and fast-scroll section jumps. The constructor builds section letters once from the
 * initial rows. ArrayFilter snapshots those rows on its first run and matches names against the
 * typed prefix off the main thread. It then inserts letter header rows, and publishResults swaps
 * the visible list and notifies the registered OnListFilteredListener. The count, item, id and
 * view methods all read the current list. Rows with id -1 are headers: filtering skips them and
 * getView draws them in inverted colors.
 */
package com.lornetra.talriLia.view.provider;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.lornetra.talriLia.R;
import com.lornetra.talriLia.adapter.OnListFilteredListener;
import com.lornetra.talriLia.model.MedicalSpecialty;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Set;

public class ProvidersListAdapter extends ArrayAdapter<MedicalSpecialty>
        implements Filterable, SectionIndexer {
    /**
     * Guards the copies made from the unfiltered snapshot inside performFiltering.
     */
    private final Object mLock = new Object();

    private int mFieldId = 0;

    /**
     * Null until the first filter run, then a fixed copy of the unfiltered rows that every later
     * filter starts from.
     */
    private ArrayList<MedicalSpecialty> mSpecialties;
    private OnListFilteredListener onListFilteredListener;

    /**
     * The rows currently shown; it starts as the caller's list and is replaced by each published
     * filter result.
     */
    private List<MedicalSpecialty> mObjects;

    private int mResource;
	private LayoutInflater mInflater;
    private ArrayFilter mFilter;
    Context mContext;
    HashMap<String, Integer> alphaIndexer;
    String[] sections;

    public ProvidersListAdapter(Context context, int textViewResourceId,
                                ArrayList<MedicalSpecialty> objects) {
        super(context, textViewResourceId, objects);

        mContext = context;
		mInflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mResource = textViewResourceId;
        mObjects = objects;
        mFieldId = 0;

        alphaIndexer = new HashMap<String, Integer>();

        // Walking backwards lets put overwrite later indexes, so each first letter maps to its
        // lowest position. If Cardiology is at 3 and Chiropractic at 5, C ends up mapped to 3.
        // Header rows contribute their letters too.
        for (int i = mObjects.size() - 1; i >= 0; i--) {
            alphaIndexer.put(mObjects.get(i).toString().substring(0, 1), i);
        }

        // Get the section letters
        Set<String> sectionLetters = alphaIndexer.keySet();
        // create a list from the set to sort
        ArrayList<String> sectionList = new ArrayList<String>(sectionLetters);

        // Sections are sorted once here and are not rebuilt when the list is filtered.
        Collections.sort(sectionList);
        sections = new String[sectionList.size()];

        sectionList.toArray(sections);

    }


    /**
     * Inserts a header before each run of rows sharing a first character. For Cardiology,
     * Chiropractic, Dermatology: at i=0, C differs from 0, so header C goes in at 0. At i=1 and
     * i=2 the first character matches and nothing changes. At i=3 header D is inserted, giving C,
     * Cardiology, Chiropractic, D, Dermatology. The comparison uses the raw character, while the
     * header text is upper-cased.
     */
    private void addAlphabeticalHeaders(List<MedicalSpecialty> data) {
        char headerCar = 0;

        for (int i = 0; i < data.size(); i++) {
            MedicalSpecialty spec = data.get(i);
            String name = spec.getName();
            // Rows with an empty name get no header and leave the current run unchanged.
            if (name.length() > 0) {
                char firstChar = name.charAt(0);
                if (headerCar != firstChar) {
                    headerCar = firstChar;
                    String header = Character.toUpperCase(headerCar) + "";
                    MedicalSpecialty medicalSpecialty = new MedicalSpecialty(-1, header, null);
                    data.add(i, medicalSpecialty);

                }
            }
        }

    }

    public void setOnListFilteredListener(OnListFilteredListener listener) {
        onListFilteredListener = listener;
    }

    @Override
    public int getCount() {
        return mObjects.size();
    }

    @Override
    public MedicalSpecialty getItem(int position) {
        return mObjects.get(position);
    }

    @Override
    public int getPosition(MedicalSpecialty item) {
        return mObjects.indexOf(item);
    }

    @Override
    public long getItemId(int position) {
        // This id is what ListView hands to onItemClick, which is why header rows report -1.
        return (long) mObjects.get(position).getId();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Views are recycled, so both colour branches are set on every call; otherwise a row
        // reused from a header would keep the header's colours.
        if (convertView == null) {
			convertView = mInflater.inflate(R.layout.list_item_1, parent, false);
        }

		MedicalSpecialty item = getItem(position);
        if (item != null) {
			TextView text = (TextView) convertView.findViewById(R.id.text_1);
            text.setText(item.getName());

			if (item.getId() == -1) {
                convertView.setBackgroundColor(mContext.getResources().getColor(R.color.black));
                text.setTextColor(mContext.getResources().getColor(R.color.white));

            } else {
                convertView.setBackgroundColor(mContext.getResources().getColor(R.color.transparent));
                text.setTextColor(mContext.getResources().getColor(R.color.black));
            }

        }
        return convertView;
    }

    public int getPositionForSection(int section) {
        // Look up the first position of the section's letter
        String letter = sections[section];
        // Returns the index of the first row whose name begins with that section's letter in the
        // current (possibly filtered) list, else the first row after it, else the last row.
        for (int i = 0; i < mObjects.size(); i++) {
            if (mObjects.get(i).toString().startsWith(letter)) {
                return i;
            }
        }
        for (int i = 0; i < mObjects.size(); i++) {
            if (mObjects.get(i).toString().compareTo(letter) > 0) {
                return i;
            }
        }
        return Math.max(mObjects.size() - 1, 0);
    }

    public int getSectionForPosition(int arg0) {
        return 0;
    }

    public Object[] getSections() {
        return sections;
    }

    @Override
    public Filter getFilter() {
        // Created on first use and reused, so the snapshot in mSpecialties persists across
        // searches.
        if (mFilter == null) {
            mFilter = new ArrayFilter();
        }
        return mFilter;
    }

    private class ArrayFilter extends Filter {
        @Override
        protected FilterResults performFiltering(CharSequence prefix) {
            FilterResults results = new FilterResults();

            // The snapshot is taken lazily, on the first filter, from whatever mObjects holds at
            // that moment.
            if (mSpecialties == null) {
                synchronized (mLock) {
                    mSpecialties = new ArrayList<MedicalSpecialty>(mObjects);
                }
            }

            // An empty prefix restores a copy of the full snapshot with its original headers and
            // no added letter headers.
            if (prefix == null || prefix.length() == 0) {
                synchronized (mLock) {
                    ArrayList<MedicalSpecialty> list = new ArrayList<MedicalSpecialty>(mSpecialties);
                    results.values = list;
                    results.count = list.size();
                }
            } else {
                // Both the prefix and each name are lower-cased with Locale.US, so matching
                // ignores case.
                String prefixString = prefix.toString().toLowerCase(Locale.US);

                ArrayList<MedicalSpecialty> values = mSpecialties;
                int count = values.size();

                final ArrayList<MedicalSpecialty> newValues = new ArrayList<MedicalSpecialty>(count);

                for (int i = 0; i < count; i++) {
                    MedicalSpecialty value = values.get(i);
                    String valueText = value.getName().toLowerCase(Locale.US);

                    // Header rows never match and are left out; fresh letter headers are added
                    // after the loop.
                    if (value.getId() != -1 ) {
                        // First matches first
                        if (valueText.startsWith(prefixString)) {
                            // Rows are de-duplicated by id, so a specialty listed both among the
                            // common rows and in the full list appears once.
                            boolean existing = false;
                            for (MedicalSpecialty medicalSpecialty: newValues) {
                                if (medicalSpecialty.getId() == value.getId()) {
                                    existing = true;
                                    break;
                                }
                            }

                            if (!existing) {
                                newValues.add(value);
                            }
                        }  else {
                            // matches within whole string
                            final String[] words = valueText.split("[\\s()]");
                            // The name is split on whitespace and parentheses. The prefix "card"
                            // matches "pediatric cardiology" through its second word, and the loop
                            // stops at the first matching word.
                            for (String word : words) {
                                if (word.startsWith(prefixString)) {
                                    boolean existing = false;
                                    for (MedicalSpecialty medicalSpecialty: newValues) {
                                        if (medicalSpecialty.getId() == value.getId()) {
                                            existing = true;
                                            break;
                                        }
                                    }

                                    if (!existing) {
                                        newValues.add(value);
                                    }
                                    break;
                                }

                            }

                        }
                    }
                }

                // Headers follow the order of the matches, so a letter that reappears after a
                // different one gets a second header.
                addAlphabeticalHeaders(newValues);
                results.values = newValues;
                results.count = newValues.size();
            }

            return results;
        }

        @Override
        protected void publishResults(CharSequence constraint,
                FilterResults results) {
            // noinspection unchecked
            mObjects = (List<MedicalSpecialty>) results.values;
            // An empty result invalidates the list instead of reporting a change.
            if (results.count > 0) {
                notifyDataSetChanged();
            } else {
                notifyDataSetInvalidated();
            }

            // The listener is called after every publish, including an empty one.
            if (onListFilteredListener != null)
                onListFilteredListener.onListFiltered(ProvidersListAdapter.this);

        }
	}

}
