/*
 * Shows the fixed category list for the profile named in the launching intent. A tap asks the
 * manager for that category's things within the profile and record. It then opens
 * ThingTypesActivity with the returned category's thing types, its label and the session id. A
 * failed read shows a toast and stays on this screen.
 */
package com.lornetra.talriLia.healthrecord.healthvault.phonelib.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.lornetra.talriLia.R;
import com.lornetra.talriLia.healthrecord.healthvault.HealthVaultConstants;
import com.lornetra.talriLia.healthrecord.healthvault.model.Category;

import java.util.ArrayList;

/**
 * Lists the categories of one profile; a tap reads the category's things from the profile's
 * record and opens its thing types.
 */
public class CategoriesActivity extends BaseHealthRecordActivity {

	private ListView mListView;
	/**
	 * List row positions match the indexes here, because the labels are built from this list in
	 * the same order.
	 */
	ArrayList<Category> mCategories;
	String mProfileId;
	String mRecordId;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// This reuses the thing-types layout; its list view and title view are looked up below.
		setScreenLayout(R.layout.thingtypes);

		TextView title_left = (TextView) findViewById(R.id.custom_title_left);

		Bundle extras = getIntent().getExtras();
		mProfileId = extras.getString("ProfileId");
		mRecordId = extras.getString("RecordId");
		title_left.setText(extras.getString("profileName"));

		mCategories = HealthVaultConstants.getCategories();
		ArrayList<String> labels = new ArrayList<String>();
		for (Category category : mCategories) {
			labels.add(category.getLabel());
		}

		mListView = (ListView) findViewById(R.id.thingtypeList);
		mListView.setAdapter(new ArrayAdapter<String>(this, R.layout.thingtype_row, R.id.thingtype_label, labels));
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Category category = mCategories.get(position);
				try {
					// The returned category is what the next screen gets, while the entry in
					// mCategories is not replaced.
					category = mHealthVaultManager.getThings(category, mProfileId, mRecordId);
				} catch (Exception e) {
					e.printStackTrace();
					// The label comes from the category as it was listed, since the read failed
					// before any reassignment.
					Toast.makeText(getBaseContext(), "Error while loading " + category.getLabel(), Toast.LENGTH_SHORT).show();
					return;
				}

				Intent intent = new Intent(CategoriesActivity.this, ThingTypesActivity.class);
				intent.putExtra("thingTypes", category.getThingTypes());
				intent.putExtra("title", category.getLabel());
				intent.putExtra("sessionId", mSessionId);
				startActivity(intent);
			}
		});
	}
}
