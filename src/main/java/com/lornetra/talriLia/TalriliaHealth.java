/*
 * Runs the app's home screen. It builds a paged grid of launcher buttons and runs the first-launch
 * chain: terms, then login or signup, then insurance onboarding, then the tour prompt, then
 * release notes. Each step hands off to the next through startActivityForResult and
 * onActivityResult. On every resume it refreshes the news ticker, the badges, the cobrand logo and
 * the log upload. The launcher views live in the static mLauncherItems list. MainFragmentAdapter's
 * constructor fills that list, and each LauncherPage fragment takes a slice of it and lays it out
 * in rows with GridAdapter. Flags in the default SharedPreferences decide which onboarding step
 * runs next, so every step reads and writes them in a fixed order. Receivers registered in
 * onResume are released in onPause and onDestroy.
 */
package com.lornetra.talriLia;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.ralvanix.tpi.analytics.AnalyticsService;
import com.appboy.Appboy;
import com.elleno.asotracking.EllenoTrackingManager;
import com.dalretec.msso.smc.Manager;
import com.lornetra.talriLia.appointment.AppointmentSettingHelper;
import com.lornetra.talriLia.appointment.TalriliaUser;
import com.lornetra.talriLia.appointment.SimpleAppointmentListener;
import com.lornetra.talriLia.common.NonDbConstants;
import com.lornetra.talriLia.common.util.TalriliaHelper;
import com.lornetra.talriLia.connect.TalriliaConnectCore;
import com.lornetra.talriLia.model.NarrowNetworkCoBrandData;
import com.lornetra.talriLia.my.DocumentDatabase;
import com.lornetra.talriLia.my.MyDeviceDataItem;
import com.lornetra.talriLia.my.MyTalriliaDocumentService;
import com.lornetra.talriLia.newsAlerts.model.Article;
import com.lornetra.talriLia.newsAlerts.service.NewsAlertsManager;
import com.lornetra.talriLia.providers.enums.FacilityType;
import com.lornetra.talriLia.service.LogoManager;
import com.lornetra.talriLia.service.NarrowNetworkHelper;
import com.lornetra.talriLia.services.remote.LogSyncService;
import com.lornetra.talriLia.ui.common.LauncherItemView;
import com.lornetra.talriLia.view.avatar.Avatar;
import com.lornetra.talriLia.view.disease.DiseasesView;
import com.lornetra.talriLia.view.appboy.NewsFeedActivity;
import com.lornetra.talriLia.view.my.MyInsurance;
import com.lornetra.talriLia.view.my.MyTalrilia;
import com.lornetra.talriLia.view.news.ArticlesActivity;
import com.lornetra.talriLia.view.news.CategoriesActivity;
import com.lornetra.talriLia.view.news.ShowArticleActivity;
import com.lornetra.talriLia.view.procedure.ProceduresView;
import com.talrilia.network.NetworkSession;
import com.talrilia.auth.AuthCore;
import com.talrilia.auth.AuthDialog;
import com.viewpagerindicator.CirclePageIndicator;

import java.io.IOException;
import java.net.UnknownHostException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpException;
import org.apache.http.client.CookieStore;
import org.json.JSONException;

/**
 * Home launcher activity. It calls captureData, getSessionId, getDBHelper, getDatabaseCompleteSet,
 * setProviderCategory, launchOrUpdateMedications, isLogUploadNeeded and mProxy, none of which are
 * defined here, so they come from the base launcher activity.
 */
public class TalriliaHealth extends TalriliaBaseLauncherActivity {

	final static String TAG = TalriliaHealth.class.getSimpleName();

	/**
	 * Each value is used two ways: as the switch key passed to createLauncherItem, and as the
	 * position in mLauncherItems. The adapter constructor adds items 0 to 12 in numeric order, so
	 * list index equals constant, and the badge helpers index the list directly with these values.
	 * Adding or reordering an item must keep that match.
	 */
	private final int LAUNCHER_SYMPTOMS = 0;
	private final int LAUNCHER_DOCTORS = 1;
	private final int LAUNCHER_FACILITIES = 2;
	private final int LAUNCHER_CONDITIONS = 3;
	private final int LAUNCHER_MEDICATIONS = 4;
	private final int LAUNCHER_PROCEDURES = 5;
	private final int LAUNCHER_MY_TALRILIA = 6;
	private final int LAUNCHER_SPOTLIGHT = 7;
	private final int LAUNCHER_NEWS = 8;
	private final int LAUNCHER_HOTLINES = 9;
	private final int LAUNCHER_SURVEY = 10;
	private final int LAUNCHER_EDUCATION = 11;
	private final int LAUNCHER_ABOUT = 12;
	private final int LAUNCHER_DEBUG = 13;

	/**
	 * The list is static so the static LauncherPage fragments can read it without an activity
	 * reference. It outlives a single activity instance. Every MainFragmentAdapter construction
	 * clears it and refills it.
	 */
	private static List<LauncherItemView> mLauncherItems = new ArrayList<>();
	/**
	 * Created on every adapter build. It is appended to mLauncherItems only while the debug flag
	 * is set. The search easter-egg receiver toggles only its visibility, so a newly enabled icon
	 * joins the grid only when the adapter is rebuilt.
	 */
	LauncherItemView mDebugMenuIconView;

	TextView mNewsTicker;

	/**
	 * Kept as fields so onStop can dismiss them. The login dialog is built lazily on first use and
	 * then reused.
	 */
	private AlertDialog mRatingDialog;
	private Dialog mReleaseNotesDialog;
	private AuthDialog mLoginDialog;
	NewsAlertsManager mNewsManager;

	/**
	 * Preference keys. Together with first_launch, they are passed to the old-settings migration
	 * in onCreate before anything reads them.
	 */
	private static final String TALRILIA_VERSION = "talrilia_version";
	private static final String RATING_PROMPT = "rating_prompt";
	private static final String RATING_DONE = "rating_done";

	/**
	 * Static flag. onCreate and the easter-egg receiver reload it from the DEBUG_MENU preference.
	 * The adapter constructor reads it to decide whether the debug icon is added.
	 */
	static boolean mDebugMenuEnabled;
	
	protected MyDeviceDataItem mDeviceDataItem;  		

	/**
	 * onStart resets this to false on every start. onDestroy records the location_undetermined
	 * event only while it is false.
	 */
	private boolean mOrientationChanged = false;

	/**
	 * Active only between onResume and onPause. It reads the VALUE extra of
	 * UNIVERSAL_SEARCH_CHANGE broadcasts. The keyword debugmenu turns the debug menu on, and
	 * debugmenuoff turns it off. Each change is written with commit, which saves synchronously
	 * before the toast-driven flow continues.
	 */
	private  BroadcastReceiver mReceiverSearchTextEasterEgg = new BroadcastReceiver() {
		@Override
		public void onReceive( Context context, Intent intent ) {
			final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences( context );

			// Reloaded from prefs first, so the two checks below compare against the stored state,
			// not a value left over from another activity instance.
			mDebugMenuEnabled = prefs.getBoolean( "DEBUG_MENU", false );
			if ( !mDebugMenuEnabled && intent.getStringExtra( "VALUE" ).equals( "debugmenu" ) ) {
				Toast.makeText( context, "debugmenu enabled", Toast.LENGTH_SHORT ).show();
				prefs.edit().putBoolean( "DEBUG_MENU", true ).commit();
				mDebugMenuEnabled = true;
				mDebugMenuIconView.setVisibility( View.VISIBLE );

			}
			// The off branch also requires the flag to be set. A VALUE of debugmenuoff while the
			// menu is already off does nothing.
			if ( mDebugMenuEnabled && intent.getStringExtra( "VALUE" ).equals( "debugmenuoff" ) ) {
				Toast.makeText( context, "debugmenu disabled", Toast.LENGTH_SHORT ).show();
				prefs.edit().putBoolean( "DEBUG_MENU", false ).commit();
				mDebugMenuIconView.setVisibility( View.INVISIBLE );
			}
		}
	};

	/**
	 * Request codes that tell onActivityResult which step of the onboarding chain returned.
	 */
	private final int TERMS_REQUEST_CODE = 1000;
	private final int LOGIN_SIGNUP_REQUEST_CODE = 1001;
	private final int INSURANCE_ONBOARDING_REQUEST_CODE = 1002;
	private final int OVERVIEW_TOUR_REQUEST_CODE = 1003;

