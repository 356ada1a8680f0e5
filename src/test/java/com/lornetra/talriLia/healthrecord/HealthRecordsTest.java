/*
 * Drives the health-record screens under Robolectric by building each activity from the intent its
 * predecessor started, instead of letting activities launch one another. On each screen, the test
 * sets it up, reads its list rows by inflating adapter views and clicks a row.
 * shadowOf(...).getNextStartedActivity then yields the next intent, and its target class is
 * asserted before that intent is used. HomeActivity acts as a router: it finishes at once and
 * starts either the terms screen or the profiles screen, depending on the stored
 * "Conditions_Accept" choice. The HealthVaultManager singleton is also shared state, and
 * endSession logs it out after every test so a session never carries into the next one.
 */
package com.lornetra.talriLia.healthrecord;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.widget.ListView;
import android.widget.TextView;

import com.lornetra.talriLia.R;
import com.lornetra.talriLia.healthrecord.healthvault.HealthVaultManager;
import com.lornetra.talriLia.healthrecord.healthvault.phonelib.activity.CategoriesActivity;
import com.lornetra.talriLia.healthrecord.healthvault.phonelib.activity.HomeActivity;
import com.lornetra.talriLia.view.my.MyHealthRecords;
import com.lornetra.talriLia.view.ContentScreensSupport;
import com.lornetra.talriLia.healthrecord.healthvault.phonelib.activity.ProfilesActivity;
import com.lornetra.talriLia.healthrecord.healthvault.phonelib.activity.TermsAndConditionsActivity;
import com.lornetra.talriLia.healthrecord.healthvault.phonelib.activity.ThingDataActivity;
import com.lornetra.talriLia.healthrecord.healthvault.phonelib.activity.ThingTypesActivity;
import com.lornetra.talriLia.healthrecord.healthvault.phonelib.activity.ThingsActivity;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class HealthRecordsTest {

    /**
     * Class name of the screen that logout returns to; it is passed as the "HomeActivity" extra
     * and compared with the component that logout starts.
     */
    private static final String HOME = "com.lornetra.talriLia.TalriliaHealth";

    @After
    public void endSession() {
        // getInstance needs a context, so a throwaway activity is built only to reach the
        // singleton and log it out.
        HealthVaultManager.getInstance(Robolectric.buildActivity(Activity.class).create().get()).logout();
    }

    /** From the health records row of MyHealthRecords: terms, profiles, a category, a type, a thing, its label/value rows. */
    @Test
    public void fromHealthRecordsEntryToOneRecordsFields() {
        // The location service is bound before MyHealthRecords is created. The hub gets a
        // "sessionId" extra that must still be on the intent of the last screen.
        ContentScreensSupport.bindLocationService(RuntimeEnvironment.getApplication());
        Intent hub = new Intent(RuntimeEnvironment.getApplication(), MyHealthRecords.class);
        hub.putExtra("sessionId", "s1");
        MyHealthRecords records = Robolectric.buildActivity(MyHealthRecords.class, hub).setup().get();
        // The click handler is called directly with a null view; it must start HomeActivity with
        // the HOME class name as its extra.
        records.onHealthvaultClick(null);
        Intent entry = nextOf(records, HomeActivity.class);
        assertEquals(HOME, entry.getStringExtra("HomeActivity"));
        // Robolectric starts each test with empty preferences, so nothing has been accepted yet
        // and the router sends this first entry to the terms screen.
        Intent next = started(entry, TermsAndConditionsActivity.class);

        TermsAndConditionsActivity terms = Robolectric.buildActivity(TermsAndConditionsActivity.class, next).setup().get();
        assertTrue(((TextView) terms.findViewById(R.id.lbl_conditions)).getText().length() > 0);
        // Accepting stores the choice and starts HomeActivity again, and that second entry now
        // routes to ProfilesActivity.
        terms.findViewById(R.id.btn_accept).performClick();
        next = started(nextOf(terms, HomeActivity.class), ProfilesActivity.class);

        ProfilesActivity profiles = Robolectric.buildActivity(ProfilesActivity.class, next).setup().get();
        // Two profiles are expected, read from each row's label view in adapter order; position 0
        // is the first of them.
        assertEquals(List.of("Jordan Avery", "Sam Avery"), rows(profiles, R.id.thingtypeList, R.id.thingtype_label));
        next = nextOf(click(profiles, R.id.thingtypeList, 0), CategoriesActivity.class);
        // The chosen profile's record id travels to the categories screen in the "RecordId" extra.
        assertEquals("3f9d2b61-7c4a-4e0b-8a15-62d1c9e0f7a4", next.getStringExtra("RecordId"));

        CategoriesActivity categories = Robolectric.buildActivity(CategoriesActivity.class, next).setup().get();
        // The categories screen's title is the chosen profile's name.
        assertEquals("Jordan Avery", title(categories));
        assertEquals("Conditions", rows(categories, R.id.thingtypeList, R.id.thingtype_label).get(0));
        next = nextOf(click(categories, R.id.thingtypeList, 0), ThingTypesActivity.class);

        ThingTypesActivity types = Robolectric.buildActivity(ThingTypesActivity.class, next).setup().get();
        // This record has two thing types, allergy first and condition second.
        assertEquals(List.of("Allergy", "Condition"), rows(types, R.id.thingtypeList, R.id.thingtype_label));
        // one allergy opens its data at once
        assertEquals("Penicillin", nextOf(click(types, R.id.thingtypeList, 0), ThingDataActivity.class).getStringExtra("thingName"));
        // The condition type holds more than one item, so it opens ThingsActivity instead.
        next = nextOf(click(types, R.id.thingtypeList, 1), ThingsActivity.class);

        ThingsActivity things = Robolectric.buildActivity(ThingsActivity.class, next).setup().get();
        assertEquals(List.of("Asthma", "Seasonal allergic rhinitis"), rows(things, R.id.thingtypeList, R.id.thingtype_label));
        next = nextOf(click(things, R.id.thingtypeList, 0), ThingDataActivity.class);

        ThingDataActivity data = Robolectric.buildActivity(ThingDataActivity.class, next).setup().get();
        assertEquals("Condition", title(data));
        // One row per field: labels and values are read from the same list through different text
        // ids, so they line up by position.
        assertEquals(List.of("name", "onset-date", "status"), rows(data, R.id.thingdataList, R.id.thingdata_label));
        assertEquals(List.of("Asthma", "2009-04-12", "Active"), rows(data, R.id.thingdataList, R.id.thingdata_value));
        // The hub's sessionId is still on the final screen's intent, so every screen in the chain
        // forwarded it.
        assertEquals("s1", next.getStringExtra("sessionId"));
    }

    /** Declining the terms stores the choice and opens nothing; the next entry asks again. */
    @Test
    public void declinedTermsOpenNoRecords() {
        // Entry without extras; with nothing accepted, the router must send it to the terms
        // screen.
        Intent entry = new Intent(RuntimeEnvironment.getApplication(), HomeActivity.class);
        TermsAndConditionsActivity terms = Robolectric.buildActivity(TermsAndConditionsActivity.class,
                started(entry, TermsAndConditionsActivity.class)).setup().get();
        terms.findViewById(R.id.btn_decline).performClick();

        // Declining finishes the screen without starting anything and stores false. The lookup
        // defaults to true, so the assertion would fail if nothing were stored.
        assertTrue(terms.isFinishing());
        assertNull(shadowOf(terms).getNextStartedActivity());
        assertFalse(PreferenceManager.getDefaultSharedPreferences(terms).getBoolean("Conditions_Accept", true));
        // A second entry still reaches the terms screen, so a stored false is not treated as
        // accepted.
        started(entry, TermsAndConditionsActivity.class);
    }

    /** A record the person does not share is refused: a toast, and no thing types open. */
    @Test
    public void recordOfAnotherPersonIsRefused() {
        // Built directly, skipping the router, with the profile id, record id and name given as
        // the extras the profiles screen would pass.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), CategoriesActivity.class);
        intent.putExtra("ProfileId", "a1c0e7d2-5b3f-4c8e-9d61-0f2a7b4c9e11");
        intent.putExtra("RecordId", "00000000-0000-0000-0000-000000000000");
        intent.putExtra("profileName", "Jordan Avery");
        CategoriesActivity categories = Robolectric.buildActivity(CategoriesActivity.class, intent).setup().get();
        // Clicking the first category for a record this profile cannot read starts nothing and
        // shows a toast naming the category that failed.
        click(categories, R.id.thingtypeList, 0);

        assertNull(shadowOf(categories).getNextStartedActivity());
        assertEquals("Error while loading Conditions", ShadowToast.getTextOfLatestToast());
    }

    /** Logout ends the HealthVault session and returns to the screen named by MyHealthRecords' "HomeActivity" extra. */
    @Test
    public void logoutReturnsToTheHomeTheEntryNamed() {
        // Accepting in advance sends the entry straight to ProfilesActivity; commit writes
        // synchronously, so the router sees the value.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("Conditions_Accept", true).commit();
        Intent entry = new Intent(RuntimeEnvironment.getApplication(), HomeActivity.class);
        entry.putExtra("HomeActivity", HOME);
        entry.putExtra("sessionId", "s2");
        ProfilesActivity profiles = Robolectric.buildActivity(ProfilesActivity.class,
                started(entry, ProfilesActivity.class)).setup().get();
        // Held so the test can show afterwards that logout replaced the singleton.
        HealthVaultManager manager = HealthVaultManager.getInstance(profiles);

        // Selecting the menu item with id 2 triggers the logout path checked below.
        profiles.onOptionsItemSelected(new RoboMenuItem(2));

        Intent home = shadowOf(profiles).getNextStartedActivity();
        // The started component is the class named by the "HomeActivity" extra, the sessionId is
        // carried along, and the profiles screen finishes.
        assertEquals(HOME, home.getComponent().getClassName());
        assertEquals("s2", home.getStringExtra("sessionId"));
        assertTrue(profiles.isFinishing());
        // After logout, getInstance returns a different manager object, so logout drops the old
        // singleton.
        assertNotSame(manager, HealthVaultManager.getInstance(profiles));
    }

    /** Starts the entry intent and returns the intent it hands on, checking its target. */
    private static Intent started(Intent entry, Class<? extends Activity> expected) {
        // Builds the router with the given intent; it must finish at once, and its next started
        // intent must target the expected class.
        Activity home = Robolectric.buildActivity(HomeActivity.class, entry).setup().get();
        assertTrue(home.isFinishing());
        return nextOf(home, expected);
    }

    private static Intent nextOf(Activity activity, Class<? extends Activity> expected) {
        // A null next intent would throw here rather than fail the assertion.
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(expected.getName(), next.getComponent().getClassName());
        return next;
    }

    private static Activity click(Activity activity, int listId, int position) {
        ListView list = (ListView) activity.findViewById(listId);
        // Inflates the row view at that position and passes it to performItemClick, with the
        // position used as the id too, so the click listener receives a real row view. The method
        // returns the activity so the call can be chained into nextOf.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        return activity;
    }

    private static List<String> rows(Activity activity, int listId, int textId) {
        ListView list = (ListView) activity.findViewById(listId);
        List<String> texts = new ArrayList<String>();
        // Inflates every row through the adapter instead of reading laid-out children, so all rows
        // are read whether or not they are visible; textId picks which TextView in the row is
        // read.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            texts.add(((TextView) list.getAdapter().getView(i, null, list).findViewById(textId)).getText().toString());
        }
        return texts;
    }

    private static String title(Activity activity) {
        // The screen title is read from the left text view of the custom title bar.
        return ((TextView) activity.findViewById(R.id.custom_title_left)).getText().toString();
    }
}
