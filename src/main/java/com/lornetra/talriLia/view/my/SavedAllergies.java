/*
 * Holds one list of allergy items that the adapter shows. getSavedAllergies refills it from the
 * document database for the current member on every resume and whenever a document-service
 * broadcast names the allergy type. The receiver is registered only between onResume and onPause,
 * so updates that arrive while the screen is hidden are picked up by the reload on the next
 * resume. Taps open the allergy detail screen: the footer row with no extras to add one, an item
 * row with its key and JSON to edit it.
 */
package com.lornetra.talriLia.view.my;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.lornetra.talriLia.R;
import com.lornetra.talriLia.TalriliaBaseActivity;
import com.lornetra.talriLia.adapter.SavedAllergiesListAdapter;
import com.lornetra.talriLia.my.AllergyDataItem;
import com.lornetra.talriLia.my.DocumentDatabase;
import com.lornetra.talriLia.my.MyTalriliaDataItem;
import com.lornetra.talriLia.my.MyTalriliaDocument;
import com.talrilia.auth.AuthCore;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Locale;

import org.json.JSONException;

/**
 * The member's saved allergies by name, as the hub's row opens it: a tap edits one, the footer row adds
 * one; the list reloads on return and when the document service brings new allergies.
 */
public class SavedAllergies extends TalriliaBaseActivity {
    SavedAllergiesListAdapter mAdapter;
    /**
     * Shared with the adapter by reference; getSavedAllergies clears and refills it in place.
     */
    final ArrayList<AllergyDataItem> mItems = new ArrayList<AllergyDataItem>();
    ListView mList;
    /**
     * Kept so a click can tell the footer row from an allergy row.
     */
    View mFooterHolder;

    private final BroadcastReceiver mDocumentServiceReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Other document types are ignored, and a broadcast without "docName" never matches,
            // since equals(null) is false.
            if (MyTalriliaDocument.DOCUMENT_TYPE.ALLERGY.SERVER_STRING.equals(intent.getStringExtra("docName"))) {
                getSavedAllergies();
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);
        setContentView(R.layout.saved_allergies_main);
        mFooterHolder = getLayoutInflater().inflate(R.layout.saved_allergies_footer, null);
        mList = (ListView) findViewById(R.id.saved_allergies_list);
        mList.addFooterView(mFooterHolder);
        mAdapter = new SavedAllergiesListAdapter(this, R.layout.list_item_with_subtext, mItems);
        mList.setAdapter(mAdapter);
        mList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent(SavedAllergies.this, AllergyDetail.class);
                // The footer's clicks arrive here too and are told apart by view identity; it
                // starts the detail screen without extras, which means a new allergy.
                if (view == mFooterHolder) {
                    captureData("my_allergies", 0L, "add_new", "");
                    startActivity(intent);
                    return;
                }
                // With a footer but no header, list positions match mItems indexes.
                AllergyDataItem item = (AllergyDataItem) parent.getItemAtPosition(position);
                intent.putExtra("itemKey", item.getItemKey());
                try {
                    intent.putExtra("savedItem", item.getJsonObject().toString());
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                startActivity(intent);
            }
        });
    }

    @Override
    public void onResume() {
        // Registered before the reload below, so a broadcast arriving during or after the load
        // triggers another reload.
        registerReceiver(mDocumentServiceReceiver, new IntentFilter("DocumentServiceNewDocAction"));
        super.onResume();
        getSavedAllergies();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Paired with the registration in onResume; each resume registers it again.
        unregisterReceiver(mDocumentServiceReceiver);
    }

    /** Reads the member's allergies from the document store, sorted by name, leaving out deleted ones. */
    final void getSavedAllergies() {
        mItems.clear();
        // Reads synchronously on the calling thread, here the main thread, for the member the auth
        // core currently reports.
        for (MyTalriliaDataItem item : new DocumentDatabase(this).getSavedDataItemsSync(AuthCore.getInstance().getMemberId(),
                MyTalriliaDocument.DOCUMENT_TYPE.ALLERGY)) {
            // Deleted items stay in the store but are left out; the empty text shows only when no
            // item remains after that.
            if (!item.isDeleted()) {
                mItems.add((AllergyDataItem) item);
            }
        }
        Collections.sort(mItems, new Comparator<AllergyDataItem>() {
            public int compare(AllergyDataItem a, AllergyDataItem b) {
                // Lower-cased under Locale.US, so case does not change the order: "bee stings"
                // comes before "Latex", which comes before "penicillin".
                return a.getName().toLowerCase(Locale.US).compareTo(b.getName().toLowerCase(Locale.US));
            }
        });
        ((TextView) findViewById(R.id.saved_allergies_empty)).setVisibility(mItems.isEmpty() ? View.VISIBLE : View.GONE);
        // The adapter redraws only after mItems is filled and sorted, so it never shows a partial
        // list.
        mAdapter.notifyDataSetChanged();
    }
}
