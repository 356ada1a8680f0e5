/*
 * Provides a shared base for the app's screens, tying each activity's lifecycle to a bound
 * location service, database-initialisation broadcasts, a document sync service, medications
 * update checks and an auto-logout timer. onStart binds the location service and onStop unbinds
 * it. onResume registers two broadcast receivers, restarts the logout timer and starts the
 * document service, and onPause reverses each of those steps, so the two pairs must stay balanced.
 * Location fixes feed a selector dialog and a static suffix appended to analytics events, and
 * submitting that dialog launches a provider or decision-support screen chosen by category.
 * Subclasses supply the dialog theme, the provider screen class and the reaction to insurance
 * document updates.
 */
package com.lornetra.talriLia;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.speech.RecognizerIntent;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.lornetra.talriLia.appointment.AppointmentSettingHelper;
import com.lornetra.talriLia.appointment.TalriliaUser;
import com.lornetra.talriLia.appointment.SimpleAppointmentListener;
import com.lornetra.talriLia.common.NonDbConstants;
import com.lornetra.talriLia.common.R;
import com.lornetra.talriLia.common.util.TalriliaHelper;
import com.lornetra.talriLia.common.util.ProgressListener;
import com.lornetra.talriLia.db.DBHelper;
import com.lornetra.talriLia.log.AnalyticsProvider;
import com.lornetra.talriLia.my.TalriliaCrypto;
import com.lornetra.talriLia.my.MyTalriliaDocument;
import com.lornetra.talriLia.my.MyTalriliaDocumentService;
import com.lornetra.talriLia.provider.MedicalTermsDatabase;
import com.lornetra.talriLia.providers.enums.FacilityType;
import com.lornetra.talriLia.service.LocationService;
import com.lornetra.talriLia.service.MedicationsUpdateCheckTask;
import com.lornetra.talriLia.service.MedicationsUpdateDownloadTask;
import com.lornetra.talriLia.ui.common.LocationSelectorDialog;

import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.DefaultHttpClient;

/**
 * Implements OnDismissListener so the location and database dialogs can register this activity as
 * their dismiss listener; the default handler here does nothing.
 */
public abstract class TalriliaRootActivity extends Activity implements DialogInterface.OnDismissListener
{
    /**
     * Callback for createLocationDialog(listener): each submit fires one of the two methods,
     * depending on whether the user chose a fix or typed an address.
     */
    public static interface OnLocationSetListener {
        void onLocationReceived(Location location);
        void onAddressReceived(String address);
    }
    
    /**
     * Receives the location service's binder and copies its last known fix into mBestLocation and
     * into any open selector dialog.
     */
    protected class LocationServiceConnection implements ServiceConnection
    {
        public void onServiceConnected(ComponentName cn, IBinder binder)
        {
            mLocationServiceBinder = (LocationService.LocationBinder) binder;
            mLocationServiceBinder.initLocationTracking();
            // Don't wait (potentially a long time) for a new Location. Just use what we have.
            mBestLocation = mLocationServiceBinder.getLocation();
            if (mLocationSelectorDialog != null && mBestLocation != null)
            {
            	mLocationSelectorDialog.setLocation(mBestLocation);
            }

            // The location service may have gone away and come back again. So only add location info
            // to analytics data if this is the first bind.
            if (!mCalledFromEachActivity && !mIsBoundToLocationService && mBestLocation != null)
            {
            	String locationInfo = String.format(Locale.US, "lat=%f&lng=%f", mBestLocation.getLatitude(), mBestLocation.getLongitude());
            	// mLocationString is static, so this suffix is shared by every instance and by the
            	// static captureData overload.
            	mLocationString = String.format("///%s", locationInfo);
            	// Calls the four-argument overload with a null extraData; because of this action
            	// name, captureData does not append the suffix it has just set.
            	captureData("location_established", 0, locationInfo, null);
            }
            else
        	{
            	mLocationString = "///lat=nil&lng=nil";
        	}
            // The flag is set only here, after the connection completes; processOnStop and
            // getBestLocation both read it.
            mIsBoundToLocationService = true;
        }

        /**
         * Clearing the binder and the fix here means the next getBestLocation call binds again.
         */
        public void onServiceDisconnected(ComponentName cn)
        {
            mLocationServiceBinder = null;
            mBestLocation = null;
            mIsBoundToLocationService = false;
        }
    }
    
    protected static final String TAG = TalriliaRootActivity.class.getSimpleName();
    
    protected static final String SETTINGS_FILE = "talrilia.settings";
    protected static final String LOGS_SERVICE_ACTIVE = "analytics_service_active";
    protected static final String LAST_ANALYTICS_TXD_TIME = "last_txd_time";

    protected static final Class<? extends Activity> PROVIDERS_VIEW_CLASS = null;
    
    /**
     * Static and replaced in every processOnCreate, so all activities share the most recently
     * created helper; the receiver and processOnResume call init on it.
     */
    public static DBHelper sDbHelper;
    
    private LocationServiceConnection mLocationServiceConnection;
    protected Location mBestLocation;
    /**
     * Static, so a value set by one instance is read by all of them, including the static
     * captureData.
     */
    protected static String mLocationString;
    protected LocationService.LocationBinder mLocationServiceBinder;
    boolean mIsBoundToLocationService;
    protected LocationSelectorDialog mLocationSelectorDialog;
    protected ProgressDialog mProgressDialog;
    protected Dialog mDatabaseInitProgressDialog;
    protected Handler mAutoLogoutHandler;
    protected Runnable mAutoLogoutRunnable;
    
    public int mProviderCategory;
    protected FacilityType mFacilityType;
    protected long mSpecialtyDeepLink;
    
    public static final int LOCATION_DIALOG_ID = 1;
    public static final int DB_INIT_DIALOG_ID = 2;
    public static final int DB_INIT_ERROR_DIALOG_ID = 3;

    public String mSessionId;
    private boolean mCalledFromEachActivity;
    
