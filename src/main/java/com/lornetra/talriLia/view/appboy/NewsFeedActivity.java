/*
 * Only sets the content view; everything the screen shows comes from the news_feed layout.
 */
package com.lornetra.talriLia.view.appboy;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import com.lornetra.talriLia.R;

/** The messaging SDK's news feed (home "spotlight" tile): hosts the SDK's feed fragment. */
public class NewsFeedActivity extends FragmentActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.news_feed);
    }
}
