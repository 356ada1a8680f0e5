/*
 * Shows one news article in a WebView. The article comes either as a serialized Article in the
 * launching intent or is fetched by id on a background thread, and the view is filled only once it
 * exists. A star button toggles the saved state through the news service and keeps the icon, the
 * flag and a toast in step. The options menu shares the article by email or text. When a "from"
 * extra was given, the back key hands the article and its saved state back to the caller. An inner
 * WebViewClient sends article links to in-app screens, an external viewer or the WebView itself.
 */
package com.lornetra.talriLia.view.news;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.ralvanix.tpi.analytics.AnalyticsService;
import com.elleno.asotracking.EllenoTrackingManager;
import com.lornetra.talriLia.MyApplication;
import com.lornetra.talriLia.R;
import com.lornetra.talriLia.SecureWebViewClient;
import com.lornetra.talriLia.newsAlerts.model.Article;
import com.lornetra.talriLia.newsAlerts.service.NewsAlertsManager;
import com.lornetra.talriLia.newsAlerts.util.NewsAlertUtil;
import com.lornetra.talriLia.view.disease.DiseaseDetail;
import com.lornetra.talriLia.view.med.MedicationView;
import com.lornetra.talriLia.view.procedure.ProcedureView;
import com.lornetra.talriLia.view.symptom.SymptomCauses;

import java.io.IOException;

import org.apache.http.HttpException;
import org.json.JSONException;

public class ShowArticleActivity extends BaseNewsAlertsActivity {
	
	/**
	 * Ids shared by onCreateOptionsMenu, which adds the items, and the switch in
	 * onOptionsItemSelected, which dispatches on them.
	 */
	private static final int MENU_ITEM_EMAIL = 2;
	private static final int MENU_ITEM_TEXT = 3;
	
	/**
	 * Stays null until the intent supplies it or loadArticle finishes; showArticle, the share
	 * methods and the click handler all dereference it.
	 */
	Article mArticle;
	ImageButton mSaveDeleteBtn;
	/**
	 * Read only by onKeyDown: null means no result is set, "Saved" means a result is returned only
	 * for an unsaved article.
	 */
	private String mFrom = null;
	/**
	 * Starts from the article's own flag in showArticle and is flipped only after a successful
	 * save or delete; onKeyDown reports it back.
	 */
	Boolean mIsSavedArticle = false;
	/**
	 * Overwritten with the saved or unsaved text just before the success toast, so the toast
	 * matches the action just taken.
	 */
	String mAddSuccessMsg;

	/**
	 * ACTION_SENDTO with "mailto:" data restricts handlers to email apps; the body is the article
	 * HTML followed by the trimmed footer string, turned into styled text by Html.fromHtml.
	 */
	private synchronized void emailArticle() {
		Intent i = new Intent(android.content.Intent.ACTION_SENDTO);
		i.setType("text/html");
	    i.putExtra(android.content.Intent.EXTRA_SUBJECT, mArticle.getTitle());
	    i.putExtra(android.content.Intent.EXTRA_TEXT, Html.fromHtml(String.format("%s%s", mArticle.getText(), getResources().getString(R.string.news_email_text).trim())));
	    i.setData(Uri.parse("mailto:"));
	    i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	    startActivity(i);
		AnalyticsService.trackNewsArticleShared(this,Long.toString(mArticle.getId()),"email");
	}

	@SuppressLint("SetJavaScriptEnabled")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		MyApplication.kochavaEvent("Article Deep View", null);
		EllenoTrackingManager.uploadPurchase(this, EllenoTrackingManager.PurchaseEvent.EVENT1, 0.0, "USD");
		setContentView(R.layout.show_article);
		setTitle(R.string.news_alerts_app_title);
		Intent intent = getIntent();
		// The "article" extra takes priority; "article_id" is only consulted when it is absent.
		mArticle = (Article) intent.getSerializableExtra("article");
		mFrom = intent.getStringExtra("from");
		
