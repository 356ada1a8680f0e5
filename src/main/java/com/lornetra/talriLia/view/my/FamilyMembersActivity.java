/*
 * Shows the signed-in account's family members as a list, pairing each with a locally stored
 * extended profile, and opens the profile editor to add or view one. Each resume registers a
 * document broadcast receiver and runs loadAccount, which either requests the family from the
 * appointment helper or asks the user to log in. The loaded family comes back through
 * onFamilyMembersLoaded, where readExtendedProfile builds the rows and posts them to the UI
 * thread. The receiver must be registered in onResume and unregistered in onPause, so these two
 * calls stay paired.
 */
package com.lornetra.talriLia.view.my;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ListView;

import com.lornetra.talriLia.TalriliaBaseActivity;
import com.lornetra.talriLia.R;
import com.lornetra.talriLia.adapter.FamilyMembersListAdapter;
import com.lornetra.talriLia.appointment.FamilyMember;
import com.lornetra.talriLia.appointment.TalriliaUser;
import com.lornetra.talriLia.appointment.PatientFamily;
import com.lornetra.talriLia.model.ProfileWrapper;
import com.lornetra.talriLia.my.DocumentDatabase;
import com.lornetra.talriLia.my.MyTalriliaDataItem;
import com.lornetra.talriLia.my.MyTalriliaDocument;
import com.lornetra.talriLia.my.ProfileDataItem;
import com.talrilia.auth.AuthCore;
import com.talrilia.auth.AuthDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.http.client.CookieStore;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Class to manage list of family members
 */
public class FamilyMembersActivity extends TalriliaBaseActivity {

