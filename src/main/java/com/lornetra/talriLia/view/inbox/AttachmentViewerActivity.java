/*
 * Displays an attachment, addressed by a URL from the launching intent, in a WebView and lets the
 * user save it to the public Downloads folder. The page load in onCreate and the download request
 * each send the session cookie as a "Cookie" header of the form name=value, built from AuthCore's
 * session value and TalriliaHelper's cookie name. On a download-complete broadcast, a one-shot
 * receiver unregisters itself and posts a notification that opens the saved file. Cancelling the
 * login dialog finishes the activity and reports the cancellation to the caller.
 */
package com.lornetra.talriLia.view.inbox;

import android.app.DownloadManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.lornetra.talriLia.R;
import com.lornetra.talriLia.appointment.TalriliaUser;
import com.lornetra.talriLia.common.util.TalriliaHelper;
import com.talrilia.auth.AuthCore;
import com.talrilia.auth.AuthDialog;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.client.CookieStore;
import org.apache.http.impl.cookie.BasicClientCookie;

public class AttachmentViewerActivity extends ClinicalInboxBaseActivity
{
	private WebView mWebView;
	private View mProgressSpinner;
	/**
	 * Set once in onCreate from the "URL" extra, and read by both the initial load and the
	 * download, so the click listener relies on onCreate having run.
	 */
	String mUrl;
	private MyWebViewClient mClient;
	private Runnable runnableOnLogin;
	/**
	 * Becomes true only in onLoginDialogCanceled, and is returned to the caller by finish() under
	 * BUNDLE_CANCELED_LOGIN.
	 */
	private boolean mLoginCanceled;
	
