/*
 * Lists news articles in one of two modes, "Recent" or "Saved", chosen by the "current_articles"
 * intent extra. onCreate picks the mode, optionally starts a background pull of articles newer
 * than the latest stored one, and always runs a load task that fills mArticles from the local
 * database or the news service. loadNews then binds mArticles to the list, adds a "load more"
 * footer that fetches further pages of 25, and opens article details. Results from the detail
 * screen update or remove entries in the same mArticles list that the adapter displays, so that
 * list is shared by every task and callback here.
 */
package com.lornetra.talriLia.view.news;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.ralvanix.tpi.analytics.AnalyticsService;
import com.lornetra.talriLia.R;
import com.lornetra.talriLia.newsAlerts.model.Article;

import java.io.IOException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Locale;

import org.apache.http.HttpException;
import org.json.JSONException;

public class ArticlesActivity extends BaseNewsAlertsActivity {

	/**
	 * The list the adapter shows; it is replaced by background tasks and appended to by the
	 * load-more task.
	 */
	ArrayList<Article> mArticles = new ArrayList<Article>();
	ArrayList<Article> mRecentPulledArticles;
	Button mLoadMoreBtn;
	Context mContext;
	/**
	 * Mode string, either "Recent" or "Saved", used in service calls, analytics and on-screen
	 * messages.
	 */
	String mCurrentArticles = "Recent";
	/**
	 * One-based page number of the last page that was fetched and appended.
	 */
	int mCurrentPage = 1;
	ProgressDialog mNewsLoadingDialog;
	ArticlesAdapter mArticlesAdapter;
	private ListView mArticlesListView;
	private boolean mIsDataPullActive = false;
	private boolean mIsFirstTime = false;
	private Resources mResources;
	
	/**
	 * Server-side total, read from the first article and compared with mCurrentPage * 25 to decide
	 * whether more pages exist.
	 */
	int mTotalArticles = 0;
	private AsyncTask<String, Void, String> mLoadArticles, mLoadRecentArticles;

