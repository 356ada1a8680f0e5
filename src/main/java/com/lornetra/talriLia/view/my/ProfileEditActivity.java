/*
 * Edits an existing family member's profile, or creates a new one, covering name, sex, date of
 * birth, phone and zip. onCreate parses the "familyMember" and "extended" JSON extras into models,
 * and populateView copies them into the fields. Tapping save logs an event and calls save(), which
 * copies the fields back and asks mAppointmentHelper to add or update the member. When
 * onFamilyMemberCreated arrives, the member's sex and birth date go to Appboy if the member is the
 * logged-in one. The extended profile item is then stored in DocumentDatabase, after which a sync
 * service starts and the screen finishes.
 */
package com.lornetra.talriLia.view.my;

import android.app.DatePickerDialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.appboy.Appboy;
import com.appboy.enums.Gender;
import com.appboy.enums.Month;
import com.lornetra.talriLia.TalriliaBaseActivity;
import com.lornetra.talriLia.R;
import com.lornetra.talriLia.appointment.FamilyMember;
import com.lornetra.talriLia.appointment.TalriliaUser;
import com.lornetra.talriLia.my.DocumentDatabase;
import com.lornetra.talriLia.my.MyTalriliaDataItem;
import com.lornetra.talriLia.my.MyTalriliaDocument;
import com.lornetra.talriLia.my.MyTalriliaDocumentService;
import com.lornetra.talriLia.my.ProfileDataItem;
import com.talrilia.auth.AuthCore;

