/*
 * Drives the cost-estimate screens in order with Robolectric. Each activity is built from the
 * intent the previous one started, so a test passes only if every hop carries the extras the next
 * screen needs. Shared helpers do the tapping: pick finds a list row by its shown name and clicks
 * it, nextStarted waits for the next started intent and takes it, enterZipCode fills the location
 * dialog, and text reads a label. The data comes from the stub server, so the names, counts and
 * amounts asserted here are the ones it serves.
 */
package com.lornetra.talriLia.view.my.mpe;

import static com.lornetra.talriLia.my.MyTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.lornetra.talriLia.R;
import com.lornetra.talriLia.view.ContentScreensSupport;
import com.lornetra.talriLia.service.NarrowNetworkHelper;
import com.lornetra.talriLia.view.my.AetnaDisclaimerActivity;
import com.lornetra.talriLia.view.my.MyAetnaActivity;
import com.pelbevio.member.AccountInfo;
import com.pelbevio.member.FamilyMember2;
import com.pelbevio.mpelib.model.SearchResultItem;


import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import stubserver.StubServer;

/**
 * The cost-estimate wizard through its screens on the stub gateway: reached from the linked insurer account, the disclaimer, the member and ZIP code,
 * a service category, its bundle category and bundle, the providers near the ZIP code with their estimates,
 * and one provider's cost breakdown.
 */
@RunWith(RobolectricTestRunner.class)
public class CostEstimateScreensTest {
    /**
     * The application context, set fresh in setUp before each test and used for intents and for
     * the default shared preferences.
     */
    private Application app;

    @Before
    public void setUp() {
        // Every screen here loads its data from the stub server, so the server must be running
        // before any activity is built. The location service is bound before the screens start.
        StubServer.ensureStarted();
        app = RuntimeEnvironment.getApplication();
        ContentScreensSupport.bindLocationService(app);
    }

    @Test
    public void reachedFromTheLinkedAccountWhereThePlanOffersIt() throws Exception {
        // Built before any co-brand is saved, so the estimate entry must be hidden.
        Activity account = Robolectric.buildActivity(MyAetnaActivity.class).setup().get();
        assertEquals(View.GONE, account.findViewById(R.id.my_aetna_estimate_costs).getVisibility());
        // the plan's co-brand, as the insurance screen saves it
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString(NarrowNetworkHelper.COBRAND_DATA, "{\"mpe\": true, \"mpe_description\": \"Estimate your costs\"}").commit();
        // Built anew after the preference is written, so this instance's setup sees the saved
        // co-brand. A click on the entry must then start the disclaimer screen.
        account = Robolectric.buildActivity(MyAetnaActivity.class).setup().get();
        account.findViewById(R.id.my_aetna_estimate_costs).performClick();
        assertEquals(AetnaDisclaimerActivity.class.getName(), nextStarted(account).getComponent().getClassName());
    }

