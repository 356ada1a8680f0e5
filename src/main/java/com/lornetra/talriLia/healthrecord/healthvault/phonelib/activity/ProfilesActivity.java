/*
 * Lists the health records reachable through the HealthVault service and opens the category screen
 * for the record the user taps. onCreate creates the empty mProfiles list and takes the service
 * from mHealthVaultManager, then calls loadProfiles to fill that list. The same list backs the
 * adapter and is indexed by click position. If no profiles are found the user is signed out. A
 * HealthVault system failure signs out and shows a dialog whose button closes the screen, and any
 * other failure closes the screen directly.
 */
package com.lornetra.talriLia.healthrecord.healthvault.phonelib.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.lornetra.talriLia.R;
import com.lornetra.talriLia.healthrecord.healthvault.adapter.ProfilesAdapter;
import com.lornetra.talriLia.healthrecord.healthvault.model.Profile;
import com.microsoft.hsg.android.HealthVaultService;
import com.microsoft.hsg.android.Record;
import com.microsoft.hsg.HVSystemException;
import com.microsoft.hsg.HVStatusException;
import com.microsoft.hsg.HVParseException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class ProfilesActivity extends BaseHealthRecordActivity {

	private ListView mListView;
	private ProfilesAdapter mProfileAdapter;
	private HealthVaultService mService;
	ArrayList<Profile> mProfiles = null;

	/**
	 * Flattens the person list into one Profile per Record, since each PersonInfo can hold several
	 * records. Each Profile keeps the record id, the person id and the record name, and is
	 * appended to mProfiles, so onCreate must create that list before calling this.
	 */
	private void loadProfiles() throws HVSystemException, IOException, HVParseException, Exception {

		List<com.microsoft.hsg.android.PersonInfo> records = null;

		try {
			records = mService.getPersonInfoList();
		}
		catch(Exception ex) {
			// A failed fetch ends the HealthVault session, when a manager exists, and asks the
			// activity to close.
			ex.printStackTrace();

			if(mHealthVaultManager != null) {

				mHealthVaultManager.logout();
			}

			finish();
		}

		for (com.microsoft.hsg.android.PersonInfo record : records) {
			Iterator<Record> pIterator = record
					.getRecords()
					.iterator();

			while (pIterator.hasNext()) {
				Record profile = pIterator.next();

				Profile p = new Profile();
				p.setId(profile.getId());
				p.setProfileId(profile.getPersonId());
				p.setProfileName(profile.getName());
				mProfiles.add(p);
			}
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setScreenLayout(R.layout.thingtypes);

		TextView  title_left = (TextView)findViewById(R.id.custom_title_left);
		title_left.setText("Health Profiles");

		// Must exist before loadProfiles runs, because loadProfiles only appends to it.
		mProfiles = new ArrayList<Profile>();
		mService = mHealthVaultManager.getService();

		try {

			loadProfiles();

			if (mProfiles != null && mProfiles.size() > 0) {

				mListView = (ListView) findViewById(R.id.thingtypeList);
				mProfileAdapter = new ProfilesAdapter(this, mProfiles);
				mListView.setAdapter(mProfileAdapter);

				mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

					public void onItemClick(AdapterView<?> parent, 
							View view,
							int position, long id) {

						// The position indexes mProfiles directly, which matches the row because
						// the adapter was built over this same list in the same order.
						Profile profile = mProfiles.get(position);

						Intent intent = new Intent(ProfilesActivity.this, CategoriesActivity.class);
						// The person id goes under "ProfileId" and the record id under "RecordId",
						// with the name and current session id passed alongside.
						intent.putExtra("ProfileId", profile.getprofileId());
						intent.putExtra("RecordId", profile.getId());
						intent.putExtra("profileName", profile.getProfileName());
						intent.putExtra("sessionId", mSessionId);
						startActivity(intent);
					}
				});
				
			} else{
				Toast.makeText(getBaseContext(), "No profiles avaialble", Toast.LENGTH_SHORT).show();
				// An empty result tells the user and then signs out through the base class.
				logout();
			}

		} catch (HVSystemException e) {
			e.printStackTrace();
			// The session is ended before the dialog appears, and the screen stays open until OK
			// is pressed.
			mHealthVaultManager.logout();
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage("Error while communicating with Microsoft, please try again");
			builder.setNeutralButton("OK", new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface arg0, int arg1) {
					ProfilesActivity.this.finish();
				}
			});

			builder.show();

		} 
		catch (HVStatusException e) {
			e.printStackTrace();
			ProfilesActivity.this.finish();
		} 
		catch (IOException e) {

			e.printStackTrace();
			ProfilesActivity.this.finish();
		}
		catch (Exception e) {

			e.printStackTrace();
			ProfilesActivity.this.finish();
		}
	}

}
