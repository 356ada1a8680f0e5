/*
 * Static helpers that the app shares across screens. Auto-logout and log-sync work is scheduled
 * with a Handler or with AlarmManager; each start/stop pair builds the same service intent and
 * request code, so a stop call cancels the alarm its start set. Medication, condition and
 * procedure summaries are assembled from optional parts. A per-install id is kept in the default
 * SharedPreferences, timestamps are made in UTC for analytics, and the session cookie comes from
 * AuthCore. Clickstream rows are written through AnalyticsProvider and later closed per session
 * id. The class ends with string escaping, MD5, query parsing, preference migration and package
 * queries.
 */
package com.lornetra.talriLia.common.util;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;

import com.lornetra.talriLia.common.R;
import com.lornetra.talriLia.log.AnalyticsLogEntry;
import com.lornetra.talriLia.log.AnalyticsProvider;
import com.lornetra.talriLia.my.DocumentDatabase;
import com.lornetra.talriLia.my.InsuranceDataItem;
import com.lornetra.talriLia.my.MyTalriliaDataItem;
import com.lornetra.talriLia.my.MyTalriliaDocument;
import com.lornetra.talriLia.service.AppointmentUserLogoutService;
import com.lornetra.talriLia.services.remote.LogSyncService;
import com.talrilia.auth.AuthCore;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.apache.http.impl.client.BasicCookieStore;
import org.apache.http.impl.cookie.BasicClientCookie;

public class TalriliaHelper {

    private static final String TAG = TalriliaHelper.class.getSimpleName();
    /**
     * Milliseconds in a minute, used to turn a millisecond gap into whole minutes.
     */
    private static final long ONE_MINUTE = 1000 * 60;
    private static final String SHARED_PREFS_INSTALLATION_ID = "installation_id";
    /**
     * Shared formatter for the date-and-time part of log timestamps; the static block below fixes
     * it to UTC.
     */
    private static final DateFormat DATE_FORMAT = new SimpleDateFormat(
            "yyyy-MM-dd HH:mm:ss");
    
    static {
        DATE_FORMAT.setTimeZone(TimeZone.getTimeZone("UTC"));
    }
    
    /**
     * Order of arguments does not matter because of the absolute value; integer division
     * truncates, e.g. a 150000 ms gap gives 2.
     */
    public static long getDifferenceInMinutes(long future, long current) {
        return Math.abs(future - current) / ONE_MINUTE;
    }
    
    public static long getDifferenceInSeconds(long future, long current) {
        return Math.abs(future - current) / 1000;
    }

    /**
     * The runnable fires once after delay milliseconds on the handler's thread; the context is not
     * used here.
     */
    public static void startAutoLogoutTimer(Context context,
            Handler autoLogoutHandler, Runnable autoLogout, int delay) {
        autoLogoutHandler.postDelayed(autoLogout, delay);
    }

    public static void stopAutoLogoutTimer(Context context,
            Handler autoLogoutHandler, Runnable autoLogout) {
        autoLogoutHandler.removeCallbacks(autoLogout);
    }

    public static void restartAutoLogoutTimer(Context context,
            Handler autoLogoutHandler, Runnable autoLogout, int delay) {
        // Removing first keeps the runnable from being queued twice, so the timer counts from now.
        stopAutoLogoutTimer(context, autoLogoutHandler, autoLogout);
        startAutoLogoutTimer(context, autoLogoutHandler, autoLogout, delay);
    }

    public static void startAutoLogoutAlarm(Context context, int delay) {
        // Schedule an alarm to auto-logout after 'delay' milliseconds, this way
        // we can logout the user even if the app is not active
        Intent intent = new Intent(context, AppointmentUserLogoutService.class);
        // Request code 10000 and this intent must match stopAutoLogoutAlarm's so the two refer to
        // the same PendingIntent.
        PendingIntent pending = PendingIntent.getService(context, 10000, intent, 
                PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_CANCEL_CURRENT); // cancel any previous alarm
        
        long oldTime = new Date().getTime();
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // RTC schedules by wall-clock time and does not wake a sleeping device, so the logout can
        // run late, once the device wakes.
        alarmManager.set(AlarmManager.RTC, oldTime + delay, pending);
    }
    
    public static void stopAutoLogoutAlarm(Context context) {
        Intent intent = new Intent(context, AppointmentUserLogoutService.class);
        PendingIntent pending = PendingIntent.getService(context, 10000, intent, 
                PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_CANCEL_CURRENT);
        
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        alarmManager.cancel(pending);
    }

