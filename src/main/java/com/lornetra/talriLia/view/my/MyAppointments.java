/*
 * Shows the signed-in member's appointments in an expandable list with three groups: confirmed
 * upcoming, unconfirmed upcoming and past. onResume refreshes the account, opens a login dialog
 * when there is no session and calls loadInsuranceUpdates; onInsuranceCarriersAndPlansLoaded then
 * asks for family members. onFamilyMembersLoaded wraps the server appointments and calls
 * loadCustomAppointments, which reads saved appointment documents asynchronously.
 * mLoadCustomListener merges both kinds into a fresh AppointmentsListAdapter. A receiver,
 * registered only between onResume and onPause, reloads the saved items when a new appointment
 * document is broadcast, and child clicks open a viewer or an editor depending on the kind of
 * item.
 */
package com.lornetra.talriLia.view.my;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.DataSetObserver;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.ralvanix.tpi.analytics.AnalyticsService;
import com.lornetra.talriLia.AppointmentBaseActivity;
import com.lornetra.talriLia.AppointmentViewer;
import com.lornetra.talriLia.TalriliaHealth;
import com.lornetra.talriLia.R;
import com.lornetra.talriLia.appointment.Appointment;
import com.lornetra.talriLia.appointment.TalriliaUser;
import com.lornetra.talriLia.appointment.PatientFamily;
import com.lornetra.talriLia.common.NonDbConstants;
import com.lornetra.talriLia.model.AppointmentWrapper;
import com.lornetra.talriLia.model.InsuranceCarrierPlan;
import com.lornetra.talriLia.my.AppointmentDataItem;
import com.lornetra.talriLia.my.DocumentDatabase;
import com.lornetra.talriLia.my.MyTalriliaDataItem;
import com.lornetra.talriLia.my.MyTalriliaDocument;
import com.talrilia.auth.AuthCore;
import com.talrilia.auth.AuthDialog;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.apache.http.client.CookieStore;
import org.json.JSONException;

public class MyAppointments extends AppointmentBaseActivity implements ExpandableListView.OnChildClickListener {
	/**
	 * Pattern for the second line of each row: full weekday and month names, then a 12-hour time
	 * with an AM/PM marker.
	 */
	public static final String DATE_FORMAT = "EEEE, MMMM dd, yyyy 'at' h:mm a";
	/**
	 * Passed to startActivityForResult by launchAppointmentViewer and matched in onActivityResult.
	 */
	private static final int VIEW_APPOINTMENT_REQUEST_CODE = 1;
	/**
	 * Replaced with a new instance on every read of saved documents; onChildClick resolves clicked
	 * rows through whichever instance is current.
	 */
	AppointmentsListAdapter mAppointmentsAdapter;

	/**
	 * Server appointments from the last onFamilyMembersLoaded, appended after the saved items on
	 * each merge; stays null until that callback has run once.
	 */
	List<AppointmentWrapper> mNonCustomAppointmentWrappers;

	@Override
	protected String getLoginSource() {
		return "my_appointments";
	}

