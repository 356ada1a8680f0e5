/*
 * Builds the terms and tour activities directly with Robolectric, without going through the
 * launcher. It checks what they leave behind: the preferences and result code after accepting the
 * terms or going back on them, and the tour's title, texts, buttons and result as it pages through
 * two images.
 */
package com.lornetra.talriLia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.widget.Button;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The first-launch screens the launcher starts for a result: the terms and the overview tour. */
@RunWith(RobolectricTestRunner.class)
public class TermsTest {

    @Test
    public void acceptingTheTermsStoresTheAcceptanceForThisVersion() {
        // A session id extra is passed, though the back test below builds the screen with no
        // intent extras at all.
        Terms terms = Robolectric.buildActivity(Terms.class, new Intent().putExtra("sessionId", "s1")).setup().get();
        terms.findViewById(R.id.terms_accept).performClick();

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(terms);
        assertTrue(prefs.getBoolean(terms.getString(R.string.terms_accepted), false));
        // the launcher shows the terms again below 3.42; this build is 3.42
        assertEquals(3.42F, prefs.getFloat("terms_agreement_app_version", 0), 0.0001F);
        assertEquals(Activity.RESULT_OK, shadowOf(terms).getResultCode());
        assertTrue(terms.isFinishing());
    }

    @Test
    public void backOnTheTermsDeclinesThem() {
        Terms terms = Robolectric.buildActivity(Terms.class).setup().get();
        // Back is called directly on the activity; declining writes no acceptance and sets
        // RESULT_CANCELED.
        terms.onBackPressed();

        assertFalse(PreferenceManager.getDefaultSharedPreferences(terms).getBoolean(terms.getString(R.string.terms_accepted), false));
        assertEquals(Activity.RESULT_CANCELED, shadowOf(terms).getResultCode());
    }

    @Test
    public void theTourPagesThroughItsImagesAndFinishesOnDone() {
        // Only resource ids are passed, and the tour resolves them itself. With two images, the
        // second page is the last one, which is why the next button reads done there.
        Intent intent = new Intent()
                .putExtra(TourActivity.EXTRA_ACTIVITY_LABEL, R.string.overview_tour)
                .putExtra(TourActivity.EXTRA_TOUR_DESCRIPTIONS, R.array.string_array_tour_overview)
                .putExtra(TourActivity.EXTRA_TOUR_IMGS, new int[] {R.drawable.tour_overview_0, R.drawable.tour_overview_1})
                .putExtra(TourActivity.EXTRA_TOUR_CLICKSTREAM_DETAILS, "overview_popup");
        TourActivity tour = Robolectric.buildActivity(TourActivity.class, intent).setup().get();
        String[] descriptions = tour.getResources().getStringArray(R.array.string_array_tour_overview);
        TextView description = (TextView) tour.findViewById(R.id.tour_description);
        Button next = (Button) tour.findViewById(R.id.tour_next);

        assertEquals(tour.getString(R.string.overview_tour), tour.getTitle().toString());
        assertEquals(descriptions[0], description.getText().toString());
        // On the first page there is nothing to go back to, so back is disabled.
        assertFalse(tour.findViewById(R.id.tour_back).isEnabled());
        next.performClick();
        assertEquals(descriptions[1], description.getText().toString());
        assertEquals(tour.getString(R.string.done), next.getText().toString());
        // On the last page the same button finishes the tour with RESULT_OK instead of paging
        // further.
        next.performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(tour).getResultCode());
        assertTrue(tour.isFinishing());
    }
}
