/*
 * Base for the news screens, holding the mode buttons, preferences, device ID and news manager
 * that subclasses share. onCreate sets up preferences, the stored device ID and the manager, so a
 * subclass must call super.onCreate before using them. loadButtons must run after the subclass
 * sets its content view, because it looks the buttons up by id. Each button starts a fresh news
 * activity and finishes the current one.
 */
package com.lornetra.talriLia.view.news;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;

import com.ralvanix.tpi.analytics.AnalyticsService;
import com.lornetra.talriLia.TalriliaBaseActivity;
import com.lornetra.talriLia.R;
import com.lornetra.talriLia.newsAlerts.service.NewsAlertsManager;

public class BaseNewsAlertsActivity extends TalriliaBaseActivity {

	protected Button mRecentArticlesBtn;

	protected Button mSavedArticlesBtn;
	
	protected Button mPreferencesBtn;
	
	protected SharedPreferences mPreferences;
	
	protected String mDeviceId;
	
	protected NewsAlertsManager mNewsService;
	

    /**
     * Each handler finishes the current screen after starting the next, so the news screens
     * replace each other instead of stacking.
     */
    protected void loadButtons() {
    	
    	mRecentArticlesBtn = (Button) findViewById(R.id.btn_recent);
        
		mSavedArticlesBtn = (Button) findViewById(R.id.btn_saved);
		
		mPreferencesBtn = (Button) findViewById(R.id.btn_preferences);
		
		mRecentArticlesBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
				// No extra is added here, so ArticlesActivity opens in its default Recent mode.
				final Intent recentArticlesIntent = new Intent(BaseNewsAlertsActivity.this, ArticlesActivity.class);
				startActivity(recentArticlesIntent);
				finish();
				AnalyticsService.showNewsRecentStoriesScreen(getApplicationContext());
            }
        });
		
		mSavedArticlesBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
				final Intent savedArticlesIntent = new Intent(BaseNewsAlertsActivity.this, ArticlesActivity.class);
				savedArticlesIntent.putExtra("current_articles", "Saved");
				startActivity(savedArticlesIntent);
				finish();
				AnalyticsService.showNewsSavedStoriesScreen(getApplicationContext());
            }
        });

		mPreferencesBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
				final Intent preferencesIntent = new Intent(BaseNewsAlertsActivity.this, CategoriesActivity.class);
				startActivity(preferencesIntent);
				finish();
            }
        });
 
	}
    
    /* (non-Javadoc)
     * @see android.app.Activity#onCreate(android.os.Bundle)
     */
    @Override
    protected void onCreate(final Bundle savedInstanceBundle) {
        super.onCreate(savedInstanceBundle);
        
        mPreferences = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
        // Null when no device ID has been stored; ArticlesActivity overwrites this value with the
        // one the service returns.
        mDeviceId = mPreferences.getString("deviceId", null);
        mNewsService = new NewsAlertsManager(getBaseContext());
    }
}
