/*
 * Adapts a list of provider items for a list view, filling each row of a two-text layout and
 * drawing items whose id is -1 as grey header rows. The constructor builds a fast-scroll index
 * once. It maps the first character of each item's toString to the lowest position holding it,
 * then sorts those characters into the sections array. getPositionForSection reads that map, while
 * getSectionForPosition always answers 0. Nothing here rebuilds the index, so it describes the
 * list as it was at construction.
 */
package com.lornetra.talriLia.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.lornetra.talriLia.common.R;
import com.lornetra.talriLia.my.FacilityDataItem;
import com.lornetra.talriLia.my.PhysicianDataItem;
import com.lornetra.talriLia.my.ProviderDataItem;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Set;

/**
 * ArrayAdapter for saved providers. It uses an inflater to inflate a custom layout for
 * each list item.
 *
 */
public class SavedProvidersListAdapter extends FilterableArrayAdapter<ProviderDataItem> implements SectionIndexer {

	/**
	 * Obtained once in the constructor and reused by getView for every row it has to inflate.
	 */
	private LayoutInflater mInflater;

	/**
	 * First character of an item's text mapped to the smallest position where that character
	 * starts an item.
	 */
	HashMap<String, Integer> alphaIndexer;
	String[] sections;
	Context mContext;

	private int mFieldId = 0;

	public SavedProvidersListAdapter(Context context, ArrayList<ProviderDataItem> data) {
		super(context, 0, data);

		mContext = context;
		this.mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// getCount and getItem read mFilteredData, so it must hold the same list the section index
		// below is built from.
		mFilteredData = data;

		mFieldId = 0;

		 alphaIndexer = new HashMap<String, Integer>();
         int size = mFilteredData.size();
         // Walking from the end lets earlier positions overwrite later ones. For "Adams", "Baker",
         // "Allen" at 0, 1, 2, "A" maps first to 2 and then to 0.
         for (int i = size - 1; i >= 0; i--) {
        	 ProviderDataItem element = mFilteredData.get(i);
        	 
        	 // Skip null entries.
        	 if (element != null) {
	             // An item whose toString is empty makes substring(0, 1) throw here.
	             alphaIndexer.put(element.toString().substring(0, 1), i);
        	 }
         }

         Set<String> sectionLetters = alphaIndexer.keySet();

         // create a list from the set to sort
         ArrayList<String> sectionList = new ArrayList<String>(sectionLetters);
         // Natural String order is case-sensitive, so a lowercase "a" section sorts after "Z".
         Collections.sort(sectionList);
         sections = new String[sectionList.size()];
         sectionList.toArray(sections);
	}

	@Override
	public int getCount() {
		return mFilteredData.size();
	}

	@Override
	public ProviderDataItem getItem(int position) {
		return mFilteredData.get(position);
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		View rowView = convertView;

		if (rowView == null) {
			// Rows are inflated only when the list offers no recycled view; attachToRoot is false
			// because the list adds the row itself.
			rowView = mInflater.inflate(R.layout.list_item_with_subtext, parent, false);
		}

		ProviderDataItem item = getItem(position);
		TextView mainTextView = (TextView) rowView.findViewById(R.id.text_1);
		TextView subtextView = (TextView) rowView.findViewById(R.id.text_2);

		// A null item leaves a recycled row showing whatever it held before.
		if (item != null) {
			// An id of -1 marks a header row
			if (item.getId() == -1) {
				// Background, text colour and subtext visibility are set in both branches because
				// recycled views carry them over, so a reused header would otherwise stay grey.
				rowView.setBackgroundColor(getContext().getResources().getColor(R.color.midGrey));
				mainTextView.setTextColor(getContext().getResources().getColor(R.color.white));
				mainTextView.setText(item.getName());
				subtextView.setVisibility(View.GONE);
			} else {
				rowView.setBackgroundColor(getContext().getResources().getColor(R.color.transparent));
				mainTextView.setTextColor(getContext().getResources().getColor(R.color.black));
				mainTextView.setText(item.toString());
				subtextView.setText(item.getSubstring());

				// Show secondary text for physicians; hide it for facilities and
				// empty text.
				if (item instanceof PhysicianDataItem) {
					subtextView.setVisibility(View.VISIBLE);
				} else if (item instanceof PhysicianDataItem || item instanceof FacilityDataItem) {
					subtextView.setVisibility(View.GONE);
				} else {
					// Providers that are neither physicians nor facilities show the subtext only
					// when it is non-null and non-empty.
					if (item.getSubstring() != null && item.getSubstring().length() > 0) {
						subtextView.setVisibility(View.VISIBLE);
					} else {
						subtextView.setVisibility(View.GONE);
					}
				}
			}
		}        
		
		return rowView;
	}

    /**
     * section must index into sections; the Integer from the map is unboxed into the returned
     * position.
     */
    public int getPositionForSection(int section) {
        String letter = sections[section];

        return alphaIndexer.get(letter);
    }

    /**
     * Every position reports section 0.
     */
    public int getSectionForPosition(int position) {
        return 0;
    }

    public Object[] getSections() {
        return sections;
    }
}