    @Test
    public void disclaimerToAProvidersEstimate() throws Exception {
        Activity disclaimer = Robolectric.buildActivity(AetnaDisclaimerActivity.class,
                new Intent(app, AetnaDisclaimerActivity.class).putExtra("sessionId", "s1")).setup().get();
        // Accepting both starts the estimate screen and writes the accepting member to
        // preferences, which the next assertion checks.
        disclaimer.findViewById(R.id.button_accept).performClick();
        Intent next = nextStarted(disclaimer);
        assertEquals(EstimateCostActivity.class.getName(), next.getComponent().getClassName());
        // signed out, the acceptance is kept under member "0"
        assertEquals("0", PreferenceManager.getDefaultSharedPreferences(app).getString(AetnaDisclaimerActivity.LAST_MPE_USER, null));

        final EstimateCostActivity estimate = Robolectric.buildActivity(EstimateCostActivity.class, next).setup().get();
        // The test waits for the member field to become enabled before clicking it, because a
        // click on a disabled view does nothing.
        waitFor(() -> estimate.mMemberTextView.isEnabled());
        estimate.mMemberTextView.performClick();
        // the third member's plan offers no cost estimates
        assertEquals(2, ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getListView().getAdapter().getCount());
        // Choosing the first item sets the member label. The ZIP code then goes through the same
        // dialog a user sees.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        assertEquals("Member: Dana Rivera", estimate.mMemberTextView.getText().toString());
        enterZipCode(estimate, "10001");
        assertEquals("Location: 10001", estimate.mLocationTextView.getText().toString());
        // Next must start the following screen, and its location extra must carry the entered ZIP
        // code unchanged.
        estimate.findViewById(R.id.button_next).performClick();
        next = nextStarted(estimate);
        assertEquals("10001", next.getStringExtra("location"));

        // Each step from here is one pick, going from category to bundle category to bundle to the
        // providers list. The name must match a row exactly, and the intent that pick returns
        // builds the next screen.
        CategoryListActivity categories = Robolectric.buildActivity(CategoryListActivity.class, next).setup().get();
        next = pick(categories, "Diagnostic tests and procedures");
        ServiceBundleCategoryListActivity bundleCategories =
                Robolectric.buildActivity(ServiceBundleCategoryListActivity.class, next).setup().get();
        next = pick(bundleCategories, "Imaging");
        ServiceBundlesListActivity bundles = Robolectric.buildActivity(ServiceBundlesListActivity.class, next).setup().get();
        next = pick(bundles, "MRI of the knee");
        assertEquals(ServiceProvidersListActivity.class.getName(), next.getComponent().getClassName());

        final ServiceProvidersListActivity providers =
                Robolectric.buildActivity(ServiceProvidersListActivity.class, next).setup().get();
        // Two child views means both provider rows are laid out, so getChildAt(0) below has a row
        // to read.
        waitFor(() -> providers.getListAdapter() != null && providers.mListView.getChildCount() == 2);
        assertEquals("Hudson Imaging Center", ((SearchResultItem) providers.getListAdapter().getItem(0)).getName());
        // each row asks for its own estimate
        final TextView rowCost = (TextView) providers.mListView.getChildAt(0).findViewById(R.id.textview_cost);
        // The row's cost text is filled after the row itself, so the test polls for it. It must
        // equal the total on that provider's detail screen.
        waitFor(() -> rowCost.getText().length() > 0);
        assertEquals("$304.00", rowCost.getText().toString());
        // Provider rows are SearchResultItem objects, so pick matches them by getName and not by
        // toString.
        next = pick(providers, "Hudson Imaging Center");
        assertEquals(ServiceProvidersDetailActivity.class.getName(), next.getComponent().getClassName());

        final ServiceProvidersDetailActivity detail =
                Robolectric.buildActivity(ServiceProvidersDetailActivity.class, next).setup().get();
        assertEquals("Hudson Imaging Center", text(detail, R.id.nameText));
        assertEquals("(212) 555-0101", text(detail, R.id.phoneText));
        // The copay label is awaited as the sign that the estimate has been applied; the other
        // amounts are read after it.
        waitFor(() -> text(detail, R.id.yourCopayText).length() > 0);
        // allowed 920.00 of 1,850.00 billed: the deductible left (150.00), then 20 % coinsurance on 770.00
        assertEquals("$304.00", text(detail, R.id.totalEstimatedText));
        assertEquals("$1,850.00", text(detail, R.id.costOfServicesText));
        assertEquals("$920.00", text(detail, R.id.aetnaCoversText));
        // Worked through: the member's share is 150.00 deductible + 154.00 coinsurance (20 % of
        // 920.00 − 150.00 = 770.00) + 0.00 copay = 304.00. The plan pays the allowed amount less
        // that share: 920.00 − 304.00 = 616.00. The covers field shows the allowed 920.00, not the
        // billed 1,850.00.
        assertEquals("$616.00", text(detail, R.id.yourPlanPaysText));
        assertEquals("$150.00", text(detail, R.id.paidTowardDedText));
        assertEquals("$154.00", text(detail, R.id.paidTowardsCoinsText));
        assertEquals("$0.00", text(detail, R.id.yourCopayText));
    }

