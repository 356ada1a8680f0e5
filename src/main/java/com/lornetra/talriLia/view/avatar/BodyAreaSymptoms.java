/*
 * Shows the symptoms for one body area as a sectioned list and opens the causes screen for a
 * tapped symptom. onCreate reads the body areas, gender and display name from saved state, falling
 * back to the launching intent's extras. It then queries the database twice and places a header
 * row before each result group before binding the adapter. onResume reports the screen to
 * analytics with the values read in onCreate. A tap on a non-header row first runs a custom event
 * log through a wrapper, and the next activity starts only when the wrapper's listener fires.
 */
package com.lornetra.talriLia.view.avatar;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.ralvanix.tpi.analytics.AnalyticsService;
import com.appboy.Appboy;
import com.lornetra.talriLia.AppBoyCustomLogWrapper;
import com.lornetra.talriLia.TalriliaBaseActivity;
import com.lornetra.talriLia.R;
import com.lornetra.talriLia.adapter.BodyAreaSymptomsListAdapter;
import com.lornetra.talriLia.model.Symptom;
import com.lornetra.talriLia.view.symptom.SymptomCauses;

import java.util.ArrayList;
import java.util.List;

public class BodyAreaSymptoms extends TalriliaBaseActivity implements AdapterView.OnItemClickListener {
    private static final String TAG = BodyAreaSymptoms.class.getSimpleName();
    /**
     * Key string passed unchanged to the symptom query and to analytics; while it stays null the
     * list gets no rows at all, not even the two headers.
     */
    private String mBodyAreas = null;
    /**
     * 0 means not yet known; onResume reports every value other than 1 as female.
     */
    private int mGender = 0;
    private String mBodyAreaName = null;
    private BodyAreaSymptomsListAdapter mListAdapter;

    @SuppressLint("WrongViewCast")
    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        setContentView(R.layout.body_symptoms);

        // Saved state wins over the intent; only a missing or null string falls through to the
        // extras.
        mBodyAreas = (icicle != null) ? icicle.getString("bodyAreas") : null;
        if ( mBodyAreas == null ) {
            Bundle extras = getIntent().getExtras();
            mBodyAreas = (extras != null) ? extras.getString("bodyAreas") : null;
        }
        Log.v(TAG, "bodyAreas = " + mBodyAreas);
        

        // getInt returns 0 for a missing key, so any value below 1 counts as unset and the intent
        // extras are tried, which also replaces a saved 0 or negative value.
        mGender = (icicle != null) ? icicle.getInt("gender") : 0;
        if (mGender < 1) {
            Bundle extras = getIntent().getExtras();
            mGender = (extras != null) ? extras.getInt("gender") : 0;
        }
        Log.v(TAG, "gender = " + mGender);

        mBodyAreaName = (icicle != null) ? icicle.getString("bodyAreaName") : null;
        if ( mBodyAreaName == null ) {
            Bundle extras = getIntent().getExtras();
            mBodyAreaName = (extras != null) ? extras.getString("bodyAreaName") : null;
        }
        Log.v(TAG, "mBodyAreaName = " + mBodyAreaName);
        ((TextView)findViewById(R.id.bs_tv_body_part)).setText(mBodyAreaName);
        
        final LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        ViewGroup layoutHeader = (ViewGroup) inflater.inflate(R.layout.list_header, (ViewGroup) findViewById(R.id.list_header_title));
        ((TextView) layoutHeader.findViewById(R.id.list_header_title)).setText(R.string.common);
        layoutHeader = (ViewGroup) inflater.inflate(R.layout.list_header, (ViewGroup) findViewById(R.id.list_header_title));
        ((TextView) layoutHeader.findViewById(R.id.list_header_title)).setText(R.string.less_common);
        
        List<Symptom> currentSymptomList = new ArrayList<Symptom>();
        
        if (mBodyAreas != null) {
            // Header rows use id -1 so clicks on them are ignored
            currentSymptomList.add(new Symptom(-1, getString(R.string.common), 0, 0, false, false, 0));
            // The third argument picks the group the database returns: rows fetched with 1 follow
            // the common header and rows fetched with 2 the less common one. Example: 3 common and
            // 2 less common symptoms give 7 rows, with headers at positions 0 and 4.
            List<Symptom> commonSymptoms = sDbHelper.getBodyAreaSymptoms(mBodyAreas, mGender, 1);
            currentSymptomList.addAll(commonSymptoms);
            currentSymptomList.add(new Symptom(-1, getString(R.string.less_common), 0, 0, false, false, 0));
            List<Symptom> lessCommonSymptoms = sDbHelper.getBodyAreaSymptoms(mBodyAreas, mGender, 2);
            currentSymptomList.addAll(lessCommonSymptoms);
        }
        
        mListAdapter = new BodyAreaSymptomsListAdapter(this, currentSymptomList);
        final ListView listView = (ListView) findViewById(R.id.symptoms_list);
        listView.setAdapter(mListAdapter);
        listView.setFastScrollEnabled(true);
        listView.clearDisappearingChildren();
        listView.setOnItemClickListener(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Any gender other than 1, including the default 0, is reported as female.
        AnalyticsService.showBodyAreaSymptomsListScreen(this, mGender == 1 ? "male" : "female", mBodyAreas);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The adapter's item id is used, not the listener's id argument; header rows give -1 and
        // are skipped below.
        final long symptomId = mListAdapter.getItemId(position);

        //create runnable on UI thread
        final Activity currentActivity = this;
        if (symptomId != -1L) {
            // Built first but run only from the wrapper's callback, so the symptom screen opens
            // after the event has been logged.
            final Runnable launch =  new Runnable() {
                @Override
                public void run() {
                    Intent intent = new Intent(BodyAreaSymptoms.this, SymptomCauses.class);
                    intent.putExtra("symptomId", symptomId);
                    intent.putExtra("sessionId", mSessionId);
                    startActivity(intent);
                }
            };

            AppBoyCustomLogWrapper.AppBoyWrapperListener listener = new AppBoyCustomLogWrapper.AppBoyWrapperListener() {
                @Override
                public void onCustomLogWithOptionalTestingSupportCompleted() {
                    final String kAppBoySymptomViewedEventName = "symptom_viewed";
                    // runOnUiThread runs the launch at once when already on the UI thread and
                    // posts it otherwise, so startActivity happens on the UI thread whichever
                    // thread the wrapper calls back on.
                    Appboy.getInstance(currentActivity).logCustomEvent(kAppBoySymptomViewedEventName);
                    currentActivity.runOnUiThread(launch);
                }
            };

            // If the wrapper never invokes the listener, the tap has no visible effect.
            AppBoyCustomLogWrapper.customLogWithOptionalTestingSupport(currentActivity, "symptom_viewed", listener);
        }
    }
}
