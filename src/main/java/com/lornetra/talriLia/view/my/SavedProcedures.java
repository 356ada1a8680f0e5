/*
 * Keeps mItems as the one list the adapter shows. getSavedProcedures refills it from the document
 * store and notifies the adapter; it runs on every onResume and whenever the receiver hears that
 * procedure documents arrived. The receiver is registered only between onResume and onPause. Row
 * taps open ProcedureSaveDetail with the procedure's id and name; the footer opens it with id -1.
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
import com.lornetra.talriLia.adapter.SavedProceduresListAdapter;
import com.lornetra.talriLia.my.ProcedureDataItem;
import com.lornetra.talriLia.my.DocumentDatabase;
import com.lornetra.talriLia.my.MyTalriliaDataItem;
import com.lornetra.talriLia.my.MyTalriliaDocument;
import com.lornetra.talriLia.view.procedure.ProcedureSaveDetail;
import com.talrilia.auth.AuthCore;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Locale;

import org.json.JSONException;

/**
 * The member's saved procedures by name, as the hub's row opens it: a tap edits one, the footer row adds
 * one; the list reloads on return and when the document service brings new procedures.
 */
public class SavedProcedures extends TalriliaBaseActivity {
    SavedProceduresListAdapter mAdapter;
    /**
     * Shared with the adapter, so it is cleared and refilled in place, never replaced.
     */
    final ArrayList<ProcedureDataItem> mItems = new ArrayList<ProcedureDataItem>();
    ListView mList;
    View mFooterHolder;

    /**
     * Broadcasts for other document types are ignored by the docName check.
     */
    private final BroadcastReceiver mDocumentServiceReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (MyTalriliaDocument.DOCUMENT_TYPE.PROCEDURE.SERVER_STRING.equals(intent.getStringExtra("docName"))) {
                getSavedProcedures();
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // FLAG_SECURE keeps this screen out of screenshots and the recent-apps preview.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);
        setContentView(R.layout.saved_procedures_main);
        // Kept in a field so the click listener can tell the footer apart from procedure rows.
        mFooterHolder = getLayoutInflater().inflate(R.layout.saved_procedures_footer, null);
        mList = (ListView) findViewById(R.id.saved_procedures_list);
        // Added before setAdapter, which older Android versions require for footers.
        mList.addFooterView(mFooterHolder);
        mAdapter = new SavedProceduresListAdapter(this, R.layout.list_item_with_subtext, mItems);
        mList.setAdapter(mAdapter);
        mList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent(SavedProcedures.this, ProcedureSaveDetail.class);
                // The footer is a list row too, so its click arrives here; it holds no
                // ProcedureDataItem, so it must be handled before the cast below.
                if (view == mFooterHolder) {
                    captureData("my_procedures", 0L, "add_new", "");
                // The footer sends id -1 and no name, unlike a procedure row.
                intent.putExtra("id", -1);
                    startActivity(intent);
                    return;
                }
                ProcedureDataItem item = (ProcedureDataItem) parent.getItemAtPosition(position);
                intent.putExtra("id", item.getId());
                intent.putExtra("name", item.getName());
                startActivity(intent);
            }
        });
    }

    @Override
    public void onResume() {
        // Registered here and unregistered in onPause, so broadcasts arrive only while the screen
        // is in front, and each registration has a matching unregister.
        registerReceiver(mDocumentServiceReceiver, new IntentFilter("DocumentServiceNewDocAction"));
        super.onResume();
        getSavedProcedures();
    }

    @Override
    public void onPause() {
        super.onPause();
        unregisterReceiver(mDocumentServiceReceiver);
    }

    /** Reads the member's procedures from the document store, sorted by name, leaving out deleted ones. */
    final void getSavedProcedures() {
        // Cleared first so a reload never duplicates rows.
        mItems.clear();
        for (MyTalriliaDataItem item : new DocumentDatabase(this).getSavedDataItemsSync(AuthCore.getInstance().getMemberId(),
                MyTalriliaDocument.DOCUMENT_TYPE.PROCEDURE)) {
            // The store also returns items flagged as deleted, so they are skipped here.
            if (!item.isDeleted()) {
                mItems.add((ProcedureDataItem) item);
            }
        }
        Collections.sort(mItems, new Comparator<ProcedureDataItem>() {
            public int compare(ProcedureDataItem a, ProcedureDataItem b) {
                // Lower-casing makes the order ignore case: "appendectomy" comes before "Biopsy",
                // while a plain compareTo would put 'B' (66) before 'a' (97).
                return a.getName().toLowerCase(Locale.US).compareTo(b.getName().toLowerCase(Locale.US));
            }
        });
        ((TextView) findViewById(R.id.saved_procedures_empty)).setVisibility(mItems.isEmpty() ? View.VISIBLE : View.GONE);
        // Tells the ListView to redraw from the refilled mItems.
        mAdapter.notifyDataSetChanged();
    }
}