	/**
	 * Called from onCreate and again from onRestart before super, so the database helper is
	 * initialised whenever the activity comes back to the foreground after a stop.
	 */
	public void initDb() {
		getDBHelper().initDatabase();
	}

	/**
	 * Reports the static running flag owned by LogSyncService. onResume uses it to avoid starting
	 * a second upload.
	 */
	protected synchronized boolean isLogUploadServiceRunning() {
		return LogSyncService.sIsRunning;
	}

	/**
	 * A missing start time reads as -1 and is never stale. Otherwise the upload counts as stale
	 * once more than 22500 ms have passed. Example: a start at 1,000,000 checked at 1,030,000
	 * gives 30,000, which is over the limit, so the result is true.
	 */
	protected synchronized boolean isLogUploadServiceStale() {
		long startTime = PreferenceManager.getDefaultSharedPreferences( this ).getLong( "log_uploader_start_time", -1 );
		return startTime > -1 && System.currentTimeMillis() - startTime > 22500.0;
	}

	@Override
	public void onCreate( final Bundle savedInstanceState ) {
		super.onCreate( savedInstanceState );

		setContentView( R.layout.main );

		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences( this );

		// True only when the stored terms-agreement value is at least 3.42F. A missing value reads
		// as 0, which forces the terms screen.
		boolean isCurrent3dot4 = prefs.getFloat("terms_agreement_app_version", 0) >= 3.42F;
		String termsAccepted = getResources().getString( R.string.terms_accepted );

		// Both migrations run before the terms key is read further down and before checkIfRated
		// and onStart read the rating and first_launch keys.
		TalriliaHelper.migrateOldPrefs(this, getResources().getString(R.string.terms_check_file), prefs, termsAccepted);
		TalriliaHelper.migrateOldPrefs( this, "talrilia.settings", prefs, RATING_PROMPT,
				RATING_DONE, "first_launch", TALRILIA_VERSION);

		// onDestroy sets app_clean_exit to true, so this key is present only between a destroy and
		// the next create.
		SharedPreferences.Editor editor = prefs.edit();
		editor.remove("app_clean_exit");
		editor.apply();

		// Must be read before the adapter is built, because the adapter constructor uses it to
		// decide whether the debug icon joins mLauncherItems.
		mDebugMenuEnabled = prefs.getBoolean( "DEBUG_MENU", false );

		// Constructing the adapter fills mLauncherItems. The badge updates in onResume index that
		// list, so this must happen first.
		MainFragmentAdapter adapter = new MainFragmentAdapter( getSupportFragmentManager() );
		ViewPager pager = ( ViewPager ) findViewById( R.id.pager );
		pager.setAdapter( adapter );

		CirclePageIndicator indicator = ( CirclePageIndicator ) findViewById( R.id.indicator );
		indicator.setViewPager( pager );

		// Indicator sizes are given in dp-like units scaled by density. For example, at density 2
		// the radius is 6 px and the stroke is 2 px.
		final float density = getResources().getDisplayMetrics().density;
		indicator.setRadius( 3 * density );
		indicator.setPageColor( 0xFFCCCCCC );
		indicator.setFillColor( 0xFF000000 );
		indicator.setStrokeColor( 0xFF888888 );
		indicator.setStrokeWidth( 1 * density );

		// When every launcher item fits on one page, the dots are hidden, but they still keep
		// their space in the layout.
		if ( adapter.getCount() == 1 ) {
			indicator.setVisibility( View.INVISIBLE );
		}

		// The news manager and ticker view are set up here because onResume and recentArticlesPull
		// use both on every resume.
		mNewsManager = new NewsAlertsManager( this );
		mNewsTicker = ( TextView ) findViewById( R.id.news_ticker );

		initDb();

		// Dialog 2 is shown whenever the completed set does not hold exactly two entries. The same
		// check repeats after each onboarding step returns.
		if ( getDatabaseCompleteSet().size() != 2 ) {
			showDialog( 2 );
		}

		// Terms are required when they were never accepted, or when the stored agreement value is
		// below 3.42. Example: a stored 3.41F shows the terms again even if termsAccepted is true.
		boolean showTerms = !prefs.getBoolean( termsAccepted, false ) || !isCurrent3dot4;

		// The result comes back to onActivityResult under TERMS_REQUEST_CODE. Cancelling it closes
		// the home screen.
		if ( showTerms ) {
			Intent termsIntent = new Intent( this, Terms.class );

			termsIntent.putExtra( "sessionId", TalriliaHelper.getDateForLogs() );
			startActivityForResult( termsIntent, TERMS_REQUEST_CODE );

		}
		else {
			// When the login/signup screen is launched, release notes wait until the chain reaches
			// the tour result or the tour decline. Otherwise they are checked right away.
			if ( !showLoginOnboardingIfNecessary() ) {
				showReleaseNotesIfNeeded();
			}
			
			// The device is registered only on launches where the terms were already accepted.
			InAuthHelper.registerThisDeviceInDashboardNew(getApplicationContext(), getApplication());
		}

		findViewById( R.id.search_button ).setOnClickListener( new View.OnClickListener() {
			@Override
			public void onClick( View view ) {
				onSearchRequested();
			}
		} );

		if ( !showTerms ) {
			// don't show rate dialog until TOS done with present launch
			checkIfRated();
		}

		// Only launches with no logged-in member store the installation id, which then carries the
		// user id 0.
		if (AuthCore.getInstance().getMemberId() == null)
			saveInstallationId();
		
	}
	
	/**
	 * Each call opens a new DocumentDatabase and replaces mDeviceDataItem with a fresh item before
	 * inserting it.
	 */
	public void saveInstallationId() {
		DocumentDatabase mDb = new DocumentDatabase(this);
		mDeviceDataItem = new MyDeviceDataItem();

		addInstallationId(mDb);
	}
	
   /**
    * The installation id serves as both the item's device id and the insert key. A missing member
    * id is stored as the string 0. Both change callbacks are empty, so the insert's outcome does
    * not affect this screen.
    */
   private void addInstallationId(DocumentDatabase db) {
   		String installationId = TalriliaHelper.getInstallationId(this);
   		
		mDeviceDataItem.setDeviceId(installationId);
		
		String userId = AuthCore.getInstance().getMemberId();
		if (userId == null)
			userId = "0";
		
		db.insertDataItem(mDeviceDataItem, installationId, userId, new DocumentDatabase.DatabaseChangeListener() {
			
			@Override
			public void problem() {
			}
			
			@Override
			public void onChangeCompleted() {
			}
		});
	}

	/**
	 * The search menu item goes to the same onSearchRequested path as the on-screen search button.
	 * The click handler returns true to mark the click handled.
	 */
	@Override
	public boolean onCreateOptionsMenu( Menu menu ) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate( R.menu.options_menu, menu );

