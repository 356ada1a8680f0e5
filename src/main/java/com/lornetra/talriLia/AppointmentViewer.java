/*
 * Shows one saved appointment for the logged-in account and lets the user cancel it, reschedule
 * it, add it to a calendar, or open the provider's address in a map and the provider's web page.
 * onCreate reads the appointment id from the launching intent and asks the shared
 * AppointmentSettingHelper for the appointment, then, from that callback, for its appointment
 * book. Only when the book arrives does showAppointment fill the screen, so mAppointment stays
 * null until the first callback and has its full book only after the second. Cancelling goes
 * through a confirm dialog, then a reason dialog, then cancelAppointmentRequest, which reports
 * through its own inline listener. The activity is also the helper's general listener for requests
 * started with this, such as setAppointmentSlot from the schedule list.
 */
package com.lornetra.talriLia;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.TextView;
import android.widget.Toast;

import com.ralvanix.tpi.analytics.AnalyticsService;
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
import com.lornetra.talriLia.appointment.ProviderCard;
import com.lornetra.talriLia.appointment.SimpleAppointmentListener;
import com.lornetra.talriLia.appointment.exception.GetAppointmentException;
import com.lornetra.talriLia.appointment.exception.NoCalendarServiceException;
import com.lornetra.talriLia.appointment.exception.NoCalendarsAvailableException;
import com.lornetra.talriLia.appointment.exception.UnAuthorizedException;
import com.lornetra.talriLia.common.NonDbConstants;
import com.lornetra.talriLia.common.util.FileCache;
import com.lornetra.talriLia.common.util.TalriliaHelper;
import com.lornetra.talriLia.common.util.MiscUtil;
import com.lornetra.talriLia.model.InsuranceCarrierPlan;
import com.lornetra.talriLia.ui.common.RemoteImageView;

import java.util.List;
import java.util.Map;

import org.apache.http.client.CookieStore;

/**
 * Serves as the helper's AppointmentListener for requests that pass this. Only the exception and
 * schedule callbacks change the screen; the account callbacks defer to the base activity and the
 * rest are empty.
 */
public class AppointmentViewer extends TalriliaBaseActivity implements AppointmentSettingHelper.AppointmentListener {
	/**
	 * Passed to showErrorDialogAndFinish when the appointment cannot be loaded.
	 */
	final static String TAG = AppointmentViewer.class.getSimpleName();
	/**
	 * Read from the intent extras; 0 means the extra was missing, because Bundle.getLong returns 0
	 * for an absent key, and onCreate then finishes.
	 */
	private long mAppointmentId;
	/**
	 * Refreshed from the helper in onCreate and onResume; a null account or an inactive session
	 * makes the activity finish.
	 */
	private TalriliaUser mAccount;
	/**
	 * The helper's shared instance, set up in onCreate with this activity and a file cache before
	 * any request is sent.
	 */
	AppointmentSettingHelper mAppointmentHelper;
	/**
	 * Set together with mScheduleListAdapter in onAppointmentScheduleLoaded; the list's click and
	 * expand listeners read the adapter field when they run, not when they are attached.
	 */
	private AppointmentSchedule mAppointmentSchedule;
	ExpandableListAdapter mScheduleListAdapter;
	/**
	 * Null until onAppointmentLoaded; its mBook and mReason are replaced with the loaded versions
	 * in onAppointmentBookLoaded.
	 */
	Appointment mAppointment;

