/*
 * Connects the appointment feature to a booking web service, to the device calendar and to local
 * storage for accounts and insurance data. One shared instance from getInstance keeps one HTTP
 * client and an HttpContext whose cookie store carries the login session from call to call. An
 * interceptor adds saved headers to every request. setContext must run before anything that needs
 * the Context, and it also copies WebView cookies into the jar. Request methods build a URL from
 * the base constants and pass it to RemoteUtil with a listener; listeners decode the JSON and
 * report through AppointmentListener. Accounts go into default SharedPreferences as JSON with the
 * password blanked, and insurance carriers and plans are synced into DBHelper along with the
 * newest update time.
 */
package com.lornetra.talriLia.appointment;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.provider.BaseColumns;
import android.provider.CalendarContract;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.widget.Toast;

import com.ralvanix.tpi.analytics.AnalyticsService;
import com.lornetra.talriLia.TalriliaAccountListener;
import com.lornetra.talriLia.TalriliaRootActivity;
import com.lornetra.talriLia.appointment.exception.NoCalendarServiceException;
import com.lornetra.talriLia.appointment.exception.NoCalendarsAvailableException;
import com.lornetra.talriLia.common.R;
import com.lornetra.talriLia.common.util.CacheManager;
import com.lornetra.talriLia.common.util.TalriliaException;
import com.lornetra.talriLia.common.util.TalriliaHelper;
import com.lornetra.talriLia.common.util.MiscUtil;
import com.lornetra.talriLia.common.util.PostMappable;
import com.lornetra.talriLia.common.util.RemoteUtil;
import com.lornetra.talriLia.db.DBHelper;
import com.lornetra.talriLia.model.InsuranceCarrier;
import com.lornetra.talriLia.model.InsuranceCarrierPlan;
import com.talrilia.network.NetworkSession;
import com.talrilia.auth.AuthCore;
import com.talrilia.auth.models.talriLiaUserSession;

import java.net.URLEncoder;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import org.apache.http.Header;
import org.apache.http.HttpRequest;
import org.apache.http.HttpRequestInterceptor;
import org.apache.http.HttpResponse;
import org.apache.http.client.CookieStore;
import org.apache.http.client.protocol.ClientContext;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.ConnectionKeepAliveStrategy;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.cookie.Cookie;
import org.apache.http.impl.client.BasicCookieStore;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.impl.cookie.BasicClientCookie;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Used as a single shared object: the constructor is private, and the HTTP client, cookie state,
 * headers and calendar authority live in instance fields that every call reads and changes.
 */
public class AppointmentSettingHelper {
    
    public static final int UPDATE_CANCEL = 1;

    private static final String TAG = AppointmentSettingHelper.class.getSimpleName();
    private static final String BASE_URL = "https://www.carebook.example";
    private static final String BASE_HTTPS_URL =         
    		String.format("https://%s",Uri.parse(BASE_URL).getAuthority());
    /**
     * Ends in a slash, so callers append a bare id, as in "appointment_books/7" or
     * "appointment_books/7/schedule?...".
     */
    private static final String APPOINTMENT_BOOK_URL = String.format("%s/appointment_books/", BASE_URL);
    private static final String APPOINTMENTS_URL = String.format("%s/appointments/", BASE_URL);
    /**
     * The cancel and update URLs have the same prefix; the HTTP verb tells them apart.
     * cancelAppointmentRequest sends DELETE, while confirm and reschedule send PUT.
     */
    private static final String CANCEL_APPOINTMENT_URL = String.format("%s/appointments/", BASE_HTTPS_URL);
    static final String CONFIRM_APPOINTMENT_URL = String.format("%s/appointments/submit", BASE_HTTPS_URL);
    private static final String CREATE_APPOINTMENT_URL = String.format("%s/appointments/create", BASE_HTTPS_URL);
    private static final String FAMILIES_URL = String.format("%s/families/", BASE_HTTPS_URL);
    private static final String INSURANCE_CARRIER_URL =
        String.format("%s/api/insurance_carriers", BASE_HTTPS_URL);
    private static final String INSURANCE_PLAN_URL =
        String.format("%s/api/insurance_carrier_plans", BASE_HTTPS_URL);
    private static final String LOGIN_URL = String.format("%s/talrilia_user_session.json", BASE_HTTPS_URL);
    private static final String EXPIRE_URL = String.format("%s/talrilia_user_session/expire", BASE_HTTPS_URL);
    private static final String FAMILY_MEMBER_URL = String.format("%s/families/", BASE_HTTPS_URL);
    private static final String NEW_USER_URL = String.format("%s/talrilia_users.json", BASE_HTTPS_URL);
    private static final String PASSWORD_RESET_REQUEST_URL = String.format("%s/password_resets.json", BASE_HTTPS_URL);
    private static final String UPDATE_APPOINTMENT_URL = String.format("%s/appointments/", BASE_HTTPS_URL);
    /**
     * Formats date_needed for getAppointmentSchedule as year/month/day with slashes. The result is
     * then URL-encoded, so each slash goes out as %2F.
     */
    private static final DateFormat DATE_FORMAT = new SimpleDateFormat("yyyy/MM/dd");
    
    
    /**
     * Every request method reports success on one of these callbacks and failure on
     * onAppointmentEventException. A JSON or date parse error is wrapped in a TalriliaException
     * first, except in getAppointmentBook and loginAccount, which pass the raw exception.
     */
    public interface AppointmentListener extends TalriliaAccountListener {
        void onAppointmentBookLoaded(AppointmentBook book);
        void onAppointmentConfirmSuccess(Appointment appointment);
        void onAppointmentEventException(Exception e);
        void onAppointmentLoaded(Appointment appointment);
        void onAppointmentRequestSuccess(Appointment appointment);
        void onAppointmentScheduleLoaded(AppointmentSchedule schedule);
        void onAppointmentUpdateSuccess(Appointment appointment, int updateType);
        void onFamilyMemberCreated(FamilyMember member);
        void onFamilyMembersLoaded(PatientFamily family);
        void onInsuranceCarriersAndPlansLoaded(List<InsuranceCarrierPlan> carriers);
    }
     
    /**
     * Created on the first getInstance call and reused after that.
     */
    private static AppointmentSettingHelper mInstance = null;
    /**
     * Must be set through setContext before any calendar, preference, dialog or toast work. The
     * four-argument addAppointmentToCalendar casts it to TalriliaRootActivity, so on that path it
     * must be that activity.
     */
    Context mContext;
    /**
     * Passed as the cache to some GET requests and null until setCacheManager is called. Several
     * calls pass null in its place so they always go to the network.
     */
    private CacheManager mCache = null;
    /**
     * Set by the probe in addAppointmentToCalendar or isACalendarAvailable to either the current
     * or the legacy provider authority. The four-argument addAppointmentToCalendar builds its
     * events and reminders URIs from it, so a probe must run before that call.
     */
    private String mCalendarAuthority = "com.android.calendar";    
    
    // A single HttpClient is kept so that cookie state is shared across method calls.
    DefaultHttpClient mClient = null;  // client that stores cookies for us.
    /**
     * Passed to most requests so they share one cookie store. Some methods replace its
     * COOKIE_STORE attribute, with a deduplicated store or the navigator session store, and every
     * later request then uses that replacement.
     */
    final HttpContext mHttpContext;
    /**
     * The first store set on mHttpContext. initializeCookieJar always writes to this field, not to
     * the context attribute, so once the attribute has been replaced, imported WebView cookies no
     * longer reach requests.
     */
    private final CookieStore mCookieJar;    
    /**
     * Extra headers that the interceptor adds to each outgoing request. setHeadersAndCookies fills
     * it and clearHeadersAndCookies empties it.
     */
    final Map<String, String> mHeaders;
    /**
     * Use getInstance to get the shared instance.
     */
    
