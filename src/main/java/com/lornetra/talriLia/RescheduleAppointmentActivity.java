/*
 * Runs the screen that reloads an existing appointment and walks the user through four steps in a
 * ViewFlipper: details, schedule, patient and confirmation. onCreate reads the book and
 * appointment ids from the intent and fetches the appointment. When the appointment arrives, the
 * detail views are filled and the insurance data is reloaded; onInsuranceCarriersAndPlansLoaded
 * then fetches the book, and onAppointmentBookLoaded fetches a seven-day schedule. Tapping a slot
 * sends a request, and picking or creating a family member submits the reschedule, with the helper
 * reporting each outcome through the AppointmentListener callbacks. The shared mAppointment
 * carries every choice between steps, and setNextButtonState recomputes the Next and Confirm
 * buttons from whichever step is shown after each change.
 */
package com.lornetra.talriLia;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.DataSetObserver;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckedTextView;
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
import com.lornetra.talriLia.appointment.Appointment;
import com.lornetra.talriLia.appointment.AppointmentBook;
import com.lornetra.talriLia.appointment.AppointmentReason;
import com.lornetra.talriLia.appointment.AppointmentReason.PATIENT_STATUS;
import com.lornetra.talriLia.appointment.AppointmentSchedule;
import com.lornetra.talriLia.appointment.AppointmentSettingHelper;
import com.lornetra.talriLia.appointment.AppointmentSlot;
import com.lornetra.talriLia.appointment.FamilyMember;
import com.lornetra.talriLia.appointment.TalriliaUser;
import com.lornetra.talriLia.appointment.PatientFamily;
import com.lornetra.talriLia.appointment.ProviderAddress;
import com.lornetra.talriLia.appointment.ProviderCard;
import com.lornetra.talriLia.appointment.SimpleAppointmentListener;
import com.lornetra.talriLia.appointment.exception.FamilyMemberException;
import com.lornetra.talriLia.appointment.exception.NoCalendarServiceException;
import com.lornetra.talriLia.appointment.exception.NoCalendarsAvailableException;
import com.lornetra.talriLia.common.NonDbConstants;
import com.lornetra.talriLia.common.util.IterUtil;
import com.lornetra.talriLia.model.InsuranceCarrier;
import com.lornetra.talriLia.model.InsuranceCarrierPlan;
import com.lornetra.talriLia.my.DocumentDatabase;
import com.lornetra.talriLia.my.MyTalriliaDocumentService;
import com.lornetra.talriLia.my.ProfileDataItem;
import com.lornetra.talriLia.ui.common.RemoteImageView;
import com.lornetra.talriLia.view.provider.FacilityDeep;
import com.lornetra.talriLia.view.provider.PhysicianDeep;
import com.talrilia.auth.AuthCore;
import com.talrilia.auth.AuthDialog;
import com.talrilia.network.NetworkSession;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;

import org.apache.http.client.CookieStore;
import org.json.JSONException;

