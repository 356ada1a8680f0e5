package com.lornetra.talriLia;

import static com.lornetra.talriLia.my.MyTestSupport.waitFor;
import static com.lornetra.talriLia.view.ContentScreensSupport.nextStarted;
import static com.lornetra.talriLia.view.ContentScreensSupport.show;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import com.lornetra.talriLia.appointment.Appointment;
import com.lornetra.talriLia.appointment.AppointmentBook;
import com.lornetra.talriLia.appointment.AppointmentReason;
import com.lornetra.talriLia.appointment.AppointmentSchedule;
import com.lornetra.talriLia.appointment.AppointmentSettingHelper;
import com.lornetra.talriLia.appointment.AppointmentSlot;
import com.lornetra.talriLia.appointment.FamilyMember;
import com.lornetra.talriLia.appointment.SimpleAppointmentListener;
import com.lornetra.talriLia.common.NonDbConstants;
import com.lornetra.talriLia.db.ContentDatabaseTest;
import com.lornetra.talriLia.model.AppointmentWrapper;
import com.lornetra.talriLia.my.MyTestSupport;
import com.lornetra.talriLia.my.TalriliaCrypto;
import com.lornetra.talriLia.providers.models.Provider;
import com.lornetra.talriLia.view.ContentScreensSupport;
import com.lornetra.talriLia.view.my.MyAppointments;
import com.lornetra.talriLia.view.provider.PhysicianDeep;
import com.lornetra.talriLia.view.provider.PhysicianSubspecialties;
import com.lornetra.talriLia.view.provider.ProviderList;
import com.lornetra.talriLia.view.provider.ProvidersList;
import com.talrilia.auth.AuthCore;
import com.talrilia.auth.AuthDialog;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubserver.StubServer;

/**
 * Appointments against the stub server's appointment book 301 (Dr. Eli Park's booking) and 302 (QuickCare Urgent
 * Care's open requests): booking a free slot through the booking screen a doctor's page opens and seeing it in My
 * Appointments, cancelling it from the viewer, moving it on the reschedule screen, and sending the open request form.
 */
@RunWith(RobolectricTestRunner.class)
public class AppointmentsTest {
    private static final long BOOK = 301;

    private Application app;
    private AppointmentSettingHelper helper;

    @Before
    public void setUp() throws Exception {
        StubServer.ensureStarted();
        app = RuntimeEnvironment.getApplication();
        ContentScreensSupport.bindLocationService(app);
        helper = AppointmentSettingHelper.getInstance();
        helper.setContext(app);
        helper.clearHeadersAndCookies();
        // the content database (insurance carriers) is installed by the app's start
        ContentDatabaseTest.install(app).close();
        // the medication update was checked just now by the app's start, so the screens start none on resume
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString("last_medications_check", String.valueOf(System.currentTimeMillis() / 1000)).commit();
        MyTestSupport.signInAccount(app, "pat.lee@example.com", "garden42");
    }

    @After
    public void tearDown() {
        ContentScreensSupport.closeContent();
    }

