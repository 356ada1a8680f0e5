/*
 * Robolectric tests that drive NewsAlertsManager against the stub news server that StubServer
 * starts. Each test builds a new manager on its own application and reads the device id first.
 * That id is passed to every later call for category preferences, article lists and saved-article
 * changes. The expected counts, titles and category labels are those the stub server serves.
 */
package com.lornetra.talriLia.newsAlerts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.lornetra.talriLia.newsAlerts.model.Article;
import com.lornetra.talriLia.newsAlerts.model.Category;
import com.lornetra.talriLia.newsAlerts.service.NewsAlertsManager;

import java.util.ArrayList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubserver.StubServer;

/** News alerts over NewsAlertsManager: the device's category choice and its saved articles on the news server. */
@RunWith(RobolectricTestRunner.class)
public class NewsAlertsTest {

    private Application app;
    private NewsAlertsManager manager;
    private String deviceId;

    @Before
    public void setUp() throws Exception {
        StubServer.ensureStarted();
        app = RuntimeEnvironment.getApplication();
        manager = new NewsAlertsManager(app);
        // The device id is read once per test and passed to every manager call below.
        // deviceIsRegisteredOnce checks that a second read gives the same id.
        deviceId = manager.getDeviceId(app);
    }

    @Test
    public void deviceIsRegisteredOnce() throws Exception {
        assertNotNull(deviceId);
        assertEquals(deviceId, manager.getDeviceId(app));
    }

    @Test
    public void categoryChoiceChangesTheArticlesListed() throws Exception {
        // Preferences are a comma-separated list of category ids; here it is the single category
        // 1.
        assertTrue(manager.updatePreferences(deviceId, "1"));
        // A since value of 0 applies no time filter; articlesArePagedAndSinceFiltered shows the
        // same call returning ten articles.
        ArrayList<Article> mens = manager.getArticles(app, deviceId, "Recent", 1, 0);
        assertEquals(2, mens.size());
        for (Article article : mens) {
            assertEquals(1, article.getCategoryId());
        }
        ArrayList<Category> saved = manager.savedCategories(app, deviceId);
        assertEquals(1, saved.size());
        assertEquals("Men's Health", saved.get(0).getLabel());

        assertTrue(manager.updatePreferences(deviceId, "4,5"));
        // After the second choice, the list is refreshed into the local database and read back
        // from it. This half therefore checks the cached copy, not a direct server reply.
        manager.reloadDB(app, deviceId, "Recent", 0);
        ArrayList<Article> family = manager.getArticlesFromDB(app);
        assertEquals(2, family.size());
        for (Article article : family) {
            assertTrue(article.getCategoryId() == 4 || article.getCategoryId() == 5);
        }
        // A list containing one unknown id (99) is rejected as a whole, and updatePreferences
        // returns false.
        assertFalse(manager.updatePreferences(deviceId, "4,99"));
    }

    @Test
    public void articleIsSavedAndRemoved() throws Exception {
        // After article 103 is added, the "Saved" list holds exactly that article, with its saved
        // flag set.
        assertTrue(manager.manageArticle(app, deviceId, 103, "add"));
        ArrayList<Article> saved = manager.getArticles(app, deviceId, "Saved", 1, 0);
        assertEquals(1, saved.size());
        assertEquals(103, saved.get(0).getId());
        assertTrue(saved.get(0).getIsSaved());

        assertTrue(manager.manageArticle(app, deviceId, 103, "delete"));
        assertEquals(0, manager.getArticles(app, deviceId, "Saved", 1, 0).size());
        // Deleting an article that is no longer saved returns false, so a repeated delete is
        // reported rather than passed over.
        assertFalse(manager.manageArticle(app, deviceId, 103, "delete"));
    }

    @Test
    public void articlesArePagedAndSinceFiltered() throws Exception {
        ArrayList<Article> all = manager.getArticles(app, deviceId, "Recent", 1, 0);
        assertEquals(10, all.size());
        // Every article carries the total count; here the total is 10, equal to this page's size.
        assertEquals(10, all.get(0).getTotalArticlesCount());
        // With the third article's lastUpdate as since, two articles come back: the two ahead of
        // it. The list is therefore newest first, and since excludes articles updated exactly at
        // that time.
        ArrayList<Article> newer = manager.getArticles(app, deviceId, "Recent", 1, all.get(2).getLastUpdate());
        assertEquals(2, newer.size());
    }

    /** The home's ticker: the first page of recent articles is cached, and the newest one is the ticker's. */
    @Test
    public void tickerShowsTheNewestCachedArticle() throws Exception {
        assertTrue(manager.updatePreferences(deviceId, "1"));
        // The result is ignored. The call is made for its side effect of caching the first page,
        // which getRecentArticle reads.
        manager.getArticles(app, deviceId, "Recent", 1, 0);
        Article ticker = manager.getRecentArticle(app);
        assertNotNull(ticker);
        assertEquals("Heart checks for men over 40", ticker.getTitle());
    }
}
