/*
 * Helpers for tests that open the app's content screens. installContent unpacks the shipped
 * databases and binds the location service; show starts a screen and records it; closeContent
 * closes those screens and the static database helpers, so the next test starts from nothing.
 * Tests call installContent or bindLocationService before show, and closeContent at the end.
 * waitFor polls with the main looper advancing, and rows and position read list texts through the
 * adapter.
 */
package com.lornetra.talriLia.view;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.lornetra.talriLia.TalriliaRootActivity;
import com.lornetra.talriLia.db.DBHelper;
import com.lornetra.talriLia.provider.MedicalTermsDatabase;
import com.lornetra.talriLia.service.LocationService;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/** What the content-screen tests share: the shipped databases unpacked as at the app's start, and waiting. */
public final class ContentScreensSupport {

    /** The screens show started, for closeContent to close. */
    private static final List<ActivityController<?>> sShown = new ArrayList<>();

    /**
     * Holds static helpers only, so it is never instantiated.
     */
    private ContentScreensSupport() {
    }

    /** Unpacks res/raw/lornetra (and the search terms) the way the app's first start does. */
    public static void installContent(Application app) {
        // Both databases start unpacking here, and the wait below covers both.
        DBHelper db = new DBHelper(app);
        db.initDatabase();
        // Cleared so that the terms helper is built for this test's application.
        MedicalTermsDatabase.sDatabaseOpenHelper = null;
        MedicalTermsDatabase terms = new MedicalTermsDatabase(app);
        terms.init();
        waitFor("content databases installed", () -> db.isDatabaseReady() && terms.isReady());
        // The medication update was checked just now, so the screens don't start one on resume.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString("last_medications_check", String.valueOf(System.currentTimeMillis() / 1000)).commit();
        // Bound last, so the screens shown afterwards can bind to it.
        bindLocationService(app);
    }

    /** Robolectric runs no bound service itself: the screens' bind of the location service reaches the real one. */
    public static void bindLocationService(Application app) {
        // The real service's binder from onBind(null) is registered for its component name, so a
        // screen's bind receives it.
        LocationService service = Robolectric.buildService(LocationService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, LocationService.class), service.onBind(null));
    }

    /** Closes the content database the screens opened, so the next test's application opens its own. */
    public static void closeContent() {
        // replies still on their way (Volley's own threads) are delivered in this test, not in the next one's start
        for (int i = 0; i < 20; i++) {
            // About 20 rounds of 10 ms, idling the main looper each time.
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
        // the screens shown are closed: a window left open keeps a traversal waiting, which the next test's first frame runs
        for (ActivityController<?> screen : sShown) {
            // Each screen is run through to destroy.
            screen.close();
        }
        sShown.clear();
        // The static helper is closed and nulled, so the next test's screens open one on their own
        // application.
        if (TalriliaRootActivity.sDbHelper != null) {
            TalriliaRootActivity.sDbHelper.close();
            TalriliaRootActivity.sDbHelper = null;
        }
        // The terms helper is dropped for the same reason.
        MedicalTermsDatabase.sDatabaseOpenHelper = null;
    }

    /** Runs the main looper (and lets background tasks finish) until the condition holds. */
    public static void waitFor(String what, BooleanSupplier condition) {
        // Up to 1000 rounds. Each round sleeps 10 ms and then advances the looper clock by 10 ms,
        // so delayed posts that fall due also run. MyTestSupport's idle() runs only the posts
        // already due.
        for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++) {
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        }
        // Checked once more after the loop, so a condition that turns true in the last round still
        // passes; what names the wait in the failure.
        assertTrue(what, condition.getAsBoolean());
    }

    /** Starts, shows and lays out the screen an intent names. */
    @SuppressWarnings("unchecked")
    public static <T extends Activity> T show(Class<T> type, Intent intent) {
        // setup runs the screen through resume, and visible attaches its window so its views are
        // laid out.
        ActivityController<T> screen = Robolectric.buildActivity(type, intent).setup().visible();
        // Recorded so that closeContent can close it.
        sShown.add(screen);
        T activity = screen.get();
        // Runs what the start posted to the main thread, such as the first layout.
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /** The next screen the activity started, which must be of the given class. */
    public static Intent nextStarted(Activity from, Class<?> expected) {
        // getNextStartedActivity takes the intent off the list, so a second call returns the
        // screen started after it.
        Intent next = shadowOf(from).getNextStartedActivity();
        assertTrue("started " + expected.getSimpleName() + ", got " + next,
                next != null && next.getComponent() != null && expected.getName().equals(next.getComponent().getClassName()));
        return next;
    }

    /** The texts of a list's rows, through its adapter. */
    public static List<String> rows(ListView list) {
        List<String> rows = new ArrayList<>();
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            // Each row is built fresh with a null convertView; its text is the first TextView
            // found depth-first, or null if it has none.
            rows.add(firstText(adapter.getView(i, null, list)));
        }
        return rows;
    }

    /** The row whose text is the given one (the list must show it). */
    public static int position(ListView list, String text) {
        // rows is built again only for the failure message.
        int position = rows(list).indexOf(text);
        assertTrue(text + " in " + rows(list), position >= 0);
        return position;
    }

    /**
     * Depth-first over the children in order; the first TextView ends the search.
     */
    private static String firstText(View view) {
        if (view instanceof TextView) {
            return ((TextView) view).getText().toString();
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                String text = firstText(group.getChildAt(i));
                if (text != null) {
                    return text;
                }
            }
        }
        return null;
    }
}
