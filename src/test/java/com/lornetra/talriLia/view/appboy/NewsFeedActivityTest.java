/*
 * Builds the news feed activity through its whole start-up under Robolectric and checks two
 * things: that its list fragment, found by the news_feed id, is attached, and that the list's
 * adapter holds no rows.
 */
package com.lornetra.talriLia.view.appboy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.v4.app.ListFragment;

import com.lornetra.talriLia.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The home "spotlight" tile's screen: the messaging SDK's news feed. */
@RunWith(RobolectricTestRunner.class)
public class NewsFeedActivityTest {

    @Test
    public void theNewsFeedScreenShowsTheFeed() {
        NewsFeedActivity feed = Robolectric.buildActivity(NewsFeedActivity.class).setup().get();
        ListFragment list = (ListFragment) feed.getSupportFragmentManager().findFragmentById(R.id.news_feed);
        // A missing fragment leaves the reference null, so this line fails with an exception
        // instead of a failed assertion.
        assertTrue(list.isAdded());
        assertEquals(0, list.getListAdapter().getCount());
    }
}
