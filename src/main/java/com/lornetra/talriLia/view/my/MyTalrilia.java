/*
 * Runs the "My talriLia" hub screen, which sends each tapped row to its section activity and logs
 * a clickstream event for each tap. A deep-link mode read in onCreate is handled once, either
 * after onResume confirms a login session or after onAccountLogin. The insurance row takes an
 * asynchronous path: it reads the saved insurance item, may ask for password verification, then
 * calls startTheRightActivity. Three broadcast receivers keep the clinical inbox badge and Connect
 * row current; they are registered inside the analytics callback started in onResume and
 * unregistered in onPause.
 */
package com.lornetra.talriLia.view.my;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.appboy.Appboy;
import com.ralvanix.tpi.analytics.AnalyticsService;
import com.lornetra.talriLia.AppBoyCustomLogWrapper;
import com.lornetra.talriLia.DeepLinkLandingPage;
import com.lornetra.talriLia.TalriliaBaseActivity;
import com.lornetra.talriLia.TalriliaHealth;
import com.lornetra.talriLia.R;
import com.lornetra.talriLia.TourActivity;
import com.lornetra.talriLia.appointment.TalriliaUser;
import com.lornetra.talriLia.connect.TalriliaConnectCore;
import com.lornetra.talriLia.model.NarrowNetworkCoBrandData;
import com.lornetra.talriLia.my.DocumentDatabase;
import com.lornetra.talriLia.my.InsuranceDataItem;
import com.lornetra.talriLia.my.TalriliaCrypto;
import com.lornetra.talriLia.my.MyTalriliaCore;
import com.lornetra.talriLia.my.MyTalriliaDataItem;
import com.lornetra.talriLia.my.MyTalriliaDocument;
import com.lornetra.talriLia.my.MyTalriliaDocumentService;
import com.lornetra.talriLia.my.ProfileDataItem;
import com.lornetra.talriLia.service.NarrowNetworkHelper;
import com.lornetra.talriLia.ui.common.BadgeView;
import com.lornetra.talriLia.view.inbox.ClinicalInboxMessages;
import com.talrilia.auth.AuthCore;

import java.text.MessageFormat;
import java.util.List;
import java.util.Map;

import org.apache.http.client.CookieStore;

/**
 * The "My talriLia" hub lists the user's saved items and opens each section. It also handles deep
 * links into those sections and keeps the clinical inbox badge and Connect visibility current.
 */
public class MyTalrilia extends TalriliaBaseActivity implements View.OnClickListener {
	/**
	 * Pending deep-link target taken from the "MY_TALRILIA_MODE" extra; non-null means a section
	 * still has to be opened, and processDeepLink resets it to null after handling it.
	 */
	private DeepLinkLandingPage.MY_TALRILIA_MODE mDeepLinkMode;
	/**
	 * Created in onCreate on the main thread so background work can post UI updates back to it.
	 */
	Handler mHandler;
	/**
	 * Set to true when the first saved insurance item passes isAetnaCarrier, and passed on to
	 * MyAetnaActivity; nothing shown here sets it back to false.
	 */
	boolean mIsAetnaCarrier; 
	/**
	 * True when the first saved insurance item has a non-empty account link id;
	 * startTheRightActivity requires it before choosing MyAetnaActivity.
	 */
	boolean mIisNavigatorAccountLinked;
	VerifyPasswordDialog mVerifyPasswordDialog;
	/**
	 * Callbacks from the password dialog shown before the insurance section opens; cancelling
	 * closes the whole hub, not just the dialog.
	 */
	private VerifyPasswordDialog.VerifyPasswordDialogListener mVerifyPasswordDialogListener = new VerifyPasswordDialog.VerifyPasswordDialogListener() {	
		@Override
		public void onUserNotLoggedIn() {
			// isActiveLoginSessionLow returning true is treated as logged in (the options menu
			// shows Logout in that case), so the login prompt appears only when no session is
			// active.
			if(!mAppointmentHelper.isActiveLoginSessionLow()) {
				showLoginPrompt();
			}
		}
		@Override
		public void onPasswordVerified() {
			MyTalrilia.this.captureData("my_talrilia", 0, "verify_password", "verify=success");
			mVerifyPasswordDialog.dismiss();
			startTheRightActivity();
		}
		@Override
		public void onCancelClicked() {
			mVerifyPasswordDialog.dismiss();
			finish();
		}
	};
	/**
	 * If the hub was reached by a deep link, the home activity is started before this one
	 * finishes; otherwise cancelling login only finishes the hub.
	 */
	@Override 
	protected void onLoginDialogCanceled() {
		if(mDeepLinkMode != null) {
			startActivity(new Intent(this, TalriliaHealth.class));
		}
		finish();
	}
	final void showPasswordVerifyDialog() {
		mVerifyPasswordDialog = new VerifyPasswordDialog(this, mVerifyPasswordDialogListener);
		mVerifyPasswordDialog.show();
	}
	/**
	 * Uses the flag last cached by TalriliaConnectCore, so it makes no network call; GONE also
	 * removes the row's space from the layout.
	 */
	final void showHideConnect() {
		boolean showConnect = TalriliaConnectCore.getInstance().getLastKnownEnabled();
		View connect = findViewById(R.id.clinical_inbox);
		connect.setVisibility(showConnect ? View.VISIBLE : View.GONE);
	}
	
