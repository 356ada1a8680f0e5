/*
 * Robolectric tests that drive the global search screen end to end against the installed content
 * and the stub server. Each test reaches GlobalSearch in a different way: through a picked
 * suggestion, through a submitted query, or through a specialty row that asks for a place. Each
 * test then follows the intents that GlobalSearch starts into the next screens. The
 * ContentScreensSupport helpers start each screen, read the intent it launched, and poll for
 * asynchronous results. setUp must run before each test and tearDown after it, so every test
 * begins with content freshly installed.
 */
package com.lornetra.talriLia.view.search;

import static com.lornetra.talriLia.view.ContentScreensSupport.nextStarted;
import static com.lornetra.talriLia.view.ContentScreensSupport.position;
import static com.lornetra.talriLia.view.ContentScreensSupport.rows;
import static com.lornetra.talriLia.view.ContentScreensSupport.show;
import static com.lornetra.talriLia.view.ContentScreensSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.app.SearchManager;
import android.app.SearchableInfo;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.view.KeyEvent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SearchView;

import com.lornetra.talriLia.R;
import com.lornetra.talriLia.ui.common.LocationSelectorDialog;
import com.lornetra.talriLia.view.ContentScreensSupport;
import com.lornetra.talriLia.view.procedure.ProcedureView;
import com.lornetra.talriLia.view.provider.PhysicianSubspecialties;
import com.lornetra.talriLia.view.provider.ProviderList;
import com.lornetra.talriLia.view.provider.ProvidersList;
import com.lornetra.talriLia.view.symptom.SymptomCauses;

