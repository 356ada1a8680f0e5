/*
 * getView reuses or inflates provider_category_row and sets the icon, name and detail on every
 * call; because rows are reused, each optional view's visibility is set both ways.
 */
package com.lornetra.talriLia.view.provider.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.lornetra.talriLia.R;
import com.lornetra.talriLia.providers.models.Category;

import java.util.List;

/**
 * Rows of the facility categories: the category's icon, name and detail text; the row id is the category id.
 */
public class CategoryAdapter extends ArrayAdapter<Category> {

    public CategoryAdapter(Context context, List<Category> categories) {
        super(context, R.layout.provider_category_row, categories);
    }

    @Override
    public long getItemId(int position) {
        // The id in the list's click callback is then the category's own id rather than its
        // position.
        return getItem(position).getId();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.provider_category_row, parent, false);
        }
        Category category = getItem(position);
        ImageView icon = (ImageView) convertView.findViewById(R.id.provider_category_icon);
        // A resource of 0 means no icon, so the image view is hidden.
        if (category.getResource() != 0) {
            icon.setImageResource(category.getResource());
            icon.setVisibility(View.VISIBLE);
        } else {
            icon.setVisibility(View.GONE);
        }
        ((TextView) convertView.findViewById(R.id.provider_category_name)).setText(category.getName());
        TextView detail = (TextView) convertView.findViewById(R.id.provider_category_detail);
        detail.setText(category.getDetailText());
        // Only null hides the detail; an empty string leaves the view visible but blank.
        detail.setVisibility(category.getDetailText() == null ? View.GONE : View.VISIBLE);
        return convertView;
    }
}
