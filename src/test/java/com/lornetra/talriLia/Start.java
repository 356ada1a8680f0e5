/*
 * A runnable entry point written as a Robolectric test. It starts the stub server, binds the
 * location service and resolves the launcher intent from the package manager. It builds that
 * activity through setup and, if the activity immediately started another one, builds that one
 * too. It then prints the class name and title of the screen shown, followed by every visible
 * non-empty text in its view tree, depth first.
 */
package com.lornetra.talriLia;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lornetra.talriLia.view.ContentScreensSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import stubserver.StubServer;

/**
 * The start command: runs the app the way Android does (the manifest's application, then the
 * activity the manifest marks MAIN/LAUNCHER) with the stub server up, and prints the texts of
 * the first screen shown (the screen the launcher opens on top of itself, e.g. the terms at first
 * launch). Run with: mvn -B -q test -Dtest=Start
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void start() throws Exception {
        StubServer.ensureStarted();
        Context app = RuntimeEnvironment.getApplication();
        ContentScreensSupport.bindLocationService(RuntimeEnvironment.getApplication());
        // Resolved from the manifest rather than a fixed class, so whichever activity the manifest
        // marks as launcher is the one started.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        if (launch == null) {
            throw new IllegalStateException("the manifest names no MAIN/LAUNCHER activity");
        }
        Activity shown = Robolectric.buildActivity(activityClass(launch), launch).setup().get();
        // Runs posted main-looper work so that any activity the launcher starts during setup is
        // recorded before it is read.
        ShadowLooper.idleMainLooper();

        Intent next = shadowOf(shown).getNextStartedActivity();
        // Only one hop is followed, and an intent with no component cannot be mapped to a class,
        // so it is ignored.
        if (next != null && next.getComponent() != null) {
            shown = Robolectric.buildActivity(activityClass(next), next).setup().get();
            ShadowLooper.idleMainLooper();
        }

        System.out.println("== " + shown.getClass().getSimpleName() + ": " + shown.getTitle());
        print(shown.getWindow().getDecorView());
    }

    private static Class<? extends Activity> activityClass(Intent intent) throws ClassNotFoundException {
        // asSubclass throws ClassCastException if the named class is not an Activity, which fails
        // the run.
        return Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
    }

    private static void print(View view) {
        // An invisible view hides its whole subtree, so the recursion stops here for both
        // INVISIBLE and GONE.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                print(group.getChildAt(i));
            }
        }
    }
}
