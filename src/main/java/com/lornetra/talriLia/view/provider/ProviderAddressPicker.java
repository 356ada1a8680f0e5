/*
 * Lets the user choose one of several provider addresses and returns it to the caller. The
 * launching intent must carry parallel string arrays "addresses" and "phones", which onCreate
 * pairs into a single-choice list. Pressing save returns the checked pair as "address" and "phone"
 * with RESULT_OK.
 */
package com.lornetra.talriLia.view.provider;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;

import com.lornetra.talriLia.TalriliaBaseActivity;
import com.lornetra.talriLia.R;

import java.util.ArrayList;
import java.util.List;

public class ProviderAddressPicker extends TalriliaBaseActivity {

	ListView mList;
	ArrayAdapter<String[]> mAdapter;

	private Button mSaveButtn;
	private View.OnClickListener mSaveClickListener = new View.OnClickListener() {
		@Override public void onClick(View v) {
			// The adapter checks row 0 when it first draws, so a position is normally checked by
			// the time save is pressed.
			int selectedItem = mList.getCheckedItemPosition();
			String[] strings = mAdapter.getItem(selectedItem);
			String address = strings[0];
			String phone = strings[1];

			Intent result = new Intent();
			result.putExtra("address", address);
			result.putExtra("phone", phone);
			setResult(RESULT_OK, result);
			finish();
		}
	};

	private AdapterView.OnItemClickListener mItemClickLstener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// Marking the row checked and then refreshing rebinds every visible row, so the
			// previously selected radio button clears.
			mList.setItemChecked(position, true);
			mAdapter.notifyDataSetChanged();
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.provider_address_picker);

		mList = (ListView) findViewById(R.id.locationList);

		mSaveButtn = (Button) findViewById(R.id.saveButton);
		mSaveButtn.setOnClickListener(mSaveClickListener);

		Bundle extras = getIntent().getExtras();
		String[] addresses = extras.getStringArray("addresses");
		String[] phones = extras.getStringArray("phones");
		List<String[]> items = new ArrayList<String[]>();
		// Pairs are built by index over the addresses, so phones must have at least as many
		// entries.
		for (int ii = 0; ii < addresses.length; ++ii) {
			items.add(new String[] {addresses[ii], phones[ii] });
		}

		// Every row's content comes from the overridden getView, which builds its own view for
		// each row.
		mAdapter = new ArrayAdapter<String[]>(this, android.R.layout.simple_list_item_single_choice, android.R.id.text1, items) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				// The first one is selected by default.
				if (mList.getCheckedItemPosition() == -1) {
					// Makes the first row the default choice the first time any row is drawn.
					mList.setItemChecked(0,true);
				}
				ProviderAddressListItem listItem;
				if (convertView == null) {
					listItem = new ProviderAddressListItem(getContext());
				} else {
					// Recycled views come from this adapter's own earlier calls, so the cast
					// matches what it creates.
					listItem = (ProviderAddressListItem) convertView;
				}
				String[] address = getItem(position);
				listItem.setStuff(address[0], address[1]);
				// The checked state is reapplied on every bind, so recycled rows don't keep a
				// stale selection.
				boolean checked = mList.getCheckedItemPosition() == position;
				listItem.setChecked(checked);
				return listItem;
			}
		};
		mList.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		mList.setAdapter(mAdapter);
		mList.setOnItemClickListener(mItemClickLstener);

	}

	@Override public void onPause() {
		super.onPause();
	}

}