    /**
     * Handles three broadcast actions: completion, progress and, for any other action the filter
     * admits, the error case.
     */
    protected BroadcastReceiver mDatabaseInitializationReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            String databaseName = intent.getStringExtra("DATABASE_NAME");
            if ("database_initialization_complete".equals(action))
            {
                // mDatabasesComplete is a set, so a repeated completion broadcast for the same
                // name adds nothing.
                mDatabasesComplete.add(databaseName);
                
                // The progress dialog closes only once both named databases have reported; a
                // single completion leaves the other row running.
                if (mDatabasesComplete.contains("lornetra.talrilia.db")
                 && mDatabasesComplete.contains("medical_terms.db")
                 && mDatabaseInitProgressDialog != null)
                {
                	mDatabaseInitProgressDialog.cancel();
                }
                
                // Re-initialises the shared helper once the main database is built; databaseName
                // must be non-null here or equals throws.
                if (databaseName.equals("lornetra.talrilia.db"))
                {
                	sDbHelper.init();
                }
            }
            else if ("database_initialization_update".equals(action))
            {
            	// The defaults of 0 and 100 apply when the sender omits these extras.
            	long totalCount = intent.getLongExtra("DATABASE_PROGRESS_COUNT", 0);
                long totalLength = intent.getLongExtra("DATABASE_PROGRESS_TOTAL", 100);

            	if (mDatabaseInitProgressDialog != null)
            	{
            		ProgressBar progressBar;
            		TextView progressPercent, progressCount;
            		
                	// Row 1 of the two-progress layout belongs to the main database; any other
                	// name, including the medical terms database, updates row 2.
                	if (databaseName.equals("lornetra.talrilia.db"))
                	{
                		progressBar = (ProgressBar) mDatabaseInitProgressDialog.findViewById(R.id.progress1);
                		progressPercent = (TextView) mDatabaseInitProgressDialog.findViewById(R.id.percent1);
                		progressCount = (TextView) mDatabaseInitProgressDialog.findViewById(R.id.count1);
                	}
                	else
                	{
                		progressBar = (ProgressBar) mDatabaseInitProgressDialog.findViewById(R.id.progress2);
                		progressPercent = (TextView) mDatabaseInitProgressDialog.findViewById(R.id.percent2);
                		progressCount = (TextView) mDatabaseInitProgressDialog.findViewById(R.id.count2);
                	}
                	
        	        // Example: a count of 250 out of 1000 sets the bar to 250 of 1000 and shows
        	        // "25%" and "250 / 1000". The percent uses integer division, so 999 of 1000
        	        // still shows 99%.
        	        progressBar.setMax((int) totalLength);
        	        progressBar.setProgress((int) totalCount);
        	        progressPercent.setText(String.format("%d%%", (100 * totalCount) / totalLength));
        	        progressCount.setText(String.format("%d / %d", totalCount, totalLength));
            	}
            }
            else
            {
            	// Error action: the progress dialog is closed and the error dialog is shown; that
            	// dialog's OK button finishes the activity, as set up in onCreateDialog.
            	if (mDatabaseInitProgressDialog != null)
            	{
            		mDatabaseInitProgressDialog.cancel();
            	}
            	showDialog(DB_INIT_ERROR_DIALOG_ID);
            }
        }
    };
    
    /**
     * Names of databases known to be ready. processOnCreate and the receiver fill it;
     * createDatabaseInitDialog and isDatabaseInitialisationInProgress read it.
     */
    protected Set<String> mDatabasesComplete = new HashSet<String>();
    /**
     * Static so that a later activity can kill a check task started by an earlier one if its lock
     * has outlived the one-hour threshold.
     */
    private static MedicationsUpdateCheckTask sMedicationsUpdateCheckTask;
    
    /**
     * Forwards document-service broadcasts to onInsuranceUpdated only for the insurance document
     * type; the docName extra must be present, since getStringExtra returns null when it is
     * missing.
     */
    private BroadcastReceiver mDocumentBroadcastReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            if (intent.getStringExtra("docName").equals(MyTalriliaDocument.DOCUMENT_TYPE.INSURANCE.SERVER_STRING))
            {
                onInsuranceUpdated();
            }
        }
    };
    
    /**
     * Theme for the spinner dialog built in showLoadingDialog.
     */
    protected abstract int getLoadingDialogThemeId();
    /**
     * Returns the activity class that showProviders launches for the given category, including the
     * decision-support categories 3, 4 and 105.
     */
    protected abstract Class<? extends Activity> getProviderViewClass(int providerCategory);

    protected boolean isBoundToLocationService()
    {
    	return mIsBoundToLocationService;
    }

    /**
     * Adds lng, then lat, then location. The address is added whenever it is non-empty, with or
     * without a fix; nothing is added when both are absent. Example: a fix with an empty address
     * yields only lng and lat.
     */
    private static void addProviderSearchQueryStringValues(Uri.Builder uriBuilder, Location location, String address)
    {
    	if (location != null)
    	{
    		uriBuilder.appendQueryParameter("lng", String.valueOf(location.getLongitude()));
    		uriBuilder.appendQueryParameter("lat", String.valueOf(location.getLatitude()));
    		if (!TextUtils.isEmpty(address))
    		{
    			uriBuilder.appendQueryParameter("location", address);
    		}
    	}
    	else if (!TextUtils.isEmpty(address))
    	{
    		uriBuilder.appendQueryParameter("location", address);
    	}
    }

	// LOCATION

	public static void appendProviderSearchQueryParameters(Uri.Builder uriBuilder, Location location, String address)
    {
    	// Adds lat before lng, the reverse of addProviderSearchQueryStringValues, with the same
    	// null and empty rules.
    	if (location != null)
		{
			uriBuilder.appendQueryParameter("lat", String.valueOf(location.getLatitude()));
			uriBuilder.appendQueryParameter("lng", String.valueOf(location.getLongitude()));
			if (!TextUtils.isEmpty(address))
			{
				uriBuilder.appendQueryParameter("location", address);
			}
		}
		else if (!TextUtils.isEmpty(address))
		{
			uriBuilder.appendQueryParameter("location", address);
		}
    }

    // SERVICES
    
    protected void bindToLocationService()
    {
        // A new connection object is created for each bind and stored for processOnStop to unbind.
        // BIND_AUTO_CREATE starts the service if needed, and onServiceConnected fires
        // asynchronously later.
        mLocationServiceConnection = new LocationServiceConnection();
        
        Intent service = new Intent(getCurrentActivity(), LocationService.class);
        bindService(service, mLocationServiceConnection, Activity.BIND_AUTO_CREATE);
    }

    // ANALYTICS
    
    public void captureData(String action, long itemIdentifier, String extraData)
    {
        // The value passed as extraData fills the itemType slot and extraData starts as the empty
        // string, so the logged extra is just the location suffix when one is set.
        captureData(action, itemIdentifier, extraData, "");
    }
    
    public void captureData(String action, long itemIdentifier, String itemType, String extraData)
    {
        // A session id is created lazily when none came from the intent or from saved state.
        if (mSessionId == null)
        {
            mSessionId = TalriliaHelper.getSessionId();
        }

    	// Every action except location_established gets the static location suffix appended; a
    	// null extraData is replaced by the suffix alone.
    	if (mLocationString != null && !action.equals("location_established"))
    	{
    		if (extraData != null)
    		{
    			extraData = String.format("%s%s", extraData, mLocationString);
    		}
    		else
    		{
    			extraData = mLocationString;
    		}
    	}
    	
        // Writes the event through the content resolver, then restarts the log-update alarm with a
        // 1200000 ms (20 minute) delay on every event.
        TalriliaHelper.logClickstreamEvent(getContentResolver(),
                mSessionId, action, itemIdentifier, itemType, extraData);
        
        TalriliaHelper.restartLogUpdateAlarm(getCurrentActivity(), 1200000L);
    }
    
    /**
     * Static form for callers without an instance. A null sessionId gets a fresh id that is used
     * for this event only and not stored.
     */
    public static void captureData(String sessionId, Activity activity, String action, long itemIdentifier, String itemType, String extraData)
    {
        if (sessionId == null)
        {
            sessionId = TalriliaHelper.getSessionId();
        }

    	if (mLocationString != null && !action.equals("location_established"))
    	{
    		if (extraData != null)
    		{
    			extraData = String.format("%s%s", extraData, mLocationString);
    		}
    		else
    		{
    			extraData = mLocationString;
    		}
    	}
    	
        TalriliaHelper.logClickstreamEvent(activity.getContentResolver(),
                sessionId, action, itemIdentifier, itemType, extraData);

        TalriliaHelper.restartLogUpdateAlarm(activity, 1200000L);
    }
    
    // DIALOGS
    
    protected Dialog createDatabaseInitDialog()
    {
        // The dialog cannot be closed by back or by an outside touch; the receiver's cancel()
        // calls close it.
        mDatabaseInitProgressDialog = new Dialog(getCurrentActivity());
        mDatabaseInitProgressDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        mDatabaseInitProgressDialog.setContentView(R.layout.two_progress_dialog);
        mDatabaseInitProgressDialog.setCancelable(false);
        mDatabaseInitProgressDialog.setCanceledOnTouchOutside(false);
        
        TextView label = (TextView) mDatabaseInitProgressDialog.findViewById(R.id.label1);
        label.setText(R.string.clinical_data_label);
        label = (TextView) mDatabaseInitProgressDialog.findViewById(R.id.label2);
        label.setText(R.string.medical_terms_database_label);
        
        // Rows for databases that are already ready are hidden, so when only the terms database is
        // pending the dialog shows just row 2.
        if (mDatabasesComplete.contains("lornetra.talrilia.db"))
        {
        	mDatabaseInitProgressDialog.findViewById(R.id.progress_container1).setVisibility(View.GONE);
        }

        if (mDatabasesComplete.contains("medical_terms.db"))
        {
        	mDatabaseInitProgressDialog.findViewById(R.id.progress_container2).setVisibility(View.GONE);
        }
        
        TextView title = (TextView) mDatabaseInitProgressDialog.findViewById(R.id.title);
        // An empty set means neither database was ready, which selects the initialisation message;
        // otherwise the update message is used.
        if (mDatabasesComplete.isEmpty())
        {
            title.setText(R.string.database_initialisation_message);
        }
        else
        {
            title.setText(R.string.database_update_message);
        }
        // Sends dismissal to onDismiss, which subclasses may override.
        mDatabaseInitProgressDialog.setOnDismissListener(this);

        return mDatabaseInitProgressDialog;
    }
    
    protected Dialog createLocationDialog()
    {
        // Stored in mLocationSelectorDialog so that onServiceConnected and onPrepareDialog can
        // push later fixes into it.
        mLocationSelectorDialog = new LocationSelectorDialog(getCurrentActivity());
        mLocationSelectorDialog.setLocation(mBestLocation);
        mLocationSelectorDialog.setOnVoiceClickListener(new LocationSelectorDialog.OnVoiceClickListener() {
			
			public void onVoiceClick(LocationSelectorDialog dialog)
			{
    			// Request code 1747 marks the speech result from this dialog when it returns as an
    			// activity result.
    			startVoiceRecognizer(1747);
			}
		});
        mLocationSelectorDialog.setOnSubmitClickListener(new LocationSelectorDialog.OnSubmitClickListener() {
			
			public void onSubmitClick(LocationSelectorDialog dialog, String address)
			{
				dialog.dismiss();
				// A typed address is searched with no fix and with the current mProviderCategory.
				showProviders(null, address);
			}
        	
			public void onSubmitClick(LocationSelectorDialog dialog, Location location)
			{
				dialog.dismiss();
				// A chosen fix is searched with an empty address.
				showProviders(location, "");
			}
			
			// Binds the service only if there is neither a fix nor a binding, then reads the
			// binder's fix if connected. The binder stays null until onServiceConnected runs, so
			// the call that starts the bind can return null.
			public Location getBestLocation()
			{
				if (mBestLocation == null && !mIsBoundToLocationService)
				{
					bindToLocationService();
				}
				
				if (mBestLocation == null && mLocationServiceBinder != null)
				{
					// Find Provider activity does not have an
				    // exact location yet. Invoke Location Service to get exact location.
					mBestLocation = mLocationServiceBinder.getLocation();
				}
				
				return mBestLocation;
			}
		});
        mLocationSelectorDialog.setOnDismissListener(this);

        return mLocationSelectorDialog;
    }
    
    /**
     * Creates the Location Selector Dialog and calls the given callback once a location is
     * found.
     * @param listener the listener to fire once a location is acquired
     * @return dialog the newly constructed Location Selector Dialog
     */
    public Dialog createLocationDialog(final OnLocationSetListener listener)
    {
        // Built like the no-argument form, but submits go to the caller's listener instead of
        // showProviders; the listener must be non-null.
        mLocationSelectorDialog = new LocationSelectorDialog(getCurrentActivity());
        mLocationSelectorDialog.setLocation(mBestLocation);
        mLocationSelectorDialog.setOnVoiceClickListener(new LocationSelectorDialog.OnVoiceClickListener() {
			
			public void onVoiceClick(LocationSelectorDialog dialog)
			{
    			startVoiceRecognizer(1747);
			}
		});
        mLocationSelectorDialog.setOnSubmitClickListener(new LocationSelectorDialog.OnSubmitClickListener()
        {
        	public void onSubmitClick(LocationSelectorDialog dialog, String address)
        	{
				dialog.dismiss();                				
				listener.onAddressReceived(address);
        	}
        	
        	public void onSubmitClick(LocationSelectorDialog dialog, Location location)
        	{
        	    dialog.dismiss();
        	    listener.onLocationReceived(location);
        	}
        	
        	public Location getBestLocation()
        	{
        		if (mBestLocation == null && !mIsBoundToLocationService)
				{
					bindToLocationService();
				}
				
				if (mBestLocation == null && mLocationServiceBinder != null)
				{
					// Find Provider activity does not have an
				    // exact location yet. Invoke Location Service to get exact location.
					mBestLocation = mLocationServiceBinder.getLocation();
				}
				
				return mBestLocation;
        	}
        });
        mLocationSelectorDialog.setOnDismissListener(this);

        return mLocationSelectorDialog;
    }
    
    /**
     * Example: a fix at latitude 1.5 and longitude 2.5 with address "X" yields the search URL plus
     * lng=2.5, lat=1.5, location=X and android_version set to the app version string, each value
     * percent-encoded by Uri.Builder.
     */
    public String getProviderSearchUrl(Location location, String address)
    {
        Uri.Builder uriBuilder = Uri.parse(NonDbConstants.url.PROVIDER_SEARCH_URL).buildUpon();
        addProviderSearchQueryStringValues(uriBuilder, location, address);
        uriBuilder.appendQueryParameter("android_version", TalriliaHelper.getAppVersionString(getCurrentActivity()));
        return uriBuilder.build().toString();
    }
    
    /**
     * Does nothing if the dialog was never created or is already hidden. The dialog object is kept
     * for reuse by showLoadingDialog.
     */
    public void hideLoadingDialog()
    {
    	if (mProgressDialog != null && mProgressDialog.isShowing())
    	{
    		mProgressDialog.dismiss();
    	}
    }
    
    /**
     * Any two distinct names in mDatabasesComplete end the in-progress state.
     */
    protected boolean isDatabaseInitialisationInProgress()
    {
    	// if less than two databases are complete initialisation is in progress
    	return (mDatabasesComplete.size() < 2);
    }

    /**
     * Requires both the user preference (default on) and finished database setup; the log lines
     * record which condition blocked the upload.
     */
    protected boolean isLogUploadEnabled()
    {
        boolean uploadEnabled = false;
        if (!PreferenceManager.getDefaultSharedPreferences(this).getBoolean("log_upload_enabled", true))
        {
            Log.v(TAG, "Log uploads are disabled.");
        }
        else if (isDatabaseInitialisationInProgress())
        {
			Log.v(TAG, String.format("Database initialisation is in progress; will not perform upload."));
        }
        else
        {
        	uploadEnabled = true;
        }
        
        return uploadEnabled;
    }
    
    /**
     * Should be used by all client activities to determine if an UploadLogs task should be started.
     * @return true if ANY logs suitable to be uploaded exist in the internal store and the stop
     * time passed has elapsed; otherwise false
     */
    protected synchronized boolean isLogUploadNeeded()
    {
        boolean uploadNeeded = false;        
        if (isLogUploadEnabled())
        {
            // Only the row count is needed, so a single aliased column is selected.
            Cursor pendingLogs = managedQuery(AnalyticsProvider.PENDING_LOGS_URI,
                                              new String[] {"rowid AS _id"},
                                              null, null, null);
            int count = pendingLogs.getCount();
            pendingLogs.close();
            
            if (count == 0)
            {
            }
            else
            {
                SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
                // A missing stop time defaults to 0, so the first check with pending logs passes.
                // Otherwise at least 3600000 ms (one hour) must have passed since the stored stop
                // time.
                long stopTime = settings.getLong("log_uploader_stop_time", 0);
                long now = System.currentTimeMillis();            
                uploadNeeded = (now - stopTime) >= 3600000L;
            }
        }
        
        return uploadNeeded;
    }
    
    protected synchronized boolean isMedicationsUpdateCheckNeeded()
    {
        boolean checkNeeded = false;
        if (isMedicationsUpdateEnabled())
        {
        	Date now = new Date();
        	// The stored value is in seconds, so it is multiplied by 1000 before being subtracted
        	// from the millisecond clock.
        	double lastUpdateTime = getLastMedicationsUpdate("last_medications_check");
        	double timeSinceLastUpdate = now.getTime() - (lastUpdateTime * 1000);
        	// Example: a last check at 1,000,000,000 s and a clock of 1,000,000,900,000 ms give
        	// 900,000 ms (15 minutes), which skips this branch and takes the ten-minute one. After
        	// more than an hour this branch runs instead and first clears any stuck lock. A last
        	// time of 0 always lands here.
        	if (timeSinceLastUpdate > 3600000L)
        	{
        		boolean isLocked = MedicationsUpdateCheckTask.isLocked();
                
        		Log.v(TAG, String.format("Medications update-check locktime has expired: %s exceeds %s", timeSinceLastUpdate, 3600000L));
        		
        		// A lock still held after an hour is treated as wedged: the static task is killed
        		// if known, then the lock is forced open so the new check can take it.
        		if (isLocked)
        		{
        			Log.v(TAG, String.format("Wedged check in progress; forcing unlock of %s", sMedicationsUpdateCheckTask));
        			
        			if (sMedicationsUpdateCheckTask != null)
        			{
        				sMedicationsUpdateCheckTask.kill();
        				sMedicationsUpdateCheckTask = null;
        			}
        			MedicationsUpdateCheckTask.forceUnlock();
        		}
        		checkNeeded = true;
        	}
        	// check again once the check interval has passed since the last check
        	else if (timeSinceLastUpdate > 600000.0)
        	{
        		Log.v(TAG, String.format("Medications check period has been exceeded; starting check"));
        		
        		// if there has never been an update, treat it as done 24 hours ago
        		if (lastUpdateTime == 0)
        		{
        			lastUpdateTime = now.getTime() - (24 * 60 * 60 * 1000);
        		}
        		
        		checkNeeded = true;        		
        	}
        }
        
        return checkNeeded;
    }
    
    /**
     * Same gating as isLogUploadEnabled, but on the medications preference.
     */
    protected boolean isMedicationsUpdateEnabled()
    {
        boolean updateEnabled = false;
        if (!PreferenceManager.getDefaultSharedPreferences(this).getBoolean("medications_updates_enabled", true))
        {
            Log.v(TAG, "Medications updates are disabled; I will not perform any checks");
        }
        else if (isDatabaseInitialisationInProgress())
        {
			Log.v(TAG, String.format("Database initialisation is in progress; will not perform update check"));
        }
        else
        {
        	updateEnabled = true;
        }
        
        return updateEnabled;
    }
    
    /**
     * This should be called by all Activities to determine if a medications update download
     * should be attempted.
     * @return true if medications updates are enabled and an update has been flagged as needed
     */
    protected synchronized boolean isMedicationsUpdateNeeded()
    {
        // The medications_update_needed flag defaults to false when it was never written.
        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);
        return isMedicationsUpdateEnabled() && sharedPrefs.getBoolean("medications_update_needed", false);
    }
   
    /**
     * Called by the document receiver when an insurance document arrives while the activity is
     * resumed.
     */
    protected abstract void onInsuranceUpdated();
    
    /**
     * Subclasses can return false to skip initialising the medical terms database in
     * processOnCreate; its readiness is still queried afterwards.
     */
    protected boolean isTermsDbInitOk()
    {
        return true;
    }
    
    /**
     * Hook run when the auto-logout runnable logs out the active account; empty by default.
     */
    protected void onAutoAccountLogout(TalriliaUser user) {}
    
    // LIFECYCLE
    
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Keep the software keyboard hidden when the activity starts.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        // Starts the background download-tracking request before the shared setup in
        // processOnCreate.
        trackDownload("YOUR_GREYSTRIPE_APP_ID");
        
        processOnCreate();
    }
    
    /**
     * Sends a one-time HTTP GET to an ad tracking endpoint on a new thread, with non-word
     * characters removed from the device id. Success is recorded in the gsdnld preferences so
     * later launches return early.
     */
    private void trackDownload(final String appId) {
        // The application context is captured so the thread holds no reference to the activity.
        final Context context = getApplicationContext();
        new Thread(new Runnable() {
            public void run() {
        try {
            final SharedPreferences prefs = context.getSharedPreferences("gsdnld", Context.MODE_PRIVATE);
            // The flag is written only after handleResponse returns. An error status, which
            // BasicResponseHandler turns into an exception, is only printed and leaves the flag
            // false, so the request runs again on the next launch.
            if (prefs.getBoolean("tracked", false)) return;
            
            TelephonyManager tManager = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
            final String deviceId = tManager.getDeviceId().replaceAll("\\W", "");
            final String trackString = String.format("https://ads2.greystripe.com/AdBridgeServer/track.htm?did=%s&appid=%s&action=dl", deviceId, appId);
            HttpGet get = new HttpGet(trackString);
            HttpResponse response = (new DefaultHttpClient()).execute(get);
            (new BasicResponseHandler()).handleResponse(response);
            final SharedPreferences.Editor edit = prefs.edit();
            edit.putBoolean("tracked", true);
            edit.apply();
        }
        catch (Exception e) {
            e.printStackTrace();
        }
            }
        }).start();
    }

    /**
     * Setup shared by all subclasses. The logout handler and runnable are created here and must
     * exist before processOnResume starts the timer.
     */
    protected void processOnCreate()
    {
        mAutoLogoutHandler = new Handler();
        mAutoLogoutRunnable = new Runnable()
        {            
            // Runs when the auto-logout timer fires. It logs out the current account if its login
            // session is active, then always calls TalriliaCrypto.clearKey1.
            public void run()
            {
                AppointmentSettingHelper appointmentSettingHelper = AppointmentSettingHelper.getInstance();
                appointmentSettingHelper.setContext(getCurrentActivity());
                
                TalriliaUser lastAccount = appointmentSettingHelper.getCurrentAccount();
                if (lastAccount != null && appointmentSettingHelper.isActiveLoginSession())
                {
                    appointmentSettingHelper.degradedLogoutAccount(lastAccount, new SimpleAppointmentListener() {
                        
                        // Exceptions from the logout are ignored.
                        public void onAppointmentEventException(Exception e) {}
                        
                        public void onAccountLogout(TalriliaUser user) {
                            onAutoAccountLogout(user);
                        }
                    });
                }
                
                TalriliaCrypto.clearKey1(getCurrentActivity());
            }
        };
        
        Bundle extras = getIntent().getExtras();
        // Gives the intent a Bundle, so later getExtras calls on this intent return non-null.
        if (extras == null)
        {
            extras = new Bundle();
            getIntent().putExtras(extras);
        }
        // May be null here; processOnStart or captureData fill it in later, and
        // onRestoreInstanceState can overwrite it.
        mSessionId = extras.getString("sessionId");
        
        // Replaces the static helper shared by all instances each time an activity is created.
        sDbHelper = new DBHelper(getCurrentActivity());
        sDbHelper.init();
        
        MedicalTermsDatabase mtDbHelper = new MedicalTermsDatabase(getCurrentActivity());
        if (isTermsDbInitOk()) {
            mtDbHelper.init();
        }
        
        // Databases already ready at creation are marked complete, so the init dialog hides their
        // rows and the receiver waits only for the rest.
        boolean medsDbOk = sDbHelper.isDatabaseReady();
        boolean mtDbOk = mtDbHelper.isReady();
        
        if (medsDbOk)
        {
            mDatabasesComplete.add("lornetra.talrilia.db");
        }
        
        if (mtDbOk)
        {
            mDatabasesComplete.add("medical_terms.db");
        }
    }
    
    /**
     * Builds dialogs for the legacy showDialog ids; the framework caches each result and calls
     * onPrepareDialog before every later show.
     */
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog;
        switch (id)
        {
            case LOCATION_DIALOG_ID:
                dialog = createLocationDialog();
                break;
                
            case DB_INIT_DIALOG_ID:
                dialog = createDatabaseInitDialog();
                break;
                
            case DB_INIT_ERROR_DIALOG_ID:
                AlertDialog.Builder builder = new AlertDialog.Builder(getCurrentActivity());
                builder.setTitle(R.string.error);
                builder.setMessage(R.string.dialog_error_install_error_message);
                builder.setNeutralButton(R.string.ok, new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int which)
                    {
                        // OK on the database error dialog finishes the activity.
                        getCurrentActivity().finish();
                    }
                });
                dialog = builder.create();
                break;

            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        
        return dialog;
    }
    
    /**
     * Shared dismiss listener for the location and database dialogs; empty here, so subclasses
     * override it to react.
     */
    public void onDismiss(DialogInterface dialog)
    {
    }
    
    public void onPause()
    {
        super.onPause();
    	
        processOnPause();
    }
    
    /**
     * Reverses processOnResume. Both receivers must have been registered there, or
     * unregisterReceiver throws IllegalArgumentException, so overrides of either method must stay
     * in step.
     */
    protected void processOnPause()
    {
        unregisterReceiver(mDatabaseInitializationReceiver);
        
        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);
        // The delay defaults to 1200000 ms (20 minutes). The in-process timer is stopped and an
        // alarm is started with the same delay.
        int logoutDelay = sharedPrefs.getInt("appointment_auto_logout_delay", 1200000);
        
        TalriliaHelper.stopAutoLogoutTimer(getCurrentActivity(), mAutoLogoutHandler, mAutoLogoutRunnable);
        TalriliaHelper.startAutoLogoutAlarm(getCurrentActivity(), logoutDelay);
        
        SharedPreferences.Editor editor = sharedPrefs.edit();
        // The CCE_PREFERENCES_DATA entry is removed each time the activity pauses.
        editor.remove("CCE_PREFERENCES_DATA");
        editor.apply();
        
        unregisterReceiver(mDocumentBroadcastReceiver);
        
        // Built with the same action, component and command value as the intent in
        // processOnResume, so it stops the service started there.
        Intent i = new Intent("android.intent.action.SYNC", null, this, MyTalriliaDocumentService.class);
        i.putExtra("command", 2);
        stopService(i);
    }
    
    public void onPrepareDialog(int id, Dialog dialog)
    {
        switch (id)
        {
            case LOCATION_DIALOG_ID:
                // Runs on every show of the location dialog, not just the first, so a fix that
                // arrived after creation still reaches it.
                if (mBestLocation == null && mLocationServiceBinder != null)
                {
                    // Location selector activity does not have an
                    // exact location yet. Invoke Location Service to get exact location.
                    mBestLocation = mLocationServiceBinder.getLocation();
                    mLocationSelectorDialog.setLocation(mBestLocation);
                }
                break;
            default:
                super.onPrepareDialog(id, dialog);
        }
    }
    
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
        // Restores the id saved in onSaveInstanceState, replacing any id set earlier in creation
        // or start.
        mSessionId = savedInstanceState.getString("sessionId");
    }
    
    public void onResume()
    {
    	super.onResume();
    	
        processOnResume();
    }
    
    public void processOnResume()
    {
        // Reverses processOnPause: the alarm is stopped and the in-process timer restarted with
        // the preferred delay.
        TalriliaHelper.stopAutoLogoutAlarm(getCurrentActivity());
        TalriliaHelper.restartAutoLogoutTimer(getCurrentActivity(), mAutoLogoutHandler, mAutoLogoutRunnable
                ,PreferenceManager.getDefaultSharedPreferences(this).getInt("appointment_auto_logout_delay", 1200000));
        
        IntentFilter filter = new IntentFilter();
        filter.addAction("database_initialization_update");
        filter.addAction("database_initialization_complete");
        filter.addAction("database_initialization_error");
        // The three actions match the receiver's branches; an action other than update or complete
        // falls into its error branch.
        registerReceiver(mDatabaseInitializationReceiver, filter);
        
        sDbHelper.init();
        
        // A medications check starts only when the main database is ready and
        // isMedicationsUpdateCheckNeeded passes; the last check time is read again to pass to the
        // task.
        if (sDbHelper.isDatabaseReady() && isMedicationsUpdateCheckNeeded())
        {
        	Log.v(TAG, "Starting new update check");
        	
        	startMedicationsUpdateCheck(getLastMedicationsUpdate("last_medications_check"));
        }
        
        // Paired with the unregisterReceiver call in processOnPause.
        registerReceiver(mDocumentBroadcastReceiver, new IntentFilter("DocumentServiceNewDocAction"));

        Intent i = new Intent("android.intent.action.SYNC", null, this, MyTalriliaDocumentService.class);
        i.putExtra("command", 2);
        // Starts the document service on each resume; processOnPause stops it with a matching
        // intent.
        startService(i);
    }
    
    protected void onSaveInstanceState(Bundle outState)
    {
        // Persists the session id so a recreated activity keeps the same analytics session.
        outState.putString("sessionId", mSessionId);
        super.onSaveInstanceState(outState);
    }

    protected synchronized void onStart()
    {
        super.onStart();
        
        processOnStart(true);
    }
    
    /**
     * Subclasses pass false so the first location connection can log location_established and set
     * the location suffix; onStart always passes true.
     */
    protected synchronized void processOnStart(boolean isCalledFromEachActivity)
    {
    	mCalledFromEachActivity = isCalledFromEachActivity;
        bindToLocationService();
        
        if (mSessionId == null)
        {
            mSessionId = TalriliaHelper.getSessionId();
        }
    }
    
    protected synchronized void onStop()
    {
        processOnStop();
        
    	super.onStop();
    }
    
    /**
     * Unbinds only once onServiceConnected has set the flag. Clearing the flag lets
     * getBestLocation bind again if it is asked before the next onStart.
     */
    protected synchronized void processOnStop()
    {
        if (mIsBoundToLocationService)
        {
            unbindService(mLocationServiceConnection);
            mIsBoundToLocationService = false;
        }
    }
    
    /**
     * Each touch or key event restarts the auto-logout timer with the full preferred delay, so
     * logout happens only after that long without interaction.
     */
    public void onUserInteraction()
    {
    	SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);
        int logoutDelay = sharedPrefs.getInt("appointment_auto_logout_delay", 1200000);
        TalriliaHelper.restartAutoLogoutTimer(getCurrentActivity(), mAutoLogoutHandler, mAutoLogoutRunnable, logoutDelay);
    }

    // DIALOGS
    
    protected void showErrorDialog(Exception e)
    {
         e.printStackTrace();
         
         String message = e.getLocalizedMessage();
         if (message == null)
         {
        	 message = e.getMessage();
         }
         if (message == null)
         {
        	 message = e.toString();
         }
         showErrorDialog(message);
    }
    
    public void showErrorDialog(String tag, Exception e)
    {
        e.printStackTrace();
        // Unlike the single-argument form, no fallback is applied, so the message may be null.
        showErrorDialog(tag, e.getLocalizedMessage());
    }
    
    protected void showErrorDialog(String message)
    {
        showErrorDialog(TAG, message);
    }
    
    public void showMsgDialog(String tag, String message)
    {
    	// Uses the empty_string title resource and does not finish the activity when closed.
    	showSimpleMessageDialog(R.string.empty_string, message);
    }
    
    public void showErrorDialog(String tag, String message)
    {
        showSimpleMessageDialog(R.string.error, message);
    }
    
    protected void showErrorDialogAndFinish(String tag, int errorResourceId)
    {
        showErrorDialogAndFinish(tag, getString(errorResourceId));
    }
    
    protected void showErrorDialogAndFinish(String tag, Exception e)
    {
        String message = e.getLocalizedMessage();
        if (message == null)
        {
            message = e.getMessage();
        }
        if (message == null)
        {
            message = e.toString();
        }
        showErrorDialogAndFinish(tag, message);
    }
    
    protected void showErrorDialogAndFinish(String tag, String message)
    {
        // Logs at error level, then shows a dialog that finishes the activity when it is closed.
        Log.e(tag, message);
        showSimpleMessageDialog(R.string.error, message, true);
    }
    
    public void showLoadingDialog(boolean isCancelable)
    {
    	showLoadingDialog(R.string.loading, isCancelable);
    }
    
    public void showLoadingDialog()
    {
    	showLoadingDialog(R.string.loading);
    }
    
    public void showLoadingDialog(int titleResourceId, boolean isCancelable)
    {
    	showLoadingDialog(getString(titleResourceId), isCancelable);
    }
    
    public void showLoadingDialog(int titleResourceId)
    {
    	showLoadingDialog(getString(titleResourceId));
    }
    
    public void showLoadingDialog(String title, boolean isCancelable)
    {
    	// The dialog is created once and reused. Cancelability and message are fixed by whichever
    	// overload creates it first; later calls change only the title.
    	if (mProgressDialog == null)
        {
            mProgressDialog = new ProgressDialog(getCurrentActivity(), getLoadingDialogThemeId());
            mProgressDialog.setCancelable(isCancelable);
            mProgressDialog.setMessage("Please Wait");
            mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        }
        mProgressDialog.setTitle(title);
        mProgressDialog.show();
    }
    
    public void showLoadingDialog(String title)
    {
    	if (mProgressDialog == null)
        {
            mProgressDialog = new ProgressDialog(getCurrentActivity(), getLoadingDialogThemeId());
            mProgressDialog.setMessage(getString(R.string.please_wait));
            mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        }
        mProgressDialog.setTitle(title);
        mProgressDialog.show();
    }
    
    protected void showProviders(Location location, String address)
    {
    	showProviders(location, address, mProviderCategory, 0);
    }
    
    protected void showProviders(Location location, String address, int providerCategory, long deepLink)
    {
        // Categories 3, 4 and 105 go to decision support; every other category receives the
        // provider extras directly.
        Class<? extends Activity> providerViewClass = getProviderViewClass(providerCategory);
    	Intent intent = new Intent(getCurrentActivity(), providerViewClass);
		if (providerCategory == 3 || providerCategory == 4 || providerCategory == 105)
		{
		    launchDecisionSupport(intent, location, address, providerCategory, deepLink, -1);
		}
		else
		{
		    intent.putExtra("address", address);
			intent.putExtra("location", location);
			intent.putExtra("categoryId", providerCategory);
			intent.putExtra("facilityType", mFacilityType);
			intent.putExtra("specialtyDeepLink", mSpecialtyDeepLink);
			intent.putExtra("item", deepLink);
			startActivity(intent);
			
			// Facility type and specialty deep link apply to one launch only: they are cleared
			// after it so the next search does not carry them.
			mFacilityType = null;
    		mSpecialtyDeepLink = 0;
		}
    }
    
    protected void showProviders(Location location, String address, int providerCategory, long deepLink1, long deepLink2)
    {
        // Variant with a secondary deep link; it sends neither the facility type nor the specialty
        // deep link and leaves both fields unchanged.
        Class<? extends Activity> providerViewClass = getProviderViewClass(providerCategory);
    	Intent intent = new Intent(getCurrentActivity(), providerViewClass);
		if (providerCategory == 3 || providerCategory == 4 || providerCategory == 105)
		{
		    launchDecisionSupport(intent, location, address, providerCategory, deepLink1, deepLink2);
		}
		else
		{
		    intent.putExtra("address", address);
			intent.putExtra("location", location);
			intent.putExtra("categoryId", providerCategory);
			intent.putExtra("item", deepLink1);
			intent.putExtra("extraItem", deepLink2);
			startActivity(intent);
		}
    }
    
    private void launchDecisionSupport(Intent intent, Location location, String address, int providerCategory, long deepLink1, long deepLink2)
    {
        // Maps category to decision type: 3 to 1, 4 to 3 and 105 to 4. Both showProviders
        // overloads call this only for those three categories.
        int decisionSupportType = 0;
        if (providerCategory == 3)
        {
            decisionSupportType = 1;
        }
        else if (providerCategory == 4)
        {
            decisionSupportType = 3;
        }
        else if (providerCategory == 105)
        {
            decisionSupportType = 4;
        }
        
        intent.putExtra("sessionId", mSessionId);
        intent.putExtra("address", address);
        intent.putExtra("location", location);
        // deepLink2 is -1 when this is reached from the four-argument showProviders.
        intent.putExtra("com.lornetra.talriLia.decisionSupport.conditionId", deepLink1);
        intent.putExtra("com.lornetra.talriLia.decisionSupport.conditionIdSecondary", deepLink2);
        intent.putExtra("com.lornetra.talriLia.decisionSupport.decisionType", decisionSupportType);
        
        startActivity(intent);
    }
    
    protected void showSimpleMessageDialog(int title, int messageResource)
    {
        showSimpleMessageDialog(title, getString(messageResource));
    }

    protected void showSimpleMessageDialog(int title, CharSequence message)
    {
        showSimpleMessageDialog(title, message, false);
    }
    
    protected void showSimpleMessageDialog(int title, int messageResource, boolean doFinishOnDismiss)
    {
        showSimpleMessageDialog(title, getString(messageResource), doFinishOnDismiss);
    }
    
    /**
     * With doFinishOnDismiss set, both the OK button and any other dismissal finish the activity,
     * so back and OK end the screen alike.
     */
    protected void showSimpleMessageDialog(int title, CharSequence message, final boolean doFinishOnDismiss)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(getCurrentActivity());
        builder.setTitle(title);
        builder.setMessage(message);
        builder.setPositiveButton(R.string.OK, new DialogInterface.OnClickListener()
        {
            
            public void onClick(DialogInterface dialog, int which)
            {
                if (doFinishOnDismiss)
                {
                    finish();
                }
            }
        });
        
        Dialog errorDialog = builder.create();
        
        if (doFinishOnDismiss)
        {
            errorDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                
                public void onDismiss(DialogInterface dialog)
                {
                    finish();
                }
            });
        }
        
        // Skips showing when the activity is already finishing, so no dialog is attached to a
        // closing window.
        if (!isFinishing())
        {
            errorDialog.show();
        }
    }
    
    protected void showSimpleMessageDialogAndFinish(int title, int messageResource)
    {
        showSimpleMessageDialog(title, getString(messageResource), true);
    }

    // HELPERS

    protected Activity getCurrentActivity()
    {
        // Subclasses can override this to supply a different Activity as the context for the
        // dialogs, intents and helpers used throughout this class.
        return this;
    }

    private double getLastMedicationsUpdate(String whichUpdate)
    {        	
    	// find the last medications update
        SQLiteDatabase db = sDbHelper.getReadableDatabase();
    	// Fetches only the newest row by last_updated_at; index 1 in the projection is
    	// last_updated_at.
    	Cursor cursor = db.query("medications", new String[] {"_id", "last_updated_at"},
    							 null, null, null, null, String.format("%s DESC", "last_updated_at"), "1");
    	
		double updateDate = 0;
    	// An empty medications table returns 0, which makes isMedicationsUpdateCheckNeeded take
    	// its one-hour branch.
    	if (cursor.moveToFirst() == false)
    	{
    		cursor.close();
    	}
    	else
    	{
    		int colNo = 1;
    		String dateString = cursor.getString(colNo);
    		cursor.close();
    		
    		// get the shared preferences and see if we're waiting for an update
            SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);
            // The preference for the given key takes priority, and the database timestamp is only
            // its default. Both are read as seconds; a non-numeric string makes Double.parseDouble
            // throw NumberFormatException.
            String checkOrUpdate = sharedPrefs.getString(whichUpdate, dateString);

            // when the last medications check or update happened
            updateDate = Double.parseDouble(checkOrUpdate);
    	}
    	
    	return updateDate;
    }
    
    private void startMedicationsUpdateCheck(double lastUpdateTime)
    {
    	// The task is kept in the static field so a later activity can kill it if it stays locked;
    	// on completion it goes on to the download.
    	sMedicationsUpdateCheckTask = new MedicationsUpdateCheckTask(getCurrentActivity(), new ProgressListener()
		{
            public void onProgressCancel()
            {
                Log.d(TalriliaRootActivity.TAG, "Medications update check was cancelled");
            }

            public void onProgressComplete()
            {
   		        startMedicationsUpdateDownload();
            }

            public void onPublishProgress(long currentLength, long contentLength)
            {
            }
        });
        
        // The last check time, in seconds, is the task's only argument.
        sMedicationsUpdateCheckTask.execute(lastUpdateTime);        	
    }
    
    protected synchronized void startMedicationsUpdateDownload()
    {
    	SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
    	// Reads the last update time (not the check time) and the delete and update counts from
    	// preferences, each count defaulting to 0.
    	double lastMedicationsUpdate = getLastMedicationsUpdate("last_medications_update");
    	int deletes = prefs.getInt("medications_to_delete", 0);
    	int updates = prefs.getInt("medications_to_update", 0);
    	MedicationsUpdateDownloadTask task;
    	
    	task = new MedicationsUpdateDownloadTask(getCurrentActivity());
    	// Locale.US keeps a dot as the decimal separator; for example, 1234.5 becomes "1234.500".
    	task.execute(String.format(Locale.US, "%.3f", lastMedicationsUpdate), String.valueOf(deletes), String.valueOf(updates));
    }

    protected void startVoiceRecognizer(int requestCode)
    {
        
		// Check to see if a recognition activity is present
		PackageManager pm = getPackageManager();
		// Looks for any activity that handles speech recognition; if none exists, a toast is shown
		// instead of launching.
		List<ResolveInfo> activities = pm.queryIntentActivities(
				new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH), 0);
		if (activities.size() > 0) {
			Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
			// Asks the recognizer for up to five candidate results.
			intent.putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 5);
			startActivityForResult(intent, requestCode);
		} else {
			Toast.makeText(getCurrentActivity(), R.string.we_are_not_able_to_detect_a_microphone_on_this_device,
					Toast.LENGTH_SHORT).show();
		}
    }

}
