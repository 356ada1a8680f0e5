/*
 * Builds the JSON bodies for uploading analytics logs and stack traces. Each log entry becomes an
 * object with timestamp, launch_timestamp, a slash-joined activity string and id.
 * convertLogsToJSONArray collects the entries, and convertToJSONObjectToSend or
 * prepareLogJsonForUpload wraps the array with installation and device details. Stack traces
 * follow a parallel path through convertStacktraceToJSONObject and
 * convertToStackTraceJSONObjectToSend. Apart from the two methods that declare JSONException,
 * these methods print put failures and return whatever has been built.
 */
package com.lornetra.talriLia.common.util;

import android.content.Context;

import com.lornetra.talriLia.log.AnalyticsLogEntry;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TalriliaJSONHelper {

    private static final String TAG = TalriliaJSONHelper.class.getSimpleName();

    /**
     * Maps sessionId to launch_timestamp and joins action, actionId, subAction and query with
     * slashes, so "open", 3, "list", "q1" gives "open/3/list/q1"; String.format writes a null
     * field as "null", and any JSONException reaches the caller.
     */
    public static JSONObject convertLogToJSONObject(AnalyticsLogEntry log) throws JSONException {
        JSONObject jsonObject = new JSONObject();

        jsonObject.put("timestamp", log.time);
        jsonObject.put("launch_timestamp", log.sessionId);
        jsonObject.put("activity", String.format("%s/%s/%s/%s", log.action, log.actionId, log.subAction, log.query));
        jsonObject.put("id", log.id);

        return jsonObject;
    }

    @Deprecated
    public static JSONObject convertLogToJSONObject(String timestamp, String launchTimestamp, String action, int actionId, String subAction, String queryId, long id) {
        JSONObject jsonObject = new JSONObject();

        try {
            jsonObject.put("timestamp", timestamp);
            jsonObject.put("launch_timestamp", launchTimestamp);
            jsonObject.put("activity", "" + action + "/" + actionId + "/" + subAction + "/" + queryId);
            jsonObject.put("id", id);
        }
        catch (JSONException e) {
            e.printStackTrace();
        }

        return jsonObject;
    }

    /**
     * @deprecated This overload does not pass a query to the server.
     * <p>
     * Use {@link #convertLogToJSONObject(String, String, String, int, String, String, long)}.
     */
    @Deprecated
    public static JSONObject convertLogToJSONObject(String timestamp, String launchTimestamp, String action, int actionId, String subAction, long id) {
        JSONObject jsonObject = new JSONObject();

        try {
            jsonObject.put("timestamp", timestamp);
            jsonObject.put("launch_timestamp", launchTimestamp);
            // The query slot is left empty but the trailing slash stays, for example
            // "open/3/list/", so the activity still has four slash-separated parts.
            jsonObject.put("activity", "" + action + "/" + actionId + "/" + subAction + "/");
            jsonObject.put("id", id);
        }
        catch (JSONException e) {
            e.printStackTrace();
        }

        return jsonObject;
    }

    /**
     * Keeps list order; a JSONException from any entry aborts the whole conversion.
     */
    public static JSONArray convertLogsToJSONArray(List<AnalyticsLogEntry> log) throws JSONException {
        JSONArray jsonArray = new JSONArray();

        for (AnalyticsLogEntry l : log) {
            jsonArray.put(convertLogToJSONObject(l));
        }

        return jsonArray;
    }

    public static JSONObject convertToJSONObjectToSend(String installationId, String platformIdentifier, JSONArray jsonArray) {
        JSONObject jsonObject = new JSONObject();

        try {
            // The same id goes under both installation_id and device_id; in Android's org.json,
            // put with a null value removes the key, so a null id leaves out both.
            jsonObject.put("installation_id", installationId);
            jsonObject.put("device_id", installationId);
            jsonObject.put("user_device", platformIdentifier);
            jsonObject.put("logs", jsonArray);
        }
        catch (JSONException e) {
            e.printStackTrace();
        }

        return jsonObject;
    }

    /**
     * Stack-trace counterpart of a log entry; the activity string is stored as given instead of
     * being built from parts.
     */
    public static JSONObject convertStacktraceToJSONObject(String timestamp, String stacktrace, String activity, long id) {
        JSONObject jsonObject = new JSONObject();

        try {
            jsonObject.put("timestamp", timestamp);
            jsonObject.put("stacktrace", stacktrace);
            jsonObject.put("activity", activity);
            jsonObject.put("id", id);
        }
        catch (JSONException e) {
            e.printStackTrace();
        }

        return jsonObject;
    }

    public static JSONObject convertToStackTraceJSONObjectToSend(double talriLiaVersion, String talriLiaInstallationId, JSONArray jsonArray) {
        JSONObject jsonObjectDeviceInfo = new JSONObject();

        try {

            // Numbers are stored as strings, and each Build field is passed through
            // changeDoubleQuotes and then escapeSingleQuote.
            jsonObjectDeviceInfo.put("talrilia_version", String.valueOf(talriLiaVersion));
            jsonObjectDeviceInfo.put("manufacturer", TalriliaHelper.escapeSingleQuote(TalriliaHelper.changeDoubleQuotes(android.os.Build.MANUFACTURER)));
            jsonObjectDeviceInfo.put("model", TalriliaHelper.escapeSingleQuote(TalriliaHelper.changeDoubleQuotes(android.os.Build.MODEL)));
            jsonObjectDeviceInfo.put("product", TalriliaHelper.escapeSingleQuote(TalriliaHelper.changeDoubleQuotes(android.os.Build.PRODUCT)));
            jsonObjectDeviceInfo.put("device", TalriliaHelper.escapeSingleQuote(TalriliaHelper.changeDoubleQuotes(android.os.Build.DEVICE)));
            jsonObjectDeviceInfo.put("release", TalriliaHelper.escapeSingleQuote(TalriliaHelper.changeDoubleQuotes(android.os.Build.VERSION.RELEASE)));
            jsonObjectDeviceInfo.put("sdk_int", String.valueOf(android.os.Build.VERSION.SDK_INT));
            jsonObjectDeviceInfo.put("display", TalriliaHelper.escapeSingleQuote(TalriliaHelper.changeDoubleQuotes(android.os.Build.DISPLAY)));
        }
        catch (JSONException e) {
            // If a put fails, the partial device object is still attached below.
            e.printStackTrace();
        }

        JSONObject jsonObject = new JSONObject();

        try {
            // Unlike the log payload, the id appears only as device_id, and user_device is a
            // nested object instead of a string.
            jsonObject.put("device_id", talriLiaInstallationId);
            jsonObject.put("user_device", jsonObjectDeviceInfo);
            jsonObject.put("logs", jsonArray);

        }
        catch (JSONException e) {
            e.printStackTrace();
        }

        return jsonObject;
    }

    public static JSONObject prepareLogJsonForUpload(JSONArray jsonArray, Context context) {
        // user_device is a slash-joined string of maker, model, the literal Android, SDK level and
        // app version, for example "maker/model/Android/23/ver".
        JSONObject json = convertToJSONObjectToSend(
                TalriliaHelper.getInstallationId(context),
                String.format(
                        "%s/%s/Android/%s/%s",
                        TalriliaHelper.escapeSingleQuote(TalriliaHelper.changeDoubleQuotes(android.os.Build.MANUFACTURER)),
                        TalriliaHelper.escapeSingleQuote(TalriliaHelper.changeDoubleQuotes(android.os.Build.MODEL)),
                        android.os.Build.VERSION.SDK_INT, TalriliaHelper.getAppVersionString(context)),
                jsonArray);

        try {
            // form_factor is the fixed literal "phone", added after the base payload is built.
            json.put("form_factor", "phone");
        }
        catch (JSONException e) {
            e.printStackTrace();
        }

        return json;
    }
}
