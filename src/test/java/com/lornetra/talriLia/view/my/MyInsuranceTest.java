/*
 * Robolectric test of the insurance screen. It picks a carrier and a plan from pickers filled by
 * the stub server, enters a member id and group number, and saves. It then checks the stored item
 * and that a freshly opened screen shows the same values. Next it checks the home screen's logo.
 * Finally, it runs one sync and checks that co-brand data is kept and a facility search page
 * loads. The stub server's document map is copied before that sync and restored afterwards, and
 * content screens are closed after each test.
 */
package com.lornetra.talriLia.view.my;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.lornetra.talriLia.ProvidersWebView;
import com.lornetra.talriLia.R;
import com.lornetra.talriLia.TalriliaHealth;
import com.lornetra.talriLia.my.DocumentDatabase;
import com.lornetra.talriLia.my.InsuranceDataItem;
import com.lornetra.talriLia.my.MyTalriliaDataItem;
import com.lornetra.talriLia.my.MyTalriliaDocument;
import com.lornetra.talriLia.my.MyTalriliaDocumentService;
import com.lornetra.talriLia.my.MyTestSupport;
import com.lornetra.talriLia.service.NarrowNetworkHelper;
import com.lornetra.talriLia.view.ContentScreensSupport;
import com.talrilia.auth.AuthCore;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowDialog;

import stubserver.StubServer;

