package com.lornetra.talriLia.connect;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.preference.PreferenceManager;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.impl.cookie.BasicClientCookie;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Entry point for the clinical inbox HTTP calls. State lives in static fields, so init must run
 * once before getInstance or any request method is used.
 */
public class TalriliaConnectCore {
    /**
     * Holds the application context, not an Activity, so the static field does not keep a screen
     * alive.
     */
    static Context mApplicationContext;
    static TalriliaConnectCoreListener sCallback;

    private static TalriliaConnectCore sInstance;
    private RequestQueue mVolleyQueue;

    /**
     * Rejects a second call with a RuntimeException, so the listener and the request queue are set
     * only once per process. getInstance returns null until this has run.
     */
    public static void init(Context applicationContext, TalriliaConnectCoreListener callback) {
        if (TalriliaConnectCore.sInstance != null)
            throw new RuntimeException("Cannot initialize AuthCore more than once");

        TalriliaConnectCore.sInstance = new TalriliaConnectCore(applicationContext, callback);
    }

    protected TalriliaConnectCore(Context applicationContext, TalriliaConnectCoreListener callback) {
        // Calling getApplicationContext here means callers may pass any Context, including an
        // Activity.
        TalriliaConnectCore.mApplicationContext = applicationContext.getApplicationContext();
        TalriliaConnectCore.sCallback = callback;
        // One Volley queue is shared by every request this class sends.
        this.mVolleyQueue = Volley.newRequestQueue(TalriliaConnectCore.mApplicationContext);
    }

    public static TalriliaConnectCore getInstance() {
        return TalriliaConnectCore.sInstance;
    }

