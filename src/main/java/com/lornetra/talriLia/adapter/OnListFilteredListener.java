/*
 * Callback an adapter fires once a filter pass has installed new results.
 */
package com.lornetra.talriLia.adapter;

import android.widget.ListAdapter;

public interface OnListFilteredListener {
    public void onListFiltered(ListAdapter adapter);
}
