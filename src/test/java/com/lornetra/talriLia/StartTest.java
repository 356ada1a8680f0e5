/*
 * Exercises the app's start from the manifest launcher under Robolectric, against the stub server.
 * Each test begins in launch(), which checks that the launcher is TalriliaHealth and the
 * application is MyApplication, then builds the home activity and drains the main looper. The
 * tests then read what home started through its shadow and build those activities by hand, since
 * Robolectric only records starts. They cover the first-launch chain, the doctors tile's location
 * picker, every tile's screen, a second start with sign-in and device upload, and declining the
 * terms.
 */
package com.lornetra.talriLia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.lornetra.talriLia.common.util.TalriliaHelper;
import com.lornetra.talriLia.my.MyTalriliaDocumentService;
import com.lornetra.talriLia.my.MyTalriliaQueueManager;
import com.lornetra.talriLia.my.MyTestSupport;
import com.lornetra.talriLia.view.ContentScreensSupport;
import com.lornetra.talriLia.ui.common.LocationSelectorDialog;
import com.lornetra.talriLia.view.appboy.NewsFeedActivity;
import com.lornetra.talriLia.view.avatar.Avatar;
import com.lornetra.talriLia.view.disease.DiseasesView;
import com.lornetra.talriLia.view.med.MedicationsView;
import com.lornetra.talriLia.view.my.MyTalrilia;
import com.lornetra.talriLia.view.news.ArticlesActivity;
import com.lornetra.talriLia.view.procedure.ProceduresView;
import com.lornetra.talriLia.view.provider.ProvidersList;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import stubserver.StubServer;