import java.text.DateFormat;
import java.text.MessageFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class ProfileEditActivity extends TalriliaBaseActivity {

	private TextView mTitleText;
	private EditText mFirstNameText;
	private EditText mLastNameText;
	private Spinner mSexSpinner;
	private EditText mPhoneText;
	private EditText mZipText;
	Button mSaveButton;
	Button mDobButton;
	/**
	 * Stays null until it is loaded from the member or chosen in the picker. The picker changes
	 * this Date in place, and save() assigns it to the member.
	 */
	Date mDateOfBirth;
	/**
	 * Null means a new member is being created; otherwise save() takes the update path.
	 */
	String mMemberId;
	private FamilyMember mFamilyMember;
	/**
	 * Holds the zip and the percent-complete value; save() replaces it with a fresh item keyed
	 * "my-profile" when creating a member.
	 */
	ProfileDataItem mExtendedProfileDataItem;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);		
		setContentView(R.layout.activity_edit_profile);
		
		// An empty Bundle stands in for missing extras, so each getString below returns null
		// instead of failing.
		Bundle xtras = getIntent().getExtras() != null ? getIntent().getExtras() : new Bundle();
		String familyMemberJson = xtras.getString("familyMember");
		// If parsing fails, mFamilyMember stays null, and with a member id present save() then
		// returns without saving.
		if (familyMemberJson != null) {
			try {
				JSONObject jsonObject = new JSONObject(familyMemberJson);
				mFamilyMember = FamilyMember.fromJson(jsonObject);
			} catch (JSONException e) {
				e.printStackTrace();
			} catch (ParseException e) {
				e.printStackTrace();
			}
		}
		familyMemberJson = xtras.getString("extended");
		if (familyMemberJson != null) {
			try {
				mExtendedProfileDataItem = new ProfileDataItem(new JSONObject(familyMemberJson), "my-profile");
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		
		mMemberId = xtras.getString("memberId");
		
		mFirstNameText = (EditText) findViewById(R.id.patient_first_name_field);
		mLastNameText = (EditText) findViewById(R.id.patient_last_name_field);
		mSexSpinner = (Spinner) findViewById(R.id.patient_sex_spinner);
		mDobButton = (Button) findViewById(R.id.patient_dob_button);
		mPhoneText = (EditText) findViewById(R.id.patient_phone_field);
		mZipText = (EditText) findViewById(R.id.zipText);
		mSaveButton = (Button) findViewById(R.id.saveButton);
		mTitleText = (TextView) findViewById(R.id.titleText);
		
		if (mExtendedProfileDataItem != null) {
			// The "#" pattern drops fraction digits, so a percentage of 66.7 shows as "67%".
			final String pcString = MessageFormat.format("{0,number,#}", mExtendedProfileDataItem.getPercentComplete()) + "%";
			mTitleText.setText(getString(R.string.family_member) + " (" + pcString + " " + getString(R.string.complete) + ")");
		}
		
		mSaveButton.setOnClickListener(mSaveClickListener);
		mDobButton.setOnClickListener(mDobClickListener);
		
		// Must run after the findViewById calls, because it writes into those views.
		populateView();
	}
	
	private View.OnClickListener mSaveClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// Stays 0 when the id is absent or not numeric; it is only passed to captureData.
			int memberId = 0;
			try {
				if (mMemberId != null) {
					memberId = Integer.valueOf(mMemberId);
				}
			} catch (NumberFormatException e) {
				e.printStackTrace();
			}
			// The event is logged even when save() returns early.
			captureData("my_profile", memberId, "save_family_member", null);
			save();
		}
		
	};

	private View.OnClickListener mDobClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			showDobDialog();
		}
		
	};
	
	final void showDobDialog() {
    	// With no date chosen yet, the picker opens on today's date.
    	if (mDateOfBirth == null) {
    		mDateOfBirth = new Date();
    	}
        
		DatePickerDialog datePicker = new DatePickerDialog(this, new DatePickerDialog.OnDateSetListener() {

			@Override
			public void onDateSet(DatePicker view, int year, int monthOfYear,
					int dayOfMonth) {
				// Setting day 1 first keeps the month change from rolling over: from Jan 31,
				// picking February would become Feb 31, which Date turns into March 3.
				mDateOfBirth.setDate(1);
				mDateOfBirth.setYear(year - 1900);
				mDateOfBirth.setMonth(monthOfYear);
				mDateOfBirth.setDate(dayOfMonth);
				DateFormat dateFormat = SimpleDateFormat.getDateInstance(SimpleDateFormat.MEDIUM);
				String dob = dateFormat.format(mDateOfBirth);
				mDobButton.setText(dob);
			}
			
		}, mDateOfBirth.getYear() + 1900, mDateOfBirth.getMonth(), mDateOfBirth.getDate());
		datePicker.show();
		
	}
	
	private void populateView() {
		if (mFamilyMember != null) {
			if (!TextUtils.isEmpty(mFamilyMember.mFirstName)) {
				mFirstNameText.setText(mFamilyMember.mFirstName);
			}
			if (!TextUtils.isEmpty(mFamilyMember.mLastName)) {
				mLastNameText.setText(mFamilyMember.mLastName);
			}
			// Index 1 is chosen for "Female" in any letter case; anything else, including null,
			// picks index 0.
			if ("Female".equalsIgnoreCase(mFamilyMember.mSex)) {
				mSexSpinner.setSelection(1);
			}
			else {
				mSexSpinner.setSelection(0);
			}
			if (mFamilyMember.mDateOfBirth != null) {
				DateFormat dateFormat = SimpleDateFormat.getDateInstance(SimpleDateFormat.MEDIUM);
				// The same Date object is shared, so a later picker change also alters
				// mFamilyMember's date before save.
				mDateOfBirth = mFamilyMember.mDateOfBirth;
				String dob = dateFormat.format(mFamilyMember.mDateOfBirth);
				mDobButton.setText(dob);
			}
			if (mFamilyMember.mPhone != null) {
				mPhoneText.setText(mFamilyMember.mPhone);
			}
		}
		if (mExtendedProfileDataItem != null) {
			mZipText.setText(mExtendedProfileDataItem.getZip());
		}
	}
	
	@Override
    public void onFamilyMemberCreated(final FamilyMember familyMember) {
    	super.onFamilyMemberCreated(familyMember);
    	
    	// Appboy is updated only when the saved member's id matches the logged-in member id.
    	if (String.valueOf(familyMember.mId).equals(AuthCore.getInstance().getMemberId())) {
    		// update Appboy
    		if (!TextUtils.isEmpty(familyMember.mSex)) {
    			// Any non-empty value other than exactly "Male" is sent as FEMALE.
    			Appboy.getInstance(this).getCurrentUser().setGender(familyMember.mSex.equals("Male") ? Gender.MALE : Gender.FEMALE);
    		}
    		if (familyMember.mDateOfBirth != null) {
    			Calendar c = Calendar.getInstance();
    			c.setTime(familyMember.mDateOfBirth);
    			int year = c.get(Calendar.YEAR);
    			int dom = c.get(Calendar.DAY_OF_MONTH);
    			// Calendar.MONTH is 0-based and picks the Month constant by its position.
    			Month month = Month.values()[c.get(Calendar.MONTH)];
    			Appboy.getInstance(this).getCurrentUser().setDateOfBirth(year, month, dom);
    		}
		}
    	
    	final DocumentDatabase database = new DocumentDatabase(getApplicationContext());
    	final DocumentDatabase.DatabaseChangeListener saveListener = new DocumentDatabase.DatabaseChangeListener() {

			@Override
			public void onChangeCompleted() {
				// kick off a sync and finish here
				Intent serviceIntent = new Intent(Intent.ACTION_SYNC, null, getApplicationContext(), MyTalriliaDocumentService.class);
				// The service is started with command 1 before the activity closes.
				serviceIntent.putExtra("command", 1);
				startService(serviceIntent);
				finish();
			}

			@Override
			public void problem() {
				// Re-enables save so the user can retry; this is the only place the button is
				// turned back on.
				mSaveButton.setEnabled(true);
			}
    		
    	};
    	MyTalriliaDataItem.MyTalriliaDataItemListener myTalriliaDataItemListener = new MyTalriliaDataItem.MyTalriliaDataItemListener() {

			@Override
			public void onDocumentsRead(List<MyTalriliaDataItem> dataItems) {
				// An existing profile document for this member is replaced; otherwise a new one is
				// inserted under "my-profile".
				if (dataItems.size() > 0 && dataItems.get(0) != null) {
					MyTalriliaDataItem mItem = dataItems.get(0);
					database.replaceDataItem(MyTalriliaDocument.DOCUMENT_TYPE.PROFILE, mItem, mExtendedProfileDataItem, "" + familyMember.mId, saveListener);
				}
				else {
					database.insertDataItem(mExtendedProfileDataItem, "my-profile", "" + familyMember.mId, saveListener);
				}
			}

			@Override
			public void onNoKey1() {
			}
    		
    	};
    	// The lookup is keyed by the member id as a string, and the listener above chooses between
    	// replace and insert.
    	database.getSavedDataItemByKeyAsync("" + familyMember.mId, MyTalriliaDocument.DOCUMENT_TYPE.PROFILE, "my-profile", myTalriliaDataItemListener);
    }
	
	final void save() {
		// When editing a member that failed to load, nothing is saved and the button stays
		// enabled.
		if (mMemberId != null && mFamilyMember == null) {
			return;
		}
		// Disabled to block a second submit while the save is in flight.
		mSaveButton.setEnabled(false);
		
		if (mAccount == null) {
			// load the account
			List<TalriliaUser> savedAccounts = mAppointmentHelper.getSavedAccounts();
			// Falls back to the first saved account, then to an empty TalriliaUser, so mAccount is
			// never null below.
			if (savedAccounts.size() > 0) {
				mAccount = savedAccounts.get(0);
			}
			if (mAccount == null) {
				mAccount = new TalriliaUser();
			}
		}
		// A new member gets fresh objects, and its family is taken from the account.
		if (mMemberId == null) {
			mFamilyMember = new FamilyMember();
			mFamilyMember.mFamily = mAccount.mFamily;
			mExtendedProfileDataItem = new ProfileDataItem();
			mExtendedProfileDataItem.setItemKey("my-profile");
		}
				
		// Empty fields are stored as null rather than as empty strings.
		final String firstName = TextUtils.isEmpty(mFirstNameText.getText().toString()) ? null : mFirstNameText.getText().toString();
		final String lastName = TextUtils.isEmpty(mLastNameText.getText().toString()) ? null : mLastNameText.getText().toString();
		// The spinner text is stored as-is, and onFamilyMemberCreated compares it with "Male".
		final String gender = mSexSpinner.getSelectedItem().toString();
		final String phoneNb = TextUtils.isEmpty(mPhoneText.getText().toString()) ? null : mPhoneText.getText().toString();
		final String zip = TextUtils.isEmpty(mZipText.getText().toString()) ? null : mZipText.getText().toString();
		
		mFamilyMember.mFirstName = firstName;
		mFamilyMember.mLastName = lastName;
		mFamilyMember.mSex = gender;
		mFamilyMember.mDateOfBirth = mDateOfBirth;
		mFamilyMember.mPhone = phoneNb;
		mExtendedProfileDataItem.setZip(zip);
		
		if (mMemberId == null) {
			// Passes this as the listener, so onFamilyMemberCreated gets the result.
			mAppointmentHelper.addFamilyMember(mFamilyMember, this, true, false);
		}
		else {
			mAppointmentHelper.updateFamilyMember(mFamilyMember, this, true, false);
		}
		
	}
}