	/* (non-Javadoc)
	 * @see android.app.Activity#onCreate(android.os.Bundle)
	 */
	@Override
	@SuppressLint("ResourceAsColor")
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// FLAG_SECURE keeps this window's contents out of screenshots and non-secure displays.
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);
		setContentView(R.layout.articles);
        setTitle((R.string.news_alerts_app_title));
		
		loadButtons();
		mContext = this;
		try {
			// Replaces the device ID that the base class read from preferences with the one the
			// news service returns.
			mDeviceId = mNewsService.getDeviceId(mContext);
		} catch (UnknownHostException e1) {
			e1.printStackTrace();
		} catch (JSONException e1) {
			e1.printStackTrace();
		} catch (HttpException e1) {
			e1.printStackTrace();
		} catch (IOException e1) {
			e1.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		// Without a device ID the activity asks to finish.
		if(null == mDeviceId)
			finish();
		
		final Bundle extras = getIntent().getExtras();
		mResources = getResources();
		// When the mode extra is absent, the activity stays in the default "Recent" mode.
		if(extras != null && extras.getString("current_articles") != null)
			mCurrentArticles = extras.getString("current_articles");
      
        captureData("news" , 0, mCurrentArticles, null);

		// The button for the current mode is disabled and drawn in white, while the other mode's
		// button stays enabled.
		if(mCurrentArticles.equals("Recent")) {
			
			mRecentArticlesBtn.setEnabled(false);
			mRecentArticlesBtn.setTextColor(getResources().getColor(R.color.white));
			
			mSavedArticlesBtn.setEnabled(true);
			
			// After a category change the incremental pull is skipped, because the load task below
			// reloads the database instead.
			if(mPreferences.getBoolean( "isCategoriesChanged", false))
				mIsFirstTime = true;
			
			if(!mIsFirstTime) {
				try {
					// recentArticlesPull only starts an AsyncTask, so the finally block runs as
					// soon as the task is started and not when it finishes.
					if(!mIsDataPullActive) {
						mIsDataPullActive = true;
						this.recentArticlesPull();
        			}
				} catch (HttpException e) {
					e.printStackTrace();
				} catch (UnknownHostException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				} catch (JSONException e) {
					e.printStackTrace();
				} catch (Exception e) {
					e.printStackTrace();
				}
				finally {
					mIsDataPullActive = false;
					closeDialog();
				}
			}
			// Opening the Recent screen resets the stored unread count to zero.
			mPreferences.edit().putInt("unreadCount", 0).apply();
			
		} else {
			mSavedArticlesBtn.setEnabled(false);
			mSavedArticlesBtn.setTextColor(getResources().getColor(R.color.white));
			mRecentArticlesBtn.setEnabled(true);

		} 
			// Runs in both modes: it shows a progress dialog, fills mArticles off the UI thread,
			// then closes the dialog and either shows an error toast or calls loadNews.
			mLoadArticles = new AsyncTask<String, Void, String>(){
			private Exception exception = null;
			protected void onPreExecute(){
				// The mode is lowercased into the message, giving for example the loading text,
				// then "recent", then the articles text.
				mNewsLoadingDialog = ProgressDialog.show(mContext, "", String.format(getString(R.string.loading) + " %s " + getString(R.string.articles), mCurrentArticles.toLowerCase(Locale.US)), true);
			}
			protected String doInBackground(String... args){
				try {
					if(mCurrentArticles.equals("Recent")) {
						
						// Reload from a last-update value of 0.0; the flag is cleared only when
						// the reload does not throw, so a failed reload is retried on the next
						// visit.
						if(mPreferences.getBoolean("isCategoriesChanged", false)) {
							
							try {
								mNewsService.reloadDB(mContext, mDeviceId, mCurrentArticles, 0.0);
								mPreferences.edit().putBoolean( "isCategoriesChanged", false).apply();
							} catch (Exception e) {
							    e.printStackTrace();
							}
						}
						// Recent mode reads the local database first and asks the service for page
						// 1 only when the database returns an empty list.
						mArticles = mNewsService.getArticlesFromDB(mContext);
						if(mArticles != null && mArticles.size() == 0)
							mArticles = mNewsService.getArticles(mContext, mDeviceId, mCurrentArticles, mCurrentPage, 0.0);
					} else
						mArticles = mNewsService.getArticles(mContext, mDeviceId, mCurrentArticles, mCurrentPage, 0.0);
				} catch (HttpException e) {
					exception = e;
					e.printStackTrace();
				} catch (UnknownHostException e) {
					exception = e;
					e.printStackTrace();
				} catch (IOException e) {
					exception = e;
					e.printStackTrace();
				} catch (JSONException e) {
					exception = e;
					e.printStackTrace();
				}catch (Exception e) {
					exception = e;
					e.printStackTrace();
				}
				// The return value is unused; results travel through mArticles and the exception
				// field.
				return null;
			}
			protected void onPostExecute(String result) {
				closeDialog();
				// Any exception caught in the background leads to the connectivity toast, and the
				// list is not drawn.
				if (this.exception != null) {
					Toast.makeText(ArticlesActivity.this, R.string.net_connectivity_error, Toast.LENGTH_LONG).show();
				} else {
					loadNews();
				}						
			}
			}.execute();
	}

	@Override
	public void onResume() {
		super.onResume();
		
		// The analytics screen event matches the mode, and nothing is reported for any other mode
		// value.
		if(mCurrentArticles.equals("Recent"))
			AnalyticsService.showNewsRecentStoriesScreen(getApplicationContext());
		else if(mCurrentArticles.equals("Saved"))
			AnalyticsService.showNewsSavedStoriesScreen(getApplicationContext());
		
		
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		
		// Cancelling here means a result arriving after the activity is destroyed is dropped.
		if(mLoadArticles != null) {
			mLoadArticles.cancel(true);
			mLoadArticles = null;
		}
		
		if(mLoadRecentArticles != null) {
			mLoadRecentArticles.cancel(true);			
			mLoadRecentArticles = null;
		}
	}
	
	/**
	 * Can run more than once (from the load task and from the recent pull), so it rebuilds the
	 * adapter each time over the current mArticles.
	 */
	final void loadNews() {
		if(mArticles != null && mArticles.size() > 0) {
			
			mArticlesListView = (ListView) findViewById(R.id.articlesList);
			// The total comes from the first article, so the list must not be empty here, which
			// the check above ensures.
			mTotalArticles = mArticles.get(0).getTotalArticlesCount();
			mArticlesAdapter = new ArticlesAdapter(this, this.mArticles, mResources);
			// The footer is added only once, even though loadNews can be called again on the same
			// list view.
			if(mArticlesListView.getFooterViewsCount() == 0){
				
				View footer = getLayoutInflater().inflate(R.layout.load_more, mArticlesListView, false);
				mArticlesListView.addFooterView(footer);
				mLoadMoreBtn = (Button) findViewById(R.id.btn_more);
			}
			// Page size is 25: with 60 articles, page 1 gives 60 >= 25, so the button works; after
			// page 2, 50 < 60 keeps it; after page 3, 75 >= 60 hides it.
			if(mTotalArticles >= mCurrentPage * 25) {
				mLoadMoreBtn.setOnClickListener(new OnClickListener() {
					
					@Override
					public void onClick(View arg0) {
						// The next page number is fixed at click time and stored in mCurrentPage
						// only in onPostExecute.
						final int nextPage = mCurrentPage + 1;
						new AsyncTask<String, Void, ArrayList<Article>>(){
							protected ArrayList<Article> doInBackground(String... args){
								ArrayList<Article> moreArticles = null;
								try {
									// This fetch runs off the UI thread; the page counter moves
									// only once it succeeds.
									moreArticles = mNewsService.getArticles(mContext, mDeviceId, mCurrentArticles, nextPage, 0.0);
								} catch (HttpException e) {
									e.printStackTrace();
								} catch (IOException e) {
									e.printStackTrace();
								} catch (JSONException e) {
									e.printStackTrace();
								} catch (Exception e) {
									e.printStackTrace();
								}
								return moreArticles;
							}
							protected void onPostExecute(ArrayList<Article> moreArticles) {
								closeDialog();
								// A null result from a failed fetch leaves the list and page
								// unchanged, while an empty list still advances the page.
								if(moreArticles == null)
									return;
								mCurrentPage = nextPage;
								// New articles are appended to the same list the adapter holds, so
								// notifyDataSetChanged is enough to show them.
								mArticles.addAll(moreArticles);
								
								mArticlesAdapter.notifyDataSetChanged();
								
								if(mCurrentPage * 25 >= mTotalArticles) {
									mLoadMoreBtn.setVisibility(View.GONE);
								}
							}
						}.execute();
						
					}
				});
			} else {
				if(mLoadMoreBtn != null) {
					mLoadMoreBtn.setVisibility(View.GONE);
				}
			}
			// Replacing the adapter on each call keeps the list bound to the latest mArticles
			// object.
			mArticlesListView.setAdapter(this.mArticlesAdapter);
			mArticlesListView.setOnItemClickListener(new OnItemClickListener() {
	
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position,
						long id) {
					// The position is used as a direct index into mArticles, which matches the
					// adapter because the footer comes after all rows; the footer's position is ignored.
					if(position >= mArticles.size())
						return;
					final Article clickedArticle = mArticles.get(position);
					
					final Intent articleDetail = new Intent(parent.getContext(), ShowArticleActivity.class);
					articleDetail.putExtra("article", clickedArticle);
					articleDetail.putExtra("from", mCurrentArticles);
					// Request code 1 is the only one that onActivityResult acts on.
					startActivityForResult(articleDetail, 1);
				}
				
			});
		} else {
			showNoNews();
		}
	}
		
	/**
	 * Does nothing when no dialog was created or it is already hidden, so both tasks can call it
	 * unconditionally.
	 */
	final void closeDialog() {
		if ((null != this.mNewsLoadingDialog) && mNewsLoadingDialog.isShowing())
			this.mNewsLoadingDialog.dismiss();
	}

	@Override
	protected void onActivityResult(final int requestCode, final int resultCode,
			final Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Only a successful return from the detail screen is handled; the first article with a
		// matching id is updated in Recent mode or removed in Saved mode.
		if(resultCode == RESULT_OK && requestCode == 1) {
			final Article theResultArticle = (Article) data.getSerializableExtra("removedArticle");
			for(int i=0; i<mArticles.size() ; i++) {
				if(theResultArticle.getId() == mArticles.get(i).getId()) {
					if(mCurrentArticles.equals("Recent"))
						mArticles.get(i).setIsSaved(theResultArticle.getIsSaved());
					else
						mArticles.remove(i);
					break;
				}
			}

			// When removing the last saved article empties the list, the no-results view replaces
			// the list.
			if(mArticles != null && mArticles.size() > 0) {
				mArticlesAdapter.notifyDataSetChanged();
			} else {
				showNoNews();
			}
		}
	}

	private void showNoNews() {
		// If there are no articles then display the no articles label to user
		LinearLayout l = (LinearLayout) findViewById(R.id.articles_ll);
		// The no-results layout is inflated and added to the articles container, using the
		// container's own width and height.
		LayoutInflater infl = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		final View noneFoundView = infl.inflate(R.layout.no_results, null);

		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(l.getLayoutParams().width, l.getLayoutParams().height);

		l.addView(noneFoundView, params);

		TextView alertMsgTextView = (TextView) findViewById(R.id.no_content_msg);
		// The mode name is inserted between two string resources without lowercasing.
		alertMsgTextView.setText(String.format(getString(R.string.no) + " %s " + getString(R.string.articles), mCurrentArticles));
		
		alertMsgTextView = (TextView) findViewById(R.id.content_save_msg);
		// The second label stays blank in Recent mode and shows a saving hint in Saved mode.
		if(mCurrentArticles.equals("Recent"))
			alertMsgTextView.setText("");
		else
			alertMsgTextView.setText(R.string.no_articles_save_label);
	}

	/**
	 * Looks up the newest stored article and asks the service for page 1 of articles since its
	 * last-update time. When any articles come back, it rereads the whole list from the database
	 * and redraws; exceptions are caught inside the task.
	 */
	private synchronized void recentArticlesPull() throws UnknownHostException,
			IOException, HttpException, JSONException {
			mLoadRecentArticles = new AsyncTask<String, Void, String>(){
			protected void onPreExecute(){
				
			}
			protected String doInBackground(String... args){
				Article recentArticle = null;
				try {
					recentArticle = mNewsService.getRecentArticle(mContext);
					if(recentArticle != null) {
						final double lastUpdate = recentArticle.getLastUpdate();
						mRecentPulledArticles = new ArrayList<Article>();
						mRecentPulledArticles = mNewsService.getArticles(mContext, mDeviceId, mCurrentArticles, 1, lastUpdate);
					}
				} catch (HttpException e) {
					e.printStackTrace();
				} catch (UnknownHostException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				} catch (Exception e) {
					e.printStackTrace();
				}
				return null;
			}
			protected void onPostExecute(String result) {
				closeDialog();
				if(mRecentPulledArticles != null && mRecentPulledArticles.size() > 0) {
					mArticles = mNewsService.getArticlesFromDB(mContext);
					loadNews();
					// Cleared so that a later pull starts without leftover results.
					mRecentPulledArticles = null;
				}					
			}
			}.execute();
	}
	
}