    private ListView mFamilyMembersList;
    /**
     * Created in onCreate on the main thread, so runnables posted to it run on the UI thread where
     * the adapter may be touched.
     */
    private Handler mHandler;
    /**
     * The adapter holds this same list instance, so rows only appear after it is changed in place
     * and notifyDataSetChanged is called.
     */
    public ArrayList<ProfileWrapper> mProfiles;
    FamilyMembersListAdapter mAdapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // FLAG_SECURE blocks screenshots and hides the window's contents in the recent-apps
        // preview while this list is shown.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE,
                WindowManager.LayoutParams.FLAG_SECURE);
        setContentView(R.layout.family_members);

        mHandler = new Handler();

        mProfiles = new ArrayList<ProfileWrapper>();

        mFamilyMembersList = (ListView) findViewById(R.id.listView);
        String memberId = AuthCore.getInstance().getMemberId();
        mAdapter = new FamilyMembersListAdapter(FamilyMembersActivity.this, 0, mProfiles, memberId);
        mFamilyMembersList.setAdapter(mAdapter);
        mFamilyMembersList.setOnItemClickListener(mItemClickListener);
        // This is the Add button
        View profileView = findViewById(R.id.addButton);
        profileView.setOnClickListener(mAddClickListener);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Android throws IllegalArgumentException when unregistering a receiver that is not
        // registered, so this depends on the matching registration in onResume.
        unregisterReceiver(mDocumentServiceReceiver);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registered only while resumed, so profile broadcasts arriving while paused cause no
        // reload; the loadAccount call below covers changes made meanwhile, such as returning from
        // the editor.
        registerReceiver(mDocumentServiceReceiver, new IntentFilter("DocumentServiceNewDocAction"));
        loadAccount();
    }

    /**
     * Picks an account in order: the current one, else the first saved one, else a new empty
     * TalriliaUser, so mAccount is non-null afterwards. With an active session and a family id of
     * 0, nothing is requested and the list keeps its rows; without a session the login dialog is
     * shown instead.
     */
    final void loadAccount() {
        mAccount = mAppointmentHelper.getCurrentAccount();
        if (mAccount == null) {
            // Even though NOT logged in, we need a 'mAccount' available.
            List<TalriliaUser> saved = mAppointmentHelper.getSavedAccounts();
            if (saved.size() > 0) {
                mAccount = saved.get(0);
            }
            // In case we still don't have an account.
            if (mAccount == null) {
                mAccount = new TalriliaUser();
            }
        }
        // If current account is logged in, get family members directly. Otherwise post
        // AuthDialog in order for user to log into an account.
        if (mAppointmentHelper.isActiveLoginSession()) {
            if (mAccount.mFamily != null && mAccount.mFamily.mId != 0) {
                populateFamilyMemberList();
            }
        } else {
            showLoginDialog(AuthDialog.AuthDialogType.LOGIN_ONLY);
        }
    }

    @Override
    protected void onLoginDialogCanceled() {
        super.onLoginDialogCanceled();
        // The list cannot be loaded without a login, so cancelling the dialog closes the screen.
        finish();
    }

    @Override
    public void onAccountLogin(TalriliaUser user, Map<String, String> rsp,
            CookieStore cookieStore) {
        super.onAccountLogin(user, rsp, cookieStore);
        // Account logged in, re-populate the family member list.
        populateFamilyMemberList();
    }

    @Override
    public void onFamilyMembersLoaded(PatientFamily family) {
        super.onFamilyMembersLoaded(family);
        readExtendedProfile(family);
    }

    @Override
    public void onAccountLogout(TalriliaUser user) {
        // The login dialog is shown again; if the user cancels it, onLoginDialogCanceled finishes
        // the activity.
        showLoginDialog(AuthDialog.AuthDialogType.LOGIN_ONLY);
        showSimpleMessageDialog(R.string.logout,
                R.string.auto_logout_message, true);
    }

    private void populateFamilyMemberList() {
        // This activity is passed as the receiver of the result, which arrives in
        // onFamilyMembersLoaded.
        mAppointmentHelper.getFamilyMembers(mAccount, FamilyMembersActivity.this, sDbHelper);
        new AsyncTask<Void, Void, Void>() {

            @Override
            protected Void doInBackground(Void... params) {
                return null;
            }
        }.execute();
    }

    private void readExtendedProfile(PatientFamily family) {
        // Built into a fresh list so each reload replaces the rows rather than appending duplicates
        // of the same members.
        final ArrayList<ProfileWrapper> profiles = new ArrayList<ProfileWrapper>();
        DocumentDatabase database = new DocumentDatabase(this);
        for (FamilyMember familyMember : family.mMembers) {
            MyTalriliaDataItem dataItem = null;
            // The member id as text is the item key under the "my-profile" document, e.g. id 42
            // gives "42".
            String subKey = familyMember.mId + "";
            dataItem = database.getSavedDataItemByKeySync(subKey, MyTalriliaDocument.DOCUMENT_TYPE.PROFILE, "my-profile");
            // A member with no saved profile gets an empty ProfileDataItem stored under its key,
            // so later reloads find it and the editor always receives an extended JSON.
            if (dataItem == null) {
                dataItem = new ProfileDataItem();
                database.insertDataItemSync(dataItem, "my-profile", subKey);
            }
            ProfileWrapper wrapper = new ProfileWrapper();
            wrapper.setFamilyMember(familyMember);
            // The cast depends on a PROFILE-type lookup returning a ProfileDataItem.
            wrapper.setExtendedProfileDataItem((ProfileDataItem) dataItem);
            profiles.add(wrapper);
        }
        // This can run off the main thread because it is invoked from the family-members callback,
        // and the adapter's list must only be changed and notified on the UI thread. The rows are
        // swapped in there, so the adapter sees the new rows once notified.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                mProfiles.clear();
                mProfiles.addAll(profiles);
                mAdapter.notifyDataSetChanged();
            }
        });
    }

    /**
     * Handle any new documents that are created.
     */
    private BroadcastReceiver mDocumentServiceReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String name = intent.getExtras().getString("docName");
            // Only profile documents trigger a full reload; any other document name is ignored.
            if (name.equals(MyTalriliaDocument.DOCUMENT_TYPE.PROFILE.SERVER_STRING)) {
                Log.d("MARK", "flash gsc onReceive ");
                loadAccount();
            }
        }
    };

    /**
     * Add profile on click listener.
     */
    private View.OnClickListener mAddClickListener = new View.OnClickListener() {
        public void onClick(View v) {
            // Id 0 is recorded for the add action, and the editor is started with no extras.
            captureData("my_profile", 0, "add_family_member", null);
            Intent i = new Intent(FamilyMembersActivity.this, ProfileEditActivity.class);
            startActivity(i);
        }
    };

    private AdapterView.OnItemClickListener mItemClickListener = new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // The adapter's items are the ProfileWrapper rows built in readExtendedProfile.
            ProfileWrapper profileWrapper = (ProfileWrapper) parent.getItemAtPosition(position);
            captureData("my_profile", profileWrapper.getFamilyMember().mId, "view_family_member", null);
            Intent i = new Intent(FamilyMembersActivity.this, ProfileEditActivity.class);
            JSONObject familyMemberJson = profileWrapper.getFamilyMember().toJson();
            JSONObject convertedObject;
            // The editor always receives the member nested under "family_member"; e.g. {"id":5}
            // becomes {"family_member":{"id":5}}, while JSON that already has the key is passed as
            // is.
            if (!familyMemberJson.has("family_member")) {
                convertedObject = new JSONObject();
                try {
                    convertedObject.put("family_member", familyMemberJson);
                } catch (JSONException e) {
                    // On a JSON error the click is dropped and no editor is opened.
                    return;
                }
            } else {
                convertedObject = familyMemberJson;
            }
            i.putExtra("familyMember", convertedObject.toString());
            try {
                i.putExtra("extended", profileWrapper.getExtendedProfileDataItem().getJsonObject().toString());
            } catch (JSONException e) {
                return;
            }
            // The member id is sent as text alongside the member and extended profile JSON.
            i.putExtra("memberId", profileWrapper.getFamilyMember().mId + "");
            startActivity(i);
        }
    };
}
