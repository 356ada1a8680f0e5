/*
 * Exercises the find-care screens with Robolectric and the stub server: the specialty picker,
 * subspecialties, provider and facility lists with their section headers, the map of listed
 * doctors, doctor name search, where-to-get-care from a condition or procedure page, and the
 * check-in form. Each test builds a screen from an intent with show, takes the intent it starts
 * with nextStarted, and builds the next screen, using waitFor wherever a screen fills itself from
 * the server. Small helpers read lists and view trees: providerNames lists the Provider items,
 * texts gathers every TextView's text depth first, collect gathers form fields, and tap sends a
 * real touch to a list row.
 */
package com.lornetra.talriLia.view.provider;

import static com.lornetra.talriLia.view.ContentScreensSupport.nextStarted;
import static com.lornetra.talriLia.view.ContentScreensSupport.show;
import static com.lornetra.talriLia.view.ContentScreensSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.android.maps.ItemizedOverlay;
import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;
import com.lornetra.talriLia.MapViewMain;
import com.lornetra.talriLia.R;
import com.lornetra.talriLia.my.DocumentDatabase;
import com.lornetra.talriLia.my.MyTalriliaDataItem;
import com.lornetra.talriLia.my.MyTalriliaDocument;
import com.lornetra.talriLia.providers.ProviderManager;
import com.lornetra.talriLia.providers.models.Category;
import com.lornetra.talriLia.model.MedicalSpecialty;
import com.lornetra.talriLia.providers.models.Provider;
import com.lornetra.talriLia.providers.models.Subcategory;
import com.lornetra.talriLia.view.ContentScreensSupport;
import com.lornetra.talriLia.view.decisionsupport.DecisionSupportActivity;
import com.lornetra.talriLia.view.disease.DiseaseDetail;
import com.lornetra.talriLia.view.procedure.ProcedureView;
import com.talrilia.auth.AuthCore;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class FindCareTest {

    /**
     * These coordinates, in degrees, are passed as the LATITUDE and LONGITUDE extras wherever a
     * screen is opened with a position instead of a typed place.
     */
    private static final double DENVER_LAT = 39.7392;
    private static final double DENVER_LNG = -104.9903;

    private Application app;

    @Before
    public void setUp() {
        // Each test needs the stub server and the location service. Only the tests that need
        // content install it, while tearDown closes it after every test.
        StubServer.ensureStarted();
        app = RuntimeEnvironment.getApplication();
        ContentScreensSupport.bindLocationService(app);
    }

    @After
    public void tearDown() {
        ContentScreensSupport.closeContent();
    }

    /**
     * Collects the names of every Provider item in order. Section headers are Provider items too,
     * so their titles appear among the names. A null adapter gives an empty list, so callers can
     * poll before the list is loaded.
     */
    private static List<String> providerNames(ListView list) {
        List<String> names = new ArrayList<>();
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
            if (adapter.getItem(i) instanceof Provider) {
                names.add(((Provider) adapter.getItem(i)).getName());
            }
        }
        return names;
    }

    /**
     * Walks the view tree depth first and appends each TextView's text, EditText included, in
     * layout order; views that are neither are skipped. It returns the list it was given, so a
     * call can start from a new ArrayList inline.
     */
    private static List<String> texts(View view, List<String> into) {
        if (view instanceof TextView) {
            into.add(((TextView) view).getText().toString());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts(((ViewGroup) view).getChildAt(i), into);
            }
        }
        return into;
    }

    /**
     * Cardiology near "Denver, CO" from the specialty picker, signed out: its doctors within 25 miles, the featured
     * one first, under section headers that open nothing; the featured one is saved after signing in on its page, and
     * the next search (asking the member's co-brand) lists them again.
     */
    @Test
    public void aSpecialtySearchListsItsDoctorsNearestFirstAndADoctorIsSaved() throws Exception {
        // the home's doctors tile with the place set in the location dialog: the specialty picker
        ContentScreensSupport.installContent(app);
        ProvidersList specialties = show(ProvidersList.class,
                new Intent(app, ProvidersList.class).putExtra("address", "Denver, CO").putExtra("sessionId", "s1"));
        ListView specialtyRows = specialties.findViewById(R.id.list);
        // Only MedicalSpecialty rows are compared by name, and the loop keeps the position of the
        // last match.
        int cardiology = -1;
        for (int i = 0; i < specialtyRows.getAdapter().getCount(); i++) {
            Object row = specialtyRows.getAdapter().getItem(i);
            if (row instanceof MedicalSpecialty && ((MedicalSpecialty) row).getName().equals("Cardiology")) {
                cardiology = i;
            }
        }
        shadowOf(specialtyRows).performItemClick(cardiology);

        final PhysicianSubspecialties subspecialties = show(PhysicianSubspecialties.class,
                nextStarted(specialties, PhysicianSubspecialties.class));
        final ListView subRows = subspecialties.findViewById(R.id.subcategory_list);
        // Three rows are expected, and the first, the one for the whole specialty, is the one
        // clicked.
        waitFor("sub-specialties listed", () -> subRows.getAdapter() != null && subRows.getAdapter().getCount() == 3);
        assertEquals("All Cardiology", ((Subcategory) subRows.getAdapter().getItem(0)).getName());
        shadowOf(subRows).performItemClick(0);

        Intent listIntent = nextStarted(subspecialties, ProviderList.class);
        // The list screen gets the chosen category as a long extra; the default of -1 would only
        // show if the extra were missing.
        assertEquals(184L, listIntent.getLongExtra("CATEGORY", -1));
        ProviderList list = show(ProviderList.class, listIntent);
        final ListView rows = list.findViewById(R.id.providers_list);
        // Five names: two section headers and three doctors, with the featured doctor under the
        // first header.
        waitFor("doctors listed", () -> providerNames(rows).size() == 5);
        assertEquals(List.of("Featured Providers", "Dr. Ben Okafor", "Additional Providers", "Dr. Ana Ruiz", "Dr. Chen Li"),
                providerNames(rows));
        // a header shows its title alone, and a tap on it opens nothing
        assertEquals(List.of("Featured Providers"), texts(rows.getChildAt(0), new ArrayList<>()));
        // tap goes through the list's own touch handling, which gives no click to a row the
        // adapter reports as disabled. performItemClick would call the listener anyway, so it
        // could not show that a header opens nothing.
        tap(rows.getChildAt(0));
        assertNull(shadowOf(list).getNextStartedActivity());

        // Position 1 is the first doctor, just below the featured header.
        shadowOf(rows).performItemClick(1);
        Intent detailIntent = nextStarted(list, PhysicianDeep.class);
        // The doctor's id travels as an int extra; the default 0 would only come back if it were
        // missing.
        assertEquals(1002, detailIntent.getIntExtra("PROVIDER_ID", 0));
        final PhysicianDeep detail = show(PhysicianDeep.class, detailIntent);
        waitFor("doctor shown", () -> ((TextView) detail.findViewById(R.id.provider_name)).getText().toString().startsWith("Dr. Ben Okafor"));

        // saving asks to sign in; signed in, the page comes back and goes on to save
        detail.findViewById(R.id.provider_save_button).performClick();
        // The save button opens a sign-in dialog, found as the latest dialog shown, whose fields
        // are then filled in and submitted.
        Dialog signIn = ShadowDialog.getLatestDialog();
        ((EditText) signIn.findViewById(R.id.auth_email)).setText("pat.lee@example.com");
        ((EditText) signIn.findViewById(R.id.auth_password)).setText("garden42");
        signIn.findViewById(R.id.auth_submit).performClick();
        // Signing in finishes this page and starts a new one. The new page starts the save screen
        // without another tap, hence the two separate waits.
        waitFor("signed in", detail::isFinishing);
        final PhysicianDeep signedIn = show(PhysicianDeep.class, nextStarted(detail, PhysicianDeep.class));
        waitFor("save screen", () -> shadowOf(signedIn).peekNextStartedActivity() != null);
        final ProviderSavedDetail save = show(ProviderSavedDetail.class, nextStarted(signedIn, ProviderSavedDetail.class));
        // The save screen fills the name in after loading, so the notes are typed only once the
        // name is there.
        waitFor("name filled from the directory", () -> ((EditText) save.findViewById(R.id.nameText)).getText().length() > 0);
        ((EditText) save.findViewById(R.id.notesText)).setText("Cardiologist near work");
        save.findViewById(R.id.saveButton).performClick();
        waitFor("saved and closed", save::isFinishing);

        // Signed in, the saved doctor is read under the member id AuthCore now holds.
        List<MyTalriliaDataItem> saved = new DocumentDatabase(app).getSavedDataItemsSync(
                AuthCore.getInstance().getMemberId(), MyTalriliaDocument.DOCUMENT_TYPE.PHYSICIAN);
        assertEquals(1, saved.size());
        assertEquals(1002, saved.get(0).getId());
        assertTrue(saved.get(0).getName(), saved.get(0).getName().contains("Okafor"));

        // the next search, signed in, asks the member's co-brand first
        ProviderList again = show(ProviderList.class, listIntent);
        final ListView againRows = again.findViewById(R.id.providers_list);
        // The new search gives three names instead of the five seen signed out.
        waitFor("doctors listed signed in", () -> providerNames(againRows).size() == 3);
    }

    /** The listed doctors on the map: a marker's pop-up opens that doctor. */
    @Test
    public void theListedDoctorsAreMappedAndAMarkerOpensItsDoctor() {
        // Opened directly with a category, a name, coordinates and distance sort, the list skips
        // the picker. Its three Provider items match the three map markers checked later.
        ProviderList list = show(ProviderList.class, new Intent(app, ProviderList.class)
                .putExtra("TYPE", ProviderManager.ProviderType.physicians)
                .putExtra("CATEGORY", 184L).putExtra("CATEGORY_NAME", "Cardiology")
                .putExtra("LATITUDE", DENVER_LAT).putExtra("LONGITUDE", DENVER_LNG)
                .putExtra("SORT", ProviderManager.SortBy.distance));
        final ListView rows = list.findViewById(R.id.providers_list);
        waitFor("doctors listed", () -> providerNames(rows).size() == 3);
        // The map button starts the map screen, whose intent is taken below.
        list.findViewById(R.id.map_option_btn).performClick();

        MapViewMain map = show(MapViewMain.class, nextStarted(list, MapViewMain.class));
        MapView mapView = map.findViewById(R.id.mapview);
        // The loop keeps the last ItemizedOverlay, which must hold one item per listed doctor;
        // other overlays are skipped.
        ItemizedOverlay<?> markers = null;
        for (Overlay overlay : mapView.getOverlays()) {
            if (overlay instanceof ItemizedOverlay) {
                markers = (ItemizedOverlay<?>) overlay;
            }
        }
        assertEquals(3, markers.size());
        // The marker is found by its title, because marker order is not asserted.
        int okafor = -1;
        for (int i = 0; i < markers.size(); i++) {
            if (markers.getItem(i).getTitle().equals("Dr. Ben Okafor")) {
                okafor = i;
            }
        }
        // The child count before the tap lets the test pick out the pop-up as the one view the tap
        // adds.
        int before = mapView.getChildCount();
        // a tap on the marker's dot, a few pixels above the point it stands on
        android.graphics.Point at = mapView.getProjection().toPixels(markers.getItem(okafor).getPoint(), null);
        markers.onTap(mapView.getProjection().fromPixels(at.x, at.y - 5), mapView);
        // Idling runs the work the tap posts, so the pop-up is attached before the count is read.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        // The pop-up is the map's last child. Its texts must include the doctor's name, and
        // clicking it must open that doctor by id.
        View popup = mapView.getChildAt(mapView.getChildCount() - 1);
        assertEquals(before + 1, mapView.getChildCount());
        assertTrue(texts(popup, new ArrayList<>()).contains("Dr. Ben Okafor"));
        popup.performClick();
        assertEquals(1002, nextStarted(map, PhysicianDeep.class).getIntExtra("PROVIDER_ID", 0));
    }

    /** Facilities near "Denver, CO": the emergency room category lists its emergency rooms, nearest first. */
    @Test
    public void aFacilityCategoryListsItsFacilities() {
        final FacilityCategories categories = show(FacilityCategories.class,
                new Intent(app, FacilityCategories.class).putExtra("address", "Denver, CO"));
        final ListView categoryList = categories.findViewById(R.id.subcategory_list);
        // Categories load from the server, so the test waits for at least one row.
        waitFor("categories listed", () -> categoryList.getAdapter() != null && categoryList.getAdapter().getCount() > 0);
        int er = -1;
        for (int i = 0; i < categoryList.getAdapter().getCount(); i++) {
            // The category is picked by id 1 rather than by position. Every item must be a
            // Category, or the cast fails.
            if (((Category) categoryList.getAdapter().getItem(i)).getId() == 1) {
                er = i;
            }
        }
        shadowOf(categoryList).performItemClick(er);

        FacilitySubcategories subcategories = show(FacilitySubcategories.class, nextStarted(categories, FacilitySubcategories.class));
        ListView subList = subcategories.findViewById(R.id.subcategory_list);
        shadowOf(subList).performItemClick(0);

        Intent listIntent = nextStarted(subcategories, ProviderList.class);
        // The list intent carries that same category id.
        assertEquals(1L, listIntent.getLongExtra("CATEGORY", -1));
        ProviderList list = show(ProviderList.class, listIntent);
        final ListView rows = list.findViewById(R.id.providers_list);
        waitFor("facilities listed", () -> providerNames(rows).size() == 2);
        // There are no header rows here: the two names are the facilities themselves, nearest
        // first.
        assertEquals(List.of("Downtown General ER", "North ER"), providerNames(rows));
        // a category sorted by featured heads its rows with the category's plural
        ProviderList urgentCare = show(ProviderList.class, new Intent(listIntent).putExtra("CATEGORY", 2L).putExtra("CATEGORY_NAME", "Urgent Care"));
        final ListView urgentCareRows = urgentCare.findViewById(R.id.providers_list);
        waitFor("urgent care listed", () -> providerNames(urgentCareRows).size() == 2);
        // One header and one facility make the two Provider items.
        assertEquals(List.of("Additional Urgent Cares", "QuickCare Urgent Care"), providerNames(urgentCareRows));

        // the nearest one's page, with its kind
        shadowOf(rows).performItemClick(0);
        final FacilityDeep facility = show(FacilityDeep.class, nextStarted(list, FacilityDeep.class));
        waitFor("facility shown", () -> ((TextView) facility.findViewById(R.id.provider_name)).getText().toString().equals("Downtown General ER"));
        // The subcategory field shows the facility's kind, which differs from the category it was
        // searched under.
        assertEquals("Emergency Department", ((TextView) facility.findViewById(R.id.provider_subcategory)).getText().toString());
    }

    /**
     * A doctor name search near "Denver, CO" from the specialty picker lists the doctors with the term in their name,
     * not the facilities; the search gives no distance, so a row shows none.
     */
    @Test
    public void aDoctorNameSearchListsOnlyDoctors() {
        ContentScreensSupport.installContent(app);
        ProvidersList specialties = show(ProvidersList.class, new Intent(app, ProvidersList.class).putExtra("address", "Denver, CO"));
        ((EditText) specialties.findViewById(R.id.filter_box)).setText("en");
        specialties.findViewById(R.id.doctors_search).performClick();

        SearchResultsList results = show(SearchResultsList.class, nextStarted(specialties, SearchResultsList.class));
        final ListView rows = results.findViewById(R.id.providers_list);
        waitFor("doctors listed", () -> providerNames(rows).size() > 0);
        assertEquals(List.of("Dr. Ben Okafor", "Dr. Chen Li"), providerNames(rows));
        // No text in the first row ends in " mi", because the search returns no distance to show.
        assertTrue(texts(rows.getChildAt(0), new ArrayList<>()).stream().noneMatch(text -> text.endsWith(" mi")));
        shadowOf(rows).performItemClick(0);
        assertEquals(1002, nextStarted(results, PhysicianDeep.class).getIntExtra("PROVIDER_ID", 0));
    }

    /** Tension headache's Find care near "Denver, CO": where to get care for it, by its id; a procedure's page asks by its own. */
    @Test
    public void aConditionsWhereToGetCareListsItsOptions() {
        ContentScreensSupport.installContent(app);
        // The condition page is opened by id, and that id must reach the where-to-get-care screen
        // under the long extra checked next.
        DiseaseDetail condition = show(DiseaseDetail.class, new Intent(app, DiseaseDetail.class).putExtra("diseaseId", 12L));
        Intent whereIntent = whereToGetCare(condition, R.id.btn_disease_find_care);
        assertEquals(12L, whereIntent.getLongExtra("com.lornetra.talriLia.decisionSupport.conditionId", 0));
        final DecisionSupportActivity screen = show(DecisionSupportActivity.class, whereIntent);
        // The section holder appears and fills in only after the options load, so both are polled
        // before reading.
        waitFor("options shown", () -> screen.findViewById(R.id.sectionHolder) != null
                && texts(screen.findViewById(R.id.sectionHolder), new ArrayList<>()).contains("Emergency Room"));
        List<String> shown = texts(screen.findViewById(R.id.sectionHolder), new ArrayList<>());
        // The other options must be listed too; containsAll ignores order and any extra items.
        assertTrue(shown.toString(), shown.containsAll(List.of("Urgent Care", "Family Medicine", "Neurology")));

        // coronary angioplasty's: its specialists
        ProcedureView procedure = show(ProcedureView.class, new Intent(app, ProcedureView.class).putExtra("procedureId", 33L));
        final DecisionSupportActivity procedureScreen = show(DecisionSupportActivity.class,
                whereToGetCare(procedure, R.id.btn_procedure_find_doctor));
        waitFor("procedure's options shown", () -> procedureScreen.findViewById(R.id.sectionHolder) != null
                && texts(procedureScreen.findViewById(R.id.sectionHolder), new ArrayList<>()).contains("Cardiology"));
    }

    /** A page's find-care button, the place typed in the location dialog: the where-to-get-care screen it opens. */
    private static Intent whereToGetCare(Activity page, int button) {
        // The click opens a location dialog; idling the main looper lets it show before it is read
        // as the latest dialog.
        page.findViewById(button).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        Dialog where = ShadowDialog.getLatestDialog();
        ((EditText) where.findViewById(R.id.address_box)).setText("Denver, CO");
        where.findViewById(R.id.submit).performClick();
        return nextStarted(page, DecisionSupportActivity.class);
    }

    /** The ER's check-in form from the service, filled in and submitted; the reply's feedback page follows. */
    @Test
    public void aCheckInIsSubmitted() {
        final CheckInActivity checkIn = show(CheckInActivity.class, new Intent(app, CheckInActivity.class)
                .putExtra("PROVIDER_ID", 2001).putExtra("LATITUDE", DENVER_LAT).putExtra("LONGITUDE", DENVER_LNG));
        // The form is built from the service's reply for this provider id and position, so the
        // test waits for it.
        waitFor("form loaded", () -> checkIn.findViewById(R.id.check_in_form) != null);
        assertEquals("Downtown General ER", ((TextView) checkIn.findViewById(R.id.check_in_name)).getText().toString());

        List<EditText> fields = new ArrayList<>();
        List<Spinner> selects = new ArrayList<>();
        // Fields and spinners are gathered in view-tree order, so indexes 0 and 1 are the form's
        // first two text fields and selects.get(0) is its first spinner.
        collect(checkIn.findViewById(R.id.check_in_form), fields, selects);
        fields.get(0).setText("Pat");
        fields.get(1).setText("Lee");
        selects.get(0).setSelection(1);
        // Idling after the selection lets the spinner's selection callback run before submit.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        checkIn.findViewById(R.id.check_in_submit).performClick();

        // The feedback page replaces the form in the same activity, so the test polls for its view
        // rather than for a new screen.
        waitFor("feedback page", () -> checkIn.findViewById(R.id.check_in_feedback) != null);
        assertEquals("You are checked in, Pat.", ((TextView) checkIn.findViewById(R.id.check_in_instructions)).getText().toString());
    }

    /** A check-in with a required field left empty is not sent: the field is marked and the form stays. */
    @Test
    public void aCheckInMissingARequiredFieldIsNotSent() {
        final CheckInActivity checkIn = show(CheckInActivity.class, new Intent(app, CheckInActivity.class)
                .putExtra("PROVIDER_ID", 2001).putExtra("LATITUDE", DENVER_LAT).putExtra("LONGITUDE", DENVER_LNG));
        waitFor("form loaded", () -> checkIn.findViewById(R.id.check_in_form) != null);
        List<EditText> fields = new ArrayList<>();
        collect(checkIn.findViewById(R.id.check_in_form), fields, new ArrayList<>());
        // Only the first field is filled, and the second is left empty.
        fields.get(0).setText("Pat");
        checkIn.findViewById(R.id.check_in_submit).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();

        // getError returns a CharSequence, possibly null, so String.valueOf compares it as text.
        assertEquals("This field is required", String.valueOf(fields.get(1).getError()));
        assertEquals("Please make sure all required fields are filled out", org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
        // The form did not move on, because no feedback view exists.
        assertTrue(checkIn.findViewById(R.id.check_in_feedback) == null);
    }

    /** A finger's tap on a row of a list, as the list gets it. */
    private static void tap(View row) {
        // The row's parent must be the ListView, or the cast fails. The touch goes to the list,
        // which works out from the coordinates which row was hit.
        ListView list = (ListView) row.getParent();
        long now = SystemClock.uptimeMillis();
        // This is the centre of the row, in the list's coordinates, because left and top are
        // relative to the parent.
        float x = row.getLeft() + row.getWidth() / 2f;
        float y = row.getTop() + row.getHeight() / 2f;
        list.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        // The up event comes 50 ms after the down, which counts as a tap and not a long press.
        list.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        // Idling the main looper for a second of looper time runs the list's pending click work
        // before the caller checks.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
    }

    /**
     * Recurses depth first. An EditText or Spinner is collected and not descended into; other view
     * groups are searched child by child.
     */
    private static void collect(View view, List<EditText> fields, List<Spinner> selects) {
        if (view instanceof EditText) {
            fields.add((EditText) view);
        } else if (view instanceof Spinner) {
            selects.add((Spinner) view);
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), fields, selects);
            }
        }
    }
}
