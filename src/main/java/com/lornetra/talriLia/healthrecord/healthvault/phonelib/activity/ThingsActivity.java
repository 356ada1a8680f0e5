/*
 * Lists the Things passed in the "things" extra under the title from the "title" extra, and opens
 * ThingDataActivity for the one tapped. ThingTypesActivity sends the user here when a type holds
 * more than one Thing. A missing list shows a toast and leaves the screen without rows.
 */
package com.lornetra.talriLia.healthrecord.healthvault.phonelib.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.lornetra.talriLia.R;
import com.lornetra.talriLia.healthrecord.healthvault.adapter.ThingsAdapter;
import com.lornetra.talriLia.healthrecord.healthvault.model.Thing;

import java.util.ArrayList;

public class ThingsActivity extends BaseHealthRecordActivity {
	
	private ListView mListView;
	ArrayList<Thing> mThings;
	
	String mTitle;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setScreenLayout(R.layout.thingtypes);
		
		TextView  title_left = (TextView)findViewById(R.id.custom_title_left);
		
		Bundle extras = getIntent().getExtras();
		mTitle = extras.getString("title");
		
		title_left.setText(mTitle);
		
		// Unchecked cast of the serialized extra; null when the caller did not attach it.
		mThings = (ArrayList<Thing>) getIntent().getSerializableExtra("things");
		
		if (mThings != null) {
			mListView = (ListView) findViewById(R.id.thingtypeList);
			
			ThingsAdapter thingsAdapter = new ThingsAdapter(this, mThings);
			
			mListView.setAdapter(thingsAdapter);
			
			mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> arg0, View arg1,
						int position, long id) {
					// Position maps straight into mThings because the adapter was built over that
					// list.
					Thing thing = mThings.get(position);
					
					Intent intent = new Intent(ThingsActivity.this, ThingDataActivity.class);
					intent.putExtra("thingName", thing.getName());
					intent.putExtra("thingData", thing);
					// Passes on this screen's title rather than the thing's name, so the data
					// screen keeps the same header, while the name travels separately as
					// "thingName".
					intent.putExtra("title", mTitle);
					intent.putExtra("sessionId", mSessionId);
					startActivity(intent);
					
				}
			});
		} else {
			Toast.makeText(getBaseContext(), "No Data available", Toast.LENGTH_SHORT).show();
		}
	}
}