	/**
	 * Shows the loading dialog and sends the cancellation with the given reason, which is empty
	 * when the user skips choosing one. The inline listener hides the loading dialog in both
	 * outcomes: on failure it shows the exception message, on success it records the "cancel"
	 * event and the analytics cancel event with the appointment id and reason, then shows the
	 * success dialog.
	 */
	final void cancelAppointmentRequest(final Appointment appointment, final String reason) {
		showLoadingDialog();
		mAppointmentHelper.cancelAppointmentRequest(appointment, reason, new SimpleAppointmentListener() {
			@SuppressWarnings("synthetic-access")
			@Override
			public void onAppointmentEventException(final Exception ex) {
				hideLoadingDialog();
				final String msg = ex.getMessage();
				showErrorDialog(msg);
			}

			@SuppressWarnings("synthetic-access")
			@Override
			public void onAppointmentUpdateSuccess(final Appointment appointment, final int id) {
				// Two values are passed, so captureData forwards both "cancel" and the empty
				// second value.
				captureData(appointment, "cancel", "");
				hideLoadingDialog();
				AnalyticsService.trackAppointmentCancelSubmitted(mContext, Long.toString(appointment.mId), reason);
				showSimpleMessageDialog(R.string.appointment_calcel_success_dialog_title,
						R.string.appointment_calcel_success_dialog_message, true);
			}
		});
	}

	/**
	 * Picks the event name by whether the appointment counts as a booking (confirmed, or its book
	 * allows booking) or as a request, then forwards one or two values with the appointment id.
	 * Callers pass one or two values: values[0] is always read and anything after values[1] is
	 * ignored. For example captureData(a, "show") sends one value and captureData(a, "cancel", "")
	 * sends two.
	 */
	private void captureData(final Appointment appointment, final String... values) {
		String evtName;
		if (appointment.mIsConfirmed || appointment.mBook.mIsBookingEnabled) {
			evtName = "appointment_booking_show";
		} else {
			evtName = "appointment_request_show";
		}
		if (values.length > 1) {
			captureData(evtName, appointment.mId, values[0], values[1]);
		} else {
			captureData(evtName, appointment.mId, values[0]);
		}
	}

	/**
	 * Stores the picked slot on the current appointment, sets mType to "booking" when the book
	 * allows direct booking and to "request" otherwise, and submits it with this activity as
	 * listener. A failure therefore comes back to onAppointmentEventException, which hides the
	 * loading dialog shown here.
	 */
	final void setAppointmentSlot(final AppointmentSlot slot) {
		mAppointment.mSlot = slot;
		if (mAppointment.mBook.mIsBookingEnabled) {
			mAppointment.mType = "booking";
		} else {
			mAppointment.mType = "request";
		}
		showLoadingDialog();
		mAppointmentHelper.requestAppointment(mAppointment, this, sDbHelper);
	}

	/**
	 * Hands the book id and appointment id to RescheduleAppointmentActivity and finishes, so this
	 * screen is removed rather than left behind the new one.
	 */
	public void onRescheduleAppointmentClick(final View view) {
		final Intent i = new Intent(this, RescheduleAppointmentActivity.class);
		i.putExtra("appointment_book_id", mAppointment.mBook.mId);
		i.putExtra(NonDbConstants.extra.APPOINTMENT_ID, mAppointmentId);
		startActivity(i);
		finish();
	}

	/**
	 * The two calendar failures arrive as separate checked exceptions, each mapped to its own
	 * error message; "my_appointments" is passed to the helper as the source label.
	 */
	public void onAddToCalendarClick(final View view) {
		try {
			mAppointmentHelper.addAppointmentToCalendar(mAppointment, "my_appointments");
		} catch (final NoCalendarServiceException e) {
			showErrorDialog(getString(R.string.error_no_calendar_service));
		} catch (final NoCalendarsAvailableException e) {
			showErrorDialog(getString(R.string.error_no_calendars_available));
		}
	}

	/**
	 * Keeps the account given by the auto-logout timer and shows a logout message whose dismissal
	 * finishes the activity.
	 */
	@Override
	public void onAutoAccountLogout(final TalriliaUser account) {
		this.mAccount = account;
		showSimpleMessageDialogAndFinish(R.string.logout, R.string.auto_logout_message);
	}