/** The insurance screen: carrier and plan from the server's lists, the member id and group number, kept; the carrier's logo. */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class MyInsuranceTest {

    private Application app;

    @Before
    public void signIn() throws Exception {
        app = RuntimeEnvironment.getApplication();
        HubTestSupport.signIn(app, "pat.lee@example.com", "garden42");
    }

    @Test
    public void carrierPlanAndMemberIdAreKept() throws Exception {
        final MyInsurance screen = open();

        screen.findViewById(R.id.myi_carrier).performClick();
        // pick waits for the carrier dialog to be showing, so the click that opens it must come
        // first.
        pick(InsuranceCarriersDialog.class, "Metro Care Plans");
        // The plan picker is opened only after the carrier label shows the chosen carrier, so the
        // selection has been applied first.
        MyTestSupport.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return "Metro Care Plans".equals(((TextView) screen.findViewById(R.id.myi_tv_carrier)).getText().toString());
            }
        });
        screen.findViewById(R.id.myi_plan).performClick();
        pick(InsuranceCarrierPlansDialog.class, "Metro Care Basic");
        ((EditText) screen.findViewById(R.id.myi_tv_memberid)).setText("MC1002003");
        ((EditText) screen.findViewById(R.id.myi_tv_groupnumber)).setText("4455667-001-00002");
        screen.findViewById(R.id.myi_btn_done).performClick();

        final DocumentDatabase database = new DocumentDatabase(app);
        // The wait keys on the member id entered above, so an earlier insurance item without it
        // does not end the wait.
        MyTestSupport.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                InsuranceDataItem item = saved(database);
                return item != null && "MC1002003".equals(item.getMemberId());
            }
        });
        InsuranceDataItem item = saved(database);
        assertEquals(12, item.getCarrierId());
        assertEquals(1201, item.getPlanId());
        assertEquals("Metro Care Basic", item.getPlanName());
        assertEquals("4455667-001-00002", item.getGroupNumber());

        // A second screen reloads from the document store, so these checks prove the values were
        // kept and not just held by the first screen.
        final MyInsurance again = open();
        MyTestSupport.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return "Metro Care Plans".equals(((TextView) again.findViewById(R.id.myi_tv_carrier)).getText().toString());
            }
        });
        assertEquals("Metro Care Basic", ((TextView) again.findViewById(R.id.myi_tv_plan)).getText().toString());
        assertEquals("MC1002003", ((EditText) again.findViewById(R.id.myi_tv_memberid)).getText().toString());
        assertEquals("4455667-001-00002", ((EditText) again.findViewById(R.id.myi_tv_groupnumber)).getText().toString());

        // the home shows the saved carrier's logo (the stub's is 160 px wide, the app's own 48)
        ContentScreensSupport.installContent(app);
        final TalriliaHealth home = ContentScreensSupport.show(TalriliaHealth.class,
                app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
        MyTestSupport.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                Drawable logo = ((ImageView) home.findViewById(R.id.logo)).getDrawable();
                // Any drawable that is not a 160 px wide bitmap keeps the wait going.
                return logo instanceof BitmapDrawable && ((BitmapDrawable) logo).getBitmap().getWidth() == 160;
            }
        });

        // once the sync has sent the insurance up, its carrier's narrow-network co-brand (which lists no facility
        // categories) is kept, and a facility search opens; the server's documents are put back for the other tests
        @SuppressWarnings("unchecked")
        Map<String, Object> serverDocuments = (Map<String, Object>) StubServer.sharedStore().get("my_documents");
        // Shallow copy of the server's document map, taken before the sync can add or change
        // entries, so the finally block can restore it.
        Map<String, Object> before = new HashMap<String, Object>(serverDocuments);
        try {
            // The service is built and started directly because Robolectric records started
            // services without running them. One QUERY command is delivered with start id 1.
            Robolectric.buildService(MyTalriliaDocumentService.class, new Intent(Intent.ACTION_SYNC, null, app,
                    MyTalriliaDocumentService.class).putExtra(MyTalriliaDocumentService.COMMAND, MyTalriliaDocumentService.QUERY))
                    .create().startCommand(0, 1);
            // Waiting for the sync threads to go idle lets the co-brand request run only after the
            // insurance has been sent up.
            MyTestSupport.waitFor(MyTestSupport::syncThreadsIdle);
            // The second argument is null; the result is read back through getSavedCoBrandData
            // instead.
            NarrowNetworkHelper.getCoBrandDataFromApi(app, null);
            MyTestSupport.waitFor(() -> NarrowNetworkHelper.getSavedCoBrandData(app) != null);
            String url = "https://www.care-portal.example/medical_facilities?medical_facility_categories=1&lat=39.7392&lng=-104.9903";
            ProvidersWebView results = ContentScreensSupport.show(ProvidersWebView.class,
                    new Intent(app, ProvidersWebView.class).putExtra("url", url).putExtra("address", "Denver, CO"));
            String loaded = shadowOf((WebView) results.findViewById(R.id.web_view)).getLastLoadedUrl();
            // Only the prefix is asserted, so the screen may change the query parameters without
            // failing the test.
            assertTrue(loaded, loaded.startsWith("https://www.care-portal.example/medical_facilities?"));
        } finally {
            // Waiting for the sync threads first keeps late writes from landing in the store after
            // it has been restored.
            MyTestSupport.waitFor(MyTestSupport::syncThreadsIdle);
            // clear and putAll refill the same map object the stub server holds, rather than
            // swapping in a new one.
            serverDocuments.clear();
            serverDocuments.putAll(before);
        }
    }

    @After
    public void tearDown() {
        ContentScreensSupport.closeContent();
    }

    /** The hub starts the screen with the session id. */
    private static MyInsurance open() throws Exception {
        final MyInsurance screen = Robolectric.buildActivity(MyInsurance.class,
                new Intent().putExtra("sessionId", "test-session")).setup().get();
        // The insurance item is loaded after setup returns, so callers can read or click fields
        // only once it is set.
        MyTestSupport.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return screen.mInsuranceDataItem != null;
            }
        });
        return screen;
    }

    /** Waits for the picker the server's list fills and taps the named row. */
    private static void pick(final Class<? extends Dialog> type, String name) throws Exception {
        MyTestSupport.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return type.isInstance(ShadowDialog.getLatestDialog()) && ShadowDialog.getLatestDialog().isShowing();
            }
        });
        ListView list = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.insurance_picker_list);
        // Rows are matched by toString, so the adapter's items must print as their display names.
        // The first matching row is clicked.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (name.equals(list.getAdapter().getItem(i).toString())) {
                list.performItemClick(null, i, i);
                return;
            }
        }
        // Reached only when no row matched the name.
        throw new AssertionError(name + " not offered");
    }

    private static InsuranceDataItem saved(DocumentDatabase database) {
        List<MyTalriliaDataItem> items = database.getSavedDataItemsSync(AuthCore.getInstance().getMemberId(),
                MyTalriliaDocument.DOCUMENT_TYPE.INSURANCE);
        // More than one insurance item fails the test, even inside a wait. An empty result returns
        // null so that waits keep polling.
        assertTrue(items.size() <= 1);
        return items.isEmpty() ? null : (InsuranceDataItem) items.get(0);
    }
}