    private AppointmentSettingHelper() {
        // Must run before addHttpRequestIntercepter, because the interceptor is attached to
        // mClient and mClient is null until this call.
        initializeHttpClient();
        mHttpContext = new BasicHttpContext();
        mCookieJar = new BasicCookieStore();
        mHttpContext.setAttribute(ClientContext.COOKIE_STORE, mCookieJar);
        mHeaders = new HashMap<String, String>();
        addHttpRequestIntercepter();
    }
    
    /**
     * Creates the HTTP client with HTTP and HTTPS schemes.
     */
    private void initializeHttpClient() {
        final HttpParams params = new BasicHttpParams();
        // Create and initialize scheme registry 
        SchemeRegistry schemeRegistry = new SchemeRegistry();
        schemeRegistry.register(
                new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
        SSLSocketFactory sslFactory = SSLSocketFactory.getSocketFactory();
        schemeRegistry.register(new Scheme("https", sslFactory, 443));
        
        // Create an HttpClient with the ThreadSafeClientConnManager.
        // This connection manager must be used if more than one thread will
        // be using the HttpClient.
        ClientConnectionManager cm = new ThreadSafeClientConnManager(params, schemeRegistry);
        mClient = new DefaultHttpClient(cm, params);
        // Keep connections alive
        mClient.setKeepAliveStrategy(new ConnectionKeepAliveStrategy() {			
			// Returning Long.MAX_VALUE means the client never expires a pooled connection for
			// being idle, whatever the server's keep-alive header says.
			public long getKeepAliveDuration(HttpResponse response, HttpContext context) {
				return Long.MAX_VALUE;
			}
		});
    }
    
    /**
     * Copies the WebView cookies for the https base into mCookieJar, so the HTTP client continues
     * a session that was started in a WebView. CookieSyncManager.createInstance has to come before
     * CookieManager on older Android versions.
     */
    private void initializeCookieJar() {
    	try {
	    	CookieSyncManager.createInstance(mContext);
	        CookieManager cookieManager = CookieManager.getInstance();
	        String oldCookies = cookieManager.getCookie(BASE_HTTPS_URL);
	        if (!TextUtils.isEmpty(oldCookies)) {
	            Log.d(TAG,"Old Cookies : "+oldCookies);
	        	// A header such as "a=1; b=2" splits into "a=1" and " b=2". The name is trimmed,
	        	// and the value is everything after the first "=", left as is. A piece with no "="
	        	// makes substring throw; the catch below logs it and the remaining pieces are
	        	// skipped.
	        	String[] split = oldCookies.split(";");
	        	for(String cook : split){
	        		int idx = cook.indexOf("=");
	        		BasicClientCookie bcCook  = new BasicClientCookie(
	        			cook.substring(0, idx).trim(),
	        			cook.substring(idx + 1, cook.length()));
	        		// Sets the domain to the host of the https base and the path to "/" so that
	        		// each imported cookie matches every request to that host.
	        		bcCook.setDomain(getDomain(BASE_HTTPS_URL));
	        		bcCook.setPath("/");
	        		mCookieJar.addCookie(bcCook);
		        }  
	        }
        }catch(Exception e) {
        	Log.e(TAG,"Exception during  initializeCookieJar : "+e.getMessage());
        }
    }
        
    /**
     * Each call imports the WebView cookies again, so a new Context also brings along any session
     * the WebView picked up in the meantime.
     */
    public void setContext(Context context) {
        mContext = context;
        initializeCookieJar();
    }
    
    public void setCacheManager(CacheManager cacheManager) {
        mCache = cacheManager;
    }
    
    public static AppointmentSettingHelper getInstance() {
        if (mInstance == null) {
            mInstance = new AppointmentSettingHelper();
        }
        return mInstance;
    }

    /**
     * Runs for every request sent through mClient and adds each entry of mHeaders. Headers saved
     * by setHeadersAndCookies therefore reach all later calls without each caller setting them.
     */
    private void addHttpRequestIntercepter(){
    	mClient.addRequestInterceptor(new HttpRequestInterceptor() {		    
		    public void process(HttpRequest request, HttpContext context) {
		    	for (String key : mHeaders.keySet()) {
		            if (request.containsHeader(key)) {
		                request.removeHeaders("Cookie");
		            }
		            request.addHeader(key, mHeaders.get(key));
		    	}
		    }
		});    	
    }
    
    /**
     * Logs the request line and every header at debug level, one per line.
     */
    final void dumpHeadersAndCookies(HttpRequest r) {
    	Log.d(TAG,r.getRequestLine().toString());
    	for(Header h : r.getAllHeaders()){
    		Log.d(TAG,h.toString());
    	}
    }
    
    /**
     * Probes for a calendar provider and throws NoCalendarServiceException when none answers, or
     * NoCalendarsAvailableException when it lists no calendars. Otherwise it shows a warning
     * dialog. The open cursor goes to the OK listener and is not closed here, so that listener
     * owns it; Cancel goes to a no-op listener.
     */
    public void addAppointmentToCalendar(final Appointment apt, final String screenName) throws NoCalendarServiceException,
           NoCalendarsAvailableException {
        mCalendarAuthority = "com.android.calendar";
        Uri calendars = Uri.parse(String.format("content://%s/calendars", mCalendarAuthority));

        // Verify that calendar is available
        Cursor cursor;
        
        // From API 14 the provider exposes calendar_displayName and all calendars are listed.
        // Older providers use displayname and are filtered to rows whose selected flag is "1".
        if (Build.VERSION.SDK_INT >= 14) {
            cursor = mContext.getContentResolver().query(
                    calendars,
                    new String[] { BaseColumns._ID, "calendar_displayName"},
                    null,
                    null,
                    null);
        } else {
            cursor = mContext.getContentResolver().query(
                    calendars,
                    new String[] { BaseColumns._ID, "displayname"},
                    "selected = ?",
                    new String[] { "1" },
                    null);       
        }       
        // A null cursor means no provider answered at the current authority, so the query is tried
        // again under the legacy "calendar" authority with the old column names.
        // mCalendarAuthority then stays "calendar" for the later inserts.
        if (cursor == null) {
            // fall back to the legacy calendar provider
            mCalendarAuthority = "calendar";
            calendars = Uri.parse(String.format("content://%s/calendars", mCalendarAuthority));
            cursor = mContext.getContentResolver().query(
                    calendars,
                    new String[] { BaseColumns._ID, "displayname"},
                    "selected = ?",
                    new String[] { "1" },
                    null);
        }
        
        if (cursor == null) {
            // cannot access calendar. no calendar service installed
            throw new NoCalendarServiceException();
        }
        if (cursor.getCount() == 0) {
            throw new NoCalendarsAvailableException();
        }

        final Cursor calendarCursor = cursor;

        // Ask user for more information
        AlertDialog.Builder warning = new AlertDialog.Builder(mContext);
        warning.setMessage(R.string.appointment_calendar_warning_message);
        warning.setPositiveButton(R.string.ok, new AppointmentCalendarClickListener(this, apt, calendarCursor, screenName));
        warning.setNegativeButton(R.string.cancel, new NoOpClickListener(this));
        warning.create().show();
        
    }

    /**
     * Inserts the event into the chosen calendar and, if reminderMinutes is positive, a reminder
     * row for it. It reads mCalendarAuthority as set by the last probe. Failures are shown as
     * toasts instead of being thrown.
     */
    final void addAppointmentToCalendar(Appointment apt, long calendarId, int reminderMinutes, String screenName) {
        // log an event when the user decides to add appointments to their calendar
        ((TalriliaRootActivity)mContext).captureData(screenName, apt.mFamilyMember.mId, "add_to_calendar");
        
        ContentValues event = new ContentValues();
        Uri calendarEventUri = null;
         
        try {
            event.put(CalendarContract.Events.CALENDAR_ID, calendarId);
            event.put(CalendarContract.Events.TITLE, String.format("Carebook Appointment: %s", apt.mBook.mProviderCardView.mPrimaryAddress.mName));
            event.put(CalendarContract.Events.DTSTART, apt.mSlot.mStart.getTime());
            event.put(CalendarContract.Events.DTEND, apt.mSlot.mEnd.getTime());
            // In CalendarContract, status 1 means confirmed and 0 means tentative, so an
            // unconfirmed request shows up as tentative.
            event.put(CalendarContract.Events.STATUS, apt.isConfirmed() ? "1" : "0");
            event.put(CalendarContract.Events.EVENT_LOCATION, apt.mBook.mProviderCardView.mPrimaryAddress.toString());
            event.put(CalendarContract.Events.DESCRIPTION, 
                    apt.getDescriptionForCalendar(mContext, apt.mBook.mProviderCardView));            
            
            // convert timezone
            if( (Build.VERSION.SDK_INT >= 14) )
            {
                // The event time zone is set only on API 14 and later, using the device's default
                // zone id.
                event.put(CalendarContract.Events.EVENT_TIMEZONE, TimeZone.getDefault().getID());
            }
            
            // Zero or a negative value means no reminder: HAS_ALARM is left unset, and the
            // reminder insert below is skipped.
            if (reminderMinutes > 0) {
                event.put(CalendarContract.Events.HAS_ALARM, true);
            }
            
            Uri calendarEvents = Uri.parse(String.format("content://%s/events", mCalendarAuthority));
            // The provider returns the new row's URI, or null if the insert failed; the null case
            // is handled just below.
            calendarEventUri = mContext.getContentResolver().insert(calendarEvents, event);
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
            Toast.makeText(mContext, "Unable to add the event to your calendar", Toast.LENGTH_LONG).show();
            return; // Nothing else we can do gracefully here.
        }        
        
        if (calendarEventUri == null) {
            Toast.makeText(mContext, "Unable to add the event to your calendar", Toast.LENGTH_LONG).show();
            return;
        }

        try {
            // Add an alert bell to the event if the reminder is set.
            String addedMessage = mContext.getString(R.string.event_added_to_calendar_message);
            if (reminderMinutes > 0) {
                // The new event id is the last path segment, for example "…/events/42" gives 42,
                // and the reminder row is linked to it. The same ContentValues object is cleared
                // and reused.
                long evtId = Long.parseLong(calendarEventUri.getLastPathSegment());
                event.clear();
                event.put(CalendarContract.Reminders.EVENT_ID, evtId);
                event.put(CalendarContract.Reminders.MINUTES, reminderMinutes);
                Uri reminders =
                    Uri.parse(String.format("content://%s/reminders", mCalendarAuthority));
                mContext.getContentResolver().insert(reminders, event);
                addedMessage = mContext.getString(R.string.event_added_to_calendar_with_reminder_format,
                        MiscUtil.getFormattedTimeString(mContext, reminderMinutes * 60 * 1000));
            }
            Toast.makeText(mContext, addedMessage, Toast.LENGTH_SHORT).show();
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
            Toast.makeText(mContext, "Added the event, but I was unable to set a reminder.", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * POSTs the member to families/{familyId}/members.json. With skipValidation,
     * "?validation=false" is appended. The listener receives isReschedule and the member, so it
     * can carry on with the flow that started the call.
     */
    public void addFamilyMember(FamilyMember newMember, final AppointmentListener listener, 
            boolean skipValidation, final boolean isReschedule)
    {
        String postUrl =
            String.format("%s%s/members.json", FAMILY_MEMBER_URL, newMember.mFamily.mId);
        if (skipValidation) {
            postUrl += "?validation=false";
        }

        RemoteUtil.post(postUrl, newMember, mClient, mHttpContext,
                new CreateFamilyMemberJsonListener(this, listener, isReschedule, newMember));
    }

    public void cancelAppointmentRequest(final Appointment appt, String cancellationReason, final AppointmentListener listener)
    {
        Appointment apt = new Appointment();
        apt.mId = appt.mId;
        apt.mDeletedAt = new Date();
        if (cancellationReason != null) {
            apt.mCancellationReason = cancellationReason;
        }

        // The reason goes in as an encoded remove_message query value, for example "too late"
        // becomes "too+late". A null reason leaves the value empty.
        String postUrl = String.format("%s%s/?remove_message=%s",
            CANCEL_APPOINTMENT_URL, appt.mId,
            cancellationReason == null ? "" : URLEncoder.encode(cancellationReason));
        DefaultHttpClient client = mClient;
        CookieStore cookieStore = (CookieStore)mHttpContext.getAttribute(ClientContext.COOKIE_STORE);
        // Deduplicates the cookie store and puts it back on mHttpContext before the DELETE.
        // Because the attribute is replaced, the deduplicated store is also used by every later
        // request.
        cookieStore = RemoteUtil.deDuplicateCookieStore(cookieStore);
        mHttpContext.setAttribute(ClientContext.COOKIE_STORE, cookieStore);
        RemoteUtil.delete(postUrl, client, mHttpContext, new CancelAppointmentJsonListener(this, listener, appt));
    }

    /**
     * PUTs the appointment to appointments/{id}. zipCode is not sent; it is only handed to the
     * listener.
     */
    public void confirmAppointmentRequest(final Appointment apt, String zipCode, final AppointmentListener listener)
    {
        RemoteUtil.put(String.format("%s%s", UPDATE_APPOINTMENT_URL, apt.mId), apt, mClient, mHttpContext,
                new ConfirmAppointmentJsonListener(this, listener, apt, zipCode));
    }
    
    /**
     * Uses the same PUT as confirmAppointmentRequest but a different listener, which reports the
     * result as a reschedule.
     */
    public void rescheduleAppointment(final Appointment apt, final AppointmentListener listener)
    {
        RemoteUtil.put(String.format("%s%s", UPDATE_APPOINTMENT_URL, apt.mId), apt, mClient, mHttpContext,
                new ConfirmRescheduleJsonListener(this, listener, apt));
    }

    /**
     * Posts the new user to the users URL through RemoteUtil.postSync, with the shared session
     * context.
     */
    public void createAccount(TalriliaUser user, final AppointmentListener listener)
    {
        RemoteUtil.postSync(NEW_USER_URL, user, mClient, mHttpContext,
                new CreateAccountJsonListener(this, listener));
    }    
    /**
     * GETs appointments/{id}.json through the cache and decodes the "appointment" object. The
     * decoded member is swapped for the matching instance in currentUser's family, so the
     * appointment and the family point at the same object. The appointment is then removed from or
     * replaced in that family before the listener is called.
     */
    public void getAppointment(final TalriliaUser currentUser, final long appt_id, final AppointmentListener listener, final DBHelper db) {
        RemoteUtil.JsonListener rh = new RemoteUtil.JsonListener() {

            public void onRemoteException(Exception e) {
                Log.e(TAG,"Exception during  getAppointment : "+e.getMessage());            	
                listener.onAppointmentEventException(e);
            }

            
            public void onDecodeJson(String url, JSONObject json, int statusCode, String body) {
                try {
                    
                    // Get the appointment.
                	JSONObject aptJson = json.getJSONObject("appointment");
                    Appointment appointment = Appointment.fromJson(aptJson, db);
                    // The member is taken from the user's family, as PatientFamily.fromJson does.
                    for (FamilyMember member : currentUser.mFamily.mMembers) {
                        // Compares ids without stopping at the first match, so if two members
                        // share an id, the last one wins. If none matches, the decoded member is
                        // kept.
                        if (member.mId == appointment.mFamilyMember.mId) {
                            appointment.mFamilyMember = member;
                        }
                    }

                    // isNull is true both when "deleted_at" is missing and when it holds JSON
                    // null, so only a real value counts as a cancellation.
                    if (!aptJson.isNull("deleted_at")) {
                        currentUser.mFamily.cancelAppointment(appointment);
                    } else {
                        currentUser.mFamily.replaceAppointment(appointment);
                        
                    }
                    
                    // Notify that we've loaded the appointment.
                    listener.onAppointmentLoaded(appointment);

                } catch (ParseException e) {
                	Log.e(TAG,"Exception during  getAppointment : "+e.getMessage());                	
                    // Parse failures are routed through onRemoteException, so the listener gets
                    // them the same way as network failures, wrapped as TalriliaException.
                    onRemoteException(new TalriliaException(TalriliaException.Type.Unknown,
                            "Failed to parse date from JSON: " + e.getMessage()));
                } catch (JSONException e) {
                	Log.e(TAG,"Exception during  getAppointment : "+e.getMessage());                	
                    onRemoteException(new TalriliaException(TalriliaException.Type.Unknown,
                            "Failed to parse JSON: " + e.getMessage()));
                }
            }
        };

        RemoteUtil.getJsonFromUrl(String.format("%s%s.json", APPOINTMENTS_URL, appt_id),
                mCache, mClient, mHttpContext, rh);
    }
            
    /**
     * GETs appointment_books/{id} through the cache and builds an AppointmentBook. A JSON error
     * reaches the listener unwrapped.
     */
    public void getAppointmentBook(long id, final AppointmentListener listener)
    {
        RemoteUtil.getJsonFromUrl(String.format("%s%s", APPOINTMENT_BOOK_URL, id),
                mCache, mClient, mHttpContext, new RemoteUtil.JsonListener() {

            public void onRemoteException(Exception e) {
            	Log.e(TAG,"Exception during  getAppointmentBook : "+e.getMessage());            	
                listener.onAppointmentEventException(e);
            }
            
            public void onDecodeJson(String url, JSONObject json, int statusCode, String body) {
                try {
                    listener.onAppointmentBookLoaded(AppointmentBook.fromJson(json));
                } catch (JSONException e) {
                	Log.e(TAG,"Exception during  getAppointmentBook : "+e.getMessage());                	                    
                	listener.onAppointmentEventException(e);
                }
            }
        } );
    }

    public void getAppointmentSchedule(final AppointmentBook book,
            final AppointmentListener listener,
            Date dateNeeded, int window, int appointmentReason,
            String patientStatus, long insuranceCarrier, long insurancePlan)
    {
        // Load url with the appropriate params
        String url = String.format("%s%s/schedule?date_needed=%s&appointment_reason=%s&patient_status=%s&window=%s",
                APPOINTMENT_BOOK_URL, book.mId, URLEncoder.encode(DATE_FORMAT.format(dateNeeded)),
                appointmentReason, patientStatus, window);
        // Carrier and plan both positive adds payment_method and payment_type. A positive carrier
        // with plan 0 adds only payment_method, for example carrier 12 gives "&payment_method=12".
        // Any other combination, including a negative plan, adds nothing.
        if (insuranceCarrier > 0 && insurancePlan > 0) {
            url = String.format("%s&payment_method=%s&payment_type=%s", url, insuranceCarrier, insurancePlan);
        } else if (insuranceCarrier > 0 && insurancePlan == 0) {
            url = String.format("%s&payment_method=%s", url, insuranceCarrier);
        }
        
        // Goes through RemoteUtil.getJsonFromUrlSync with the cache, and AppointmentSchedule is
        // built against the book passed in.
        RemoteUtil.getJsonFromUrlSync(url, mCache, mClient, mHttpContext, new RemoteUtil.JsonListener() {

            public void onRemoteException(Exception e) {
            	Log.e(TAG,"Exception during  getAppointmentSchedule : "+e.getMessage());                                        
                listener.onAppointmentEventException(e);
            }
            
            public void onDecodeJson(String url, JSONObject json, int statusCode, String body) {
                try {
                    listener.onAppointmentScheduleLoaded(AppointmentSchedule.fromJson(json, book));
                } catch (ParseException e) {
                	Log.e(TAG,"Exception during  getAppointmentSchedule : "+e.getMessage());                                                            
                	onRemoteException(new TalriliaException(TalriliaException.Type.Unknown,
                            "Failed to parse date from JSON: " + e.getMessage()));
                } catch (JSONException e) {
                	Log.e(TAG,"Exception during  getAppointmentSchedule : "+e.getMessage());                                                            
                	onRemoteException(new TalriliaException(TalriliaException.Type.Unknown,
                            "Failed to parse JSON: " + e.getMessage()));
                }
            }
        } );
    }

    /**
     * Reads the email stored under "appointment_current_account" and looks it up among the saved
     * accounts. Returns null when the email is missing or empty, or when no saved account has that
     * email.
     */
    public TalriliaUser getCurrentAccount() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
        TalriliaUser result = null;
        String currentEmail = prefs.getString("appointment_current_account", null);
        if (!TextUtils.isEmpty(currentEmail)) {
            result = getSavedAccount(currentEmail);
        }
        return result;
    }

    /**
     * Appointments arrive inside the family response, so this simply fetches the family.
     */
    public void getFamilyAppointments(final TalriliaUser user, final AppointmentListener listener, final DBHelper db) {
        getFamilyMembers(user, listener, db);
    }

    public void getFamilyMembers(final TalriliaUser user, final AppointmentListener listener, final DBHelper db)
    {
        // Locale.US keeps the %d digits in ASCII whatever the device locale.
        String url = String.format(Locale.US, "%s%d.json", FAMILIES_URL, user.mFamily.mId);
        CookieStore cookieStore = (CookieStore)mHttpContext.getAttribute(ClientContext.COOKIE_STORE);
        // Like cancelAppointmentRequest, this puts a deduplicated store on the context before the
        // GET, and that store stays in place for later requests.
        cookieStore = RemoteUtil.deDuplicateCookieStore(cookieStore);
        mHttpContext.setAttribute(ClientContext.COOKIE_STORE, cookieStore);
        // Passes no cache, so the family is always fetched from the network.
        RemoteUtil.getJsonFromUrlSync(url, null, mClient, mHttpContext,
                new RemoteUtil.JsonListener() {

            public void onRemoteException(Exception e) {
            	Log.e(TAG,"Exception during  getFamilyMembers : "+e.getMessage());                                                            
                listener.onAppointmentEventException(e);
            }

            
            public void onDecodeJson(String url, JSONObject json, int statusCode, String body) {
                try {
                    // The family is set on the user object passed in by the caller.

                    // Parse the carriers
                    parseAndUpdateInsuranceCarriers(db, json.getJSONArray("insurance_carriers"));
                    // Carriers must be stored before plans, because parseAndUpdateInsurancePlans
                    // skips any plan whose carrier is not yet in the database.
                    parseAndUpdateInsurancePlans(db, json.getJSONArray("insurance_carrier_plans"));

                    // parse the members and their appointments
                    PatientFamily family = PatientFamily.fromJson(json, db);
                    // Update our family member objects
                    user.mFamily = family;

                    // Give a callback that we've loaded.
                    listener.onFamilyMembersLoaded(family);

                } catch (JSONException e) {
                	Log.e(TAG,"Exception during  getFamilyMembers : "+e.getMessage());                                                                                
                    onRemoteException(new TalriliaException(TalriliaException.Type.Unknown,
                            "Failed to parse JSON: " + e.getMessage()));
                } catch (ParseException e) {
                    Log.e(TAG,"Exception during  getFamilyMembers : "+e.getMessage());
                    onRemoteException(new TalriliaException(TalriliaException.Type.Unknown,
                            "Failed to parse date from JSON: " + e.getMessage()));
                }
            }
        } );
    }

    /**
     * Fetches every carrier with its nested plans, or only those changed since fromDate. The time
     * is sent in seconds, for example 1400000000000 ms is sent as 1400000000. No HttpContext is
     * passed. Network failures are only logged, and the listener is not told.
     */
    public void getInsuranceCarrierPlans(final DBHelper db, final AppointmentListener listener, Date fromDate)
    {
        String url = INSURANCE_PLAN_URL;
        if (fromDate != null) {
            url = String.format("%s?last_updated_since=%s", url, fromDate.getTime() / 1000);
        }
        RemoteUtil.getJsonFromUrlSync(url, null, mClient, null, new RemoteUtil.JsonListener() {

            public void onRemoteException(Exception e) {
            	Log.e(TAG,"Exception during  getInsuranceCarrierPlans : "+e.getMessage());                                                                                            	
                // Wait for a network call to succeed before updating the db values
            }


            public void onDecodeJson(String url, JSONObject json, int statusCode, String body) {
                // If "_data" is not an array, this only logs and returns, so the listener gets no
                // callback.
                JSONArray arr = json.optJSONArray("_data");
                if (arr == null) {
                    Log.e(TAG,"Received an object when expecting an array.");
                    return;
                }
                try {
                    listener.onInsuranceCarriersAndPlansLoaded(parseAndUpdateInsuranceCarriersAndPlans(db, arr));
                } catch (JSONException e) {
                	Log.e(TAG,"Exception during  getInsuranceCarrierPlans : "+e.getMessage());                                                                                                                	
                    onRemoteException(new TalriliaException(TalriliaException.Type.Unknown,
                            "Failed to parse JSON: " + e.getMessage()));
                }
            }
        } );
    }

    /**
     * With bookId zero or below, this fetches the global carrier list and syncs it fully: new
     * carriers are created, changed ones renamed and deleted ones removed. With a positive bookId,
     * it fetches the book's carriers and only creates the ones missing from the database. In both
     * cases the listener gets an empty plan list.
     */
    public void getInsuranceCarriers(final DBHelper db, long bookId, final AppointmentListener listener, Date fromDate)
    {
        String url = null;
        final RemoteUtil.JsonListener rh;
        if (bookId <= 0) {
            url = INSURANCE_CARRIER_URL;
            if (fromDate != null) {
                url = String.format("%s?last_updated_since=%s", url, fromDate.getTime() / 1000);
            }
            rh = new RemoteUtil.JsonListener() {

                public void onRemoteException(Exception e) {
                	Log.e(TAG,"Exception during  getInsuranceCarriers : "+e.getMessage());                                                                                                                
                    // Wait for a network call to succeed before updating the db values
                }

                public void onDecodeJson(String url, JSONObject json, int statusCode, String body) {
                    JSONArray jsonArray = json.optJSONArray("_data");
                    if (jsonArray == null) {
                    // A missing "_data" array is reported through onRemoteException, which here
                    // only logs, so the listener gets no callback.
                    onRemoteException(new TalriliaException(TalriliaException.Type.Unknown,
                            "Wait for a json array of carriers instead of 1 carrier."));
                    return;
                    }
                    try {
                        // The second argument is true only for a full load with no fromDate. An
                        // incremental load passes false.
                        // carriers only: this reply has no plans to hand on
                        parseAndUpdateInsuranceCarriers(db, jsonArray);
                        listener.onInsuranceCarriersAndPlansLoaded(new ArrayList<InsuranceCarrierPlan>());
                    } catch (JSONException e) {
                    	Log.e(TAG,"Exception during  getInsuranceCarriers : "+e.getMessage());                                                                                                                                    	
                        onRemoteException(new TalriliaException(TalriliaException.Type.Unknown,
                                "Failed to parse JSON: " + e.getMessage()));
                    }					
				}            	
            };
        } else {
            // The book-specific URL uses the last_updated_at parameter with seconds, while the
            // global URL uses last_updated_since.
            if (fromDate == null) {
                url = String.format("%s%s/insurance_carriers.json", APPOINTMENT_BOOK_URL, bookId);
            } else {
                url = String.format("%s%s/insurance_carriers.json?last_updated_at=%s", APPOINTMENT_BOOK_URL, 
                        bookId, fromDate.getTime() / 1000);
            }
            
            rh = new RemoteUtil.JsonListener() {

                public void onRemoteException(Exception e) {
                	Log.e(TAG,"Exception during  getInsuranceCarriers : "+e.getMessage());                                                                                                                                    	
                    // Wait for a network call to succeed before updating the db values
                }

                public void onDecodeJson(String url, JSONObject json, int statusCode, String body) {
                    JSONArray arr = json.optJSONArray("_data");
                    if (arr == null) {
                    onRemoteException(new TalriliaException(TalriliaException.Type.Unknown,
                            "Wait for a json array of carriers instead of 1 carrier."));
                    return;
                    }
				    try {
                        List<InsuranceCarrier> results = new ArrayList<InsuranceCarrier>();
                        for (int i = 0; i < arr.length(); i++) {
                            JSONObject carrierJson = arr.getJSONObject(i).getJSONObject("insurance_carrier");
                            InsuranceCarrier carrier = InsuranceCarrier.fromJson(carrierJson);
                            // The parsed carrier is replaced by the stored row. Existing rows are
                            // left unchanged, and only a carrier missing from the database is
                            // created from the JSON.
                            carrier = db.getInsuranceCarrier(carrier.getId());
                            if(carrier == null){
                            	carrier = InsuranceCarrier.fromJson(carrierJson);
                            	db.createInsuranceCarrier(carrier);
                            }
                            results.add(carrier);
                        }
					    listener.onInsuranceCarriersAndPlansLoaded(new ArrayList<InsuranceCarrierPlan>());
				    } catch (JSONException e) {
                    	Log.e(TAG,"Exception during  getInsuranceCarriers : "+e.getMessage());                                                                                                                                    				    	
					    onRemoteException(new TalriliaException(TalriliaException.Type.Unknown,
							"Failed to parse JSON: " + e.getMessage()));
				    }
				}
            };
        };
        
        RemoteUtil.getJsonFromUrlSync(url, null, mClient, null, rh);

    }

    /**
     * Scans the saved accounts and returns the first one whose email equals the argument, or null
     * if none does.
     */
    public TalriliaUser getSavedAccount(String email) {
        TalriliaUser result = null;
        List<TalriliaUser> all = getSavedAccounts();
        for (TalriliaUser user : all) {
            if (user.mEmail.equals(email)) {
                result = user;
                break;
            }
        }
        return result;
    }

    /**
     * Accounts are stored under "appointment_users" as one JSON object keyed by email, each value
     * being a user's JSON. An empty object has null names() and gives an empty list. On a parse
     * error the stack trace is printed and the accounts read so far are returned.
     */
    public List<TalriliaUser> getSavedAccounts() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
        List<TalriliaUser> accounts = new ArrayList<TalriliaUser>();
        String accountJson = prefs.getString("appointment_users", null);
        if (!TextUtils.isEmpty(accountJson)) {
            try {
                JSONObject all = new JSONObject(accountJson);
                JSONArray emails = all.names();
                if (emails != null) {
                    for (int i = 0; i < emails.length(); i++) {
                        accounts.add(TalriliaUser.fromJson(all.getJSONObject(emails.getString(i))));
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }
        return accounts;
    }
    

    /**
     * Runs the same provider probe as addAppointmentToCalendar, so it also sets
     * mCalendarAuthority. It closes its cursor and returns true only when at least one calendar
     * row is found.
     */
    public boolean isACalendarAvailable()
    {
        boolean available = false;

        mCalendarAuthority = "com.android.calendar";
        Uri calendars = Uri.parse(String.format("content://%s/calendars", mCalendarAuthority));

        // Verify that calendar is available
        Cursor cursor;
        
        if (Build.VERSION.SDK_INT >= 14) {
            cursor = mContext.getContentResolver().query(
                    calendars,
                    new String[] { BaseColumns._ID, "calendar_displayName"},
                    null,
                    null,
                    null);
        } else {
            cursor = mContext.getContentResolver().query(
                    calendars,
                    new String[] { BaseColumns._ID, "displayname"},
                    "selected = ?",
                    new String[] { "1" },
                    null);       
        }       
        if (cursor == null) {
            // fall back to the legacy calendar provider
            mCalendarAuthority = "calendar";
            calendars = Uri.parse(String.format("content://%s/calendars", mCalendarAuthority));
            cursor = mContext.getContentResolver().query(
                    calendars,
                    new String[] { BaseColumns._ID, "displayname"},
                    "selected = ?",
                    new String[] { "1" },
                    null);
        }
        
        if (cursor != null) {
            available = cursor.getCount() > 0;
            cursor.close();
        }
        return available;
    }

    /**
     * Turns an error body into display text. The body is the cause's message if there is a cause,
     * otherwise the exception's own message. The "errors" array is joined with newlines, so
     * {"errors":["a","b"]} gives "a\nb". An "error" or "message" string, a bare array or a bare
     * JSON string is returned directly.
     */
    protected String jsonErrorsToString(Exception e) throws JSONException {
    	/*{"errors":["There was an error authenticating your username and password."],"response":401}
    	{"error":"Validation failed","details":["Last updated\u201d is missing."],"complete":true,"status_code":200}
    	{"message":"This appointment will be denied because it is too close to the requested appointment time","appointment_denied":true}*/
        String errorString = e.getCause() == null ? e.getMessage() : e.getCause().getMessage();
        JSONArray jErrors = null;
        if (errorString != null) {
            Object json = new JSONTokener(errorString).nextValue();
            if (json instanceof JSONObject) {
                JSONObject error = (JSONObject) json;
                if(errorString.contains("\"errors\":")){
                	jErrors = error.getJSONArray("errors");
                }
                else if(errorString.contains("\"error\":")){
                	return error.getString("error");
                }
                else if( error.has("message")){
                	return error.getString("message");
                }                	
            } else if (json instanceof JSONArray){
                jErrors = (JSONArray) json;
            } else if (json instanceof String) {
                // plain string error
                return (String) json;
            }
        }
        // When no array was found, including when the body is null, the localized message is
        // parsed as an array and its items are joined with newlines. If that text is not an array,
        // the JSONException goes to the caller.
        if (jErrors == null) {
            jErrors = new JSONArray(e.getLocalizedMessage());
            StringBuilder errorsStringBuilder = new StringBuilder();
            for (int i = 0; i < jErrors.length(); i++) {
            	errorsStringBuilder.append(jErrors.get(i));                
            	if( i < (jErrors.length()-1) ) { 
            		errorsStringBuilder.append("\n");
            	}
            }
            errorString = errorsStringBuilder.toString();
        }
        else{
	        errorString = "";
	        for (int i = 0; i < jErrors.length(); i++) {
	            errorString += (i > 0 ? "\n" : "") + jErrors.getString(i);
	        }
        }
        return errorString;
    }

    public void loginAccount(final TalriliaUser user, final AppointmentListener listener) {
        // The credentials are posted as Rails-style form fields nested under
        // talriLia_user_session.
        PostMappable reqData = new PostMappable() {

            public Map<String, String> toPostMap() {
                Map<String, String> login = new HashMap<String, String>();
                login.put("talrilia_user_session[email]", user.mEmail);
                login.put("talrilia_user_session[password]", user.mPassword);
                return login;
            }
        };

        RemoteUtil.postSync(LOGIN_URL, reqData, mClient, mHttpContext,
                new RemoteUtil.JsonListener() {

            public void onRemoteException(Exception e) {
            	Log.e(TAG,"Exception during  loginAccount : "+e.getMessage());                                                                                                                                    	                    	
                listener.onAppointmentEventException(e);
            }

            
            // On success the returned user is saved as the current account, with its password
            // blanked in storage, before the listener is told.
            public void onDecodeJson(String url, JSONObject json, int statusCode, String body) {
                try {
                    TalriliaUser loggedIn = TalriliaUser.fromJson(json);
                    saveAccount(loggedIn, true);
                    listener.onAccountLogin(loggedIn, null, null);
                } catch (JSONException e) {
                    listener.onAppointmentEventException(e);
                } catch (ParseException e) {
                    listener.onAppointmentEventException(e);
                }
                
            }
        } );
    }
    
    /*
     * Logout the user and nullify important fields
     */
    public synchronized void logoutAccount(final TalriliaUser user, final AppointmentListener listener) {
        Log.d(TAG,"Account logout.");
        user.mFamily = null;
        try {
            saveAccount(user, true);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        //Clearing out the stored CCE data
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
        SharedPreferences.Editor editor = prefs.edit();
        editor.remove("CCE_PREFERENCES_DATA");
        editor.commit();
        
        PostMappable reqData = new PostMappable() {

            public Map<String, String> toPostMap() {
                Map<String, String> logout = new HashMap<String, String>();
                logout.put("logout", "true");
                return logout;
            }
        };

        RemoteUtil.postSync(LOGIN_URL, reqData, mClient, mHttpContext,
                new RemoteUtil.JsonListener() {

            public void onRemoteException(Exception e) {
            	Log.e(TAG,"Exception during  logoutAccount : "+e.getMessage());                                                                                                                                    	                            	
                listener.onAppointmentEventException(e);
            }

            
            public void onDecodeJson(String url, JSONObject json, int statusCode, String body) {
                try {
                    // Saves again after the server replies. The family is still null here, so the
                    // stored account has no family data.
                    saveAccount(user, true);
                    listener.onAccountLogout(user);
                } catch (JSONException e) {
                    listener.onAppointmentEventException(e);
                }
                
            }
        } );
        
        // Nuke all of our auth information currently
        AuthCore.getInstance().clearSession();
        NetworkSession.getInstance().reset();
    }

    /**
     * Degraded logout from the appointment logout account. Will expire the
     * server side session and nullify important login information.
     *
     * @param user TalriliaUser object
     * @param listener listener notified of the result
     */
    public synchronized void degradedLogoutAccount(final TalriliaUser user,
        final AppointmentListener listener) {

        Log.d(TAG,"Degraded account logout.");

        user.mFamily = null;
        try {
            saveAccount(user, true);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Clearing out the stored CCE data
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
        SharedPreferences.Editor editor = prefs.edit();
        editor.remove("CCE_PREFERENCES_DATA");
        editor.commit();

        PostMappable reqData = new PostMappable() {

            public Map<String, String> toPostMap() {
                Map<String, String> logout = new HashMap<String, String>();
                logout.put("logout", "true");
                return logout;
            }
        };

        RemoteUtil.postSync(EXPIRE_URL, reqData, mClient, mHttpContext,
            new RemoteUtil.JsonListener() {

                public void onRemoteException(Exception e) {
                	Log.e(TAG,"Exception during  degradedLogoutAccount : "+e.getMessage());                	                    	
                    listener.onAppointmentEventException(e);
                }

                public void onDecodeJson(String url, JSONObject json, int statusCode, String body) {
                    try {
                        saveAccount(user, true);
                        listener.onAccountLogout(user);
                    } catch (JSONException e) {
                        listener.onAppointmentEventException(e);
                    }
                }
        } );

        // Forget the current account
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(mContext);
        SharedPreferences.Editor ed = pref.edit();
        ed.remove("appointment_current_account");
        ed.commit();

        AuthCore.getInstance().setSession((talriLiaUserSession) null);

        Log.d("degrading","appt setting helper- set high to false");
    }

    /**
     * For each item: a carrier missing from the database is created, even if it carries
     * deleted_at. An existing carrier is deleted when deleted_at holds a value, and renamed
     * otherwise. The newest last_updated_at, in seconds × 1000, is then recorded, for example
     * 1300000000 and 1350000000 record 1350000000000.
     */
    protected List<InsuranceCarrier> parseAndUpdateInsuranceCarriers(DBHelper db, JSONArray carriers) throws JSONException {
        List<InsuranceCarrier> results = new ArrayList<InsuranceCarrier>();
        JSONObject carrierJson;

        long newestTimestamp = new Date(111, 0, 1).getTime();   // Jan 1, 2011 as the baseline.
        InsuranceCarrier carrier;
        for (int i = 0; i < carriers.length(); i++) {
            carrierJson = carriers.getJSONObject(i).getJSONObject("insurance_carrier");
            carrier = db.getInsuranceCarrier(carrierJson.getLong("id"));
            if (carrier == null) {
                carrier = InsuranceCarrier.fromJson(carrierJson);
                db.createInsuranceCarrier(carrier);
            } else {
                // If carrier is deleted, remove from db.
                if (carrierJson.has("deleted_at")
                        && carrierJson.getString("deleted_at") != null 
                        && !carrierJson.getString("deleted_at").equalsIgnoreCase("null")) {
                    db.deleteInsuranceCarrier(carrier.getId());
                } else {
                    carrier.setName(carrierJson.getString("name"));
                    db.updateInsuranceCarrier(carrier);
                }
            }
            // An item without a numeric last_updated_at is skipped for the timestamp only; its
            // database change has already been made.
            try {
                long current = carrierJson.getLong("last_updated_at") * 1000;
                newestTimestamp = current > newestTimestamp ? current : newestTimestamp;
            } catch (JSONException ignored) {
            }
        }

        setLastInsuranceUpdateTime(newestTimestamp);
        return results;
    }

    /**
     * Like parseAndUpdateInsuranceCarriers, but each carrier must also contain an
     * "insurance_carrier_plans" array; getJSONArray throws if it is missing. Missing plans are
     * created, while existing plans are left unchanged. Every plan is linked to its carrier and
     * returned, even when that carrier was just deleted.
     */
    protected List<InsuranceCarrierPlan> parseAndUpdateInsuranceCarriersAndPlans(DBHelper db,
            JSONArray carriers) throws JSONException {
        List<InsuranceCarrierPlan> results = new ArrayList<InsuranceCarrierPlan>();
        JSONObject carrierJson;

        long newestTimestamp = new Date(111, 0, 1).getTime();   // Jan 1, 2011 as the baseline.
        InsuranceCarrier carrier;
        JSONArray plans;
        for (int i = 0; i < carriers.length(); i++) {
            carrierJson = carriers.getJSONObject(i).getJSONObject("insurance_carrier");
            plans = carrierJson.getJSONArray("insurance_carrier_plans");
            carrier = db.getInsuranceCarrier(carrierJson.getLong("id"));
            if (carrier == null) {
                carrier = InsuranceCarrier.fromJson(carrierJson);
                db.createInsuranceCarrier(carrier);
            } else {
                // If carrier is deleted, remove from db.
                if (carrierJson.has("deleted_at")
                        && carrierJson.getString("deleted_at") != null 
                        && !carrierJson.getString("deleted_at").equalsIgnoreCase("null")) {
                    db.deleteInsuranceCarrier(carrier.getId());
                } else {
                    carrier.setName(carrierJson.getString("name"));
                    db.updateInsuranceCarrier(carrier);
                }
            }

            for (int j = 0; j < plans.length(); j++) {
                JSONObject planJson = plans.getJSONObject(j);
                InsuranceCarrierPlan plan = db.getInsuranceCarrierPlan(planJson.getLong("id"));
                if (plan == null) {
                    plan = InsuranceCarrierPlan.fromJson(planJson);
                    db.createInsuranceCarrierPlan(plan);
                }
                plan.setCarrier(carrier);
                results.add(plan);

                try {
                    long current = planJson.getLong("last_updated_at") * 1000;
                    // Both plan and carrier timestamps count towards the newest value, so a plan
                    // edited later than its carrier still moves the stored time forward.
                    newestTimestamp = current > newestTimestamp ? current : newestTimestamp;
                } catch (JSONException ignored) {
                }
            }

            try {
                long current = carrierJson.getLong("last_updated_at") * 1000;
                newestTimestamp = current > newestTimestamp ? current : newestTimestamp;
            } catch (JSONException ignored) {
            }
        }

        setLastInsuranceUpdateTime(newestTimestamp);
        return results;
    }

    /**
     * Plans arrive as a flat list with insurance_carrier_id. A plan whose carrier is not in the
     * database is skipped completely, including its timestamp. Otherwise a missing plan is
     * created, an existing one is deleted when deleted_at holds a value, and renamed and relinked
     * when it does not.
     */
    protected List<InsuranceCarrierPlan> parseAndUpdateInsurancePlans(DBHelper db, JSONArray plans) throws JSONException {
        List<InsuranceCarrierPlan> results = new ArrayList<InsuranceCarrierPlan>();
        InsuranceCarrierPlan plan;
        JSONObject planJson;

        long newestTimestamp = new Date(111, 0, 1).getTime();   // Jan 1, 2011 as the baseline.
        for (int i = 0; i < plans.length(); i++){
            planJson = plans.getJSONObject(i).getJSONObject("insurance_carrier_plan");
            InsuranceCarrier carrier = db.getInsuranceCarrier(planJson.getLong("insurance_carrier_id"));
            if (carrier == null) continue;

            plan = db.getInsuranceCarrierPlan(planJson.getLong("id"));
            if (plan == null) {
                plan = InsuranceCarrierPlan.fromJson(planJson);
                plan.setCarrier(carrier);
                db.createInsuranceCarrierPlan(plan);
            } else {
                // If plan is deleted, remove from db.
                if (planJson.has("deleted_at")
                        && planJson.getString("deleted_at") != null 
                        && !planJson.getString("deleted_at").equalsIgnoreCase("null")) {
                    db.deleteInsuranceCarrierPlan(plan.getId());
                } else {
                    plan.setName(planJson.getString("name"));
                    plan.setCarrier(carrier);
                    db.updateInsurancePlan(plan);
                }
                
            }

            try {
                long current = planJson.getLong("last_updated_at") * 1000;
                newestTimestamp = current > newestTimestamp ? current : newestTimestamp;
            } catch (JSONException ignored) {
            }
        }
        setLastInsuranceUpdateTime(newestTimestamp);
        return results;
    }

    /**
     * Posts the appointment itself to the create URL and reports through
     * AppointmentRequestJsonListener.
     */
    public void requestAppointment(Appointment appt,
            final AppointmentListener listener, final DBHelper db)
    {
        RemoteUtil.postSync(CREATE_APPOINTMENT_URL, appt, mClient, mHttpContext, 
                new AppointmentRequestJsonListener(this, listener, db, appt));
        
    }

    /**
     * Posts the caller's own map in place of the appointment, while the conflict listener still
     * receives appt and db for handling the reply.
     */
    public void requestAppointment(Appointment appt,
            final AppointmentListener listener, final DBHelper db, PostMappable mapToPost)
    {
        RemoteUtil.postSync(CREATE_APPOINTMENT_URL, mapToPost, mClient, mHttpContext, 
                new AppointmentRequestConflictJsonListener(this, listener, db, appt));
        
    }

    /**
     * Rebuilds the whole account map from the saved accounts and then puts this user under its
     * email. A user saved earlier with the same email is overwritten instead of duplicated. The
     * password is blanked while toJson runs, so the stored JSON never holds it, and the in-memory
     * value is put back afterwards.
     */
    public synchronized void saveAccount(TalriliaUser user, boolean loadAsCurrentAccount) throws JSONException {
        List<TalriliaUser> all = getSavedAccounts();
        JSONObject json = new JSONObject();
        String pw = user.mPassword;

        // Do not store passwords!
        user.mPassword = "";
        for (TalriliaUser u : all) {
            json.put(u.mEmail, u.toJson());
        }

        // Put our current account in the list
        json.put(user.mEmail, user.toJson());

        // Store all
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("appointment_users", json.toString());

        // When loadAsCurrentAccount is true, the same commit also makes this email the one
        // getCurrentAccount returns.
        if (loadAsCurrentAccount) {
            editor.putString("appointment_current_account", user.mEmail);
        }

        editor.commit();

        // Replace the password now (PW's only stored in memory)
        user.mPassword = pw;
    }

    /**
     * Only moves the stored time forward. A value no greater than what is stored (0 if nothing is)
     * is ignored, so an older or partial sync cannot roll it back.
     */
    private void setLastInsuranceUpdateTime(long timestamp) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
        if (timestamp > prefs.getLong("appointment_last_insurance_update", 0)) {
            // Have the newest insurance update, store it.
            SharedPreferences.Editor editor = prefs.edit();
            editor.putLong("appointment_last_insurance_update", timestamp);
            editor.commit();
        }
    }
    
	public String getDomain(String url){
		Uri uri = Uri.parse( url==null? AppointmentSettingHelper.BASE_HTTPS_URL : url);
		return uri.getHost();		
	}
    
    /**
     * If we have cookies to save, we save them in case a login process needs to use them.
     * @param cookies
     */
    public void setHeadersAndCookies(Map<String, String> headers, CookieStore cookies) {
        if (headers != null && !headers.isEmpty()) {
            mHeaders.putAll(headers);
        }
        if (cookies != null) {
        	clearWebViewCookies();
            CookieStore store = (CookieStore)
                mHttpContext.getAttribute(ClientContext.COOKIE_STORE);
            for (Cookie cookie : cookies.getCookies()) {
            	BasicClientCookie cook = (BasicClientCookie)cookie;             	
            	cook.setDomain(getDomain(AppointmentSettingHelper.BASE_HTTPS_URL));
            	cook.setPath("/");
            	store.addCookie(cookie);
            }
        }
    }

	// checks against the cookie string
	public static boolean isActiveLoginSessionLow() {
		if (AuthCore.getInstance().getSessionCookie() != null)
			return true;
		else
			return false;
	}
	
	// checks against the talriLia Session Object
	public boolean isActiveLoginSession() {
		if (AuthCore.getInstance().getSession() != null)
			return true;
		else
			return false;
	}
    
    /**
     * Empties mHeaders, then clears whichever store is currently on mHttpContext, which may be a
     * deduplicated or navigator store and not mCookieJar. WebView cookies are cleared last, so no
     * old session can be imported again.
     */
    public void clearHeadersAndCookies() {
    	Log.d(TAG,"Clear headers and cookies.");    	
        mHeaders.clear();

        CookieStore store = (CookieStore) mHttpContext.getAttribute(ClientContext.COOKIE_STORE);
        if (store != null) {
            store.clear();
        }

        clearWebViewCookies();
    }


    /**
     * removeAllCookie followed by sync writes the removal to the WebView's persistent store. Any
     * failure is logged and ignored.
     */
    private void clearWebViewCookies(){
    	try {
	    	CookieManager cookieManager = CookieManager.getInstance();
	        cookieManager.removeAllCookie();
	        CookieSyncManager.getInstance().sync();
    	}
        catch (Exception e){
        	Log.e(TAG,"Exception during  clearing webview cookies : "+e.getMessage());             	
        }

    }
    
    
    /**
     * Lists the rows of the probe cursor by display name, choosing the column name by API level to
     * match the query that produced the cursor, and logs the choose-calendar screen with the
     * appointment id.
     */
    final void showCalendarSelector(final Cursor cal, final Appointment apt, final String screenName) {
        AlertDialog.Builder select = new AlertDialog.Builder(mContext);
        final String columnName = Build.VERSION.SDK_INT >= 14 ? "calendar_displayName"
            : "displayname";
        select.setTitle("Select a Calendar");
        // The click listener moves the cursor to the clicked row, reads the calendar id from its
        // first column (_ID) and closes the cursor.
        select.setCursor(cal, new AppointmentReminderCalendarClickListener(this, cal, apt, screenName), columnName);
        select.create().show();
        AnalyticsService.showAppointmentChooseCalendarScreen(mContext,
                Long.toString(apt.mId));
    }

    /**
     * Offers the entries of R.array.reminder_times. The click listener receives the chosen index
     * along with the appointment and calendar id.
     */
    final void showReminderSelector(final Appointment apt, final long calId, final String screenName) {
        // Show the user a time selector for their reminder.
        AlertDialog.Builder select = new AlertDialog.Builder(mContext);
        select.setTitle("Select a Reminder Time");
        select.setItems(R.array.reminder_times, new AppointmentReminderTimeClickListener(this, apt, calId, screenName));
        select.create().show();
    }    

    /**
     * Sends the email as an encoded query value with no body, so "+" becomes %2B and "@" becomes
     * %40.
     */
    public void submitPasswordResetRequest(final String email, final AppointmentListener listener) {
        String url = String.format("%s?email=%s", PASSWORD_RESET_REQUEST_URL,
                URLEncoder.encode(email));
        RemoteUtil.post(url, null, mClient, mHttpContext, new PasswordResetJsonListener(this, listener));
    }

    /**
     * PUTs the member to families/{familyId}/members/{memberId}.json, with "?validation=false"
     * appended when skipValidation is set.
     */
    public void updateFamilyMember(final FamilyMember fm, final AppointmentListener listener,
            boolean skipValidation, final boolean isReschedule)
    {
        String postUrl =
            String.format("%s%s/members/%s.json", FAMILY_MEMBER_URL, fm.mFamily.mId, fm.mId);
        if (skipValidation) {
            postUrl += "?validation=false";
        }

        RemoteUtil.put(postUrl, fm, mClient, mHttpContext,
                new UpdateFamilyMemberJsonListener(this, fm, listener, isReschedule));
    }
    
    
	public void attemptNavigatorLogin(String postUrl,
			PostMappable linked, final NavigatorAccountListener listener) {
		
		// Replaces the context's cookie store with the one from TalriliaHelper, and every later
		// request through mHttpContext keeps using it until something replaces it again.
		BasicCookieStore talriliaCookies = TalriliaHelper.getSessionCookieStore();		
		mHttpContext.setAttribute(ClientContext.COOKIE_STORE, talriliaCookies);		
		
		// The wrapper lets the delayed runnable cancel this one call, so a reply that arrives late
		// is not delivered after the timeout.
		final NavigatorAccountCancelableListener cancelableListener = new NavigatorAccountCancelableListener(this, listener);
		
		// PUTs the link data to the caller's URL with the session cookies from TalriliaHelper.
		RemoteUtil.put(postUrl, linked, mClient, mHttpContext, cancelableListener);
		
		Handler h = new Handler();
		// After 60,000 ms (one minute) the call is cancelled, which reports the login error unless a
		// response already arrived. Handler() needs a thread with a Looper, normally the main thread.
		h.postDelayed(new NavigatorAccountCancelRunnable(this, cancelableListener), 60*1000);
		
	}


    /**
     * Loads navigator data for the power plant user from the given url.
     * @param dataUrl - url of the navigator data
     * @param listener - onresponse gets the listener JSONData which may need to
     * be parsed. onFailure handles the case where the object doesn't exist
     * (means no linked account).
     */
    public void getNavigatorData(String dataUrl,
        final NavigatorAccountListener listener) {

        // As in attemptNavigatorLogin, the context switches to the session cookie store, and it
        // stays in place afterwards.
        BasicCookieStore talriliaCookies = TalriliaHelper.getSessionCookieStore();
        mHttpContext.setAttribute(ClientContext.COOKIE_STORE, talriliaCookies);

		final NavigatorAccountCancelableListener cancelableListener = new NavigatorAccountCancelableListener(this, listener);

        // No cache is passed, so the data is always fetched fresh.
        RemoteUtil.getJsonFromUrl(dataUrl, null, mClient, mHttpContext,
            cancelableListener);
		
		Handler h = new Handler();
		// Uses the same one-minute cancel as attemptNavigatorLogin, so a GET that does not answer
		// in time reaches the listener as a failure.
		h.postDelayed(new NavigatorAccountCancelRunnable(this, cancelableListener), 60*1000);
		
    }
    
	/**
	 * Sends the DELETE with the session cookie store in place and ignores the reply through a
	 * no-op listener.
	 */
	public void deleteNavigatorLinkedAccount(
			String deleteUrl) {
		
		BasicCookieStore talriliaCookies = TalriliaHelper.getSessionCookieStore();
		mHttpContext.setAttribute(ClientContext.COOKIE_STORE, talriliaCookies);
		
		RemoteUtil.delete(deleteUrl, mClient, mHttpContext, new NoOpJsonListener(this));
		
	}
}