    /**
     * Hands the listener the "direct_address" field, or null when the response lacks it. Volley
     * errors go to onException.
     */
    public void getDirectAddress(final TalriliaConnectHttpListener listener) {
        Uri.Builder baseUriBuilder = Uri.parse(TalriliaConnectCore.sCallback.onRequestBaseUrl()).buildUpon();
        baseUriBuilder.appendEncodedPath("family_members");
        // appendEncodedPath adds the id as given, without percent-encoding, so it must already be
        // valid as a path segment.
        baseUriBuilder.appendEncodedPath(TalriliaConnectCore.sCallback.onRequestFamilyMemberId());
        baseUriBuilder.appendEncodedPath("direct_address.json");
        String requestUri = baseUriBuilder.build().toString();

        this.doRequestWithSession(Request.Method.GET, requestUri, null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        String directAddress = response.optString("direct_address", null);
                        listener.onDirectAddressFetched(directAddress);
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError volleyError) {
                        listener.onException(volleyError);
                    }
                });
    }

    /**
     * Asks for one page of messages. direction sends "new" or "old", and lastMessageId is the
     * paging anchor.
     */
    public void getMessagesForMemberId(final DIRECTION direction, int lastMessageId,
                                       final TalriliaConnectHttpListener listener) {
        Uri.Builder baseUriBuilder = Uri.parse(TalriliaConnectCore.sCallback.onRequestBaseUrl()).buildUpon();
        baseUriBuilder.appendEncodedPath("family_members");
        baseUriBuilder.appendEncodedPath(TalriliaConnectCore.sCallback.onRequestFamilyMemberId());
        baseUriBuilder.appendEncodedPath("messages.json");
        baseUriBuilder.appendQueryParameter("direction", direction.SERVER_STRING);
        // A last_id of zero or less is left out of the query, so the server receives no anchor and
        // returns its default page.
        if (lastMessageId > 0) {
            baseUriBuilder.appendQueryParameter("last_id", "" + lastMessageId);
        }
        String requestUri = baseUriBuilder.build().toString();

        this.doRequestWithSession(Request.Method.GET, requestUri, null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(final JSONObject response) {
                        // The response is parsed off the main thread. onPostExecute then reports
                        // the result on the main thread.
                        AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {
                            // These stay null or 0 when the response has no "messages" array or no
                            // pagination values. onPostExecute still passes those defaults to
                            // onMessagesFetched.
                            public List<CIMessage> messages;
                            private int remainingMessages;
                            private int unreadCount;
                            private Exception error;

                            @Override
                            protected Void doInBackground(Void... params) {
                                try {
                                    JSONArray messageJsonArray = response.optJSONArray("messages");
                                    if (messageJsonArray != null) {
                                        this.messages = CIMessage.fromJsonArray(messageJsonArray);
                                    }
                                    // getJSONObject throws JSONException when "pagination" is
                                    // missing. The catch below keeps it, and onPostExecute then
                                    // reports it through onException.
                                    JSONObject paginJson = response.getJSONObject("pagination");
                                    if (paginJson != null) {
                                        // optInt returns 0 for a missing or non-numeric value.
                                        remainingMessages = paginJson.optInt("remaining_messages");
                                        unreadCount = paginJson.optInt("total_unread");
                                    } else
                                        error = new RuntimeException("No pagination object");
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                    error = e;
                                }
                                return null;
                            }

                            @Override
                            protected void onPostExecute(Void result) {
                                if (this.error != null)
                                    listener.onException(this.error);
                                else
                                    listener.onMessagesFetched(this.messages, this.remainingMessages, this.unreadCount);
                                super.onPostExecute(result);
                            }
                        };
                        task.execute();
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        listener.onException(error);
                    }
                });
    }

    /**
     * The message id is written into the path, for example 42 becomes ".../messages/42.json".
     */
    public void getMessageByIdForMemberId(final int messageId, final TalriliaConnectHttpListener listener) {
        Uri.Builder baseUriBuilder = Uri.parse(TalriliaConnectCore.sCallback.onRequestBaseUrl()).buildUpon();
        baseUriBuilder.appendEncodedPath("family_members");
        baseUriBuilder.appendEncodedPath(TalriliaConnectCore.sCallback.onRequestFamilyMemberId());
        baseUriBuilder.appendEncodedPath("messages");
        baseUriBuilder.appendEncodedPath(messageId + ".json");
        String requestUri = baseUriBuilder.build().toString();

        this.doRequestWithSession(Request.Method.GET, requestUri, null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(final JSONObject response) {
                        // The CIMessage is built in the background and handed to onMessageFetched
                        // on the main thread.
                        AsyncTask<Void, Void, CIMessage> task = new AsyncTask<Void, Void, CIMessage>() {
                            @Override
                            protected CIMessage doInBackground(Void... params) {
                                return new CIMessage(response);
                            }

                            @Override
                            protected void onPostExecute(CIMessage message) {
                                listener.onMessageFetched(message);
                                super.onPostExecute(message);
                            }
                        };
                        task.execute();
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        listener.onException(error);
                    }
                });
    }

    /**
     * Posts to the same messages.json collection that getMessagesForMemberId reads from.
     */
    public void sendMessage(CIMessage message, final TalriliaConnectHttpListener listener) {
        Uri.Builder baseUriBuilder = Uri.parse(TalriliaConnectCore.sCallback.onRequestBaseUrl()).buildUpon();
        baseUriBuilder.appendEncodedPath("family_members");
        baseUriBuilder.appendEncodedPath(TalriliaConnectCore.sCallback.onRequestFamilyMemberId());
        baseUriBuilder.appendEncodedPath("messages.json");
        String requestUri = baseUriBuilder.build().toString();

        // This JSON, built by CIMessage, is the body sent with the POST below.
        JSONObject messageJson = message.getSendMessageJson();

        JSONObject jsonParams = new JSONObject();
        try {
            jsonParams.put("message", messageJson);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // The success callback ignores the response body and only signals that the message was
        // sent.
        this.doRequestWithSession(Request.Method.POST, requestUri, messageJson,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        listener.onMessageSent();
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        listener.onException(error);
                    }
                });
    }

    /**
     * The family member id comes from the listener, as for the other member paths.
     */
    public void getAddressBook(final TalriliaConnectHttpListener listener) {
        String familyMemberId = TalriliaConnectCore.sCallback.onRequestFamilyMemberId();

        Uri.Builder baseUriBuilder = Uri.parse(TalriliaConnectCore.sCallback.onRequestBaseUrl()).buildUpon();
        baseUriBuilder.appendEncodedPath("family_members");
        baseUriBuilder.appendEncodedPath(familyMemberId);
        baseUriBuilder.appendEncodedPath("address_book");
        baseUriBuilder.appendEncodedPath("direct_addresses");
        String requestUri = baseUriBuilder.build().toString();

        this.doRequestWithSession(Request.Method.GET, requestUri, null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(final JSONObject response) {
                        AsyncTask<Void, Void, List<CIUser>> task = new AsyncTask<Void, Void, List<CIUser>>() {
                            private JSONException error;

                            @Override
                            protected List<CIUser> doInBackground(Void... params) {
                                try {
                                    // If "direct_addresses" is missing, the catch keeps the
                                    // error and onPostExecute reports it through onException.
                                    return CIUser.fromJsonArray(response.getJSONArray("direct_addresses"));
                                } catch (JSONException e) {
                                    error = e;
                                }
                                return null;
                            }

                            @Override
                            protected void onPostExecute(List<CIUser> ciUsers) {
                                if (error != null)
                                    listener.onException(error);
                                else
                                    listener.onAddressBookFetched(ciUsers);
                                super.onPostExecute(ciUsers);
                            }
                        };
                        task.execute();
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        listener.onException(error);
                    }
                });
    }

    /**
     * These getters return the counts last saved by getMessageCountFromServer. They are 0 until a
     * save happens.
     */
    public int getLastKnownUnreadMessageCount() {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(TalriliaConnectCore.mApplicationContext);
        return sharedPref.getInt("CI_UNREAD_MESSAGE_COUNT", 0);
    }

    public int getLastKnownTotalMessageCount() {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(TalriliaConnectCore.mApplicationContext);
        return sharedPref.getInt("CI_TOTAL_MESSAGE_COUNT", 0);
    }

    public void saveUnreadMessageCount(int unreadMessageCount) {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(TalriliaConnectCore.mApplicationContext);
        // commit writes synchronously and blocks the calling thread until the value is on disk.
        sharedPref.edit().putInt("CI_UNREAD_MESSAGE_COUNT", unreadMessageCount).commit();
    }

    public void saveTotalMessageCount(int totalMessageCount) {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(TalriliaConnectCore.mApplicationContext);
        sharedPref.edit().putInt("CI_TOTAL_MESSAGE_COUNT", totalMessageCount).commit();
    }

    public void saveEnabled(boolean enabled) {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(TalriliaConnectCore.mApplicationContext);
        sharedPref.edit().putBoolean("CI_ENABLED", enabled).commit();
    }

    /**
     * Defaults to false until determineIfEnbaledFromServer stores a value from the server.
     */
    public boolean getLastKnownEnabled() {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(TalriliaConnectCore.mApplicationContext);
        return sharedPref.getBoolean("CI_ENABLED", false);
    }

    /**
     * Stores the carrier's "enabled" flag and then broadcasts "ClinicalInboxEnabledChanged".
     * Callers get no callback, so receivers should read getLastKnownEnabled.
     */
    public void determineIfEnbaledFromServer(int carrierId) {
        Uri.Builder baseUriBuilder = Uri.parse(TalriliaConnectCore.sCallback.onRequestBaseUrl()).buildUpon();
        baseUriBuilder.appendEncodedPath("carriers");
        baseUriBuilder.appendEncodedPath("" + carrierId);
        baseUriBuilder.appendEncodedPath("flag");
        String requestUri = baseUriBuilder.build().toString();

        this.doRequestWithSession(Request.Method.GET, requestUri, null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(final JSONObject response) {
                        AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {
                            @Override
                            protected Void doInBackground(Void... params) {
                                try {
                                    boolean enabled = response.getBoolean("enabled");
                                    // The value is saved before the broadcast, so a receiver that
                                    // reads the preference sees the new value.
                                    TalriliaConnectCore.this.saveEnabled(enabled);
                                    Intent broadcastIntent = new Intent();
                                    broadcastIntent.setAction("ClinicalInboxEnabledChanged");
                                    TalriliaConnectCore.mApplicationContext.sendBroadcast(broadcastIntent);
                                } catch (JSONException e) {

                                }
                                return null;
                            }
                        };
                        task.execute();
                    }
                },
                new  Response.ErrorListener() {
                    // Network errors are ignored, so the last stored flag stays in effect.
                    @Override
                    public void onErrorResponse(final VolleyError error) {

                    }
                });
    }

    /**
     * Refreshes the stored unread and total counts, then broadcasts "ClinicalInboxMessageCount" so
     * receivers can reload them.
     */
    public void getMessageCountFromServer() {
        String logged_in_id = TalriliaConnectCore.sCallback.onRequestFamilyMemberId();
        int int_id;
        // An id that is not a number, for example an empty string, is treated as 0 and so counts
        // as logged out.
        try {
            int_id = Integer.parseInt(logged_in_id);
        }
        catch(NumberFormatException nfe) {
            nfe.printStackTrace();
            int_id = 0;
        }
        // When logged out, nothing is requested from the server. Both counts are set to zero and
        // the same broadcast is still sent.
        if (int_id <= 0) {
            // Ensure when logged out the count is always zero
            this.saveUnreadMessageCount(0);
            this.saveTotalMessageCount(0);
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction("ClinicalInboxMessageCount");
            TalriliaConnectCore.mApplicationContext.sendBroadcast(broadcastIntent);
            return;
        }
        Uri.Builder baseUriBuilder = Uri.parse(TalriliaConnectCore.sCallback.onRequestBaseUrl()).buildUpon();
        baseUriBuilder.appendEncodedPath("family_members");
        // The listener is asked for the id again here. The value parsed above is only used for the
        // logged-out check.
        baseUriBuilder.appendEncodedPath(TalriliaConnectCore.sCallback.onRequestFamilyMemberId());
        baseUriBuilder.appendEncodedPath("messages");
        baseUriBuilder.appendEncodedPath("summary.json");
        String requestUri = baseUriBuilder.build().toString();

        this.doRequestWithSession(Request.Method.GET, requestUri, null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(final JSONObject response) {
                        AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {
                            @Override
                            protected Void doInBackground(Void... params) {
                                try {
                                    JSONObject summaryJson = response.getJSONObject("summary");
                                    int totalUnread = summaryJson.getInt("total_unread");
                                    int totalEntries = summaryJson.getInt("total_entries");
                                    // Both counts are saved before the broadcast, so receivers
                                    // never read the new unread count together with the old total.
                                    TalriliaConnectCore.this.saveUnreadMessageCount(totalUnread);
                                    TalriliaConnectCore.this.saveTotalMessageCount(totalEntries);
                                    Intent broadcastIntent = new Intent();
                                    broadcastIntent.setAction("ClinicalInboxMessageCount");
                                    TalriliaConnectCore.mApplicationContext.sendBroadcast(broadcastIntent);
                                } catch (JSONException e) {

                                }
                                return null;
                            }
                        };
                        task.execute();
                    }
                },
                new Response.ErrorListener() {
                    // Request failures are ignored, and the counts saved earlier stay as they
                    // were.
                    @Override
                    public void onErrorResponse(VolleyError volleyError) {
                    }
                });
    }

    /**
     * Sends a DELETE to the same per-message path that getMessageByIdForMemberId reads.
     */
    public void deleteMessage(final int messageId, final TalriliaConnectHttpListener listener) {
        Uri.Builder baseUriBuilder = Uri.parse(TalriliaConnectCore.sCallback.onRequestBaseUrl()).buildUpon();
        baseUriBuilder.appendEncodedPath("family_members");
        baseUriBuilder.appendEncodedPath(TalriliaConnectCore.sCallback.onRequestFamilyMemberId());
        baseUriBuilder.appendEncodedPath("messages");
        baseUriBuilder.appendEncodedPath(messageId + ".json");
        String requestUri = baseUriBuilder.build().toString();

        this.doRequestWithSession(Request.Method.DELETE, requestUri, null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        listener.onMessageDeleted();
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        listener.onException(error);
                    }
                });
    }


    /**
     * Every request carries the session cookie and the CSRF token from the listener. params, when
     * not null, becomes the JSON body.
     */
    protected void doRequestWithSession(int method, String url, JSONObject params, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {

        // Request a JSON object response from the provided URL.
        JsonObjectRequest stringRequest = new JsonObjectRequest(method, url, params, listener, errorListener) {
            /**
             * Passing some request headers
             * */
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                // Volley calls getHeaders when the request is sent, so the cookie and token are
                // read at that time, not when the request is queued.
                Map<String, String> headers = new HashMap<>();

                // Only the cookie's name and value are sent. Its domain, path and expiry are not
                // used here.
                BasicClientCookie theCookie = TalriliaConnectCore.sCallback.onRequestCookie();
                headers.put("Cookie", theCookie.getName() + "=" + theCookie.getValue());
                headers.put("X-CSRF-Token", TalriliaConnectCore.sCallback.getCsrfToken());

                return headers;
            }

        };

        // Add the request to the RequestQueue.
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(15000, 0, 0));
        // The retry policy above uses a 15000 ms timeout, 0 retries and a backoff multiplier of 0.
        // A timed-out POST or DELETE is therefore never sent a second time.
        TalriliaConnectCore.enqueueVolleyRequest(stringRequest);
    }

    private static void enqueueVolleyRequest(JsonObjectRequest req) {
        // Uses the static instance, so this fails if called before init.
        sInstance.mVolleyQueue.add(req);
    }

    private void enqueueVolleyRequest(Request<?> req) {
        TalriliaConnectCore.sInstance.mVolleyQueue.add(req);
    }

    /**
     * Paging direction. SERVER_STRING is the literal value sent as the "direction" query
     * parameter.
     */
    public enum DIRECTION {
        NEW("new"), OLD("old");
        final String SERVER_STRING;

        DIRECTION(String serverString) {
            this.SERVER_STRING = serverString;
        }
    }

    /**
     * Callback interface for requests made on behalf of a caller. Each call triggers one of the
     * success methods or onException.
     */
    public interface TalriliaConnectHttpListener {
        public void onDirectAddressFetched(String directAddress);

        public void onAddressBookFetched(List<CIUser> ciUserList);

        public void onMessagesFetched(List<CIMessage> listMessages, int remainingMessages,
                                      int unreadCount);

        public void onMessageFetched(CIMessage ciMessage);

        public void onMessageSent();

        public void onMessageDeleted();

        public void onException(Exception e);
    }

    /**
     * Supplies the session data that every request needs. Each method is called again for every
     * request, so the values may change between calls.
     */
    public interface TalriliaConnectCoreListener {
        public String onRequestBaseUrl();

        public String onRequestFamilyMemberId();

        public BasicClientCookie onRequestCookie();

        public String getCsrfToken();
    }
}
