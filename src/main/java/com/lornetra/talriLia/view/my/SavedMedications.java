/*
 * Lists the member's saved medications sorted by name, with an add footer, from the local document
 * database. onCreate sets up the list and an adapter backed by asArrayList. onStart finds the
 * empty-state views, and onResume registers the document receiver before loading. onPause
 * unregisters the receiver. getSavedMedications reads synchronously, removes items flagged deleted
 * and passes the rest to populateSavedMedications, which refills asArrayList in place and keeps
 * the scroll position. Refresh only starts the document service; new data appears when a
 * medication broadcast later reaches the receiver during the resumed period.
 */
package com.lornetra.talriLia.view.my;

import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.ralvanix.tpi.analytics.AnalyticsService;
import com.lornetra.talriLia.TalriliaBaseActivity;
import com.lornetra.talriLia.TalriliaHealth;
import com.lornetra.talriLia.TalriliaRootActivity;
import com.lornetra.talriLia.R;
import com.lornetra.talriLia.adapter.SavedMedicationsListAdapter;
import com.lornetra.talriLia.my.DocumentDatabase;
import com.lornetra.talriLia.my.MedicationDataItem;
import com.lornetra.talriLia.my.MyTalriliaDataItem;
import com.lornetra.talriLia.my.MyTalriliaDocument;
import com.lornetra.talriLia.my.MyTalriliaDocumentService;
import com.lornetra.talriLia.view.med.MedicationSaveDetail;
import com.talrilia.auth.AuthCore;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.json.JSONException;

public class SavedMedications extends TalriliaBaseActivity {

    /**
     * Set in onCreate over asArrayList. Package-private so MedicationItemClickListener can look up
     * tapped items.
     */
    SavedMedicationsListAdapter dAdapter;
    /**
     * Given to the adapter in onCreate, so every load must clear and refill this same instance.
     */
    ArrayList<MedicationDataItem> asArrayList;
    ListView dList;
    /**
     * The add-medication footer. MedicationListFilteredListener removes and re-adds it whenever a
     * filtered adapter replaces the current one.
     */
    View mFooterHolder;
    private LinearLayout mNoMedicationsLayout;
    private TextView mNoMedicationsText;

    /**
     * Created during field initialisation. It only touches dAdapter on a tap, which happens after
     * onCreate.
     */
    private AdapterView.OnItemClickListener itemClickListener = new MedicationItemClickListener(this);
    
