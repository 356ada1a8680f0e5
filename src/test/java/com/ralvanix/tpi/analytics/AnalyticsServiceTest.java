/*
 * Drives AnalyticsService the way the app does. A static helper starts the service with an intent,
 * and deliverStartedIntent pops that intent from the shadow application, builds the service on it
 * and runs onHandleIntent on the test thread. submitted() then reads the single event line logged
 * under the tag "AWSMobileAnalytics". setUp fixes what every event depends on: both location
 * permissions, an enabled GPS provider with a fixed last known position, and an empty log.
 */
package com.ralvanix.tpi.analytics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(application = AnalyticsServiceTest.EnvApp.class)
public class AnalyticsServiceTest {

    /** An application that reports the production environment, as the app's own does. */
    public static class EnvApp extends Application implements AppEnvironment {
        @Override
        public String getBaseUrl() {
            // A www host maps to "prd" in environmentFor, as baseUrlChoosesTheEnvironment checks.
            return "https://www.carehub.example";
        }

        @Override
        public String getAnalyticsEnvironment() {
            return "Production";
        }
    }

    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // The permissions are granted on the shadow so the service's location lookup isn't
        // refused; the fix set below is what the event's latitude and longitude must match.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Location here = new Location(LocationManager.GPS_PROVIDER);
        // -104.9903 has to appear as "longitude=-105.0", so the event rounds to one decimal;
        // "latitude=39.7" is a substring check that would also match the unrounded 39.7392.
        here.setLatitude(39.7392);
        here.setLongitude(-104.9903);
        here.setTime(System.currentTimeMillis());
        shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
        // Clearing keeps setup messages and earlier tests' events out of submitted(), which
        // demands exactly one line.
        ShadowLog.clear();
    }

    /** Hands the intent the helper started to the service, the way the system would. */
    private AnalyticsService deliverStartedIntent() {
        // getNextStartedService removes the intent from the shadow's queue and gives null when
        // none was started, which the refused-id test relies on.
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(AnalyticsService.class.getName(), started.getComponent().getClassName());
        // create() runs only the service's onCreate with the intent attached; nothing here calls
        // onStartCommand, so the intent reaches onHandleIntent only through the next line.
        AnalyticsService service = Robolectric.buildService(AnalyticsService.class, started).create().get();
        // A direct call makes the handling synchronous, so the event is logged before this
        // returns.
        service.onHandleIntent(started);
        return service;
    }

    private String submitted() {
        // Only lines under this tag count; requiring exactly one also fails when the event is
        // logged twice or not at all.
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("AWSMobileAnalytics");
        assertEquals(1, logs.size());
        return logs.get(0).msg;
    }

    @Test
    public void screenShownReachesAnalyticsWithNameAndProperties() {
        AnalyticsService.showConditionDetailScreen(app, "4711");
        deliverStartedIntent();

        String event = submitted();
        // A production URL in a build whose signing check fails reports to the dev app id.
        assertTrue(event, event.startsWith("app YOUR_AWSMA_DEV_APP_ID submitted Condition Detail Screen View "));
        // The id given to the helper comes through as the condition_id property.
        assertTrue(event, event.contains("condition_id=4711"));
        assertTrue(event, event.contains("event_class=screen"));
        assertTrue(event, event.contains("screen=true"));
        // The postal code comes from a Geocoder of the app's own, which has no data here.
        assertTrue(event, event.contains("postal_code="));
        assertTrue(event, event.contains("latitude=39.7"));
        assertTrue(event, event.contains("longitude=-105.0"));
        assertTrue(event, event.contains("app_version=1.15.6"));
    }

    @Test
    public void trackedCallFlattensItsPhoneNumber() {
        // The number is passed as a long; the event must carry it as plain decimal digits.
        AnalyticsService.trackCallPoisonControl(app, 8002221222L);
        deliverStartedIntent();

        String event = submitted();
        assertTrue(event, event.contains("submitted Call Poison Control "));
        assertTrue(event, event.contains("phonenumber=8002221222"));
        assertTrue(event, event.contains("event_class=track"));
    }

    @Test
    public void idThatIsNotAlphanumericIsRefusedBeforeAnythingIsSent() {
        try {
            // The space makes the id non-alphanumeric, so the helper throws before starting
            // anything, and its message has to quote the bad id.
            AnalyticsService.showConditionDetailScreen(app, "47 11");
            fail("expected IllegalArgumentException");
        } catch (IllegalArgumentException expected) {
            assertTrue(expected.getMessage().contains("47 11"));
        }
        // Null proves no intent was started, so nothing could have been submitted.
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void baseUrlChoosesTheEnvironment() {
        // Built without an intent and only created: the two methods below are called directly and
        // send no event.
        AnalyticsService service = Robolectric.buildService(AnalyticsService.class).create().get();
        // The mapping by example: a dev host or localhost with a port gives "dev", a staging host
        // "stg", the www host "prd".
        assertEquals("dev", service.environmentFor("https://dev.carehub.example"));
        assertEquals("dev", service.environmentFor("http://localhost:8080"));
        assertEquals("stg", service.environmentFor("https://staging.carehub.example"));
        assertEquals("prd", service.environmentFor("https://www.carehub.example"));
        // The signing check fails under Robolectric, which is why the production event in the
        // first test goes to the dev app id.
        assertFalse(service.isSigningCertValid(app));
    }
}