	/**
	 * Receives the result of getSavedDataItemsAsync started by loadCustomAppointments.
	 */
	private MyTalriliaDataItem.MyTalriliaDataItemListener mLoadCustomListener = new MyTalriliaDataItem.MyTalriliaDataItemListener() {

		@Override
		public void onNoKey1() {
		}

		@Override
		public void onDocumentsRead(List<MyTalriliaDataItem> items) {
			final List<AppointmentWrapper> newAppointmentWrappers = new ArrayList<>();
			for (MyTalriliaDataItem item : items) {
				// Items are requested with the APPOINTMENT document type, so each one is expected
				// to be an AppointmentDataItem; any other subclass here would throw
				// ClassCastException.
				final AppointmentDataItem appointmentDataItem = (AppointmentDataItem) item;
				AppointmentWrapper appointmentWrapper = new AppointmentWrapper();
				appointmentWrapper.setAppointmentDataItem(appointmentDataItem);
				newAppointmentWrappers.add(appointmentWrapper);
			}

			// If a document broadcast triggers a load before onFamilyMembersLoaded has run, this
			// list is still null and only the custom items are shown.
			if (mNonCustomAppointmentWrappers != null)
				newAppointmentWrappers.addAll(mNonCustomAppointmentWrappers);

			// A new adapter is built instead of notifying the old one, because the adapter ignores
			// registered DataSetObservers and so cannot report changes itself.
			mAppointmentsAdapter = new AppointmentsListAdapter(MyAppointments.this, newAppointmentWrappers);
			ExpandableListView appointmentsList = (ExpandableListView) MyAppointments.this.findViewById(R.id.appointments_list);
			appointmentsList.setAdapter(mAppointmentsAdapter);
			appointmentsList.setFastScrollEnabled(true);
			appointmentsList.clearDisappearingChildren();
			// Indices 0, 1 and 2 match the adapter's confirmed, unconfirmed and past group ids, so
			// all groups start expanded.
			appointmentsList.expandGroup(0);
			appointmentsList.expandGroup(1);
			appointmentsList.expandGroup(2);
			
			appointmentsList.setOnChildClickListener(MyAppointments.this);
			// Consume group clicks so the groups stay expanded
			appointmentsList.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
				@Override
				public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
					return true;
				}
			});

		}
	};
	
	

	private BroadcastReceiver mDocumentServiceReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			// Reloads only while a session is active or a login is in progress, and only for
			// broadcasts naming the appointment document type; other document names are ignored.
			if (mAppointmentHelper.isActiveLoginSession() || mLoginDialog != null && mLoginDialog.isShowing()) {
				Bundle extras = intent.getExtras();
				String docName = extras.getString("docName");
				if (docName.equals(MyTalriliaDocument.DOCUMENT_TYPE.APPOINTMENT.SERVER_STRING)) {
					loadCustomAppointments();
				}
			}
		}

	};

	/**
	 * Saves the account before opening the viewer; a JSONException from the save is only logged,
	 * and the viewer still opens with the appointment id.
	 */
	private void launchAppointmentViewer(Appointment appointment) {
		try {
			mAppointmentHelper.saveAccount(mAccount, true);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		Intent appointmentViewer = new Intent(this, AppointmentViewer.class);
		appointmentViewer.putExtra(NonDbConstants.extra.APPOINTMENT_ID, appointment.mId);
		startActivityForResult(appointmentViewer, VIEW_APPOINTMENT_REQUEST_CODE);
	}

	/**
	 * Hands the saved item to the editor as its JSON text plus its key; if building the JSON
	 * fails, the error is logged and no screen is started.
	 */
	private void launchAppointmentViewerCustom(AppointmentDataItem appointmentDataItem) {
		try {
			String itemBody = appointmentDataItem.getJsonObject().toString();
			Intent custom = new Intent(this, SavedAppointmentCustom.class);
			custom.putExtra("savedItem", itemBody);
			custom.putExtra("itemKey", appointmentDataItem.getItemKey());
			startActivity(custom);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
			case VIEW_APPOINTMENT_REQUEST_CODE:
				// A result code of 2 from the viewer closes this list as well; any other result
				// leaves it open unchanged.
				if (resultCode == 2) {
					finish();
				}
				break;
		}
	}

	/**
	 * Hides the empty-state view and shows a loading dialog before requesting the family's
	 * appointments for the refreshed account.
	 */
	@Override
	public void onAccountLogin(TalriliaUser account, Map<String,String> headersMap, CookieStore cookieStore) {
		super.onAccountLogin(account, headersMap, cookieStore);
		findViewById(R.id.no_appointments_container).setVisibility(View.GONE);
		showLoadingDialog();
		mAppointmentHelper.getFamilyAppointments(mAccount, this, sDbHelper);
	}

	/**
	 * Same steps as the three-argument overload; the guid is not used, and the three-argument
	 * superclass method is called.
	 */
	@Override
	public void onAccountLogin(TalriliaUser account, Map<String,String> headersMap, CookieStore cookieStore, String guid) {
		super.onAccountLogin(account, headersMap, cookieStore);
		findViewById(R.id.no_appointments_container).setVisibility(View.GONE);
		showLoadingDialog();
		mAppointmentHelper.getFamilyAppointments(mAccount, this, sDbHelper);
	}

	@Override
	public void onAutoAccountLogout(TalriliaUser account) {
		super.onAutoAccountLogout(account);
		// After an automatic logout the user sees a message and the screen closes.
		showSimpleMessageDialogAndFinish(R.string.logout, R.string.auto_logout_message);
	}

	@Override
	public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
		// getChild maps the position to one of the three buckets. Server appointments are logged
		// with a type chosen in the same order the adapter buckets them (past first, then
		// confirmed), so the logged type matches the row's group. Saved items go to the editor
		// without logging, and true marks the click as handled.
		AppointmentWrapper appointmentWrapper = (AppointmentWrapper) mAppointmentsAdapter.getChild(groupPosition, childPosition);
		if (appointmentWrapper.getAppointment() != null) {
			Appointment appointment = appointmentWrapper.getAppointment();
			String eventOptionalData = "type=";
			if (appointment.isInThePast())
				eventOptionalData += "past";
			else if (appointment.isConfirmed())
				eventOptionalData += "confirmed";
			else
				eventOptionalData += "unconfirmed";
			captureData("my_appointments", appointment.mFamilyMember.mId, "appointment_view", eventOptionalData);
			launchAppointmentViewer(appointment);
		} else {
			launchAppointmentViewerCustom(appointmentWrapper.getAppointmentDataItem());
		}
		return true;
	}

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// FLAG_SECURE keeps the window's contents out of screenshots and off non-secure displays.
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);

		eclairCheck(this);

		setContentView(R.layout.my_appointments);
		findViewById(R.id.addButton).setOnClickListener(mAddClickListener);
		mAccount = mAppointmentHelper.getCurrentAccount();
		// A blank TalriliaUser replaces null, so later calls never receive a null account. Callers
		// still check the login session separately.
		if (mAccount == null)
			mAccount = new TalriliaUser();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.my_appointments_options_menu, menu);
		MenuItem home = menu.findItem(R.id.menu_item_home);
		// The home item carries the current session id to TalriliaHealth.
		final Intent homeIntent = new Intent(this, TalriliaHealth.class);
		homeIntent.putExtra("sessionId", mSessionId);
		home.setIntent(homeIntent);

		MenuItem search = menu.findItem(R.id.menu_search);
		search.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
			@Override
			public boolean onMenuItemClick(MenuItem item) {
				onSearchRequested();
				return true;
			}
		});

		return true;
	}

	@Override
	public void onFamilyMembersLoaded(PatientFamily patientFamily) {
		// Replaces the server list before starting the saved-item read, so the merge in
		// mLoadCustomListener uses this load's appointments rather than a stale or null list.
		hideLoadingDialog();

		mNonCustomAppointmentWrappers = new ArrayList<>();
		for (Appointment appointment : patientFamily.mAppointments) {
			AppointmentWrapper appointmentWrapper = new AppointmentWrapper();
			appointmentWrapper.setAppointment(appointment);
			mNonCustomAppointmentWrappers.add(appointmentWrapper);
		}

		loadCustomAppointments();
	}

	@Override
	public void onInsuranceCarriersAndPlansLoaded(List<InsuranceCarrierPlan> carriersAndPlans) {
		// Without an account or an active session the load chain stops here; otherwise it goes on
		// to fetch family members behind a loading dialog.
		if (mAccount == null || !mAppointmentHelper.isActiveLoginSession())
			hideLoadingDialog();
		else {
			showLoadingDialog();
			mAppointmentHelper.getFamilyMembers(mAccount, this, sDbHelper);
		}
	}

	public void onLoginClick(View v) {
		showLoginPrompt();
	}

	@Override
	protected void onLogoutClick() {
		super.onLogoutClick();
		finish();
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {

		// login / logout link
		MenuItem login = menu.findItem(R.id.menu_login);
		// The same menu item switches between logout and login depending on the session, and it is
		// rebuilt each time the menu is prepared.
		if (mAccount != null && mAppointmentHelper.isActiveLoginSession()) {
			login.setTitle(R.string.logout);
			login.setIcon(R.drawable.ic_menu_close_clear_cancel);
			login.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
				@Override
				public boolean onMenuItemClick(MenuItem item) {
					onLogoutClick();
					return true;
				}
			});
		}
		else {
			login.setTitle(R.string.login);
			login.setIcon(R.drawable.ic_menu_login);
			login.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
				@Override
				public boolean onMenuItemClick(MenuItem item) {
					showLoginPrompt();
					// Clears any cancel listener on mLoginDialog, such as the one onResume
					// attaches to finish the activity, so cancelling a login started from the menu
					// keeps this screen open.
					mLoginDialog.setOnCancelListener(null);
					return true;
				}
			});
		}

		return true;
	}
	
	@Override
	public void onPause() {
		
		// Balances the registration in onResume; unregistering a receiver that was never
		// registered throws IllegalArgumentException, so the two must stay paired.
		unregisterReceiver(mDocumentServiceReceiver);
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
		AnalyticsService.showMyHealthguideAppointmentsListScreen(this);
		// Listens for the action that announces new documents; registering here and unregistering
		// in onPause limits reloads to while the screen is in the foreground.
		registerReceiver(mDocumentServiceReceiver, new IntentFilter("DocumentServiceNewDocAction"));
		
		mAccount = mAppointmentHelper.getCurrentAccount();
		if (mAccount == null)
			mAccount = new TalriliaUser();

		// With no session, a login-only dialog is shown unless one is already visible, and
		// cancelling it finishes the activity, so the list is never left open without a login.
		if (!mAppointmentHelper.isActiveLoginSession()) {
			if (mLoginDialog == null || !mLoginDialog.isShowing()) {
				showLoginDialog(AuthDialog.AuthDialogType.LOGIN_ONLY);
				mLoginDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						finish();
					}
				});
			}
		}

		// Runs on every resume, whether or not a session is active.
		loadInsuranceUpdates(-1L);
	}

	/**
	 * Looks up the member id each time and opens a new DocumentDatabase; results arrive later in
	 * mLoadCustomListener, which rebuilds the list.
	 */
	final void loadCustomAppointments() {
		Log.i("MyAppointments","loading custom appointments");
		String memberId = AuthCore.getInstance().getMemberId();
		DocumentDatabase documentDatabase = new DocumentDatabase(getApplicationContext());
		documentDatabase.getSavedDataItemsAsync(memberId, MyTalriliaDocument.DOCUMENT_TYPE.APPOINTMENT, mLoadCustomListener);
	}

	/**
	 * Splits the given appointments into three sorted buckets once, at construction; the lists are
	 * not changed afterwards, so new data needs a new adapter.
	 */
	class AppointmentsListAdapter implements ExpandableListAdapter {
		private final static int GROUP_COUNT = 3;
		private final static int CONFIRMED_GROUP_ID = 0;
		private final static int UNCONFIRMED_GROUP_ID = 1;
		private final static int PAST_GROUP_ID = 2;
		private List<AppointmentWrapper> mPastAppointments;
		private List<AppointmentWrapper> mPendingConfirmedAppointments;
		private List<AppointmentWrapper> mPendingUnconfirmedAppointments;
		private DateFormat mDateFormatter;
		/**
		 * Orders items from earliest to latest. Server appointments use their slot start. Saved
		 * items parse their date text with a numeric zone offset such as -0800, and text that
		 * fails to parse counts as the current time.
		 */
		private Comparator<AppointmentWrapper> mDateComparator = new Comparator<AppointmentWrapper>() {
			@Override
			public int compare(AppointmentWrapper a, AppointmentWrapper b) {
				Date dateA = null;
				Date dateB = null;
				if (a.getAppointment() != null) {
					dateA = a.getAppointment().mSlot.mStart;
				} else {
					final String aDate = a.getAppointmentDataItem().getAppointmentDetails().getDateTime();
					final SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");
					try {
						dateA = formatter.parse(aDate);
					} catch (ParseException e) {
						dateA = new Date();
						e.printStackTrace();
					}
				}

				if (b.getAppointment() != null) {
					dateB = b.getAppointment().mSlot.mStart;
				} else {
					final String aDate = b.getAppointmentDataItem().getAppointmentDetails().getDateTime();
					final SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");
					try {
						dateB = formatter.parse(aDate);
					} catch (ParseException e) {
						dateB = new Date();
						e.printStackTrace();
					}
				}

				return dateA.compareTo(dateB);
			}
		};

		/**
		 * Server appointments go to past, then confirmed, then unconfirmed, in that order of
		 * tests. Saved items have no confirmed state, so they go only to past (if before now) or
		 * unconfirmed; an unparseable date falls back to the current time.
		 */
		public AppointmentsListAdapter(Context c, List<AppointmentWrapper> appointments) {
			// Bucket appointments into past/confirmed/unconfirmed
			mPastAppointments = new ArrayList<AppointmentWrapper>();
			mPendingConfirmedAppointments = new ArrayList<AppointmentWrapper>();
			mPendingUnconfirmedAppointments = new ArrayList<AppointmentWrapper>();
			for (AppointmentWrapper appointmentWrapper : appointments) {
				if (appointmentWrapper.getAppointment() != null) {
					Appointment a = appointmentWrapper.getAppointment();
					if (a.isInThePast())
						mPastAppointments.add(appointmentWrapper);
					else if (a.isConfirmed())
						mPendingConfirmedAppointments.add(appointmentWrapper);
					else
						mPendingUnconfirmedAppointments.add(appointmentWrapper);
				} else {
					final String aDate = appointmentWrapper.getAppointmentDataItem().getAppointmentDetails().getDateTime();
					final SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");
					Date date = null;
					try {
						date = formatter.parse(aDate);
					} catch (ParseException e) {
						date = new Date();
						e.printStackTrace();
					}

					if (date.before(new Date()))
						mPastAppointments.add(appointmentWrapper);
					else
						mPendingUnconfirmedAppointments.add(appointmentWrapper);
				}
			}

			Collections.sort(mPastAppointments, mDateComparator);
			Collections.sort(mPendingConfirmedAppointments, mDateComparator);
			Collections.sort(mPendingUnconfirmedAppointments, mDateComparator);

			// Built once per adapter and reused by every getChildView call.
			mDateFormatter = new SimpleDateFormat(DATE_FORMAT);
		}

		@Override
		public boolean areAllItemsEnabled() {
			return (true);
		}

		@Override
		public Object getChild(int groupPosition, int childPosition) {
			// Any group position other than 0 or 1 falls through to the past list.
			if (groupPosition == CONFIRMED_GROUP_ID)
				return (mPendingConfirmedAppointments.get(childPosition));
			if (groupPosition == UNCONFIRMED_GROUP_ID)
				return (mPendingUnconfirmedAppointments.get(childPosition));
			return (mPastAppointments.get(childPosition));
		}

		@Override
		public long getChildId(int groupPosition, int childPosition) {
			AppointmentWrapper appointmentWrapper = (AppointmentWrapper) getChild(groupPosition, childPosition);
			// Saved items have no server id, so every one of them reports -1.
			return appointmentWrapper.getAppointment() != null ? appointmentWrapper.getAppointment().mId : -1;
		}

		@Override
		public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
			// Inflates a fresh row on every call and ignores convertView, so no views are
			// recycled.
			View view = getLayoutInflater().inflate(R.layout.my_appointments_list_item, null, false);
			AppointmentWrapper appointmentWrapper = (AppointmentWrapper) getChild(groupPosition, childPosition);
			TextView label = (TextView) view.findViewById(R.id.text1);
			TextView detail = (TextView) view.findViewById(R.id.text2);
			if (appointmentWrapper.getAppointment() != null) {
				Appointment appointment = appointmentWrapper.getAppointment();
				String stringBuilder = "";
				// Builds "first last with provider", skipping empty name parts. With an empty
				// first name, " Last with Provider" is trimmed to "Last with Provider".
				if (!TextUtils.isEmpty(appointment.mFamilyMember.mFirstName)) {
					stringBuilder += appointment.mFamilyMember.mFirstName;
				}
				if (!TextUtils.isEmpty(appointment.mFamilyMember.mLastName)) {
					stringBuilder += " " + appointment.mFamilyMember.mLastName;
				}
				stringBuilder += " with " + appointment.mInfo.mName;
				final String trimmedName = stringBuilder.trim();
				label.setText(trimmedName);
				detail.setText(mDateFormatter.format(appointment.mSlot.mStart));
			} else {

				final AppointmentDataItem appointmentDataItem = appointmentWrapper.getAppointmentDataItem();

				String withDoctor = "";
				// For saved items, the doctor and patient parts are each added only when present
				// and non-empty, so the label can end up as just the patient name, just " with"
				// plus the doctor, or empty after trimming.
				if (appointmentDataItem.getDoctor() != null && !TextUtils.isEmpty(appointmentDataItem.getDoctor().getName())) {
					withDoctor = " with " + appointmentDataItem.getDoctor().getName();
				}

				String stringBuilder = "";
				if (appointmentDataItem.getPatientInfo() != null && !TextUtils.isEmpty(appointmentDataItem.getPatientInfo().getName())) {
					stringBuilder += appointmentDataItem.getPatientInfo().getName();
				}

				stringBuilder += withDoctor;
				final String trimmedName = stringBuilder.trim();

				label.setText(trimmedName);
				String appointmentDateTime = null;
				if (appointmentDataItem.getAppointmentDetails() != null) {
					appointmentDateTime = appointmentDataItem.getAppointmentDetails().getDateTime();
				}

				// Parses the same way as the comparator and shows the current time when parsing
				// fails, formatted with DATE_FORMAT.
				final String aDate = appointmentWrapper.getAppointmentDataItem().getAppointmentDetails().getDateTime();
				final SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");
				Date date = null;
				try {
					date = formatter.parse(aDate);
				} catch (ParseException e) {
					date = new Date();
					e.printStackTrace();
				}
				detail.setText(mDateFormatter.format(date));
			}
			return (view);
		}

		@Override
		public int getChildrenCount(int groupPosition) {
			if (groupPosition == CONFIRMED_GROUP_ID)
				return (mPendingConfirmedAppointments.size());
			if (groupPosition == UNCONFIRMED_GROUP_ID)
				return (mPendingUnconfirmedAppointments.size());
			return (mPastAppointments.size());
		}

		@Override
		public long getCombinedChildId(long groupId, long childId) {
			return (0);
		}

		@Override
		public long getCombinedGroupId(long groupId) {
			return (0);
		}

		@Override
		public Object getGroup(int groupPosition) {
			if (groupPosition == CONFIRMED_GROUP_ID)
				return (mPendingConfirmedAppointments);
			if (groupPosition == UNCONFIRMED_GROUP_ID)
				return (mPendingUnconfirmedAppointments);
			return (mPastAppointments);
		}

		@Override
		public int getGroupCount() {
			return (GROUP_COUNT);
		}

		@Override
		public long getGroupId(int groupPosition) {
			// Group ids equal their positions 0 to 2.
			return (groupPosition);
		}

		@Override
		public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
			View view = getLayoutInflater().inflate(R.layout.my_appointments_list_header, null, false);
			TextView headerTitle = (TextView) view.findViewById(R.id.list_header_title);
			if (groupPosition == CONFIRMED_GROUP_ID)
				headerTitle.setText(R.string.appointments_confirmed_label);
			else if (groupPosition == UNCONFIRMED_GROUP_ID)
				headerTitle.setText(R.string.appointments_unconfirmed_label);
			else
				headerTitle.setText(R.string.appointments_past_label);

			return (view);
		}

		@Override
		public boolean hasStableIds() {
			return (false);
		}

		@Override
		public boolean isChildSelectable(int groupPosition, int childPosition) {
			return (true);
		}

		@Override
		public boolean isEmpty() {
			// True only when all three buckets are empty.
			return (mPastAppointments.size() == 0 && mPendingConfirmedAppointments.size() == 0 && mPendingUnconfirmedAppointments.size() == 0);
		}

		@Override
		public void onGroupCollapsed(int groupPosition) {}

		@Override
		public void onGroupExpanded(int groupPosition) {}

		/**
		 * Observers are not stored, so the list learns of new data only when a new adapter is set,
		 * as mLoadCustomListener does.
		 */
		@Override
		public void registerDataSetObserver(DataSetObserver observer) {}

		@Override
		public void unregisterDataSetObserver(DataSetObserver observer) {}
	}

	private View.OnClickListener mAddClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Adding a new appointment is logged with member id 0, since no member is chosen yet.
			captureData("my_appointments", 0, "add_new", null);
			// Opens the editor without the savedItem and itemKey extras that
			// launchAppointmentViewerCustom supplies.
			Intent intent = new Intent(MyAppointments.this, SavedAppointmentCustom.class);
			startActivity(intent);
		}
	};

	@Override
	protected void onStart() {
		super.onStart();
		// Logs a screen view under the "my_talrilia" source on every start.
		captureData("my_talrilia", 0, "my_appointments", null);
	}
}
