/*
 * Shows Disease entries as rows with a name and a description, styles header rows and
 * life-threatening causes differently, and gives a fast-scroll letter index. The constructor sets
 * the inherited mFilteredData to the given list and builds the letter index from it once.
 * getCount, getItem, getPosition and getItemId all read mFilteredData. getView styles each row
 * from scratch, because a recycled row may still carry header or critical styling, and it loads
 * the warning icon once and reuses it.
 */
package com.lornetra.talriLia.adapter;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.lornetra.talriLia.common.R;
import com.lornetra.talriLia.model.Disease;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Set;

public class SymptomCausesAdapter extends FilterableArrayAdapter<Disease> implements SectionIndexer {
	
	private int mResource;
	
	private LayoutInflater mInflater;
	
	private int mFieldId = 0; 
	
	Context mContext;
	HashMap<String, Integer> alphaIndexer;
	/**
	 * Loaded for the first life-threatening row and reused, bounds included, for every later one.
	 */
	private Drawable mLifeThreateningDrawable;
	String[] sections;
	
	public SymptomCausesAdapter(Context context, int resource, ArrayList<Disease> objects) {
        super(context, resource, objects);
        this.mContext = context;
        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mResource = resource;
        mFilteredData = objects;
        mFieldId = 0;
        alphaIndexer = new HashMap<String, Integer>();
        	// Walking backwards leaves each first character mapped to its lowest position:
        	// "Asthma", "Angina", "Burn" gives A->0, B->2. Each name's toString must be non-empty.
        	for (int i = mFilteredData.size() - 1; i >= 0; i--) {
            alphaIndexer.put(mFilteredData.get(i).toString().substring(0, 1), i);
        }

        Set<String> sectionLetters = alphaIndexer.keySet();

        // create a list from the set to sort
        ArrayList<String> sectionList = new ArrayList<String>(sectionLetters);

        // Sorted in natural String order, so uppercase letters come before lowercase ones; the
        // sections are built only here.
        Collections.sort(sectionList);

        sections = new String[sectionList.size()];

        sectionList.toArray(sections);
    }
	
	
	@Override
    public int getCount() {
		return mFilteredData.size();
    }

    @Override
    public Disease getItem(int position) {
        return mFilteredData.get(position);
    }

    @Override
    public int getPosition(Disease item) {
        return mFilteredData.indexOf(item);
    }

    @Override
    public long getItemId(int position) {
         return mFilteredData.get(position).getId();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View v = convertView;
        
        if (v == null) {
        	v = mInflater.inflate(R.layout.list_item_with_description, parent, false);
        }

        Disease item = getItem(position);
        if (item != null) {
        	TextView text1 = (TextView) v.findViewById(R.id.text_1);
        	// One ellipsized line keeps a long name to a single line above the description.
        	text1.setMaxLines(1);
        	text1.setEllipsize(TextUtils.TruncateAt.END);
        	TextView description = (TextView) v.findViewById(R.id.text_description);
        	// an id of -1 marks a header row rather than a real cause
        	if (item.getId() == -1) {
        		// Both branches set visibility, background and text colour, so a recycled view
        		// never keeps the previous row's styling.
        		description.setVisibility(View.GONE);
        		v.setBackgroundColor(getContext().getResources().getColor(R.color.midGrey));
        		text1.setTextColor(getContext().getResources().getColor(R.color.white));
        	} else {
        		description.setVisibility(View.VISIBLE);
        		v.setBackgroundColor(getContext().getResources().getColor(R.color.transparent));
        		text1.setTextColor(getContext().getResources().getColor(R.color.black));
        	}
        	
            text1.setText(item.getName());
            if (item.isLifeThreatening()) {
            	if (mLifeThreateningDrawable == null) {
            		mLifeThreateningDrawable = getContext().getResources().getDrawable(R.drawable.btn_providers);
            		// setCompoundDrawables draws using the drawable's own bounds, so the bounds
            		// are set here to a 16dp square.
            		int dp16 = dipToPixels(16);
            		mLifeThreateningDrawable.setBounds(0, 0, dp16, dp16);
            	}
            	description.setCompoundDrawablePadding(dipToPixels(5));
            	description.setCompoundDrawables(mLifeThreateningDrawable, null, null,null);
            	// The span covers the critical label plus its " - " separator, so only that prefix
            	// is drawn dark red and the description after it keeps the default colour.
            	String criticalText = mContext.getString(R.string.critical) + " - ";
            	String descriptionText = criticalText + item.getDescription();
            	Spannable spanText = new SpannableString(descriptionText);
            	spanText.setSpan(new ForegroundColorSpan(getContext().getResources().getColor(R.color.darkRed)), 0, criticalText.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            	description.setText(spanText);
            	
            	
            } else {
            	// Clears the icon and padding that a recycled critical row may still carry.
            	description.setCompoundDrawablePadding(0);
            	description.setCompoundDrawables(null, null, null, null);
            	description.setText(item.getDescription());
            }
        }

        return v;
    }
    
    private int dipToPixels(int dip)
	{
		// Converts dp to pixels using the screen density, and the cast drops any fraction: 16dp at
		// density 2.0 gives 32.
		return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dip, getContext().getResources()
				.getDisplayMetrics());
	}
    
    public int getPositionForSection(int section)
	{
		String name = sections[section];
		// Returns the first position stored for that letter in the initial list.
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

}
