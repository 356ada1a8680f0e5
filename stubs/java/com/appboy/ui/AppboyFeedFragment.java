// Stand-in for the Appboy Android SDK UI (com.appboy.ui), which no registry serves.
package com.appboy.ui;

import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.widget.ArrayAdapter;

import java.util.ArrayList;

/** The news feed: a list of the cards the messaging server sent; with no server to reach, the feed has none. */
public class AppboyFeedFragment extends ListFragment {

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setEmptyText("No news yet.");
        setListAdapter(new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_1, new ArrayList<String>()));
    }
}
