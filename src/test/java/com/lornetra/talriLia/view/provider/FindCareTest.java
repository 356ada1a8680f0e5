package com.lornetra.talriLia.view.provider;

import static com.lornetra.talriLia.view.ContentScreensSupport.nextStarted;
import static com.lornetra.talriLia.view.ContentScreensSupport.show;
import static com.lornetra.talriLia.view.ContentScreensSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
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
import com.lornetra.talriLia.my.MyTestSupport;
import com.lornetra.talriLia.providers.ProviderManager;
import com.lornetra.talriLia.providers.models.Category;
import com.lornetra.talriLia.model.MedicalSpecialty;
import com.lornetra.talriLia.providers.models.Provider;
import com.lornetra.talriLia.providers.models.Subcategory;
import com.lornetra.talriLia.view.ContentScreensSupport;
import com.lornetra.talriLia.view.decisionsupport.DecisionSupportActivity;
import com.talrilia.auth.AuthCore;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class FindCareTest {

    private static final double DENVER_LAT = 39.7392;
    private static final double DENVER_LNG = -104.9903;

    private Application app;

    @Before
    public void setUp() {
        StubServer.ensureStarted();
        app = RuntimeEnvironment.getApplication();
        ContentScreensSupport.bindLocationService(app);
    }

    @After
    public void tearDown() {
        ContentScreensSupport.closeContent();
    }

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

    /** Signed in, Cardiology near "Denver, CO" from the specialty picker: its doctors within 25 miles, nearest first; the nearest opens and is saved. */
    @Test
    public void aSpecialtySearchListsItsDoctorsNearestFirstAndADoctorIsSaved() throws Exception {
        // signed in: the list asks the member's co-brand first
        MyTestSupport.login("pat.lee@example.com", "garden42");
        // the home's doctors tile with the place set in the location dialog: the specialty picker
        ContentScreensSupport.installContent(app);
        ProvidersList specialties = show(ProvidersList.class,
                new Intent(app, ProvidersList.class).putExtra("address", "Denver, CO").putExtra("sessionId", "s1"));
        ListView specialtyRows = specialties.findViewById(R.id.list);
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
        waitFor("sub-specialties listed", () -> subRows.getAdapter() != null && subRows.getAdapter().getCount() == 3);
        assertEquals("All Cardiology", ((Subcategory) subRows.getAdapter().getItem(0)).getName());
        shadowOf(subRows).performItemClick(0);

        Intent listIntent = nextStarted(subspecialties, ProviderList.class);
        assertEquals(184L, listIntent.getLongExtra("CATEGORY", -1));
        ProviderList list = show(ProviderList.class, listIntent);
        final ListView rows = list.findViewById(R.id.providers_list);
        waitFor("doctors listed", () -> providerNames(rows).size() == 3);
        assertEquals(List.of("Dr. Ben Okafor", "Dr. Ana Ruiz", "Dr. Chen Li"), providerNames(rows));

        shadowOf(rows).performItemClick(0);
        Intent detailIntent = nextStarted(list, PhysicianDeep.class);
        assertEquals(1002, detailIntent.getIntExtra("PROVIDER_ID", 0));
        final PhysicianDeep detail = show(PhysicianDeep.class, detailIntent);
        waitFor("doctor shown", () -> ((TextView) detail.findViewById(R.id.provider_name)).getText().toString().startsWith("Dr. Ben Okafor"));

        detail.findViewById(R.id.provider_save_button).performClick();
        final ProviderSavedDetail save = show(ProviderSavedDetail.class, nextStarted(detail, ProviderSavedDetail.class));
        waitFor("name filled from the directory", () -> ((EditText) save.findViewById(R.id.nameText)).getText().length() > 0);
        ((EditText) save.findViewById(R.id.notesText)).setText("Cardiologist near work");
        save.findViewById(R.id.saveButton).performClick();
        waitFor("saved and closed", save::isFinishing);

        List<MyTalriliaDataItem> saved = new DocumentDatabase(app).getSavedDataItemsSync(
                AuthCore.getInstance().getMemberId(), MyTalriliaDocument.DOCUMENT_TYPE.PHYSICIAN);
        assertEquals(1, saved.size());
        assertEquals(1002, saved.get(0).getId());
        assertTrue(saved.get(0).getName(), saved.get(0).getName().contains("Okafor"));
    }

    /** The listed doctors on the map: a marker's pop-up opens that doctor. */
    @Test
    public void theListedDoctorsAreMappedAndAMarkerOpensItsDoctor() {
        ProviderList list = show(ProviderList.class, new Intent(app, ProviderList.class)
                .putExtra("TYPE", ProviderManager.ProviderType.physicians)
                .putExtra("CATEGORY", 184L).putExtra("CATEGORY_NAME", "Cardiology")
                .putExtra("LATITUDE", DENVER_LAT).putExtra("LONGITUDE", DENVER_LNG)
                .putExtra("SORT", ProviderManager.SortBy.distance));
        final ListView rows = list.findViewById(R.id.providers_list);
        waitFor("doctors listed", () -> providerNames(rows).size() == 3);
        list.findViewById(R.id.map_option_btn).performClick();

        MapViewMain map = show(MapViewMain.class, nextStarted(list, MapViewMain.class));
        MapView mapView = map.findViewById(R.id.mapview);
        ItemizedOverlay<?> markers = null;
        for (Overlay overlay : mapView.getOverlays()) {
            if (overlay instanceof ItemizedOverlay) {
                markers = (ItemizedOverlay<?>) overlay;
            }
        }
        assertEquals(3, markers.size());
        int okafor = -1;
        for (int i = 0; i < markers.size(); i++) {
            if (markers.getItem(i).getTitle().equals("Dr. Ben Okafor")) {
                okafor = i;
            }
        }
        int before = mapView.getChildCount();
        // a tap on the marker's dot, a few pixels above the point it stands on
        android.graphics.Point at = mapView.getProjection().toPixels(markers.getItem(okafor).getPoint(), null);
        markers.onTap(mapView.getProjection().fromPixels(at.x, at.y - 5), mapView);
        shadowOf(android.os.Looper.getMainLooper()).idle();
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
        waitFor("categories listed", () -> categoryList.getAdapter() != null && categoryList.getAdapter().getCount() > 0);
        int er = -1;
        for (int i = 0; i < categoryList.getAdapter().getCount(); i++) {
            if (((Category) categoryList.getAdapter().getItem(i)).getId() == 1) {
                er = i;
            }
        }
        shadowOf(categoryList).performItemClick(er);

        FacilitySubcategories subcategories = show(FacilitySubcategories.class, nextStarted(categories, FacilitySubcategories.class));
        ListView subList = subcategories.findViewById(R.id.subcategory_list);
        shadowOf(subList).performItemClick(0);

        Intent listIntent = nextStarted(subcategories, ProviderList.class);
        assertEquals(1L, listIntent.getLongExtra("CATEGORY", -1));
        ProviderList list = show(ProviderList.class, listIntent);
        final ListView rows = list.findViewById(R.id.providers_list);
        waitFor("facilities listed", () -> providerNames(rows).size() == 2);
        assertEquals(List.of("Downtown General ER", "North ER"), providerNames(rows));
    }

    /** Where to get care for condition 12 near Denver: the service's options in their sections. */
    @Test
    public void aConditionsWhereToGetCareListsItsOptions() {
        final DecisionSupportActivity screen = show(DecisionSupportActivity.class,
                new Intent(app, DecisionSupportActivity.class).putExtra("address", "Denver, CO")
                        .putExtra("com.lornetra.talriLia.decisionSupport.conditionId", 12L)
                        .putExtra("com.lornetra.talriLia.decisionSupport.decisionType", 1));
        waitFor("options shown", () -> screen.findViewById(R.id.sectionHolder) != null
                && texts(screen.findViewById(R.id.sectionHolder), new ArrayList<>()).contains("Emergency Room"));
        List<String> shown = texts(screen.findViewById(R.id.sectionHolder), new ArrayList<>());
        assertTrue(shown.toString(), shown.contains("Urgent Care"));
        assertTrue(shown.toString(), shown.contains("Cardiologist"));
        assertTrue(shown.indexOf("Urgent Care") < shown.indexOf("Emergency Room"));
    }

    /** The ER's check-in form from the service, filled in and submitted; the reply's feedback page follows. */
    @Test
    public void aCheckInIsSubmitted() {
        final CheckInActivity checkIn = show(CheckInActivity.class, new Intent(app, CheckInActivity.class)
                .putExtra("PROVIDER_ID", 2001).putExtra("LATITUDE", DENVER_LAT).putExtra("LONGITUDE", DENVER_LNG));
        waitFor("form loaded", () -> checkIn.findViewById(R.id.check_in_form) != null);
        assertEquals("Downtown General ER", ((TextView) checkIn.findViewById(R.id.check_in_name)).getText().toString());

        List<EditText> fields = new ArrayList<>();
        List<Spinner> selects = new ArrayList<>();
        collect(checkIn.findViewById(R.id.check_in_form), fields, selects);
        fields.get(0).setText("Pat");
        fields.get(1).setText("Lee");
        selects.get(0).setSelection(1);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        checkIn.findViewById(R.id.check_in_submit).performClick();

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
        fields.get(0).setText("Pat");
        checkIn.findViewById(R.id.check_in_submit).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();

        assertEquals("This field is required", String.valueOf(fields.get(1).getError()));
        assertEquals("Please make sure all required fields are filled out", org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
        assertTrue(checkIn.findViewById(R.id.check_in_feedback) == null);
    }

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
