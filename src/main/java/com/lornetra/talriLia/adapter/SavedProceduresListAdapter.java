/*
 * Shows saved procedures from an in-memory list, each row with the name and, when non-empty, a
 * subtext built from the procedure's date and doctor, and offers a letter index for fast
 * scrolling. The constructor builds alphaIndexer once, mapping each item's first toString
 * character to its lowest position. It sorts those keys into sections, which getPositionForSection
 * reads back through. Items, counts and ids are all read through mFilteredData, which the
 * constructor sets to the given list.
 */
package com.lornetra.talriLia.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.lornetra.talriLia.common.R;
import com.lornetra.talriLia.common.util.TalriliaHelper;
import com.lornetra.talriLia.model.Procedure;
import com.lornetra.talriLia.my.ProcedureDataItem;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

public class SavedProceduresListAdapter extends FilterableArrayAdapter<ProcedureDataItem> implements SectionIndexer {

    Context mContext;
    private int mResource;
    private int mFieldId = 0;
    private LayoutInflater mInflater;
    String[] sections;
    /**
     * First character of each item's toString mapped to the lowest position starting with it;
     * filled only in the constructor.
     */
    HashMap<String, Integer> alphaIndexer;

    public SavedProceduresListAdapter(Context context, int resource, ArrayList<ProcedureDataItem> objects) {
        super(context, resource, objects);
        mContext = context;
        mInflater = (LayoutInflater) context.getSystemService(
                Context.LAYOUT_INFLATER_SERVICE);
        mResource = resource;
        mFilteredData = objects;
        mFieldId = 0;

        alphaIndexer = new HashMap<String, Integer>();

        // Running from last to first lets each put overwrite, so the smallest index remains:
        // Biopsy, Appendectomy, Angiogram give B→0 and A→1. Case is kept, so a and A are separate
        // sections; null items are skipped.
        for (int i = mFilteredData.size() - 1; i >= 0; i--) {
            ProcedureDataItem element = mFilteredData.get(i);
            if (element != null) {
                // We store the first letter of the word, and its index.
                alphaIndexer.put(element.toString().substring(0, 1), i);
            }
        }

        Set<String> sectionLetters = alphaIndexer.keySet();
        ArrayList<String> sectionList = new ArrayList<String>();
        Iterator it = sectionLetters.iterator();
        while (it.hasNext()) {
            sectionList.add((String) it.next());
        }
        // Natural String order sorts upper-case letters ahead of lower-case ones.
        Collections.sort(sectionList);//sorting the elements
        sections = new String[sectionList.size()];
        sectionList.toArray(sections);
    }

    public int getCount() {
        return mFilteredData.size();
    }

    public int getPosition(Procedure aProcedure) {
        return mFilteredData.indexOf(aProcedure);
    }

    public ProcedureDataItem getItem(int position) {
        return mFilteredData.get(position);
    }

    public long getItemId(int position) {
        return mFilteredData.get(position).getId();
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        View view;

        if (convertView == null) {
            view = mInflater.inflate(R.layout.list_item_with_subtext, parent, false);
        } else {
            view = convertView;
        }

        ProcedureDataItem item = getItem(position);
        if (item != null) {
            ((TextView) view.findViewById(R.id.text_1)).setText(item.getName());

            TextView subTextView = (TextView) view.findViewById(R.id.text_2);
            // A fresh TalriliaHelper builds the subtext from date and doctor for each row.
            String subText = (new TalriliaHelper()).getProcedureSubTextBoring(item.getDate(), item.getDoctor());
            // An empty subtext hides text_2 with GONE; setting visibility on both branches resets
            // recycled rows.
            if (subText.length() > 0) {
                subTextView.setText(subText);
                subTextView.setVisibility(View.VISIBLE);
            } else {
                subTextView.setVisibility(View.GONE);
            }
        }

        return view;
    }

    //// indexedListView interface
    public int getPositionForSection(int section) {
        // The section must index into sections and its letter must be mapped, as the Integer
        // result is unboxed.
        String letter = sections[section];
        return alphaIndexer.get(letter);
    }

    public int getSectionForPosition(int position) {
        return 0;
    }

    public Object[] getSections() {
        return sections; // to string will be called to display the letter
    }
}
