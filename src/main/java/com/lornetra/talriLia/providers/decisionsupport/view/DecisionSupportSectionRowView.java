/*
 * Draws one decision-support Row as a list entry. The constructor inflates the layout and finds
 * the child views. setRow then fills in the title, an optional subtitle, an icon chosen by key,
 * and one dollar sign per care level. The Row is kept so the section's click handler can read it
 * back through getRow.
 */
package com.lornetra.talriLia.providers.decisionsupport.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lornetra.talriLia.providers.R;
import com.lornetra.talriLia.providers.decisionsupport.model.Row;

public class DecisionSupportSectionRowView extends LinearLayout {
	private TextView mTitleText;
	private TextView mSubTitleText;
	private TextView mPriceLevelText;
	private ImageView mIcon;
	
	public DecisionSupportSectionRowView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}
	
	public DecisionSupportSectionRowView(Context context) {
		super(context);
		init();
	}
	
	private void init() {
		LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	    inflater.inflate(R.layout.view_decision_support_sectin_row, this);
	    mTitleText = (TextView) findViewById(R.id.titleText);
	    mSubTitleText = (TextView) findViewById(R.id.subTitleText);
	    mPriceLevelText = (TextView) findViewById(R.id.priceLevelText);
	    mIcon = (ImageView) findViewById(R.id.icon);
	}
	
	/**
	 * Set only by setRow; getRow returns null until setRow has been called.
	 */
	private Row mRow;
	public void setRow(Row row) {
		mRow = row;
		mTitleText.setText(row.getTitle());
		// The subtitle is shown only when it is set and is not the literal text "null"; otherwise
		// its visibility stays as the layout declares it.
		if (row.getSubtitle()!=null && !row.getSubtitle().equals("null")) {
			mSubTitleText.setVisibility(View.VISIBLE);
			mSubTitleText.setText(row.getSubtitle());
		}
		// A row without icon_server_id keeps the layout's default icon.
		// Unknown ids keep the layout's default icon.
		if ("green_check".equals(row.getIconServerId())) {
			mIcon.setImageResource(R.drawable.green_check);
		} else if ("red_x".equals(row.getIconServerId())) {
			mIcon.setImageResource(R.drawable.red_x);
		} else if ("nurse_line".equals(row.getIconServerId())) {
			mIcon.setImageResource(R.drawable.nurse);
		} else if ("dollar".equals(row.getIconServerId())) {
			mIcon.setImageResource(R.drawable.bank);
		} else if ("onsite".equals(row.getIconServerId())) {
			mIcon.setImageResource(R.drawable.onsite);
		} else if ("telemedicine".equals(row.getIconServerId())) {
			mIcon.setImageResource(R.drawable.ds_phone);
		}
		// One "$" per care level: care_level 3 gives "$$$", and 0 or a negative value gives an
		// empty string.
		String priceLevelText = "";
		for (int i=0; i<row.getCareLevel(); i++) {
			priceLevelText += "$";
		}
		mPriceLevelText.setText(priceLevelText);
	}
	
	public Row getRow() {
		return mRow;
	}
}
