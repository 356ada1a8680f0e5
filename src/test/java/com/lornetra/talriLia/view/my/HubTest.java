/*
 * Robolectric test of the hub screen. Setup signs the test account in against the stub server. The
 * test then launches the hub with a session id and a landing-mode extra, and checks which screen
 * the hub starts. It then clicks the insurance row and checks that the next screen receives the
 * same session id. nextScreen polls the activity's shadow until an intent has been started, so the
 * assertions hold whether the hub starts screens at once or after background work.
 */
package com.lornetra.talriLia.view.my;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import com.lornetra.talriLia.DeepLinkLandingPage;
import com.lornetra.talriLia.R;
import com.lornetra.talriLia.my.MyTestSupport;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.ConscryptMode;

/** The hub: a deep link opens its row's screen; the insurance row opens the insurance form when no account is linked. */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class HubTest {

    private Application app;

    @Before
    public void signIn() throws Exception {
        app = RuntimeEnvironment.getApplication();
        HubTestSupport.signIn(app, "pat.lee@example.com", "garden42");
    }

    @Test
    public void deepLinkAndInsuranceRowOpenTheirScreens() throws Exception {
        Intent launch = new Intent(app, MyTalrilia.class).putExtra("sessionId", "hub-session")
                .putExtra("MY_TALRILIA_MODE", DeepLinkLandingPage.MY_TALRILIA_MODE.CONDITIONS);
        final MyTalrilia hub = Robolectric.buildActivity(MyTalrilia.class, launch).setup().get();
        assertEquals(SavedDiseases.class.getName(), nextScreen(hub).getComponent().getClassName());

        // The deep-link intent was already taken off the shadow's queue by nextScreen, so the next
        // intent read can only come from this click.
        hub.findViewById(R.id.my_insurance).performClick();
        Intent insurance = nextScreen(hub);
        assertEquals(MyInsurance.class.getName(), insurance.getComponent().getClassName());
        assertEquals("hub-session", insurance.getStringExtra("sessionId"));
    }

    private static Intent nextScreen(final MyTalrilia hub) throws Exception {
        final List<Intent> started = new ArrayList<Intent>();
        MyTestSupport.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                // getNextStartedActivity removes the intent it returns, so the intent is kept in
                // started rather than read a second time after the wait.
                Intent next = shadowOf(hub).getNextStartedActivity();
                if (next != null) {
                    started.add(next);
                }
                return !started.isEmpty();
            }
        });
        // Once waitFor has seen a non-empty list, index 0 is the first screen started since the
        // previous call.
        return started.get(0);
    }
}