    public static String getMedicationDosageDescription(Context context, String dosage, int unit, int method, String notes) {
    	return getMedicationDosageDescription(context, dosage, unit, method, notes, false);
    }
    
    /**
     * Builds two lines, e.g. ("X", "Y", "Z") gives ["Date: X, Doctor: Y\n", "Notes: Z"]; the
     * newline is added only when the first line has text and notes follow, and any empty part is
     * left out with its label.
     */
    public String[] getConditionSubText(String createdDate, String providerName, String notes) {
    	String[] description = new String[2];
    	StringBuffer subTitle0 = new StringBuffer();
    	if(createdDate.length() > 0) {
    		subTitle0.append("Date: "+createdDate);
    	}
    	if(createdDate.length() > 0 && providerName.length() > 0) {
    		subTitle0.append(", ");
    	}
    	if(providerName.length() > 0) {
    		subTitle0.append("Doctor: "+ providerName);
    	}
    	if ((createdDate.length() > 0) || (providerName.length() > 0)) {
    		if(notes.length() > 0) {
    			subTitle0.append("\n");
    		}
    	}
    	description[0] = subTitle0.toString();
    	
    	StringBuffer subTitle1 = new StringBuffer();
    	if(notes.length() > 0) {
    		subTitle1.append("Notes: "+notes);
    	}
    	description[1] = subTitle1.toString();
    	
    	return description;
    }
    
    /**
     * Nulls count as empty, so (null, "Y") gives "Y" and ("X", "Y") gives "X, Y".
     */
    public String getConditionSubTextBoring(String createdDate, String providerName) {
    	StringBuffer subTitle0 = new StringBuffer();
    	if(createdDate == null) createdDate = "";
    	if(providerName == null) providerName = "";
    	if(createdDate.length() > 0) {
    		subTitle0.append(createdDate);
    	}
    	if(createdDate.length() > 0 && providerName.length() > 0) {
    		subTitle0.append(", ");
    	}
    	if(providerName.length() > 0) {
    		subTitle0.append(providerName);
    	}
    	return subTitle0.toString();
    }
    
    /**
     * Same joining rules as getConditionSubTextBoring.
     */
    public String getProcedureSubTextBoring(String createdDate, String providerName) {
    	StringBuffer subTitle0 = new StringBuffer();
    	if(createdDate == null) createdDate = "";
    	if(providerName == null) providerName = "";
    	if(createdDate.length() > 0) {
    		subTitle0.append(createdDate);
    	}
    	if(createdDate.length() > 0 && providerName.length() > 0) {
    		subTitle0.append(", ");
    	}
    	if(providerName.length() > 0) {
    		subTitle0.append(providerName);
    	}
    	return subTitle0.toString();
    }
    
    /**
     * Joins the dosage, unit, method and notes with the separators below, e.g. dosage "2", unit 3,
     * method 1, notes "with food" gives "2 <units[3]>, <methods[1]>, with food"; unit and method
     * values of 0 or less mean none.
     */
    public static String getMedicationDosageDescription(Context context, String dosage, int unit, int method, String notes, boolean addNotesHint) {
        StringBuffer descr = new StringBuffer();
        // A dosage of "0" is treated as absent.
        if(!TextUtils.isEmpty(dosage) && dosage != null && !dosage.equals("0")) {
            descr.append(dosage);
        }
        if(unit > 0) {
            if(descr.length() != 0) {
                descr.append(" ");
            }
            
            boolean singleUnit = false;
            try {
                // Only a dosage that parses to exactly 1 picks the singular unit names; empty,
                // null or non-numeric text falls back to plural.
                long singularCheck = Long.parseLong(dosage);
                if(singularCheck == 1) {
                    singleUnit = true;
                }
            } catch (NumberFormatException e) {
                // dosage is not a number: use the plural units
            }
            
            Resources res = context.getResources();
            String units;
            if (singleUnit) {
                units = res.getStringArray(R.array.medication_units_single)[unit];
            } else {
                units = res.getStringArray(R.array.medication_units)[unit];
            }
            descr.append(units);
        }
        if(method > 0) {
            if(descr.length() != 0) {
                descr.append(", ");
            }
            descr.append(context.getResources().getStringArray(R.array.medication_methods)[method]);
        }
        if(!TextUtils.isEmpty(notes)) {
            if(descr.length() != 0) {
                descr.append(", ");
            }
            descr.append(notes);
        }
        
        if (descr.length() == 0 && addNotesHint) {
            descr.append("Add details to this saved medication");
        }
        return descr.toString();
    }
    
    private static String createInstallationId(Context context) {
        return UUID.randomUUID().toString();
    }
    