	private View.OnClickListener mDownloadClickLIstener = new View.OnClickListener()
	{
		@Override
		public void onClick(View v) 
		{
			try
			{								
				String sessionCookie = AuthCore.getInstance().getSessionCookie();
				String sessionCookieKey = TalriliaHelper.getSessionCookieName();				
				BasicClientCookie cookie = new BasicClientCookie(sessionCookieKey, sessionCookie);				
				Uri uri = Uri.parse(mUrl);
				// The last path segment becomes the saved file name, so a URL ending in
				// /files/report.pdf saves as Downloads/report.pdf. The File built below uses the
				// same name, so the notification points at that path.
				String mFilename = uri.getLastPathSegment();
				DownloadManager.Request request = new DownloadManager.Request(uri);			
				request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, mFilename);
				
				// The download request does not share the WebView's cookies, so pass the session cookie explicitly
				request.addRequestHeader("Cookie", cookie.getName() + "=" + cookie.getValue());
								
				request.setDescription("Attachment Downloaded from talriLia");
				final DownloadManager manager = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);									
				File file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), mFilename);
				manager.enqueue(request);			
				// Registered after enqueue and removed on the first ACTION_DOWNLOAD_COMPLETE it
				// receives, so each click adds one receiver that fires once.
				BroadcastReceiver onComplete = new BroadcastReceiver()
				{
					@Override
					public void onReceive(Context context, Intent intent)
					{
						if(intent.getAction().equals(DownloadManager.ACTION_DOWNLOAD_COMPLETE))
						{
							unregisterReceiver(this);
							showDownloadCompleteNotification(file);
						}
					}
				};
				registerReceiver(onComplete, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));			
			}
			catch(Exception ex)
			{
				ex.printStackTrace();
				Toast.makeText(AttachmentViewerActivity.this, "Error downloading attachment", Toast.LENGTH_SHORT).show();
			}
		}
	};

	private class MyWebViewClient extends WebViewClient
	{
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) 
		{			
			view.loadUrl(url);
			return true;
		}
		
		@Override
		public void onPageFinished(WebView view, String url)
		{
			mProgressSpinner.setVisibility(View.GONE);
			super.onPageFinished(view, url);
		}
		
		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon)
		{
			mProgressSpinner.setVisibility(View.VISIBLE);
			super.onPageStarted(view, url, favicon);
		}
	}
	
    @Override
    protected void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.clinical_inbox_attachment_viewer);
        
        mProgressSpinner = findViewById(R.id.progressSpinner);
        
        findViewById(R.id.downloadButton).setOnClickListener(mDownloadClickLIstener);
        
        mWebView = (WebView)findViewById(R.id.attachmentWebView);
        mClient = new MyWebViewClient();
        mWebView.setWebViewClient(mClient);
        WebSettings webSettings = mWebView.getSettings();        
        webSettings.setJavaScriptEnabled(true);
        webSettings.setAllowFileAccess(false);
        Bundle b = getIntent().getExtras();
        // getExtras returns null when the intent has no extras, so the caller must always supply
        // the "URL" extra.
        mUrl = b.getString("URL");
        
        PreferenceManager.getDefaultSharedPreferences(this);
        
        // Load the attachment with the session cookie sent as a request header
        String jsessionid = AuthCore.getInstance().getSessionCookie();      
        String sessionCookie = TalriliaHelper.getSessionCookieName();        
        BasicClientCookie tmpCookie = new BasicClientCookie(sessionCookie, jsessionid);        
        Map<String, String> extraHeaders = new HashMap<String, String>();
        extraHeaders.put("Cookie", tmpCookie.getName() + "=" + tmpCookie.getValue());
        mWebView.loadUrl(mUrl, extraHeaders );        
    }
    
    @SuppressWarnings("deprecation")
	final void showDownloadCompleteNotification(File messageDir)
    {
    	// The MIME type comes from the file extension, so "report.pdf" maps to "application/pdf".
    	// An unknown extension gives null, and the view intent then carries no type.
    	String theUrl = Uri.fromFile(messageDir).toString();    	    	
    	String ext = MimeTypeMap.getFileExtensionFromUrl(theUrl);    	    	
    	String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext);
    	
		NotificationCompat.Builder nBuilder = new NotificationCompat.Builder(this)
		.setSmallIcon(R.drawable.launcher)
		.setContentTitle("Download Complete")		
		.setContentText("Click here to view your attachment");
	
		nBuilder.setOngoing(false);
		nBuilder.setAutoCancel(true);
		
		Intent i2 = new Intent(Intent.ACTION_VIEW); 
		i2.setDataAndType(Uri.fromFile(messageDir), mimeType);
		PendingIntent contentIntent = PendingIntent.getActivity(getApplicationContext(), 0, i2, 0);
		nBuilder.setContentIntent(contentIntent);				                                
        
		NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);						
		// The fixed id 123 means each completed download replaces the previous notification rather
		// than adding another.
		notificationManager.notify(123, nBuilder.getNotification());
    }
    
    @Override
    public void finish()
    {
    	Intent i = new Intent();
		i.putExtra(ClinicalInboxBaseActivity.BUNDLE_CANCELED_LOGIN, mLoginCanceled);
		this.setResult(RESULT_OK, i);
		super.finish();
    }    
        
	@Override
	public void onResume() 
	{
		super.onResume();		
		// Checked on every resume, so returning after the session lapses prompts a login. The
		// isShowing check avoids stacking a second dialog.
		if(!mAppointmentHelper.isActiveLoginSession())
		{
			if(mLoginDialog == null || !mLoginDialog.isShowing())
			{
				runnableOnLogin = null;
				showLoginDialog(AuthDialog.AuthDialogType.LOGIN_ONLY);
			}
		}
	}
	
	@Override
	public void onAccountLogin(TalriliaUser user, Map<String, String> deviceInfo, CookieStore cookies, String token) 
	{
		super.onAccountLogin(user, deviceInfo, cookies);
		
		// Runs a stored action after login only when one is set. onResume clears it before showing
		// the dialog.
		if(runnableOnLogin != null)
		{
			runnableOnLogin.run();
		}
	}
	
	@Override
	protected void onLoginDialogCanceled() 
	{
		super.onLoginDialogCanceled();
		mLoginCanceled = true;
		finish();
	}
	
	@Override
	public void onBackPressed() 
	{
		// Back walks the WebView history first and leaves the activity only when there is no
		// earlier page.
		if(mWebView.canGoBack())
		{
			mWebView.goBack();
		}
		else
		{
			super.onBackPressed();
		}
	}
	
}
