package com.lornetra.talriLia.appointment;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.util.Base64;
import android.util.Log;

import com.lornetra.talriLia.common.NonDbConstants;
import com.lornetra.talriLia.common.util.PostMappable;
import com.lornetra.talriLia.my.TalriliaCrypto;

import java.net.URLEncoder;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONObject;

/**
 * Builds the Navigator URLs and login form for one family member, holding the credentials given at
 * construction.
 */
public class NavigatorAccountHelper {
    private static final String TAG = NavigatorAccountHelper.class.toString();
    String mUserName = null;
    String mPassword = null;
    private String mFamilyMemberId = null;
    private String mPlanSponsorString = null;
    private String mPlanSponsorUrl = null;

    /**
     * For use when linking an already existent user account to Navigator
     *
     */
    public interface LinkingListener {
        void onFinished();
    }

    /**
     * Sets everything required for eventual linking
     *
     * @param username 		The login name of the user on Navigator
     * @param password		Plaintext password of the user on Navigator
     * @param familyMemberId	The family member id used in the Navigator URLs
     */
    public NavigatorAccountHelper(String username, String password, String familyMemberId) {
        mUserName=username;
        mPassword=password;
        mFamilyMemberId = familyMemberId;
    }

    /**
     * Get the URL to the Navigator server
     */
    public String getNavigatorLoginURL(Context context, String appVersionName) {
        // The result is the common path, then the version name, then "/refresh.json".
        StringBuffer url = new StringBuffer(getCommonPartOfUrl(false));

        // Append the document identifier
        url.append(String.format("%s", appVersionName));

        // Append the refresh endpoint
        url.append("/refresh.json");

        // Check to see if we should use the QA path (2)
        if (PreferenceManager.getDefaultSharedPreferences(context).getBoolean("ENABLE_QA_PATH_2", false)) {
            url.append(String.format("&%s", "environment=qapath2"));
        }

        return url.toString();
    }
    /**
     * Get the object to be POSTed to the Navigator server
     */
    public PostMappable getMappable(final Context context, final String appVersionName,
                                    final String selector) {
        // The map is built lazily each time it is posted, so a key that is missing now but
        // available later is picked up then.
        return new PostMappable() {
            @Override
            public Map<String, String> toPostMap() {
                Map<String, String> result = new HashMap<String, String>();
                result.put("service", "aetna");
                result.put("credentials[username]", mUserName);
                result.put("credentials[password]", mPassword);
                byte[] key1 = TalriliaCrypto.getKey1(context);
                // With no key available the whole map is null rather than partial, so callers must
                // handle a null post map.
                if(key1 == null){ // no encryption key available
                    result = null;
                }else{
                    result.put("credentials[encryption_key]",
                            URLEncoder.encode(Base64.encodeToString(key1, Base64.DEFAULT).replace(" ","")));
                    if (selector != null && selector.length() > 0) {
                        result.put("credentials[selector]", selector.replaceAll("\"", "\""));
                    }
                    result.put("android_version", appVersionName);
                }
                return result;
            }

        };
    }
    /**
     * Get the part of the Navigator URL that is common to both data and document requests
     */
    public String getCommonPartOfUrl(boolean onlyDocuments) {
        // Start with the Navigator website URL from constants
        Uri.Builder url = Uri.parse(NonDbConstants.navigator.NAVIGATOR_LOGINURL).buildUpon();

        // Append the family member id
        url.appendEncodedPath(mFamilyMemberId);

        // Append the documents part of the URL
        if (onlyDocuments) {
            url.appendEncodedPath("documents/");
        }
        else {
            url.appendEncodedPath("documents/my-insurances/member_services/");
        }

        return url.build().toString();
    }

    /**
     * Get the URL to the Navigator server for data/document download
     */
    public String getNavigatorDataUrl(Context context, boolean onlyDocuments,
                                      String appVersionName) {
        Uri.Builder url = Uri.parse(getCommonPartOfUrl(onlyDocuments)).buildUpon();

        // Append the document identifier
        url.appendEncodedPath(String.format("%s.json?", appVersionName));

        // Check to see if we should use the QA path (2)
        if (PreferenceManager.getDefaultSharedPreferences(context).getBoolean("ENABLE_QA_PATH_2", false)) {
            url.appendEncodedPath(String.format("&%s", "environment=qapath2"));
        }

        return url.build().toString();
    }


    /**
     * Stores the "updated at" time from the server response in the default preferences.
     *
     * @param json
     * @param context
     */
    public static void setLastUpdateFromResponse(JSONObject json, Context context) {
        String updatedAt;
        updatedAt = json.optString("updatedAt");

        SharedPreferences.Editor editable;

        if (updatedAt != null) {
            if (updatedAt.length() > 0) {
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

                // The Z pattern expects a numeric offset such as +0000; a literal "Z" suffix fails
                // to parse and is only logged.
                DateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");
                df.setTimeZone(TimeZone.getTimeZone("UTC"));

                try {
                    Date lastUpdate = df.parse(updatedAt);

                    editable = prefs.edit();

                    // Stored as Date.toString() text in the device's default time zone, not in the
                    // server's format.
                    editable.putString("LAST_DOCUMENT_UPDATE", lastUpdate.toString());

                    editable.commit();

                } catch (ParseException e) {
                    Log.e(TAG, "Error trying to parse last updated date from server response");
                }
            }
        }
    }
}
