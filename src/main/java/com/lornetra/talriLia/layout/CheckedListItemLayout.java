/*
 * Row layout that reports and changes its checked state through a child CheckedTextView with id
 * text1, so a list in choice mode can check rows built from it.
 */
package com.lornetra.talriLia.layout;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Checkable;
import android.widget.CheckedTextView;
import android.widget.RelativeLayout;

import com.lornetra.talriLia.R;

public class CheckedListItemLayout extends RelativeLayout implements Checkable {

	private final static String TAG = CheckedListItemLayout.class.getSimpleName();
	
	private CheckedTextView mCheckedTextView;

	public CheckedListItemLayout(Context context) {
		this(context, null);
	}

	public CheckedListItemLayout(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public CheckedListItemLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	public boolean isChecked() {
		return mCheckedTextView.isChecked();
	}

	@Override
	public void onAttachedToWindow() {
		super.onAttachedToWindow();
		// The child is looked up only once the row is attached and stays null until then.
		// isChecked, setChecked and toggle therefore need an attached row that contains text1.
		mCheckedTextView = (CheckedTextView) findViewById(R.id.text1);
	}

	public void setChecked(boolean checked) {
		mCheckedTextView.setChecked(checked);
	}

	public void toggle() {
		mCheckedTextView.toggle();
	}

}
