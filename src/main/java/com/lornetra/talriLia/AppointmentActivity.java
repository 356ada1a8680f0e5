/*
 * Runs a four-step appointment flow inside a ViewFlipper: details (reason, patient status, payment
 * carrier and plan, address), a seven-day slot schedule, choosing or creating the patient, and
 * confirmation. Slow work goes through mAppointmentHelper. It calls back into the
 * AppointmentListener methods here, which hide the loading dialog, store results on the shared
 * mAppointment and refresh the views. Startup runs in a fixed chain: onCreate needs an
 * appointment_book_id extra and loads insurance data, onInsuranceCarriersAndPlansLoaded then
 * fetches the book, and onAppointmentBookLoaded builds the address and payment lists. The
 * flipper's current view decides what the next and back buttons do, and setNextButtonState is run
 * again after each change to enable or hide those buttons.
 */
package com.lornetra.talriLia;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.DataSetObserver;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import com.ralvanix.tpi.analytics.AnalyticsService;
import com.appboy.Appboy;
import com.elleno.asotracking.EllenoTrackingManager;
import com.lornetra.talriLia.appointment.Appointment;
import com.lornetra.talriLia.appointment.AppointmentBook;
import com.lornetra.talriLia.appointment.AppointmentReason;
import com.lornetra.talriLia.appointment.AppointmentSchedule;
import com.lornetra.talriLia.appointment.AppointmentSettingHelper;
import com.lornetra.talriLia.appointment.AppointmentSlot;
import com.lornetra.talriLia.appointment.FamilyMember;
import com.lornetra.talriLia.appointment.TalriliaUser;
import com.lornetra.talriLia.appointment.PatientFamily;
import com.lornetra.talriLia.appointment.ProviderAddress;
import com.lornetra.talriLia.appointment.ProviderAppointmentBook;
import com.lornetra.talriLia.appointment.ProviderCard;
import com.lornetra.talriLia.appointment.exception.FamilyMemberException;
import com.lornetra.talriLia.appointment.exception.NoCalendarServiceException;
import com.lornetra.talriLia.appointment.exception.NoCalendarsAvailableException;
import com.lornetra.talriLia.common.util.IterUtil;
import com.lornetra.talriLia.common.util.TalriliaHelper;
import com.lornetra.talriLia.model.InsuranceCarrier;
import com.lornetra.talriLia.model.InsuranceCarrierPlan;
import com.lornetra.talriLia.my.DocumentDatabase;
import com.lornetra.talriLia.my.MyTalriliaDataItem;
import com.lornetra.talriLia.my.MyTalriliaDocument;
import com.lornetra.talriLia.my.MyTalriliaDocumentService;
import com.lornetra.talriLia.my.ProfileDataItem;
import com.lornetra.talriLia.ui.common.RemoteImageView;
import com.lornetra.talriLia.view.provider.FacilityDeep;
import com.lornetra.talriLia.view.provider.PhysicianDeep;
import com.talrilia.auth.AuthCore;
import com.talrilia.auth.AuthDialog;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;

import org.apache.http.client.CookieStore;
import org.json.JSONException;
import org.json.JSONObject;