	/**
	 * First step of the cancel flow: the confirm dialog leads to the reason dialog, which calls
	 * cancelAppointmentRequest.
	 */
	public void onCancelAppointmentRequestClick(final View view) {
		showCancelAppointmentDialog();
	}

	/**
	 * Called when the activity is first created.
	 */
	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.appointment_viewer);
		// The helper is shared, so it is pointed at this activity and given a new FileCache built
		// with 1024 * 1024 and 0 before getAppointment below uses it.
		mAppointmentHelper = AppointmentSettingHelper.getInstance();
		mAppointmentHelper.setContext(this);
		mAppointmentHelper.setCacheManager(new FileCache(this, 1024 * 1024, 0));
		// A missing extras bundle is replaced by an empty one, so the id read below falls back to
		// 0 instead of failing on null.
		Bundle b = getIntent().getExtras();
		if (b == null) {
			b = new Bundle();
		}
		mAppointmentId = b.getLong(NonDbConstants.extra.APPOINTMENT_ID);
		// Without an id there is nothing to load, so the user sees a toast and the activity ends.
		if (mAppointmentId == 0) {
			Toast.makeText(this, R.string.error_missing_appointment_id, Toast.LENGTH_LONG).show();
			finish();
		} else {
			mAccount = mAppointmentHelper.getCurrentAccount();
			// Loading starts only with an account and an active login session; otherwise the
			// activity finishes at once.
			if ((mAccount != null) && mAppointmentHelper.isActiveLoginSession()) {
				showLoadingDialog();
				mAppointmentHelper.getAppointment(mAccount, mAppointmentId, new SimpleAppointmentListener() {
					@Override
					public void onAppointmentEventException(final Exception ex) {
						hideLoadingDialog();
						// When MiscUtil.isCause reports an UnAuthorizedException, the helper's
						// stored headers and cookies are cleared before the unauthorized message;
						// every other failure is wrapped in GetAppointmentException. Both paths
						// finish the activity.
						if (MiscUtil.isCause(UnAuthorizedException.class, ex)) {
							mAppointmentHelper.clearHeadersAndCookies();
							showErrorDialogAndFinish(TAG, getString(R.string.unauthorized_message));
						} else {
							showErrorDialogAndFinish(TAG, new GetAppointmentException(ex));
						}
					}

					@Override
					public void onAppointmentLoaded(final Appointment appointment) {
						mAppointment = appointment;
						// A past appointment loses its cancel button as soon as it is loaded,
						// before the book arrives.
						if (mAppointment.isInThePast()) {
							findViewById(R.id.cancel_appointment_button).setVisibility(View.GONE);
						}
						// The appointment names only its book; the book (provider card, booking
						// flag) is loaded before the appointment is shown.
						mAppointmentHelper.getAppointmentBook(appointment.mBook.mId, this);
					}

					@Override
					public void onAppointmentBookLoaded(final AppointmentBook book) {
						// The loaded book replaces the appointment's book, and the appointment's
						// reason is swapped for the book's reason with the same id, so
						// showAppointment displays the book's reason name. With no match the
						// appointment keeps its own reason; with duplicate ids the last match
						// wins.
						hideLoadingDialog();
						mAppointment.mBook = book;
						for (final AppointmentReason reason : book.mAppointmentReasons) {
							if (reason.mId == mAppointment.mReason.mId) {
								mAppointment.mReason = reason;
							}
						}
						showAppointment(mAppointment);
					}
				}, sDbHelper);
				// One listener serves the container and all three address lines, so a tap anywhere
				// on the address opens the map. These listeners are attached while the load is
				// still running, and the handler reads mAppointment.mBook, which is filled by the
				// load callbacks.
				final View.OnClickListener addressClikListener = new View.OnClickListener() {
					@SuppressWarnings("synthetic-access")
					public void onClick(final View v) {
						AppointmentViewer.this.onProviderAddressClick(v);
					}
				};
				findViewById(R.id.address_container).setOnClickListener(addressClikListener);
				findViewById(R.id.address1).setOnClickListener(addressClikListener);
				findViewById(R.id.address2).setOnClickListener(addressClikListener);
				findViewById(R.id.address3).setOnClickListener(addressClikListener);
				// A tap on the provider name opens the provider's web page through
				// onProviderNameClick.
				findViewById(R.id.name).setOnClickListener(new View.OnClickListener() {
					@SuppressWarnings("synthetic-access")
					public void onClick(final View v) {
						AppointmentViewer.this.onProviderNameClick(v);
					}
				});
			} else {
				finish();
			}
		}
	}

	/**
	 * The home item carries mSessionId to TalriliaHealth, and the search item starts the
	 * activity's search request; returning true shows the menu.
	 */
	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {
		getMenuInflater().inflate(R.menu.my_appointments_options_menu, menu);
		final MenuItem homeMenuItem = menu.findItem(R.id.menu_item_home);
		final Intent intent = new Intent(this, TalriliaHealth.class);
		intent.putExtra("sessionId", mSessionId);
		homeMenuItem.setIntent(intent);
		final MenuItem menuSearchItem = menu.findItem(R.id.menu_search);
		menuSearchItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
			public boolean onMenuItemClick(final MenuItem item) {
				AppointmentViewer.this.onSearchRequested();
				return true;
			}
		});
		return true;
	}

	/**
	 * Logout is sent without waiting for it: the listener ignores errors, and the activity
	 * finishes right away with result code 2 for its caller.
	 */
	@Override
	protected void onLogoutClick() {
		mAppointmentHelper.logoutAccount(mAccount, new SimpleAppointmentListener() {
			@Override
			public void onAppointmentEventException(final Exception ex) {
			}
		});
		setResult(2);
		finish();
	}

	/**
	 * The login item is always relabelled as logout, since onCreate and onResume finish the
	 * activity whenever there is no active session.
	 */
	@Override
	public boolean onPrepareOptionsMenu(final Menu menu) {
		final MenuItem loginMenuItem = menu.findItem(R.id.menu_login);
		loginMenuItem.setTitle(R.string.logout);
		loginMenuItem.setIcon(R.drawable.ic_menu_close_clear_cancel);
		loginMenuItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
			@SuppressWarnings("synthetic-access")
			public boolean onMenuItemClick(final MenuItem item) {
				onLogoutClick();
				return true;
			}
		});
		return true;
	}

	/**
	 * Joins the five primary-address lines with "+" and opens them as a map search through
	 * ACTION_VIEW. For example "1 Main St", "", "Springfield", "IL", "62701" give q=1 Main
	 * St++Springfield+IL+62701; String.format writes a null line as the text null.
	 */
	public void onProviderAddressClick(final View view) {
		final ProviderAddress addr = mAppointment.mBook.mProviderCardView.mPrimaryAddress;
		final String s =
				String.format("http://maps.google.com/?q=%s", String.format("%s+%s+%s+%s+%s", addr.mLine1, addr.mLine2,
						addr.mLine3, addr.mLine4, addr.mLine5));
		startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(s)));
	}

	/**
	 * Any appointable type other than exactly "MedicalFacility", null included, selects the
	 * physician URL; a facility book with appointable id 42 gives FACILITY_URL followed by "/42".
	 */
	public void onProviderNameClick(final View view) {
		// The provider page is the physician (or facility) URL followed by "/" and the book's
		// appointable id.
		final String url = String.format("%s/%s", "MedicalFacility".equals(mAppointment.mBook.mAppointableType)
				? NonDbConstants.url.FACILITY_URL : NonDbConstants.url.PHYSICIAN_URL, mAppointment.mBook.mAppointableId);
		// WebViewSimple receives the page address in the "url" extra.
		final Intent i = new Intent(this, WebViewSimple.class);
		i.putExtra("url", url);
		startActivity(i);
	}

	/**
	 * Runs after onCreate and on each return to the screen: records the detail-screen view,
	 * refreshes the account, hides the calendar and reschedule buttons for a loaded past
	 * appointment, and either restarts the auto-logout timer or finishes when the session is gone.
	 */
	@Override
	public void onResume() {
		super.onResume();
		AnalyticsService.showAppointmentDetailScreen(mContext, String.valueOf(mAppointmentId));
		mAccount = mAppointmentHelper.getCurrentAccount();
		// mAppointment stays null until onAppointmentLoaded runs, so this check does nothing
		// before then; showAppointment sets the same two buttons once the book is loaded.
		if ((mAppointment != null) && mAppointment.isInThePast()) {
			findViewById(R.id.add_to_calendar_button).setVisibility(View.GONE);
			findViewById(R.id.reschedule_appointment_button).setVisibility(View.GONE);
		}
		if ((mAccount != null) && mAppointmentHelper.isActiveLoginSession()) {
			final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
			// The delay comes from the default shared preferences, falling back to 1200000 when
			// the key is unset.
			final int autoLogoutDelay =
					prefs.getInt("appointment_auto_logout_delay", 1200000);
			TalriliaHelper.restartAutoLogoutTimer(this, mAutoLogoutHandler, mAutoLogoutRunnable, autoLogoutDelay);
		} else {
			finish();
		}
	}

	/**
	 * Fills the screen from an appointment whose book has been loaded; its only caller passes
	 * mAppointment, which the analytics call reads directly. A book with booking enabled or a
	 * confirmed appointment counts as a booking, and that choice sets the title texts.
	 */
	final void showAppointment(final Appointment appointment) {
		captureData(mAppointment, "show");
		showProviderCard(appointment.mBook.mProviderCardView);
		// The calendar button needs a calendar, a future time and booking status: a future
		// confirmed request with a calendar shows it, while a past booking or an unconfirmed
		// request on a non-booking book hides it.
		if (mAppointmentHelper.isACalendarAvailable() && !appointment.isInThePast()
				&& (appointment.mBook.mIsBookingEnabled || appointment.isConfirmed())) {
			findViewById(R.id.add_to_calendar_button).setVisibility(View.VISIBLE);
		} else {
			findViewById(R.id.add_to_calendar_button).setVisibility(View.GONE);
		}
		if (!appointment.isInThePast()) {
			findViewById(R.id.reschedule_appointment_button).setVisibility(View.VISIBLE);
		} else {
			findViewById(R.id.reschedule_appointment_button).setVisibility(View.GONE);
		}
		if (!appointment.mBook.mIsBookingEnabled && !appointment.isConfirmed()) {
			((TextView) findViewById(R.id.appointment_title)).setText(R.string.appointment_request_details_label);
			((TextView) findViewById(R.id.appointment_subtitle)).setText(R.string.appointment_request_details_subtitle);
		} else {
			((TextView) findViewById(R.id.appointment_title)).setText(R.string.appointment_book_details_label);
			((TextView) findViewById(R.id.appointment_subtitle)).setText(R.string.appointment_book_details_subtitle);
		}
		((TextView) findViewById(R.id.date_field)).setText(AppointmentActivity.DATE_FORMAT
				.format(appointment.mSlot.mStart));
		((TextView) findViewById(R.id.time_field)).setText(AppointmentActivity.TIME_FORMAT
				.format(appointment.mSlot.mStart));
		((TextView) findViewById(R.id.patient_field)).setText(String.format("%s %s",
				appointment.mFamilyMember.mFirstName, appointment.mFamilyMember.mLastName));
		((TextView) findViewById(R.id.reason_field)).setText(appointment.mReason.mName);
		// Payment shows the payment type's name when its id is positive, otherwise the carrier's
		// name when its id is positive, otherwise hides both label and field; a null value or an
		// id of 0 or less counts as unset.
		if ((appointment.mPaymentType != null) && (appointment.mPaymentType.getId() > 0)) {
			((TextView) findViewById(R.id.payment_method_field)).setText(appointment.mPaymentType.getName());
			findViewById(R.id.payment_method_label).setVisibility(View.VISIBLE);
			findViewById(R.id.payment_method_field).setVisibility(View.VISIBLE);
		} else
			if ((appointment.mPaymentCarrier != null) && (appointment.mPaymentCarrier.getId() > 0)) {
				((TextView) findViewById(R.id.payment_method_field)).setText(appointment.mPaymentCarrier.getName());
				findViewById(R.id.payment_method_label).setVisibility(View.VISIBLE);
				findViewById(R.id.payment_method_field).setVisibility(View.VISIBLE);
			} else {
				findViewById(R.id.payment_method_label).setVisibility(View.GONE);
				findViewById(R.id.payment_method_field).setVisibility(View.GONE);
			}
	}

	/**
	 * Builds the reason dialog for a cancellation, with booking or request texts chosen by the
	 * same rule as showAppointment.
	 */
	final void showAppointmentCancellationInfoDialog() {
		AnalyticsService.showAppointmentCancelScreen(this, Long.toString(mAppointment.mId));
		final Dialog dialog = new Dialog(this);
		dialog.setContentView(R.layout.appointment_cancellation_info_dialog);
		// Not cancelable, so back and outside taps cannot close it; only the submit and cancel
		// buttons dismiss it, and both send the cancellation.
		dialog.setCancelable(false);
		final int titleId;
		final int subtitleMessageId;
		if (mAppointment.mBook.mIsBookingEnabled || mAppointment.isConfirmed()) {
			titleId = R.string.appointment_book_cancelled_title;
			((TextView) dialog.findViewById(R.id.message)).setText(R.string.appointment_book_cancelled_message);
			subtitleMessageId = R.string.appointment_book_help_us_title;
			((TextView) dialog.findViewById(R.id.submessage)).setText(R.string.appointment_book_help_us_message);
		} else {
			titleId = R.string.appointment_request_cancelled_title;
			((TextView) dialog.findViewById(R.id.message)).setText(R.string.appointment_request_cancelled_message);
			subtitleMessageId = R.string.appointment_request_help_us_title;
			((TextView) dialog.findViewById(R.id.submessage)).setText(R.string.appointment_request_help_us_message);
		}
		dialog.setTitle(titleId);
		dialog.show();
		((TextView) dialog.findViewById(R.id.subtitle)).setText(subtitleMessageId);
		// The reason choices come from the string array and are shown in a dropdown-style list.
		final String[] items = getResources().getStringArray(R.array.appointment_cancellation_reasons);
		final ArrayAdapter<String> adapter =
				new ArrayAdapter<String>(this, android.R.layout.simple_spinner_dropdown_item, items);
		final Button button = (Button) dialog.findViewById(R.id.cancel_reason_button);
		// The chosen reason is written onto the reason button itself, and submit later reads the
		// reason back from that label.
		button.setOnClickListener(new View.OnClickListener() {
			@SuppressWarnings("synthetic-access")
			public void onClick(final View view) {
				(new AlertDialog.Builder(AppointmentViewer.this))
						.setTitle(R.string.appointment_cancel_choose_a_reason).setAdapter(adapter, new DialogInterface.OnClickListener() {
							public void onClick(final DialogInterface dialog, final int item) {
								final String itemText = adapter.getItem(item).toString();
								button.setText(itemText);
								dialog.dismiss();
								// Choosing the entry equal to R.string.other opens a free-text
								// dialog whose Set button replaces the button label with the typed
								// text.
								if (itemText.equals(getString(R.string.other))) {
									final Dialog otherDialog = new Dialog(AppointmentViewer.this);
									otherDialog.setTitle(R.string.appointment_cancel_enter_a_reason);
									otherDialog.setContentView(R.layout.appointment_cancel_other_reason_dialog);
									otherDialog.show();
									((Button) otherDialog.findViewById(R.id.set_button)).setOnClickListener(new View.OnClickListener() {
										public void onClick(final View view) {
											button.setText(((EditText) otherDialog.findViewById(R.id.reason_field)).getText());
											otherDialog.dismiss();
										}
									});
								}
							}
						}).create().show();
			}
		});
		((Button) dialog.findViewById(R.id.submit_button)).setOnClickListener(new View.OnClickListener() {
			@SuppressWarnings("synthetic-access")
			public void onClick(final View view) {
				// Sends the button's current label as the reason, which is still its initial text
				// if the user never picked one.
				cancelAppointmentRequest(mAppointment, button.getText().toString());
				dialog.dismiss();
			}
		});
		((Button) dialog.findViewById(R.id.cancel_button)).setOnClickListener(new View.OnClickListener() {
			@SuppressWarnings("synthetic-access")
			public void onClick(final View view) {
				// This button also cancels the appointment, but with an empty reason.
				cancelAppointmentRequest(mAppointment, "");
				dialog.dismiss();
			}
		});
	}

	/**
	 * No only closes the dialog; Yes moves on to the reason dialog.
	 */
	private void showCancelAppointmentDialog() {
		final AlertDialog.Builder b = new AlertDialog.Builder(this);
		b.setTitle(R.string.appointment_cancel_confirm_title);
		b.setMessage(R.string.appointment_cancel_confirm_message);
		b.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
			public void onClick(final DialogInterface dialog, final int whichButton) {
			}
		});
		b.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
			@SuppressWarnings("synthetic-access")
			public void onClick(final DialogInterface dialog, final int whichButton) {
				showAppointmentCancellationInfoDialog();
			}
		});
		b.create().show();
	}

	/**
	 * Fills the provider card from its primary address. The second address line is hidden when
	 * TextUtils.isEmpty reports it null or empty, and lines three to five are joined with spaces,
	 * so "Springfield", "IL", "62701" show as "Springfield IL 62701".
	 */
	private void showProviderCard(final ProviderCard card) {
		((RemoteImageView) findViewById(R.id.image)).setImageURI(card.mImageUrl);
		((TextView) findViewById(R.id.name)).setText(card.mPrimaryAddress.mName);
		((TextView) findViewById(R.id.phone)).setText(card.mPrimaryAddress.mPhoneNumber);
		((TextView) findViewById(R.id.address1)).setText(card.mPrimaryAddress.mLine1);
		if (TextUtils.isEmpty(card.mPrimaryAddress.mLine2)) {
			((TextView) findViewById(R.id.address2)).setVisibility(View.GONE);
		} else {
			((TextView) findViewById(R.id.address2)).setVisibility(View.VISIBLE);
		}
		((TextView) findViewById(R.id.address2)).setText(card.mPrimaryAddress.mLine2);
		final String cityStateZip =
				String.format("%s %s %s", card.mPrimaryAddress.mLine3, card.mPrimaryAddress.mLine4,
						card.mPrimaryAddress.mLine5);
		((TextView) findViewById(R.id.address3)).setText(cityStateZip);
	}

	/**
	 * The account callbacks only pass through to the base activity.
	 */
	@Override
	public void onAccountCreated(final TalriliaUser account, final Map<String, String> headers,
			final CookieStore cookies) {
		super.onAccountCreated(account, headers, cookies);
	}

	@Override
	public void onAccountLogin(final TalriliaUser account, final Map<String, String> headers, final CookieStore cookies) {
		super.onAccountLogin(account, headers, cookies);
	}

	@Override
	public void onAccountLogin(final TalriliaUser account, final Map<String, String> headers, final CookieStore cookies,
			final String serverLocale) {
		super.onAccountLogin(account, headers, cookies, serverLocale);
	}

	@Override
	public void onAccountLogout(final TalriliaUser account) {
	}

	/**
	 * Empty here: the appointment and book loads in onCreate report to their own inline listener.
	 */
	@Override
	public void onAppointmentBookLoaded(final AppointmentBook book) {
	}

	@Override
	public void onAppointmentConfirmSuccess(final Appointment appointment) {
	}

	/**
	 * Shared failure path for requests started with this listener, such as setAppointmentSlot:
	 * hides the loading dialog and shows the exception message.
	 */
	@Override
	public void onAppointmentEventException(final Exception ex) {
		hideLoadingDialog();
		showErrorDialog(ex.getMessage());
	}

	@Override
	public void onAppointmentLoaded(final Appointment appointment) {
	}

	@Override
	public void onAppointmentRequestSuccess(final Appointment appointment) {
	}

	/**
	 * Stores the schedule, builds the list adapter from it, fills the expandable list, and wires a
	 * child tap to setAppointmentSlot with the tapped slot.
	 */
	@SuppressWarnings("synthetic-access")
	@Override
	public void onAppointmentScheduleLoaded(final AppointmentSchedule schedule) {
		hideLoadingDialog();
		mAppointmentSchedule = schedule;
		mScheduleListAdapter = ScheduleListAdapter(this, mAppointmentSchedule);
		final ExpandableListView scheduleListView = (ExpandableListView) findViewById(R.id.appointment_schedule_list);
		if (mScheduleListAdapter.getGroupCount() == 0) {
			final TextView noAppointmentsLabel = (TextView) findViewById(R.id.appointment_no_appointments_in_schedule_label);
			noAppointmentsLabel.setVisibility(View.GONE);
			// The message takes the entry at index 7 of R.array.numbers and the days plural for
			// quantity 7.
			noAppointmentsLabel.setText(getString(R.string.appointment_no_appointments_in_schedule_format,
					getResources().getStringArray(R.array.numbers)[7],
					getResources().getQuantityString(R.plurals.days, 7)));
		} else {
			findViewById(R.id.appointment_no_appointments_in_schedule_label).setVisibility(View.GONE);
		}
		scheduleListView.setAdapter(mScheduleListAdapter);
		scheduleListView.invalidateViews();
		scheduleListView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
			@Override
			public boolean onChildClick(final ExpandableListView parent, final View v, final int groupPosition,
					final int childPosition, final long id) {
				setAppointmentSlot((AppointmentSlot) mScheduleListAdapter.getChild(groupPosition, childPosition));
				return true;
			}
		});
		// Keeps at most one group open: expanding a group collapses every other index.
		scheduleListView.setOnGroupExpandListener(new ExpandableListView.OnGroupExpandListener() {
			@SuppressWarnings("synthetic-access")
			@Override
			public void onGroupExpand(final int groupPosition) {
				for (int i = 0; i < mScheduleListAdapter.getGroupCount(); i++) {
					if (i != groupPosition) {
						scheduleListView.collapseGroup(i);
					}
				}
			}
		});
	}

	private ExpandableListAdapter ScheduleListAdapter(final AppointmentViewer viewer, final AppointmentSchedule schedule) {
		return null;
	}

	/**
	 * Cancellation results go to the inline listener passed in cancelAppointmentRequest, not to
	 * this method.
	 */
	@Override
	public void onAppointmentUpdateSuccess(final Appointment appointment, final int typeIndicator) {
	}

	/**
	 * The family, insurance and password callbacks belong to the listener interface and do nothing
	 * on this screen.
	 */
	@Override
	public void onFamilyMemberCreated(final FamilyMember member) {
	}

	@Override
	public void onFamilyMembersLoaded(final PatientFamily list) {
	}

	@Override
	public void onInsuranceCarriersAndPlansLoaded(final List<InsuranceCarrierPlan> plans) {
	}

	@Override
	public void onPasswordResetRequestCompleted() {
	}
}