    @Test
    public void bookingFromADoctorsPageShowsItInMyAppointments() throws Exception {
        // the home's doctors tile, the place, the specialty (none below it) and the doctor, whose page books in book 301
        ContentScreensSupport.installContent(app);
        TalriliaHealth home = show(TalriliaHealth.class, app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
        ArrayList<View> tiles = new ArrayList<View>();
        home.getWindow().getDecorView().findViewsWithText(tiles, app.getString(R.string.doctors_label), View.FIND_VIEWS_WITH_TEXT);
        shadowOf(home).clearNextStartedActivities();
        tiles.get(0).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Dialog picker = ShadowDialog.getLatestDialog();
        ((EditText) picker.findViewById(R.id.address_box)).setText("Denver, CO");
        picker.findViewById(R.id.submit).performClick();
        ProvidersList specialties = show(ProvidersList.class, nextStarted(home, ProvidersList.class));
        ListView specialtyRows = specialties.findViewById(R.id.list);
        shadowOf(specialtyRows).performItemClick(ContentScreensSupport.position(specialtyRows, "Family Medicine"));
        final PhysicianSubspecialties subspecialties = show(PhysicianSubspecialties.class,
                nextStarted(specialties, PhysicianSubspecialties.class));
        waitFor(() -> shadowOf(subspecialties).peekNextStartedActivity() != null);
        ProviderList doctors = show(ProviderList.class, nextStarted(subspecialties, ProviderList.class));
        final ListView rows = doctors.findViewById(R.id.providers_list);
        waitFor(() -> rows.getAdapter() != null && rows.getAdapter().getCount() > 0);
        assertEquals("Dr. Eli Park", ((Provider) rows.getAdapter().getItem(0)).getName());
        shadowOf(rows).performItemClick(0);
        final PhysicianDeep page = show(PhysicianDeep.class, nextStarted(doctors, PhysicianDeep.class));
        waitFor(() -> text(page, R.id.provider_name).startsWith("Dr. Eli Park"));
        assertEquals(View.VISIBLE, page.findViewById(R.id.provider_button).getVisibility());
        page.findViewById(R.id.provider_button).performClick();
        waitFor(() -> shadowOf(page).peekNextStartedActivity() != null);
        Intent intent = nextStarted(page, AppointmentActivity.class);
        assertEquals(BOOK, intent.getLongExtra("appointment_book_id", 0));
        final AppointmentActivity screen = Robolectric.buildActivity(AppointmentActivity.class, intent).setup().get();
        waitFor(() -> "Dr. Eli Park".equals(text(screen, R.id.name)));

        screen.onStatusClick(null);
        chooseItem(0);
        screen.onReasonClick(null);
        chooseItem(0);
        assertEquals("New patient", text(screen, R.id.appointment_status_description));
        assertEquals("Annual checkup", text(screen, R.id.appointment_reason_description));
        assertTrue(screen.findViewById(R.id.next_button).isEnabled());
        screen.findViewById(R.id.next_button).performClick();

        final ExpandableListView schedule = (ExpandableListView) screen.findViewById(R.id.appointment_schedule_list);
        waitFor(() -> schedule.getExpandableListAdapter() != null);
        AppointmentSlot slot = (AppointmentSlot) schedule.getExpandableListAdapter().getChild(0, 0);
        schedule.expandGroup(0);
        schedule.performItemClick(null, 1, 0);
        waitFor(() -> screen.mAppointment.mId != 0);

        screen.findViewById(R.id.next_button).performClick();
        final ListView patients = (ListView) screen.findViewById(R.id.patient_list);
        waitFor(() -> patients.getAdapter() != null && patients.getAdapter().getCount() == 2);
        patients.performItemClick(null, 0, 0);
        screen.findViewById(R.id.confirm_appointment_button).performClick();
        waitFor(() -> screen.findViewById(R.id.cancel_appointment_button).getVisibility() == View.VISIBLE);

        long id = screen.mAppointment.mId;
        Map<String, Object> stored = storedAppointment(id);
        assertEquals(true, stored.get("submitted"));
        assertEquals("11", stored.get("family_member_id"));
        assertFalse("a booked slot is no longer offered", slotStarts(BOOK).contains(slot.mStart));

        final MyAppointments list = Robolectric.buildActivity(MyAppointments.class).setup().get();
        final ExpandableListView appointments = (ExpandableListView) list.findViewById(R.id.appointments_list);
        waitFor(() -> appointments.getExpandableListAdapter() != null);
        ExpandableListAdapter adapter = appointments.getExpandableListAdapter();
        int found = -1;
        for (int i = 0; i < adapter.getChildrenCount(0); i++) {
            if (((AppointmentWrapper) adapter.getChild(0, i)).getAppointment().mId == id) {
                found = i;
            }
        }
        assertTrue("the booking is among the confirmed appointments", found >= 0);
        View row = adapter.getChildView(0, found, true, null, appointments);
        assertEquals("Pat Lee with Dr. Eli Park", ((TextView) row.findViewById(R.id.text1)).getText().toString());
    }

    @Test
    public void cancellingFromTheViewerFreesTheSlot() throws Exception {
        final Appointment booked = book(0);
        Intent intent = new Intent(app, AppointmentViewer.class).putExtra(NonDbConstants.extra.APPOINTMENT_ID, booked.mId);
        final AppointmentViewer screen = Robolectric.buildActivity(AppointmentViewer.class, intent).setup().get();
        waitFor(() -> "Dr. Eli Park".equals(text(screen, R.id.name)));
        assertEquals(AppointmentActivity.TIME_FORMAT.format(booked.mSlot.mStart), text(screen, R.id.time_field));
        assertEquals("Pat Lee", text(screen, R.id.patient_field));
        assertEquals("Annual checkup", text(screen, R.id.reason_field));

        screen.findViewById(R.id.cancel_appointment_button).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Dialog info = ShadowDialog.getLatestDialog();
        info.findViewById(R.id.submit_button).performClick();
        waitFor(() -> storedAppointment(booked.mId).get("deleted_at") != null);

        assertTrue("a cancelled slot is free again", slotStarts(BOOK).contains(booked.mSlot.mStart));
    }

    @Test
    public void reschedulingMovesTheAppointmentToTheNewSlot() throws Exception {
        final Appointment booked = book(0);
        Intent intent = new Intent(app, RescheduleAppointmentActivity.class)
                .putExtra("appointment_book_id", BOOK).putExtra(NonDbConstants.extra.APPOINTMENT_ID, booked.mId);
        final RescheduleAppointmentActivity screen =
                Robolectric.buildActivity(RescheduleAppointmentActivity.class, intent).setup().get();
        final ExpandableListView schedule = (ExpandableListView) screen.findViewById(R.id.appointment_schedule_list);
        waitFor(() -> schedule.getExpandableListAdapter() != null);
        AppointmentSlot newSlot = (AppointmentSlot) schedule.getExpandableListAdapter().getChild(0, 0);
        assertNotEquals(booked.mSlot.mStart, newSlot.mStart);
        schedule.expandGroup(0);
        schedule.performItemClick(null, 1, 0);
        waitFor(() -> screen.mAppointment.mId != 0 && screen.mAppointment.mId != booked.mId);

        screen.findViewById(R.id.next_button).performClick();
        final ListView patients = (ListView) screen.findViewById(R.id.patient_list);
        waitFor(() -> patients.getAdapter() != null && patients.getAdapter().getCount() > 0);
        patients.performItemClick(null, 0, 0);
        waitFor(() -> screen.findViewById(R.id.cancel_appointment_button).getVisibility() == View.VISIBLE);

        List<Date> free = slotStarts(BOOK);
        assertFalse(free.contains(newSlot.mStart));
        assertTrue("the old slot is free again", free.contains(booked.mSlot.mStart));
    }

    @Test
    public void openRequestFormSendsTheRequest() throws Exception {
        Intent intent = new Intent(app, OpenAppointmentActivity.class).putExtra("appointment_book_id", 302L)
                .putExtra("HOME_URL", "https://www.careportal.example");
        final OpenAppointmentActivity screen = Robolectric.buildActivity(OpenAppointmentActivity.class, intent).setup().get();
        waitFor(() -> screen.findViewById(R.id.scrollForm).getVisibility() == View.VISIBLE);
        assertEquals("QuickCare Urgent Care", text(screen, R.id.tvName));

        ((EditText) screen.findViewById(R.id.etFirstName)).setText("Pat");
        ((EditText) screen.findViewById(R.id.etPhoneNumber)).setText("5555550142");
        screen.findViewById(R.id.btnRequest).performClick();
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString()
                .contains("last name can't be blank"));

        ((EditText) screen.findViewById(R.id.etLastName)).setText("Lee");
        screen.findViewById(R.id.btnRequest).performClick();
        waitFor(() -> StubServer.sharedStore().get("open_appointment_requests") != null
                && !((List<?>) StubServer.sharedStore().get("open_appointment_requests")).isEmpty());
        String sent = (String) ((Map<?, ?>) ((List<?>) StubServer.sharedStore().get("open_appointment_requests")).get(0))
                .get("request");
        assertTrue(sent, sent.contains("\"last_name\":\"Lee\"") && sent.contains("\"provider_name\":\"QuickCare Urgent Care\""));
    }

