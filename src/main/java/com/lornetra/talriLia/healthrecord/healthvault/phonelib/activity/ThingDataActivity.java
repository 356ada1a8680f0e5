/*
 * Shows the field values of a single Thing, received as the serializable "thingData" extra, in a
 * list under the title taken from the "title" extra.
 */
package com.lornetra.talriLia.healthrecord.healthvault.phonelib.activity;

import android.os.Bundle;
import android.widget.ListView;
import android.widget.TextView;

import com.lornetra.talriLia.R;
import com.lornetra.talriLia.healthrecord.healthvault.StringUtil;
import com.lornetra.talriLia.healthrecord.healthvault.adapter.ThingDataAdapter;
import com.lornetra.talriLia.healthrecord.healthvault.model.Thing;
import com.lornetra.talriLia.healthrecord.healthvault.model.ThingFieldData;

import java.util.ArrayList;

public class ThingDataActivity extends BaseHealthRecordActivity {

	private String mThingName;
	private ListView mListView;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setScreenLayout(R.layout.thingdata);

		TextView  title_left = (TextView)findViewById(R.id.custom_title_left);

		// Absent when the caller did not attach it, in which case the list below stays empty.
		Thing thing = (Thing) getIntent().getSerializableExtra("thingData");
		
		Bundle extras = getIntent().getExtras();
		mThingName = extras.getString("thingName");
		title_left.setText(extras.getString("title"));
		
		// A null or blank name becomes "". Otherwise each space becomes " -" before camel-casing,
		// so "blood pressure" is first turned into "blood -pressure".
		if (mThingName == null || mThingName.trim().length() == 0) {
			mThingName = "";
		}
		else {
			mThingName = mThingName.replaceAll(" ", " -");
			mThingName = StringUtil.toCamelCase(mThingName);
		}
		
		if (thing != null) {
			
			ArrayList<ThingFieldData> thingData = thing.getData();
			
			// The adapter is attached only when there is at least one field.
			if (thingData != null && thingData.size() != 0) {
				mListView = (ListView) findViewById(R.id.thingdataList);
				ThingDataAdapter thingDataAdapter = new ThingDataAdapter(this, thingData);
				mListView.setAdapter(thingDataAdapter);
			}
		}
	}
}