import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class GlobalSearchTest {

    private Application app;

    @Before
    public void setUp() {
        // The stub server is started before the content is installed or any screen is shown, and
        // this happens in every setUp so that a test run on its own still has the server.
        StubServer.ensureStarted();
        app = RuntimeEnvironment.getApplication();
        ContentScreensSupport.installContent(app);
    }

    @After
    public void tearDown() {
        // Pairs with installContent in setUp, so content from one test is closed before the next
        // test installs its own.
        ContentScreensSupport.closeContent();
    }

    /**
     * The search dialog's suggestion for "angio" is picked: its SearchView asks the provider as the searchable
     * configuration says and builds the searchable activity's intent from the picked row and that configuration.
     */
    @Test
    public void aSearchSuggestionOpensItsItem() throws Exception {
        // GET_META_DATA is needed so that the ActivityInfo carries the activity's meta-data.
        // Without it, the searchable configuration cannot be read from that ActivityInfo.
        ActivityInfo activity = app.getPackageManager().getActivityInfo(new ComponentName(app, GlobalSearch.class), PackageManager.GET_META_DATA);
        // Reads the searchable configuration through a hidden static method by reflection, passing
        // 0 as its int argument. This gives the SearchView the same configuration the platform
        // would use.
        SearchableInfo searchable = ReflectionHelpers.callStaticMethod(SearchableInfo.class, "getActivityMetaData",
                ClassParameter.from(Context.class, app), ClassParameter.from(ActivityInfo.class, activity), ClassParameter.from(int.class, 0));
        SearchView searchView = new SearchView(app);
        searchView.setSearchableInfo(searchable);
        Intent picked;
        // The hidden getSuggestions queries the suggestion provider that the searchable
        // configuration names. The try-with-resources block closes the cursor, so the intent has
        // to be built inside it while the cursor is still on the first row.
        try (Cursor c = ReflectionHelpers.callInstanceMethod(app.getSystemService(SearchManager.class), "getSuggestions",
                ClassParameter.from(SearchableInfo.class, searchable), ClassParameter.from(String.class, "angio"))) {
            assertTrue(c.moveToFirst());
            assertEquals("Coronary angioplasty", c.getString(c.getColumnIndexOrThrow(SearchManager.SUGGEST_COLUMN_TEXT_1)));
            // createIntentFromSuggestion reads the columns of the row the cursor is on.
            // KEYCODE_UNKNOWN and a null message mean that no action key was used.
            picked = ReflectionHelpers.callInstanceMethod(searchView, "createIntentFromSuggestion", ClassParameter.from(Cursor.class, c),
                    ClassParameter.from(int.class, KeyEvent.KEYCODE_UNKNOWN), ClassParameter.from(String.class, null));
        }
        // GlobalSearch gets the same intent the platform would send for this suggestion. As the
        // asserts check, it hands off to ProcedureView and finishes itself.
        GlobalSearch search = show(GlobalSearch.class, picked);
        Intent procedure = nextStarted(search, ProcedureView.class);
        // The default of 0 in getLongExtra makes a missing procedureId extra fail the assert
        // instead of passing unnoticed.
        assertEquals(33L, procedure.getLongExtra("procedureId", 0));
        assertTrue(search.isFinishing());

        ProcedureView page = show(ProcedureView.class, procedure);
        assertEquals("Coronary angioplasty", ((android.widget.TextView) page.findViewById(R.id.procedure_name)).getText().toString());
        // The specialists line is expected with its trailing period, exactly as the page renders
        // it.
        assertEquals("Cardiology.", ((android.widget.TextView) page.findViewById(R.id.procedure_specialists)).getText().toString());
    }

    /** A submitted query lists every kind of matching term; a symptom row opens its causes as a global-search hit. */
    @Test
    public void aSubmittedQueryListsMatchesThatOpenTheirItems() {
        // ACTION_SEARCH with the QUERY extra is the form in which the platform delivers a
        // submitted search query.
        Intent query = new Intent(Intent.ACTION_SEARCH).setClass(app, GlobalSearch.class).putExtra(SearchManager.QUERY, "head");
        GlobalSearch search = show(GlobalSearch.class, query);
        ListView results = search.findViewById(R.id.search_results_list);
        List<String> rows = rows(results);
        // containsAll is used instead of equals, so the row order and any extra matching rows do
        // not matter. rows.toString() is the failure message, so a failing run shows the actual
        // rows.
        assertTrue(rows.toString(), rows.containsAll(List.of("Headache", "Head pain", "Tension headache")));
        // position looks the row up by its text, so the click still hits "Headache" if the order
        // of results changes.
        shadowOf(results).performItemClick(position(results, "Headache"));
        Intent causes = nextStarted(search, SymptomCauses.class);
        assertEquals(1L, causes.getLongExtra("symptomId", 0));
        // The extra key has to be spelled "GLOBAL_SEARH" exactly as SymptomCauses reads it. The
        // default of false makes a missing key fail.
        assertTrue(causes.getBooleanExtra("GLOBAL_SEARH", false));
    }

    /** "gastro" lists the Gastroenterology specialty: picked, it asks where and opens the specialty's doctors there. */
    @Test
    public void aSpecialtyResultAsksWhereAndOpensItsDoctors() {
        Intent query = new Intent(Intent.ACTION_SEARCH).setClass(app, GlobalSearch.class).putExtra(SearchManager.QUERY, "gastro");
        GlobalSearch search = show(GlobalSearch.class, query);
        ListView results = search.findViewById(R.id.search_results_list);
        shadowOf(results).performItemClick(position(results, "Gastroenterology"));
        // getLatestDialog returns the dialog shown most recently, which is the place prompt opened
        // by the click.
        Dialog where = ShadowDialog.getLatestDialog();
        assertTrue(where instanceof LocationSelectorDialog && where.isShowing());
        ((EditText) where.findViewById(R.id.address_box)).setText("Denver, CO");
        where.findViewById(R.id.submit).performClick();

        // Each screen is started from the intent its predecessor launched, following the chain
        // ProvidersList, then PhysicianSubspecialties, then ProviderList.
        ProvidersList specialties = show(ProvidersList.class, nextStarted(search, ProvidersList.class));
        PhysicianSubspecialties subspecialties = show(PhysicianSubspecialties.class, nextStarted(specialties, PhysicianSubspecialties.class));
        // PhysicianSubspecialties starts its next screen only after asynchronous work, so the test
        // polls until an intent is queued. Peeking does not consume the intent, so nextStarted can
        // still read it.
        waitFor("doctors opened", () -> shadowOf(subspecialties).peekNextStartedActivity() != null);
        Intent doctors = nextStarted(subspecialties, ProviderList.class);
        // The default of 0 means a missing CATEGORY extra fails the assert.
        assertEquals(197L, doctors.getLongExtra("CATEGORY", 0));
    }
}
