/*
 * Activity that lists all insurance carriers from sDbHelper, narrows the list by the text in a
 * filter box, and returns the tapped carrier's row id as "carrierId" with RESULT_OK. Every change
 * to the box goes through the text watcher into the adapter's filter, whether it is typed, cleared
 * by the reset button or filled in from speech recognition. The mic button starts the recognizer
 * for a result. onActivityResult writes the first match into the box, which refilters the list.
 */
package com.lornetra.talriLia.view.my;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.speech.RecognizerIntent;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.Toast;

import com.lornetra.talriLia.TalriliaBaseActivity;
import com.lornetra.talriLia.R;
import com.lornetra.talriLia.adapter.InsuranceCarriersAdapter;
import com.lornetra.talriLia.model.InsuranceCarrier;

import java.util.ArrayList;
import java.util.List;

public class InsuranceCarriers extends TalriliaBaseActivity {
	
	ArrayList<InsuranceCarrier> carriers;
	InsuranceCarriersAdapter cAdapter;
	EditText filterText;
	/**
	 * Lets onActivityResult tell the recognizer's result apart, matching it to the request started
	 * from the mic button.
	 */
	private final int REQUEST_CODE = 1746;
	private TextWatcher filterTextWatcher = new TextWatcher() {

		public void afterTextChanged(Editable s) {
		}

		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
		}

		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
			// Runs on every edit, so the adapter's filter is run again on each keystroke with the
			// box's full current text.
			cAdapter.getFilter().filter(s);
		}

	};
	
	private View.OnClickListener clickListener = new View.OnClickListener() {

		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.reset_button:
				// Clearing the box fires onTextChanged, which refilters with an empty string.
				filterText.setText("");
				break;
			case R.id.mic_button:
				PackageManager pm = getPackageManager();
		        // Checks that some activity handles speech recognition before launching, because
		        // startActivityForResult with no handler throws ActivityNotFoundException.
		        List<ResolveInfo> activities = pm.queryIntentActivities(
		                new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH), 0);
		        if (activities.size() > 0) {
		        	Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
		    		// Up to five matches are requested, but only the first is used.
		    		intent.putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 5);
		    		startActivityForResult(intent, REQUEST_CODE);
		    		Toast toast = Toast.makeText(InsuranceCarriers.this, "Loading Voice recognizer...", Toast.LENGTH_SHORT);
		    		toast.show();
		        } else {
		        	Toast.makeText(InsuranceCarriers.this, "This action is not available on this device.", Toast.LENGTH_SHORT).show();
		        }

				break;
			default:
				break;
			}

		}
	};
	
	private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
		public void onItemClick(AdapterView<?> av, View v, int pos, long id) {
			
			// The tap is recorded before the result is set and the activity finishes.
			captureData("my_insurance", id, "insurance_carrier", null);
			
			// Make the result intent and send it back...
			Intent returnIntent = new Intent();
			returnIntent.putExtra("carrierId", id);
			setResult(RESULT_OK,returnIntent);
			finish();

		}
	};
			
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.my_insurance_carriers);
		
		carriers = sDbHelper.getInsuranceCarriers();
		
		cAdapter = new InsuranceCarriersAdapter(
					InsuranceCarriers.this,
					R.layout.list_item_1,
					carriers);

		// Fill in our carriers list
		ListView carriersList = (ListView)this.findViewById(R.id.my_carriers_list);
		carriersList.setAdapter(cAdapter);
		carriersList.setFastScrollEnabled( true );
		carriersList.clearDisappearingChildren();
		carriersList.setOnItemClickListener(itemClickListener);
		carriersList.setAdapter(cAdapter);
		carriersList.clearDisappearingChildren();
		carriersList.requestFocus();
		
		ImageButton resetButton = (ImageButton) findViewById(R.id.reset_button);
		ImageButton micButton = (ImageButton) findViewById(R.id.mic_button);
		filterText = (EditText) findViewById(R.id.filter_box);
		// The watcher is added after cAdapter is built, because onTextChanged calls cAdapter's
		// filter.
		resetButton.setOnClickListener(clickListener);
		micButton.setOnClickListener(clickListener);
		filterText.addTextChangedListener(filterTextWatcher);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == REQUEST_CODE && resultCode == RESULT_OK && data != null) {
			List<String> matches = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
			if (matches != null && matches.size() > 0) {
				filterText.setText(matches.get(0));
			}
		}
	}

	/* (non-Javadoc)
	 * @see android.app.Activity#onStart()
	 */
	@Override
	protected void onStart() {
		super.onStart();
	}

	/* (non-Javadoc)
	 * @see android.app.Activity#onDestroy()
	 */
	@Override
	protected void onDestroy() {
		// Detaches the watcher before teardown. filterText is assigned in onCreate, so this relies
		// on onCreate having completed.
		filterText.removeTextChangedListener(filterTextWatcher);

		super.onDestroy();
	}

}