    /**
     * Synchronized so that two first-time callers cannot each generate and store a different UUID;
     * apply updates the in-memory prefs at once, so later reads see the saved id.
     */
    public static synchronized String getInstallationId(Context context) {
        SharedPreferences prefs = PreferenceManager
                .getDefaultSharedPreferences(context);
        String installationId = prefs.getString(SHARED_PREFS_INSTALLATION_ID,
                null);
        if (TextUtils.isEmpty(installationId)) {
            installationId = createInstallationId(context);
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString(SHARED_PREFS_INSTALLATION_ID, installationId);
            editor.apply();
        }
        return installationId;
    }
    
    public static String getAppVersionString(Context context) {
        PackageManager manager = context.getPackageManager();
        PackageInfo info;
        try {
            info = manager.getPackageInfo(context.getPackageName(), 0);
        } catch (NameNotFoundException e) {
            e.printStackTrace();
            // An empty string stands in for the version when the package lookup fails.
            return "";
        }
        return info.versionName;
    }
    
    public static String getFeedbackUrl(Context context) {
        return String.format("%s/feedbacks/new?format=native_webkit&android_version=%s&device_os=%s&device_name=%s",
                "https://www.carehub.example", getAppVersionString(context), Build.VERSION.RELEASE, Build.DEVICE);
    }
    
    public static String getDateForLogs() {
        return getFormattedDateForLogs(new Date());
    }
    
    /**
     * The date part and the "Z" offset suffix are both in UTC, so the suffix is always +0000.
     */
    public static String getFormattedDateForLogs(Date date) {
        // format into logging string, e.g.
        // 2011-01-12T12:19:34+0000
        // all logs should be using UTC
        String datePortion = DATE_FORMAT.format(date).replace(" ", "T");
        // Pattern "Z" prints the zone offset; with UTC it is +0000, giving e.g. "…T12:19:34+0000".
        DateFormat formatter = new SimpleDateFormat("Z");
        formatter.setTimeZone(TimeZone.getTimeZone("UTC"));
        String timeZonePortion = formatter.format(date);
        return datePortion + timeZonePortion;
    }
    
    public static String getSessionId() {
        // The session id is just the current UTC timestamp to the second, so two sessions started
        // in the same second share an id.
        return getDateForLogs();
    }
    
    /**
     * Gets the name of the session cookie used by this instance
     */
    public static String getSessionCookieName() {
    	String env = "";
    	// A "feature-" host segment with digits becomes the env, e.g. "feature-12" gives
    	// "_talrilia_feature_12_session".
    	Pattern p = Pattern.compile("feature-\\d*");
	    Matcher m = p.matcher("https://www.carehub.example");
	    if(m.find()){
	    	env = m.group(0).replace("-", "_");
	    } else {
	    	// Otherwise the first host label is taken, with "www" removed and hyphens made
	    	// underscores.
	    	p = Pattern.compile("//(.*?)\\.");
		    m = p.matcher("https://www.carehub.example");
		    if(m.find()){
		    	env = m.group(1).replace("www", "").replace("-", "_");
		    }
	    }
    	// With an empty env, "_talrilia__session" collapses to "_talrilia_session".
    	return ("_talrilia_" + env +"_session").replace("__", "_");
    }
    
    /**
     * Gets the cookie store used by this instance
     */
    public static BasicCookieStore getSessionCookieStore() {
    	String name = TalriliaHelper.getSessionCookieName();
    	String value = AuthCore.getInstance().getSessionCookie();
    	
    	BasicCookieStore cookieStore = new BasicCookieStore();
    	BasicClientCookie rawCookie = new BasicClientCookie(name, value);
    	// The leading dot lets the cookie go to every subdomain of the site.
    	rawCookie.setDomain(".carehub.example");
    	rawCookie.setPath("/");
    	cookieStore.addCookie(rawCookie);
    	return cookieStore;
    }
    
    public static void appendDeviceId(Uri.Builder uriBuilder, Context context) {
        uriBuilder.appendQueryParameter("udid_hash", getInstallationId(context));
        uriBuilder.appendQueryParameter("android_version", getAppVersionString(context));
    }
    
