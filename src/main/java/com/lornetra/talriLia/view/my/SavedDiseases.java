/*
 * Shows the member's saved conditions as a name-sorted list with an add footer, loaded from the
 * local document database. onCreate builds the list and an adapter over asArrayList. onStart finds
 * the empty-state views. onResume registers the document receiver and loads, and onPause
 * unregisters it. getSavedConditions reads synchronously, drops items flagged deleted and hands
 * the rest to populateSavedConditions, which refills asArrayList in place. Refresh only starts the
 * document service; the list changes when a condition broadcast later reaches the receiver while
 * the screen is resumed.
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
import com.lornetra.talriLia.adapter.SavedDiseasesListAdapter;
import com.lornetra.talriLia.my.ConditionDataItem;
import com.lornetra.talriLia.my.DocumentDatabase;
import com.lornetra.talriLia.my.MyTalriliaDataItem;
import com.lornetra.talriLia.my.MyTalriliaDocument;
import com.lornetra.talriLia.my.MyTalriliaDocumentService;
import com.lornetra.talriLia.view.disease.DiseaseSaveDetail;
import com.talrilia.auth.AuthCore;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.json.JSONException;

public class SavedDiseases extends TalriliaBaseActivity {
    /**
     * Created in onCreate over asArrayList. Package-private so the click and filter listeners in
     * this package can reach it.
     */
    SavedDiseasesListAdapter dAdapter;
    /**
     * Handed to the adapter in onCreate, so later loads clear and refill this same list instead of
     * replacing it.
     */
    ArrayList<ConditionDataItem> asArrayList;
    ListView dList;
    /**
     * The add-condition footer, shared with DiseaseListFilteredListener, which reattaches it after
     * a filter swaps adapters.
     */
    View mFooterHolder;
    private LinearLayout mNoDiseasesLayout;
    private TextView mNoDiseasesText;

    /**
     * Built during field initialisation. It reads dAdapter only when a row is tapped, which is
     * after onCreate has set it.
     */
    private AdapterView.OnItemClickListener itemClickListener = new DiseaseItemClickListener(this);

    /**
     * Live only between onResume and onPause, so condition broadcasts reload the list only while
     * this screen is in the foreground.
     */
    private BroadcastReceiver mDocumentServiceReceiver = new DiseaseDocumentReceiver(this);

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // FLAG_SECURE keeps this window's content out of screenshots and off non-secure displays.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE,
                WindowManager.LayoutParams.FLAG_SECURE);
        setContentView(R.layout.diseases_mainb);
        mContext = this;
        // Inflated with no parent and added before setAdapter, the order older ListView versions
        // need for a footer to appear.
        mFooterHolder = this.getLayoutInflater().inflate(R.layout.diseases_footer, null);
        dList = (ListView) findViewById(R.id.diseases_list);
        dList.addFooterView(mFooterHolder);
        asArrayList = new ArrayList<ConditionDataItem>();
        dAdapter = new SavedDiseasesListAdapter(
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

        // Starts MyTalriliaDocumentService with ACTION_SYNC and a command extra of 1. Nothing is
        // reloaded here.
        Intent service_i = new Intent(Intent.ACTION_SYNC, null, this, MyTalriliaDocumentService.class);
        service_i.putExtra("command", 1);
        this.startService(service_i);
    }

    @Override
    public void onResume() {
        // Registering before the load means a broadcast sent while the load runs still triggers
        // another reload.
        registerReceiver(mDocumentServiceReceiver, new IntentFilter("DocumentServiceNewDocAction"));
        super.onResume();
        AnalyticsService.showMyHealthguideConditionsListScreen(this);
        Log.d("MARK", "flash gsc onresume ");
        // Reloads on every resume, so changes made in DiseaseSaveDetail show when the user comes
        // back.
        getSavedConditions();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Pairs with the registration in onResume. Unregistering a receiver that is not registered
        // throws IllegalArgumentException.
        unregisterReceiver(mDocumentServiceReceiver);
    }

    @Override
    protected void onStart() {
        super.onStart();
        ((TalriliaRootActivity) mContext).captureData("diseases_list", 0L, "", null);
        // These views must be found here, because onResume runs after onStart and calls
        // populateSavedConditions, which uses them.
        mNoDiseasesText = (TextView) findViewById(R.id.dm_tv_no_diseases);
        mNoDiseasesLayout = (LinearLayout) findViewById(R.id.dm_ll_no_diseases);
    }

    private void populateSavedConditions(List<MyTalriliaDataItem> conditions) {
        // An empty result shows the no-diseases message. The list is still cleared below, so old
        // rows do not linger.
        if (conditions.size() < 1) {
            mNoDiseasesText.setText(R.string.no_diseases);
            mNoDiseasesLayout.setVisibility(View.VISIBLE);
        } else {
            mNoDiseasesLayout.setVisibility(View.GONE);
        }
        // The first visible row and its pixel offset are saved so the refill does not jump the
        // scroll. With no child views, top is 0.
        int position = dList.getFirstVisiblePosition();
        View v = dList.getChildAt(0);
        int top = (v == null) ? 0 : v.getTop();
        // Cleared and refilled in place because this list was given to the adapter. Each item is
        // cast to ConditionDataItem, so any other item type would throw ClassCastException.
        asArrayList.clear();
        for (MyTalriliaDataItem condition : conditions) {
            asArrayList.add((ConditionDataItem)condition);
        }
        // For example, "cold", "Asthma" and "back pain" end up as "Asthma", "back pain", "cold".
        Collections.sort(asArrayList, new ConditionNameComparator(this));
        dAdapter.notifyDataSetChanged();
        // Restores the saved spot. If row 5 was first visible with its top 12 pixels above the
        // list, it returns to row 5 at offset -12.
        dList.setSelectionFromTop(position, top);
        // A fresh filter listener is set on every load. It swaps in the filtered adapter when a
        // search narrows the list.
        dAdapter.setOnListFilteredListener(new DiseaseListFilteredListener(this));
    }
    
    /**
     * The View overload lets this serve as a click handler. It ignores the button and runs the
     * same add flow.
     */
    public void addConditionClick(View button) {
        addConditionClick();
    }
    
    public void addConditionClick() {
        captureData("my_conditions", 0L, "add_new", "");
        AnalyticsService.showMyHealthguideConditionsSelectScreen(this.getApplicationContext());

        Intent intent = new Intent(this, DiseaseSaveDetail.class);
        // A row tap passes the item's id, name and JSON. Here the screen gets id -1 and
        // nameWorkflow true, and no item data.
        intent.putExtra("id", -1);
        intent.putExtra("nameWorkflow", true);
        startActivity(intent);
    }

    /**
     * Called from onResume and from DiseaseDocumentReceiver. It reads the current member's
     * condition items on the calling thread, filters them and shows them.
     */
    final void getSavedConditions() {
        DocumentDatabase db = new DocumentDatabase(this);
        List<MyTalriliaDataItem> objects = db.getSavedDataItemsSync(AuthCore.getInstance().getMemberId(), MyTalriliaDocument.DOCUMENT_TYPE.CONDITION);

        // Remove objects marked as deleted
        MyTalriliaDataItem o;
        for (Iterator i = objects.iterator(); i.hasNext(); ) {
            o = (MyTalriliaDataItem) i.next();
            try {
                // If getJsonObject throws JSONException, the isDeleted check is skipped and the
                // item stays in the list.
                o.getJsonObject().toString();
                // Removal goes through the iterator so the list can shrink during the loop without
                // a ConcurrentModificationException.
                if (o.isDeleted())
                    i.remove();
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        Log.d("MARK", "flash psc " + objects.size());
        populateSavedConditions(objects);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.my_medical_items_menu, menu);
        // The home item gets an intent to TalriliaHealth carrying the session id. Selecting it
        // starts that intent without a click listener.
        MenuItem homeitem = (MenuItem) menu.findItem(R.id.menu_item_home);
        Intent i = new Intent(this, TalriliaHealth.class);
        i.putExtra("sessionId", mSessionId);
        homeitem.setIntent(i);
        // Search is wired once, when the menu is created. Refresh is wired in
        // onPrepareOptionsMenu, which runs before each display.
        menu.findItem(R.id.menu_search).setOnMenuItemClickListener(new DiseaseSearchMenuItemClickListener(this));
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem refIt = (MenuItem) menu.findItem(R.id.menu_refresh);
        refIt.setTitle(R.string.refresh);
        refIt.setIcon(R.drawable.ic_menu_refresh);
        // A new listener, title and icon are set each time the menu is prepared.
        refIt.setOnMenuItemClickListener(new DiseaseRefreshMenuItemClickListener(this));
        return true;
    }
}
