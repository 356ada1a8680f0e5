// Stand-in for Amazon Maps API v2 (com.amazon.geo.maps, a vendor jar), which no registry serves; same API as the Google Maps add-on.
package com.amazon.geo.maps;

import android.app.Activity;

/** An activity that shows a MapView. */
public abstract class MapActivity extends Activity {
    protected abstract boolean isRouteDisplayed();
}
