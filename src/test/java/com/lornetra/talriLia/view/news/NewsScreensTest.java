/*
 * Runs the news screens under Robolectric against the stub server, mixing screen clicks with
 * direct NewsAlertsManager calls. The manager supplies the device id and the articles the screens
 * are started with, and it is queried again to check what a screen saved. One test turns on a
 * category and follows the articles screen that the categories screen starts. One saves an article
 * and polls the saved list. One finds an app link in an article's HTML and hands it to the web
 * view's client to see which screen opens.
 */
package com.lornetra.talriLia.view.news;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;
import android.webkit.WebView;

import com.lornetra.talriLia.R;
import com.lornetra.talriLia.my.MyTestSupport;
import com.lornetra.talriLia.newsAlerts.model.Article;
import com.lornetra.talriLia.newsAlerts.service.NewsAlertsManager;
import com.lornetra.talriLia.view.ContentScreensSupport;
import com.lornetra.talriLia.view.med.MedicationView;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import stubserver.StubServer;

/** The news screens: the category choice and the articles it lists, saving an article, an article's app link. */
@RunWith(RobolectricTestRunner.class)
public class NewsScreensTest {

    private Application app;

    @Before
    public void setUp() {
        // The screens fetch from the stub server and use the location service, so both are set up
        // before any test builds a screen.
        StubServer.ensureStarted();
        app = RuntimeEnvironment.getApplication();
        ContentScreensSupport.bindLocationService(app);
    }

    @Test
    public void categoryChoiceChangesTheArticlesListed() throws Exception {
        // A device id is obtained through the manager before the categories screen is built; the
        // returned value is not used in this test.
        new NewsAlertsManager(app).getDeviceId(app);
        ActivityController<CategoriesActivity> controller = Robolectric.buildActivity(CategoriesActivity.class).setup();
        CategoriesActivity categories = controller.get();
        final ListView list = (ListView) categories.findViewById(R.id.preferencesList);
        MyTestSupport.waitFor(() -> list.getAdapter() != null);
        // the fifth row: Child Health (category 4)
        android.view.View row = list.getAdapter().getView(4, null, list);
        ((CheckBox) row.findViewById(R.id.categoryCheckbox)).performClick();
        // The recent button starts the articles screen, and its intent is taken here so the next
        // screen can be built from it.
        categories.findViewById(R.id.btn_recent).performClick();
        Intent recent = shadowOf(categories).getNextStartedActivity();
        // The categories screen goes through pause, stop and destroy, as it would when left,
        // before the articles screen is built.
        controller.pause().stop().destroy();

        ArticlesActivity articles = Robolectric.buildActivity(ArticlesActivity.class, recent).setup().get();
        final ListView articleList = (ListView) articles.findViewById(R.id.articlesList);
        MyTestSupport.waitFor(() -> articleList.getAdapter() != null);
        int shown = 0;
        for (int i = 0; i < articleList.getAdapter().getCount(); i++) {
            Object item = articleList.getAdapter().getItem(i);
            // Items that are not Article are skipped. Every Article must be in category 4, and
            // exactly one must be shown.
            if (item instanceof Article) {
                assertEquals(4, ((Article) item).getCategoryId());
                shown++;
            }
        }
        assertEquals(1, shown);
    }

    @Test
    public void articleIsSaved() throws Exception {
        NewsAlertsManager manager = new NewsAlertsManager(app);
        String deviceId = manager.getDeviceId(app);
        Article article = manager.getArticle(105);
        Intent intent = new Intent(app, ShowArticleActivity.class).putExtra("article", article);
        ShowArticleActivity screen = Robolectric.buildActivity(ShowArticleActivity.class, intent).setup().get();
        screen.findViewById(R.id.btn_save_delete).performClick();
        // The click does not save at once, so the saved list is polled until it has an entry. It
        // is then read again to check the entry is article 105 and is marked saved.
        MyTestSupport.waitFor(() -> !manager.getArticles(app, deviceId, "Saved", 1, 0).isEmpty());
        ArrayList<Article> saved = manager.getArticles(app, deviceId, "Saved", 1, 0);
        assertEquals(105, saved.get(0).getId());
        assertTrue(saved.get(0).getIsSaved());
    }

    @Test
    public void anArticlesAppLinkOpensItsScreen() throws Exception {
        ContentScreensSupport.installContent(app);
        try {
            Article article = new NewsAlertsManager(app).getArticle(108);
            // Group 1 captures the first href that uses the app's own scheme. The article text is
            // the failure message, so a missing link shows what the text held.
            Matcher link = Pattern.compile("href=\"(talrilia://[^\"]+)\"").matcher(article.getText());
            assertTrue(article.getText(), link.find());
            Intent intent = new Intent(app, ShowArticleActivity.class).putExtra("article", article);
            ShowArticleActivity screen = Robolectric.buildActivity(ShowArticleActivity.class, intent).setup().get();
            WebView page = (WebView) screen.findViewById(R.id.article_text);
            // True means the web view client handles the link itself instead of loading it as a
            // page. The screen it starts is then shown and must be the expected medication.
            assertTrue(shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, link.group(1)));
            Intent opened = ContentScreensSupport.nextStarted(screen, MedicationView.class);
            MedicationView medication = ContentScreensSupport.show(MedicationView.class, opened);
            assertEquals("Ibuprofen", ((TextView) medication.findViewById(R.id.medication_name)).getText().toString());
        } finally {
            // The content installed for this test is closed in finally, so a failed assertion does
            // not leave it in place for the next test.
            ContentScreensSupport.closeContent();
        }
    }
}