    public static void appendInsuranceInfo(Uri.Builder uriBuilder, Context context) {
    	String mMemberId = AuthCore.getInstance().getMemberId();
        DocumentDatabase db = new DocumentDatabase(context);
        // Only the first saved insurance item is used; the cast relies on INSURANCE documents
        // being InsuranceDataItem objects.
        List<MyTalriliaDataItem> myTalriliaDataItems = db.getSavedDataItemsSync(mMemberId, MyTalriliaDocument.DOCUMENT_TYPE.INSURANCE);
        if (myTalriliaDataItems != null && myTalriliaDataItems.size() >0) {
            InsuranceDataItem item = (InsuranceDataItem) myTalriliaDataItems.get(0);
            String employerId = String.valueOf(item.getEmployerId());
            String insuranceCarrierId = String.valueOf(item.getCarrierId());
            String insurancePlanId = String.valueOf(item.getPlanId());
            // Employer id is sent only when positive, while carrier and plan ids are always
            // appended once an item exists.
            if (Integer.valueOf(employerId) > 0) {
                uriBuilder.appendQueryParameter("employer_id", String.valueOf(employerId));
            }
            uriBuilder.appendQueryParameter("insurance_carrier_id", insuranceCarrierId);
            uriBuilder.appendQueryParameter("insurance_carrier_plan_id", insurancePlanId);
        }
    }

    public static void closeLogSession(Context context, String sessionId) {
        ContentResolver cr = context.getContentResolver();
        ContentValues values = new ContentValues();
        // Marks every log row with this session id as closed.
        values.put("is_closed", "1");
        String where = String.format("%s = ?", "session_id");
        String[] selectionArgs = {sessionId};
        cr.update(AnalyticsProvider.CONTENT_URI, values, where, selectionArgs);
    }
    
    public static void logClickstreamEvent(ContentResolver cr, String sessionId,
            String action, long actionId, String subAction, String query) {
        // if sessionId is empty, log it as one-shot event with unique session id
        if (TextUtils.isEmpty(sessionId)) {
            // With no session, the event gets a fresh id from the current timestamp so it stands
            // alone.
            sessionId = TalriliaHelper.getSessionId();
        }
        AnalyticsLogEntry entry = new AnalyticsLogEntry(TalriliaHelper.getDateForLogs(), sessionId,
                action, actionId, subAction, query);
        
        ContentValues values = new ContentValues();
        values.put("timestamp", entry.time);
        values.put("session_id", entry.sessionId);
        values.put("action", entry.action);
        values.put("action_id", entry.actionId);
        values.put("subaction", entry.subAction);
        values.put("query", entry.query);
        // The flags are stored as their string forms of the entry's own values.
        values.put("is_closed", String.valueOf(entry.isClosed));
        values.put("is_uploaded", String.valueOf(entry.isUploaded));
        cr.insert(AnalyticsProvider.CONTENT_URI, values);
    }
    
    public static String getStringIfNull(final String string) {
        return string == null ? "" : string;
    }
    
    /**
     * Every double quote becomes a single quote while a preceding backslash is kept, e.g. a\"b
     * gives a\'b.
     */
    public static String changeDoubleQuotes(String str) {
        do {
            str = str.replaceAll("\\\"", "'");
        } while (str.contains("\\\""));

        return str.replaceAll("\"", "'");
    }
    
    public synchronized static String escapeSingleQuote(String str) {
        // First unescapes, repeating until no \' remains (so \\' goes to \' then to '), then
        // escapes every single quote once, e.g. it\'s gives it\'s and it's gives it\'s.
        do {
            str = str.replaceAll("\\\\'", "'");
        } while (str.contains("\\'"));

        return str.replaceAll("'", "\\\\'");
    }

    public static String getMd5String(String string) {
        String md5String = "";
        // A null input returns the marker "emulator" instead of a hash.
        if (string == null) {  // special case for emulator
            md5String = "emulator";
        } else {
            MessageDigest digester;
            try {
                digester = MessageDigest.getInstance("MD5");
            } catch (NoSuchAlgorithmException e) {
                // Returns an empty string when MD5 is unavailable.
                return md5String;
            }
            digester.reset();
            // getBytes uses the platform default charset, so non-ASCII input hashes by that
            // encoding.
            digester.update(string.getBytes());

            byte[] byteBuffer = digester.digest();
            // %032x left-pads with zeros so the hex string is always 32 characters.
            md5String = String.format("%032x", new BigInteger(1, byteBuffer));
        }
        return md5String;
    }
    
    /**
     * Repeated names collect all their values, e.g. "a=1&a=2&b" gives {a:[1,2], b:[""]}; values
     * are not URL-decoded.
     */
    public static Map<String, ArrayList<String>> parseQueryString(String query) {
        Map<String, ArrayList<String>> params = new HashMap<String, ArrayList<String>>();
        if (!TextUtils.isEmpty(query)) {
            for (String param : query.split("&")) {
                String[] kv = param.split("=");
                String name = kv[0];
                // Only the text between the first and second '=' is kept, so "k=x=y" gives "x".
                String value = kv.length > 1 ? kv[1] : "";
                
                ArrayList<String> values;
                if (params.containsKey(name)) {
                    values = params.get(name);
                } else {
                    values = new ArrayList<String>();
                    params.put(name, values);
                }
                values.add(value);
            }
        }
        return params;
    }
    
