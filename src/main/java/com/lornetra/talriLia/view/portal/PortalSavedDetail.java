/*
 * Lets the user create, edit, open or delete one saved portal entry, which holds a name and a URL.
 * onCreate rebuilds the entry from the "portal" JSON extra and its "key" extra, or leaves mPortal
 * null for a new entry, and populateView fills the two fields. save and remove both write through
 * DocumentDatabase asynchronously. Once the change completes, each starts
 * MyTalriliaDocumentService with a sync intent carrying command 1 and closes the screen. mPortal
 * is the shared state: save creates it when it is absent, and the database listeners read it after
 * the async calls return.
 */
package com.lornetra.talriLia.view.portal;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;

import com.lornetra.talriLia.TalriliaBaseActivity;
import com.lornetra.talriLia.R;
import com.lornetra.talriLia.my.DocumentDatabase;
import com.lornetra.talriLia.my.MyTalriliaDataItem;
import com.lornetra.talriLia.my.MyTalriliaDocument;
import com.lornetra.talriLia.my.MyTalriliaDocumentService;
import com.lornetra.talriLia.my.PortalDataItem;
import com.talrilia.auth.AuthCore;

import java.util.List;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class PortalSavedDetail extends TalriliaBaseActivity {

    /**
     * One listener serves all four clickable views, and both save buttons lead to the same save
     * path.
     */
    private View.OnClickListener mClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.saveButton:
                    save();
                    break;
                case R.id.saveButton2:
                    save();
                    break;
                case R.id.removeButton:
                    remove();
                    break;
                case R.id.visitText:
                    goToUrl();
                    break;
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_custom_portal);

        mNameText = (EditText) findViewById(R.id.nameText);
        mUrlText = (EditText) findViewById(R.id.urlTet);

        findViewById(R.id.saveButton).setOnClickListener(mClickListener);
        findViewById(R.id.saveButton2).setOnClickListener(mClickListener);
        findViewById(R.id.removeButton).setOnClickListener(mClickListener);
        findViewById(R.id.visitText).setOnClickListener(mClickListener);

        Bundle bundle = getIntent().getExtras();
        String portalJson = bundle.getString("portal");
        String key = bundle.getString("key");
        // If the JSON fails to parse, the stack trace is printed and mPortal stays null, so the
        // screen behaves as a new, empty entry.
        if (portalJson != null) {
            try {
                mPortal = new PortalDataItem(new JSONObject(portalJson), key);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        populateView();
    }

    private void populateView() {
        if (mPortal != null) {
            if (!TextUtils.isEmpty(mPortal.getName())) {
                mNameText.setText(mPortal.getName());
            }
            if (!TextUtils.isEmpty(mPortal.getUrl())) {
                mUrlText.setText(mPortal.getUrl());
            }
        } else {
            // With no existing entry there is nothing to delete or visit, so those controls are
            // hidden; this also keeps remove from running with a null mPortal.
            findViewById(R.id.removeButton).setVisibility(View.GONE);
            findViewById(R.id.visitButton).setVisibility(View.GONE);
        }
    }

    final void goToUrl() {
        captureData("my_portals", 0L, "link", null);
        String url = null;
        if (!TextUtils.isEmpty(mUrlText.getText().toString())) {
            url = mUrlText.getText().toString();
        }

        if (url != null) {
            if (!url.startsWith("http://") && !url.startsWith("https://"))
                url = "http://" + url;
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            startActivity(intent);
        }
    }

    /**
     * Flags the entry as deleted under the current member rather than erasing it. The sync service
     * is started and the screen closed only after the database reports completion. problem() is
     * empty, so a failed change leaves the screen open with no message.
     */
    final void remove() {
        captureData("my_portals", 0L, "delete", null);
        DocumentDatabase database = new DocumentDatabase(getApplicationContext());
        String memberId = AuthCore.getInstance().getMemberId();
        DocumentDatabase.DatabaseChangeListener listener = new DocumentDatabase.DatabaseChangeListener() {

            @Override
            public void onChangeCompleted() {

                final Intent intent = new Intent(Intent.ACTION_SYNC, null,
                        getApplicationContext(), MyTalriliaDocumentService.class);
                intent.putExtra("command", 1);
                startService(intent);
                finish();
            }

            @Override
            public void problem() {

            }
        };
        database.flagDataItemAsDeleted(MyTalriliaDocument.DOCUMENT_TYPE.PORTAL, mPortal, memberId, listener);
    }

    /**
     * Empty fields are stored as null rather than as empty strings. A new entry first gets a
     * random UUID key, and then the database is read by that key. If a stored item comes back it
     * is replaced; otherwise mPortal is inserted under its key. Either write ends the same way as
     * remove, by starting the sync and finishing.
     */
    final void save() {
        String name = null;
        String url = null;

        if (!TextUtils.isEmpty(mNameText.getText().toString())) {
            name = mNameText.getText().toString();
        }
        if (!TextUtils.isEmpty(mUrlText.getText().toString())) {
            url = mUrlText.getText().toString();
        }
        captureData("my_portals", 0L, "save", "name=" + name + ",url=" + url);
        if (mPortal == null) {
            // mPortal is assigned here, before the async read, so the listeners below write this
            // same object with the name and URL set just after.
            mPortal = new PortalDataItem();
            mPortal.setItemKey(UUID.randomUUID().toString());
        }
        mPortal.setName(name);
        mPortal.setUrl(url);

        final DocumentDatabase database = new DocumentDatabase(getApplicationContext());
        final String memberId = AuthCore.getInstance().getMemberId();

        final DocumentDatabase.DatabaseChangeListener listener = new DocumentDatabase.DatabaseChangeListener() {

            @Override
            public void onChangeCompleted() {

                final Intent intent = new Intent(Intent.ACTION_SYNC, null,
                        getApplicationContext(), MyTalriliaDocumentService.class);
                intent.putExtra("command", 1);
                startService(intent);
                finish();
            }

            @Override
            public void problem() {

            }
        };

        MyTalriliaDataItem.MyTalriliaDataItemListener readListener = new MyTalriliaDataItem.MyTalriliaDataItemListener() {
            @Override
            public void onNoKey1() {
            }

            @Override
            public void onDocumentsRead(List<MyTalriliaDataItem> dataItemList) {
                // The first item read is taken as the stored copy for this key; an empty list or a
                // null first element means the entry is inserted instead.
                if (dataItemList.size() > 0 && dataItemList.get(0) != null) {
                    MyTalriliaDataItem dataItem = dataItemList.get(0);
                    database.replaceDataItem(MyTalriliaDocument.DOCUMENT_TYPE.PORTAL, dataItem, mPortal, memberId, listener);
                } else {
                    database.insertDataItem(mPortal, mPortal.getItemKey(), memberId, listener);
                }
            }
        };

        // The read is asynchronous, so the choice between replace and insert happens in
        // readListener once it returns.
        database.getSavedDataItemByKeyAsync(memberId, MyTalriliaDocument.DOCUMENT_TYPE.PORTAL, mPortal.getItemKey(), readListener);
    }

    /**
     * Null until onCreate parses an incoming portal or save builds a new one.
     */
    PortalDataItem mPortal;
    private EditText mNameText;
    private EditText mUrlText;
}
