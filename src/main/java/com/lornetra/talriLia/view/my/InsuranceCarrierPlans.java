/*
 * Activity that shows the plans of one insurance carrier and hands the chosen plan back to its
 * caller. The carrier id comes from saved state or from the launching intent's "carrierId" extra,
 * and the plans for that id are loaded from sDbHelper. Tapping a row records the pick with
 * captureData, then finishes with RESULT_OK and the row id under "planId".
 */
package com.lornetra.talriLia.view.my;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;

import com.lornetra.talriLia.TalriliaBaseActivity;
import com.lornetra.talriLia.R;
import com.lornetra.talriLia.adapter.InsuranceCarrierPlansAdapter;
import com.lornetra.talriLia.model.InsuranceCarrierPlan;

import java.util.ArrayList;

public class InsuranceCarrierPlans extends TalriliaBaseActivity {
	
	ArrayList<InsuranceCarrierPlan> plans;
	InsuranceCarrierPlansAdapter cAdapter;
	EditText filterText;
	private long carrierId;
		
	private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
		public void onItemClick(AdapterView<?> av, View v, int pos, long id) {
			
			captureData("my_insurance", id, "insurance_carrier_plan", null);
			
			// Make the result intent and send it back...
			Intent returnIntent = new Intent();
			returnIntent.putExtra("planId", id);
			setResult(RESULT_OK,returnIntent);
			finish();

		}
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.my_insurance_carrier_plans);
		
		// Saved state takes priority over the intent. A negative value means no id, and the
		// activity is finished. An absent extra reads as 0 through getLong, which passes the
		// check.
		carrierId = -1;
		if (savedInstanceState != null) {
			carrierId = savedInstanceState.getLong("carrierId", -1);
		} 
		if (carrierId < 0) {
			Bundle extras = getIntent().getExtras();
			carrierId = extras != null ? extras.getLong("carrierId") : -1;
		}
		if (carrierId < 0) {
			finish();
		}
		
		plans = sDbHelper.getInsuranceCarrierPlans(carrierId);
		
		cAdapter = new InsuranceCarrierPlansAdapter(
					InsuranceCarrierPlans.this,
					R.layout.list_item_1,
					plans);

		// Fill in our plans list
		ListView plansList = (ListView)this.findViewById(R.id.my_carrier_plans_list);
		plansList.setAdapter(cAdapter);
		plansList.setFastScrollEnabled( true );
		plansList.clearDisappearingChildren();
		plansList.setOnItemClickListener(itemClickListener);
		plansList.setAdapter(cAdapter);
		plansList.clearDisappearingChildren();
		plansList.requestFocus();
	}
}
