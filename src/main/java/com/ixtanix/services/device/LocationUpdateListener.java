package com.ixtanix.services.device;

import android.location.Location;
import android.location.LocationListener;
import android.os.Bundle;

/**
 * Keeps the network and GPS providers running while LocationCollector reads their last known fix; the fixes
 * themselves are taken from the LocationManager, so the updates need no handling here.
 */
class LocationUpdateListener implements LocationListener {
	private final LocationCollector collector;

	LocationUpdateListener(LocationCollector collector) {
		this.collector = collector;
	}

	@Override
	public void onLocationChanged(Location location) {
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
	}

	@Override
	public void onProviderEnabled(String provider) {
	}

	@Override
	public void onProviderDisabled(String provider) {
	}
}
