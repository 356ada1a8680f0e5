/*
 * Handles the co-brand lookup result for ProviderList. It builds the list of offered sort orders,
 * whose first entry is the default for a signed-in member. It reads the matching narrow-network
 * facility category to show its disclaimer link and possibly drop the network sort. It then starts
 * the first-page loads. Every result is written into the activity's package-visible fields, which
 * later code reads; on a lookup failure the activity reports the problem and closes instead.
 */
package com.lornetra.talriLia.view.provider;

import android.app.Dialog;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.lornetra.talriLia.CoBrand;
import com.lornetra.talriLia.CoBrandData;
import com.lornetra.talriLia.R;
import com.lornetra.talriLia.providers.ProviderManager;

import java.util.ArrayList;
import java.util.Map;

class CoBrandReceivedListener implements CoBrand.Listener {

    final ProviderList activity;

    CoBrandReceivedListener(ProviderList activity){
        this.activity = activity;
    }
    @Override
    public void onCoBrandReceived(final CoBrandData coBrandData, boolean hasInsurance) {
        activity.mCoBrand = coBrandData;
        activity.mHasInsurance = hasInsurance;
        activity.mAvailableSorts = new ArrayList<ProviderManager.SortBy>();
        // Network leads the list only when no member id is set and the category is not 1; category
        // 1 never gets the network sort anywhere in this method.
        if (TextUtils.isEmpty(activity.mFamilyMemberID) && activity.mCategory != 1)
            activity.mAvailableSorts.add(ProviderManager.SortBy.network);
        // Without co-brand data, featured is the only sort added besides network and distance.
        // Example: no member id, category 3, no insurance gives [network, featured, distance]; a
        // member with insurance and category 3 gives [featured, distance].
        if (coBrandData == null) {
            if (activity.mHasInsurance) {
                activity.mAvailableSorts.add(ProviderManager.SortBy.featured);
            } else {
                if (!activity.mAvailableSorts.contains(ProviderManager.SortBy.network) && activity.mCategory != 1) {
                    activity.mAvailableSorts.add(ProviderManager.SortBy.network);
                }
                activity.mAvailableSorts.add(ProviderManager.SortBy.featured);
            }
        } else {
            // With co-brand data present, featured is never offered, so the list is network
            // (unless the category is 1) followed by distance.
            if (!activity.mAvailableSorts.contains(ProviderManager.SortBy.network) && activity.mCategory != 1)
                activity.mAvailableSorts.add(ProviderManager.SortBy.network); // not shown if distance by default
            CoBrandData.NarrowNetwork nn = coBrandData.getNarrowNetwork();

            if (nn != null) {
                Map<String, CoBrandData.NarrowNetwork.MedicalFacilityCategory> categories = nn.getMedicalFacilityCategories();
                if (categories != null && categories.size() > 0) {
                    // Narrow-network categories are keyed by the category number as a string;
                    // physician searches always use key "4", whatever mCategory holds.
                    String catForNN = Long.toString(activity.mCategory);
                    if (activity.mType == ProviderManager.ProviderType.physicians) {
                        catForNN = Integer.toString(4);
                    }
                    if (categories.containsKey(catForNN)) {
                        activity.mFacilityCategory = categories.get(catForNN);
                        if (activity.mFacilityCategory != null) {
                            if (coBrandData.hasDisclaimer()) {
                                // Both texts are HTML; the link text becomes the clickable label,
                                // and the full disclaimer is shown only in the dialog built on
                                // click.
                                final Spanned linkText = Html.fromHtml(activity.mFacilityCategory.getDisclaimerLinkText());
                                final Spanned disclaimer = Html.fromHtml(activity.mFacilityCategory.getDisclaimer());
                                activity.mDisclaimer.setText(linkText);
                                activity.mDisclaimer.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        // A fresh full-screen dialog is built on each tap, and its
                                        // close button dismisses only that instance.
                                        final Dialog dialog = new Dialog(activity.mContext, android.R.style.Theme_Light_NoTitleBar);
                                        dialog.setContentView(R.layout.provider_disclaimer);
                                        TextView title = (TextView) dialog.findViewById(R.id.provider_disclaimer_title);
                                        TextView body = (TextView) dialog.findViewById(R.id.provider_disclaimer_body);
                                        Button close = (Button) dialog.findViewById(R.id.provider_disclaimer_button);
                                        WindowManager.LayoutParams wmlp = dialog.getWindow().getAttributes();
                                        wmlp.windowAnimations = R.style.DialogAnimation;
                                        title.setText(linkText);
                                        body.setText(disclaimer);
                                        // LinkMovementMethod makes links inside the disclaimer
                                        // HTML tappable.
                                        body.setMovementMethod(LinkMovementMethod.getInstance());
                                        close.setOnClickListener(new View.OnClickListener() {
                                            @Override
                                            public void onClick(View v) {
                                                dialog.dismiss();
                                            }
                                        });
                                        dialog.show();
                                    }
                                });
                                activity.mDisclaimer.setVisibility(View.VISIBLE);
                            }
                            // Facility and home-health searches lose the network sort when the
                            // matched category has narrow network off; mNarrowNetworkEnabled false
                            // then makes setup build the adapter without co-brand data.
                            if ((activity.mType == ProviderManager.ProviderType.medical_facilities || activity.mType == ProviderManager.ProviderType.home_health_care)
                                    && !activity.mFacilityCategory.isNarrowNetworkEnabled()) {
                                activity.mAvailableSorts.remove(ProviderManager.SortBy.network);
                                activity.mNarrowNetworkEnabled = false;
                            }
                        }
                    }
                }
            }
        }
        activity.mAvailableSorts.add(ProviderManager.SortBy.distance); // always available
        // Must run after the sort list is final, because preLoadProviders issues one page-1
        // request per entry in mAvailableSorts.
        activity.preLoadProviders();
    }

    @Override
    public void onException(Exception e) {
        e.printStackTrace();
        // The activity is closed rather than left without sorts or a pending load, since
        // preLoadProviders is never reached on this path.
        Toast.makeText(activity.mContext, "There was a problem communicating with " +
                "our servers. Please try again later.", Toast.LENGTH_LONG).show();
        activity.finish();
    }
}
