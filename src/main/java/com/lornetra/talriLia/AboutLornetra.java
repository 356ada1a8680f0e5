/*
 * Shows the about_lornetra layout and records one captureData event for that screen when created.
 */
package com.lornetra.talriLia;

import android.os.Bundle;

public class AboutLornetra extends TalriliaBaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.about_lornetra);
		captureData("about_lornetra", 0, "", "");	
	}
}