    @Test
    public void aSpecialtysDoctorsFoundByLastName() throws Exception {
        // A screen deep in the wizard can be opened directly by giving it the extras the member
        // and ZIP step would pass. These are the location and a FamilyMember2 holding the member's
        // services link, first and last name, a letter and a disclaimer text.
        Intent intent = new Intent(app, CategoryListActivity.class).putExtra("location", "10001").putExtra("familyMember",
                new FamilyMember2("https://mag.insurer.example/mpe/v1/members/1001-01/healthcareservices",
                        "Dana", "Rivera", "I", "Estimates are not a guarantee of cost."));
        CategoryListActivity categories = Robolectric.buildActivity(CategoryListActivity.class, intent).setup().get();
        // This category leads to a specialty list instead of going straight to bundle categories,
        // which the class of the started screen shows.
        Intent next = pick(categories, "Physician office visits");
        assertEquals(SubCategoryListActivity.class.getName(), next.getComponent().getClassName());
        SubCategoryListActivity specialties = Robolectric.buildActivity(SubCategoryListActivity.class, next).setup().get();
        assertEquals(2, specialties.getListAdapter().getCount());
        next = pick(specialties, "Family practice");
        ServiceBundleCategoryListActivity bundles =
                Robolectric.buildActivity(ServiceBundleCategoryListActivity.class, next).setup().get();
        next = pick(bundles, "Office visit, new patient");

        final ServiceProvidersListActivity providers =
                Robolectric.buildActivity(ServiceProvidersListActivity.class, next).setup().get();
        waitFor(() -> providers.getListAdapter() != null && providers.mListView.getChildCount() == 2);
        assertEquals("Maya Chen, MD", ((SearchResultItem) providers.getListAdapter().getItem(0)).getName());
        // searching waits for the rows' estimates
        waitFor(() -> ((TextView) providers.mListView.getChildAt(1).findViewById(R.id.textview_cost)).getText().length() > 0);
        EditText search = (EditText) providers.findViewById(R.id.edittext_provider_search);
        assertEquals("Doctor's last name", search.getHint().toString());
        // Four letters of a last name narrow the two listed doctors to one, so the search does not
        // need the whole name.
        search.setText("Hadd");
        providers.findViewById(R.id.button_provider_search).performClick();
        // The narrowed list arrives later, so the count is polled until it drops to one.
        waitFor(() -> providers.getListAdapter().getCount() == 1);
        assertEquals("Omar Haddad, MD", ((SearchResultItem) providers.getListAdapter().getItem(0)).getName());
    }

    @Test
    public void anInvalidZipCodeIsNotTaken() throws Exception {
        // Started with an account extra instead of a disclaimer intent, the screen gets the
        // members from the account given.
        Intent intent = new Intent(app, EstimateCostActivity.class).putExtra(EstimateCostActivity.MEMBER_ACCOUNT,
                new AccountInfo("A1001", "Rivera family",
                        "https://mag.insurer.example/mpe/v1/accounts/A1001/members"));
        final EstimateCostActivity estimate = Robolectric.buildActivity(EstimateCostActivity.class, intent).setup().get();
        waitFor(() -> estimate.mMemberTextView.isEnabled());
        estimate.mMemberTextView.performClick();
        // The second member is picked, so only the ZIP code is left to block moving on.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        // Three digits are rejected when the dialog is confirmed, with a toast instead of a new
        // location.
        enterZipCode(estimate, "100");
        assertEquals("Please enter a valid ZIP code", ShadowToast.getTextOfLatestToast());
        estimate.findViewById(R.id.button_next).performClick();
        // Next then reports no ZIP code at all, which shows the rejected value was not kept; no
        // screen is started.
        assertEquals("Please enter a ZIP code", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(estimate).getNextStartedActivity());
    }

    /**
     * Opens the location dialog by clicking its label, types into the dialog's own view (cast to
     * EditText), and confirms with the positive button.
     */
    private static void enterZipCode(EstimateCostActivity estimate, String zipCode) {
        estimate.mLocationTextView.performClick();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(dialog).getView()).setText(zipCode);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Running the main looper's pending tasks lets the dialog's result, either the label
        // update or the toast, land before the caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Taps the list row that shows the name, and returns the screen it starts. */
    private static Intent pick(ServiceBaseListActivity screen, String name) throws Exception {
        // The adapter is only present once the screen has its data, so the helper waits for it
        // before reading rows.
        waitFor(() -> screen.getListAdapter() != null);
        ListAdapter adapter = screen.getListAdapter();
        ListView list = screen.mListView;
        for (int i = 0; i < adapter.getCount(); i++) {
            Object item = adapter.getItem(i);
            // Result rows are matched by getName and any other item by its toString, so category
            // names are compared as their objects print them.
            if (item instanceof SearchResultItem ? name.equals(((SearchResultItem) item).getName()) : name.equals(item.toString())) {
                // The click gets a fresh row view from the adapter, so it works even for a row
                // that is not laid out on screen.
                list.performItemClick(adapter.getView(i, null, list), i, adapter.getItemId(i));
                return nextStarted(screen);
            }
        }
        // If no row has exactly that name, the test fails with the name in the message instead of
        // clicking something else.
        throw new AssertionError(name + " not listed");
    }

    private static Intent nextStarted(final Activity activity) throws Exception {
        // peekNextStartedActivity leaves the intent in place while polling, and
        // getNextStartedActivity then takes it off. The next call therefore waits for a later
        // start instead of seeing this one again.
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertNotNull(intent);
        return intent;
    }

    /**
     * The id must name a TextView on that screen; any other view type makes the cast throw
     * ClassCastException.
     */
    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
