/*
 * Backs a list of medications with a database cursor, showing each row's name and supporting both
 * text filtering and an alphabetical fast-scroll index. Each constructor installs a
 * FilterQueryProvider that picks a DBHelper query from the constraint. It then posts to the UI
 * thread to swap mCursor, rebuild the letter index when the constraint is empty, refresh the list
 * and call any OnListFilteredListener. Column 0 of the cursor supplies the row id and column 1 the
 * name, both for items and for the index.
 */
package com.lornetra.talriLia.adapter;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FilterQueryProvider;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.lornetra.talriLia.common.R;
import com.lornetra.talriLia.db.DBHelper;
import com.lornetra.talriLia.model.Medication;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public class MedicationsListAdapter extends FilterableCursorAdapter<Medication> implements SectionIndexer {

    static final String TAG = MedicationsListAdapter.class.getSimpleName();
    DBHelper mDbHelper;
    long mDiseaseId;
    String mAvailability;
    Context mContext;
    private LayoutInflater mInflater;
    private int mResource;
    /**
     * Sorted keys of alphaIndexer; a section number passed to getPositionForSection is an index
     * into this array.
     */
    private String[] sections;
    /**
     * Upper-cased first letter mapped to the first cursor position whose name starts with it;
     * buildIndex clears and refills it.
     */
    private Map<String, Integer> alphaIndexer = new HashMap<String, Integer>();
    private int mFieldId = 0;
    /**
     * Optional callback run after each filter pass; null means nobody is told.
     */
    OnListFilteredListener onListFilteredListener;

    /**
     * Variant where both queries take allPrescriptionMedications: an empty constraint reloads
     * every medication for it, any other constraint runs the saved-medication filter with it.
     */
    public MedicationsListAdapter(Context context, int resource, Cursor cursor, String allPrescriptionMedications, DBHelper db, String[] from, int[] to) {
        super(context, resource, cursor, from, to);
        mContext = context;
        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mResource = resource;
        mFieldId = 0;
        mDbHelper = db;

        setFilterQueryProvider(new FilterQueryProvider() {
            // mContext must be an Activity, because the result is handed to the UI thread through
            // the cast below rather than assigned here.
            public Cursor runQuery(final CharSequence constraint) {
                final Cursor newCursor;
                if (TextUtils.isEmpty(constraint)) {
                    newCursor = mDbHelper.getMedicationsCursor(allPrescriptionMedications);
                } else {
                    newCursor = mDbHelper.getFilteredSavedMedicationsCursor(
                            (String) constraint, allPrescriptionMedications);
                }
                ((Activity) mContext).runOnUiThread(new Runnable() {
                    public void run() {
                        mCursor = newCursor;
                        // The index is rebuilt only for the unfiltered list; a filtered cursor
                        // keeps the letter positions of the last full list.
                        if (TextUtils.isEmpty(constraint)) {
                            buildIndex(mCursor);
                        }
                        notifyDataSetChanged();

                        if (onListFilteredListener != null) {
                            onListFilteredListener.onListFiltered(MedicationsListAdapter.this);
                        }

                    }
                });

                return newCursor;
            }
        });

        // The initial index comes from the cursor passed in, and buildIndex leaves that cursor on
        // its first row.
        buildIndex(cursor);
    }


    /**
     * A diseaseId above zero limits both the full and the filtered query to that disease and
     * mAvailability; zero or less lists all medications.
     */
    public MedicationsListAdapter(Context context, int resource, Cursor cursor, long diseaseId, String availability, DBHelper db, String[] from, int[] to) {
        super(context, resource, cursor, from, to);
        mContext = context;
        mInflater = (LayoutInflater) context.getSystemService(
                Context.LAYOUT_INFLATER_SERVICE);
        mResource = resource;
        mFieldId = 0;
        mCursor = cursor;
        mDiseaseId = diseaseId;
        mDbHelper = db;
        mAvailability = availability;
        setFilterQueryProvider(new FilterQueryProvider() {

            public Cursor runQuery(final CharSequence constraint) {
                Log.d(TAG, String.format("Running query against %s in thread %s", constraint, Thread.currentThread().getId()));
                final Cursor newCursor;
                if (TextUtils.isEmpty(constraint)) {
                    if (mDiseaseId > 0) {
                        // The id is narrowed to int for this query, while the filtered query below
                        // takes the long.
                        newCursor = mDbHelper.getMedicationsForDiseaseCursor((int) mDiseaseId, mAvailability);
                    } else {
                        newCursor = mDbHelper.getMedicationsCursor();
                    }
                } else {
                    if (mDiseaseId > 0) {
                        newCursor = mDbHelper.getFilteredMedicationsForDiseaseCursor(
                                mDiseaseId, mAvailability, constraint);
                    } else {
                        newCursor = mDbHelper.getFilteredMedicationsCursor(constraint);
                    }
                }
                ((Activity) mContext).runOnUiThread(new Runnable() {
                    public void run() {
                        mCursor = newCursor;
                        if (TextUtils.isEmpty(constraint)) {
                            buildIndex(mCursor);
                        }
                        notifyDataSetChanged();

                        if (onListFilteredListener != null) {
                            onListFilteredListener.onListFiltered(MedicationsListAdapter.this);
                        }
                    }
                });

                return newCursor;
            }
        });

        // mCursor was just set to cursor, so this indexes the same rows as the first constructor
        // would.
        buildIndex(this.mCursor);
    }

    /**
     * Reads from the cursor's current position onward, so a fresh cursor, which sits before its
     * first row, is read in full. Example: names aspirin, Advil, Benadryl give A→0 (only the first
     * hit is kept) and B→2, and sections becomes [A, B]. Each name in column 1 must be at least
     * one character long for substring(0, 1).
     */
    protected void buildIndex(Cursor cursor) {
        Log.d(TAG, String.format("Building index in thread %s", Thread.currentThread().getId()));
        alphaIndexer.clear();
        if (cursor.getCount() != 0) {
            while (cursor.moveToNext()) {
                // Generate Name(String) to Position(i)
                String ch = cursor.getString(1).substring(0, 1).toUpperCase(Locale.US);
                if (!alphaIndexer.containsKey(ch))
                    alphaIndexer.put(ch, cursor.getPosition());
            }
        }
        // Puts the cursor back on its first row after the scan, even when it is empty.
        cursor.moveToFirst();

        Set<String> sectionLetters = alphaIndexer.keySet();
        ArrayList<String> sectionList = new ArrayList<String>();
        sectionList.addAll(sectionLetters);
        Collections.sort(sectionList);// sorting the elements.
        sections = new String[sectionList.size()];
        sectionList.toArray(sections);
    }

    public void setOnListFilteredListener(OnListFilteredListener listener) {
        onListFilteredListener = listener;
    }

    public int getCount() {
        return mCursor.getCount();
    }

    public int getPosition(Medication aDisease) {
        return (-1);
    }

    /**
     * Moves the shared cursor, so anything reading mCursor afterwards sees this row.
     */
    public Medication getItem(int position) {
        mCursor.moveToPosition(position);
        long id = mCursor.getLong(0);
        String name = mCursor.getString(1);
        return (new Medication(id, name));
    }

    public long getItemId(int position) {
        // Positions at or past the row count return -1 without touching the cursor.
        if (position >= mCursor.getCount()) {
            return -1;
        }

        mCursor.moveToPosition(position);
        return mCursor.getLong(0);
    }

    /**
     * The section must be a valid index into sections; the Integer from the map is unboxed on
     * return.
     */
    public int getPositionForSection(int section) {
        String letter = sections[section];
        return alphaIndexer.get(letter);
    }

    public int getSectionForPosition(int position) {
        return 0;
    }

    public Object[] getSections() {
        return sections; // to string will be called to display the letter
    }

    /**
     * Recycles convertView when one is given; the row layout is the fixed list_item_1, not
     * mResource.
     */
    public View getView(int position, View convertView, ViewGroup parent) {
        View view;

        if (convertView == null) {
            view = mInflater.inflate(R.layout.list_item_1, parent, false);
        } else {
            view = convertView;
        }

        Medication item = getItem(position);
        if (item != null) {
            ((TextView) view.findViewById(R.id.text_1)).setText(item.getDisplayName());
        }

        return view;
    }
}
