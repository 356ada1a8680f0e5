package com.lornetra.talriLia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Build;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class InAuthHelperTest {

    /** The base permissions the SDK's log collection needs (DeviceChecks.canCollect). */
    private static final String[] SDK_PERMISSIONS = {Manifest.permission.READ_PHONE_STATE,
            Manifest.permission.ACCESS_WIFI_STATE, Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE};

    /** Registration, then the server's answers: the log list it asks for comes back collected, with the device's ids. */
    @Test
    public void registrationSendsTheDeviceIdsAndTheLogsTheServerAskedFor() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(SDK_PERMISSIONS);
        // a screen lock is set, but the device is unlocked while the app runs
        shadowOf((KeyguardManager) app.getSystemService(Context.KEYGUARD_SERVICE)).setIsKeyguardSecure(true);
        int registrations = size("device_registrations");

        JsonObject payload = register(app);

        assertTrue(size("device_registrations") > registrations);
        JsonObject log = payload.getAsJsonArray("objs").get(0).getAsJsonObject();
        assertEquals("aggregate_log", log.get("type").getAsString());
        assertTrue(log.get("perm_id").getAsString().matches("[0-9a-f]{32}"));
        assertTrue(log.get("device_pid").getAsString().matches("[0-9a-f]{32}"));
        assertTrue(log.get("transaction_id").getAsString().startsWith("demoTID"));
        JsonObject data = log.getAsJsonObject("data");
        JsonObject deviceInfo = data.getAsJsonArray("device_info_logs").get(0).getAsJsonObject();
        assertEquals(Build.MODEL, deviceInfo.get("model").getAsString());
        assertEquals("TRUE", deviceInfo.get("lock_screen_enabled").getAsString());
        // an entry of the server's log_config (stubs/server/data/device_check.json)
        assertNotNull(data.getAsJsonArray("network_traffic_logs").get(0).getAsJsonObject().get("connection_type"));
    }

    /** Without READ_PHONE_STATE the ids carry the SDK's marker and no log may be collected. */
    @Test
    public void withoutPhoneStatePermissionTheIdsSayDisabled() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(SDK_PERMISSIONS);
        shadowOf(app).denyPermissions(Manifest.permission.READ_PHONE_STATE);
        // Robolectric's PackageManager grants the app all it requests, so READ_PHONE_STATE leaves the request list
        PackageInfo info = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName());
        List<String> requested = new ArrayList<>(Arrays.asList(info.requestedPermissions));
        requested.remove(Manifest.permission.READ_PHONE_STATE);
        info.requestedPermissions = requested.toArray(new String[0]);
        info.requestedPermissionsFlags = null;

        JsonObject log = register(app).getAsJsonArray("objs").get(0).getAsJsonObject();

        assertEquals("READ_PHONE_STATE_DISABLED", log.get("perm_id").getAsString());
        assertEquals("READ_PHONE_STATE_DISABLED", log.get("device_pid").getAsString());
        assertEquals(0, log.getAsJsonObject("data").size());
    }

    /** Starts the registration as the launcher does and returns the log payload the server then receives. */
    private static JsonObject register(Application app) throws Exception {
        StubServer.ensureStarted();
        int before = size("device_logs");
        InAuthHelper.registerThisDeviceInDashboardNew(app, app);
        for (int i = 0; i < 300 && size("device_logs") == before; i++) {
            Thread.sleep(100);
        }
        List<?> logs = (List<?>) StubServer.sharedStore().get("device_logs");
        assertTrue("no log payload reached the server", logs != null && logs.size() > before);
        return JsonParser.parseString((String) logs.get(before)).getAsJsonObject();
    }

    private static int size(String list) {
        Map<String, Object> store = StubServer.sharedStore();
        List<?> items = store == null ? null : (List<?>) store.get(list);
        return items == null ? 0 : items.size();
    }
}
