/*
 * Drives the web provider results screen end to end against the stub server. With a member signed
 * in, the screen is shown with a url extra, and the test fetches the page its web view loaded. It
 * then calls the page's save method on the registered bridge object and completes the saved-detail
 * screen that this starts. Finally it reads the member's saved physicians back from the document
 * store. The server, the location service binding, the login and the installed content are all set
 * up before the screen is shown.
 */
package com.lornetra.talriLia;

import static com.lornetra.talriLia.view.ContentScreensSupport.nextStarted;
import static com.lornetra.talriLia.view.ContentScreensSupport.show;
import static com.lornetra.talriLia.view.ContentScreensSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.webkit.WebView;
import android.widget.EditText;

import com.lornetra.talriLia.my.DocumentDatabase;
import com.lornetra.talriLia.my.MyTalriliaDataItem;
import com.lornetra.talriLia.my.MyTalriliaDocument;
import com.lornetra.talriLia.my.MyTestSupport;
import com.lornetra.talriLia.view.ContentScreensSupport;
import com.lornetra.talriLia.view.provider.ProviderSavedDetail;
import com.talrilia.auth.AuthCore;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class ProvidersWebViewTest {

    @After
    public void tearDown() {
        // Runs after every test and pairs with the installContent call made inside the test body.
        ContentScreensSupport.closeContent();
    }

    /** Signed in, the web provider results load their page; the page's save (JS bridge) saves the doctor in the document store. */
    @Test
    public void theResultsPageLoadsAndItsSaveStoresTheDoctor() throws Exception {
        StubServer.ensureStarted();
        Application app = RuntimeEnvironment.getApplication();
        ContentScreensSupport.bindLocationService(app);
        // Signs in before anything is shown; the member id used to read the saved items at the end
        // comes from this session.
        MyTestSupport.login("pat.lee@example.com", "garden42");
        ContentScreensSupport.installContent(app);

        String url = "https://www.care-portal.example/physicians?categories[]=184&lat=39.7392&lng=-104.9903";
        ProvidersWebView results = show(ProvidersWebView.class, new Intent(app, ProvidersWebView.class)
                .putExtra("url", url).putExtra("address", "Denver, CO").putExtra("sessionId", "s1")
                .putExtra("physicians", "true"));
        WebView web = results.findViewById(R.id.web_view);
        // startsWith rather than equals, since the loaded url only has to begin with the extra's
        // url; the first argument reports the actual url if this fails.
        assertTrue(shadowOf(web).getLastLoadedUrl(), shadowOf(web).getLastLoadedUrl().startsWith(url));

        // the page the web view shows: Cardiology's doctors near there, nearest first, each saved through the bridge
        String page = new String(new java.net.URL(shadowOf(web).getLastLoadedUrl()).openStream().readAllBytes(), "UTF-8");
        // Both indexOf checks in one: the first doctor must be present and must appear before the
        // second, which is how nearest-first ordering shows in the page text.
        assertTrue(page, page.indexOf("Dr. Ben Okafor") >= 0 && page.indexOf("Dr. Ben Okafor") < page.indexOf("Dr. Ana Ruiz"));
        assertTrue(page, page.contains("talriLiaAndroid.savePhysician(1002)"));

        ((JavascriptInterface) shadowOf(web).getJavascriptInterface("talriLiaAndroid")).savePhysician(1002);
        final ProviderSavedDetail save = show(ProviderSavedDetail.class, nextStarted(results, ProviderSavedDetail.class));
        // Polls until the detail screen has filled the name field; clicking save before that would
        // race the fill.
        waitFor("name filled from the directory", () -> ((EditText) save.findViewById(R.id.nameText)).getText().length() > 0);
        save.findViewById(R.id.saveButton).performClick();
        waitFor("saved and closed", save::isFinishing);

        // Saved items are read per member id and per document type, so the member signed in above
        // must be the one that saved.
        List<MyTalriliaDataItem> saved = new DocumentDatabase(app).getSavedDataItemsSync(
                AuthCore.getInstance().getMemberId(), MyTalriliaDocument.DOCUMENT_TYPE.PHYSICIAN);
        assertEquals(1, saved.size());
        assertEquals(1002, saved.get(0).getId());
    }
}