    @Test
    public void openRequestFormForABookTheServerLacksSaysSoAndCloses() throws Exception {
        Intent intent = new Intent(app, OpenAppointmentActivity.class).putExtra("appointment_book_id", 999L);
        final OpenAppointmentActivity screen = Robolectric.buildActivity(OpenAppointmentActivity.class, intent).setup().get();
        waitFor(screen::isFinishing);
        assertEquals(app.getString(R.string.network_failed), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aSlotAnotherFamilyBookedIsRefused() throws Exception {
        Appointment mine = book(0);
        MyTestSupport.signInAccount(app, "sam.rivera@example.com", "harbor77");
        Appointment request = new Appointment();
        request.mBook = mine.mBook;
        request.mReason = mine.mReason;
        request.mSlot = mine.mSlot;
        request.mType = Appointment.TYPE_BOOKING;
        final List<Exception> errors = new ArrayList<Exception>();
        helper.requestAppointment(request, new SimpleAppointmentListener() {
            @Override
            public void onAppointmentEventException(Exception e) {
                errors.add(e);
            }
        }, TalriliaRootActivity.sDbHelper);
        waitFor(() -> !errors.isEmpty());
        assertEquals("This time is no longer available", errors.get(0).getMessage());
    }

    @Test
    public void signedOutMyAppointmentsAsksForLoginThenLists() throws Exception {
        final Appointment booked = book(0);
        helper.logoutAccount(helper.getCurrentAccount(), new SimpleAppointmentListener() {
            @Override
            public void onAppointmentEventException(Exception e) {
                throw new AssertionError(e);
            }
        });
        assertFalse(helper.isActiveLoginSession());

        final MyAppointments list = Robolectric.buildActivity(MyAppointments.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        AuthDialog dialog = list.mLoginDialog;
        assertTrue(dialog.isShowing());
        ((EditText) dialog.findViewById(R.id.auth_email)).setText("pat.lee@example.com");
        ((EditText) dialog.findViewById(R.id.auth_password)).setText("garden42");
        dialog.findViewById(R.id.auth_submit).performClick();

        final ExpandableListView appointments = (ExpandableListView) list.findViewById(R.id.appointments_list);
        waitFor(() -> appointments.getExpandableListAdapter() != null);
        assertFalse(dialog.isShowing());
        ExpandableListAdapter adapter = appointments.getExpandableListAdapter();
        boolean found = false;
        for (int i = 0; i < adapter.getChildrenCount(0); i++) {
            found |= ((AppointmentWrapper) adapter.getChild(0, i)).getAppointment().mId == booked.mId;
        }
        assertTrue("the member's booking is listed", found);
    }

    @Test
    public void idleMyAppointmentsLogsOutAutomaticallyAndCloses() throws Exception {
        final MyAppointments list = Robolectric.buildActivity(MyAppointments.class).setup().get();
        final ExpandableListView appointments = (ExpandableListView) list.findViewById(R.id.appointments_list);
        waitFor(() -> appointments.getExpandableListAdapter() != null);
        String sessionCookie = AuthCore.getInstance().getSessionCookie();

        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMinutes(20));
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        AlertDialog message = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.auto_logout_message), shadowOf(message).getMessage().toString());
        assertFalse(((Map<?, ?>) StubServer.sharedStore().get("sessions")).containsKey(sessionCookie));
        assertFalse(TalriliaCrypto.key1Exists(app));

        message.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(list.isFinishing());
    }