/** The app started from the manifest's launcher: the first-launch chain from the terms to the home tiles, and a tile. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    /**
     * The Robolectric application, fetched again before every test.
     */
    private Context mApp;
    /**
     * The home activity, rebuilt before every test; the tests drive the first-launch chain through
     * its shadow.
     */
    private Activity mHome;

    @Before
    public void launch() {
        StubServer.ensureStarted();
        mApp = RuntimeEnvironment.getApplication();
        ContentScreensSupport.bindLocationService(RuntimeEnvironment.getApplication());
        Intent launch = mApp.getPackageManager().getLaunchIntentForPackage(mApp.getPackageName());
        // Fails at once if the manifest's launcher is any activity other than TalriliaHealth.
        assertEquals(TalriliaHealth.class.getName(), launch.getComponent().getClassName());
        assertTrue(mApp instanceof MyApplication);
        mHome = Robolectric.buildActivity(TalriliaHealth.class, launch).setup().get();
        // Drains the looper so that home's request for the terms, started for a result, is
        // recorded before a test reads it.
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void acceptingTheTermsLeadsThroughTheChainToTheHomeTiles() {
        // Taking the next request for a result removes it from the shadow's record, so a later
        // call returns the request started after this one.
        ShadowActivity.IntentForResult terms = shadowOf(mHome).getNextStartedActivityForResult();
        assertEquals(Terms.class.getName(), terms.intent.getComponent().getClassName());
        // The terms screen is built from the recorded intent by hand; Robolectric does not launch
        // it from home.
        Terms termsScreen = Robolectric.buildActivity(Terms.class, terms.intent).setup().get();
        assertTrue(texts(termsScreen.getWindow().getDecorView()).contains(mApp.getString(R.string.accept)));
        termsScreen.findViewById(R.id.terms_accept).performClick();
        assertTrue(termsScreen.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(termsScreen).getResultCode());
        // The default of false means this passes only if accepting actually wrote true under the
        // resource-named key.
        assertTrue(PreferenceManager.getDefaultSharedPreferences(mApp).getBoolean(mApp.getString(R.string.terms_accepted), false));
        // Hands the terms result to home by hand, because Robolectric does not route results. The
        // login request is read only after this call.
        shadowOf(mHome).receiveResult(terms.intent, Activity.RESULT_OK, null);

        // the account splash, skipped
        ShadowActivity.IntentForResult login = shadowOf(mHome).getNextStartedActivityForResult();
        assertEquals(Login_Signup.class.getName(), login.intent.getComponent().getClassName());
        Login_Signup loginScreen = Robolectric.buildActivity(Login_Signup.class, login.intent).setup().get();
        loginScreen.findViewById(R.id.no_thanks_button).performClick();
        // RESULT_NOTHANKS is the splash's own result code, and it is passed back to home in the
        // same way.
        assertEquals(Login_Signup.RESULT_NOTHANKS, shadowOf(loginScreen).getResultCode());
        shadowOf(mHome).receiveResult(login.intent, Login_Signup.RESULT_NOTHANKS, null);

        // the tour prompt, declined; then the release notes of this version
        AlertDialog tour = ShadowAlertDialog.getLatestAlertDialog();
        tour.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // Idling lets the work posted by the negative click run, which brings up the release notes
        // dialog.
        ShadowLooper.idleMainLooper();
        AlertDialog notes = ShadowAlertDialog.getLatestAlertDialog();
        // Reference inequality shows this is a new dialog and not the declined tour still being
        // reported as the latest.
        assertTrue(notes != tour && notes.isShowing());
        notes.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();

        List<String> home = texts(mHome.getWindow().getDecorView());
        // The six labels expected on home's first page once the chain is done; the message names
        // the missing label.
        for (int label : new int[] {R.string.symptoms_label, R.string.doctors_label, R.string.facilities_label,
                R.string.diseases_label, R.string.drugs_label, R.string.procedures_label}) {
            assertTrue(home + " lacks " + mApp.getString(label), home.contains(mApp.getString(label)));
        }
    }

    @Test
    public void theDoctorsTileAsksWhereAndOpensTheSpecialtyListThere() {
        // button() returns null when no button carries this exact text, so a missing tile fails
        // here with a NullPointerException.
        button(mHome.getWindow().getDecorView(), mApp.getString(R.string.doctors_label)).performClick();
        ShadowLooper.idleMainLooper();

        // The picker is a dialog over home, not a new activity, so it is found as the latest
        // dialog.
        Dialog picker = ShadowDialog.getLatestDialog();
        assertTrue(picker instanceof LocationSelectorDialog && picker.isShowing());
        ((EditText) picker.findViewById(R.id.address_box)).setText("Springfield, IL 62701");
        picker.findViewById(R.id.submit).performClick();

        assertTrue(!picker.isShowing());
        Intent providers = shadowOf(mHome).getNextStartedActivity();
        assertEquals(ProvidersList.class.getName(), providers.getComponent().getClassName());
        assertEquals("Springfield, IL 62701", providers.getStringExtra("address"));
        // The default of 0 means the extra must really be present; the doctors tile passes
        // category 1.
        assertEquals(1, providers.getIntExtra("categoryId", 0));
    }

    /**
     * Each tile that opens a screen of the app opens that screen, and the screen comes up (the doctors tile: above);
     * the feedback survey and the health literacy site load their pages.
     */
    @Test
    public void everyHomeTileOpensItsScreen() throws Exception {
        // Pairs each tile label's string resource with the activity class its click must start.
        // The doctors tile is left out because it opens the picker instead, and the literacy tile
        // is handled after the loop.
        Object[][] tiles = {
                {R.string.symptoms_label, Avatar.class},
                {R.string.diseases_label, DiseasesView.class},
                {R.string.drugs_label, MedicationsView.class},
                {R.string.procedures_label, ProceduresView.class},
                {R.string.myitriage_label, MyTalrilia.class},
                {R.string.appboy_news_feed_label, NewsFeedActivity.class},
                {R.string.news_alerts_label, ArticlesActivity.class},
                {R.string.hotlines_label, Emergency.class},
                {R.string.feedback_label, WebViewSimple.class},
                {R.string.help_label, AboutAndHelp.class}};
        // Clears any starts recorded during launch, so each click's intent is the next one read.
        shadowOf(mHome).clearNextStartedActivities();
        for (Object[] tile : tiles) {
            String label = mApp.getString((Integer) tile[0]);
            Button button = button(mHome.getWindow().getDecorView(), label);
            // A null button means the label is not on the pager's current page. Moving to page 1
            // once covers these tiles, and nothing in the loop moves the pager back.
            if (button == null) {
                // the tiles go on over the pager's next page
                ((ViewPager) mHome.findViewById(R.id.pager)).setCurrentItem(1);
                ShadowLooper.idleMainLooper();
                button = button(mHome.getWindow().getDecorView(), label);
            }
            button.performClick();
            // the medications tile first applies a pending medication update, then opens the list
            final Intent[] started = new Intent[1];
            // Polls instead of reading once, because the medications tile starts its screen only
            // after the update completes.
            MyTestSupport.waitFor(() -> (started[0] = shadowOf(mHome).getNextStartedActivity()) != null);
            Intent opened = started[0];
            assertEquals(label, ((Class<?>) tile[1]).getName(), opened.getComponent().getClassName());
            Activity screen = Robolectric.buildActivity(((Class<?>) tile[1]).asSubclass(Activity.class), opened).setup().get();
            ShadowLooper.idleMainLooper();
            // A screen that finished during setup, or that left its content view empty, counts as
            // not having come up.
            assertTrue(label, !screen.isFinishing()
                    && ((ViewGroup) screen.findViewById(android.R.id.content)).getChildCount() > 0);
            if (screen instanceof WebViewSimple) {
                // the feedback survey's page loads: a form to answer
                String page = page(shadowOf((WebView) screen.findViewById(R.id.web_view)).getLastLoadedUrl());
                assertTrue(page, page.contains("<form method=\"post\""));
            }
        }

        // the health literacy tile hands its site to the browser, and the site's page loads
        Button literacy = button(mHome.getWindow().getDecorView(), mApp.getString(R.string.literacy_label));
        // The loop may have left the pager on page 1, so page 0 is tried when the literacy label
        // is not found.
        if (literacy == null) {
            ((ViewPager) mHome.findViewById(R.id.pager)).setCurrentItem(0);
            ShadowLooper.idleMainLooper();
            literacy = button(mHome.getWindow().getDecorView(), mApp.getString(R.string.literacy_label));
        }
        literacy.performClick();
        // The literacy tile starts an ACTION_VIEW intent for the browser instead of an app screen;
        // its data string is the site URL fetched below.
        Intent browser = shadowOf(mHome).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertTrue(page(browser.getDataString()).contains("<h1>Health Literacy</h1>"));
    }

    /**
     * Reads the whole response body as UTF-8; a failed connection throws and fails the calling
     * test.
     */
    private static String page(String url) throws Exception {
        return new String(new java.net.URL(url).openStream().readAllBytes(), "UTF-8");
    }

    /** A second start before signing in reads the store the first start wrote; the sign-in's sync takes the device up and ends. */
    @Test
    public void secondStartThenSignInUploadsTheDevice() throws Exception {
        // A second TalriliaHealth built on a plain intent is the second start. It runs on top of
        // the one launch() built, so it reads the store that start wrote.
        Robolectric.buildActivity(TalriliaHealth.class, new Intent(mApp, TalriliaHealth.class)).setup();
        // Without a sign-in, MyTalrilia shows the login dialog, which is picked up as the latest
        // dialog.
        Robolectric.buildActivity(MyTalrilia.class).setup();
        Dialog login = ShadowDialog.getLatestDialog();
        ((EditText) login.findViewById(R.id.auth_email)).setText("sam.rivera@example.com");
        ((EditText) login.findViewById(R.id.auth_password)).setText("harbor77");
        login.findViewById(R.id.auth_submit).performClick();
        String device = TalriliaHelper.getInstallationId(mApp);
        // The poll does two jobs. It runs any QUERY start of MyTalriliaDocumentService by hand,
        // since Robolectric only records started services, and it checks the stub server's store.
        // It ends when the 21/my-devices entry contains this installation id and no sync is
        // running, or it fails after 10000 ms.
        MyTestSupport.waitFor(() -> {
            Intent service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
            if (service != null && MyTalriliaDocumentService.class.getName().equals(service.getComponent().getClassName())
                    && service.getIntExtra("command", 0) == MyTalriliaDocumentService.QUERY) {
                // Runs the service's onCreate, then one command with start id 1, on the recorded
                // intent.
                Robolectric.buildService(MyTalriliaDocumentService.class, service).create().startCommand(0, 1);
            }
            // Read again on every poll; it is null until the server has stored any document.
            Map<?, ?> onServer = (Map<?, ?>) StubServer.sharedStore().get("my_documents");
            return onServer != null && String.valueOf(onServer.get("21/my-devices")).contains(device)
                    && !MyTalriliaQueueManager.isSyncRunning();
        }, 10000);
        // the sync's own threads finish in this test, not in the next one's start
        MyTestSupport.waitFor(MyTestSupport::syncThreadsIdle);
    }

    @Test
    public void decliningTheTermsClosesTheApp() {
        ShadowActivity.IntentForResult terms = shadowOf(mHome).getNextStartedActivityForResult();
        Terms termsScreen = Robolectric.buildActivity(Terms.class, terms.intent).setup().get();
        termsScreen.findViewById(R.id.terms_decline).performClick();
        // Passes back whatever result code the terms screen set on decline, so home reacts to the
        // real code.
        shadowOf(mHome).receiveResult(terms.intent, shadowOf(termsScreen).getResultCode(), null);
        assertTrue(mHome.isFinishing());
        // With a default of false, this passes whether decline wrote false or wrote nothing at
        // all.
        assertTrue(!PreferenceManager.getDefaultSharedPreferences(mApp).getBoolean(mApp.getString(R.string.terms_accepted), false));
    }

    private static Button button(View view, String text) {
        // Requires an exact match of the whole label. The search is depth first and the first
        // match wins.
        if (view instanceof Button && text.equals(((Button) view).getText().toString())) {
            return (Button) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                Button found = button(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        // Null when nothing in this subtree matches; the callers treat null as "not on the current
        // pager page".
        return null;
    }

    private static List<String> texts(View view) {
        List<String> texts = new ArrayList<String>();
        collect(view, texts);
        return texts;
    }

    private static void collect(View view, List<String> texts) {
        // Stops at views that are not visible, as in Start, so texts on a hidden pager page are
        // not collected.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Unlike Start's print, empty texts are kept. Buttons are collected too, since Button
        // extends TextView.
        if (view instanceof TextView) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }
}
