/*
 * Opens a map of the providers currently loaded in ProviderList. It picks the map activity for the
 * device's app store, converts each loaded provider with a positive id into a TalriliaProvider,
 * and passes that list plus the search coordinates to the map screen. Clicks before any results
 * arrive only show a toast.
 */
package com.lornetra.talriLia.view.provider;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Toast;

import com.lornetra.talriLia.MapViewMain;
import com.lornetra.talriLia.MapViewMainAmazon;
import com.lornetra.talriLia.common.NonDbConstants;
import com.lornetra.talriLia.model.TalriliaProvider;
import com.lornetra.talriLia.model.TalriliaProvidersList;
import com.lornetra.talriLia.providers.models.Provider;

class MapClickListener implements View.OnClickListener {

    final ProviderList activity;

    MapClickListener(ProviderList activity){
        this.activity = activity;
    }
    @Override
    public void onClick(View view) {
        if (activity.mProviders.size() == 0) {
            Toast.makeText(activity.mContext, "No providers to map yet - try again in a second", Toast.LENGTH_SHORT).show();
        } else {
            Intent intent;
            // Only the Google and Amazon targets have a map screen; any other target stops here
            // with a toast.
            switch (NonDbConstants.TargetHelper.getTargetStore()) {
                case GOOGLE:
                    intent = new Intent(activity.mContext, MapViewMain.class);
                    break;
                case AMAZON:
                    intent = new Intent(activity.mContext, MapViewMainAmazon.class);
                    break;
                default:
                    Toast.makeText(activity.mContext, "This device does not have Maps.", Toast.LENGTH_SHORT).show();
                    return;
            }
            Bundle bundle = new Bundle();
            TalriliaProvidersList talriliaProvidersList = new TalriliaProvidersList();
            for (com.lornetra.talriLia.providers.models.Provider provider : activity.mProviders) {
                // Physician rows are identified by physician id and facility rows by provider id.
                // Rows whose chosen id is not positive are left off the map, so facility section
                // headers with id -1 are dropped.
                int id = 0;
                switch (activity.mType) {
                    case physicians:
                        id = ((Provider) provider).getPhysicianId();
                        break;
                    case medical_facilities:
                    case home_health_care:
                        id = provider.getId();
                        break;
                }
                if (id > 0) {
                    // The address line is the street alone when street2 is empty, otherwise both
                    // joined by a space, e.g. "12 Main St Suite 4". Latitude, longitude and the
                    // premium flag are passed as strings such as "true".
                    talriliaProvidersList.add(new TalriliaProvider(id, provider.getName(),
                            TextUtils.isEmpty(provider.getStreet2()) ?
                                    provider.getStreet() :
                                    String.format("%s %s", provider.getStreet(),
                                            provider.getStreet2()),
                            provider.getCity(),
                            provider.getState(),
                            provider.getZip(),
                            String.format("%s", provider.getLat()),
                            String.format("%s", provider.getLng()),
                            null,
                            activity.mType.name(),
                            String.format("%s", provider.isPremium()),
                            provider.getLogoUrl(),
                            null,
                            null));
                }
            }
            bundle.putParcelable("locationsList", talriliaProvidersList);
            intent.putExtras(bundle);
            // The search center coordinates go along separately from the providers' own
            // coordinates.
            intent.putExtra("LATITUDE", activity.mLat);
            intent.putExtra("LONGITUDE", activity.mLng);
            activity.startActivity(intent);
            activity.captureData(activity.mActionString, 0L, "map_view");
        }
    }
}
