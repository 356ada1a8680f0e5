/*
 * Shows the sort chooser for ProviderList and applies the choice. Options are built from the
 * activity's offered sorts and shown with an icon and a capitalized name, and the tapped label is
 * turned back into a sort value. After recording analytics it sets the activity's sort, clears the
 * list and re-renders that sort from the per-sort cache. A network choice can instead send the
 * user to sign in or add insurance.
 */
package com.lornetra.talriLia.view.provider;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralvanix.tpi.analytics.AnalyticsService;
import com.lornetra.talriLia.R;
import com.lornetra.talriLia.appointment.AppointmentSettingHelper;
import com.lornetra.talriLia.providers.ProviderManager;
import com.lornetra.talriLia.utility.Strings;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

class SortClickListener implements View.OnClickListener {

    final ProviderList activity;

    SortClickListener(ProviderList activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        // Double-brace initialization: an anonymous ArrayList subclass whose initializer adds
        // entries in a fixed network, featured, distance order, skipping sorts that are not
        // offered. Each entry pairs a drawable id with the display label.
        final List<Map.Entry<Integer, String>> options = new ArrayList<Map.Entry<Integer, String>>() {{
            if (activity.mAvailableSorts.contains(ProviderManager.SortBy.network))
                add(new AbstractMap.SimpleEntry<Integer, String>(
                        R.drawable.carematch_network,
                        Strings.capitalize(ProviderManager.SortBy.network.name())
                ));

            if (activity.mAvailableSorts.contains(ProviderManager.SortBy.featured))
                add(new AbstractMap.SimpleEntry<Integer, String>(
                        R.drawable.carematch_featured,
                        Strings.capitalize(ProviderManager.SortBy.featured.name())
                ));
            if (activity.mAvailableSorts.contains(ProviderManager.SortBy.distance))
                add(new AbstractMap.SimpleEntry<Integer, String>(
                        R.drawable.carematch_distance,
                        Strings.capitalize(ProviderManager.SortBy.distance.name())
                ));
        }};
        // Built with no backing list; getCount and getItem are overridden to read options, so a
        // dialog position maps straight to an entry in options.
        ArrayAdapter<Map.Entry<Integer, String>> adapter = new ArrayAdapter<Map.Entry<Integer, String>>(
                activity.mContext, 0) {

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                LayoutInflater vi = (LayoutInflater) activity.mContext
                        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                // Reuses a recycled row when the list supplies one, and inflates only otherwise.
                if (convertView == null) {
                    convertView = vi.inflate(R.layout.one_line_list_item_with_image, parent, false);
                }
                ((ImageView) convertView.findViewById(R.id.image1)).setImageResource(getItem(position).getKey());
                ((TextView) convertView.findViewById(R.id.text1)).setText(getItem(position).getValue());
                return convertView;
            }

            @Override
            public int getCount() {
                return options.size();
            }

            @Override
            public Map.Entry<Integer, String> getItem(int position) {
                return options.get(position);
            }
        };

        AlertDialog.Builder builder = new AlertDialog.Builder(activity.mContext);
        builder.setAdapter(adapter, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Reverses the label: lowercasing "Network" gives "network", the enum name. A
                // label that did not lowercase to an enum name would make valueOf throw.
                ProviderManager.SortBy sort = ProviderManager.SortBy.valueOf(
                        options.get(which).getValue().toLowerCase()
                );
                // Chooses which analytics call records the sort; types other than the three listed
                // keep false.
                Boolean physicians = false;
                switch (activity.mType) {
                    case physicians:
                        physicians = true;
                        break;
                    case medical_facilities:
                        physicians = false;
                        break;
                    case home_health_care:
                        physicians = false;
                        break;
                }
                switch (sort) {
                    case network:
                        if (physicians) {
                            AnalyticsService.trackPhysiciansListSort(activity.getApplicationContext(), "network");
                        } else {
                            AnalyticsService.trackFacilityListSort(activity.getApplicationContext(), "network");
                        }
                            // The network sort needs this session check to pass; otherwise only
                            // the attempt is logged and the login prompt is shown, leaving the
                            // sort unchanged.
                            if(AppointmentSettingHelper.isActiveLoginSessionLow()) {
                                activity.mSort = ProviderManager.SortBy.network;
                                activity.captureData(activity.mActionString, 0L, "sort", "sort=" + activity.mSort.name());
                                // A member with neither co-brand data nor insurance is sent to add
                                // insurance, with mSort already set to network and nothing
                                // re-rendered.
                                if (activity.mCoBrand == null && !activity.mHasInsurance) {
                                    activity.promptForInsurance();
                                    return;
                                }
                            } else {
                                activity.captureData(activity.mActionString, 0L, "sort", "sort=network");
                                activity.showLoginPrompt();
                                return;
                            }
                        break;
                    case featured:
                        activity.mSort = ProviderManager.SortBy.featured;
                        activity.captureData(activity.mActionString,0L,"sort", "sort=" + activity.mSort.name());
                        if (physicians) {
                            AnalyticsService.trackPhysiciansListSort(activity.getApplicationContext(), "featured");
                        } else {
                            AnalyticsService.trackFacilityListSort(activity.getApplicationContext(), "featured");
                        }
                        break;
                    case distance:
                        activity.mSort = ProviderManager.SortBy.distance;
                        activity.captureData(activity.mActionString,0L,"sort", "sort=" + activity.mSort.name());
                        if (physicians) {
                            AnalyticsService.trackPhysiciansListSort(activity.getApplicationContext(), "distance");
                        } else {
                            AnalyticsService.trackFacilityListSort(activity.getApplicationContext(), "distance");
                        }
                        break;
                }
                // Rendering comes from cache, so no request is made. determineSort is passed as
                // the sort, so loadFromCache's match always holds, and an unavailable choice falls
                // back to the first offered sort.
                activity.reset();
                activity.loadFromCache(activity.determineSort());
            }
        });
        AlertDialog dialog = builder.create();

        dialog.show();
    }
}