public class RescheduleAppointmentActivity extends AppointmentBaseActivity
        implements AppointmentSettingHelper.AppointmentListener {

    /**
     * Tag used for the error dialogs raised from the listener callbacks and for the log line
     * written when the appointment fails to load.
     */
    static final String TAG = RescheduleAppointmentActivity.class.getSimpleName();

    /**
     * Dialog id that onCreateDialog answers with a date picker; every other id is passed on to the
     * base class.
     */
    private static final int DATE_DIALOG_ID = 0;
    /**
     * Medium date style, used to build mDobFormatter for birth dates in the patient rows and on
     * the family member dialog's date button.
     */
    private static final int DOB_FORMAT = DateFormat.MEDIUM;
    /**
     * Pattern with the full weekday name, short month name, day without padding and four-digit
     * year; it formats the schedule group headers and the date on the confirmation step.
     */
    public static final DateFormat DATE_FORMAT = new SimpleDateFormat("EEEE, MMM d, yyyy");
    /**
     * Pattern with the hour without padding, minutes and an AM/PM marker; it formats each slot row
     * in the schedule list and the time on the confirmation step.
     */
    public static final DateFormat TIME_FORMAT = new SimpleDateFormat("h:mm a");

    // Session data elements
    Appointment oAppointment;
    /**
     * Position of the chosen reason within the status-filtered list that showReasonDialog builds,
     * not within the book's full reason list; it preselects that row the next time the dialog
     * opens.
     */
    int mReasonIndex;
    /**
     * Position of the chosen carrier in mPaymentMethodListAdapter, where self pay sits at 0 when
     * present. It preselects the carrier dialog row, and showPaymentTypeDialog reads the carrier
     * at this position to build its plan list.
     */
    int mPaymentMethodIndex;
    /**
     * Position of the chosen plan in the list built by showPaymentTypeDialog, which has no
     * self-pay entry, so counting starts at 0.
     */
    int mPaymentTypeIndex;
    /**
     * Holds "new" or "existing" and is null until populateAppointmentDetails,
     * loadAppointmentSchedule or the status dialog sets it; the reason dialog and the details-step
     * Next check both require it.
     */
    String mPatientStatus;
    /**
     * The step methods show children 0 to 3 (details, schedule, patient, confirm), and the code
     * tests which step is current by the shown child's view id.
     */
    ViewFlipper mFlipper;
    DateFormat mDobFormatter = DateFormat.getDateInstance(DOB_FORMAT);
    /**
     * The single open family member dialog; showFamilyMemberDialog dismisses any earlier one
     * before replacing it, and onFamilyMemberCreated dismisses it after a successful save.
     */
    Dialog mNewFamilyMemberDialog;
    ListAdapter mPaymentMethodListAdapter;
    ListAdapter mPaymentTypeListAdapter;
    ExpandableListAdapter mScheduleListAdapter;
    /**
     * First day of the schedule window; set to now in onCreate and replaced by the date picker,
     * after which the schedule is fetched again.
     */
    Date mCurrentDate;
    /**
     * Birth date picked in the family member dialog; null means none was chosen yet, which blocks
     * the dialog's submit.
     */
    Date mPatientDateOfBirth;
    /**
     * Set to true just before a family member is saved from the dialog, so that
     * onFamilyMemberCreated moves on to the confirm step; any exception callback or a fresh
     * new-member dialog clears it.
     */
    boolean confirmAppointmentWhenUpdateComplete;
    /**
     * Id of the appointment being rescheduled, from the intent. A slot request replaces
     * mAppointment.mId with the new request's id, so confirmAppointmentRequest writes this value
     * back before calling rescheduleAppointment.
     */
    long mAppointmentId;

    private AppointmentSchedule mAppointmentSchedule;
    private ListView mPatientList;
    /**
     * Carrier and plan saved in the user's profile preferences; each stays null when no id was
     * stored, and the payment lists use them to preselect and to place the matching row.
     */
    private InsuranceCarrier mMyCarrier;
    private InsuranceCarrierPlan mMyPlan;

    /**
     * Listener that onCreateDialog gives to the DATE_DIALOG_ID picker; its body is empty, and
     * showDateSelectorDialog builds its own listener for the schedule date instead.
     */
    private DatePickerDialog.OnDateSetListener mDateSetListener = new DatePickerDialog.OnDateSetListener() {

        @Override
        public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
        }
    };

    /**
     * Listener handed to the AuthDialog that showLoginPrompt creates; only a successful login and
     * a cancel act, and cancelling ends the activity.
     */
    private AuthDialog.AuthDialogListener mAuthDialogListener = new AuthDialog.AuthDialogListener() {

        @Override
        public void onLoginAttempt(boolean successful) {
            // The dialog has signed in through AuthCore; its session is handed on as the account
            // login, with the session's cookies and CSRF token.
            if (successful) {
                // Extra headers handed to onAccountLogin; it carries the CSRF token read from
                // AuthCore.
                Map<String, String> params = new HashMap<String, String>();
                // Stays null if either parse throws; that null is still stored in mAccount and
                // passed to onAccountLogin.
                TalriliaUser account = null;
                try {
                    account = TalriliaUser.fromTalriliaUserSession(AuthCore.getInstance().getSession());
                    params.put("X-CSRF-Token", AuthCore.getInstance().getToken());
                } catch (JSONException e) {
                    e.printStackTrace();
                } catch (ParseException e) {
                    e.printStackTrace();
                }
                mAccount = account;
                onAccountLogin(account, params, NetworkSession.getInstance().getCookieStore());
            }
        }

        @Override
        public void onRegisterAttempt(boolean successful) {
        }

        @Override
        public void onPasswordResetAttempt(boolean successful) {
        }

        @Override
        public void onCancel() {
            finish();
        }

    };

    /**
     * Shows the loading dialog, records the cancel step for analytics and asks the helper to
     * cancel with the given reason text; the helper reports back through this activity's listener
     * callbacks.
     */
    final void cancelAppointmentRequest(Appointment appointment, String cancellationReason) {
        showLoadingDialog();
        // Initial Booking/Request GA 
        captureData(appointment, "step_4_cancel");

        mAppointmentHelper.cancelAppointmentRequest(appointment, cancellationReason,
                RescheduleAppointmentActivity.this);
    }

    /**
     * Chooses the analytics action with the same rule as getLoginSource: "appointment_request"
     * only when the appointment is neither confirmed nor from a booking-enabled book, otherwise
     * "appointment_booking". The first value is required; a second one is passed on as well, and
     * any values after the second are not sent.
     */
    private void captureData(Appointment appointment, String... values) {
        String action = (!appointment.mIsConfirmed && !appointment.mBook.mIsBookingEnabled) ?
                "appointment_request" : "appointment_booking";

        if (values.length > 1) {
            captureData(action, appointment.mBook.mId, values[0], values[1]);
        } else {
            captureData(action, appointment.mBook.mId, values[0]);
        }
    }

    /**
     * Confirms the currently selected appointment request.
     */
    private void confirmAppointmentRequest(Appointment appointment) {
        // Records the family-member submit and the confirm step, restores the original appointment
        // id, then asks the helper to reschedule; the loading dialog stays up until a listener
        // callback hides it.
        showLoadingDialog();
        // Initial Booking/Request GA  
        captureData(appointment, "step_3_family_member_submit", "status=success");

        // Initial Booking/Request GA 
        captureData(appointment, "step_4_confirm");

        // mId holds the id of the slot request at this point, set by onAppointmentRequestSuccess,
        // so the reschedule would otherwise target the request instead of the original
        // appointment.
        appointment.mId = mAppointmentId;

        mAppointmentHelper.rescheduleAppointment(appointment, RescheduleAppointmentActivity.this);
    }

    /**
     * This call back is made when an account log out event occurs.
     * 
     * @param account the account that logged out.
     */
    @Override
    public void onAccountLogout(TalriliaUser account) {
        // The base class handles the account change first; this override only decides what the
        // screen does next.
        super.onAccountLogout(account);
        // On the confirm step the screen closes; on any other step the family member list is
        // emptied and a login prompt is shown.
        if (mFlipper.getCurrentView().getId() == R.id.appointment_confirm) {
            finish();
        } else {
            mPatientList.setAdapter(null);
            mPatientList.setOnItemClickListener(null);

            showLoginPrompt();

            // The added cancel listener makes backing out of the new login prompt close the screen
            // as well.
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
     * Hands the current appointment to the helper to add to a calendar, turning the
     * missing-service and no-calendar exceptions into error dialogs.
     */
    public void onAddToCalendarClick(View v) {
        try {
            Appointment appointment = mAppointment;
            mAppointmentHelper.addAppointmentToCalendar(appointment,
                    "appointment_booking");
        } catch (NoCalendarServiceException e) {
            showErrorDialog(getString(R.string.error_no_calendar_service));
        } catch (NoCalendarsAvailableException e) {
            showErrorDialog(getString(R.string.error_no_calendars_available));
        }
    }

    @Override
    protected String getLoginSource() {
        // "appointment_request" only when the appointment is unconfirmed and its book has booking
        // disabled; for example, a confirmed appointment yields "appointment_booking" whatever the
        // book's flag.
        return (!mAppointment.mIsConfirmed && !mAppointment.mBook.mIsBookingEnabled) ?
                "appointment_request" : "appointment_booking";
    }

    /**
     * Builds the schedule query from mAppointment's carrier, plan and new-patient flag, using 0
     * for a missing carrier or plan, and takes the reason id from the argument. For example, a new
     * patient with carrier id 12 and no plan queries carrier 12, plan 0 and status "new". The
     * result arrives in onAppointmentScheduleLoaded.
     */
    final void loadAppointmentSchedule(Appointment appointment) {

        long providerId = 0;
        long paymentMethodId = 0;

        if ((null != mAppointment.mPaymentCarrier)) {
            providerId = mAppointment.mPaymentCarrier.getId();
        }

        if (null != mAppointment.mPaymentType) {
            paymentMethodId = mAppointment.mPaymentType.getId();
        }

        Log.d("paymentcarrier ", String.valueOf(providerId));

        Log.d("paymentmethod ", String.valueOf(paymentMethodId));

        // The status is reset here from the appointment's flag, which the status dialog also sets,
        // so both stay in step.
        if (mAppointment.mIsNewPatient) {
            mPatientStatus = "new";
        } else {
            mPatientStatus = "existing";
        }

        // The window is seven days from mCurrentDate; onAppointmentScheduleLoaded builds its
        // empty-schedule message for the same seven days, so both places must change together.
        mAppointmentHelper.getAppointmentSchedule(mAppointment.mBook, this, mCurrentDate, 7,
                appointment.mReason.mId, mPatientStatus, providerId, paymentMethodId);
    }

    /**
     * This call back is made when login of an account is successful.
     * 
     * @param account the account that logged in
     */
    @Override
    public void onAccountLogin(TalriliaUser account, Map<String, String> params, CookieStore cookieStore) {
        // After the base class stores the login, the family members are fetched again so the
        // patient step can list them.
        super.onAccountLogin(account, params, cookieStore);
        populateFamilyMemberList();
    }

    /**
     * This call back is made when login of an account is successful.
     * 
     * @param account the account that logged in
     */
    @Override
    public void onAccountLogin(TalriliaUser account, Map<String, String> params, CookieStore cookieStore, String errorMessage) {
        // Runs the same login steps as the other overload.
        super.onAccountLogin(account, params, cookieStore);
        populateFamilyMemberList();
    }

    /**
     * Updates the details fields with the appointment book associated with the appointment.
     * @param book
     */
    @Override
    public void onAppointmentBookLoaded(AppointmentBook book) {
        // The fetched book replaces the appointment's book. Payment options are built first
        // because they may preselect the profile carrier and plan, which the visibility, Next and
        // schedule steps below then read.
        hideLoadingDialog();
        mAppointment.mBook = book;

        setPaymentMethodOptions(mAppointment.mBook);
        // The member id row is shown only when the book asks for a member id.
        findViewById(R.id.member_id_container).setVisibility(book.mRequestMemberId ? View.VISIBLE
                : View.GONE);
        setPaymentMethodsVisibility();
        showProviderCard(mAppointment.mBook.mProviderCardView);

        // Next is re-evaluated because the full book supplies the insurance-required flag that the
        // details check reads.
        setNextButtonState();
        // The screen opens on the schedule step, so the slots for the loaded book are fetched now.
        loadAppointmentSchedule(mAppointment);
    }

    /**
     * Builds a fresh row for every position without reusing convertView; each row shows the
     * reason's name.
     */
    private ArrayAdapter<AppointmentReason> getReasonAdapter(
            List<AppointmentReason> reasonsByStatus) {
        return new ArrayAdapter<AppointmentReason>(this, R.layout.custom_single_choice_list,
                reasonsByStatus) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {

                LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                View row = inflater.inflate(R.layout.custom_single_choice_list, null, false);

                AppointmentReason reason = getItem(position);

                // A clickable row would take the tap itself, so it is made non-clickable to let
                // the dialog's single-choice handling receive it.
                row.setClickable(false);
                CheckedTextView text = (CheckedTextView) row.findViewById(android.R.id.text1);
                text.setText(reason.mName);

                return row;
            }

        };

    }

    @Override
    public Dialog onCreateDialog(int id) {
        // The date picker opens on today's date; each call reads the clock again.
        Calendar c = Calendar.getInstance();
        int year = c.get(Calendar.YEAR);
        int month = c.get(Calendar.MONTH);
        int day = c.get(Calendar.DAY_OF_MONTH);
        Dialog result = null;

        switch (id) {
            case DATE_DIALOG_ID:
                result = new DatePickerDialog(this, mDateSetListener, year, month, day);
                break;
            default:
                result = super.onCreateDialog(id);
        }
        return result;
    }

    /**
     * This call back is made when we have received successful confirmation from the appointment
     * API for our confirm appointment request.
     * @param appointment the completed appointment
     */
    @Override
    public void onAppointmentConfirmSuccess(Appointment appointment) {
        // Initial Booking/Request GA 
        captureData(appointment, "step_4_done");

        // Puts the confirm step into its finished state: Back and Confirm are hidden and Cancel is
        // shown. setNextButtonState checks Cancel's visibility to keep Confirm hidden from then
        // on.
        hideLoadingDialog();
        findViewById(R.id.back_button).setVisibility(View.GONE);
        findViewById(R.id.confirm_appointment_button).setVisibility(View.GONE);
        findViewById(R.id.cancel_appointment_button).setVisibility(View.VISIBLE);
        // Add to Calendar appears only when a calendar is available and the book allows booking or
        // the returned appointment is confirmed.
        if (mAppointmentHelper.isACalendarAvailable()
                && (appointment.mBook.mIsBookingEnabled || appointment.isConfirmed())) {
            findViewById(R.id.add_to_calendar_button).setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.add_to_calendar_button).setVisibility(View.GONE);
        }

        // The heading reads the booking flag from mAppointment's book, not from the appointment
        // passed to this callback.
        if (mAppointment.mBook.mIsBookingEnabled) {
            ((TextView) findViewById(R.id.appointment_title))
                    .setText(R.string.appointment_book_details_label);
            ((TextView) findViewById(R.id.appointment_subtitle))
                    .setText(R.string.appointment_book_details_subtitle);
        } else {
            ((TextView) findViewById(R.id.appointment_title))
                    .setText(R.string.appointment_request_details_label);
            ((TextView) findViewById(R.id.appointment_subtitle))
                    .setText(R.string.appointment_request_details_subtitle);
        }

        showAppointmentConfirmationSuccessDialog();

    }

    /**
     * This call back is made when an exception occurs during appointment API communication, such as
     * when a session expires and an account login is needed.
     * 
     * @param exception the exception
     */
    @Override
    public void onAppointmentEventException(Exception exception) {

        // The pending-confirm flag is cleared so that a later family member save does not jump to
        // the confirm step.
        confirmAppointmentWhenUpdateComplete = false;
        hideLoadingDialog();
        String message = exception.getMessage();

        // A failed family member save keeps the user on the screen with a plain error dialog so
        // they can retry; every other failure goes to showErrorDialogAndFinish.
        if (exception instanceof FamilyMemberException) {

            // family member creation failed GA  
            captureData("family", mAccount.mFamily.mId,
                    "create_family_member", "status=fail");

            exception.printStackTrace();
            showErrorDialog(TAG, message);

        } else {
            showErrorDialogAndFinish(TAG, message);
        }
    }

    /**
     * This call back is made when we have received successful confirmation from the appointment
     * API for our request for an appointment.
     * @param appointment the appointment generated from the request
     */
    @Override
    public void onAppointmentRequestSuccess(Appointment appointment) {

        // Initial Booking/Request GA 
        captureData(appointment, "step_2_time_submit", "status=success");

        // The new request's id is stored in mAppointment.mId; onConfirmClick shows the summary
        // only once this id is non-zero.
        hideLoadingDialog();
        mAppointment.mId = appointment.mId;
        setNextButtonState();

        // If the user reached the confirm step before this response arrived, the summary is filled
        // in now.
        if (mFlipper.getCurrentView().getId() == R.id.appointment_confirm) {
            showAppointment(mAppointment);
        }

    }

    /**
     * This call back is made when we have received an appointment schedule from the appointment API
     * 
     * @param schedule the requested schedule
     */
    @Override
    public void onAppointmentScheduleLoaded(AppointmentSchedule schedule) {

        // A new adapter is built on every load, because ScheduleListAdapter keeps no data
        // observers and cannot report changes.
        hideLoadingDialog();
        this.mAppointmentSchedule = schedule;
        this.mScheduleListAdapter = new ScheduleListAdapter(this, mAppointmentSchedule);
        final ExpandableListView scheduleList = (ExpandableListView) findViewById(R.id.appointment_schedule_list);

        // An empty schedule shows a message in place of the list, and the list is still given the
        // empty adapter.
        if (mScheduleListAdapter.getGroupCount() == 0) {
            TextView text = (TextView) findViewById(R.id.appointment_no_appointments_in_schedule_label);
            text.setVisibility(View.VISIBLE);
            // Index 7 of the numbers array and the plural for 7 match the seven-day window
            // requested in loadAppointmentSchedule.
            String numberString = getResources().getStringArray(R.array.numbers)[7];
            String daysString = getResources().getQuantityString(R.plurals.days, 7);
            text.setText(getString(R.string.appointment_no_appointments_in_schedule_format,
                    numberString, daysString));
        } else {
            findViewById(R.id.appointment_no_appointments_in_schedule_label).setVisibility(
                    View.GONE);
        }

        // The listeners are registered again on each load and capture the current adapter through
        // mScheduleListAdapter.
        scheduleList.setAdapter(mScheduleListAdapter);
        scheduleList.invalidateViews();
        scheduleList.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {

            public boolean onChildClick(ExpandableListView parent, View v, int groupPosition,
                    int childPosition, long id) {

                // The packed group and child position is converted to a flat list position so the
                // tapped slot row is marked as checked.
                parent.setItemChecked(parent.getFlatListPosition(
                        ExpandableListView.getPackedPositionForChild(groupPosition, childPosition)),
                        true);
                AppointmentSlot slot = (AppointmentSlot) mScheduleListAdapter.getChild(groupPosition,
                        childPosition);
                // Each tap sends a request right away through setAppointmentSlot, so choosing a
                // second slot sends a second request.
                setAppointmentSlot(slot);
                return true;
            }
        });
        scheduleList.setOnGroupExpandListener(new ExpandableListView.OnGroupExpandListener() {

            @Override
            public void onGroupExpand(int groupPosition) {
                // Opening a group collapses only the group just above it. For example, with day 0
                // open, opening day 2 leaves day 0 open, while opening day 1 closes it.
                if (groupPosition != 0) {
                    scheduleList.collapseGroup(groupPosition - 1);
                }
            }
        });
    }

    @Override
    public void onAppointmentUpdateSuccess(Appointment appointment, int updateType) {
        // The loading dialog is hidden for every update type, but only type 1 shows the cancel
        // success dialog.
        hideLoadingDialog();

        // update type 1 is a cancellation
        if (updateType == 1) {
            showCancelSuccessDialog();
        }

    }

    private void showCancelSuccessDialog() {
        showSimpleMessageDialog(R.string.appointment_calcel_success_dialog_title,
                R.string.appointment_calcel_success_dialog_message, true);
    }

    /**
     * This call back is made when an account is logged out due to an auto-logout timeout
     * 
     * @param account the account that logged out
     */
    @Override
    public void onAutoAccountLogout(TalriliaUser account) {
        // The patient step falls back to the schedule step, and the confirm step marks the screen
        // to close once the logout message is dismissed; other steps stay where they are.
        super.onAutoAccountLogout(account);
        boolean finish = false;

        if (mFlipper.getCurrentView().getId() == R.id.appointment_patient) {
            onScheduleClick(null);
        } else if (mFlipper.getCurrentView().getId() == R.id.appointment_confirm) {
            finish = true;
        }

        // The family list is emptied so another account's members cannot be picked until the next
        // login reloads them.
        mPatientList.setAdapter(null);
        mPatientList.setOnItemClickListener(null);

        showSimpleMessageDialog(R.string.logout, R.string.auto_logout_message, finish);
    }

    /**
     * Goes back to the previous step
     * 
     * @param view ignored
     */
    public void onBackClick(final View view) {
        // Each step goes back one: schedule to details, patient to schedule, and confirm to
        // patient. The details step has no case, so Back does nothing there.
        switch (mFlipper.getCurrentView().getId()) {
            case R.id.appointment_schedule:
                onDetailsClick(null);

                break;
            case R.id.appointment_patient:
                onScheduleClick(view);

                break;
            case R.id.appointment_confirm:
                onFamilyMemberClick(view);

                break;
        }
    }

    /**
     * Cancels the selected appointment.
     * 
     * @param view ignored
     */
    public void onCancelAppointmentRequestClick(final View view) {
        // The cancel first asks for a yes or no; only yes goes on to the reason dialog.
        showCancelAppointmentDialog();
    }

    /**
     * Handles clicks on the "Confirm" button.
     * 
     * @param view ignored
     */
    public void onConfirmClick(final View view) {
        // Shows step 4; the summary is filled only when a request id exists, that is, after
        // onAppointmentRequestSuccess.
        resetStepButtons();
        TextView button = (TextView) findViewById(R.id.appointment_confirm_button);
        button.setSelected(true);
        mFlipper.setDisplayedChild(3);
        setNextButtonState();

        if ((mAppointment != null) && (mAppointment.mId != 0)) {
            showAppointment(mAppointment);
        }
    }

    /**
     * Confirms the currently selected appointment.
     * 
     * @param view ignored
     */
    public void onConfirmAppointmentRequestClick(final View view) {
        // The analytics event is keyed by the original appointment id from the intent, not by the
        // request id.
        AnalyticsService.trackAppointmentRescheduleSubmitted(this, String.valueOf(mAppointmentId));

        confirmAppointmentRequest(mAppointment);
    }

    /**
     * This call back is made when the activity is created for the first time.
     * 
     * @param savedInstanceState saved state
     */
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        super.eclairCheck(this);
        setContentView(R.layout.appointment);
        mFlipper = (ViewFlipper) findViewById(R.id.appointment_flipper);
        mFlipper.setInAnimation(this, R.anim.slide_left);
        mFlipper.setOutAnimation(this, R.anim.slide_right);
        // The patient list lives inside the flipper's patient step, so it is looked up through the
        // flipper.
        mPatientList = (ListView) mFlipper.findViewById(R.id.patient_list);

        // The payment button stays unclickable until setPaymentMethodOptions finds the profile
        // carrier among the book's carriers; onPaymentTypeClick ignores taps from a view that is
        // not clickable.
        findViewById(R.id.payment_button).setClickable(false);
        mCurrentDate = new Date();
        mAccount = mAppointmentHelper.getCurrentAccount();

        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        // A stored value of -1 means no carrier was saved, and mMyCarrier then stays null.
        long myCarrierId = preferences.getLong("insurance_carrier_id", -1);
        mMyCarrier = null;
        if (myCarrierId != -1) {
            mMyCarrier = sDbHelper.getInsuranceCarrier(myCarrierId);
        }

        long myPlanId = preferences.getLong("insurance_carrier_plan_id", -1);
        mMyPlan = null;
        if (myPlanId != -1) {
            mMyPlan = sDbHelper.getInsuranceCarrierPlan(myPlanId);
        }

        // A missing extras bundle is replaced by an empty one, so both id lookups fall back to 0.
        Bundle extras = getIntent().getExtras();
        if (extras == null) {
            extras = new Bundle();
        }

        long bookId = extras.getLong("appointment_book_id", 0);

        mAppointmentId = extras.getLong(NonDbConstants.extra.APPOINTMENT_ID, 0);

        // The book id serves only as this presence check; the book actually used comes from the
        // loaded appointment.
        if (bookId == 0) {
            Toast.makeText(this, R.string.error_missing_appointment_book_id, Toast.LENGTH_LONG)
                    .show();
            finish();
        } else {
            // The loading dialog is shown only on API level 8 or later; the callbacks below hide
            // it either way.
            if (mCurrentApiVersion >= 8) {
                showLoadingDialog();
            }
            Log.d("oncreateid", String.valueOf(mAppointmentId));

            // The appointment is fetched asynchronously; the step shown below is set before any of
            // these callbacks run.
            mAppointmentHelper.getAppointment(mAccount, mAppointmentId,
                    new SimpleAppointmentListener() {

                        public void onAccountLoginRequired(String errorMessage) {
                            hideLoadingDialog();
                            finish();
                        }

                        @Override
                        public void onAppointmentLoaded(Appointment oldappointment) {
                            hideLoadingDialog();
                            // The loaded appointment becomes the shared mAppointment that every
                            // step reads and edits.
                            mAppointment = oldappointment;
                            populateAppointmentDetails();
                            // Only a non-zero id starts the insurance reload, which leads through
                            // onInsuranceCarriersAndPlansLoaded to the book fetch and then the
                            // schedule.
                            if (mAppointment.mId != 0) {
                                loadInsuranceUpdates(mAppointment.mBook.mId);
                            }
                        }

                        @Override
                        public void onAppointmentEventException(Exception exception) {
                            // The error message is shown in a dialog while the activity finishes.
                            Log.e(TAG, "Error getting appointment: " + exception.getMessage());
                            hideLoadingDialog();
                            AlertDialog.Builder builder = new AlertDialog.Builder(
                                    RescheduleAppointmentActivity.this);
                            builder.setMessage(exception.getMessage());
                            builder.create().show();
                            finish();
                        }

                    }, sDbHelper);

            // The screen opens on the schedule step, before the appointment has arrived.
            onScheduleClick(null);
        }

    }

    /**
     * Copies the loaded appointment into the detail step's views. Status index 0 means new and 1
     * means existing, the same order showStatusDialog uses.
     */
    final void populateAppointmentDetails() {
        setAppointmentReason(mAppointment.mReason);

        String statusValue;

        if (mAppointment.mIsNewPatient) {
            mPatientStatus = "new";
            statusValue = getResources().getStringArray(R.array.appointment_status_items)[0];
        } else {
            mPatientStatus = "existing";
            statusValue = getResources().getStringArray(R.array.appointment_status_items)[1];
        }
        setAppointmentStatus(statusValue);

        // Each optional field is copied only when set. Each setter writes the value back into
        // mAppointment, and the carrier and plan setters also refresh Next.
        if (mAppointment.mMemberId != null) {
            setMemberId(mAppointment.mMemberId);
        }

        if (mAppointment.mSubscriberRelationship != null) {
            setSubscriberRelationship(mAppointment.mSubscriberRelationship);

        }

        if (mAppointment.mPaymentCarrier != null) {
            setPaymentMethod(mAppointment.mPaymentCarrier);
        }

        if (mAppointment.mPaymentType != null) {
            setPaymentType(mAppointment.mPaymentType);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The home item carries the session id to TalriliaHealth, and the search item opens the
        // search request.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.appointment_options_menu, menu);
        MenuItem home = menu.findItem(R.id.menu_item_home);
        Intent homeIntent = new Intent(this, TalriliaHealth.class);
        homeIntent.putExtra("sessionId", mSessionId);
        home.setIntent(homeIntent);
        //Search menu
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

    public void onDateSelectClick(final View view) {
        showDateSelectorDialog();
    }

    /**
     * Each visit to the details step reloads the book's insurance data, which starts the book and
     * schedule fetches again. Back is hidden because this is the first step.
     */
    public void onDetailsClick(final View view) {
        resetStepButtons();

        loadInsuranceUpdates(mAppointment.mBook.mId);

        TextView button = (TextView) findViewById(R.id.appointment_details_button);
        button.setSelected(true);
        mFlipper.setDisplayedChild(0);
        setNextButtonState();
        findViewById(R.id.back_button).setVisibility(View.INVISIBLE);
        setPaymentMethodsVisibility();
    }

    public void onDobSelectClick(final View view) {
        showDobDialog();
    }

    /**
     * Step 3 needs an active login, so a prompt is raised unless one is already on screen.
     */
    public void onFamilyMemberClick(final View view) {
        resetStepButtons();
        TextView button = (TextView) findViewById(R.id.appointment_family_member_button);
        button.setSelected(true);
        mFlipper.setDisplayedChild(2);

        if (!mAppointmentHelper.isActiveLoginSession()) {
            if ((mLoginDialog == null) || !mLoginDialog.isShowing()) {
                showLoginPrompt();
            }
        }

        setNextButtonState();
    }

    @Override
    public void onFamilyMemberCreated(FamilyMember member) {

        // Records the save for analytics, closes the dialog, makes the new member the patient and
        // reloads the list. It then moves to the confirm step only if the save came from the
        // dialog's submit, and finally records a profile item and starts the sync service.
        captureData("family", member.mFamily.mId,
                "create_family_member", "status=success");

        hideLoadingDialog();

        if ((mNewFamilyMemberDialog != null) && mNewFamilyMemberDialog.isShowing()) {
            mNewFamilyMemberDialog.dismiss();
        }

        mAppointment.mFamilyMember = member;
        populateFamilyMemberList();
        // The flag is cleared right after use, so a later member save that did not come from the
        // dialog does not jump to the confirm step.
        if (confirmAppointmentWhenUpdateComplete) {
            onConfirmClick(null);
        }
        confirmAppointmentWhenUpdateComplete = false;
        // A "my-profile" item keyed by the new member's id is added to the local document store
        // before the sync service is started.
        DocumentDatabase documentDatabase = new DocumentDatabase(this);
        ProfileDataItem dataItem = new ProfileDataItem();
        dataItem.setItemKey("my-profile");
        documentDatabase.insertDataItem(dataItem, "my-profile",
                String.valueOf(member.mId), null);

        Intent intent = new Intent(Intent.ACTION_SYNC, null, getApplicationContext(),
                MyTalriliaDocumentService.class);
        intent.putExtra("command", 1);
        startService(intent);
    }

    @Override
    public void onFamilyMembersLoaded(PatientFamily patientFamily) {
        // Fills the patient step's list from the loaded family.
        setFamilyMemberSelector(patientFamily);
    }

    @Override
    public void onInsuranceCarriersAndPlansLoaded(List<InsuranceCarrierPlan> plans) {
        // The next link in the chain started by loadInsuranceUpdates: fetch the full book, whose
        // arrival in onAppointmentBookLoaded rebuilds the payment options.
        if (mCurrentApiVersion >= 8) {
            showLoadingDialog();
        }

        mAppointmentHelper.getAppointmentBook(mAppointment.mBook.mId, this);
    }

    public void onNextClick(final View view) {
        // From details: records the submit, fetches the schedule and moves to step 2. From
        // schedule: moves to the patient step. Other steps have no Next, since their buttons are
        // hidden.
        findViewById(R.id.back_button).setVisibility(View.VISIBLE);

        switch (mFlipper.getCurrentView().getId()) {
            case R.id.appointment_initial:
                captureData(mAppointment, "step_1_details_submit", "status=success");
                loadAppointmentSchedule(mAppointment);
                onScheduleClick(null);

                break;
            case R.id.appointment_schedule:
                onFamilyMemberClick(null);

                break;
        }
    }

    public void onNewFamilyMemberClick(final View view) {
        // Opening a blank member dialog clears the flag; only that dialog's submit sets it again.
        confirmAppointmentWhenUpdateComplete = false;
        captureData(mAppointment, "step_3_family_member_add");
        showFamilyMemberDialog(R.string.appointment_new_family_member_label,
                R.string.appointment_create_label, null);
    }

    public void onPaymentMethodClick(final View view) {
        showPaymentMethodDialog();
    }

    public void onPaymentTypeClick(final View view) {
        // A null view means a call from code and is always allowed; taps from a non-clickable
        // button are ignored.
        if ((view == null) || view.isClickable()) {
            showPaymentTypeDialog();
        }
    }

    public void onProviderAddressClick(View view) {
        // The five address lines are joined with "+" into a maps search query and opened with a
        // view intent.
        final ProviderAddress address = mAppointment.mBook.mProviderCardView.mPrimaryAddress;
        String xlatedAddress = String.format("%s+%s+%s+%s+%s", address.mLine1, address.mLine2,
                address.mLine3, address.mLine4, address.mLine5);
        String geoUrl = String.format("http://maps.google.com/?q=%s", xlatedAddress);
        Intent goToGoogleMaps = new Intent(Intent.ACTION_VIEW, Uri.parse(geoUrl));
        startActivity(goToGoogleMaps);
    }

    public void onProviderNameClick(View view) {
        Class cc = null;
        // "Physician" opens the physician screen and "MedicalFacility" the facility screen; any
        // other type does nothing. The provider id is narrowed to int for the extra.
        if (mAppointment.mBook.mAppointableType.equals("Physician")) {
            cc = PhysicianDeep.class;
        } else if (mAppointment.mBook.mAppointableType.equals("MedicalFacility")) {
            cc = FacilityDeep.class;
        }
        if (cc != null) {
            Intent intent = new Intent(this, cc);
            intent.putExtra("PROVIDER_ID", (int) mAppointment.mBook.mAppointableId);
            startActivity(intent);
        }
    }

    public void onReasonClick(final View view) {
        // The reason list comes from the book, so the dialog waits until a book is present.
        if (mAppointment.mBook != null) {
            showReasonDialog();
        }
    }

    @Override
    public void onResume() {
        // Picks an account in this order: the current login, then the first saved account, then a
        // new empty user, so mAccount is non-null after this block.
        super.onResume();
        AnalyticsService.showAppointmentRescheduleScreen(this, String.valueOf(mAppointmentId));

        mAccount = mAppointmentHelper.getCurrentAccount();

        if (mAccount == null) {
            List<TalriliaUser> accounts = mAppointmentHelper.getSavedAccounts();

            if (accounts.size() > 0) {
                mAccount = accounts.get(0);
            }

            if (mAccount == null) {
                mAccount = new TalriliaUser();
            }
        }

        // A placeholder member tied to the account's family is created so later steps always have
        // a family member object.
        if (mAppointment.mFamilyMember == null) {
            mAppointment.mFamilyMember = new FamilyMember();
            mAppointment.mFamilyMember.mFamily = mAccount.mFamily;
        }

        // With a live session, members are fetched only for a family that has a non-zero id.
        // Without one, the patient and confirm steps show the logout message and pass the finish
        // flag.
        if (mAppointmentHelper.isActiveLoginSession()) {
            if ((mAccount.mFamily != null) && (mAccount.mFamily.mId != 0)) {
                populateFamilyMemberList();
            }
        } else if (IterUtil.in(mFlipper.getCurrentView().getId(),
                (Object[]) new Integer[]{R.id.appointment_patient, R.id.appointment_confirm})) {
            showSimpleMessageDialog(R.string.logout, R.string.auto_logout_message, true);
        }

        setNextButtonState();
    }

    public void onScheduleClick(final View view) {
        // Moves to step 2 with Back shown; the slot chosen earlier, if any, decides whether Next
        // is enabled.
        resetStepButtons();
        findViewById(R.id.back_button).setVisibility(View.VISIBLE);

        TextView button = (TextView) findViewById(R.id.appointment_datetime_button);
        button.setSelected(true);
        mFlipper.setDisplayedChild(1);
        setNextButtonState();
    }

    public void onStatusClick(final View view) {
        showStatusDialog();
    }

    /**
     * Handles the selection of a subscribers relationship for insurance info
     * 
     * @param view ignored
     */
    public void onRelationshipClick(final View view) {
        showRelationshipDialog();
    }

    /**
     * Handles the selection of a member ID for insurance info
     * 
     * @param view ignored
     */
    public void onMemberIdClick(final View view) {
        showMemberIdDialog();
    }

    private void populateFamilyMemberList() {
        // The result arrives asynchronously in onFamilyMembersLoaded.
        mAppointmentHelper.getFamilyMembers(mAccount, this, sDbHelper);
    }

    /**
     * Clears all four step highlights so that only the button selected afterwards shows as
     * current.
     */
    private void resetStepButtons() {
        TextView detailsButton = (TextView) findViewById(R.id.appointment_details_button);
        detailsButton.setSelected(false);

        TextView scheduleButton = (TextView) findViewById(R.id.appointment_datetime_button);
        scheduleButton.setSelected(false);

        TextView familyMemberButton = (TextView) findViewById(R.id.appointment_family_member_button);
        familyMemberButton.setSelected(false);

        TextView confirmButton = (TextView) findViewById(R.id.appointment_confirm_button);
        confirmButton.setSelected(false);
    }

    /**
     * A null reason shows the placeholder prompt and stores null, which keeps Next disabled on the
     * details step.
     */
    protected void setAppointmentReason(AppointmentReason reason) {

        String display = (reason == null) ? getString(R.string.appointment_reason_description)
                : reason.mName;

        final TextView descriptionField = (TextView) findViewById(R.id.appointment_reason_description);
        descriptionField.setText(display);
        mAppointment.mReason = reason;
        setNextButtonState();
    }

    /**
     * The type follows the book's booking flag, and the request goes out at once;
     * onAppointmentRequestSuccess or an exception callback hides the loading dialog.
     */
    final void setAppointmentSlot(AppointmentSlot slot) {
        mAppointment.mSlot = slot;

        if (mAppointment.mBook.mIsBookingEnabled) {
            mAppointment.mType = "booking";
        } else {
            mAppointment.mType = "request";
        }

        showLoadingDialog();
        mAppointmentHelper.requestAppointment(mAppointment, this, sDbHelper);
    }

    protected void setSubscriberRelationship(String relationship) {
        final TextView relationDescription = (TextView) findViewById(R.id.subscriberRelationDescription);
        relationDescription.setText(relationship);
        mAppointment.mSubscriberRelationship = relationship;
    }

    protected void setMemberId(String memberId) {
        final TextView memberIdDescription = (TextView) findViewById(R.id.memberIdDescription);
        memberIdDescription.setText(memberId);
        mAppointment.mMemberId = memberId;

    }

    /**
     * Changes only the label; callers set mPatientStatus and the new-patient flag themselves.
     */
    protected void setAppointmentStatus(String statusValue) {

        final TextView statusDescription = (TextView) findViewById(R.id.appointment_status_description);
        statusDescription.setText(statusValue);
    }

    /**
     * Each row shows the member's first and last name, and a formatted birth date or no date line
     * when there is none. Tapping a member selects them and submits the reschedule at once, with
     * no separate confirm tap.
     */
    private void setFamilyMemberSelector(PatientFamily family) {
        final ArrayAdapter<FamilyMember> spinnerArrayAdapter = new ArrayAdapter<FamilyMember>(this, 0,
                family.mMembers) {

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                FamilyMember patient = getItem(position);
                LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                View row = inflater.inflate(R.layout.appointment_patient_list, null, false);
                TextView name = (TextView) row.findViewById(R.id.name);
                String patientName = String.format("%s %s", patient.mFirstName, patient.mLastName);
                name.setText(patientName);

                if (patient.mDateOfBirth != null) {
                    TextView dob = (TextView) row.findViewById(R.id.date_of_birth);
                    dob.setText(mDobFormatter.format(patient.mDateOfBirth));
                } else {
                    row.findViewById(R.id.date_of_birth).setVisibility(View.GONE);
                }

                return row;
            }
        };

        mPatientList.setAdapter(spinnerArrayAdapter);
        mPatientList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                FamilyMember patient = spinnerArrayAdapter.getItem(position);
                mAppointment.mFamilyMember = patient;
                onConfirmAppointmentRequestClick(null);
            }

        });
    }

    /**
     * Details: Next needs a reason and a status, and when the book requires insurance also a plan
     * with a non-zero id; for example, insurance required, reason and status set but plan id 0
     * means disabled. Schedule: needs a slot. Patient: both buttons hidden. Confirm: Next hidden,
     * and Confirm shown until the Cancel button has been made visible.
     */
    final void setNextButtonState() {
        boolean isEnabled = true;

        switch (mFlipper.getCurrentView().getId()) {
            case R.id.appointment_initial:
                if (mAppointment.mReason == null || mPatientStatus == null
                        || (((mAppointment.mPaymentType == null) || (mAppointment.mPaymentType
                                .getId() == 0)) && mAppointment.mBook.mInsuranceRequired)) {
                    isEnabled = false;
                }

                findViewById(R.id.next_button).setVisibility(View.VISIBLE);
                findViewById(R.id.confirm_appointment_button).setVisibility(View.GONE);

                break;
            case R.id.appointment_schedule:
                if (mAppointment.mSlot == null) {
                    isEnabled = false;
                }

                findViewById(R.id.next_button).setVisibility(View.VISIBLE);
                findViewById(R.id.confirm_appointment_button).setVisibility(View.GONE);

                break;
            case R.id.appointment_patient:
                findViewById(R.id.next_button).setVisibility(View.GONE);
                findViewById(R.id.confirm_appointment_button).setVisibility(View.GONE);
                break;
            case R.id.appointment_confirm:
                findViewById(R.id.next_button).setVisibility(View.GONE);

                if (findViewById(R.id.cancel_appointment_button).getVisibility() != View.VISIBLE) {
                    findViewById(R.id.confirm_appointment_button).setVisibility(View.VISIBLE);
                    isEnabled = false;
                } else {
                    findViewById(R.id.confirm_appointment_button).setVisibility(View.GONE);
                    isEnabled = false;
                }

                break;
        }

        // The enabled state is applied even when the button was just hidden.
        findViewById(R.id.next_button).setEnabled(isEnabled);
    }

    protected void setPaymentMethod(InsuranceCarrier description) {
        final TextView methodDescription = (TextView) findViewById(R.id.appointment_method_description);
        methodDescription.setText(description.getName());
        mAppointment.mPaymentCarrier = description;
        setNextButtonState();
    }

    /**
     * Lists carriers in this order: self pay first if present, then the book's own carriers, then
     * the rest of the carriers for the book's specialty. Each group is sorted by name ignoring
     * case. It also preselects the profile carrier and plan and sets mPaymentMethodIndex to match.
     */
    private void setPaymentMethodOptions(final AppointmentBook book) {
        List<InsuranceCarrierPlan> bookPlans = book.mInsuranceCarrierPlans;
        final Set<InsuranceCarrier> bookInsuranceCarriers = new HashSet<InsuranceCarrier>();
        InsuranceCarrier selfPay = null;

        // carrier 55 is self pay
        for (InsuranceCarrierPlan plan : bookPlans) {
            // Plans under carrier 55 are kept apart as self pay; every other plan adds its carrier
            // to the book's set.
            if (plan.getCarrierId() != 55L) {
                InsuranceCarrier carrier = sDbHelper.getInsuranceCarrier(plan.getCarrierId());

                // Carriers the local database does not return are left out.
                if (carrier != null) {
                    bookInsuranceCarriers.add(carrier);
                }
            } else {
                selfPay = sDbHelper.getInsuranceCarrier(plan.getCarrierId());
            }
        }

        // The specialty carriers are merged in only after the profile search, so that search
        // counts the book's carriers alone.
        List<InsuranceCarrier> targetCarriers = sDbHelper.getInsuranceCarriersBySpecialty(book.mSpecialtyType);
        SortedSet<InsuranceCarrier> insuranceCarriers = new TreeSet<InsuranceCarrier>(new Comparator<InsuranceCarrier>() {
            public int compare(InsuranceCarrier first, InsuranceCarrier last) {
                int result = 0;

                if ((first != null) && (last != null)) {
                    // Equal carriers compare as 0, so the sorted set keeps each carrier once even
                    // when it comes from both the book and the specialty.
                    if (first.equals(last)) {
                        result = 0;
                    } else {
                        // carriers of the book come before the others
                        boolean firstInBook = bookInsuranceCarriers.contains(first);
                        // Book carriers sort before all others; within the same group, carriers
                        // are ordered by name ignoring case, so two distinct carriers whose names
                        // match that way count as one and the later one is dropped.
                        boolean lastInBook = bookInsuranceCarriers.contains(last);

                        if (firstInBook != lastInBook) {
                            result = firstInBook ? -1 : 1;
                        } else {
                            result = first.getName().compareToIgnoreCase(last.getName());
                        }
                    }
                } else if (first == null) {
                    // Nulls sort first.
                    result = -1;
                } else {
                    result = 1;
                }

                return result;
            }
        });

        // At this point the set holds only the book's carriers.
        insuranceCarriers.addAll(bookInsuranceCarriers);

        // check if a my profile insurance carrier is in the returned carriers
        if (mMyCarrier != null) {
            // The count starts at 1 because self pay will be inserted at index 0; the stored index
            // is set again below from the final list.
            int i = 1; // considering self pay at position 0, start at index 1

            // For example, with book carriers Alpha and Beta and a profile carrier of Beta, i ends
            // at 2, since self pay takes 0 and Alpha 1. Carriers outside the book sort after all
            // book carriers, so this position stays valid after the merge below.
            for (InsuranceCarrier ic : insuranceCarriers) {
                if (mMyCarrier.equals(ic)) {
                    mPaymentMethodIndex = i;

                    // The profile carrier is applied only when no carrier has been chosen yet.
                    if ((mAppointment.mPaymentCarrier == null) || (mAppointment.mPaymentCarrier.getId() == 0)) {
                        setPaymentMethod(mMyCarrier);
                    }

                    // The payment button becomes clickable only here, when the profile carrier is
                    // one the book accepts.
                    findViewById(R.id.payment_button).setClickable(true);

                    break;
                } else {
                    ++i;
                }
            }
        }

        // add the carriers for the book's specialty
        insuranceCarriers.addAll(targetCarriers);
        // A specialty carrier that the book also lists stays in the book group, because the
        // comparator reads membership in the book set.
        List<InsuranceCarrier> sortInsuranceCarriers = new ArrayList<InsuranceCarrier>(
                insuranceCarriers); // self pay goes first in the list
        // Self pay is placed at 0 only when the book has a carrier-55 plan and the database
        // returned that carrier.
        if (selfPay != null) {
            sortInsuranceCarriers.add(0, selfPay);
        }
        // The index is taken again from the final list; for example, with no self pay, Beta from
        // the example above moves from 2 to 1.
        if (bookInsuranceCarriers.contains(mMyCarrier)) mPaymentMethodIndex = sortInsuranceCarriers.indexOf(mMyCarrier);
        // A carrier already on the appointment takes priority over the profile carrier for the
        // preselected row.
        if ((mAppointment.mPaymentCarrier != null)
                && sortInsuranceCarriers.contains(mAppointment.mPaymentCarrier)) {
            mPaymentMethodIndex = sortInsuranceCarriers.indexOf(mAppointment.mPaymentCarrier);
        }

        // preselect the plan from the user's profile if the book accepts it and no plan is chosen yet
        if ((mMyPlan != null) && mAppointment.mBook.mInsuranceCarrierPlans.contains(mMyPlan)
                && ((mAppointment.mPaymentType == null) || (mAppointment.mPaymentType.getId() == 0))) {
            setPaymentType(mMyPlan);
        }

        // Backs the carrier dialog, one row per carrier name, with every row built fresh.
        mPaymentMethodListAdapter = new ArrayAdapter<InsuranceCarrier>(this,
                R.layout.custom_single_choice_list, sortInsuranceCarriers) {
            @Override
            public boolean areAllItemsEnabled() {
                return false;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                InsuranceCarrier carrier = getItem(position);
                LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                View row = inflater
                        .inflate(R.layout.custom_single_choice_list, null, false);
                row.setClickable(false);
                CheckedTextView text = (CheckedTextView) row.findViewById(android.R.id.text1);
                text.setText(carrier.getName());

                return row;
            }
        };
    }

    /**
     * The payment section is hidden only when the book neither requires insurance nor lists any
     * plan; required books switch both labels to their required wording.
     */
    private void setPaymentMethodsVisibility() {
        if ((mAppointment != null) && (mAppointment.mBook != null)) {
            int visibility = (mAppointment.mBook.mInsuranceRequired == false)
                    && (mAppointment.mBook.mInsuranceCarrierPlans.size() == 0) ? View.GONE
                    : View.VISIBLE;
            findViewById(R.id.payment_container).setVisibility(visibility);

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

    protected void setPaymentType(InsuranceCarrierPlan description) {
        final TextView paymentDescription = (TextView) findViewById(R.id.appointment_payment_description);
        paymentDescription.setText(description.getName());
        mAppointment.mPaymentType = description;
        setNextButtonState();
    }

    @Override
    protected void showLoginPrompt() {

        // The dialog is built once and reused; later calls only show it again.
        if (mLoginDialog == null) {
            mLoginDialog = new AuthDialog(this, mAuthDialogListener,
                    AuthDialog.AuthDialogType.LOGIN_DEFAULT, R.layout.auth_dialog_default,
                    R.layout.auth_login, R.layout.auth_register,
                    R.layout.auth_reset_password, android.R.style.Theme_Black);

        }

        mLoginDialog.show();
    }

    /**
     * Fills the confirm step from the appointment, which needs a slot, a family member and a
     * reason. The payment row shows the plan if its id is above 0, otherwise the carrier if its id
     * is above 0, otherwise it is hidden; for example, plan id 0 with carrier id 12 shows the
     * carrier's name.
     */
    private void showAppointment(Appointment appointment) {
        showProviderCard(appointment.mBook.mProviderCardView);
        View view = mFlipper.getCurrentView();

        if (mAppointment.mBook.mIsBookingEnabled) {
            ((TextView) view.findViewById(R.id.appointment_title))
                    .setText(R.string.appointment_book_confirm_title);
            ((TextView) view.findViewById(R.id.appointment_subtitle))
                    .setText(R.string.appointment_book_confirm_message);
        } else {
            ((TextView) view.findViewById(R.id.appointment_title))
                    .setText(R.string.appointment_request_confirm_title);
            ((TextView) view.findViewById(R.id.appointment_subtitle))
                    .setText(R.string.appointment_request_confirm_message);
        }

        final String preVisitText = getString(R.string.appointment_details);
        TextView preVisitTextView = ((TextView) findViewById(R.id.pre_visit_text));
        // The pre-visit text is stored as HTML and rendered as styled text.
        preVisitTextView.setText(Html.fromHtml(preVisitText));

        // The date and the time both come from the slot's start.
        String dateString = DATE_FORMAT.format(appointment.mSlot.mStart);
        TextView date = (TextView) view.findViewById(R.id.date_field);
        date.setText(dateString);

        String timeString = TIME_FORMAT.format(appointment.mSlot.mStart);
        TextView time = (TextView) view.findViewById(R.id.time_field);
        time.setText(timeString);

        String patientString = String.format("%s %s", appointment.mFamilyMember.mFirstName,
                appointment.mFamilyMember.mLastName);
        TextView patient = (TextView) view.findViewById(R.id.patient_field);
        patient.setText(patientString);

        String reasonString = appointment.mReason.mName;
        TextView reason = (TextView) view.findViewById(R.id.reason_field);
        reason.setText(reasonString);

        if ((appointment.mPaymentType != null) && (appointment.mPaymentType.getId() > 0)) {
            TextView paymentType = (TextView) view.findViewById(R.id.payment_method_field);
            String paymentTypeString = appointment.mPaymentType.getName();
            paymentType.setText(paymentTypeString);

            view.findViewById(R.id.payment_method_label).setVisibility(View.VISIBLE);
            view.findViewById(R.id.payment_method_field).setVisibility(View.VISIBLE);
        } else if ((appointment.mPaymentCarrier != null) && (appointment.mPaymentCarrier.getId() > 0)) {
            TextView paymentCarrier = (TextView) view.findViewById(R.id.payment_method_field);
            String paymentCarrierString = appointment.mPaymentCarrier.getName();
            paymentCarrier.setText(paymentCarrierString);

            view.findViewById(R.id.payment_method_label).setVisibility(View.VISIBLE);
            view.findViewById(R.id.payment_method_field).setVisibility(View.VISIBLE);
        } else {
            view.findViewById(R.id.payment_method_label).setVisibility(View.GONE);
            view.findViewById(R.id.payment_method_field).setVisibility(View.GONE);
        }
    }

    final void showAppointmentCancellationInfoDialog() {

        // Initial Booking/Request GA 
        AnalyticsService.showAppointmentCancelScreen(this, Long.toString(mAppointment.mId));

        // The info dialog can't be dismissed by back or outside taps, only by its Submit and
        // Cancel buttons. Its heading follows the booking or confirmed state, while the help text
        // follows the booking flag alone.
        final Dialog dialog = new Dialog(this);
        dialog.setContentView(R.layout.appointment_cancellation_info_dialog);

        dialog.setCancelable(false);

        if (mAppointment.mBook.mIsBookingEnabled || mAppointment.isConfirmed()) {
            dialog.setTitle(R.string.appointment_book_cancelled_title);
            ((TextView) dialog.findViewById(R.id.message))
                    .setText(R.string.appointment_book_cancelled_message);

        } else {
            dialog.setTitle(R.string.appointment_request_cancelled_title);
            ((TextView) dialog.findViewById(R.id.message))
                    .setText(R.string.appointment_request_cancelled_message);
        }

        final int subTitleId;
        final int subMessageId;

        if (mAppointment.mBook.mIsBookingEnabled) {
            subTitleId = R.string.appointment_book_help_us_title;
            subMessageId = R.string.appointment_book_help_us_message;
        } else {
            subTitleId = R.string.appointment_request_help_us_title;
            subMessageId = R.string.appointment_request_help_us_message;
        }

        ((TextView) dialog.findViewById(R.id.subtitle)).setText(subTitleId);
        ((TextView) dialog.findViewById(R.id.submessage)).setText(subMessageId);
        dialog.show();

        String[] reasonsArray = getResources().getStringArray(
                R.array.appointment_cancellation_reasons);
        final ArrayAdapter<String> reasonAdapter = new ArrayAdapter<String>(this,
                android.R.layout.simple_spinner_dropdown_item, reasonsArray);
        // A button stands in for a spinner: tapping it opens a chooser and the chosen reason
        // becomes the button's text.
        final Button spinner = (Button) dialog.findViewById(R.id.cancel_reason_button);

        spinner.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Finds the button text in the reason list so the chooser opens on the current
                // choice; when nothing matches, pos ends equal to the count, a position with no
                // item.
                int pos = 0;
                if (spinner.getText() != null) {
                    while (pos < reasonAdapter.getCount()) {
                        if (spinner.getText().equals(reasonAdapter.getItem(pos))) {
                            break;
                        }
                        pos++;
                    }
                }
                AlertDialog.Builder builder = new AlertDialog.Builder(spinner.getContext());
                builder.setTitle("Select a Reason");
                builder.setSingleChoiceItems(reasonAdapter, pos,
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                spinner.setText(reasonAdapter.getItem(which));
                                dialog.dismiss();
                            }
                        });
                builder.create().show();
            }
        });

        final Button submit = (Button) dialog.findViewById(R.id.submit_button);
        final Button cancel = (Button) dialog.findViewById(R.id.cancel_button);

        submit.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                EditText comment = (EditText) dialog.findViewById(R.id.cancellation_comment_edit);
                // The reason sent is the button's text followed directly by the typed comment.
                cancelAppointmentRequest(mAppointment, spinner.getText() + comment.getText().toString());
                dialog.dismiss();
            }
        });

        cancel.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
    }

    private void showAppointmentConfirmationSuccessDialog() {
        final CharSequence dialogMessage;

        if (mAppointment.mBook.mIsBookingEnabled) {
            // The success message is rendered from HTML, worded for booking or for request by the
            // book's flag.
            dialogMessage = Html.fromHtml(getString(R.string.appointment_book_confirmation_success));
        } else {
            dialogMessage = Html
                    .fromHtml(getString(R.string.appointment_request_confirmation_success));
        }

        showSimpleMessageDialog(R.string.success, dialogMessage);
    }

    private void showCancelAppointmentDialog() {
        // Only Yes goes on to the reason dialog; No closes this dialog with no other effect.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.appointment_cancel_confirm_title);
        builder.setMessage(R.string.appointment_cancel_confirm_message);

        builder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
            public void onClick(final DialogInterface dialog, final int id) {
            }
        });

        builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
            public void onClick(final DialogInterface dialog, final int id) {
                showAppointmentCancellationInfoDialog();
            }
        });

        AlertDialog alert = builder.create();
        alert.show();
    }

    private void showDateSelectorDialog() {
        DatePickerDialog.OnDateSetListener listener = new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(final DatePicker view, final int year, final int monthOfYear,
                    final int dayOfMonth) {
                // The Date constructor counts years from 1900 and months from 0, which matches the
                // picker's zero-based month. The new date becomes the start of the window and the
                // schedule is fetched again.
                mCurrentDate = new Date(year - 1900, monthOfYear, dayOfMonth);
                loadAppointmentSchedule(mAppointment);
            }
        };
        // The picker opens on the current window start, converted back from Date fields.
        DatePickerDialog dialog = new DatePickerDialog(this, listener, mCurrentDate.getYear()
                + 1900, mCurrentDate.getMonth(), mCurrentDate.getDate());
        dialog.show();
    }

    private void showDobDialog() {
        // The picker opens on the birth date already chosen, or today when none is chosen.
        Date date = mPatientDateOfBirth == null ? new Date() : mPatientDateOfBirth;
        DatePickerDialog.OnDateSetListener listener = new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(final DatePicker dialog, final int year, final int month,
                    final int day) {
                // The chosen date is stored and written onto the open family member dialog's date
                // button, so that dialog must exist when the date is set.
                mPatientDateOfBirth = new Date(year - 1900, month, day);
                ((Button) mNewFamilyMemberDialog.findViewById(R.id.patient_dob_button))
                        .setText(mDobFormatter.format(mPatientDateOfBirth));

            }
        };
        final DatePickerDialog dobDialog = new DatePickerDialog(this, listener,
                date.getYear() + 1900, date.getMonth(), date.getDate());
        dobDialog.show();
    }

    /**
     * A null member opens a blank dialog for a new patient; a non-null member prefills it and is
     * updated in place on submit. The birth date is reset from the member before anything else.
     */
    final void showFamilyMemberDialog(int titleId, int positiveButtonLabelId, final FamilyMember member) {
        if (member == null) {
            mPatientDateOfBirth = null;
        } else {
            mPatientDateOfBirth = member.mDateOfBirth;
        }

        if (mNewFamilyMemberDialog != null) {
            mNewFamilyMemberDialog.dismiss();
            mNewFamilyMemberDialog = null;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(titleId);
        builder.setView(getLayoutInflater().inflate(R.layout.appointment_family_member_dialog,
                null, false));
        // The positive button gets a null listener here and is rewired after show, so a failed
        // check leaves the dialog open instead of closing it.
        builder.setPositiveButton(positiveButtonLabelId, null);
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(final DialogInterface dialog, final int id) {
            }
        });

        Dialog dialog = builder.create();
        dialog.show();
        dialog.findViewById(R.id.patient_dob_button).setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View clickedView) {
                onDobSelectClick(clickedView);

            }
        });

        mNewFamilyMemberDialog = dialog;
        mNewFamilyMemberDialog.show();
        ((Button) mNewFamilyMemberDialog.findViewById(android.R.id.button1))
                .setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {

                        String firstName = ((TextView) mNewFamilyMemberDialog
                                .findViewById(R.id.patient_first_name_field)).getText().toString();
                        String lastName = ((TextView) mNewFamilyMemberDialog
                                .findViewById(R.id.patient_last_name_field)).getText().toString();
                        String phone = ((TextView) mNewFamilyMemberDialog
                                .findViewById(R.id.patient_phone_field)).getText().toString();
                        String sex = ((Spinner) mNewFamilyMemberDialog
                                .findViewById(R.id.patient_sex_spinner)).getSelectedItem()
                                .toString();

                        // All five fields are required; otherwise a message is shown and the
                        // dialog stays open.
                        if ((TextUtils.isEmpty(firstName)) || (TextUtils.isEmpty(lastName))
                                || (TextUtils.isEmpty(phone)) || (TextUtils.isEmpty(sex))
                                || (mPatientDateOfBirth == null)) {
                            new AlertDialog.Builder(RescheduleAppointmentActivity.this)
                                    .setCancelable(true).setMessage(R.string.validation_required)
                                    .setNeutralButton(R.string.ok, null).create().show();
                        } else {
                            showLoadingDialog();

                            // An existing member object is edited in place; a new one is created
                            // only for the blank dialog.
                            FamilyMember familyMember = member;
                            if (familyMember == null) {
                                familyMember = new FamilyMember();
                            }

                            familyMember.mFamily = mAccount.mFamily;
                            familyMember.mFirstName = firstName;
                            familyMember.mLastName = lastName;
                            familyMember.mPhone = phone;
                            familyMember.mSex = sex;
                            familyMember.mDateOfBirth = mPatientDateOfBirth;

                            mAppointment.mFamilyMember = familyMember;

                            // normalise the phone number to (xxx) xxx-xxxx
                            phone = phone.replaceAll("\\D", "");
                            // Only the first ten digits are used. For example, "555.123.4567x9"
                            // becomes the digits "55512345679" and then "(555) 123-4567"; fewer
                            // than ten digits keep the phone exactly as typed.
                            if (phone.length() >= 10) {
                                phone = "(" + phone.substring(0, 3) + ") " + phone.substring(3, 6)
                                        + "-" + phone.substring(6, 10);
                                mAppointment.mFamilyMember.mPhone = phone;
                            }

                            // The flag is set before the save so that onFamilyMemberCreated can
                            // tell this save came from the dialog.
                            confirmAppointmentWhenUpdateComplete = true;
                            mAppointmentHelper.addFamilyMember(mAppointment.mFamilyMember,
                                    RescheduleAppointmentActivity.this, false, true);
                        }

                    }

                });

        Spinner genderSpinner = (Spinner) mNewFamilyMemberDialog
                .findViewById(R.id.patient_sex_spinner);

        // For a blank dialog every field is cleared; for an existing member only the non-null
        // fields are filled. The sex spinner uses row 1 for "Female", matched ignoring case, and
        // row 0 otherwise.
        if (member == null) {
            ((TextView) mNewFamilyMemberDialog.findViewById(R.id.patient_first_name_field))
                    .setText("");
            ((TextView) mNewFamilyMemberDialog.findViewById(R.id.patient_last_name_field))
                    .setText("");
            genderSpinner.setSelection(0);
            ((TextView) mNewFamilyMemberDialog.findViewById(R.id.patient_phone_field)).setText("");
            ((Button) mNewFamilyMemberDialog.findViewById(R.id.patient_dob_button))
                    .setText(R.string.select_date);
        } else {

            if (member.mFirstName != null) {
                ((TextView) mNewFamilyMemberDialog.findViewById(R.id.patient_first_name_field))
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
                ((Button) mNewFamilyMemberDialog.findViewById(R.id.patient_dob_button))
                        .setText(mDobFormatter.format(member.mDateOfBirth));
            }

            if ("Female".equalsIgnoreCase(member.mSex)) {

                genderSpinner.setSelection(1);
            } else {
                genderSpinner.setSelection(0);
            }
        }
    }

    /**
     * Opens on mPaymentMethodIndex; a tap stores the carrier and its position, then closes.
     */
    private void showPaymentMethodDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.appointment_method_label);
        builder.setSingleChoiceItems(mPaymentMethodListAdapter, mPaymentMethodIndex,
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        setPaymentMethod((InsuranceCarrier) mPaymentMethodListAdapter.getItem(which));
                        mPaymentMethodIndex = which;
                        dialog.dismiss();
                    }
                });
        builder.create().show();

    }

    /**
     * Reads the carrier at mPaymentMethodIndex from the carrier adapter, so
     * setPaymentMethodOptions must have run first. The plans the book accepts for that carrier
     * come first, then every plan the database has for it, and each group is sorted by name
     * ignoring case.
     */
    final void showPaymentTypeDialog() {
        InsuranceCarrier selectedCarrier = ((InsuranceCarrier) mPaymentMethodListAdapter.getItem(
                mPaymentMethodIndex));
        final List<InsuranceCarrierPlan> bookCarrierPlans = mAppointment.mBook.getPlansForCarrier(selectedCarrier);
        List<InsuranceCarrierPlan> allCarrierPlans = sDbHelper
                .getInsuranceCarrierPlans(selectedCarrier.getId());

        SortedSet<InsuranceCarrierPlan> insuranceCarrierPlans = new TreeSet<InsuranceCarrierPlan>(new Comparator<InsuranceCarrierPlan>() {
            public int compare(InsuranceCarrierPlan first, InsuranceCarrierPlan last) {
                int result = 0;

                if ((first != null) && (last != null)) {
                    // plans of the book come before the others
                    boolean firstInBook = bookCarrierPlans.contains(first);
                    boolean lastInBook = bookCarrierPlans.contains(last);

                    // Plans the book accepts sort before all others.
                    if (firstInBook != lastInBook) {
                        result = firstInBook ? -1 : 1;
                    }

                    if (result == 0) {
                        // Ties inside a group fall back to the name ignoring case, so two plans
                        // whose names match that way count as one and only the first is kept.
                        result = first.getName().compareToIgnoreCase(last.getName());
                    }
                } else if (first == null) {
                    result = -1;
                } else {
                    result = 1;
                }

                return result;
            }
        });
        insuranceCarrierPlans.addAll(bookCarrierPlans);

        // check if a my profile insurance carrier plan is in the returned plans
        if (mMyPlan != null) {
            // Counting starts at 0 because this list has no self-pay row. Database plans sort
            // after the book's plans, so this position stays valid after the merge below.
            int i = 0;

            for (InsuranceCarrierPlan cp : insuranceCarrierPlans) {
                if (mMyPlan.equals(cp)) {
                    mPaymentTypeIndex = i;

                    // The profile plan is applied only when no plan has been chosen yet.
                    if ((mAppointment.mPaymentType == null)
                            || (mAppointment.mPaymentType.getId() == 0)) {
                        setPaymentType(mMyPlan);
                    }

                    break;
                } else {
                    ++i;
                }
            }
        }
        insuranceCarrierPlans.addAll(allCarrierPlans);
        List<InsuranceCarrierPlan> sortInsuranceCarrierPlans = new ArrayList<InsuranceCarrierPlan>(
                insuranceCarrierPlans);
        mPaymentTypeListAdapter = new ArrayAdapter<InsuranceCarrierPlan>(this,
                R.layout.custom_single_choice_list, sortInsuranceCarrierPlans) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                InsuranceCarrierPlan plan = getItem(position);
                LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                View row = inflater
                        .inflate(R.layout.custom_single_choice_list, null, false);
                row.setClickable(false);
                CheckedTextView text = (CheckedTextView) row.findViewById(android.R.id.text1);
                text.setText(plan.getName());

                return row;
            }
        };

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.appointment_payment_label);
        builder.setSingleChoiceItems(mPaymentTypeListAdapter, mPaymentTypeIndex,
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        setPaymentType((InsuranceCarrierPlan) mPaymentTypeListAdapter.getItem(which));
                        mPaymentTypeIndex = which;
                        dialog.dismiss();
                    }
                });
        builder.create().show();
    }

    /**
     * Fills the provider card inside whichever step is shown, so the current step must contain
     * these views. The second address line is hidden when empty, and lines three to five are
     * joined with spaces. Taps on the address open the maps search, and a tap on the name opens
     * the provider screen.
     */
    private void showProviderCard(ProviderCard card) {
        View view = mFlipper.getCurrentView();
        ((RemoteImageView) view.findViewById(R.id.image)).setImageURI(card.mImageUrl);
        ((TextView) view.findViewById(R.id.name)).setText(card.mPrimaryAddress.mName);
        ((TextView) view.findViewById(R.id.phone)).setText(card.mPrimaryAddress.mPhoneNumber);
        ((TextView) view.findViewById(R.id.address1)).setText(card.mPrimaryAddress.mLine1);

        if (TextUtils.isEmpty(card.mPrimaryAddress.mLine2)) {
            ((TextView) view.findViewById(R.id.address2)).setVisibility(View.GONE);
        } else {
            ((TextView) view.findViewById(R.id.address2)).setVisibility(View.VISIBLE);
        }

        ((TextView) view.findViewById(R.id.address2)).setText(card.mPrimaryAddress.mLine2);
        final String address = String.format("%s %s %s", card.mPrimaryAddress.mLine3,
                card.mPrimaryAddress.mLine4, card.mPrimaryAddress.mLine5);
        ((TextView) view.findViewById(R.id.address3)).setText(address);

        final OnClickListener addressClick = new OnClickListener() {

            @Override
            public void onClick(View v) {
                onProviderAddressClick(v);
            }

        };

        view.findViewById(R.id.address_container).setOnClickListener(addressClick);
        view.findViewById(R.id.address1).setOnClickListener(addressClick);
        view.findViewById(R.id.address2).setOnClickListener(addressClick);
        view.findViewById(R.id.address3).setOnClickListener(addressClick);
        view.findViewById(R.id.name).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                onProviderNameClick(v);
            }
        });
    }

    private void showReasonDialog() {

        // Nothing opens until a patient status is known, because the reasons are filtered by it.
        if (mPatientStatus != null) {
            List<AppointmentReason> appointmentReasons = mAppointment.mBook.mAppointmentReasons;
            List<AppointmentReason> reasonsByStatus = new ArrayList<AppointmentReason>();
            PATIENT_STATUS selectedStatus = PATIENT_STATUS.NEW_AND_EXISTING;
            Log.i("DEV", "selected status: " + mPatientStatus);

            if (mPatientStatus.equals("new")) {
                selectedStatus = PATIENT_STATUS.NEW;
            } else if (mPatientStatus.equals("existing")) {
                selectedStatus = PATIENT_STATUS.EXISTING;
            }

            for (AppointmentReason reason : appointmentReasons) {
                Log.i("DEV", "reason status: " + ((reason.mStatus != null) ? reason.mStatus
                        : "null"));

                // A reason is kept when it has no status, fits both statuses, or matches the
                // chosen one; for example, with "existing", reasons marked only NEW are left out.
                if ((reason.mStatus == null)
                        || (reason.mStatus == PATIENT_STATUS.NEW_AND_EXISTING)
                        || (reason.mStatus == selectedStatus)) {
                    reasonsByStatus.add(reason);
                    Log.i("DEV", "reason included");
                } else {
                    Log.i("DEV", "reason not included");
                }
            }

            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            final ArrayAdapter<AppointmentReason> adapter = getReasonAdapter(
                    reasonsByStatus);
            builder.setTitle(R.string.appointment_reason_label);
            // mReasonIndex preselects a row in this filtered list.
            builder.setSingleChoiceItems(adapter, mReasonIndex,
                    new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            AppointmentReason reason = adapter.getItem(which);
                            setAppointmentReason(reason);
                            mReasonIndex = which;

                            dialog.dismiss();
                        }
                    });
            builder.create().show();
        }
    }

    private void showStatusDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.appointment_status_label);
        // No row is preselected (-1). Row 0 means new and any other row means existing, and the
        // appointment's new-patient flag, which loadAppointmentSchedule reads, is updated to
        // match.
        builder.setSingleChoiceItems(R.array.appointment_status_items, -1,
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        String[] values = getResources()
                                .getStringArray(R.array.appointment_status_items);
                        setAppointmentStatus(values[which]);
                        mPatientStatus = (which == 0) ? "new" : "existing";
                        mAppointment.mIsNewPatient = (which == 0);

                        dialog.dismiss();
                    }

                });
        builder.create().show();
    }

    private void showMemberIdDialog() {
        // The field is wrapped in a layout with 5-pixel margins and prefilled with the current
        // member id; OK stores whatever text is there, even empty.
        final EditText idEditText = new EditText(this);
        final LinearLayout editLayout = new LinearLayout(this);
        final LinearLayout.LayoutParams editParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        editParams.setMargins(5, 5, 5, 5);
        editLayout.addView(idEditText, editParams);

        if (mAppointment.mMemberId != null) {
            idEditText.setText(mAppointment.mMemberId);
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.appointment_member_id_label);
        builder.setView(editLayout);
        builder.setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                setMemberId(idEditText.getText().toString());
                dialog.dismiss();
            }
        });
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        builder.create().show();
    }

    /**
     * Brings up the subscriber relationship selector
     */
    private void showRelationshipDialog() {
        // Opens only when the book supplies relation options; they are copied into an array for
        // the chooser, with no row preselected.
        final AppointmentBook book = mAppointment.mBook;

        if (book.mRelationOptions != null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.appointment_subscriber_relationship_label);
            final String[] options = new String[book.mRelationOptions.size()];

            for (int i = 0; i < book.mRelationOptions.size(); ++i) {
                options[i] = book.mRelationOptions.get(i);
            }

            builder.setSingleChoiceItems(options, -1, new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    setSubscriberRelationship(options[which]);
                    dialog.dismiss();
                }
            });
            builder.create().show();
        }
    }

    /**
     * Exposes an AppointmentSchedule to the expandable list: each group is a schedule day and its
     * children are that day's slots. Every view is inflated fresh, and data observers are not
     * kept, so a new adapter must be created for each schedule.
     */
    public class ScheduleListAdapter implements ExpandableListAdapter {
        private AppointmentSchedule mSchedule;

        /**
         * Creates a schedule list adapter.
         * 
         * @param context the context within which to run
         * @param schedule the appointment schedule
         */
        public ScheduleListAdapter(final Context context, final AppointmentSchedule schedule) {
            mSchedule = schedule;
        }

        /**
         * @see android.widget.ExpandableListAdapter#areAllItemsEnabled()
         */
        public boolean areAllItemsEnabled() {
            // Not all items are selectable
            return false;
        }

        /**
         * @see android.widget.ExpandableListAdapter#getChild(int, int)
         */
        public Object getChild(final int groupPosition, final int childPosition) {
            // The slot is looked up through its day, so both positions must be in range.
            AppointmentSchedule.ScheduleDay day = (AppointmentSchedule.ScheduleDay) getGroup(groupPosition);
            return day.mAppointments.get(childPosition);
        }

        /**
         * @see android.widget.ExpandableListAdapter#getChildId(int, int)
         */
        public long getChildId(final int groupPosition, final int childPosition) {
            // A slot's id is its start time in milliseconds.
            return ((AppointmentSlot) getChild(groupPosition, childPosition)).mStart.getTime();
        }

        /**
         * @see android.widget.ExpandableListAdapter#getChildView(int, int, boolean, android.view.View, android.view.ViewGroup)
         */
        public View getChildView(final int groupPosition, final int childPosition,
                final boolean isLastChild, final View convertView, final ViewGroup parent) {
            // Each slot row shows only its start time; the second text line is hidden.
            AppointmentSlot slot = (AppointmentSlot) getChild(groupPosition, childPosition);
            LayoutInflater inflater = getLayoutInflater();
            View result = inflater.inflate(android.R.layout.two_line_list_item, null, false);
            TextView text1 = (TextView) result.findViewById(android.R.id.text1);
            text1.setText(TIME_FORMAT.format(slot.mStart));
            text1.setTextColor(getResources().getColor(R.color.label_text));
            text1.setPadding(75, 0, 0, 0);

            TextView text2 = (TextView) result.findViewById(android.R.id.text2);
            text2.setVisibility(View.GONE);
            text1.setPadding(75, 10, 0, 10);
            return result;
        }

        /**
         * @see android.widget.ExpandableListAdapter#getChildrenCount(int)
         */
        public int getChildrenCount(final int groupPosition) {
            AppointmentSchedule.ScheduleDay day = (AppointmentSchedule.ScheduleDay) getGroup(groupPosition);
            return day.mAppointments.size();
        }

        /**
         * @see android.widget.ExpandableListAdapter#getCombinedChildId(long, long)
         */
        public long getCombinedChildId(final long groupId, final long childId) {
            // Don't allow combining of children
            return 0;
        }

        /**
         * @see android.widget.ExpandableListAdapter#getCombinedGroupId(long)
         */
        public long getCombinedGroupId(final long groupId) {
            // Don't allow combining of groups
            return 0;
        }

        /**
         * @see android.widget.ExpandableListAdapter#getGroup(int)
         */
        public Object getGroup(final int groupPosition) {
            return mSchedule.mScheduleDays.get(groupPosition);
        }

        /**
         * @see android.widget.ExpandableListAdapter#getGroupCount()
         */
        public int getGroupCount() {
            return mSchedule.mScheduleDays.size();
        }

        /**
         * @see android.widget.ExpandableListAdapter#getGroupId(int)
         */
        public long getGroupId(final int groupPosition) {
            // A day's id is its date in milliseconds.
            return ((AppointmentSchedule.ScheduleDay) getGroup(groupPosition)).mDate.getTime();
        }

        /**
         * @see android.widget.ExpandableListAdapter#getGroupView(int, boolean, android.view.View, android.view.ViewGroup)
         */
        public View getGroupView(final int groupPosition, final boolean isExpanded,
                final View convertView, final ViewGroup parent) {
            // The day header shows the formatted date and a pluralised count of that day's slots.
            AppointmentSchedule.ScheduleDay scheduleDay = (AppointmentSchedule.ScheduleDay) getGroup(groupPosition);
            LayoutInflater inflater = getLayoutInflater();
            View result = inflater.inflate(R.layout.appointments_row, null, false);
            result.setBackgroundColor(getResources().getColor(R.color.white));
            TextView text = (TextView) result.findViewById(R.id.text1);
            text.setText(DATE_FORMAT.format(scheduleDay.mDate));
            text.setTextColor(getResources().getColor(R.color.label_text));
            text.setPadding(65, 0, 0, 0);

            TextView description = (TextView) result.findViewById(R.id.text2);
            int numAppointmentsAvailable = scheduleDay.mAppointments.size();
            String appointmentsString = getResources().getQuantityString(
                    R.plurals.appointments_available, numAppointmentsAvailable,
                    numAppointmentsAvailable);
            description.setText(appointmentsString);
            description.setTextColor(getResources().getColor(R.color.description_text));
            description.setPadding(65, 0, 0, 0);
            return result;
        }

        /**
         * @see android.widget.ExpandableListAdapter#hasStableIds()
         */
        public boolean hasStableIds() {
            // Ids are not shared between elements
            return false;
        }

        /**
         * @see android.widget.ExpandableListAdapter#isChildSelectable(int, int)
         */
        public boolean isChildSelectable(final int groupPosition, final int childPosition) {
            // Child items are selectable
            return true;
        }

        /**
         * @see android.widget.ExpandableListAdapter#isEmpty()
         */
        public boolean isEmpty() {
            // The adapter is empty when the schedule has no days, the same test
            // onAppointmentScheduleLoaded uses to show its message.
            return getGroupCount() == 0;
        }

        /**
         * @see android.widget.ExpandableListAdapter#onGroupCollapsed(int)
         */
        public void onGroupCollapsed(final int groupPosition) {
        }

        /**
         * @see android.widget.ExpandableListAdapter#onGroupExpanded(int)
         */
        public void onGroupExpanded(final int groupPosition) {
        }

        /**
         * @see android.widget.ExpandableListAdapter#registerDataSetObserver(android.database.DataSetObserver)
         */
        public void registerDataSetObserver(final DataSetObserver observer) {
        }

        /**
         * @see android.widget.ExpandableListAdapter#unregisterDataSetObserver(android.database.DataSetObserver)
         */
        public void unregisterDataSetObserver(final DataSetObserver observer) {
        }
    }

}
