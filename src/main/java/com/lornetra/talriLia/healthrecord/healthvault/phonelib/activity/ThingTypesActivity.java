/*
 * Lists the ThingType entries from the "thingTypes" extra and routes a tap by how many Things that
 * type holds. More than one opens ThingsActivity with the whole list. Exactly one skips straight
 * to ThingDataActivity with that Thing, and none shows a toast naming the type. Both forward paths
 * carry the type label as "title" and the session id.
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
import com.lornetra.talriLia.healthrecord.healthvault.adapter.ThingTypesAdapter;
import com.lornetra.talriLia.healthrecord.healthvault.model.ThingType;

import java.util.ArrayList;

public class ThingTypesActivity extends BaseHealthRecordActivity {
	
	private ListView mListView;
	ArrayList<ThingType> mThingTypes;

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setScreenLayout(R.layout.thingtypes);
		
		TextView  title_left = (TextView)findViewById(R.id.custom_title_left);

		Bundle extras = getIntent().getExtras();
		title_left.setText(extras.getString("title"));

		// Unchecked cast: the extra must hold an ArrayList of ThingType.
		mThingTypes = (ArrayList<ThingType>) getIntent().getSerializableExtra("thingTypes");
		mListView = (ListView) findViewById(R.id.thingtypeList);

		// Built over mThingTypes itself, so a click position indexes that list directly.
		final ThingTypesAdapter thingTypesAdapter = new ThingTypesAdapter(ThingTypesActivity.this, mThingTypes);

		mListView.setAdapter(thingTypesAdapter);
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {

				// The count stays 0 when the type has no Things list, so a null list and an empty
				// one both reach the toast.
				int thingCount = 0;
				if (mThingTypes != null && mThingTypes.get(position).getThings() != null) {
					thingCount = mThingTypes.get(position).getThings().size();
				}

				ThingType thingType = mThingTypes.get(position);

				if (thingCount > 0) {

					// For example, three things open the list screen, while a single thing goes
					// directly to its data.
					if (thingCount > 1) {
						Intent intent = new Intent(ThingTypesActivity.this, ThingsActivity.class);
						intent.putExtra("things", thingType.getThings());
						intent.putExtra("title", thingType.getLabel());
						intent.putExtra("sessionId", mSessionId);
						ThingTypesActivity.this.startActivity(intent);

					} else {

						Intent intent = new Intent(ThingTypesActivity.this, ThingDataActivity.class);
						// get(0) is the only element here, since thingCount is exactly 1 in this
						// branch.
						intent.putExtra("thingName", thingType.getThings().get(0).getName());
						intent.putExtra("thingData", thingType.getThings().get(0));
						intent.putExtra("title", thingType.getLabel());
						intent.putExtra("sessionId", mSessionId);
						ThingTypesActivity.this.startActivity(intent);
					}
				} else {
					Toast.makeText(view.getContext(), 
						String.format("No data available for %s", 
						thingType.getLabel()),
						Toast.LENGTH_SHORT)
						.show();
				}
			}

		});
	}
}