		mAddSuccessMsg = (String) getResources().getString(R.string.article_saved);

		if (mArticle == null) {
			// A missing id reads as 0 and is skipped, so the layout stays empty with no toast or
			// finish.
			final int articleId = intent.getIntExtra("article_id", 0);
			if (articleId > 0) {
				loadArticle(articleId);
			} 			
		} else {
			showArticle();
		}
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// Before a fetched article arrives, the screen is reported with the raw intent id, which
		// is "0" when that extra is missing.
		if(mArticle == null){
			AnalyticsService.showNewsArticleScreen(this, Long.toString((getIntent().getIntExtra("article_id", 0))));
		}else{
			AnalyticsService.showNewsArticleScreen(this, Long.toString((mArticle.getId())));
		}	
	}
	
	/**
	 * The network fetch runs off the UI thread, and views are touched only through runOnUiThread.
	 * A null article gives a toast and finish(); an HttpException or IOException is only printed,
	 * leaving the screen blank.
	 */
	private void loadArticle(final int articleId) {
		 mNewsService = new NewsAlertsManager(getBaseContext());
		Thread t = new Thread() {
			public void run() {
				try {
					mArticle = mNewsService.getArticle(articleId);
					runOnUiThread(new Runnable() {
						public void run() {
							if (mArticle != null) {
								showArticle();
							} else {
								Toast.makeText(ShowArticleActivity.this, "Error loading article",  Toast.LENGTH_SHORT).show();
								ShowArticleActivity.this.finish();
							}
						}
					});
				} catch (HttpException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		};
		t.start();
	}
	
	/**
	 * Needs a non-null mArticle and the content view already set, and must run on the UI thread
	 * because it touches views.
	 */
	final void showArticle() {
		 
		WebView newsArticleWebView = (WebView) findViewById(R.id.article_text);
		newsArticleWebView.getSettings().setJavaScriptEnabled(true);
		newsArticleWebView.getSettings().setAllowFileAccess(false);
		newsArticleWebView.getSettings().setDefaultTextEncodingName("utf-8");
		newsArticleWebView.setWebViewClient(new MyWebViewClient(this));
		newsArticleWebView.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);
		TextView articleTitle = (TextView) findViewById(R.id.article_title);
		TextView dateCategory=(TextView)findViewById(R.id.date_category);
		mSaveDeleteBtn = (ImageButton) findViewById(R.id.btn_save_delete);
		mIsSavedArticle = mArticle.getIsSaved();
		// Produces "<date> -  <category label>", with two spaces after the hyphen, as the format
		// string has.
		dateCategory.setText(String.format("%s -  %s", NewsAlertUtil.getDateString(mArticle.getLastUpdate()), NewsAlertUtil.getCategory(this, mArticle.getCategoryId()).getLabel()));
		articleTitle.setText(mArticle.getTitle());
		captureData("news", mArticle.getId(), "article_show", null);
		// The charset sits in the MIME type, so the encoding argument is null.
		newsArticleWebView.loadData(mArticle.getText(), "text/html; charset=utf-8" ,null);
		// Logs the layout's own content description before it is replaced below.
		Log.d("KIO",mSaveDeleteBtn.getContentDescription().toString());		
		if(mIsSavedArticle){
			mSaveDeleteBtn.setBackgroundResource(R.drawable.full_star);
			mSaveDeleteBtn.setContentDescription(getResources().getString(R.string.saved_article_icon));
		}
		else {
			mSaveDeleteBtn.setBackgroundResource(R.drawable.empty_star);
			mSaveDeleteBtn.setContentDescription(getResources().getString(R.string.unsaved_article_icon));
		}
		// Only the listener registration happens under the lock; onClick itself runs later on the
		// UI thread without it.
		synchronized(this) {
		mSaveDeleteBtn.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v) {
				// Stays false when manageArticle throws, so every exception ends in the failure
				// toast below.
				boolean isSuccess = false;
				try {
					if(mIsSavedArticle){
						// Icon, description, message and flag change only when the service reports
						// success, so a failed delete leaves the article marked saved.
						isSuccess = mNewsService.manageArticle(getBaseContext(), mDeviceId, mArticle.getId(), "delete");
						if(isSuccess) {
							AnalyticsService.trackNewsArticleUnsaved(getApplicationContext(), Long.toString(mArticle.getId()));
							captureData("news", mArticle.getId(), "article_unsave", null);
							mAddSuccessMsg = getString(R.string.article_unsaved);
							mSaveDeleteBtn.setBackgroundResource(R.drawable.empty_star);
							mSaveDeleteBtn.setContentDescription(getResources().getString(R.string.unsaved_article_icon));
							mIsSavedArticle=false;
						}
					}
					else {
						isSuccess = mNewsService.manageArticle(getBaseContext(), mDeviceId, mArticle.getId(), "add");
						if(isSuccess) {
							AnalyticsService.trackNewsArticleSaved(getApplicationContext(), Long.toString(mArticle.getId()));
							captureData("news", mArticle.getId(), "article_save", null);
							MyApplication.kochavaEvent("Article Save", null);
							EllenoTrackingManager.uploadPurchase(ShowArticleActivity.this, EllenoTrackingManager.PurchaseEvent.EVENT2, 0.0, "USD");
							mAddSuccessMsg = getString(R.string.article_saved);
							mSaveDeleteBtn.setBackgroundResource(R.drawable.full_star);
							mSaveDeleteBtn.setContentDescription(getResources().getString(R.string.saved_article_icon));
							mIsSavedArticle=true;
						}
					}
				} catch (HttpException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				} catch (JSONException e) {
					e.printStackTrace();
				} catch (Exception e) {
					e.printStackTrace();
				}
				// Exactly one toast per click: the message chosen above on success, the generic
				// retry text otherwise.
				if (isSuccess) {
					Toast.makeText(getBaseContext(), mAddSuccessMsg, Toast.LENGTH_SHORT).show();
				} else {
					Toast.makeText(getBaseContext(), R.string.action_failed_try_again, Toast.LENGTH_SHORT).show();
				}
			}
		});
		}
	}
	
	public boolean onCreateOptionsMenu(Menu menu) {
		menu.add(0, MENU_ITEM_EMAIL, 0, getString(R.string.email_lbl));
		menu.add(0, MENU_ITEM_TEXT, 0, getString(R.string.text));
		return super.onCreateOptionsMenu(menu);
	}
	
	@Override
	public boolean onKeyDown(int i, KeyEvent keyevent) {
			// From "Saved", a result is set only when the article was unsaved here, so the caller
			// can drop it. From any other caller, the article always goes back under
			// "removedArticle" with its current saved flag.
			if ((i == KeyEvent.KEYCODE_BACK) && (mFrom != null)) {
			Intent goBack = new Intent(getBaseContext(), ArticlesActivity.class);
			if(mFrom.equals("Saved")) {
				if (!mIsSavedArticle) {
					goBack.putExtra("removedArticle", mArticle);
					setResult(RESULT_OK, goBack);
				}
			} else {
				mArticle.setIsSaved(mIsSavedArticle);
				goBack.putExtra("removedArticle", mArticle);
				setResult(RESULT_OK, goBack);
			}

		}
		// Always falls through to the default handling, so back still closes the screen after the
		// result is set.
		return super.onKeyDown(i, keyevent);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Before the article has loaded, selections skip tracking and sharing entirely.
		if (mArticle == null) {
			return super.onOptionsItemSelected(item);
		}
		// Once the article is loaded, share tracking runs for every menu selection, even ids that do not match either case.
		captureData("news", mArticle.getId(), "article_share", null);
		AnalyticsService.showNewsArticleShareScreen(this, Long.toString(mArticle.getId()));
        switch (item.getItemId()) {
        case MENU_ITEM_EMAIL:
	        emailArticle();
        	break;
        case MENU_ITEM_TEXT:
        	textArticle();
        	break;
        default: 
        	break;
        }
		return super.onOptionsItemSelected(item);
	}
	
	/**
	 * Opens the SMS composer with the article's source as the message body; "exit_on_sent" asks
	 * the composer to close after sending.
	 */
	private synchronized void textArticle() {
		Intent sendIntent = new Intent(Intent.ACTION_VIEW); 
		sendIntent.setType("vnd.android-dir/mms-sms"); 
		sendIntent.putExtra("sms_body", mArticle.getSource()); 
		sendIntent.putExtra("exit_on_sent", true); 
		startActivity(sendIntent);
		AnalyticsService.trackNewsArticleShared(this,Long.toString(mArticle.getId()),"text");
	}

	/**
	 * Link handling for article HTML: the superclass decides first; talrilia: links open the
	 * matching in-app screen, and other non-matching URLs go to an external viewer.
	 */
	private class MyWebViewClient extends SecureWebViewClient {
		
		private MyWebViewClient(Context context) {
			super(context);
		}

		@Override
		public synchronized boolean shouldOverrideUrlLoading(WebView view, String url) {
			boolean result;
			if (super.shouldOverrideUrlLoading(view, url)) {
				result = true;
			} else {
				if ((url != null) && url.startsWith("talrilia:")) {
					try {
						Uri uri = Uri.parse(url);
						String host = uri.getHost();
						// With no path segment get(0) throws, and a non-numeric id makes parseLong
						// throw; both land in the catch and return false.
						String itemIdStr = uri.getPathSegments().get(0);
						if (host.equalsIgnoreCase("medications")) {
							Intent intent = new Intent(ShowArticleActivity.this, MedicationView.class);
							intent.putExtra("medicationId", Long.parseLong(itemIdStr));
							intent.putExtra("sessionId", mSessionId);
							startActivity(intent);
							result = true;
						} else if (host.equalsIgnoreCase("diagnoses") || 
								   host.equalsIgnoreCase("diseases") || 
								   host.equalsIgnoreCase("conditions")) {
							Intent intent = new Intent(ShowArticleActivity.this, DiseaseDetail.class);
							intent.putExtra("diseaseId", Long.parseLong(itemIdStr));
							intent.putExtra("sessionId", mSessionId);
							startActivity(intent);
							result = true;
						} else if (host.equalsIgnoreCase("procedures")) {
							Intent intent = new Intent(ShowArticleActivity.this, ProcedureView.class);
							intent.putExtra("procedureId", Long.parseLong(itemIdStr));
							intent.putExtra("sessionId", mSessionId);
							startActivity(intent);
							result = true;
						} else if (host.equalsIgnoreCase("symptoms") ||
								   host.equalsIgnoreCase("chief_complaint_names")) {
							Intent intent = new Intent(ShowArticleActivity.this, SymptomCauses.class);
							intent.putExtra("symptomId", Long.parseLong(itemIdStr));
							intent.putExtra("sessionId", mSessionId);
							startActivity(intent);
							result = true;
						} else {
							// An unknown talrilia host is left to the WebView.
							result = false;
						}
					} catch (Exception e) {
						e.printStackTrace();
						result = false;
					}
				} else if (!url.matches("https://.*.newsportal.example.*")) {
					Uri uri = Uri.parse(url);
					Intent intent = new Intent(Intent.ACTION_VIEW, uri);
					startActivity(intent);
					result = true;
				} else {
					result = false;
				}
			}
			
			return result;
		}
		
		@Override
		public void onPageFinished(WebView view, String url) {
			super.onPageFinished(view, url);
			// Hides the activity's indeterminate progress indicator that onPageStarted turned on.
			setProgressBarIndeterminateVisibility(false);
		}
		
		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			setProgressBarIndeterminateVisibility(true);
			super.onPageStarted(view, url, favicon);
		}

	}
	
	
}