		menu.findItem(R.id.menu_search).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
			@Override
			public boolean onMenuItemClick(MenuItem item) {
				onSearchRequested();
				return true;
			}
		});

		return true;
	}

	@Override
	protected void onActivityResult( int requestCode, int resultCode, Intent data ) {
		super.onActivityResult( requestCode, resultCode, data );

		// A cancelled terms screen ends the activity, so the home screen is never usable without
		// agreement. Acceptance moves on to the login/signup step. If that step already ran,
		// showLoginOnboardingIfNecessary returns false and nothing more happens here.
		if ( requestCode == TERMS_REQUEST_CODE ) {
			if ( resultCode == RESULT_CANCELED ) {
				finish();
			}

			else if ( resultCode == RESULT_OK ) {
				showLoginOnboardingIfNecessary();
			}
		}

		else if ( requestCode == LOGIN_SIGNUP_REQUEST_CODE ) {
			// -5 opens the auth dialog in register mode, and -4 opens it in login mode. A
			// successful attempt in either mode continues in mAuthDialogListener with insurance
			// onboarding.
			if ( resultCode == -5 ) {
				showLoginDialog(AuthDialog.AuthDialogType.REGISTER_DEFAULT);
			}
			
			else if ( resultCode == -4 ) {
				showLoginDialog(AuthDialog.AuthDialogType.LOGIN_DEFAULT);
			}

			else if ( resultCode == RESULT_CANCELED || resultCode == -3 ) {
				if ( getDatabaseCompleteSet().size() != 2 ) {
					//not finished downloading resources
					showDialog( 2 );
				}
				
				// Only -3 goes on to the tour prompt. A plain cancel stops after the dialog-2
				// check.
				if(resultCode == -3){
					showTourPrompt();
				}
			}
		}

		else if ( requestCode == OVERVIEW_TOUR_REQUEST_CODE ) {
			// The tour is the last step before release notes, so returning from it always checks
			// them.
			if ( getDatabaseCompleteSet().size() != 2 ) {
				//not finished downloading resources
				showDialog( 2 );
			}

			//show this after the overview tour
			showReleaseNotesIfNeeded();
		}

		else if ( requestCode == INSURANCE_ONBOARDING_REQUEST_CODE ) {
			// -4 opens MyInsurance to show the data just entered. -3 falls through to the tour
			// prompt. Any other result ends the chain here.
			if ( resultCode == -4 ) {
				//show the new info that was just entered
				startActivity( new Intent( this, MyInsurance.class ) );
			}
			else if ( resultCode == -3 ) {
				//no info was entered
				showTourPrompt();
			}
		}
	}

	/**
	 * Checks if user should see the new login/onboard screen, and decides whether to launch the activity.
	 * @return true if the activity was launched
	 */

	private boolean showLoginOnboardingIfNecessary(){
		boolean showLoginSignup = false;
		final String loginSignupInvoked = getResources().getString( R.string.login_signup_invoked );
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences( this );

		// The flag is written right after the launch, so this returns true only the first time it
		// runs per install. Later calls return false without launching anything.
		showLoginSignup = ( !prefs.getBoolean( loginSignupInvoked, false ) );

		if ( showLoginSignup ) {
			Intent intent = new Intent( this, Login_Signup.class );
			intent.putExtra( "sessionId", getSessionId() );

			startActivityForResult( intent, LOGIN_SIGNUP_REQUEST_CODE );

			//only shows once
			SharedPreferences.Editor editor = prefs.edit();
			editor.putBoolean( loginSignupInvoked, true );
			editor.apply();
		}

		return showLoginSignup;
	}

	/**
	 * The AuthDialog is built on the first call with that call's dialogType and is reused
	 * afterwards. Later calls only show the existing instance again.
	 */
	protected void showLoginDialog(AuthDialog.AuthDialogType dialogType){
		if(mLoginDialog == null)
			mLoginDialog = new AuthDialog(this, mAuthDialogListener, dialogType, R.layout.auth_dialog_default, 
	    		 R.layout.auth_login, R.layout.auth_register, R.layout.auth_reset_password, android.R.style.Theme_Black);
		
		mLoginDialog.show();
	}
	
	
	/**
	 * Login and registration both finish the same way. They start insurance onboarding, then pass
	 * the session user, the network cookie store and a header map holding the X-CSRF-Token to
	 * mProxy.onAccountLogin.
	 */
	private AuthDialog.AuthDialogListener mAuthDialogListener = new AuthDialog.AuthDialogListener() {

	     @Override
	     public void onLoginAttempt(boolean successful) {
                if(successful){
                	showInsuranceOnBoarding();
                	Map<String, String> parameters = new HashMap<String, String>();
                	
	                TalriliaUser user = null;
	                CookieStore cookieStore = null;
	                
	                // The steps run in order. If parsing the session user throws, the cookie store
	                // and token are skipped. Any value not reached stays null or absent and is
	                // still passed to onAccountLogin.
	                try {
						user = TalriliaUser.fromTalriliaUserSession(AuthCore.getInstance().getSession());
						cookieStore = NetworkSession.getInstance().getCookieStore();
						parameters.put("X-CSRF-Token", AuthCore.getInstance().getToken());
					} catch (JSONException e) {
						e.printStackTrace();
					}
	                catch (ParseException e) {
						e.printStackTrace();
					}
                    mProxy.onAccountLogin(user, parameters, cookieStore);
                }
        	}

     @Override
     public void onRegisterAttempt(boolean successful) {
  		if(successful){
  			// The account_created event goes through the wrapper first. Only its completion
  			// callback logs the tracking events, starts insurance onboarding and hands the session
  			// to mProxy, so none of that happens until the wrapper calls back.
  			AppBoyCustomLogWrapper.customLogWithOptionalTestingSupport( TalriliaHealth.this, "account_created", 
  					new AppBoyCustomLogWrapper.AppBoyWrapperListener() {
				
				@Override
				public void onCustomLogWithOptionalTestingSupportCompleted() {
					Appboy.getInstance(TalriliaHealth.this).logCustomEvent("account_created");
					EllenoTrackingManager.uploadRegistration(TalriliaHealth.this, EllenoTrackingManager.RegistrationEvent.EVENT1);
					
		    		showInsuranceOnBoarding();
		    		Map<String, String> parameters = new HashMap<String, String>();
		    			
					TalriliaUser user = null;
					CookieStore cookieStore = null;
					
					try {
						user = TalriliaUser.fromTalriliaUserSession(AuthCore.getInstance().getSession());
						cookieStore = NetworkSession.getInstance().getCookieStore();
						parameters.put("X-CSRF-Token", AuthCore.getInstance().getToken());
					} catch (JSONException e) {
						e.printStackTrace();
					}
		            catch (ParseException e) {
		            	e.printStackTrace();
		            }
		                	
					mProxy.onAccountLogin(user, parameters, cookieStore);
				}
			});
		}
  		
                
     }

     // Password reset and cancel take no action, so the home screen stays as it was.
     @Override
     public void onPasswordResetAttempt(boolean successful) {
        }

     public void onCancel() {
     }
   };


	/**
	 * The result returns under INSURANCE_ONBOARDING_REQUEST_CODE, where -4 and -3 pick the next
	 * screen.
	 */
	final void showInsuranceOnBoarding() {
		startActivityForResult( new Intent( this, TalriliaInsuranceOnboarding.class ),
				INSURANCE_ONBOARDING_REQUEST_CODE );
	}

	@Override
	public void onDismiss( DialogInterface dialog ) {
		super.onDismiss( dialog );

		//if there is ever anything in here, it needs to call super
	}

	@Override
	protected synchronized void onDestroy() {
		// The capture is skipped only while mOrientationChanged is true. onStart resets it on
		// every start.
		if ( !mOrientationChanged ) {
			captureData( "location_undetermined", 0, "", null );
		}
		TalriliaHelper.closeLogSession( this, getSessionId() );
		
		// Marks a clean exit. onCreate removes the key again on the next launch.
		SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences( this ).edit();
		editor.putBoolean( "app_clean_exit", true );
		editor.apply();

		AppointmentSettingHelper appHelper = AppointmentSettingHelper.getInstance();
		appHelper.setContext(this);
		
		// Load up profile (if we got one)
		TalriliaUser talriliaUser = appHelper.getCurrentAccount();   //try from talrilia account
		// With a current account and an active login session, the account is logged out in
		// degraded mode, and the analytics user is set to that account's id and email. Exceptions
		// reported by the logout listener are ignored.
		if(talriliaUser != null  && appHelper.isActiveLoginSession()){
	        appHelper.degradedLogoutAccount(talriliaUser, new SimpleAppointmentListener(){

				@Override
				public void onAppointmentEventException( Exception e ) {
				}});
	        
	        Log.d("LAUNCH_TRACE", "appboy login stuff (on launch): " + talriliaUser.mId + ", " + talriliaUser.mEmail);
		    Appboy.getInstance(TalriliaHealth.this).changeUser("" + talriliaUser.mId);
		    Appboy.getInstance(TalriliaHealth.this).getCurrentUser().setEmail(talriliaUser.mEmail);
		}

		// Pairs with the registration near the end of onResume. super.onDestroy runs last, after
		// all of this cleanup.
		unregisterReceiver( mInboxReceiver );
		
		super.onDestroy();
	}

	@SuppressWarnings( "deprecation" )
	@Override
	protected void onRestart() {
		// The database is reinitialised before super.onRestart, so it is ready by the time onStart
		// and onResume run.
		initDb();

		super.onRestart();
	}

	@Override
	public void onPause() {
		// This intent mirrors the one started in onResume (same action, class and command 2), so
		// the document service runs only while the screen is in the foreground.
		Intent i = new Intent( Intent.ACTION_SYNC, null, this, MyTalriliaDocumentService.class );
		i.putExtra( "command", 2 );
		stopService( i );

		// Pairs with the registration in onResume, so debug-menu keywords are seen only while this
		// screen is resumed.
		unregisterReceiver( mReceiverSearchTextEasterEgg );

		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
		// The manager is told about the resume before any of this screen's own refresh work runs.
		Manager.getInstance().onResume(this);
		int UnreadMessagesCount = 0;

		Intent i = new Intent( Intent.ACTION_SYNC, null, this, MyTalriliaDocumentService.class );
		i.putExtra( "command", 2 );
		startService( i );

		final IntentFilter searchstringChangeFilter = new IntentFilter();
		searchstringChangeFilter.addAction( "UNIVERSAL_SEARCH_CHANGE" );
		this.registerReceiver( mReceiverSearchTextEasterEgg, searchstringChangeFilter );

		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);

		// When news categories changed, the stored news is cleared and the unread count is reset
		// to 0. If removeDBNews throws, the two writes are skipped and the flag stays true, so the
		// reset is tried again on the next resume.
		if(prefs.getBoolean("isCategoriesChanged", false)){

			try {
				mNewsManager.removeDBNews(TalriliaHealth.this);
				prefs.edit().putInt("unreadCount", 0).apply();
				prefs.edit().putBoolean("isCategoriesChanged", false).apply();
			} catch (Exception e) {
				e.printStackTrace();
			}


		}

		// The ticker first shows the newest stored article, or placeholder text if there is none.
		// The same article's lastUpdate then bounds the background pull.
		final Article recentArticle = mNewsManager.getRecentArticle(this);

		if (recentArticle != null){
			mNewsTicker.setText(recentArticle.getTitle());
		}else{
			mNewsTicker.setText(R.string.no_article_text);
		}

		
		recentArticlesPull(recentArticle);
		

		// The listener captures this resume's recentArticle. A null article opens the categories
		// screen instead of an article. recentArticlesPull may later replace the listener when it
		// finds newer articles.
		mNewsTicker.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				captureData("home_page", 0, "news_ticker", null);
				if (recentArticle != null){

					AnalyticsService.trackNewsTicker(TalriliaHealth.this.getApplicationContext(), Long.toString(recentArticle.getId()));
					Intent i;
					i = new Intent(TalriliaHealth.this,
							ShowArticleActivity.class);

					i.putExtra("article", recentArticle);
					i.putExtra( "from", "home" );
					startActivity(i);


				}else{
					Intent i;
					i = new Intent(TalriliaHealth.this,
							CategoriesActivity.class);
					startActivity(i);
				}
			}


		});
		
		//sets the count to view on each restore of activity
		updateNewsBadgeNumber(prefs.getInt("unreadCount", 0));


		// An upload starts only when one is needed and no upload is flagged as running.
		if ( isLogUploadNeeded() && !isLogUploadServiceRunning() ) {
			// a stale upload service (started over 22.5 seconds ago) gets its running flag reset
			// before the service is started again
			if ( isLogUploadServiceStale() ) { LogSyncService.sIsRunning = false; }
			startLogUploadService();
		}

		// Saved cobrand data goes straight to the logo fetch. Without it, the data is fetched from
		// the API, and mCobrandListener then requests the logo. Both routes end in mLogoListener.
		NarrowNetworkCoBrandData cobrand = NarrowNetworkHelper.getSavedCoBrandData(this);

		if (cobrand != null){
			LogoManager.getCobrandLogoSyncAndAsync(this,
                    mLogoListener, true, cobrand);
		}
		else {
			NarrowNetworkHelper.getCoBrandDataFromApi(this, mCobrandListener);
		}

		// Seeds the My badge from the last known count. The inbox receiver registered next keeps
		// it current while the screen is alive.
		UnreadMessagesCount = TalriliaConnectCore.getInstance().getLastKnownUnreadMessageCount();
		updateMyTalriliaBadgeNumber( UnreadMessagesCount );
		registerReceiver( mInboxReceiver, new IntentFilter( "ClinicalInboxMessageCount" ) );

		// Each handled launch extra is removed after use, so resuming again does not repeat its
		// action. The redirect extra and the provider-category extra exclude each other. The
		// rating extra is checked separately afterwards.
		if ( getIntent().getExtras() != null ) {
			if ( getIntent()
          .getExtras()
					.containsKey( "redirectToWebURL" ) ) {
				Toast.makeText( getApplicationContext(), getIntent().getExtras().getString( "redirectToWebURL" ), Toast.LENGTH_LONG ).show();
				getIntent().removeExtra( "redirectToWebURL" );
			} else if ( getIntent().getExtras().containsKey( "providerDialogCategoryAtLaunch" ) ) {
				// The provider category, plus an optional facility type and specialty deep link,
				// is set before dialog 1 opens, so the dialog can use them.
				setProviderCategory( getIntent().getExtras().getInt( "providerDialogCategoryAtLaunch" ) );
				getIntent().removeExtra( "providerDialogCategoryAtLaunch" );

				if ( getIntent().getExtras() != null && getIntent().getExtras().containsKey( "facilityCategoryAtLaunch" ) ) {
					setFacilityType ( (FacilityType) getIntent().getExtras().getSerializable( "facilityCategoryAtLaunch" ));
					getIntent().removeExtra( "facilityCategoryAtLaunch" );                
				}
				
				if ( getIntent().getExtras() != null && getIntent().getExtras().containsKey( "specialtyDeepLinkAtLaunch" ) ) {
					setSpecialtyDeepLink(getIntent().getExtras().getLong( "specialtyDeepLinkAtLaunch" ));
					getIntent().removeExtra( "specialtyDeepLinkAtLaunch" );
				}

				showDialog( 1 );
			}

			// The extra is removed only when it is true. A false value stays in the intent and is
			// checked again on each resume.
			if ( getIntent().getExtras() != null && getIntent().getExtras().containsKey( "showRateDialogAtLaunch" ) ) {
				if ( getIntent().getExtras().getBoolean( "showRateDialogAtLaunch" ) ) {
					showRateTheAppDialog();
					getIntent().removeExtra( "showRateDialogAtLaunch" );
				}
			}
		}
	}

	/**
	 * The broadcast's own contents are not read. The count is always re-read from
	 * TalriliaConnectCore, so the badge matches the core's latest value.
	 */
	private BroadcastReceiver mInboxReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive( Context context, Intent intent ) {
			int lastKnownUnreadMessageCount = 0;
			lastKnownUnreadMessageCount = TalriliaConnectCore.getInstance().getLastKnownUnreadMessageCount();

			//make sure badge is accurate
			updateMyTalriliaBadgeNumber( lastKnownUnreadMessageCount );
		}
	};

	/**
	 * Reads index 6 of the static list. That relies on the adapter having added items in constant
	 * order before any badge update.
	 */
	final void updateMyTalriliaBadgeNumber( int count ) {
		final LauncherItemView itemView =
				( LauncherItemView ) mLauncherItems.get( LAUNCHER_MY_TALRILIA );
		if ( itemView != null ) {
			itemView.setBadgeNumber( count );
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		mOrientationChanged = false;		

		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences( this );
		// A missing key counts as a first launch. Inside this branch firstLaunch is always true,
		// so the ternary always writes false, and the block runs once per install.
		boolean firstLaunch = prefs.getBoolean( "first_launch", true );
		if ( firstLaunch ) {
			SharedPreferences.Editor editor = prefs.edit();
			editor.putBoolean( "first_launch", ( firstLaunch ? false : true ) );
			editor.apply();

			captureData( "first_launch", 0, "", null );
			// The store target decides which android_market value is captured. Any other target
			// records only first_launch.
			if ( NonDbConstants.TargetHelper.getTarget() == NonDbConstants.TargetHelper.TARGET_STORE.GOOGLE.ordinal() ) {
				captureData( "android_market", 0, "", "android_market" );
			} else if ( NonDbConstants.TargetHelper.getTarget() == NonDbConstants.TargetHelper.TARGET_STORE.AMAZON.ordinal() ) {
				captureData( "android_market", 0, "", "amazon_market" );
			}
		}

    // The home-screen view is recorded on every start, not only on the first launch.
    AnalyticsService.showHomeScreen( this );
		captureData( "home_page", 0, "", null );
	}

	@Override
	protected void onStop() {
		// The rating and release-notes dialogs are dismissed on every stop. Release notes come
		// back only when showReleaseNotesIfNeeded runs again and the saved version still differs.
		if ( mRatingDialog != null ) {
			mRatingDialog.dismiss();
		}

		if ( mReleaseNotesDialog != null ) {
			mReleaseNotesDialog.dismiss();
		}
		super.onStop();
	}

	/**
	 * doInBackground fetches articles off the main thread, passing Recent and 1 with the last
	 * update of the current ticker article, or 0 when there is none. Every exception is printed,
	 * leaving the list null so nothing changes. onPostExecute runs on the UI thread and applies a
	 * non-empty result.
	 */
	private synchronized void recentArticlesPull(final Article recentArticle){
		new AsyncTask<String, Void, String>(){
			ArrayList<Article> recentPulledArticles = null;

			@Override
			protected String doInBackground(String... array) {

				try {
					String deviceId = mNewsManager.getDeviceId( TalriliaHealth.this );
					double lastUpdate = 0;
					if(recentArticle != null)
						lastUpdate = recentArticle.getLastUpdate();

					if ( deviceId != null ) {
						recentPulledArticles = mNewsManager.getArticles(getBaseContext(), deviceId, 
								"Recent", 1, lastUpdate);


					}
				} catch (HttpException e) {
					e.printStackTrace();
				} catch (UnknownHostException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}catch( Exception e ){
					e.printStackTrace();
				}

				return null;
			}
			@Override
			protected void onPostExecute(String result) {

				//update unread count and ticker
				if(recentPulledArticles != null){
					if ( recentPulledArticles.size( ) > 0 ) {

						SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences( TalriliaHealth.this );

						final Article recentArticle = recentPulledArticles.get( 0 );
						// Every returned article is added to the stored unread count. Example: a
						// stored count of 2 plus one pulled article saves 3 and puts 3 on the News
						// badge.
						int unreadCount = recentPulledArticles.size() + prefs.getInt("unreadCount", 0);
						prefs.edit().putInt("unreadCount", unreadCount).apply();
						mNewsTicker.setText( recentArticle.getTitle() );
						updateNewsBadgeNumber(unreadCount);

						// Replaces the listener set in onResume, so the ticker opens the newly
						// pulled article and not the older one.
						mNewsTicker.setOnClickListener(new View.OnClickListener(){
							@Override
							public void onClick(View v) {
								Intent i;
								i = new Intent(TalriliaHealth.this,
										ShowArticleActivity.class);

								i.putExtra("article", recentArticle);
								i.putExtra( "from", "home" );
								captureData("home_page", 0, "news_ticker", null);
								startActivity(i);
							}
						});

					}
				}
			}    
			@Override  
			protected void onPreExecute() {  
			}      
		}.execute();
	}

	/**
	 * Each list row holds colCount launcher items, so the adapter counts rows, not items. With 13
	 * items and 3 columns, getCount returns 13/3 plus one extra row for the remainder, which is 5
	 * rows.
	 */
	private static class GridAdapter extends ArrayAdapter<LauncherItemView> {
		private List<LauncherItemView> items = null;
		private int colCount = 0;

		public GridAdapter( Context context, int textViewResourceId, List<LauncherItemView> items, int colNumber ) {
			super( context, textViewResourceId, items );
			this.items = items;
			colCount = colNumber;
		}

		@Override
		public int getCount() {
			int rowsNeeded = 0;
			if ( items == null ) {
				rowsNeeded = 0;
			} else if ( ( items.size() % colCount == 1 ) && ( items.size() < colCount ) ) {
				rowsNeeded = 1;
			} else if ( items.size() % colCount == 0 ) {
				rowsNeeded = items.size() / colCount;
			} else {
				int extraRow = 0;
				if ( items.size() % colCount != 0 ) { extraRow = 1; }
				rowsNeeded = items.size() / colCount + extraRow;
			}
			return rowsNeeded;
		}

		@Override
		public LauncherItemView getItem( int position ) {
			return super.getItem( position );
		}

		/**
		 * A recycled row is emptied and refilled rather than rebuilt. New rows are horizontal and
		 * get a weight sum of 3, which is shared by children of weight 1.
		 */
		@Override
		public View getView( int position, View convertView, ViewGroup parent ) {
			//reuse/overwrite
			LinearLayout row = ( LinearLayout ) convertView;
			if ( convertView == null ) {
				row = new LinearLayout( getContext() );
				row.setOrientation( LinearLayout.HORIZONTAL );
				row.setLayoutParams( new AbsListView.LayoutParams( ViewGroup.LayoutParams.MATCH_PARENT,//width
						ViewGroup.LayoutParams.MATCH_PARENT ) );
				row.setWeightSum( 3 );
			} else {
				row.removeAllViews();
			}
			List<LauncherItemView> ll = items;
			addItemsToListRow( ll, row, position, colCount );
			return row;
		}

		/**
		 * Checks list for item to insert to row
		 *
		 * @param itemList    items to add
		 * @param row         view we are adding to
		 * @param begin       0 for first row
		 * @param numberToAdd items originally added beyond list size are dummy spacers for alignment
		 */
		private void addItemsToListRow(
				List<LauncherItemView> itemList,
				LinearLayout row,
				int begin,
				int numberToAdd
		) {
			// Row begin covers list indices begin*colCount up to numberToAdd past that. Example:
			// row 4 with 3 columns covers 12 to 14. With 13 items, index 12 is the real item and
			// 13 and 14 become invisible, unfocusable spacers that keep the columns aligned.
			for ( int k = begin * colCount; k < begin * colCount + numberToAdd; k++ ) {
				if ( k < itemList.size() ) {
					addToLayout( row, itemList.get( k ) );

				} else {
					//item doesn't exist, append blank filler
					TextView spacer = new TextView( getContext() );
					spacer.setVisibility( View.INVISIBLE );
					spacer.setFocusable( false );
					addToLayout( row, spacer );
				}
			}
		}

		/**
		 * A view can have only one parent, and addView throws if the item is still attached. The
		 * old parent is emptied first, which detaches this item along with its former siblings.
		 * Weight 1f gives every cell an equal share of the row.
		 */
		private void addToLayout( LinearLayout grid, final View item ) {
			//the item may still be attached to an old row
			if ( item.getParent() != null ) {
				( ( LinearLayout ) item.getParent() ).removeAllViews();
			}

			LinearLayout.LayoutParams params =
					new LinearLayout.LayoutParams( ViewGroup.LayoutParams.MATCH_PARENT,//width
							ViewGroup.LayoutParams.MATCH_PARENT,//height                            
							1f );
			item.setLayoutParams( params );
			grid.addView( item );
		}

	}

	/**
	 * Explicit intent to LogSyncService with the LOG_SYNC action. onResume calls this only after
	 * its running and stale checks.
	 */
	private void startLogUploadService() {
		Intent appIntent = new Intent( this, LogSyncService.class );
		appIntent.setAction( "com.lornetra.talriLia.action.LOG_SYNC" );
		startService( appIntent );
	}

	/**
	 * Fresh cobrand data from the API goes through the same logo fetch that saved data uses in
	 * onResume.
	 */
	private NarrowNetworkHelper.NarrowNetworHelperListener mCobrandListener = new NarrowNetworkHelper.NarrowNetworHelperListener() {
		@Override
		public void onNewNetworkCoBrandDataObtained(NarrowNetworkCoBrandData result) {			
			LogoManager.getCobrandLogoSyncAndAsync(TalriliaHealth.this,
                    mLogoListener, true, result);
		}
	};

	LogoManager.LogoListener mLogoListener = new LogoManager.LogoListener() {
		@Override
		public void onLogoFetched(Bitmap bm) {
			// A null bitmap falls back to the bundled main logo, so the header never keeps an
			// empty image.
			ImageView img = ( ImageView ) findViewById( R.id.logo );
			if (bm != null) {
				img.setImageBitmap(bm);
			}
			else {
				img.setImageDrawable(getResources().getDrawable(R.drawable.main_logo));
			}
		}
	};

	/**
	 * Runs only on launches where no terms screen was shown. Each call raises app_use_count by
	 * one. Example: a stored 2 becomes 3, and with no opt-out and no completed rating the dialog
	 * shows on that third counted launch.
	 */
	private void checkIfRated() {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences( this );
		boolean prompt = prefs.getBoolean( RATING_PROMPT, false );
		String message = String.format( "Rating prompt = %s", prompt );
		Log.d( TAG, message );

		long count = prefs.getLong( "app_use_count", 0 );
		long newCount = count + 1;
		SharedPreferences.Editor editor = prefs.edit();
		editor.putLong( "app_use_count", newCount );
		editor.apply();


		if ( ( !prompt ) && ( !prefs.getBoolean( RATING_DONE, false ) ) && newCount >= 3 ) {
			showRateTheAppDialog();
		}
	}

	private void showRateTheAppDialog() {
		LayoutInflater inflater;
		View layout;
		// The layout depends on the store target. Any other target returns before any analytics or
		// dialog work, so no prompt appears.
		if ( NonDbConstants.TargetHelper.getTarget() == NonDbConstants.TargetHelper.TARGET_STORE.GOOGLE.ordinal() ) {
			inflater = getLayoutInflater();
			layout = inflater.inflate( R.layout.rating_prompt_dialog, ( ViewGroup ) findViewById( R.id.rating_prompt_dialog ) );
		} else if ( NonDbConstants.TargetHelper.getTarget() == NonDbConstants.TargetHelper.TARGET_STORE.AMAZON.ordinal() ) {
			inflater = getLayoutInflater();
			layout = inflater.inflate( R.layout.rating_prompt_dialog_amazon, ( ViewGroup ) findViewById( R.id.rating_prompt_dialog_amazon ) );
		} else {
			return;
		}

    	AnalyticsService.showRatingPromptScreen( this );
		captureData( "rate_app_popup", 0, "accepted", "");

		AlertDialog.Builder builder = new AlertDialog.Builder( this );
		builder.setView( layout );

		CheckBox prompt = ( CheckBox ) layout.findViewById( R.id.rating_prompt_check );
		// Checking the box stores RATING_PROMPT as true, which stops checkIfRated from showing the
		// prompt again. Unchecking it stores false.
		prompt.setOnCheckedChangeListener( new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged( CompoundButton compoundButton, boolean check ) {
				SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences( TalriliaHealth.this );
				SharedPreferences.Editor editor = prefs.edit();
				editor.putBoolean( RATING_PROMPT, check );
				Log.d( TAG, String.format( "Saving rating prompt %s", check ) );
				editor.apply();
			}
		} );

		builder
				.setPositiveButton( R.string.ok, new DialogInterface.OnClickListener() {

					@Override
					public void onClick( DialogInterface dialog, int id ) {
						SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences( TalriliaHealth.this );
						SharedPreferences.Editor editor = prefs.edit();
						// commit writes RATING_DONE synchronously before the store page opens, so
						// the prompt never comes back even if this screen goes away.
						editor.putBoolean( RATING_DONE, true );
						editor.commit();

				    	AnalyticsService.trackRatingPromptYesClicked( getApplicationContext() );
						captureData( "rate_app_popup", 0, "accepted", "");

						Intent i;
						// Store targets other than the first one open the second listing URL.
						if ( NonDbConstants.TargetHelper.getTarget() == NonDbConstants.TargetHelper.TARGET_STORE.GOOGLE.ordinal() ) {
							i = new Intent( Intent.ACTION_VIEW, Uri.parse( "http://market.android.com/details?id=com.lornetra.talriLia" ) );
						} else {
							//amazon
							i = new Intent( Intent.ACTION_VIEW, Uri.parse( "http://www.amazon.com/gp/mas/dl/android?p=com.lornetra.talriLia" ) );
						}
						startActivity( i );
					}
				} )
				.setNegativeButton( R.string.later, new DialogInterface.OnClickListener() {
					@Override
					public void onClick( DialogInterface dialog, int id ) {
				    	AnalyticsService.trackRatingPromptNoClicked( getApplicationContext() );
						captureData( "rate_app_popup", 0, "declined", "");
					}
				} );
		mRatingDialog = builder.create();
		// Dialog buttons exist only after show creates the dialog's content, so the styling below
		// has to come after this call.
		mRatingDialog.setOnDismissListener( this );
		mRatingDialog.show();

		final int buttonColor = getResources().getColor( R.color.label_text );
		mRatingDialog.findViewById( android.R.id.button1 ).setBackgroundResource( R.drawable.normal_button_background );
		mRatingDialog.findViewById( android.R.id.button2 ).setBackgroundResource( R.drawable.normal_button_background );
		( ( Button ) mRatingDialog.findViewById( android.R.id.button1 ) ).setTextColor( buttonColor );
		( ( Button ) mRatingDialog.findViewById( android.R.id.button2 ) ).setTextColor( buttonColor );
	}

	/**
	 * Yes logs overview_tour_started through the wrapper and then launches the tour. No goes
	 * straight to the dialog-2 check and release notes. The tour's result returns under
	 * OVERVIEW_TOUR_REQUEST_CODE, which also ends in release notes.
	 */
	private void showTourPrompt() {
		Dialog dialog = new Dialog( this );
		AlertDialog.Builder builder = new AlertDialog.Builder( this );

		LayoutInflater inflater = ( LayoutInflater ) getSystemService( Context.LAYOUT_INFLATER_SERVICE );
		View layout = inflater.inflate( R.layout.tour_dialog, ( ViewGroup ) findViewById( R.id.tour_dialog ) );
		builder = new AlertDialog.Builder( this );
		builder.setView( layout );

    	AnalyticsService.showTourPromptScreen( this );

    	// The tour intent carries a label, a description array, four images and a clickstream tag.
    	// The result returns under OVERVIEW_TOUR_REQUEST_CODE.
    	final Runnable tourRunnable = new Runnable() { public void run() {
    		Intent launchTour = new Intent( TalriliaHealth.this, TourActivity.class );
    		launchTour.putExtra( "com.lornetra.talrilia.extraActivityLabel", R.string.overview_tour );
    		launchTour.putExtra( "com.lornetra.talrilia.extraTourDescriptions", R.array.string_array_tour_overview );
    		launchTour.putExtra( "com.lornetra.talrilia.extraTourImgs",
    				new int[] {
    						R.drawable.tour_overview_0,
    						R.drawable.tour_overview_1,
    						R.drawable.tour_overview_2,
    						R.drawable.tour_overview_3
    				} );
    		launchTour.putExtra( "com.lornetra.talrilia.extraTourClickstreamDetails", "overview_popup" );
    		startActivityForResult( launchTour, OVERVIEW_TOUR_REQUEST_CODE );
    	}};

		builder.setTitle( R.string.talrilia_tour )
				.setPositiveButton( R.string.yes, new DialogInterface.OnClickListener() {
					@Override
					public void onClick( DialogInterface dialog, int id ) {
						captureData( "tour_popup", 0, "accepted", "" );
				    	AnalyticsService.trackTourPromptYesClicked( getApplicationContext() );
						AppBoyCustomLogWrapper.customLogWithOptionalTestingSupport( TalriliaHealth.this, "overview_tour_started",
								new AppBoyCustomLogWrapper.AppBoyWrapperListener() {
							@Override
							public void onCustomLogWithOptionalTestingSupportCompleted() {
								Appboy.getInstance(TalriliaHealth.this).logCustomEvent( "overview_tour_started" );
				    			// runOnUiThread puts the activity launch on the main thread,
				    			// whatever thread the wrapper callback runs on.
				    			runOnUiThread( tourRunnable );
							}
						});
					}
				} )
				.setNegativeButton( R.string.no_thanks, new DialogInterface.OnClickListener() {
					@Override
					public void onClick( DialogInterface dialog, int id ) {
						captureData( "tour_popup", 0, "declined", "");
				    	AnalyticsService.trackTourPromptNoClicked( getApplicationContext() );
						if ( getDatabaseCompleteSet().size() != 2 ) {
							//not finished downloading resources
							showDialog( 2 );
						}

						showReleaseNotesIfNeeded();
					}
				} );

		AlertDialog tour = builder.create();
		tour.show();
	}

	/**
	 * Compares the saved version string with the current app version and shows the dialog when
	 * they differ. Returns true only when the dialog was shown. The version is saved only when OK
	 * is pressed. Any other dismissal, including the one in onStop, leaves the notes due for the
	 * next call.
	 */
	final boolean showReleaseNotesIfNeeded() {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences( this );
		String savedVersion = prefs.getString( TALRILIA_VERSION, "" );
		final String appversion = TalriliaHelper.getAppVersionString( this );

		boolean notesDisplayed = false;
		if ( !savedVersion.equals( appversion ) ) {
			//version either changed or never existed (new install), display release notes
			mReleaseNotesDialog = new Dialog( this );

			LayoutInflater inflater = ( LayoutInflater ) getSystemService( Context.LAYOUT_INFLATER_SERVICE );
			View layout = inflater.inflate( R.layout.release_notes_dialog, ( ViewGroup ) findViewById( R.id.release_notes_dialog ) );

			AlertDialog.Builder builder = new AlertDialog.Builder( this );
			builder.setView( layout );

			//text changes according to current version
			TextView description = ( TextView ) layout.findViewById( R.id.rnd_version );
			description.setText( TalriliaHelper.getAppVersionString( this ) );

			builder.setTitle( R.string.release_notes )
					.setPositiveButton( R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick( DialogInterface dialog, int id ) {
							SharedPreferences.Editor editor = prefs.edit();
							editor.putString( TALRILIA_VERSION, appversion );
							editor.apply();
						}
					} );

			notesDisplayed = true;
			mReleaseNotesDialog = builder.create();
			mReleaseNotesDialog.setOnDismissListener( this );
			mReleaseNotesDialog.show();

			final int buttonColor = getResources().getColor( R.color.label_text );
			mReleaseNotesDialog.findViewById( android.R.id.button1 ).setBackgroundResource( R.drawable.normal_button_background );
			( ( Button ) mReleaseNotesDialog.findViewById( android.R.id.button1 ) ).setTextColor( buttonColor );
		}
		return notesDisplayed;
	}

	/**
	 * Same lookup as the My badge, but at index 8. The unread count from prefs or a recent pull is
	 * written onto the News item.
	 */
	final void updateNewsBadgeNumber( int count ) {
		final LauncherItemView itemView =
				( LauncherItemView ) mLauncherItems.get( LAUNCHER_NEWS );
		if ( itemView != null ) {
			itemView.setBadgeNumber( count );
		}
	}

	final void goToAppboyNews() {
		startActivity( new Intent( this, NewsFeedActivity.class ) );
	}

	/**
	 * This callback type and its static holder are set and read only through the two accessors
	 * below. Being static, the listener is shared by all activity instances.
	 */
	private interface sendObjectCallback{
		public void onSendComplete(Map<String, Object> responseObject);
	}
	private static sendObjectCallback listener;

	private sendObjectCallback getCompleteListener() {
		return listener;
	}

	private void setCompleteListener( sendObjectCallback mListener) {
		listener = mListener;
	}


	/**
	 * Same static-holder pattern as sendObjectCallback, for a callback that receives a URL string.
	 */
	private interface initCallback{
		public void onInitComplete(String url);
	}
	private static initCallback listenerInit;

	private initCallback getCompleteInitListener() {
		return listenerInit;
	}

	private void setCompleteInitListener( initCallback mListener) {
		listenerInit = mListener;
	}
	
	/**
	 * Rebuilds the static launcher list, then sizes the pages from the screen height. The initial
	 * itemsPerPage of 9 is always replaced at the end of the constructor.
	 */
	class MainFragmentAdapter extends FragmentPagerAdapter {
		private int itemsPerPage = 9;
		private int columns = 3;

		public MainFragmentAdapter( FragmentManager fm ) {
			super( fm );

			mLauncherItems.clear();
			// x runs from 0 to 12 and every case adds once, so list positions match the LAUNCHER
			// constants. The debug item, when enabled, is appended after them at index 13.
			for ( int x = 0; x < 13; x++ ) {
				LauncherItemView item;
				switch ( x ) {
					case LAUNCHER_ABOUT:
						item = createLauncherItem( x, R.string.help_label, R.drawable.ic_main_about );
						mLauncherItems.add( item );
						break;
					case LAUNCHER_CONDITIONS:
						item = createLauncherItem( x, R.string.diseases_label, R.drawable.ic_main_diseases );
						mLauncherItems.add( item );
						break;
					case LAUNCHER_DOCTORS:
						item = createLauncherItem( x, R.string.doctors_label, R.drawable.ic_main_physicians );
						mLauncherItems.add( item );
						break;
					case LAUNCHER_EDUCATION:
						item = createLauncherItem( x, R.string.literacy_label, R.drawable.ic_main_lit );
						mLauncherItems.add( item );
						break;
					case LAUNCHER_FACILITIES:
						item = createLauncherItem( x, R.string.facilities_label, R.drawable.ic_main_providers );
						mLauncherItems.add( item );
						break;
					case LAUNCHER_HOTLINES:
						item = createLauncherItem( x, R.string.hotlines_label, R.drawable.ic_main_hotlines );
						mLauncherItems.add( item );
						break;
					case LAUNCHER_MEDICATIONS:
						item = createLauncherItem( x, R.string.drugs_label, R.drawable.ic_main_medications );
						mLauncherItems.add( item );
						break;
					case LAUNCHER_SYMPTOMS:
						item = createLauncherItem( x, R.string.symptoms_label, R.drawable.ic_main_symptoms );
						mLauncherItems.add( item );
						break;
					case LAUNCHER_MY_TALRILIA:
						item = createLauncherItem( x, R.string.myitriage_label, R.drawable.ic_main_myitriage );
						mLauncherItems.add( item );
						break;
					case LAUNCHER_PROCEDURES:
						item = createLauncherItem( x, R.string.procedures_label, R.drawable.ic_main_procedures );
						mLauncherItems.add( item );
						break;
					case LAUNCHER_NEWS:
						item = createLauncherItem( x, R.string.news_alerts_label, R.drawable.news_alerts );
						mLauncherItems.add( item );
						break;
					case LAUNCHER_SURVEY:
						item = createLauncherItem( x, R.string.feedback_label, R.drawable.ic_main_feedback );
						mLauncherItems.add( item );
						break;
					case LAUNCHER_SPOTLIGHT:
						item = createLauncherItem( x, R.string.appboy_news_feed_label, R.drawable.spotlight );
						mLauncherItems.add( item );
						break;
				}
			}

			mDebugMenuIconView = createLauncherItem( LAUNCHER_DEBUG, R.string.debug_menu_label, R.drawable.ic_main_diseases );
			mDebugMenuIconView.setContentDescription("Debug Menu");
			if ( mDebugMenuEnabled ) {
				Log.d( "LAUNCH_TRACE", "adding debug icon" );
				mLauncherItems.add( mDebugMenuIconView );
				mDebugMenuIconView.setVisibility( View.VISIBLE );
			} else {
				Log.d( "LAUNCH_TRACE", "skipping debug icon" );
				mDebugMenuIconView.setVisibility( View.INVISIBLE );
			}

			itemsPerPage = getNumbeOfItemsPerPage();

		}

		/**
		 * Reserves 75 dp for the page indicator and 96 dp for the search button, then fits whole
		 * 110 dp rows into the rest. Example: density 2 and 1920 px height gives (1920 - 342) /
		 * 220 = 7 rows, or 21 items.
		 */
		private int getNumbeOfItemsPerPage() {
			DisplayMetrics metrics = new DisplayMetrics();
			getWindowManager().getDefaultDisplay().getMetrics( metrics );
			float scale = metrics.density;
			int rowHeightAdjustmentSpace =
					convertToPixeles( 75, scale )//page indicator
							+ convertToPixeles( 96, scale );//search button
			int rowHeightInPixeles = convertToPixeles( 110, scale );

			int maxAmountOfRowsOnScreen =
					( metrics.heightPixels - rowHeightAdjustmentSpace ) / rowHeightInPixeles;

			return columns * maxAmountOfRowsOnScreen;
		}

		/**
		 * Rounds half up. Example: 75 dp at scale 1.5 gives 112.5 + 0.5, which truncates to 113
		 * px.
		 */
		private int convertToPixeles( int amount, float scale ) {
			return ( int ) ( amount * scale + 0.5f );
		}

		/**
		 * Wires the click action for the given position and then applies the shared label, icon
		 * and style. Positions without a case return null before any styling. Most actions record
		 * a home_page capture before starting their screen.
		 */
		public LauncherItemView createLauncherItem( int position, int label, int icon ) {
			LauncherItemView lv = null;
			LauncherItemView view = new LauncherItemView( TalriliaHealth.this );
			final Button button = view.getButton();

			switch ( position ) {
				case LAUNCHER_CONDITIONS:
					button.setOnClickListener( new View.OnClickListener() {
						@Override
						public void onClick( View v ) {
							captureData( "home_page", 0, "goto_diseases", "");
							final Intent i = new Intent( TalriliaHealth.this, DiseasesView.class );
							i.putExtra( "sessionId", getSessionId() );
							i.putExtra( "button", 4 );
							startActivity( i );
						}
					} );
					break;
				case LAUNCHER_DOCTORS:
					button.setOnClickListener( new View.OnClickListener() {
						@Override
						public void onClick( View v ) {
							captureData( "home_page", 0, "goto_find_a_physician", "");
							// Doctors and facilities share dialog 1 and differ only in provider
							// category, 1 or 2.
							setProviderCategory( 1 );
              AnalyticsService.showChooseLocationScreen( getApplicationContext() );
							showDialog( 1 );
						}
					} );
					break;
				case LAUNCHER_FACILITIES:
					button.setOnClickListener( new View.OnClickListener() {
						@Override
						public void onClick( View v ) {
							captureData( "home_page", 0, "goto_find_a_provider", "");
							setProviderCategory( 2 );
              AnalyticsService.showChooseLocationScreen( getApplicationContext() );
							showDialog( 1 );
						}
					} );
					break;
				case LAUNCHER_HOTLINES:
					button.setOnClickListener( new View.OnClickListener() {
						@Override
						public void onClick( View v ) {
							captureData( "home_page", 0, "911", null );
							Intent i = new Intent( TalriliaHealth.this, Emergency.class );
							i.putExtra( "sessionId", getSessionId() );
							startActivity( i );
						}
					} );
					break;
				case LAUNCHER_MEDICATIONS:
					button.setOnClickListener( new View.OnClickListener() {
						@Override
						public void onClick( View v ) {
							captureData( "home_page", 0, "goto_medications", "");
							launchOrUpdateMedications(null);
						}
					} );
					break;
				case LAUNCHER_PROCEDURES:
					button.setOnClickListener( new View.OnClickListener() {
						@Override
						public void onClick( View v ) {
							captureData( "home_page", 0, "goto_procedures", "");
							Intent i = new Intent( TalriliaHealth.this, ProceduresView.class );
							i.putExtra( "sessionId", getSessionId() );
							i.putExtra( "button", 5 );
							startActivity( i );
						}
					} );
					break;
				case LAUNCHER_EDUCATION:
					button.setOnClickListener( new View.OnClickListener() {
						@Override
						public void onClick( View v ) {
							captureData( "home_page", 0, "health_literacy", "");
							Uri uri = Uri.parse( "http://www.literacy-portal.example" );
							Intent browser = new Intent( Intent.ACTION_VIEW, uri );
							startActivity( browser );
						}
					} );
					break;
				case LAUNCHER_SURVEY:
					button.setOnClickListener( new View.OnClickListener() {
						@Override
						public void onClick( View v ) {
							captureData( "home_page", 0, "feedback", "");
              AnalyticsService.showAboutSendFeedbackScreen( getApplicationContext() );
							Intent i = new Intent( TalriliaHealth.this, WebViewSimple.class );
							i.putExtra( "url", "http://tiny.cc/6ua8fw" );
							i.putExtra( "sessionId", getSessionId() );
							startActivity( i );
						}
					} );
					break;
				case LAUNCHER_SYMPTOMS:
					button.setOnClickListener( new View.OnClickListener() {
						@Override
						public void onClick( View v ) {
							captureData( "home_page", 0, "goto_symptoms", "" );
							Intent i = new Intent( TalriliaHealth.this, Avatar.class );
							i.putExtra( "sessionId", getSessionId() );
							startActivity( i );
						}
					} );
					break;
				case LAUNCHER_ABOUT:
					button.setOnClickListener( new View.OnClickListener() {
						@Override
						public void onClick( View v ) {
							captureData( "home_page", 0, "about_and_help", "");
							Intent i = new Intent( TalriliaHealth.this, AboutAndHelp.class );
							i.putExtra( "sessionId", getSessionId() );
							startActivity( i );
						}
					} );
					break;
				case LAUNCHER_MY_TALRILIA:
					button.setOnClickListener( new View.OnClickListener() {
						@Override
						public void onClick( View v ) {
							captureData( "home_page", 0, "my_talrilia", "" );
							Intent i = new Intent( TalriliaHealth.this, MyTalrilia.class );
							i.putExtra( "sessionId", getSessionId() );
							startActivity( i );
						}
					} );
					break;
				case LAUNCHER_SPOTLIGHT:
					button.setOnClickListener( new View.OnClickListener() {
						@Override
						public void onClick( View v ) {
							captureData( "home_page", 0, "spotlight", "" );
							goToAppboyNews();
						}
					} );
					break;
				case LAUNCHER_NEWS:
					button.setOnClickListener( new View.OnClickListener() {
						@Override
						public void onClick( View v ) {
							captureData( "home_page", 0, "news", null );
							Intent i = new Intent( TalriliaHealth.this, ArticlesActivity.class );
							i.putExtra( "sessionId", getSessionId() );
							startActivity( i );
						}
					} );
					break;
				case LAUNCHER_DEBUG:
					button.setOnClickListener( new View.OnClickListener() {
						@Override
						public void onClick( View v ) {
							Intent i = new Intent( TalriliaHealth.this, DebugMenuActivity.class );
							startActivity( i );
						}
					} );
					break;
				default:
					return lv;
			}

			// 6 dp converted to pixels for the current display, used as equal padding on all four
			// sides.
			int padding = ( int ) TypedValue.applyDimension( TypedValue.COMPLEX_UNIT_DIP, 6, getResources().getDisplayMetrics() );

			button.setText( label );
			button.setCompoundDrawablesWithIntrinsicBounds(
					null,   // left
					getResources().getDrawable( icon ), // top
					null, // right
					null ); // bottom
			button.setBackgroundDrawable( getResources().getDrawable( android.R.drawable.list_selector_background ) );
			button.setTextSize( 14 );
			button.setPadding( padding, padding, padding, padding );
			button.setTextColor( getResources().getColor( R.color.home_screen_label_text ) );

			return view;
		}

		@Override
		public Fragment getItem( int position ) {
			// Returns page bounds, with the second argument used as an end index. Example: 9 per
			// page and 13 items gives 0 to 9 for page 0. Page 1 gives 9 to 13, because 9 + 9 would
			// pass the list size.
			int start = position * itemsPerPage;
			int amount = itemsPerPage;
			if ( mLauncherItems.size() <= ( start + amount ) ) { amount = mLauncherItems.size(); }
			else { amount = start + amount; }
			LauncherPage page = LauncherPage
					.newInstance( start, amount, columns );
			return page;
		}

		@Override
		public int getCount() {
			// Whole pages, plus one for a remainder, and at least one page. Example: 13 items at 9
			// per page gives 1 + 1 = 2 pages. At 21 per page, 0 is raised to 1 page.
			int pages = mLauncherItems.size() / itemsPerPage;

			if ( pages < 1 ) {pages = 1; }
			else if ( mLauncherItems.size() % itemsPerPage != 0 ) { pages++; }

			return pages;
		}

	}

	/**
	 * The range and column count travel in the fragment's arguments Bundle rather than in fields.
	 * The items themselves are read from the static mLauncherItems list, so that list must already
	 * be filled when a page's view is created.
	 */
	public static class LauncherPage extends Fragment {

		public static LauncherPage newInstance( int startIndex, int endIndex, int colCount ) {
			LauncherPage lp = new LauncherPage();

			Bundle args = new Bundle();
			args.putInt( "startIndex", startIndex );
			args.putInt( "endIndex", endIndex );
			args.putInt( "colCount", colCount );

			lp.setArguments( args );
			return lp;
		}

		@Override
		public View onCreateView( LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState ) {
			View view = inflater.inflate( R.layout.launcher_grid_view, null );

			ListView list = ( ListView ) view.findViewById( R.id.main_container );
			// subList returns a view backed by the static list, so the adapter sees exactly the
			// items between startIndex and endIndex as they are when the grid is drawn.
			GridAdapter adp =
					new GridAdapter( getActivity(), android.R.layout.simple_list_item_1,
							mLauncherItems.subList( getArguments().getInt( "startIndex" ), getArguments().getInt( "endIndex" ) ),
							getArguments().getInt( "colCount" ) );
			list.setAdapter( adp );

			return view;
		}

	}
}
