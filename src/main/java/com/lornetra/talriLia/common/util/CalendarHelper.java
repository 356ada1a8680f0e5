/*
 * Adds an event, and optionally a reminder, to the device calendar through the calendar content
 * provider, driven by a chain of dialogs. startEventProcess finds the provider authority and the
 * calendars, then shows either a warning or a calendar selector; either leads to
 * showDateTimeSelector, whose OK button calls addEventToCalendar. The public event fields are read
 * only at insert time, so they must be set before the user confirms the date. mCalendarAuthority
 * and mEventListener are set by startEventProcess and read later by addEventToCalendar, so that
 * call has to come first.
 */
package com.lornetra.talriLia.common.util;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.TimePicker;
import android.widget.Toast;

import com.lornetra.talriLia.appointment.exception.NoCalendarServiceException;
import com.lornetra.talriLia.appointment.exception.NoCalendarsAvailableException;
import com.lornetra.talriLia.common.R;

import java.util.Date;
import java.util.TimeZone;

public class CalendarHelper {
    private static final String TAG = CalendarHelper.class.getSimpleName();
    /**
     * Event data
     */

    public String mTitle;
    public String mLocation;
    public String mDescription;
    /**
     * Null leaves the eventStatus column out of the insert entirely; true or false are stored as
     * the strings "1" or "0".
     */
    public Boolean mIsConfirmed;
    /**
     * Zero or negative means no hasAlarm flag and no reminder row; a positive value adds both.
     */
    public int mReminderMinutes;


    /**
     * CalendarHelper context
     */
    protected Context mContext;
    /**
     * API calendar authority string
     */
    protected String mCalendarAuthority = "com.android.calendar";
    /**
     * EventListener.
     */
    public interface EventListener {
        /**
         * On Event Add success callback.
         *
         * @param calendarId CalendarID
         * @param eventId EventID
         * @param begin     Begin date
         */
        void onEventAddSuccess(long calendarId, long eventId, Date begin);
        /**
         * On Event Add failure callback.
         */
        void onEventAddFailure();
    }

    /**
     * EventListener.
     */
    private EventListener mEventListener;

    /**
     * CalendarHelper.
     * @param context Context
     */
    public CalendarHelper(Context context) {
        mContext = context;
    }