public class AppointmentActivity extends AppointmentBaseActivity implements
		AppointmentSettingHelper.AppointmentListener {
	/**
	 * Used as the tag for the error dialogs shown from onAppointmentEventException.
	 */
	static final String TAG = AppointmentActivity.class.getSimpleName();

	/**
	 * The only dialog id that onCreateDialog builds itself; every other id is passed to the
	 * superclass.
	 */
	private static final int DATE_DIALOG_ID = 0;
	/**
	 * Style passed to getDateInstance for mDobFormatter, which labels the date-of-birth button.
	 */
	private static final int DOB_FORMAT = DateFormat.MEDIUM;

	/**
	 * One formatter shared by the schedule group headers and the confirm screen's date field; it
	 * prints the full weekday name, short month, day and four-digit year.
	 */
	public static final DateFormat DATE_FORMAT = new SimpleDateFormat(
			"EEEE, MMM d, yyyy");
	/**
	 * Twelve-hour clock with an AM/PM marker, used for slot rows in the schedule and the confirm
	 * screen's time field.
	 */
	public static final DateFormat TIME_FORMAT = new SimpleDateFormat("h:mm a");

	/**
	 * When true, onFamilyMemberCreated moves straight on to the confirm step. It is cleared after
	 * that use, in onNewFamilyMemberClick, and on any error in onAppointmentEventException, so a
	 * stale true cannot cause a later jump.
	 */
	boolean confirmAppointmentWhenUpdateComplete;
	/**
	 * Row pre-checked in the address dialog. showProviderCard sets it to the primary address's
	 * position in the card's address list, and a pick in the dialog overwrites it.
	 */
	int mAddressIndex;
	/**
	 * Built in onAppointmentBookLoaded only when more than one provider address matches a provider
	 * book; otherwise it stays null.
	 */
	ListAdapter mAddressListAdapter;

	/**
	 * First day of the schedule window. onCreate starts it at the current time and the date-select
	 * picker replaces it; loadAppointmentSchedule asks for seven days from it.
	 */
	Date mCurrentDate;

	/**
	 * date of birth of the patient currently selected in the dialog
	 */
	Date mPatientDateOfBirth;

	/**
	 * The last schedule received. onAppointmentScheduleLoaded wraps it in a new
	 * ScheduleListAdapter each time.
	 */
	private AppointmentSchedule mAppointmentSchedule;

	/**
	 * The family member whose saved profile ITDocsReceiver reads a zip code from.
	 * showFamilyMemberDialog sets it only for books whose adapter needs a zip; for a new member it
	 * is null and the receiver returns at once.
	 */
	FamilyMember mMember;

	/**
	 * Carrier saved in the default SharedPreferences under insurance_carrier_id; stays null when
	 * the key is absent, which getLong reports as -1.
	 */
	private InsuranceCarrier mMyCarrier;

	/**
	 * Plan saved under insurance_carrier_plan_id, with the same -1 rule as mMyCarrier.
	 */
	private InsuranceCarrierPlan mMyPlan;

	/**
	 * "new" or "existing", set only by the status dialog. While it is null the details step's next
	 * button stays disabled and the reason dialog does not open.
	 */
	String mPatientStatus;

	/**
	 * Pre-checked row in the payment method dialog. showPaymentTypeDialog also reads it to pick
	 * the carrier whose plans it lists.
	 */
	int mPaymentMethodIndex;

	/**
	 * Built in setPaymentMethodOptions from the final carrier list; self-pay is first when the
	 * book has it.
	 */
	ListAdapter mPaymentMethodListAdapter;

	/**
	 * Pre-checked row in the plan dialog, counted in the list that showPaymentTypeDialog builds.
	 */
	int mPaymentTypeIndex;

	/**
	 * Rebuilt each time the plan dialog opens, because the plan list depends on the carrier chosen
	 * at that moment.
	 */
	ListAdapter mPaymentTypeListAdapter;

	/**
	 * Position in the filtered reason list built the last time the reason dialog opened. After the
	 * patient status changes, the same position may point at a different reason.
	 */
	int mReasonIndex;

	/**
	 * The open add/edit member dialog. The date-of-birth picker writes its label into it, and
	 * onFamilyMemberCreated dismisses it.
	 */
	Dialog mNewFamilyMemberDialog;
	/**
	 * Family-member list on the patient step. Logout handlers clear its adapter and click listener
	 * so a logged-out user cannot pick a member.
	 */
	private ListView mPatientList;
	/**
	 * Adapter for the schedule list; it is also read by the child-click and group-expand listeners
	 * set in onAppointmentScheduleLoaded.
	 */
	ExpandableListAdapter mScheduleListAdapter;
	/**
	 * The optional "source" extra from the starting intent, sent with the start event in
	 * onAppointmentBookLoaded.
	 */
	private String mSource;
	/**
	 * setDisplayedChild is called with 0 to 3 for the details, date/time, family-member and
	 * confirm steps. Most branching here switches on the id of its current view.
	 */
	ViewFlipper mFlipper;
	/**
	 * Zip code sent with the confirm request. ITDocsReceiver fills it from the member's saved
	 * profile, and onFamilyMemberCreated saves it into a new member's profile.
	 */
	String mZipCode;
	
	/**
	 * Read when the login dialog is dismissed; while it is false, the dismissal logs the account
	 * out.
	 */
	boolean mLoginSuccess = false;

	/**
	 * Third-party adapter names whose books show the zip field and trigger the profile zip lookup
	 * in showFamilyMemberDialog.
	 */
	private List<String> mThirdPartiesZipRequired = new ArrayList<String>() {
		{
			add("clinicaconnect");
		}
	};

	/**
	 * Third-party adapter names whose member dialog shows the legal-name notice.
	 */
	private List<String> mThirdPartiesLegalNameRequired = new ArrayList<String>() {
		{
			add("clinicaconnect");
		}
	};

	/**
	 * Adapter names for which the disclaimer label is shown even when the book has no disclaimer
	 * text.
	 */
	private List<String> mThirdPartiesDisclaimer = new ArrayList<String>() {
		{
			add("MIDI_Veterans");
			add("wareateraidoutreach");
		}
	};

	/**
	 * Default-locale date formatter for date-of-birth labels in the member dialog.
	 */
	DateFormat mDobFormatter = SimpleDateFormat.getDateInstance(DOB_FORMAT);

	/**
	 * Registered in onResume for the "DocumentServiceCompleteAction" action and removed in
	 * onPause. showFamilyMemberDialog sends that action itself, and sendBroadcast only queues it,
	 * so mZipCode changes on a later main-thread pass and not during the dialog setup.
	 */
	public BroadcastReceiver ITDocsReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Nothing to look up until a member is chosen; for a new member the zip stays as it
			// was.
			if (mMember == null) {
				return;
			}
			
			// The member's own profile items, stored under the member id as text.
			String memberId = "" + mMember.mId;
			// The member id is used as text, e.g. id 42 becomes "42", so it matches how
			// onFamilyMemberCreated stores the profile item.
			List<MyTalriliaDataItem> items = new DocumentDatabase(AppointmentActivity.this).getSavedDataItemsSync(memberId, MyTalriliaDocument.DOCUMENT_TYPE.PROFILE);
			
			for (int i = 0; i < items.size(); i++) {
				
				// Every item overwrites mZipCode, so the last one wins.
				{
					// getString throws for an item with no "zip" key. That item is logged and
					// skipped, and the loop goes on with mZipCode unchanged.
					try {
						JSONObject data = items.get(i).getJsonObject();
						String zip = data.getString("zip");
						mZipCode = zip;
					} catch (JSONException e) {
						
						e.printStackTrace();
					}
					
					
				}
			}
			
			
		}

	};

	/**
	 * Listener for the DATE_DIALOG_ID dialog. Unlike the one in showDobDialog, it stores the date
	 * of birth without updating the dialog's button label.
	 */
	private DatePickerDialog.OnDateSetListener mDateSetListener = new DatePickerDialog.OnDateSetListener() {
		@Override
		public void onDateSet(DatePicker view, int year, int monthOfYear,
				int dayOfMonth) {
			// This Date constructor takes years counted from 1900 and a zero-based month, which
			// DatePicker also gives. So year Y becomes Y - 1900 and the month is passed unchanged;
			// the time is local midnight.
			mPatientDateOfBirth = new Date(year - 1900, monthOfYear, dayOfMonth);
		}
	};

	/**
	 * Passed to the AuthDialog that showLoginPrompt creates once.
	 */
	private AuthDialog.AuthDialogListener mAuthDialogListener = new AppointmentActivity$17(this);

	/**
	 * Shows the loading dialog, logs the cancel with its reason and step_4_cancel, then hands the
	 * request to the helper. The helper reports back through this activity's listener methods,
	 * which hide the dialog.
	 */
	final void cancelAppointmentRequest(Appointment appointment,
			String cancelReason) {
		showLoadingDialog();
		AnalyticsService.trackAppointmentCancelSubmitted(this, Long.toString(appointment.mId), cancelReason);
		captureData(appointment, "step_4_cancel");
		mAppointmentHelper.cancelAppointmentRequest(appointment, cancelReason,
				this);
	}

	/**
	 * The event name becomes appointment_booking when the appointment is confirmed or the book
	 * allows booking, and appointment_request otherwise. Only values[0] and, when present,
	 * values[1] are sent with the book id; any further values are ignored, and a call with no
	 * values throws ArrayIndexOutOfBoundsException.
	 */
	private void captureData(Appointment appointment, String... values) {
		String function = "appointment_request";

		if (appointment.mIsConfirmed || appointment.mBook.mIsBookingEnabled) {
			function = "appointment_booking";
		}
		if(values.length > 1)
		{
		captureData(function, appointment.mBook.mId, values[0], values[1]);
		} else {
			captureData(function, appointment.mBook.mId, values[0]);
		}
	}

	/**
	 * Logs the family-member step as successful and the confirm step, then sends the appointment
	 * with mZipCode, which is null when no profile zip was found. Success arrives in
	 * onAppointmentConfirmSuccess.
	 */
	private void confirmAppointmentRequest(Appointment appointment) {
		showLoadingDialog();
		captureData(appointment, "step_3_family_member_submit", "status=success");
		captureData(appointment, "step_4_confirm");
		mAppointmentHelper.confirmAppointmentRequest(appointment, mZipCode, this);
		Log.d("TAG1", appointment.mType);
		System.out.print(appointment.isConfirmed());
		Log.d("TAG1", appointment.mType);
	}

	@Override
	protected String getLoginSource() {
		String source = "appointment_request";

		if (mAppointment.mIsConfirmed || mAppointment.mBook.mIsBookingEnabled) {
			source = "appointment_booking";
		}

		return source;
	}

	/**
	 * Asks for seven days of slots from mCurrentDate, filtered by reason id, patient status, and
	 * carrier and plan ids. A missing carrier or plan is sent as id 0. mPatientStatus and mReason
	 * must be non-null, which the details step's next-button rule ensures. The result arrives in
	 * onAppointmentScheduleLoaded.
	 */
	final void loadAppointmentSchedule() {
		long paymentCarrierId = mAppointment.mPaymentCarrier != null ? mAppointment.mPaymentCarrier
				.getId() : 0L;
		long paymentTypeId = mAppointment.mPaymentType != null ? mAppointment.mPaymentType
				.getId() : 0L;

		// Any status other than exactly "new" marks the patient as existing.
		if (mPatientStatus.equals("new"))
			mAppointment.mIsNewPatient = true;
		else
			mAppointment.mIsNewPatient = false;

		mAppointmentHelper.getAppointmentSchedule(mAppointment.mBook, this,
				mCurrentDate, 7, mAppointment.mReason.mId, mPatientStatus,
				paymentCarrierId, paymentTypeId);
	}

	@Override
	public void onAccountLogin(TalriliaUser account,
			Map<String, String> headers, CookieStore cookies) {
		super.onAccountLogin(account, headers, cookies);

		mAppointmentHelper.clearHeadersAndCookies();
		mAppointmentHelper.setHeadersAndCookies(headers, cookies);

		mAppointmentHelper.requestAppointment(mAppointment, this, sDbHelper);

		populateFamilyMemberList();
		TalriliaHelper.getSessionCookieName();
	}

	@Override
	public void onAccountLogout(TalriliaUser account) {
		super.onAccountLogout(account);

		if (mFlipper.getCurrentView().getId() == R.id.appointment_confirm) {
			finish();
		} else {
			mPatientList.setAdapter(null);
			mPatientList.setOnItemClickListener(null);

			showLoginPrompt();

			if (mLoginDialog != null) {
				mLoginDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						finish();
					}
				});
			}
		}
	}

	/**
	 * The helper gets this activity as its context before writing to the calendar. Only the two
	 * calendar exceptions become error dialogs; anything else propagates.
	 */
	public void onAddToCalendarClick(View v) {
		try {
			mAppointmentHelper.setContext(this);
			mAppointmentHelper.addAppointmentToCalendar(mAppointment, "appointment_booking");
		} catch (final NoCalendarServiceException e) {
			showErrorDialog(getString(R.string.error_no_calendar_service));
		} catch (final NoCalendarsAvailableException e) {
			showErrorDialog(getString(R.string.error_no_calendars_available));
		}
	}

	@Override
	public void onAppointmentBookLoaded(AppointmentBook book) {
		hideLoadingDialog();

		mAppointment.mBook = book;

		captureData(mAppointment, "start_appointment_"
			+ (mAppointment.mBook.mIsBookingEnabled ? "booking" : "request"), "physician_id=" 
			+ mAppointment.mBook.mAppointableId + "&user_id=" 
			+ AuthCore.getInstance().getMemberId() + 
			"&facility_id=" 
			+ mAppointment.mBook.mPhysicianMedicalFacilityId + "&source=" + mSource); 
		/* Generate the list of provider-specific addresses */
		List<ProviderAddress> addresses = new ArrayList<ProviderAddress>();
		// An address is kept when a provider book's display address starts with its line1 and
		// contains its line3. For example, "10 Oak Rd, Springfield" matches line1 "10 Oak Rd" with
		// line3 "Springfield". An address matching two books is added twice.
		for (ProviderAppointmentBook b : book.mProviderAppointmentBooks.mProviderBooks) {
			String s = b.mDisplayAddress;
			for (ProviderAddress a : book.mProviderCardView.mAddresses) {
				if (s.startsWith(a.mLine1) && s.contains(a.mLine3)) {
					addresses.add(a);					
				}
			}
		}
		
		// The address picker appears only for more than one match; with one or none,
		// address_button keeps its layout visibility and mAddressListAdapter stays null.
		if (addresses.size() > 1) {
			findViewById(R.id.address_button).setVisibility(View.VISIBLE);
			((TextView)findViewById(R.id.selected_address)).setText(mAppointment.mBook.mProviderCardView.mPrimaryAddress.toString());
			mAddressListAdapter = new ArrayAdapter<ProviderAddress>(
					this, R.layout.custom_single_choice_list_caps, addresses);
		}

		// setPaymentMethodsVisibility, called below, can overwrite this for books with an
		// integrated third-party adapter, so that call's order after this one matters.
		findViewById(R.id.member_id_container).setVisibility( book.mRequestMemberId ? View.VISIBLE : View.GONE);

		TextView disclaimerLabel = (TextView) findViewById(R.id.third_party_diclaimer);
		boolean shouldShowLabel = !TextUtils.isEmpty(mAppointment.mBook.mThirdPartyDisclaimer);
		
		// The label is only ever made visible here. Text is set only when the book has some, so a
		// listed adapter with no text keeps the label's layout text.
		if (shouldShowLabel || mThirdPartiesDisclaimer.contains(mAppointment.mBook.mThirdPartyAdapter)) {
			disclaimerLabel.setVisibility(View.VISIBLE);
			if(shouldShowLabel)disclaimerLabel.setText(mAppointment.mBook.mThirdPartyDisclaimer);
		}
		
		// Payment options are built before the visibility and next-button checks, because
		// setPaymentMethodOptions may preselect the saved carrier and plan.
		setPaymentMethodOptions(mAppointment.mBook);
		setPaymentMethodsVisibility();

		showProviderCard(mAppointment.mBook.mProviderCardView);
		setNextButtonState();
	}

	/**
	 * Single-choice rows for the reason dialog, in the order of the list passed in.
	 */
	private ArrayAdapter<AppointmentReason> getReasonAdapter(List<AppointmentReason> reasons) {
		return new ArrayAdapter<AppointmentReason>(this,
				R.layout.custom_single_choice_list, reasons);
	}

	@Override
	public Dialog onCreateDialog(int id) {
		Calendar calendar = Calendar.getInstance();
		int year = calendar.get(Calendar.YEAR);
		int month = calendar.get(Calendar.MONTH);
		int day = calendar.get(Calendar.DAY_OF_MONTH);
		DatePickerDialog dialog;
		switch (id) {
		case DATE_DIALOG_ID:
			dialog = new DatePickerDialog(this, mDateSetListener, year, month, day);
			break;
		default:
			return super.onCreateDialog(id);
		}
		return dialog;
	}

	@Override
	public void onAppointmentConfirmSuccess(Appointment appointment) {
		captureData(appointment, "step_4_done");
		hideLoadingDialog();
		mAppointment = appointment;

		findViewById(R.id.back_button).setVisibility(View.GONE);
		findViewById(R.id.confirm_appointment_button)
				.setVisibility(View.GONE);
		findViewById(R.id.cancel_appointment_button).setVisibility(
				View.VISIBLE);

		// The calendar button is offered only when a calendar exists and the appointment is a
		// booking or confirmed, the cases onAddToCalendarClick handles.
		if (mAppointmentHelper.isACalendarAvailable()
				&& (mAppointment.mBook.mIsBookingEnabled || mAppointment
						.isConfirmed())) {
			findViewById(R.id.add_to_calendar_button).setVisibility(
					View.VISIBLE);
		} else {
			findViewById(R.id.add_to_calendar_button).setVisibility(View.GONE);
		}

		if (mAppointment.mBook.mIsBookingEnabled) {
			((TextView) findViewById(R.id.appointment_title)).setText(R.string.appointment_book_details_label);
			((TextView) findViewById(R.id.appointment_subtitle)).setText(R.string.appointment_book_details_subtitle);
		} else {
			((TextView) findViewById(R.id.appointment_title)).setText(R.string.appointment_request_details_label);
			((TextView) findViewById(R.id.appointment_subtitle)).setText(R.string.appointment_request_details_subtitle);
		}
		
		// The created event is logged inside the wrapper's completion callback, not directly here.
		AppBoyCustomLogWrapper.customLogWithOptionalTestingSupport(this, "appointment_created", new AppBoyCustomLogWrapper.AppBoyWrapperListener()
		{
			@Override
			public void onCustomLogWithOptionalTestingSupportCompleted()
			{
				Appboy.getInstance(AppointmentActivity.this).logCustomEvent("appointment_created");
			}
		});
	}

	@Override
	public void onAppointmentEventException(Exception e) {
		confirmAppointmentWhenUpdateComplete = false;
		hideLoadingDialog();

		String msg = e.getMessage();

		if (e instanceof FamilyMemberException) {
			// Logs the failed family-member creation against the account's family, so
			// mAccount.mFamily must be set here.
			captureData("family", mAccount.mFamily.mId, "create_family_member", "status=fail");
			e.printStackTrace();
			showErrorDialog(TAG, msg);
		} else {
			showErrorDialogAndFinish(TAG, msg);
		}
	}

	@Override
	public void onAppointmentLoaded(Appointment appointment) {
	}

	@Override
	public void onAppointmentRequestSuccess(Appointment appointment) {
		captureData(appointment, "step_2_time_submit", "status=success");
		
		hideLoadingDialog();

		mAppointment.mId = appointment.mId;

		setNextButtonState();

		if (mFlipper.getCurrentView().getId() == R.id.appointment_confirm) {
			showAppointment(mAppointment);
		}
	}

	@Override
	public void onAppointmentScheduleLoaded(AppointmentSchedule schedule) {
		hideLoadingDialog();

		mAppointmentSchedule = schedule;

		mScheduleListAdapter = new ScheduleListAdapter(mAppointmentSchedule);
		final ExpandableListView list = (ExpandableListView) findViewById(R.id.appointment_schedule_list);

		// With no days returned, the message is built from entry 7 of the numbers array and the
		// plural of "days" for 7, matching the seven-day window in loadAppointmentSchedule.
		if (mScheduleListAdapter.getGroupCount() == 0) {
			TextView label = (TextView) findViewById(R.id.appointment_no_appointments_in_schedule_label);

			label.setVisibility(View.VISIBLE);
			label.setText(getString(
					R.string.appointment_no_appointments_in_schedule_format,
					getResources().getStringArray(R.array.numbers)[7],
					getResources().getQuantityString(R.plurals.days, 7)));
		} else {
			findViewById(R.id.appointment_no_appointments_in_schedule_label)
					.setVisibility(View.GONE);
		}

		list.setAdapter(mScheduleListAdapter);
		list.invalidateViews();

		// Tapping a slot stores it and sends the request at once; returning false leaves the
		// list's default click handling in place.
		list.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
			@Override
			public boolean onChildClick(ExpandableListView parent, View v,
					int groupPosition, int childPosition, long id) {
				AppointmentSlot appointmentSlot = (AppointmentSlot) mScheduleListAdapter
						.getChild(groupPosition, childPosition);

				setAppointmentSlot(appointmentSlot);

				return false;
			}
		});

		list.setOnGroupExpandListener(new ExpandableListView.OnGroupExpandListener() {
			@Override
			public void onGroupExpand(int groupPosition) {
				// keep only one day expanded at a time
				for (int i = 0; i < mScheduleListAdapter.getGroupCount(); i++) {
					if (i != groupPosition) {
						list.collapseGroup(i);
					}
				}
			}
		});
	}

	@Override
	public void onAppointmentUpdateSuccess(Appointment appointment, int changeType) {
		hideLoadingDialog();
		if (changeType == 1) {
			showCancelSuccessDialog();
		}
	}
	
	private void showCancelSuccessDialog() {
		showSimpleMessageDialog(R.string.appointment_calcel_success_dialog_title, R.string.appointment_calcel_success_dialog_message, true);
	}

	@Override
	public void onAutoAccountLogout(TalriliaUser account) {
		super.onAutoAccountLogout(account);

		boolean finish = false;

		if (mFlipper.getCurrentView().getId() == R.id.appointment_patient) {
			onScheduleClick(null);
		} else if (mFlipper.getCurrentView().getId() == R.id.appointment_confirm) {
			finish = true;
		}

		mPatientList.setAdapter(null);
		mPatientList.setOnItemClickListener(null);

		showSimpleMessageDialog(R.string.logout, R.string.auto_logout_message, finish);
	}

	/**
	 * Each step goes back one step. The details step has no case, since its back button is hidden.
	 */
	public void onBackClick(View v) {
		switch (mFlipper.getCurrentView().getId()) {
		case R.id.appointment_schedule:
			onDetailsClick(null);
			break;
		case R.id.appointment_patient:
			onScheduleClick(v);
			break;
		case R.id.appointment_confirm:
			onFamilyMemberClick(v);
			break;
		}
	}

	public void onCancelAppointmentRequestClick(View v) {
		showCancelAppointmentDialog();
	}

	/**
	 * mAppointment.mFamilyMember must be non-null here because its id is logged first.
	 */
	public void onConfirmClick(View v) {
		
		AnalyticsService.trackAppointmentChooseFamilyMemberSubmit(this, Long.toString(mAppointment.mFamilyMember.mId));
		resetStepButtons();
		((TextView) findViewById(R.id.appointment_confirm_button))
				.setSelected(true);
		mFlipper.setDisplayedChild(3);
		setNextButtonState();

		// mId stays 0 until onAppointmentRequestSuccess, which draws the details itself if the
		// request finishes after this.
		if (mAppointment != null && mAppointment.mId != 0) {
			showAppointment(mAppointment);
		}
	}

	public void onConfirmAppointmentRequestClick(View v) {
		confirmAppointmentRequest(mAppointment);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		mContext = this;
		super.eclairCheck(this);
		EllenoTrackingManager.uploadPurchase(mContext,
				EllenoTrackingManager.PurchaseEvent.EVENT3, 0.0, "USD");
		setContentView(R.layout.appointment);

		mFlipper = (ViewFlipper) findViewById(R.id.appointment_flipper);
		mFlipper.setInAnimation(this, R.anim.slide_left);
		mFlipper.setOutAnimation(this, R.anim.slide_right);
		mPatientList = (ListView) mFlipper.findViewById(R.id.patient_list);
		// The plan picker stays unusable until a carrier is chosen; setPaymentMethod and
		// setPaymentMethodOptions make it clickable again.
		findViewById(R.id.payment_button).setClickable(false);

		mCurrentDate = new Date();

		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(this);

		long carrierId = prefs.getLong("insurance_carrier_id", -1);

		mMyCarrier = null;
		if (carrierId != -1) {
			mMyCarrier = sDbHelper.getInsuranceCarrier(carrierId);
		}

		long planId = prefs.getLong("insurance_carrier_plan_id", -1);

		mMyPlan = null;
		if (planId != -1) {
			mMyPlan = sDbHelper.getInsuranceCarrierPlan(planId);
		}

		Bundle extras = getIntent().getExtras();

		// A missing extras bundle becomes an empty one, so the lookups below return their defaults
		// instead of throwing.
		if (extras == null) {
			extras = new Bundle();
		}

		long appointmentBookId = extras.getLong("appointment_book_id", 0L);
		mSource = extras.getString("source");

		if (appointmentBookId == 0L) {
			Toast.makeText(this, R.string.error_missing_appointment_book_id,
					Toast.LENGTH_LONG).show();

			finish();
		} else {
			// The details step is shown before mBook exists. setPaymentMethodsVisibility skips a
			// null book, and the next-button rule stops at the null reason before it reads the
			// book.
			onDetailsClick(null);

			mAppointment.mBook = new AppointmentBook();
			mAppointment.mBook.mId = appointmentBookId;

			loadInsuranceUpdates(appointmentBookId);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater mi = getMenuInflater();
		mi.inflate(R.menu.appointment_options_menu, menu);

		MenuItem homeItem = menu.findItem(R.id.menu_item_home);
		Intent intent = new Intent(this, TalriliaHealth.class);
		intent.putExtra("sessionId", mSessionId);
		homeItem.setIntent(intent);
		MenuItem searchItem = menu.findItem(R.id.menu_search);

		MenuItem.OnMenuItemClickListener menuClick = new MenuItem.OnMenuItemClickListener() {
	        @Override
	        public boolean onMenuItemClick(MenuItem item) {
	            onSearchRequested();
	            return false;
	        }
	        
	    };
	    
		searchItem.setOnMenuItemClickListener(menuClick);
		return true;
	}

	public void onDateSelectClick(View v) {
		showDateSelectorDialog();
	}

	/**
	 * Back is hidden because details is the first step.
	 */
	public void onDetailsClick(View v) {
		resetStepButtons();
		((TextView) findViewById(R.id.appointment_details_button))
				.setSelected(true);
		mFlipper.setDisplayedChild(0);
		AnalyticsService.showAppointmentDetailsScreen(this);
		setNextButtonState();
		findViewById(R.id.back_button).setVisibility(View.INVISIBLE);
		setPaymentMethodsVisibility();
	}

	public void onDobSelectClick(View v) {
		showDobDialog();
	}

	/**
	 * The login prompt opens only when there is no active session and it is not already showing,
	 * so repeated visits do not stack prompts.
	 */
	public void onFamilyMemberClick(View v) {
		resetStepButtons();
		
		AnalyticsService.showAppointmentChooseFamilyMemberScreen(this);
		
		((TextView) findViewById(R.id.appointment_family_member_button))
				.setSelected(true);
		mFlipper.setDisplayedChild(2);

		if (!mAppointmentHelper.isActiveLoginSession()
				&& (mLoginDialog == null || !mLoginDialog.isShowing())) {
			showLoginPrompt();
		}

		setNextButtonState();
	}

	@Override
	public void onFamilyMemberCreated(FamilyMember familyMember) {
		captureData("family", familyMember.mFamily.mId, "create_family_member", "status=success");
		hideLoadingDialog();
		if (mNewFamilyMemberDialog != null && mNewFamilyMemberDialog.isShowing()) {

			mNewFamilyMemberDialog.dismiss();
		}

		mAppointment.mFamilyMember = familyMember;

		populateFamilyMemberList();

		// Cleared right after use so one creation causes at most one jump to the confirm step.
		if (confirmAppointmentWhenUpdateComplete) {
			onConfirmClick(null);
		}

		confirmAppointmentWhenUpdateComplete = false;
		DocumentDatabase ddb = new DocumentDatabase(this);


		ProfileDataItem item = new ProfileDataItem();

		item.setZip(mZipCode);
		item.setItemKey("my-profile");
		ddb.insertDataItem(item, "my-profile", familyMember.mId + "", null);

		Intent docsSyncIntent = new Intent(Intent.ACTION_SYNC, null,
				getApplicationContext(), MyTalriliaDocumentService.class);
		docsSyncIntent.putExtra("command", 1);
		startService(docsSyncIntent);
	}

	@Override
	public void onFamilyMembersLoaded(PatientFamily family) {
		setFamilyMemberSelector(family);
	}

	@Override
	public void onInsuranceCarriersAndPlansLoaded(
			List<InsuranceCarrierPlan> plans) {
		if (mCurrentApiVersion >= 8) {
			showLoadingDialog();
		}

		mAppointmentHelper.getAppointmentBook(mAppointment.mBook.mId, this);
	}

	/**
	 * Back becomes visible because next is never shown on the first step's back state. From
	 * details the schedule is loaded and shown; from the schedule the patient step follows. Other
	 * steps do nothing, since next is hidden there.
	 */
	public void onNextClick(View v) {
		findViewById(R.id.back_button).setVisibility(View.VISIBLE);
		

		switch (mFlipper.getCurrentView().getId()) {
		case R.id.appointment_initial:
			captureData(mAppointment, "step_1_details_submit", "status=success");
			AnalyticsService.trackAppointmentDetailsSubmitted(this, mPatientStatus, Long
					.toString(mAppointment.mReason.mId));

			loadAppointmentSchedule();
			onScheduleClick(null);

			break;
		case R.id.appointment_schedule:
			onFamilyMemberClick(null);
			break;
		}
	}

	/**
	 * Clears the pending confirm before opening an empty member dialog, so creating from here
	 * stays on the patient step unless something sets the flag again.
	 */
	public void onNewFamilyMemberClick(View v) {
		confirmAppointmentWhenUpdateComplete = false;

		AnalyticsService.trackAppointmentAddFamilyMember(this);
		captureData(mAppointment, "step_3_family_member_add");
		AnalyticsService.showAppointmentCreateFamilyMemberScreen(this);

		showFamilyMemberDialog(R.string.appointment_new_family_member_label,
				R.string.appointment_create_label, null);
	}

	public void onPaymentMethodClick(View v) {
		showPaymentMethodDialog();
	}

	/**
	 * A null view allows a call from code. A real tap works only after the payment button has been
	 * made clickable by choosing a carrier.
	 */
	public void onPaymentTypeClick(View v) {
		if (v == null || v.isClickable()) {
			showPaymentTypeDialog();
		}
	}

	/**
	 * The primary address's five lines are joined with '+' into a maps query and opened with
	 * ACTION_VIEW.
	 */
	public void onProviderAddressClick(View v) {

		ProviderAddress c = mAppointment.mBook.mProviderCardView.mPrimaryAddress;
		String address = String.format("%s+%s+%s+%s+%s", c.mLine1, c.mLine2,
				c.mLine3, c.mLine4, c.mLine5);

		String uri = String.format("http://maps.google.com/?q=%s", address);
		Intent intent = new Intent(android.content.Intent.ACTION_VIEW,
				Uri.parse(uri));
		startActivity(intent);
	}

	/**
	 * Only the "Physician" and "MedicalFacility" types open a detail screen; any other type does
	 * nothing. The provider id is passed as an int extra.
	 */
	public void onProviderNameClick(View v) {
		Intent detailIntent = null;
		Class<?> providerDeepClass = null;

		if (mAppointment.mBook.mAppointableType.equals("Physician")) {
			providerDeepClass = PhysicianDeep.class;
		} else if (mAppointment.mBook.mAppointableType
				.equals("MedicalFacility")) {
			providerDeepClass = FacilityDeep.class;
		}

		if (providerDeepClass != null) {
			detailIntent = new Intent(this, providerDeepClass);
			detailIntent.putExtra("PROVIDER_ID",
					(int) mAppointment.mBook.mAppointableId);
			startActivity(detailIntent);
		}
	}

	/**
	 * The reason list comes from the book, so nothing opens before the book has loaded.
	 */
	public void onReasonClick(View v) {
		if (mAppointment.mBook != null) {
			showReasonDialog();
		}
	}

	/**
	 * Also needs the book. The adapter it shows is built only when the book has several matching
	 * addresses.
	 */
	public void onAddressClick(View v) {
		if (mAppointment.mBook != null) {
			showAddressDialog();
		}
	}

	@Override
	public void onPause() {
		unregisterReceiver(ITDocsReceiver);
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
		IntentFilter filter = new IntentFilter(
				"DocumentServiceCompleteAction");
		registerReceiver(ITDocsReceiver, filter);

		// With no current account the first saved account is used, or else an empty TalriliaUser.
		// An empty placeholder member is attached to the account's family so later steps can read
		// mFamilyMember. With a session, members are loaded when the family id is non-zero;
		// without one, the patient and confirm steps show the logout message.
		mAccount = mAppointmentHelper.getCurrentAccount();
		if (mAccount == null) {
			// With no current account, the first saved account is used. If there is none, an empty
			// TalriliaUser is used, so mAccount is never null after this block.
			List<TalriliaUser> users = mAppointmentHelper.getSavedAccounts();

			if (users.size() > 0) {
				mAccount = users.get(0);
			}

			if (mAccount == null) {
				mAccount = new TalriliaUser();
			}
		}

		if (mAppointment.mFamilyMember == null) {
			mAppointment.mFamilyMember = new FamilyMember();
			mAppointment.mFamilyMember.mFamily = mAccount.mFamily;
		}

		if (mAppointmentHelper.isActiveLoginSession()) {
			if (mAccount.mFamily != null && mAccount.mFamily.mId != 0) {
				populateFamilyMemberList();
			}
		} else if (IterUtil.in(mFlipper.getCurrentView().getId(),
				(Object[]) new Integer[] { R.id.appointment_patient, R.id.appointment_confirm })) {
			showSimpleMessageDialog(R.string.logout,
					R.string.auto_logout_message, true);
		}

		setNextButtonState();
	}

	public void onScheduleClick(View v) {
		resetStepButtons();

		AnalyticsService.showAppointmentDateTimeScreen(this);

		((TextView) findViewById(R.id.appointment_datetime_button))
				.setSelected(true);
		mFlipper.setDisplayedChild(1);
		setNextButtonState();
	}

	public void onStatusClick(View v) {
		showStatusDialog();
	}
	
	public void onRelationshipClick(View v) {
		showRelationshipDialog();
	}
	
	public void onMemberIdClick(View v) {
		showMemberIdDialog();
	}

	/**
	 * The result comes back in onFamilyMembersLoaded.
	 */
	private void populateFamilyMemberList() {
		mAppointmentHelper.getFamilyMembers(mAccount, this, sDbHelper);
	}

	/**
	 * Clears all four step tabs so the caller can select exactly one.
	 */
	private void resetStepButtons() {
		((TextView) findViewById(R.id.appointment_details_button))
				.setSelected(false);
		((TextView) findViewById(R.id.appointment_datetime_button))
				.setSelected(false);
		((TextView) findViewById(R.id.appointment_family_member_button))
				.setSelected(false);
		((TextView) findViewById(R.id.appointment_confirm_button))
				.setSelected(false);
	}

	/**
	 * Moves the appointment to the chosen location. It sets the primary address and facility id,
	 * then the book id of the first provider book whose display address matches by the same
	 * line1/line3 test. If no book matches, mBook.mId is left as it was.
	 */
	protected void setSelectedAddress(ProviderAddress address) {
		((TextView) findViewById(R.id.selected_address)).setText(address.toString());
		mAppointment.mBook.mProviderCardView.mPrimaryAddress = address;
		mAppointment.mBook.mPhysicianMedicalFacilityId = address.mId;
		// The provider book is found by the same text match used to build the address list.
		for (ProviderAppointmentBook b : mAppointment.mBook.mProviderAppointmentBooks.mProviderBooks) {
			if (b.mDisplayAddress.startsWith(address.mLine1) && b.mDisplayAddress.contains(address.mLine3)) {
				mAppointment.mBook.mId = b.mId;
				break;
			}
		}
		
		setNextButtonState();
	}

	/**
	 * A null reason puts back the placeholder text, and the null keeps next disabled on the
	 * details step.
	 */
	protected void setAppointmentReason(AppointmentReason reason) {
		String reasonDescription = reason == null ? getString(R.string.appointment_reason_description)
				: reason.mName;

		((TextView) findViewById(R.id.appointment_reason_description))
				.setText(reasonDescription);

		mAppointment.mReason = reason;

		setNextButtonState();
	}

	/**
	 * The type is "booking" when the book allows booking and "request" otherwise. The request is
	 * sent right away and answered in onAppointmentRequestSuccess.
	 */
	final void setAppointmentSlot(AppointmentSlot appointmentSlot) {
		mAppointment.mSlot = appointmentSlot;

		 if (mAppointment.mBook.mIsBookingEnabled) {
			 mAppointment.mType = "booking";
		 } else {
			 mAppointment.mType = "request";
		 }

		showLoadingDialog();
		mAppointmentHelper.requestAppointment(mAppointment, this, sDbHelper);
	}

	/**
	 * Changes only the label; callers set mPatientStatus themselves.
	 */
	protected void setAppointmentStatus(String status) {
		((TextView) findViewById(R.id.appointment_status_description))
				.setText(status);
	}
	
	/**
	 * Stores the chosen relationship text on the appointment and shows it in its row.
	 */
	protected void setSubscriberRelationship(String subscriberRelationshipString) {
		((TextView) findViewById(R.id.subscriberRelationDescription))
				.setText(subscriberRelationshipString);

		mAppointment.mSubscriberRelationship = subscriberRelationshipString;
	}
	
	/**
	 * Stores the text as typed, including an empty string, on the appointment.
	 */
	protected void setMemberId(String memberIdString) {
		((TextView) findViewById(R.id.memberIdDescription))
				.setText(memberIdString);

		mAppointment.mMemberId = memberIdString;
	}

	/**
	 * Each row shows "first last" in a freshly inflated simple row. Tapping a member makes it the
	 * patient and moves straight to the confirm step.
	 */
	private void setFamilyMemberSelector(PatientFamily family) {
		final ArrayAdapter<FamilyMember> adapter = new ArrayAdapter<FamilyMember>(this, 0,
				family.mMembers) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				FamilyMember member = getItem(position);
				View row = getLayoutInflater().inflate(
						android.R.layout.simple_list_item_1, parent, false);
				((TextView) row.findViewById(android.R.id.text1)).setText(String.format(
						"%s %s", member.mFirstName, member.mLastName));
				return row;
			}
		};
		mPatientList.setAdapter(adapter);

		mPatientList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				mAppointment.mFamilyMember = adapter.getItem(position);
				setNextButtonState();
				onConfirmClick(null);
			}
		});
	}
	
	/**
	 * Decides per step whether next is shown and enabled. Details need a reason, a status, and
	 * either a plan with a non-zero id or a book that does not require insurance. For example, a
	 * reason and "new" with no plan pass only when mInsuranceRequired is false. The schedule needs
	 * a slot. The patient and confirm steps hide next; confirm shows the confirm button until the
	 * cancel button has appeared.
	 */
	final void setNextButtonState() {
		boolean enabled = true;

		switch (mFlipper.getCurrentView().getId()) {
		case R.id.appointment_initial:
			enabled = mAppointment.mReason != null
					&& mPatientStatus != null
					&& ((mAppointment.mPaymentType != null && mAppointment.mPaymentType
							.getId() != 0L) || !mAppointment.mBook.mInsuranceRequired);

			findViewById(R.id.next_button).setVisibility(View.VISIBLE);
			findViewById(R.id.confirm_appointment_button).setVisibility(
					View.GONE);

			break;
		case R.id.appointment_schedule:
			enabled = mAppointment.mSlot != null;
			findViewById(R.id.next_button).setVisibility(View.VISIBLE);
			findViewById(R.id.confirm_appointment_button).setVisibility(
					View.GONE);

			break;
		case R.id.appointment_patient:
			findViewById(R.id.next_button).setVisibility(View.GONE);
			findViewById(R.id.confirm_appointment_button).setVisibility(
					View.GONE);

			break;
		case R.id.appointment_confirm:
			findViewById(R.id.next_button).setVisibility(View.GONE);

			if (findViewById(R.id.cancel_appointment_button).getVisibility() == View.VISIBLE) {
				findViewById(R.id.confirm_appointment_button).setVisibility(
						View.GONE);

				enabled = false;
			} else {
				findViewById(R.id.confirm_appointment_button).setVisibility(
						View.VISIBLE);

				enabled = false;
			}

			break;
		}

		findViewById(R.id.next_button).setEnabled(enabled);
	}

	/**
	 * Choosing a carrier does not clear an earlier plan. It makes the payment button clickable so
	 * onPaymentTypeClick can open the plan dialog.
	 */
	protected void setPaymentMethod(InsuranceCarrier carrier) {
		((TextView) findViewById(R.id.appointment_method_description))
				.setText(carrier.getName());

		mAppointment.mPaymentCarrier = carrier;
		findViewById(R.id.payment_button).setClickable(true);

		setNextButtonState();
	}
	
	/**
	 * Fills the payment method list from the carriers accepted by the book
	 * and the carriers for its specialty; the self-pay carrier goes first.
	 * @param book
	 */
	private void setPaymentMethodOptions(AppointmentBook book){
		List<InsuranceCarrierPlan> plans = book.mInsuranceCarrierPlans;
		Set<InsuranceCarrier> preApprovedCarriers = new HashSet<InsuranceCarrier>();
		InsuranceCarrier selfPayCarrier = null;
		
		/* Get a list of all of the unique InsuranceCarrier objects that match
			an AppointmentBook's given list of InsuranceCarrierPlan inner objects */
		for (final InsuranceCarrierPlan p : plans) {
			if(p.getCarrierId() != 55){
				InsuranceCarrier icarrier = sDbHelper.getInsuranceCarrier(p.getCarrierId());
				if(icarrier != null){
					preApprovedCarriers.add(icarrier);
				}
			}else{
				selfPayCarrier = sDbHelper.getInsuranceCarrier(p.getCarrierId());
			}
		}
		
		//Get the entire list of insurance carriers for a given specialty
		List<InsuranceCarrier> carriers = sDbHelper.getInsuranceCarriersBySpecialty(book.mSpecialtyType);
		
		final Set<InsuranceCarrier> myPreApprovedCarriers = preApprovedCarriers;
		// Rank runs from 0 to 2: +1 for a carrier the book accepts and +1 for a sort order above
		// 1. Higher rank comes first. For example, an accepted carrier with sort order 3 (rank 2)
		// against an unlisted one with sort order 1 (rank 0) gives -2, so it sorts ahead. Equal
		// ranks fall back to lower sort order, then case-insensitive name. The TreeSet keeps only
		// the first of two carriers that compare equal.
		SortedSet<InsuranceCarrier> sortedCarriers = new TreeSet<InsuranceCarrier>(new Comparator<InsuranceCarrier>(){

			@Override
			public int compare(InsuranceCarrier car1, InsuranceCarrier car2) {
				int o1Rank = 0;
				int o2Rank = 0;
				
				if( myPreApprovedCarriers.contains(car1)) o1Rank++;
				if( car1.getSortOrder() > 1) o1Rank++;
				
				if( myPreApprovedCarriers.contains(car2)) o2Rank++;
				if( car2.getSortOrder() > 1) o2Rank++;
				
				int compareRank = o1Rank - o2Rank;
				// on equal rank, sort by sort order, then alpha
				if( compareRank == 0 ){
					int sortCompare = car1.getSortOrder()-car2.getSortOrder();
					
					if(sortCompare == 0)
						sortCompare = car1.getName().compareToIgnoreCase(car2.getName());
					return sortCompare;
				}else{
					// the book's carriers (higher rank) go on top of the list
					return -1 * compareRank;
				}
			}
		});
		
		
		// Only the book's carriers are added at first, so the index search below counts positions
		// among them alone.
		sortedCarriers.addAll(preApprovedCarriers);
		
		// Counting starts at 1, not 0; the pre-checked row of the method dialog is set again below
		// from the final carrierList.
		int carrierIndex = 1;
		for(InsuranceCarrier carrier: sortedCarriers){
			if( mMyCarrier != null && mMyCarrier.equals(carrier)) {
				mPaymentMethodIndex = carrierIndex;
				if(mAppointment.mPaymentCarrier == null || mAppointment.mPaymentCarrier.getId() == 0){			
					setPaymentMethod(mMyCarrier);
				}
				// The payment button is made clickable here when the saved carrier is one of the
				// book's carriers, and in setPaymentMethod when a carrier is picked. onCreate
				// starts it as not clickable, and onPaymentTypeClick checks this flag.
				findViewById(R.id.payment_button).setClickable(true);
				break;
			}else {
				carrierIndex++;
			}
		}
		// Specialty carriers are merged in next; any that compare equal to a carrier already
		// present are dropped.
		sortedCarriers.addAll(carriers);
		List<InsuranceCarrier> carrierList = new ArrayList<InsuranceCarrier>(sortedCarriers);
		
		// Self-pay goes in front, after sorting, so it is always row 0 when the book offers it.
		if (selfPayCarrier != null) {
			carrierList.add(0, selfPayCarrier);
		}
		// The pre-checked row is the saved carrier's place in the final list.
		if (preApprovedCarriers.contains(mMyCarrier)) mPaymentMethodIndex = carrierList.indexOf(mMyCarrier);
		
		if(mMyPlan != null && !mAppointment.mBook.mInsuranceCarrierPlans.contains(mMyPlan)) {
			// Ignore the carrier plan, since it isn't applicable to this book
		} else if(mMyPlan != null) {
			// The saved plan is preselected only when the book lists it.
			setPaymentType(mMyPlan);
		}
		mPaymentMethodListAdapter = new ArrayAdapter<InsuranceCarrier>(
				this, R.layout.custom_single_choice_list, carrierList);
	}

	/**
	 * The payment section is hidden only when insurance is optional and the book lists no plans.
	 * For books with an integrated third-party adapter, the member-id row follows the same
	 * visibility. The labels switch to their required versions when insurance is required.
	 */
	private void setPaymentMethodsVisibility() {
		if (mAppointment != null && mAppointment.mBook != null) {
			int visibility = View.VISIBLE;

			if (!mAppointment.mBook.mInsuranceRequired
					&& mAppointment.mBook.mInsuranceCarrierPlans.size() == 0) {
				visibility = View.GONE;
			}

			findViewById(R.id.payment_container).setVisibility(visibility);

			if (mAppointment.mBook.mHasIntegratedThirdPartyAdapter) {
				findViewById(R.id.member_id_container).setVisibility(visibility);
			}

			if (mAppointment.mBook.mInsuranceRequired) {
				((TextView) findViewById(R.id.method_label))
						.setText(R.string.appointment_method_required_label);
				((TextView) findViewById(R.id.type_label))
						.setText(R.string.appointment_payment_required_label);
			} else {
				((TextView) findViewById(R.id.method_label))
						.setText(R.string.appointment_method_label);
				((TextView) findViewById(R.id.type_label))
						.setText(R.string.appointment_payment_label);
			}
		}
	}

	/**
	 * Stores the plan and re-checks next, since a plan with a non-zero id satisfies the details
	 * step when insurance is required.
	 */
	protected void setPaymentType(InsuranceCarrierPlan paymentType) {
		((TextView) findViewById(R.id.appointment_payment_description))
				.setText(paymentType.getName());

		mAppointment.mPaymentType = paymentType;

		setNextButtonState();
	}

	@Override
	protected void showLoginPrompt() {
		if (mLoginDialog == null) {
			mLoginDialog = new AuthDialog(this, mAuthDialogListener,
					AuthDialog.AuthDialogType.LOGIN_DEFAULT, R.layout.auth_dialog_default,
					R.layout.auth_login, R.layout.auth_register,
					R.layout.auth_reset_password,
					android.R.style.Theme_Black);
			mLoginDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
				@Override
				public void onDismiss(DialogInterface dialog) {
					if (!mLoginSuccess) {
						mAppointmentHelper.logoutAccount(mAccount, AppointmentActivity.this);
					}
				}
			});
		}

		mLoginDialog.show();
	}

	/**
	 * Fills the confirm view from the appointment; its slot, family member and reason must be
	 * non-null. For payment, a plan with a positive id wins, then a carrier with a positive id;
	 * otherwise the payment rows are hidden. For example, a carrier with id 12 and a plan with id
	 * 0 shows the carrier's name.
	 */
	private void showAppointment(Appointment appointment) {
		AnalyticsService.showAppointmentConfirmScreen(this);
		
		showProviderCard(appointment.mBook.mProviderCardView);

		View v = mFlipper.getCurrentView();

		if (mAppointment.mBook.mIsBookingEnabled) {
			((TextView) v.findViewById(R.id.appointment_title))
					.setText(R.string.appointment_book_confirm_title);
			((TextView) v.findViewById(R.id.appointment_subtitle))
					.setText(R.string.appointment_book_confirm_message);
		} else {
			((TextView) v.findViewById(R.id.appointment_title))
					.setText(R.string.appointment_request_confirm_title);
			((TextView) v.findViewById(R.id.appointment_subtitle))
					.setText(R.string.appointment_request_confirm_message);
		}
		((TextView) findViewById(R.id.pre_visit_text)).setText(Html.fromHtml("<b>Appointment Details </b>"));
		
		((TextView) v.findViewById(R.id.date_field)).setText(DATE_FORMAT
				.format(appointment.mSlot.mStart));
		((TextView) v.findViewById(R.id.time_field)).setText(TIME_FORMAT
				.format(appointment.mSlot.mStart));
		((TextView) v.findViewById(R.id.patient_field)).setText(String.format(
				"%s %s", appointment.mFamilyMember.mFirstName,
				appointment.mFamilyMember.mLastName));
		((TextView) v.findViewById(R.id.reason_field))
				.setText(appointment.mReason.mName);

		if (appointment.mPaymentType != null
				&& appointment.mPaymentType.getId() > 0) {
			((TextView) v.findViewById(R.id.payment_method_field))
					.setText(appointment.mPaymentType.getName());

			v.findViewById(R.id.payment_method_label).setVisibility(
					View.VISIBLE);
			v.findViewById(R.id.payment_method_field).setVisibility(
					View.VISIBLE);
		} else if (appointment.mPaymentCarrier != null
				&& appointment.mPaymentCarrier.getId() > 0) {
			((TextView) v.findViewById(R.id.payment_method_field))
					.setText(appointment.mPaymentCarrier.getName());

			v.findViewById(R.id.payment_method_label).setVisibility(
					View.VISIBLE);
			v.findViewById(R.id.payment_method_field).setVisibility(
					View.VISIBLE);
		} else {
			v.findViewById(R.id.payment_method_label)
					.setVisibility(View.GONE);
			v.findViewById(R.id.payment_method_field)
					.setVisibility(View.GONE);
		}
	}

	/**
	 * Opens a non-cancelable dialog. Its title and message depend on booking or confirmed, while
	 * the help text depends on booking alone. Submit sends the reason button's current text, which
	 * is the layout's own text if no reason was picked. Dismiss closes the dialog and finishes the
	 * activity.
	 */
	final void showAppointmentCancellationInfoDialog() {
		AnalyticsService.showAppointmentCancelScreen(this,
				Long.toString(mAppointment.mId));
		final Dialog d = new Dialog(this);

		d.setContentView(R.layout.appointment_cancellation_info_dialog);
		d.setCancelable(false);

		if (mAppointment.mBook.mIsBookingEnabled
				|| mAppointment.isConfirmed()) {
			d.setTitle(R.string.appointment_book_cancelled_title);

			((TextView) d.findViewById(R.id.message)).setText(R.string.appointment_book_cancelled_message);
		} else {
			d.setTitle(R.string.appointment_request_cancelled_title);

			((TextView) d.findViewById(R.id.message)).setText(R.string.appointment_request_cancelled_message);
		}

		int subtitleStringId;
		int submessageStringId;

		if (mAppointment.mBook.mIsBookingEnabled) {
			subtitleStringId = R.string.appointment_book_help_us_title;
			submessageStringId = R.string.appointment_book_help_us_message;
		} else {
			subtitleStringId = R.string.appointment_request_help_us_title;
			submessageStringId = R.string.appointment_request_help_us_message;
		}

		((TextView) d.findViewById(R.id.subtitle))
				.setText(subtitleStringId);
		((TextView) d.findViewById(R.id.submessage))
				.setText(submessageStringId);

		d.show();

		String[] reasons = getResources().getStringArray(R.array.appointment_cancellation_reasons);
		final ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
				android.R.layout.simple_spinner_dropdown_item, reasons);

		final Button reasonButton = (Button) d
				.findViewById(R.id.cancel_reason_button);

		reasonButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				new AlertDialog.Builder(AppointmentActivity.this)
						.setAdapter(
								adapter,
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(
											DialogInterface dialog, int which) {
										reasonButton.setText((String) adapter
												.getItem(which));
									}
								}).show();
			}
		});

		Button submitButton = (Button) d.findViewById(R.id.submit_button);

		submitButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				cancelAppointmentRequest(
						mAppointment,
						reasonButton.getText().toString());
				d.dismiss();
			}
		});

		Button dismissButton = (Button) d.findViewById(R.id.cancel_button);

		dismissButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				d.dismiss();

				finish();
			}
		});
	}

	/**
	 * The success message is read as HTML before it is shown.
	 */
	final void showAppointmentConfirmationSuccessDialog() {
		int messageId = mAppointment.mBook.mIsBookingEnabled ? R.string.appointment_book_confirmation_success 
				: R.string.appointment_request_confirmation_success;
		
		AnalyticsService.trackAppointmentConfirmed(this, Long.toString(mAppointment.mId));
		
		showSimpleMessageDialog(R.string.success, Html.fromHtml(getString(messageId)));
	}

	/**
	 * Choosing yes sends the first entry of appointment_cancellation_reasons as the reason,
	 * without asking the user to pick one.
	 */
	private void showCancelAppointmentDialog() {
		AlertDialog.Builder b = new AlertDialog.Builder(this);

		b.setTitle(R.string.appointment_cancel_confirm_title);
		b.setMessage(R.string.appointment_cancel_confirm_message);
		b.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		b.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();

				cancelAppointmentRequest(
						mAppointment,
						getResources().getStringArray(
								R.array.appointment_cancellation_reasons)[0]);
			}
		});

		b.create().show();
	}

	/**
	 * The picker opens on mCurrentDate, adding 1900 back to getYear. A new date reloads the
	 * seven-day schedule from that day.
	 */
	private void showDateSelectorDialog() {
		new DatePickerDialog(this, new DatePickerDialog.OnDateSetListener() {
			@Override
			public void onDateSet(DatePicker view, int year, int monthOfYear,
					int dayOfMonth) {
				mCurrentDate = new Date(year - 1900, monthOfYear, dayOfMonth);
				loadAppointmentSchedule();
			}
		}, mCurrentDate.getYear() + 1900, mCurrentDate.getMonth(),
				mCurrentDate.getDate()).show();
	}

	/**
	 * Only opened from the member dialog's date button, which it relabels, so
	 * mNewFamilyMemberDialog is set whenever this runs.
	 */
	private void showDobDialog() {
		// Default to today when no date of birth is set yet
		final Date c;
		if (mPatientDateOfBirth == null) {
			c = new Date();
		} else {
			c = mPatientDateOfBirth;
		}

		new DatePickerDialog(this, new DatePickerDialog.OnDateSetListener() {
			@Override
			public void onDateSet(DatePicker view, int year, int monthOfYear,
					int dayOfMonth) {
				mPatientDateOfBirth = new Date(year - 1900, monthOfYear,
						dayOfMonth);

				((Button) mNewFamilyMemberDialog
						.findViewById(R.id.patient_dob_button))
						.setText(mDobFormatter.format(mPatientDateOfBirth));

			}
		}, c.getYear() + 1900, c.getMonth(), c.getDate()).show();
	}

	/**
	 * A null member opens a blank create form; otherwise the form is filled from the member. Any
	 * earlier dialog is dismissed first, and mPatientDateOfBirth is reset to match the member.
	 */
	final void showFamilyMemberDialog(final int titleResId,
			final int buttonResId, final FamilyMember member) {
		if (member == null) {
			mPatientDateOfBirth = null;
		} else {
			mPatientDateOfBirth = member.mDateOfBirth;
		}

		if (mNewFamilyMemberDialog != null) {
			mNewFamilyMemberDialog.dismiss();
			mNewFamilyMemberDialog = null;
		}

		AlertDialog.Builder b = new AlertDialog.Builder(this);
		b.setTitle(titleResId);

		b.setView(getLayoutInflater().inflate(
				R.layout.appointment_family_member_dialog, null, false));

		// The builder gets a null positive listener; the real one is attached to
		// android.R.id.button1 after show, so that button does not dismiss the dialog on its own.
		b.setPositiveButton(buttonResId, null);
		b.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});

		Dialog d = b.create();
		d.show();

		AnalyticsService.showAppointmentPatientInfoScreen(getApplicationContext(), member != null ? Long
				.toString(member.mId) : "null");

		TextView legalNameLabel = (TextView) d
				.findViewById(R.id.patient_legal_name);
		if (mThirdPartiesLegalNameRequired.contains(mAppointment.mBook.mThirdPartyAdapter)) {
			legalNameLabel.setVisibility(View.VISIBLE);
			legalNameLabel
					.setText(getResources().getText(R.string.appointment_patient_legal_name));

		} else {
			legalNameLabel.setVisibility(View.GONE);
		}

		TextView zipLabel = (TextView) d.findViewById(R.id.patient_zip_label);
		EditText zipField = (EditText) d.findViewById(R.id.patient_zip_field);

		// For adapters that need a zip, the member is recorded and the document-complete action is
		// sent so ITDocsReceiver reads that member's saved zip.
		if (mThirdPartiesZipRequired.contains(mAppointment.mBook.mThirdPartyAdapter)) {

			zipLabel.setVisibility(View.VISIBLE);
			zipField.setVisibility(View.VISIBLE);
			
			Intent docsSyncIntent = new Intent(	"DocumentServiceCompleteAction"	);
			
			mMember = member;
			sendBroadcast(docsSyncIntent);
			
		} else {
			zipLabel.setVisibility(View.GONE);
			zipField.setVisibility(View.GONE);
		}

		Button setDobButton = (Button) d
				.findViewById(R.id.patient_dob_button);

		setDobButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showDobDialog();
			}
		});

		mNewFamilyMemberDialog = d;

		mNewFamilyMemberDialog.show();

		// The button exists only once the dialog is shown, which is why this lookup comes after
		// show.
		Button positiveButton = (Button) mNewFamilyMemberDialog
				.findViewById(android.R.id.button1);

		positiveButton.setOnClickListener(new AppointmentActivity$28(this, member));

		final Spinner sexSpinner = (Spinner) mNewFamilyMemberDialog
				.findViewById(R.id.patient_sex_spinner);

		if (member == null) {			
			((TextView) mNewFamilyMemberDialog.findViewById(R.id.patient_first_name_field))
					.setText("");
			((TextView) mNewFamilyMemberDialog.findViewById(R.id.patient_last_name_field))
					.setText("");
			sexSpinner.setSelection(0);
			
			((TextView) mNewFamilyMemberDialog
					.findViewById(R.id.patient_phone_field)).setText("");
			((Button) mNewFamilyMemberDialog
					.findViewById(R.id.patient_dob_button)).setText(R.string.select_date);
		} else {
			if (member.mFirstName != null) {
				((TextView) mNewFamilyMemberDialog
						.findViewById(R.id.patient_first_name_field))
						.setText(member.mFirstName);
			}

			if (member.mLastName != null) {
				((TextView) mNewFamilyMemberDialog.findViewById(R.id.patient_last_name_field))
						.setText(member.mLastName);
			}

			if (member.mPhone != null) {
				((TextView) mNewFamilyMemberDialog.findViewById(R.id.patient_phone_field))
						.setText(member.mPhone);
			}

			if (member.mDateOfBirth != null) {
				((Button) mNewFamilyMemberDialog
						.findViewById(R.id.patient_dob_button)).setText(mDobFormatter
						.format(member.mDateOfBirth));
			}

			// "Female" in any letter case selects row 1; any other value, null included, selects
			// row 0.
			if ("Female".equalsIgnoreCase(member.mSex)) {
				sexSpinner.setSelection(1);
			} else {
				sexSpinner.setSelection(0);
			}
		}
	}

	/**
	 * A pick stores both the row and the carrier, so a later plan dialog lists that carrier's
	 * plans.
	 */
	private void showPaymentMethodDialog() {
		AlertDialog.Builder b = new AlertDialog.Builder(this);

		b.setTitle(R.string.appointment_method_label);
		b.setSingleChoiceItems(mPaymentMethodListAdapter,
				mPaymentMethodIndex, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						mPaymentMethodIndex = which;
						setPaymentMethod((InsuranceCarrier) mPaymentMethodListAdapter
								.getItem(which));
						dialog.dismiss();
					}
				});

		b.create().show();
	}

	/**
	 * Lists plans for the carrier at mPaymentMethodIndex. Plans the book accepts come first, then
	 * by sort order and case-insensitive name; the TreeSet keeps one of any pair that compares
	 * equal.
	 */
	final void showPaymentTypeDialog() {
		InsuranceCarrier nowCarrier = (InsuranceCarrier) mPaymentMethodListAdapter.getItem(mPaymentMethodIndex);
		final List<InsuranceCarrierPlan> preApprovedPlans = mAppointment.mBook.getPlansForCarrier(nowCarrier);
		List<InsuranceCarrierPlan> plans = sDbHelper.getInsuranceCarrierPlans(nowCarrier.getId());

		SortedSet<InsuranceCarrierPlan> sortedPlans = new TreeSet<InsuranceCarrierPlan>(new Comparator<InsuranceCarrierPlan>(){
			
			@Override
			public int compare(InsuranceCarrierPlan plan1, InsuranceCarrierPlan plan2) {
				int o1Rank = preApprovedPlans.contains(plan1) ? 1 : 0;
				int o2Rank = preApprovedPlans.contains(plan2) ? 1 : 0;
				
				int compareRank = o1Rank - o2Rank;
				// if both or neither are pre-approved, sort by sort order, then alpha
				if( compareRank == 0 ){
					int sortCompare = plan1.getSortOrder() - plan2.getSortOrder();
					
					if(sortCompare == 0)
						sortCompare = plan1.getName().compareToIgnoreCase(plan2.getName());
					return sortCompare;
				}else{ 
					//if a doctor pre-approves this carrier plan, put it on top of the list
					return -1 * compareRank;
				}
			}
		});
		// Only accepted plans are added at first, so the saved plan's index is found among them.
		// If it is not among them, mPaymentTypeIndex keeps its earlier value.
		sortedPlans.addAll(preApprovedPlans);

		int planIndex = 0;
		for(InsuranceCarrierPlan plan: sortedPlans){
			if( mMyPlan != null && mMyPlan.equals(plan)) {
				mPaymentTypeIndex = planIndex;
				if(mAppointment.mPaymentType == null || mAppointment.mPaymentType.getId() == 0L){			
					setPaymentType(mMyPlan);
				}
				break;
			} else {
				planIndex++;
			}
		}
		// The carrier's other plans from the database are merged in after the index search.
		sortedPlans.addAll(plans);
		
		List<InsuranceCarrierPlan> planList = new ArrayList<InsuranceCarrierPlan>(sortedPlans);
		mPaymentTypeListAdapter = new ArrayAdapter<InsuranceCarrierPlan>(this,
				R.layout.custom_single_choice_list, planList) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				View view = super.getView(position, convertView, parent);
				if (view instanceof TextView) {
					// plans accepted by the provider are shown in bold
					((TextView) view).setTypeface(preApprovedPlans.contains(getItem(position))
							? Typeface.DEFAULT_BOLD : Typeface.DEFAULT);
				}
				return view;
			}
		};

		AlertDialog.Builder b = new AlertDialog.Builder(this);

		b.setTitle(R.string.appointment_payment_label);
		b.setSingleChoiceItems(mPaymentTypeListAdapter,
				mPaymentTypeIndex, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						mPaymentTypeIndex = which;

						setPaymentType((InsuranceCarrierPlan) mPaymentTypeListAdapter
								.getItem(which));
						dialog.dismiss();
					}
				});

		b.create().show();
	}

	private void showProviderCard(ProviderCard card) {
		View v = mFlipper.getCurrentView();

		((RemoteImageView) v.findViewById(R.id.image))
				.setImageURI(card.mImageUrl);

		((TextView) v.findViewById(R.id.name)).setText(card.mPrimaryAddress.mName);
		((TextView) v.findViewById(R.id.phone))
				.setText(card.mPrimaryAddress.mPhoneNumber);

		((TextView) v.findViewById(R.id.address1)).setText(card.mPrimaryAddress.mLine1);
		
		if (TextUtils.isEmpty(card.mPrimaryAddress.mLine2)) {
			((TextView) v.findViewById(R.id.address2)).setVisibility(View.GONE);
		} else {
			((TextView) v.findViewById(R.id.address2)).setVisibility(View.VISIBLE);
		}
		
		((TextView) v.findViewById(R.id.address2)).setText(card.mPrimaryAddress.mLine2);

		String addressLine3 = String.format("%s %s %s", 
					card.mPrimaryAddress.mLine3, card.mPrimaryAddress.mLine4,
					card.mPrimaryAddress.mLine5);

		((TextView) v.findViewById(R.id.address3)).setText(addressLine3);

		for (int i = 0; i < card.mAddresses.size(); i++) {
			if (card.mAddresses.get(i).mId == card.mPrimaryAddress.mId) {
				mAddressIndex = i;
			}
		}

		View.OnClickListener listener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onProviderAddressClick(v);
			}
		};

		v.findViewById(R.id.address_container)
				.setOnClickListener(listener);
		v.findViewById(R.id.address1)
				.setOnClickListener(listener);
		v.findViewById(R.id.address2)
				.setOnClickListener(listener);
		v.findViewById(R.id.address3)
				.setOnClickListener(listener);
		
		((TextView) v.findViewById(R.id.name)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onProviderNameClick(v);
			}
		});
	}
	
	
	/**
	 * Refreshes only the three address lines of the current view, leaving the image, name,
	 * listeners and mAddressIndex as they were.
	 */
	final void setTitleAddress(ProviderCard card){
		View v = mFlipper.getCurrentView();
		
		((TextView) v.findViewById(R.id.address1)).setText(card.mPrimaryAddress.mLine1);
		
		if (TextUtils.isEmpty(card.mPrimaryAddress.mLine2)) {
			((TextView) v.findViewById(R.id.address2)).setVisibility(View.GONE);
		} else {
			((TextView) v.findViewById(R.id.address2)).setVisibility(View.VISIBLE);
		}
		
		((TextView) v.findViewById(R.id.address2)).setText(card.mPrimaryAddress.mLine2);

		String addressLine3 = String.format("%s %s %s", 
					card.mPrimaryAddress.mLine3, card.mPrimaryAddress.mLine4,
					card.mPrimaryAddress.mLine5);

		((TextView) v.findViewById(R.id.address3)).setText(addressLine3);
	}

	/**
	 * A pick records the row and passes the address to setSelectedAddress, which also moves the
	 * appointment to the matching provider book.
	 */
	private void showAddressDialog() {
		AlertDialog.Builder b = new AlertDialog.Builder(this);

		b.setTitle(R.string.multiple_address_label);
		b.setSingleChoiceItems(mAddressListAdapter,
				mAddressIndex, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						ProviderAddress address = (ProviderAddress) mAddressListAdapter
								.getItem(which);
	
						mAddressIndex = which;
						setSelectedAddress(address);

						dialog.dismiss();
					}
				});

		b.create().show();
	}
	
	
	/**
	 * Does nothing until a patient status is chosen. A reason is kept when its status is null,
	 * NEW_AND_EXISTING, or equal to the chosen status; "existing" drops reasons marked NEW. A
	 * status string that matches neither case keeps only null and NEW_AND_EXISTING reasons.
	 */
	private void showReasonDialog() {
		if (mPatientStatus != null) {
			List<AppointmentReason> availableReasons = mAppointment.mBook.mAppointmentReasons;
			List<AppointmentReason> validatedReasons = new ArrayList<AppointmentReason>();

			AppointmentReason.PATIENT_STATUS selectedPatientStatus = AppointmentReason.PATIENT_STATUS.NEW_AND_EXISTING;
			Log.i("DEVLOG", "selected status: " + mPatientStatus);
			if (mPatientStatus.equals("new")) {
				selectedPatientStatus = AppointmentReason.PATIENT_STATUS.NEW;
			} else if (mPatientStatus.equals("existing")) {
				selectedPatientStatus = AppointmentReason.PATIENT_STATUS.EXISTING;
			}

			for (AppointmentReason reason : availableReasons) {
				Log.i("DEVLOG",
						"reason status: "
								+ (reason.mStatus != null ? (Object) reason.mStatus
										: "null"));
				if (reason.mStatus == null
						|| reason.mStatus == AppointmentReason.PATIENT_STATUS.NEW_AND_EXISTING
						|| reason.mStatus == selectedPatientStatus) {
					validatedReasons.add(reason);
					Log.i("DEVLOG", "reason included");
				} else {
					Log.i("DEVLOG", "reason not included");
				}
			}

			final ArrayAdapter<AppointmentReason> reasonsAdapter = getReasonAdapter(validatedReasons);

			AlertDialog.Builder b = new AlertDialog.Builder(this);

			b.setTitle(R.string.appointment_reason_label);
			b.setSingleChoiceItems(reasonsAdapter, mReasonIndex,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							AppointmentReason reason = (AppointmentReason) reasonsAdapter
									.getItem(which);

							mReasonIndex = which;
							setAppointmentReason(reason);

							dialog.dismiss();
						}
					});

			b.create().show();
		}
	}
	
	/**
	 * Nothing is pre-checked. Row 0 maps to "new" and any other row to "existing", and the label
	 * shows that row's text from the same array.
	 */
	private void showStatusDialog() {
		AlertDialog.Builder b = new AlertDialog.Builder(this);

		b.setTitle(R.string.appointment_status_label);

		b.setSingleChoiceItems(R.array.appointment_status_items, -1,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						if (which == 0) {
							mPatientStatus = "new";
						} else {
							mPatientStatus = "existing";
						}

						String[] statuses = getResources().getStringArray(
								R.array.appointment_status_items);

						setAppointmentStatus(statuses[which]);

						dialog.dismiss();
					}
				});

		b.create().show();
	}
	
	/**
	 * The input is prefilled with the current member id. OK stores the text as entered; cancel
	 * leaves the stored value unchanged.
	 */
	private void showMemberIdDialog() {
		final EditText memberIdInput = new EditText(this);
		LinearLayout container = new LinearLayout(this);
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);

		lp.setMargins(5, 5, 5, 5);
		container.addView(memberIdInput, lp);
		
		
		if(mAppointment.mMemberId != null){
			memberIdInput.setText(mAppointment.mMemberId);
		}
		
		AlertDialog.Builder b = new AlertDialog.Builder(this);
		b.setTitle(R.string.appointment_member_id_label);
		b.setView(container);

		b.setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				setMemberId(memberIdInput.getText().toString());
			}
		});
		b.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				return;
			}
		});

		b.create().show();
	}
	
	/**
	 * Does nothing when the book has no relationship options. The list is copied into an array so
	 * the click handler can read the chosen text by index.
	 */
	private void showRelationshipDialog() {
		if (mAppointment.mBook.mRelationOptions != null) {
			AlertDialog.Builder b = new AlertDialog.Builder(this);

			b.setTitle(R.string.appointment_subscriber_relationship_label);

			final String[] subscriberRelationships = new String[mAppointment.mBook.mRelationOptions.size()];
			for(int i = 0; i < mAppointment.mBook.mRelationOptions.size(); i++) {
				subscriberRelationships[i] = mAppointment.mBook.mRelationOptions.get(i);
			}
			
			b.setSingleChoiceItems(subscriberRelationships, -1,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							setSubscriberRelationship(subscriberRelationships[which]);
							dialog.dismiss();
						}
					});

			b.create().show();
		}
	}

	/**
	 * Groups are schedule days and children are their slots. Group ids are the day's time in
	 * milliseconds and child ids the slot start; hasStableIds returns false. Observers are not
	 * stored, so the schedule list learns of new data only when a new adapter is set.
	 */
	private class ScheduleListAdapter implements ExpandableListAdapter {
		private AppointmentSchedule mSchedule;

		public ScheduleListAdapter(AppointmentSchedule schedule) {
			mSchedule = schedule;
		}

		@Override
		public boolean areAllItemsEnabled() {
			return false;
		}

		@Override
		public Object getChild(int groupPosition, int childPosition) {
			AppointmentSchedule.ScheduleDay day = (AppointmentSchedule.ScheduleDay) getGroup(groupPosition);

			return day.mAppointments.get(childPosition);
		}

		@Override
		public long getChildId(int groupPosition, int childPosition) {
			AppointmentSlot appointment = (AppointmentSlot) getChild(
					groupPosition, childPosition);

			return appointment.mStart.getTime();
		}

		@Override
		public View getChildView(int groupPosition, int childPosition,
				boolean isLastChild, View convertView, ViewGroup parent) {
			AppointmentSlot slot = (AppointmentSlot) getChild(groupPosition,
					childPosition);

			// A new row is inflated on each call instead of reusing convertView, and the second
			// text line is hidden so only the time shows.
			convertView = getLayoutInflater().inflate(
					android.R.layout.two_line_list_item, null, false);
			TextView t = (TextView) convertView.findViewById(android.R.id.text1);
			t.setText(TIME_FORMAT.format(slot.mStart));
			t.setTextColor(getResources().getColor(R.color.label_text));
			t.setPadding(75, 0, 0, 0);
			convertView.findViewById(android.R.id.text2)
					.setVisibility(View.GONE);
			return convertView;
		}

		@Override
		public int getChildrenCount(int groupPosition) {
			AppointmentSchedule.ScheduleDay day = (AppointmentSchedule.ScheduleDay) getGroup(groupPosition);

			return day.mAppointments.size();
		}

		@Override
		public long getCombinedChildId(long groupId, long childId) {
			return 0;
		}

		@Override
		public long getCombinedGroupId(long groupId) {
			return 0;
		}

		@Override
		public Object getGroup(int groupPosition) {
			return mSchedule.mScheduleDays.get(groupPosition);
		}

		@Override
		public int getGroupCount() {
			return mSchedule.mScheduleDays.size();
		}

		@Override
		public long getGroupId(int groupPosition) {
			AppointmentSchedule.ScheduleDay day = (AppointmentSchedule.ScheduleDay) getGroup(groupPosition);

			return day.mDate.getTime();
		}

		@Override
		public View getGroupView(int groupPosition, boolean isLastChild,
				View convertView, ViewGroup parent) {
			AppointmentSchedule.ScheduleDay day = (AppointmentSchedule.ScheduleDay) getGroup(groupPosition);

			// Each day row shows the formatted date and a count such as "3 appointments
			// available", taken from the appointments_available plural for that day's slot count.
			convertView = getLayoutInflater().inflate(
					R.layout.appointments_row, null, false);
			convertView.setBackgroundColor(getResources().getColor(
					R.color.white));
			TextView t = (TextView) convertView.findViewById(R.id.text1);
			t.setText(DATE_FORMAT.format(day.mDate));
			t.setTextColor(getResources().getColor(R.color.label_text));
			t.setPadding(65, 0, 0, 0);

			t = (TextView) convertView.findViewById(R.id.text2);
			int count = day.mAppointments.size();

			t.setText(getResources().getQuantityString(
					R.plurals.appointments_available, count, count));
			t.setTextColor(getResources().getColor(R.color.description_text));
			t.setPadding(65, 0, 0, 0);

			return convertView;
		}

		@Override
		public boolean hasStableIds() {
			return false;
		}

		@Override
		public boolean isChildSelectable(int groupPosition, int childPosition) {
			return true;
		}

		@Override
		public boolean isEmpty() {
			return getGroupCount() == 0;
		}

		@Override
		public void onGroupCollapsed(int groupPosition) {
		}

		@Override
		public void onGroupExpanded(int groupPosition) {
		}

		@Override
		public void registerDataSetObserver(DataSetObserver observer) {
		}

		@Override
		public void unregisterDataSetObserver(DataSetObserver observer) {
		}
	}
}
