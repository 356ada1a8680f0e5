/*
 * Starts location resolution from coordinates when a Location is given, otherwise from a non-empty
 * address, and otherwise reports an exception to the same listener.
 */
package com.lornetra.talriLia.view.provider;

import android.location.Location;

import com.lornetra.talriLia.providers.ProviderManager;

public class LocationResolver {
    public static void resolve(ProviderManager manager, Location location, String address,
                               ProviderManager.GeocoderListener listener) {
        if (location != null) {
            manager.setLocation(location.getLatitude(), location.getLongitude(), listener);
        } else if (address != null && address.length() > 0) {
            manager.setLocation(address, listener);
        } else {
            listener.onException(new Exception("Location was null and address was null or zero-length"));
        }
    }
}