    /**
     * Adds the calendar event.
     * @param calendarId Calendar ID
     * @param begin Event datetime to add
     */
    final void addEventToCalendar(long calendarId, Date begin) {
        // This ContentValues is cleared and reused for the reminder insert, so the event columns
        // never leak into the reminder row.
        ContentValues vals = new ContentValues();
        Uri uri;

        try {
            vals.put("calendar_id", calendarId);
            vals.put("title", mTitle);
            vals.put("dtstart", begin.getTime());
            // Every event lasts 30 minutes: 30 * 60 * 1000 = 1,800,000 ms is added to the start,
            // so a 10:00 start ends at 10:30.
            vals.put("dtend", begin.getTime() + 30 * 60 * 1000);

            // Only ICE_CREAM_SANDWICH and later providers get an eventTimezone column, set to the
            // device's default zone ID.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                vals.put("eventTimezone", TimeZone.getDefault().getID());
            }
            if (mIsConfirmed != null) {
                vals.put("eventStatus", mIsConfirmed ? "1" : "0");
            }
            if (mLocation != null) {
                vals.put("eventLocation", mLocation);
            }
            if (mDescription != null) {
                vals.put("description", mDescription);
            }
            if (mReminderMinutes > 0) {
                vals.put("hasAlarm", true);
            }

            // Uses whichever authority startEventProcess settled on, either "com.android.calendar"
            // or "calendar".
            uri = Uri.parse(String.format("content://%s/events", mCalendarAuthority));
            uri = mContext.getContentResolver().insert(uri, vals);

            // A null URI means the provider rejected the row. The failure callback fires before
            // the exception, which the catch below turns into the long toast, and the method
            // returns without a reminder or a success callback.
            if (uri == null) {
                if (mEventListener != null) {
                    mEventListener.onEventAddFailure();
                }
                throw new IllegalArgumentException("Event insertion failed");
            }
        }
        catch (IllegalArgumentException e) {
            e.printStackTrace();
            Toast.makeText(mContext, mContext.getString(R.string.unable_to_add_the_event_to_your_calendar), Toast.LENGTH_LONG)
                    .show();
            return;
        }
        try {
            String message = mContext.getString(R.string.event_added_to_calendar_message);
            // The new event's ID is the last path segment of the returned URI, e.g.
            // ".../events/42" gives 42. A non-numeric segment throws NumberFormatException, which
            // is an IllegalArgumentException and so ends in the second catch.
            long eventId = Long.parseLong(uri.getLastPathSegment());

            // The reminder message formats the lead time in milliseconds, e.g. 15 minutes becomes
            // 900,000 ms.
            if (mReminderMinutes > 0) {
                vals.clear();
                vals.put("event_id", eventId);
                vals.put("minutes", mReminderMinutes);
                uri = Uri.parse(String.format("content://%s/reminders", mCalendarAuthority));
                mContext.getContentResolver().insert(uri, vals);

                message = mContext.getString(R.string.event_added_to_calendar_with_reminder_format,
                        MiscUtil.getFormattedTimeString(mContext, mReminderMinutes * 60 * 1000));
            }

            // Success is reported only after the reminder step, so a failure there skips this
            // callback even though the event row exists.
            if (mEventListener != null) {
                mEventListener.onEventAddSuccess(calendarId, eventId, begin);
            }

            Toast.makeText(mContext, message, Toast.LENGTH_SHORT).show();
        }
        catch (IllegalArgumentException e) {
            // By this point the event is already inserted, which is why this toast speaks only of
            // the reminder.
            e.printStackTrace();
            Toast.makeText(mContext, mContext.getString(R.string.added_the_event_but_unable_to_set_a_reminder),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Displays the calendar selector.
     * @param cursor Cursor
     */
    final void showCalendarSelector(final Cursor cursor) {
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);

        builder.setTitle(mContext.getString(R.string.select_a_calendar));

        // The label column must match the one startEventProcess queried for this Android version,
        // or the cursor list would find no such column.
        String displayName = "displayname";

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            displayName = "calendar_displayName";
        }

        // Each row is labelled from the displayName column; on a click, column 0 of the chosen row
        // is the calendar _id from the query.
        builder.setCursor(cursor, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                cursor.moveToPosition(which);

                long calendarId = cursor.getLong(0);

                // The cursor is closed here, after its ID has been read, since the next dialog no
                // longer needs it.
                cursor.close();

                showDateTimeSelector(calendarId);
            }
        }, displayName);

        AlertDialog dialog = builder.create();

        dialog.show();
    }

    /**
     * Displays the date and time selector.
     * @param calendarId CalendarID
     */
    final void showDateTimeSelector(final long calendarId) {
        final LinearLayout layout = new LinearLayout(mContext);
        final DatePicker datePicker;
        final TimePicker timePicker;

        layout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,
                LinearLayout.LayoutParams.FILL_PARENT));
        layout.setOrientation(LinearLayout.VERTICAL);

        datePicker = new DatePicker(mContext);
        timePicker = new TimePicker(mContext);

        layout.addView(datePicker);
        layout.addView(timePicker);

        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);

        builder.setView(layout);
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The legacy Date constructor takes the year minus 1900 and a zero-based month.
                // DatePicker's month is already zero-based, so only the year is offset. Seconds
                // are fixed at 0 and the time is read in the local zone.
                Date begin = new Date(datePicker.getYear() - 1900, datePicker.getMonth(),
                        datePicker.getDayOfMonth(), timePicker.getCurrentHour(), timePicker.getCurrentMinute(), 0);

                addEventToCalendar(calendarId, begin);
            }
        });

        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Shows the warning dialog.
     * @param cursor Cursor
     * @param resId Resource ID
     */
    private void showWarningDialog(final Cursor cursor, int resId) {
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);

        builder.setMessage(resId);
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // With exactly one calendar the selector is skipped and its ID goes straight to
                // the date and time dialog.
                if (cursor.getCount() == 1) {
                    cursor.moveToFirst();

                    long calendarId = cursor.getLong(0);

                    cursor.close();

                    showDateTimeSelector(calendarId);
                }
                else {
                    showCalendarSelector(cursor);
                }
            }
        });
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                //close the dialog
            }
        });

        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Starts the event process.
     * @param msgId Message ID
     * @param listener EventListener
     * @throws NoCalendarServiceException NoCalendarServiceException
     * @throws NoCalendarsAvailableException NoCalendarsAvailableException
     */
    public void startEventProcess(int msgId, EventListener listener) throws NoCalendarServiceException,
            NoCalendarsAvailableException {

        // The authority is reset on every call because the fallback below may have switched it to
        // "calendar" on an earlier call.
        mCalendarAuthority = "com.android.calendar";
        mEventListener = listener;

        Uri uri = Uri.parse(String.format("content://%s/calendars", mCalendarAuthority));
        Cursor cursor;

        // Newer providers return every calendar; older ones are filtered to rows whose selected
        // column is "1".
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            cursor = mContext.getContentResolver().query(uri, new String[] {"_id","calendar_displayName"}, null, null,
                            null);
        }
        else {
            uri = Uri.parse(String.format("content://%s/calendars", mCalendarAuthority));
            cursor = mContext.getContentResolver().query(uri, new String[] {"_id","displayname"}, "selected = ?",
                    new String[] { "1" },null);
        }

        // A null cursor means no provider answered under the first authority, so the query is
        // retried under "calendar" with the older columns.
        if (cursor == null) {
            mCalendarAuthority = "calendar";

            uri = Uri.parse(String.format("content://%s/calendars", mCalendarAuthority));
            cursor = mContext.getContentResolver().query(uri, new String[] {"_id","displayname"}, "selected = ?",
                    new String[] { "1" },null);
        }

        // Checks run in order: no provider at all, then no calendars, then msgId 0 to go straight
        // to the selector, and otherwise the warning whose message is resource msgId.
        if (cursor == null) {
            throw new NoCalendarServiceException();
        }
        else if (cursor.getCount() == 0) {
            throw new NoCalendarsAvailableException();
        }
        else if (msgId == 0) {
            showCalendarSelector(cursor);
        }
        else {
            showWarningDialog(cursor, msgId);
        }
    }
}