    /**
     * Registered in onResume and unregistered in onPause, so medication broadcasts reload only
     * while the screen is visible.
     */
    private BroadcastReceiver mDocumentServiceReceiver = new MedicationDocumentReceiver(this);

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // FLAG_SECURE blocks screenshots and showing this window on non-secure displays.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE,
                WindowManager.LayoutParams.FLAG_SECURE);
        setContentView(R.layout.medications_mainb);
        mContext = this;
        // Added as a footer before setAdapter, the order that older ListView versions require for
        // footers to display.
        mFooterHolder = this.getLayoutInflater().inflate(R.layout.medications_footer, null);
        dList = (ListView) findViewById(R.id.medications_list);
        dList.addFooterView(mFooterHolder);
        asArrayList = new ArrayList<MedicationDataItem>();
        dAdapter = new SavedMedicationsListAdapter(
                this,
                R.layout.list_item_with_subtext,
                asArrayList
                );
        
        dList.setFastScrollEnabled(true);
        dList.clearDisappearingChildren();
        dList.setOnItemClickListener(itemClickListener);
        dList.setAdapter(dAdapter);
        dList.clearDisappearingChildren();
        dList.requestFocus();
    }

    void refresh() {

        // Starts MyTalriliaDocumentService with ACTION_SYNC and a command extra of 1. The list is
        // not touched here; only a later broadcast updates it.
        Intent service_i = new Intent(Intent.ACTION_SYNC, null, this, MyTalriliaDocumentService.class);
        service_i.putExtra("command", 1);
        this.startService(service_i);
    }

    @Override
    public void onResume() {
        // The receiver is registered before the load, so a broadcast that arrives mid-load still
        // causes a reload.
        registerReceiver(mDocumentServiceReceiver, new IntentFilter("DocumentServiceNewDocAction"));
        super.onResume();
        AnalyticsService.showMyHealthguideMedicationsListScreen(this);
        Log.d("MARK", "flash gsc onresume ");
        // Loading on each resume picks up edits made in MedicationSaveDetail after returning to
        // this screen.
        getSavedMedications();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Must match the registration in onResume. Unregistering an unregistered receiver throws
        // IllegalArgumentException.
        unregisterReceiver(mDocumentServiceReceiver);
    }

    @Override
    protected void onStart() {
        super.onStart();
        ((TalriliaRootActivity) mContext).captureData("medications_list", 0L, "", null);
        // Found here because onResume follows onStart and calls populateSavedMedications, which
        // needs these views.
        mNoMedicationsText = (TextView) findViewById(R.id.dm_tv_no_medications);
        mNoMedicationsLayout = (LinearLayout) findViewById(R.id.dm_ll_no_medications);
    }

    private void populateSavedMedications(List<MyTalriliaDataItem> medications) {
        // With no items, the no-medications message is shown, and the list below is still cleared.
        if (medications.size() < 1) {
            mNoMedicationsText.setText(R.string.no_medications);
            mNoMedicationsLayout.setVisibility(View.VISIBLE);
        } else {
            mNoMedicationsLayout.setVisibility(View.GONE);
        }
        // Saves the first visible row and its offset; top falls back to 0 when the list has no
        // child views yet.
        int position = dList.getFirstVisiblePosition();
        View v = dList.getChildAt(0);
        int top = (v == null) ? 0 : v.getTop();
        // Refilled in place because the adapter was built over this list. Each item is cast to
        // MedicationDataItem, so a different type throws ClassCastException.
        asArrayList.clear();
        for (MyTalriliaDataItem medication : medications) {
            asArrayList.add((MedicationDataItem)medication);
        }
        // Case is ignored, so "ibuprofen", "Aspirin" and "codeine" sort to "Aspirin", "codeine",
        // "ibuprofen".
        Collections.sort(asArrayList, new MedicationNameComparator(this));
        dAdapter.notifyDataSetChanged();
        // Returns to the saved row and offset. For example, row 3 shown 20 pixels above the top
        // comes back at offset -20.
        dList.setSelectionFromTop(position, top);
        // Replaced on every load. It installs the filtered adapter and restores the footer after a
        // search filter.
        dAdapter.setOnListFilteredListener(new MedicationListFilteredListener(this));
    }
    
    /**
     * The View overload lets this act as a click handler. The button itself is ignored.
     */
    public void addMedicationClick(View button) {
        addMedicationClick();
    }
    
    public void addMedicationClick() {
        captureData("my_medications", 0L, "add_new", "");
        Log.d("MARKTIME", "a0");
        Intent intent = new Intent(this, MedicationSaveDetail.class);
        // Passes id -1 and nameWorkflow true with no item data, unlike a row tap, which sends the
        // tapped item's id, name and JSON. activitySource matches the value sent on row taps.
        intent.putExtra("id", -1);
        intent.putExtra("activitySource","SavedMedications");
        intent.putExtra("nameWorkflow", true);
        startActivity(intent);
        Log.d("MARKTIME", "a1");
    }

    /**
     * Called from onResume and from MedicationDocumentReceiver. It reads the current member's
     * medication items synchronously on the calling thread.
     */
    final void getSavedMedications() {
        DocumentDatabase db = new DocumentDatabase(this);
        List<MyTalriliaDataItem> objects = db.getSavedDataItemsSync(AuthCore.getInstance().getMemberId(), MyTalriliaDocument.DOCUMENT_TYPE.MEDICATION);

        // Remove objects marked as deleted
        MyTalriliaDataItem o;
        for (Iterator i = objects.iterator(); i.hasNext(); ) {
            o = (MyTalriliaDataItem) i.next();
            try {
                // A JSONException from getJsonObject skips the isDeleted check, so that item is
                // kept in the list.
                o.getJsonObject().toString();
                // Removing through the iterator keeps the loop valid while the list shrinks.
                if (o.isDeleted())
                    i.remove();
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        Log.d("MARK", "flash psc " + objects.size());
        populateSavedMedications(objects);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.my_medical_items_menu, menu);
        // The home item starts TalriliaHealth with the session id through its attached intent,
        // with no listener needed.
        MenuItem homeitem = (MenuItem) menu.findItem(R.id.menu_item_home);
        Intent i = new Intent(this, TalriliaHealth.class);
        i.putExtra("sessionId", mSessionId);
        homeitem.setIntent(i);
        // Search is attached once, at menu creation. Refresh is attached in onPrepareOptionsMenu
        // each time the menu is prepared.
        menu.findItem(R.id.menu_search).setOnMenuItemClickListener(new MedicationSearchMenuItemClickListener(this));
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem refIt = (MenuItem) menu.findItem(R.id.menu_refresh);
        refIt.setTitle(R.string.refresh);
        refIt.setIcon(R.drawable.ic_menu_refresh);
        // The title, icon and a new listener are reapplied every time the menu is about to be
        // shown.
        refIt.setOnMenuItemClickListener(new MedicationRefreshMenuItemClickListener(this));
        return true;
    }
}
