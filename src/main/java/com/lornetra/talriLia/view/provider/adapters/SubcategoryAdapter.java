/*
 * Shows each subcategory as one text row with its icon on the left, inflating the shared one-line
 * row layout or reusing a recycled row.
 */
package com.lornetra.talriLia.view.provider.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.lornetra.talriLia.R;
import com.lornetra.talriLia.providers.ProviderManager;
import com.lornetra.talriLia.providers.models.Subcategory;

import java.util.List;

/**
 * Rows of a category's subcategories (facility kinds or physician sub-specialties); the row id is the
 * subcategory id, which the screens pass on as the category to search.
 */
public class SubcategoryAdapter extends ArrayAdapter<Subcategory> {

    final ProviderManager.ProviderType mType;

    public SubcategoryAdapter(Context context, List<Subcategory> subcategories, ProviderManager.ProviderType type) {
        super(context, R.layout.list_item_1, subcategories);
        mType = type;
    }

    /**
     * Overrides the position-based default so that list click callbacks receive the model's id;
     * getItem must return non-null, so the position has to be inside the list.
     */
    @Override
    public long getItemId(int position) {
        return getItem(position).getId();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Inflates only when the list offers no recycled row; with attachToRoot false, the parent
        // only supplies layout params.
        if (convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.list_item_1, parent, false);
        }
        Subcategory subcategory = getItem(position);
        TextView text = (TextView) convertView.findViewById(R.id.text_1);
        text.setText(subcategory.getName());
        // getResource is used as a drawable resource id for the left side, and the three zeros
        // leave top, right and bottom empty; a zero id shows no icon.
        text.setCompoundDrawablesWithIntrinsicBounds(subcategory.getResource(), 0, 0, 0);
        return convertView;
    }
}