	/**
	 * Handles "DocumentServiceNewDocAction"; a new insurance document can change the carrier, so
	 * Connect availability is rechecked, while profile and any other document names are ignored.
	 */
	BroadcastReceiver mDocumentServiceReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			Bundle bundle = intent.getExtras();
			if(bundle.getString("docName").equals(MyTalriliaDocument.DOCUMENT_TYPE.PROFILE.SERVER_STRING)) {
				// profile documents need no action here
			}
			else if(bundle.getString("docName").equals(MyTalriliaDocument.DOCUMENT_TYPE.INSURANCE.SERVER_STRING)) {
				refreshConnectEnabled();
			}
		}
	};

	/**
	 * Handles "ClinicalInboxEnabledChanged" by re-reading the cached Connect flag.
	 */
	BroadcastReceiver mConnectEnabledReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			showHideConnect();
		}
	};
	
	/**
	 * Handles "ClinicalInboxMessageCount"; the count comes from TalriliaConnectCore's cache, not
	 * from the broadcast's extras.
	 */
	BroadcastReceiver mInboxReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			int count = TalriliaConnectCore.getInstance().getLastKnownUnreadMessageCount();
			updateClinicalInboxBadgeNumber(count);
		}
	};
	
	/**
	 * Balances the three registerReceiver calls made in onResume's analytics callback.
	 */
	@Override
	public void onPause() {
		super.onPause();
		this.unregisterReceiver(mDocumentServiceReceiver);
		this.unregisterReceiver(mConnectEnabledReceiver);
		this.unregisterReceiver(mInboxReceiver);
	}
	
	/**
	 * Unread-count badge drawn over clinical_inbox_icon_holder; built and styled in onCreate.
	 */
	private BadgeView mBadgeView;
	
	/**
	 * Averages the percent complete of every saved profile over the non-empty profile ids.
	 * Example: ids {"a", "", "b"} at 80 and 60 give numEmpty 1, div 2, total 140 / 2 = 70, shown
	 * as "My Profile (70% Complete)". A non-empty id with no saved item adds 0 but still counts in
	 * the divisor.
	 */
	private void calculatePercentCompleteProfile() {
		new AsyncTask<Void, Void, Void>() {
			@Override
			protected Void doInBackground(Void... params) {
				DocumentDatabase dd = new DocumentDatabase(MyTalrilia.this);
				double total = 0.0;
				String ids[] = MyTalriliaCore.getInstance().getAllProfileIds();
				int numEmpty = 0;
				for(String id : ids) {
					if(TextUtils.isEmpty(id)) {
						++numEmpty;
					}
					else {
						// The synchronous read is acceptable here only because doInBackground runs
						// off the main thread.
						MyTalriliaDataItem mydi = dd.getSavedDataItemByKeySync(id, MyTalriliaDocument.DOCUMENT_TYPE.PROFILE, "my-profile");
						if(mydi != null) {
							total += ((ProfileDataItem)mydi).getPercentComplete();
						}
					}
				}
				
				// If every id is empty (or there are none), div is 0 and the result is forced to 0
				// rather than dividing by zero.
				int div = ids.length - numEmpty;
				if(div > 0) {
					total = total / div;
				}
				else {
					total = 0;
				}
				
				// The "#" pattern prints the average with no decimal places.
				final String percStr = MessageFormat.format("{0,number,#}", total) + "%";
				TextView tv = (TextView)findViewById(R.id.my_profile);
				final String tx = "My Profile (" + percStr + " Complete)" ;
				final TextView  textView = tv;
				// The TextView may only be changed on the main thread, so the text is posted
				// through mHandler.
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						textView.setText(tx);
					}
				});
				return null;
			}
		}.execute();
	}
	/**
	 * Opens MyAetnaActivity only when the saved co-brand data exists, reports member services, and
	 * a navigator account is linked; every other case opens MyInsurance. Both carry the session
	 * id.
	 */
	final void startTheRightActivity() {
		Intent intent;
		NarrowNetworkCoBrandData data = NarrowNetworkHelper.getSavedCoBrandData(MyTalrilia.this);
		if( (data != null) && (data.isMemberServices()) && mIisNavigatorAccountLinked) {
			intent = new Intent(MyTalrilia.this, MyAetnaActivity.class);
			intent.putExtra("is_aetna_carrier", mIsAetnaCarrier);
		} else {
			intent = new Intent(MyTalrilia.this, MyInsurance.class);
		}
		intent.putExtra("sessionId", mSessionId);
		startActivity(intent);		
	}
	/**
	 * Most rows just set i and fall through to the shared launch at the end. The tour is launched
	 * only after its custom event is logged, and the insurance row starts its own activity
	 * asynchronously, leaving i null.
	 */
	@Override
	public void onClick(View view) {
		Intent i = null;
		boolean tour = false;
		switch (view.getId()) {
			case R.id.my_talrilia_tour:	{
				captureData("my_talrilia", 0, "tour", null);
				i = new Intent(this, TourActivity.class);
				i.putExtra("com.lornetra.talrilia.extraActivityLabel", R.string.my_talrilia_tour);
				i.putExtra("com.lornetra.talrilia.extraTourDescriptions", R.array.string_array_tour_my_talrilia);
				i.putExtra("com.lornetra.talrilia.extraTourImgs", new int[] {
								R.drawable.tour_my_talrilia_0,
								R.drawable.tour_my_talrilia_1,
								R.drawable.tour_my_talrilia_2,
								R.drawable.tour_my_talrilia_3,
								R.drawable.tour_my_talrilia_4
								}
				);
				i.putExtra("com.lornetra.talrilia.extraTourClickstreamDetails", "my_talrilia_link");
				tour = true;
				break; }
			// Uses the first saved insurance item, or an empty InsuranceDataItem when none exist,
			// to decide between the password dialog and opening the section directly.
			case R.id.my_insurance: {
				captureData("my_talrilia", 0, "my_insurance", null);
				DocumentDatabase dd = new DocumentDatabase(this);
				dd.getSavedDataItemsAsync(AuthCore.getInstance().getMemberId(),
										  MyTalriliaDocument.DOCUMENT_TYPE.INSURANCE,
										  new MyTalriliaDataItem.MyTalriliaDataItemListener() {
					@Override
					public void onDocumentsRead(List<MyTalriliaDataItem> data) {
						InsuranceDataItem item;
						if (data.size() > 0) {
							item = (InsuranceDataItem) data.get(0);
						} else {
							item = new InsuranceDataItem();
						}
						if (isAetnaCarrier(item)) {
							mIsAetnaCarrier = true;
						}
						mIisNavigatorAccountLinked = !item.getAccountLinkId().equals("");
						// Password verification is required only when no key1 is stored and the
						// item names a real carrier (carrier id above 0); with carrier id 0 the
						// section opens without it.
						if(!TalriliaCrypto.key1Exists(MyTalrilia.this) && (item.getCarrierId() > 0)) {
							showPasswordVerifyDialog();
						}
						else {
							startTheRightActivity();
						}
					}
					@Override
					public void onNoKey1() {}
				}); 	
				break; }
			case R.id.clinical_inbox: {
				captureData("my_talrilia", 0, "clinical_inbox", null);
				i = new Intent(this, ClinicalInboxMessages.class);
				break; }
			case R.id.my_health_records:
				captureData("my_talrilia", 0, "my_health_records", null);
				i = new Intent(this, MyHealthRecords.class);
				break;
			case R.id.my_appointments:
				captureData("my_talrilia", 0, "my_appointments", null);
				i = new Intent(this, MyAppointments.class);
				break;
			case R.id.my_providers:
				captureData("my_talrilia", 0, "saved_providers", null);
				i = new Intent(this, SavedProviders.class);
				break;
			case R.id.my_diseases:
				captureData("my_talrilia", 0, "saved_diseases", null);
				i = new Intent(this, SavedDiseases.class);
				break;
			case R.id.my_procedures:
				captureData("my_talrilia", 0, "saved_procedures", null);
				i = new Intent(this, SavedProcedures.class);
				break;
			case R.id.my_medications:
				captureData("my_talrilia", 0, "saved_medications", null);
				i = new Intent(this, SavedMedications.class);
				break;
			case R.id.my_allergies:
				captureData("my_talrilia", 0, "saved_allergies", null);
				i = new Intent(this, SavedAllergies.class);
				break;
			case R.id.my_profile:
				captureData("my_talrilia", 0, "my_profile", null);
				i = new Intent(this, FamilyMembersActivity.class);
				break;

			default:
				break;
		} 
		// The Runnable captures the finished intent; runOnUiThread makes startActivity run on the
		// main thread whatever thread delivers the logging callback.
		if(tour) {
			final Intent fi = i;
			final Runnable r = new Runnable() {
				@Override
				public void run() {
					fi.putExtra("sessionId", mSessionId);
					startActivity(fi);
				}
			};
			AppBoyCustomLogWrapper.customLogWithOptionalTestingSupport(this, "myitriage_tour_started", new AppBoyCustomLogWrapper.AppBoyWrapperListener() {
				@Override
				public void onCustomLogWithOptionalTestingSupportCompleted() {
				      Appboy.getInstance(MyTalrilia.this).logCustomEvent("myitriage_tour_started");
	
				      // the tour is started on the UI thread once the event is logged
				      runOnUiThread(r);
				}
			});
		} else if (i != null) {
			i.putExtra("sessionId", mSessionId);
			startActivity(i);
		}
	}

	/**
	 * FLAG_SECURE stops screenshots of this screen and hides its content in the recent-apps view.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, 
                WindowManager.LayoutParams.FLAG_SECURE);
		setContentView(R.layout.my_talrilia);

		mHandler = new Handler();
		mContext = this;
	    this.findViewById(R.id.clinical_inbox).setOnClickListener(this);
		this.findViewById(R.id.my_appointments).setOnClickListener(this);		
		this.findViewById(R.id.my_health_records).setOnClickListener(this);
		this.findViewById(R.id.my_insurance).setOnClickListener(this);
		this.findViewById(R.id.my_diseases).setOnClickListener(this);		
		this.findViewById(R.id.my_procedures).setOnClickListener(this);
		this.findViewById(R.id.my_providers).setOnClickListener(this);
		this.findViewById(R.id.my_medications).setOnClickListener(this);
		this.findViewById(R.id.my_allergies).setOnClickListener(this);
		this.findViewById(R.id.my_talrilia_tour).setOnClickListener(this);
		this.findViewById(R.id.my_profile).setOnClickListener(this);
		this.findViewById(R.id.my_talrilia_tour).setOnClickListener(this);
		 
		 // Badge position 1, white 12sp text on an orange background; its visibility is adjusted
		 // later by updateClinicalInboxBadgeNumber.
		 mBadgeView = new BadgeView(this, this.findViewById(R.id.clinical_inbox_icon_holder));
		 mBadgeView.setBadgePosition(1);
		 mBadgeView.setTextColor(Color.WHITE);
		 mBadgeView.setBadgeBackgroundColor(Color.rgb(225, 98, 34));
		 mBadgeView.setTextSize(12f);
		 mBadgeView.show(); 	
		 // On API levels below 8 the health records row is hidden, so it cannot be tapped.
		 if (Build.VERSION.SDK_INT < 8) {
		      TextView healthRecord = (TextView)findViewById(R.id.my_health_records);
		      healthRecord.setVisibility(View.GONE);
		    }
		
		
		// Starts MyTalriliaDocumentService with an ACTION_SYNC intent and the "command" extra set
		// to 1; new documents are later reported through the document receiver.
		Intent di = new Intent(Intent.ACTION_SYNC, null, this, MyTalriliaDocumentService.class);
		di.putExtra("command", 1);
		startService(di);
		// Extras are checked first because a plain launch may carry none; the mode then stays
		// null.
		if(getIntent().getExtras() != null) {
			mDeepLinkMode = (DeepLinkLandingPage.MY_TALRILIA_MODE)getIntent().getSerializableExtra("MY_TALRILIA_MODE");
		}
	}

	/**
	 * All resume work runs in the analytics callback, in this order: document and Connect
	 * receivers, then login prompt or deep link, then badge refresh, then inbox receiver, then
	 * Connect visibility and a server recheck.
	 */
	@Override
	public void onResume() {
		super.onResume();
		AnalyticsService.showMyHealthguideScreen(this);
		AppBoyCustomLogWrapper.customLogWithOptionalTestingSupport(this, "clicked_myitriage", new AppBoyCustomLogWrapper.AppBoyWrapperListener() {
			@Override
			public void onCustomLogWithOptionalTestingSupportCompleted() {
			      Appboy.getInstance(MyTalrilia.this).logCustomEvent("clicked_myitriage");

				registerReceiver(mDocumentServiceReceiver,
						new IntentFilter("DocumentServiceNewDocAction"));
				
				registerReceiver(mConnectEnabledReceiver,
						new IntentFilter("ClinicalInboxEnabledChanged"));
				
				
				// Without a session the deep link stays pending until onAccountLogin processes it.
				if (!mAppointmentHelper.isActiveLoginSessionLow()) {
					showLoginPrompt();
				} else {
					processDeepLink();
				}
				
				int count = TalriliaConnectCore.getInstance().getLastKnownUnreadMessageCount();		 
				updateClinicalInboxBadgeNumber(count);
				
				registerReceiver(mInboxReceiver,
						new IntentFilter("ClinicalInboxMessageCount"));

				showHideConnect();
				
				refreshConnectEnabled();
			}
		});
	}
	/**
	 * Looks up the carrier id of the first saved insurance item and asks TalriliaConnectCore to
	 * decide from the server whether Connect is enabled; with no saved insurance nothing is
	 * requested.
	 */
	final void refreshConnectEnabled() {
		DocumentDatabase dd = new DocumentDatabase(this);
		dd.getSavedDataItemsAsync(AuthCore.getInstance().getMemberId(),
				  MyTalriliaDocument.DOCUMENT_TYPE.INSURANCE,
				  new MyTalriliaDataItem.MyTalriliaDataItemListener() {						
			@Override
			public void onNoKey1() {
			}
			@Override
			public void onDocumentsRead(List<MyTalriliaDataItem> data) {
				if(data.size() > 0) {
					int carrier = ((InsuranceDataItem)data.get(0)).getCarrierId();
					TalriliaConnectCore.getInstance().determineIfEnbaledFromServer(carrier);				
				}		
			}
		});
	
	}
	/**
	 * Positive counts are shown as digits; zero or negative counts hide the badge completely.
	 */
	final void updateClinicalInboxBadgeNumber(int unreadMessages) {
		if(unreadMessages > 0) {
			 mBadgeView.setText(String.valueOf(unreadMessages));
			 mBadgeView.show();
		}
		else {
			mBadgeView.hide();
		}
	}
	@Override
	protected void onStart() {
		super.onStart();
	    // The empty action name records a plain visit to the hub screen.
	    captureData("my_talrilia", 0, "", null);
	 }


	  /**
	   * Reuses the appointments options menu; the home item carries the session id, and search
	   * goes through the activity's search request.
	   */
	  @Override
	  public boolean onCreateOptionsMenu(Menu menu) {
	 
	    MenuInflater inflater = getMenuInflater();
	      inflater.inflate(R.menu.my_appointments_options_menu, menu);
	      
	      
	      MenuItem item = menu.findItem(R.id.menu_item_home);
	      Intent i = new Intent(this, TalriliaHealth.class);
	      i.putExtra("sessionId", mSessionId);
	    item.setIntent(i);
	    

	    MenuItem searchItem = menu.findItem(R.id.menu_search);
	    searchItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
			@Override
			public boolean onMenuItemClick(MenuItem item) {
				MyTalrilia.this.onSearchRequested();
				return true;
			}
	    });

	 
	    return true;
	  }
	  /**
	   * Runs each time the menu is about to show, so the login/logout item always matches the
	   * current session state.
	   */
	  @Override
	  public boolean onPrepareOptionsMenu(Menu menu) {
	    MenuItem authentication = menu.findItem(R.id.menu_login);    
	    if (mAppointmentHelper.isActiveLoginSessionLow()) {
	      authentication.setTitle(R.string.logout);
	      authentication.setIcon(R.drawable.ic_menu_close_clear_cancel);
	      authentication.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
			@Override
			public boolean onMenuItemClick(MenuItem item) {
				onLogoutClick();
				return true;
			}
			});
	    }
	    else {  
	      authentication.setTitle(R.string.login);
	      authentication.setIcon(R.drawable.ic_menu_login);
	      authentication.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
				@Override
				public boolean onMenuItemClick(MenuItem item) {
					showLoginPrompt(); 
					return true;
				}
		});
	    }
	  

	    return true;
	  }
	  /**
	   * Simulates a tap on the matching row so a deep link follows exactly the same path as a user
	   * tap, including the insurance password check. Modes without a case open nothing, yet the
	   * mode is still cleared so later resumes do not repeat it.
	   */
	  final void processDeepLink() {
		if(mDeepLinkMode != null) {
			switch(mDeepLinkMode) {
				case PROFILE:
					findViewById(R.id.my_profile).performClick();
					break;
				case HEALTH_CARE_PROVIDERS:
					findViewById(R.id.my_providers).performClick();
					break;
				case APPOINTMENTS:
					findViewById(R.id.my_appointments).performClick();
					break;
				case CONDITIONS:
					findViewById(R.id.my_diseases).performClick();
					break;
				case PROCEDURES:
					findViewById(R.id.my_procedures).performClick();
					break;
				case MEDICATIONS:
					findViewById(R.id.my_medications).performClick();
					break;
				case ALLERGIES:
					findViewById(R.id.my_allergies).performClick();
					break;
				case INSURANCE:
					findViewById(R.id.my_insurance).performClick();
					break;
			}
		    mDeepLinkMode = null;
		}
		
	}
	/**
	 * A login started by onResume finishes here, so any pending deep link is handled now.
	 */
	@Override
	public void onAccountLogin(TalriliaUser user, Map<String, String> savedHeaders,
			CookieStore cookies)
	{
		super.onAccountLogin(user, savedHeaders, cookies);
		processDeepLink();
	}

}