    // HELPERS

    /** Books the index-th free slot of book 301 for the signed-in user through the helper, as the booking screen does. */
    private Appointment book(int index) throws Exception {
        AppointmentBook book = new AppointmentBook();
        book.mId = BOOK;
        book.mAppointmentStartInterval = 30;
        Appointment request = new Appointment();
        request.mBook = book;
        request.mReason = new AppointmentReason(11, "Annual checkup", 30, null);
        request.mSlot = schedule(BOOK).mScheduleDays.get(0).mAppointments.get(index);
        request.mType = Appointment.TYPE_BOOKING;
        request.mFamilyMember = new FamilyMember();
        request.mFamilyMember.mId = 11;
        final Appointment created = requested(request);
        final Map<String, Appointment> done = new HashMap<String, Appointment>();
        helper.confirmAppointmentRequest(created, "62701", new SimpleAppointmentListener() {
            @Override
            public void onAppointmentEventException(Exception e) {
                throw new AssertionError(e);
            }

            @Override
            public void onAppointmentConfirmSuccess(Appointment appointment) {
                done.put("appointment", appointment);
            }
        });
        waitFor(() -> done.containsKey("appointment"));
        return created;
    }

    private Appointment requested(Appointment request) throws Exception {
        final Map<String, Appointment> result = new HashMap<String, Appointment>();
        helper.requestAppointment(request, new SimpleAppointmentListener() {
            @Override
            public void onAppointmentEventException(Exception e) {
                throw new AssertionError(e);
            }

            @Override
            public void onAppointmentRequestSuccess(Appointment appointment) {
                result.put("appointment", appointment);
            }
        }, TalriliaRootActivity.sDbHelper);
        waitFor(() -> result.containsKey("appointment"));
        Appointment created = result.get("appointment");
        request.mId = created.mId;
        return request;
    }

    private AppointmentSchedule schedule(long bookId) throws Exception {
        AppointmentBook book = new AppointmentBook();
        book.mId = bookId;
        book.mAppointmentStartInterval = 30;
        final Map<String, AppointmentSchedule> result = new HashMap<String, AppointmentSchedule>();
        helper.getAppointmentSchedule(book, new SimpleAppointmentListener() {
            @Override
            public void onAppointmentEventException(Exception e) {
                throw new AssertionError(e);
            }

            @Override
            public void onAppointmentScheduleLoaded(AppointmentSchedule schedule) {
                result.put("schedule", schedule);
            }
        }, new Date(), 7, 11, "new", 0, 0);
        waitFor(() -> result.containsKey("schedule"));
        return result.get("schedule");
    }

    private List<Date> slotStarts(long bookId) throws Exception {
        List<Date> starts = new ArrayList<Date>();
        for (AppointmentSchedule.ScheduleDay day : schedule(bookId).mScheduleDays) {
            for (AppointmentSlot slot : day.mAppointments) {
                starts.add(slot.mStart);
            }
        }
        return starts;
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> storedAppointment(long id) {
        for (Object value : (List<?>) StubServer.sharedStore().get("appointments")) {
            if (String.valueOf(id).equals(((Map<String, Object>) value).get("id"))) {
                return (Map<String, Object>) value;
            }
        }
        throw new AssertionError("no appointment " + id + " on the server");
    }

    private static void chooseItem(int position) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(dialog);
        shadowOf(dialog).clickOnItem(position);
    }

    private static String text(android.app.Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }
}
