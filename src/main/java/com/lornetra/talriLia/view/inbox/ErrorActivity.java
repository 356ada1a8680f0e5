/*
 * Shows the fixed connect error layout and does nothing else beyond what the base activity does.
 */
package com.lornetra.talriLia.view.inbox;

import android.os.Bundle;

import com.lornetra.talriLia.TalriliaBaseActivity;
import com.lornetra.talriLia.R;

public class ErrorActivity extends TalriliaBaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_talrilia_connect_error);
	}
	
}
