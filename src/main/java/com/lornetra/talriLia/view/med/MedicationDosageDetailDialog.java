/*
 * Shows a full-screen single-choice list of strings, reports the tapped string to a
 * MedicationDosageDetailDialogListener and then closes. Callers use show(String) so that the
 * matching row's index is stored before onCreate runs on the first show and checks that row in the
 * list.
 */
package com.lornetra.talriLia.view.med;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.lornetra.talriLia.R;

import java.util.ArrayList;

public class MedicationDosageDetailDialog extends AlertDialog {

	/**
	 * Rows shown in the list; the same list is searched both to preselect a row and to resolve a
	 * tap.
	 */
	ArrayList<String> mValues;
	private ArrayAdapter<String> mAdapter;
	private ListView mListView;

	/**
	 * Row checked when the list is built; it stays 0 unless show(String) finds a matching value.
	 */
	private int mSelectedIndex;
	MedicationDosageDetailDialogListener mMedicationDosageDetailDialogListener;

	public MedicationDosageDetailDialog(Context context, ArrayList<String> values, MedicationDosageDetailDialogListener listener) {
		super(context);
		mValues = values;
		mMedicationDosageDetailDialogListener = listener;
		
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dosage_details_dialog);
		getWindow().setLayout(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		// Clearing these window flags lets the dialog window take focus and work with the input
		// method instead of staying non-focusable.
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
		
		mAdapter = new ArrayAdapter<String>(getContext(), R.layout.single_choice_item1, mValues);
		mListView = (ListView)findViewById(R.id.my_carriers_list);
		mListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		mListView.setAdapter(mAdapter);
		mListView.setFastScrollEnabled(true);
		mListView.setOnItemClickListener(mItemClickListener);
		mListView.setAdapter(mAdapter);
		
		mListView.setItemChecked(mSelectedIndex, true);
		mListView.requestFocus();
	}

	private OnItemClickListener mItemClickListener = new OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View v, int index, long arg3) {

			// Compares the tapped row's text with each value, so the listener receives the first
			// equal string from mValues; the cast relies on each row view being a TextView.
			for (String mValue : mValues) {
				if(mValue.equals(((TextView) v).getText().toString())) {
					// set the value and dismiss the dialog
					mMedicationDosageDetailDialogListener.onSelectedValue(mValue);
					dismiss();
					break;
				}
			}
		}
	};
	
	/**
	 * Linear search for an exactly equal value; a null or unmatched argument leaves the index as
	 * it was, e.g. values ["5 mg", "10 mg"] with "10 mg" give index 1.
	 */
	public void show(String selectedValues) {
		if(selectedValues!=null) {
			for		(int i = 0; i<mValues.size(); i++) {
					if(mValues.get(i).equals(selectedValues)){
						mSelectedIndex = i;
						break;
					}
				}
		}
		show();
	}
	
	@Override
	public void dismiss() {
		super.dismiss();
	}	
}
