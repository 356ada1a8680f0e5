/*
 * Starts with an empty list that callers fill through ArrayAdapter's add methods. Rows whose
 * provider id is -1 are section headers: isEnabled makes them unclickable, and getItemViewType
 * gives them their own view type, so getView builds them from list_header and never reuses a
 * header view for a provider row. Provider rows fill their text views and an optional tier badge,
 * and get one inflated button per provider button; button taps go to the AppointmentListener.
 */
package com.lornetra.talriLia.view.provider.adapters;

import android.content.Context;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.lornetra.talriLia.CoBrandData;
import com.lornetra.talriLia.R;
import com.lornetra.talriLia.providers.ProviderManager;
import com.lornetra.talriLia.providers.models.Button;
import com.lornetra.talriLia.providers.models.Provider;
import com.lornetra.talriLia.providers.utility.ProviderHelper;

import java.util.ArrayList;
import java.util.Locale;

/**
 * Rows of a provider result list: name, specialty or category, address, distance and phone, with the
 * provider's buttons (check in, book) under it; the row id is the provider id. With co-brand data, in-network
 * providers show the tier badge text of the co-brand. The list's section headers (id -1) show their title and
 * open nothing.
 */
public class ProviderAdapter extends ArrayAdapter<Provider> {

    /**
     * Receives the provider and the one of its buttons that was tapped.
     */
    public interface AppointmentListener {
        void onClick(Provider provider, Button button);
    }

    final CoBrandData mCoBrand;
    final int mItemLayout;
    final int mButtonLayout;
    final ProviderManager.ProviderType mType;
    /**
     * Checked at click time, so a listener set after rows exist still gets taps; while it is null,
     * taps do nothing.
     */
    AppointmentListener mAppointmentListener;

    public ProviderAdapter(Context context, CoBrandData coBrand, int itemLayout, int buttonLayout,
                           ProviderManager.ProviderType type) {
        // The adapter owns this list, so items are added through the adapter.
        super(context, itemLayout, new ArrayList<Provider>());
        mCoBrand = coBrand;
        mItemLayout = itemLayout;
        mButtonLayout = buttonLayout;
        mType = type;
    }

    public void setAppointmentListener(AppointmentListener listener) {
        mAppointmentListener = listener;
    }

    @Override
    public long getItemId(int position) {
        return getItem(position).getId();
    }

    @Override
    public boolean hasStableIds() {
        // Ids are the provider ids and are reported as stable.
        return true;
    }

    @Override
    public boolean areAllItemsEnabled() {
        // Makes the ListView ask isEnabled for each row, which is how headers are disabled.
        return false;
    }

    @Override
    public boolean isEnabled(int position) {
        // Example: a header with id -1 is disabled; a provider with any other id is enabled.
        return getItem(position).getId() != -1;
    }

    @Override
    public int getViewTypeCount() {
        // Two types, provider rows (0) and headers (1), so a reused view only comes back to a row
        // of its own layout.
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        return isEnabled(position) ? 0 : 1;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        LayoutInflater inflater = LayoutInflater.from(getContext());
        final Provider provider = getItem(position);
        if (!isEnabled(position)) {
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.list_header, parent, false);
            }
            ((TextView) convertView.findViewById(R.id.list_header_title)).setText(provider.getName());
            return convertView;
        }
        if (convertView == null) {
            convertView = inflater.inflate(mItemLayout, parent, false);
        }

        TextView name = (TextView) convertView.findViewById(R.id.provider_name);
        // An item layout without provider_name is treated as a plain one-line row that shows only
        // the name in text1.
        if (name == null) {
            ((TextView) convertView.findViewById(android.R.id.text1)).setText(provider.getName());
            return convertView;
        }
        name.setText(provider.getName());

        TextView specialty = (TextView) convertView.findViewById(R.id.provider_specialty);
        // Physician results list specialties, other types list categories; a null list shows an
        // empty line.
        java.util.List<String> kinds = mType == ProviderManager.ProviderType.physicians
                ? provider.getSpecialties() : provider.getCategories();
        // Example: specialties "Cardiology" and "Internal Medicine" show as "Cardiology, Internal
        // Medicine".
        specialty.setText(kinds == null ? "" : TextUtils.join(", ", kinds));

        ((TextView) convertView.findViewById(R.id.provider_address)).setText(ProviderHelper.buildAddress(provider, true));
        // a provider without a distance (name search results: -1) shows none
        ((TextView) convertView.findViewById(R.id.provider_distance)).setText(provider.getDistance() < 0 ? ""
                : String.format(Locale.US, "%.1f mi", provider.getDistance()));
        ((TextView) convertView.findViewById(R.id.provider_phone)).setText(provider.getPhone());

        TextView tier = (TextView) convertView.findViewById(R.id.provider_tier);
        // The badge comes from the co-brand's tier map, keyed by the provider's tier; with no
        // co-brand, a null par status, no map or no entry for that tier, the badge is hidden.
        CoBrandData.TierData tierData = null;
        if (mCoBrand != null && provider.isCarrierParStatus() != null && mCoBrand.getTierData() != null) {
            tierData = (CoBrandData.TierData) mCoBrand.getTierData().get(provider.getCarrierParTier());
        }
        if (tierData != null) {
            tier.setText(tierData.getBadgeText());
            tier.setVisibility(View.VISIBLE);
        } else {
            tier.setVisibility(View.GONE);
        }

        ViewGroup buttons = (ViewGroup) convertView.findViewById(R.id.provider_button_container);
        // A reused row still holds the previous provider's buttons, so they are cleared first.
        buttons.removeAllViews();
        if (provider.getButtons() != null) {
            for (final Button button : provider.getButtons()) {
                // Each button gets a fresh view, so its subtext starts in the layout's default
                // state.
                View v = inflater.inflate(mButtonLayout, buttons, false);
                TextView tv = (TextView) v.findViewById(R.id.provider_button);
                TextView sub = (TextView) v.findViewById(R.id.provider_button_subtext);
                // The button text may carry HTML markup, which is rendered as styled text.
                tv.setText(Html.fromHtml(button.getFullText(mType)));
                // Subtext shows only in non-physician lists and only when present.
                if (!TextUtils.isEmpty(button.getSubtext()) && mType != ProviderManager.ProviderType.physicians) {
                    sub.setVisibility(View.VISIBLE);
                    sub.setText(button.getSubtext());
                }
                // provider and button are final, so each listener keeps its own row's values.
                tv.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (mAppointmentListener != null) {
                            mAppointmentListener.onClick(provider, button);
                        }
                    }
                });
                buttons.addView(v);
            }
        }
        // An empty container is set to GONE so rows without buttons take no space for it.
        buttons.setVisibility(buttons.getChildCount() > 0 ? View.VISIBLE : View.GONE);
        return convertView;
    }
}
