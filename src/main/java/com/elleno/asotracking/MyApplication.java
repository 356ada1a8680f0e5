/*
 * Hands the application to EllenoTrackingManager.initialize when the app process is created.
 */
package com.elleno.asotracking;

import android.app.Application;

public class MyApplication extends Application {
	@Override
	public void onCreate() {
		EllenoTrackingManager.initialize(this);
	}
}
