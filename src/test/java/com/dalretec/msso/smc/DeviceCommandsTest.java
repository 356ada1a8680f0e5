/*
 * Robolectric tests against a stub HTTPS server: each test queues a command set on the server,
 * makes an ordinary gateway call whose reply carries the commands, then polls the server's
 * cumulative results list until the expected number of new envelopes arrive. Setup starts the stub
 * server and resumes the Manager with a live activity before any reply is handled.
 */
package com.dalretec.msso.smc;

import static com.lornetra.talriLia.my.MyTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.pelbevio.api.ApiCallback;
import com.pelbevio.api.ApiClient;
import com.pelbevio.config.ApiConfig;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubserver.StubServer;

/**
 * Device commands the server puts in a gateway reply's headers run on the device, and each result is posted back
 * to the server through the gateway client.
 */
@RunWith(RobolectricTestRunner.class)
public class DeviceCommandsTest {

    @Before
    public void start() {
        StubServer.ensureStarted();
        // Robolectric builds, creates and resumes a real Activity; the Manager receives it through
        // onResume.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        Manager.getInstance().onResume(activity);
    }

    @Test
    public void statusAndPackageIntegrityResultsReachTheServer() throws Exception {
        // Two commands in one set yield two posted envelopes.
        List<JSONObject> results = runCommands("{\"msso-smc-status\":\"request\",\"msso-smc-pkgint\":\"list\"}", 2);

        JSONObject status = find(results, "msso-smc-status");
        assertEquals("success", status.getString("result"));
        JSONObject device = status.getJSONObject("status").getJSONObject("msso-smc-status");
        // The device id inside the status result must equal the one the Manager reports.
        assertEquals(Manager.getInstance().getMssoDeviceId(false), device.getString("msso-deviceid"));

        JSONObject pkgint = find(results, "msso-smc-pkgint");
        assertEquals("success", pkgint.getString("result"));
        JSONArray packages = pkgint.getJSONObject("results").getJSONArray("packages");
        boolean listed = false;
        for (int i = 0; i < packages.length(); i++) {
            // |= keeps an earlier match, so the app's own package may sit anywhere in the list.
            listed |= RuntimeEnvironment.getApplication().getPackageName().equals(packages.getJSONObject(i).getString("packageName"));
        }
        assertTrue(listed);
    }

    @Test
    public void aScanUsesOnlyItsOwnSalt() throws Exception {
        // The first scan carries a salt and gets it echoed back; the second, sent without one,
        // must not reuse it, so its results have no salt key.
        JSONObject salted = find(runCommands("{\"msso-smc-pkgint\":\"scan\",\"msso-smc-pkgint-salt\":\"AAECAw==\"}", 1), "msso-smc-pkgint");
        assertEquals("AAECAw==", salted.getJSONObject("results").getString("salt"));
        JSONObject unsalted = find(runCommands("{\"msso-smc-pkgint\":\"scan\"}", 1), "msso-smc-pkgint");
        assertEquals("success", unsalted.getString("result"));
        assertFalse(unsalted.getJSONObject("results").has("salt"));
    }

    @Test
    public void aCommandRunsAfterTheCommandItDependsOn() throws Exception {
        // status depends on admin: sent together, admin (not active here, so nothing to disable) is answered first
        List<JSONObject> results = runCommands("{\"msso-smc-status\":\"request\",\"msso-smc-admin\":\"disable\"}", 2);
        // Envelope order matters here: index 0 must be admin, index 1 status.
        assertEquals("msso-smc-admin", results.get(0).getString("msso-smc-cmd"));
        assertEquals("Admin not activated", find(results, "msso-smc-admin").getString("error"));
        assertEquals("msso-smc-status", results.get(1).getString("msso-smc-cmd"));
    }

    @Test
    public void aCommandThatGetsNoAnswerTimesOut() throws Exception {
        // enabling the admin waits for the user's answer, which never comes; status waits behind it
        List<JSONObject> results = runCommands("{\"msso-smc-admin\":\"enable\",\"msso-smc-timeout\":\"300\",\"msso-smc-status\":\"request\"}", 2);
        JSONObject admin = find(results, "msso-smc-admin");
        assertEquals("fail", admin.getString("result"));
        assertEquals("timeout", admin.getString("error"));
        assertEquals("false", admin.getString("isActiveAdmin"));
        assertEquals("success", find(results, "msso-smc-status").getString("result"));
    }

    /**
     * Queues the command set on the server, makes a gateway call whose reply carries it, and returns the results
     * the server then receives (whole posted envelopes, in order).
     */
    private List<JSONObject> runCommands(String commandSet, final int count) throws Exception {
        // Counting existing results first lets tests share the server's cumulative list; only
        // entries appended after this point are returned.
        final int before = results().length();
        request("POST", "https://mag.insurer.example/smc/v1/commands", commandSet);

        // The client is given a Context before its first call.
        ApiClient.setContext(RuntimeEnvironment.getApplication());
        // The reply body is ignored; only the commands its headers carry matter.
        ApiClient.getJson(ApiConfig.ACCOUNTS_URL, new ApiCallback() {
            public void onSuccess(JSONObject response) {
            }

            public void onError(String error) {
            }
        });
        // Polls until at least count new envelopes are on the server.
        waitFor(() -> results().length() >= before + count);
        JSONArray all = results();
        List<JSONObject> results = new ArrayList<JSONObject>();
        // Slices exactly count entries after before; with before 3 and count 2 it returns entries
        // 3 and 4.
        for (int i = before; i < before + count; i++) {
            results.add(all.getJSONObject(i));
        }
        return results;
    }

    private static JSONArray results() throws Exception {
        // Fetches the whole list every time; a GET must answer 200.
        return new JSONArray(request("GET", "https://mag.insurer.example/smc/v1/results", null));
    }

    /** The result part of the envelope posted for the command. */
    private static JSONObject find(List<JSONObject> results, String command) throws Exception {
        for (JSONObject envelope : results) {
            if (command.equals(envelope.getString("msso-smc-cmd"))) {
                return envelope.getJSONObject(command);
            }
        }
        // The message lists every envelope received, showing what did arrive.
        throw new AssertionError("no result for " + command + " in " + results);
    }

    private static String request(String method, String url, String json) throws Exception {
        SSLContext tls = SSLContext.getInstance("TLS");
        // Null key managers, trust managers and random source make init use the platform defaults.
        tls.init(null, null, null);
        HttpsURLConnection connection = (HttpsURLConnection) new URL(url).openConnection();
        connection.setSSLSocketFactory(tls.getSocketFactory());
        connection.setRequestMethod(method);
        if (json != null) {
            // Only requests with a body write output; those must answer 201, a bodiless GET 200.
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json");
            try (OutputStream out = connection.getOutputStream()) {
                out.write(json.getBytes(StandardCharsets.UTF_8));
            }
        }
        assertEquals(json == null ? 200 : 201, connection.getResponseCode());
        try (InputStream in = connection.getInputStream()) {
            // InputStream.readAllBytes needs Java 9 or later.
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        } finally {
            // Runs even when reading fails, so the connection is always released.
            connection.disconnect();
        }
    }
}