    public static void startLogUpdateAlarm(Context context, long delay) {
        long future = System.currentTimeMillis() + delay;
        Log.d(TAG, String.format("Starting log update alarm, will trigger around %s", future));
        // start alarm to perform update
        Intent intent = new Intent(context, LogSyncService.class);
        // Extras are not compared when PendingIntents are matched, so this extra does not stop
        // stopLogUpdateAlarm from finding this alarm.
        intent.putExtra("force_open_logs_closed", true);
        // Request code 1000 keeps this alarm apart from the auto-logout alarm's 10000.
        PendingIntent pending = PendingIntent.getService(context, 1000, intent, 
                PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_CANCEL_CURRENT);
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        alarmManager.set(AlarmManager.RTC, future, pending);
    }
    
    public static void stopLogUpdateAlarm(Context context) {
        Log.d(TAG, String.format("Stopping log update alarm"));
        // The same intent as startLogUpdateAlarm's, so the cancel matches the started alarm.
        Intent intent = new Intent(context, LogSyncService.class);
        PendingIntent pending = PendingIntent.getService(context, 1000, intent, 
                PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_CANCEL_CURRENT);
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        alarmManager.cancel(pending);
    }
    
    public static void restartLogUpdateAlarm(Context context, long delay) {
        // Cancelling first means only the new delay stays scheduled.
        stopLogUpdateAlarm(context);
        startLogUpdateAlarm(context, delay);
    }
    
    public static void migrateOldPrefs(Context context, String oldName, 
            SharedPreferences newPrefs, String... keys) {
        SharedPreferences oldPrefs = context.getSharedPreferences(oldName, Context.MODE_PRIVATE);
        Map<String, ?> oldValues = oldPrefs.getAll();
        
        if (!oldValues.isEmpty()) {
            SharedPreferences.Editor newEditor = newPrefs.edit();
            SharedPreferences.Editor oldEditor = oldPrefs.edit();
            
            for (Map.Entry<String, ?> oldEntry : oldValues.entrySet()) {
                // Only the listed keys move; others stay in the old file.
                if (IterUtil.in(oldEntry.getKey(), (Object[])keys)) {
                    Object value = oldEntry.getValue();
                    Log.d(TAG, String.format("Migrating %s of %s (value: %s)", 
                            oldEntry.getKey(), value.getClass(), value));
                    // The value is copied by its exact boxed type, and the key is removed from the
                    // old file in the same pass.
                    if (value.getClass().equals(Integer.class)) {
                        newEditor.putInt(oldEntry.getKey(), (Integer) value);
                    } else if (value.getClass().equals(Float.class)) {
                        newEditor.putFloat(oldEntry.getKey(), (Float) value);
                    } else if (value.getClass().equals(Boolean.class)) {
                        newEditor.putBoolean(oldEntry.getKey(), (Boolean) value);
                    } else if (value.getClass().equals(Long.class)) {
                        newEditor.putLong(oldEntry.getKey(), (Long) value);
                    } else if (value.getClass().equals(String.class)) {
                        newEditor.putString(oldEntry.getKey(), (String) value);
                    }
                    
                    oldEditor.remove(oldEntry.getKey());
                }
            }
            
            oldEditor.apply();
            newEditor.apply();
        }
    }
    
    public static long getPackageBuildDate(Context context) {
        long dateTime = 0;
        try {
            ApplicationInfo ai =
                context.getPackageManager().getApplicationInfo(context.getPackageName(), 0);
            // The build date is read as the timestamp of the classes.dex entry in the installed
            // APK.
            ZipFile zf = new ZipFile(ai.sourceDir);
            ZipEntry ze = zf.getEntry("classes.dex");
            dateTime = ze.getTime();
        } catch (Exception e) {
              e.printStackTrace(); 
        }
        // Returns 0 when the package, the file or the entry cannot be read.
        return dateTime;
    }
    
    public static boolean canDisplayPdf(Context context) {
        PackageManager packageManager = context.getPackageManager();
        Intent testIntent = new Intent(Intent.ACTION_VIEW);
        testIntent.setType("application/pdf");
        // MATCH_DEFAULT_ONLY limits results to activities that accept the default category, as an
        // implicit startActivity would need.
        List list = packageManager.queryIntentActivities(testIntent, PackageManager.MATCH_DEFAULT_ONLY);
        return list.size() > 0;

    }
}
