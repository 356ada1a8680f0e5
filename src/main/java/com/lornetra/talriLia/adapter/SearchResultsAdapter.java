/*
 * Shows search results as list rows, each with a category icon, a title and a text line. Rows are
 * inflated from search_result_list_item. The constructor keeps the same list it hands to the base
 * adapter and builds a fast-scroll index from the first letter of each title, sorted into the
 * sections array. getItem, getItemId and getView all read that stored list, and the index is built
 * only once, at construction.
 */
package com.lornetra.talriLia.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.lornetra.talriLia.common.R;
import com.lornetra.talriLia.model.SearchResultItem;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Set;

/**
 * Adapter for displaying search results. Works the same as a regular array
 * adapter except that it also implements the SectionIndexer interface.
 *
 */
public class SearchResultsAdapter extends ArrayAdapter<SearchResultItem> implements SectionIndexer {
	@SuppressWarnings("unused")
	private static final String TAG = SearchResultsAdapter.class.getSimpleName();

	HashMap<String, Integer> alphaIndexer;
	String[] sections;
	Context mContext;

	/**
	 * The same list given to super, so the base adapter's count and these accessors see the same
	 * items.
	 */
	private ArrayList<SearchResultItem> results;
	
	public SearchResultsAdapter(Context context, int textViewResourceId, ArrayList<SearchResultItem> resultsList) {
		super(context, textViewResourceId, resultsList);
		this.mContext = context;
		this.results = resultsList;
		
		alphaIndexer = new HashMap<String, Integer>();
		
        int size = resultsList.size();
        // The backward walk leaves each letter at its earliest position. For titles "Cold", "Flu",
        // "Cough", "C" ends at 0 and "F" at 1. A null or empty title fails here.
        for (int i = size - 1; i >= 0; i--) {
            SearchResultItem element = resultsList.get(i);
            // We store the first letter of the title at its earliest position
            alphaIndexer.put(element.getTitle().substring(0, 1), i);
        }

        // We get the letters from the set. But Set is unordered so we cant use it.
        Set<String> sectionLetters = alphaIndexer.keySet();

        // create a list from the set to sort
        ArrayList<String> sectionList = new ArrayList<String>(sectionLetters);
        // The sort is case-sensitive, so lowercase initials form sections of their own after the
        // uppercase ones.
        Collections.sort(sectionList);
        sections = new String[sectionList.size()];
        sectionList.toArray(sections);
	}
	
	/* (non-Javadoc)
	 * @see android.widget.BaseAdapter#areAllItemsEnabled()
	 */
	@Override
	public boolean areAllItemsEnabled() {
		// Every row is clickable; the list has no separator rows.
		return true;
	}

	/* (non-Javadoc)
	 * @see android.widget.BaseAdapter#isEnabled(int)
	 */
	@Override
	public boolean isEnabled(int position) {
		return true;
	}

	@Override
	public SearchResultItem getItem(int position) {
		// The list's position lookup still throws for an index outside the list.
		return (results == null) ? null : results.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The id passed to item-click listeners is the result's term id, not its position.
		return (results == null) ? -1 : results.get(position).getTermId();
	}
	
	@Override
	public View getView(int pos, View convertView, ViewGroup parent) {
		View view = convertView;
		
		if (view == null) {
			LayoutInflater vi = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// Inflating with a null parent means layout parameters on the root element of the row
			// layout are not applied.
			view = vi.inflate(R.layout.search_result_list_item, null);
		}
		
		ImageView categoryIconView = (ImageView) view.findViewById(R.id.category_icon);
		TextView titleView = (TextView) view.findViewById(R.id.result_title);
		TextView textView = (TextView) view.findViewById(R.id.result_text);

		SearchResultItem item = results.get(pos);
		// A null entry leaves a recycled row showing its previous result.
		if (item != null) {
			titleView.setText(item.getTitle());
			textView.setText(item.getText());
			categoryIconView.setImageResource(item.getDrawableResourceId());
		}
		return view;
	}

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
