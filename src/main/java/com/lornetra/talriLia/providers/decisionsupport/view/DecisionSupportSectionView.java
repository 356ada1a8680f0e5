/*
 * Shows one decision-support Section as a titled list of tappable rows. setSection builds one row
 * view per Row, with dividers between rows. Each tap reports the section and that row's Row to the
 * listener given to setDecisionSupportListener. setWrappingRules limits how many lines a title may
 * take: called after setSection, it clears the rows and rebuilds them so the limit applies; called
 * before, it only stores the limit for the next build.
 */
package com.lornetra.talriLia.providers.decisionsupport.view;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lornetra.talriLia.providers.R;
import com.lornetra.talriLia.providers.decisionsupport.DecisionSupportWorker;
import com.lornetra.talriLia.providers.decisionsupport.model.Row;
import com.lornetra.talriLia.providers.decisionsupport.model.Section;

public class DecisionSupportSectionView extends LinearLayout {
	private TextView mTitleText;
	private LinearLayout mRowsHolder;
	
	public DecisionSupportSectionView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}
	
	public DecisionSupportSectionView(Context context) {
		super(context);
		init();
	}
	
	private void init() {
		LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	    inflater.inflate(R.layout.view_decision_support_section, this);
	    mTitleText = (TextView) findViewById(R.id.titleText);
	    mRowsHolder = (LinearLayout) findViewById(R.id.rowsHolder);
	}
	
	/**
	 * Read when a row is tapped, so a listener set after setSection still receives taps.
	 */
	DecisionSupportWorker.DecisionSupportListener mListener;
	public void setDecisionSupportListener(DecisionSupportWorker.DecisionSupportListener listener) {
		mListener = listener;
	}
	
	/**
	 * One instance is shared by every row view; it reads the Row from the tapped view, which must
	 * be a DecisionSupportSectionRowView.
	 */
	OnClickListener mRowClickListener = new OnClickListener() {

		@Override
		public void onClick(View v) {
			if (mListener!=null) {
				DecisionSupportSectionRowView rowView = (DecisionSupportSectionRowView) v;
				Row row = rowView.getRow();
				mListener.onDecisionMade(mSection, row);
			}
		}
	};
	
	Section mSection;
	/**
	 * Adds to mRowsHolder without clearing it first, so each direct call appends rows.
	 * setWrappingRules removes the old views before it calls this.
	 */
	public void setSection(Section section) {
		mSection = section;
		mTitleText.setText(deSlug(section.getName()));
		// Every divider is full width and 3 pixels tall, and all dividers share this one params
		// object.
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                LayoutParams.MATCH_PARENT,
                3);
		for (int i=0; i<mSection.getRows().size(); i++) {
			Row row = mSection.getRows().get(i);
			DecisionSupportSectionRowView rowView = new DecisionSupportSectionRowView(getContext());
			rowView.setOnClickListener(mRowClickListener);
			mRowsHolder.addView(rowView);
			// A divider is created for every row but added only between rows: 3 rows give 2
			// dividers, one after the first row and one after the second.
			View divider = new View(getContext());
			divider.setBackgroundColor(0xFFEBEBEB);
			if (i<mSection.getRows().size()-1) {
				mRowsHolder.addView(divider, params);
			}
			rowView.setRow(row);
			// A limit of 0 or less leaves the title's line count as the layout sets it; the
			// ellipsis is applied only when there is also a line limit.
			if (mMaxNumberOfLines>0) {
				TextView titleText = (TextView) rowView.findViewById(R.id.titleText);
				titleText.setMaxLines(mMaxNumberOfLines);
				if (mUseEllipsize) {
					titleText.setEllipsize(TextUtils.TruncateAt.END);
				}
			}
			
		}
	}
	
	private int mMaxNumberOfLines;
	private boolean mUseEllipsize;
	public void setWrappingRules(int maxNumberOfLines, boolean useEllipsize) {
		mMaxNumberOfLines = maxNumberOfLines;
		mUseEllipsize = useEllipsize;
		if (mSection!=null) {
			mRowsHolder.removeAllViews();
			setSection(mSection);
		}
	}
	
	public Section getSection() {
		return mSection;
	}
	/**
	 * Splits on hyphens, upper-cases the first character of each part and joins the parts with
	 * single spaces, so "urgent-care" becomes "Urgent Care"; all other characters are kept as they
	 * are.
	 */
	private String deSlug(String str) {
		String toReturn = "";
		String[] split = str.split("-");
		for (int i=0; i<split.length; i++) {
			String append = " ";
			if (i==split.length-1) {
				append = "";
			}
			char[] chars = split[i].toCharArray();
			chars[0] = Character.toUpperCase(chars[0]);
			toReturn += String.valueOf(chars)+append;
		}
		return toReturn;
	}
}
