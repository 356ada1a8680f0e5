/*
 * Runs the insurance screen, where the user picks a carrier, plan and employer, types a member ID
 * and group number, and all of it is kept as one stored insurance item. onCreate binds the views
 * and starts an asynchronous read of the saved item; the read's callback fills the screen, asks
 * the server for the full carrier and for co-brand data, and each reply runs
 * setGroupNumberLayoutAndVisibility again to show or hide fields. The carrier, plan and employer
 * pickers report back through mMyInsuranceDialogListener, which edits mInsuranceDataItem in place.
 * Done and every onPause save the item unless mSkipSaveOnPause or mDoNotSaveThisAetnaInvalidData
 * is set; for isAetnaLikeCarrier() items, Done first checks member ID and group number with the
 * server. The default shared preferences "MemberIdGroupNumberValid" and "AetnaSyncFlag" carry that
 * check's state between screens, and a non-empty account link id switches the link row between
 * linking and unlinking.
 */
package com.lornetra.talriLia.view.my;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.speech.RecognizerIntent;
import android.text.Editable;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MenuItem.OnMenuItemClickListener;
import android.view.View;
import android.view.View.OnKeyListener;
import android.view.ViewGroup;
import android.view.WindowManager.LayoutParams;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;
import android.widget.Toast;
import android.widget.ZoomButton;

import com.ralvanix.tpi.analytics.AnalyticsService;
import com.lornetra.talriLia.TalriliaBaseActivity;
import com.lornetra.talriLia.TalriliaHealth;
import com.lornetra.talriLia.R;
import com.lornetra.talriLia.TourActivity;
import com.lornetra.talriLia.appointment.AppointmentSettingHelper;
import com.lornetra.talriLia.common.NonDbConstants;
import com.lornetra.talriLia.common.util.IHttpCallback;
import com.lornetra.talriLia.common.util.RemoteException;
import com.lornetra.talriLia.common.util.RemoteUtil;
import com.lornetra.talriLia.common.util.Utilities;
import com.lornetra.talriLia.model.Employer;
import com.lornetra.talriLia.model.InsuranceCarrierFromApi;
import com.lornetra.talriLia.model.InsuranceCarrierPlanFromApi;
import com.lornetra.talriLia.model.InsurancePlanFromApi;
import com.lornetra.talriLia.model.MemberServiceData;
import com.lornetra.talriLia.model.NarrowNetworkCoBrandData;
import com.lornetra.talriLia.model.SkinnyInsuranceCarrierFromApi;
import com.lornetra.talriLia.my.DocumentDatabase;
import com.lornetra.talriLia.my.InsuranceDataItem;
import com.lornetra.talriLia.my.MyTalriliaDataItem;
import com.lornetra.talriLia.my.TalriliaCrypto;
import com.lornetra.talriLia.my.MyTalriliaDocument;
import com.lornetra.talriLia.my.MyTalriliaDocumentService;
import com.lornetra.talriLia.my.MyTalriliaQueueManager;
import com.lornetra.talriLia.service.LogoManager;
import com.lornetra.talriLia.service.NarrowNetworkHelper;
import com.talrilia.auth.AuthCore;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.List;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class MyInsurance extends TalriliaBaseActivity implements View.OnClickListener {
	static final String TAG = MyInsurance.class.getSimpleName();
	/**
	 * The one insurance record this screen edits. It stays null until getSavedItem's read returns,
	 * and deleteInsuranceDataItem swaps in a fresh item flagged as deleted, so a reference held
	 * across those calls may be stale.
	 */
	protected InsuranceDataItem mInsuranceDataItem;
	/**
	 * Set true right after finish() when checkToOpenAetnaActivity or runMyNavigator hands over to
	 * another activity; reset to false in onResume and when a new carrier is picked.
	 */
	boolean mMyInsuranceScreenFinished;
	/**
	 * Set only when populateDataItemFromScreen finds no item and finishes the screen; while true,
	 * onPause neither fetches the logo nor saves.
	 */
	private boolean mSkipSaveOnPause;
	/**
	 * populateDataItemFromScreen copies the member ID and group number fields into the item only
	 * while this is true. Done sets it and picking a carrier clears it, so a pause after a carrier
	 * change leaves the item's stored member ID and group number alone.
	 */
	boolean mNeedsValidation;

	/**
	 * Static, so it outlives any single screen. The static deleteExistingNavigatorDocuments builds
	 * its URL from it, which means it must still hold the old link when that method runs. It is
	 * set from the saved item and from the validation response.
	 */
	static String mAccountLinkId = "";
	/**
	 * Request code that lets onActivityResult pick out the result of the account-link activity
	 * started by runMyNavigator.
	 */
	private static final int NAVIGATOR_LOGIN_CODE = 4568;
	/**
	 * Intent extra key for isAetnaCarrier(), passed both to MyAetnaActivity and to
	 * NavigatorAccountActivity.
	 */
	public static final String EXTRA_IS_AETNA_CARRIER = "is_aetna_carrier";
	/**
	 * Labels for the link row, chosen by whether an account is linked. onCreate,
	 * setEmployerAndPlanVisibility and setGroupNumberLayoutAndVisibility rebuild them from
	 * mMemberService's name whenever member-service data is present.
	 */
	String mLinkNavigatorString;
	private String mRemoveNavigatorString;

	/**
	 * Rebuilt on every onShowCardImage call; it holds the member-card dialog being shown.
	 */
	private AlertDialog.Builder memberCardBuilder = null;
	/**
	 * Static member id, set in onCreate from AuthCore; it is the path segment
	 * deleteExistingNavigatorDocuments puts before the document path.
	 */
	private static String mFamilyMemberId = "";
	/**
	 * These two flags come from the launch extras in onCreate; when either one is true,
	 * checkToOpenAetnaActivity stays on this screen even if the item has a link.
	 */
	private boolean mNavigatorPasswordExpired;
	private boolean mSuppressNavigatorOnUpdate;

	/**
	 * Done sets this for ordinary carriers so the asynchronous save shows one success toast.
	 * onPause clears it, so saves made on pause stay silent.
	 */
	boolean mShowSavePending;
	/**
	 * Set when the server rejects member ID and group number, and cleared when each new check
	 * starts or one succeeds. While it is set, saveInsuranceDataItem returns at once, and that
	 * includes the save in onPause.
	 */
	boolean mDoNotSaveThisAetnaInvalidData;

	/**
	 * Starts as an empty carrier whose name is null, and getCarrierDetails replaces it with the
	 * full carrier from the server. getSavedItem checks for that null name to decide whether the
	 * details still need fetching.
	 */
	InsuranceCarrierFromApi mSelectedCarrierAndPlans = new InsuranceCarrierFromApi();

	/**
	 * onActivityResult sends voice-recognition results to whichever of these pickers is showing.
	 */
	InsuranceCarrierPlansDialog mInsuranceCarrierPlansDialog;
	InsuranceCarriersDialog mInsuranceCarriersDialog;
	private EmployersDialog mEmployersDialog;

	/**
	 * Request code for the speech recognizer started by onRequestVoiceRecognition.
	 */
	private static final int VOICE_REQUEST_CODE = 1746;

    /**
     * Kept after the first fetch, so later taps on the carrier row open the picker without a new
     * server request.
     */
    List<SkinnyInsuranceCarrierFromApi> mListOfCarriers;
    
    /**
     * Loaded from saved data by getCoBrandData and replaced by the server reply. When it is null,
     * isNarrowNetwork() is false and the member-services link row can be shown only if the item
     * already has a link.
     */
    NarrowNetworkCoBrandData mNarrowNetworkCoBrandData;
    
    private TextView mCarrierTextView;
    TextView mPlanTextView;
    private TextView mInsuranceTourTextView;
    private TextView mEmployerTextView;
    /**
     * mGroupNumberTextView is the single group-number field for ordinary carriers. The 7, 3 and 5
     * fields are the segmented entry used for narrow-network and isAetnaLikeCarrier items, and
     * combineGroupNumber joins them with dashes.
     */
    EditText mMemberIdTextView;
    EditText mGroupNumberTextView;
    EditText mGroupNumber7TextView;
    EditText mGroupNumber3TextView;
    EditText mGroupNumber5TextView;

    TextView mNavigatorLinkTextView;
    TextView mNavigatorHeaderTextView;
    TextView mNavigatorDetailsTextView;

    /**
     * False after onCreate and set by tapping the carrier or plan row;
     * showInsuranceCarrierPlansDialog opens the plan picker only while it is true.
     */
    private boolean mCarrierSelectionNew;
    /**
     * Member-services settings from the co-brand data. runMyNavigator needs it, with a first box,
     * before it will start linking.
     */
    MemberServiceData mMemberService;

    UUID mServiceRequestId = UUID.randomUUID();
    
    String mOldLinkId;

    /**
     * Path pieces of the validation request, which has the form
     * <start>/<carrierId>/validate_member_info/<memberId>/<groupNumber>.
     */
    private static final String MEMBERID_URLSTART = "/api/v1/narrow_network/";
    private static final String MEMBERID_VALIDATE = "/validate_member_info/";
    /**
     * Stops onShowCardImage from opening a second card dialog; only the dialog's OK button clears
     * it.
     */
    boolean mWtfOpened;

    /**
     * Routes results that come back from child activities. Voice results go to the first picker
     * that is showing, checked in the order carriers, plans, employers, and are dropped when none
     * is showing. The link activity's result only changes the link row's label.
     */
    @Override
	protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        if (requestCode == VOICE_REQUEST_CODE && resultCode == RESULT_OK) {
	        if (mInsuranceCarriersDialog != null && mInsuranceCarriersDialog.isShowing()) {
	        	mInsuranceCarriersDialog.putVoiceRecognitionData(data);
	        } else if (mInsuranceCarrierPlansDialog != null && mInsuranceCarrierPlansDialog.isShowing()) 
	        	mInsuranceCarrierPlansDialog.putVoiceRecognitionData(data);
	        else if (mEmployersDialog != null && mEmployersDialog.isShowing()) {
        		mEmployersDialog.putVoiceRecognitionData(data);
        	}
        } else if (requestCode == NAVIGATOR_LOGIN_CODE 
        		) {
        	// OK means an account is now linked, so the row offers unlinking; cancel puts the link
        	// label back. Any other result code leaves the label unchanged.
        	if(resultCode == RESULT_OK) {
            	mNavigatorLinkTextView.setText(mRemoveNavigatorString);
            } 
            else if (resultCode == RESULT_CANCELED) {
            	mNavigatorLinkTextView.setText(mLinkNavigatorString);
            }
        }
    }

	/**
	 * Asks the server to delete the member-services document of the current link. The URL is
	 * NAVIGATOR_LOGINURL, then mFamilyMemberId, then "documents/my-insurances/member_services/",
	 * then mAccountLinkId + ".json?" and a service parameter. For example, member "42" and link
	 * "17" give ".../42/documents/my-insurances/member_services/17.json?service=...". It reads
	 * only the static fields, so callers must run it before those fields change.
	 */
	public static void deleteExistingNavigatorDocuments(){

		IHttpCallback<Void> navigatorLinkerListener = new IHttpCallback<Void>() {

			@Override
			public void onRequestCompleted(Void response) {
			}

			@Override
			public void onRequestFailed(RemoteException re) {
			}

			@Override
			public void onRequestFailed(Exception e) {
			}
		};

		AppointmentSettingHelper navigatorHelper = AppointmentSettingHelper.getInstance();

		Uri.Builder builder = Uri.parse(NonDbConstants.navigator.NAVIGATOR_LOGINURL).buildUpon();

		// appendEncodedPath inserts the member id as it is, without encoding it again.
		builder.appendEncodedPath(mFamilyMemberId);
		builder.appendEncodedPath("documents/my-insurances/member_services/");

		Uri uri = builder.build();
		// The link id is added by string formatting after build(), so the builder does not encode
		// it.
		String url = uri.toString() + String.format("%s.json?", mAccountLinkId);
		String service = "service=aetna";
		String urlToAdd = url + service;

		navigatorHelper.deleteNavigatorLinkedAccount(urlToAdd);
	}
    
	/**
	 * Unlinks only when co-brand data offers member services and the item has a non-empty link id;
	 * otherwise it returns without asking. After the user confirms, it flags the stored items as
	 * deleted, saves a cleared item, deletes the server document, resets both preference flags and
	 * closes the screen.
	 */
	public void unlinkNavigatorAccount() {
        if (mNarrowNetworkCoBrandData == null || ! mNarrowNetworkCoBrandData.isMemberServices() || (mInsuranceDataItem.getAccountLinkId().compareTo("") == 0))
        	return;

        // ask the user to confirm before unlinking
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        String dialogMessage = getString(R.string.unlink_navigator);
        // When member-service data is present, the message is built from its name between two
        // string resources. Html.fromHtml(...).toString() strips any markup, so the dialog shows
        // plain text; without that data the generic unlink_navigator text is kept.
        dialogMessage = mMemberService != null ? Html.fromHtml(
        		String.format("%s %s %s", 
        				getString(R.string.unlink_navigator_pre), 
        				mMemberService.getName(), 
        				getString(R.string.unlink_navigator_suf))).toString() 
        	: dialogMessage;
        builder.setMessage(dialogMessage);
        builder.setTitle("Unlink account");
        builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
                
                // deleteInsuranceDataItem replaces mInsuranceDataItem with a new item flagged as
                // deleted, so the three setters below and the save that follows act on that new
                // item, not on the one shown before.
                deleteInsuranceDataItem();

				mInsuranceDataItem.setAccountLinkId("");
				mInsuranceDataItem.setMemberId("");
				mInsuranceDataItem.setGroupNumber("");
				
				saveInsuranceDataItem();
				
        		// Runs after the local clear but reads only the static mAccountLinkId, which the
        		// setter above does not touch, so the server delete still targets the old link.
        		deleteExistingNavigatorDocuments();

        		// commit() writes the flags synchronously, so they are stored before finish()
        		// closes the screen.
        		PreferenceManager.getDefaultSharedPreferences(MyInsurance.this).edit()
        		.putString("AetnaSyncFlag",  "noUpdateNeeded").commit();
        		PreferenceManager.getDefaultSharedPreferences(MyInsurance.this).edit()
        		.putString("MemberIdGroupNumberValid",  "notValid").commit();

        		finish();

            }
        });
        builder.setNegativeButton(R.string.logout_sure_dialog_no, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
                return;
            }
        });
        AlertDialog alert11 = builder.create();
        alert11.show();
	}

	/**
	 * Registered in onResume for the document service's new-document and complete actions, and
	 * unregistered in onPause. Either broadcast only hides the progress widget.
	 */
	private BroadcastReceiver mDocumentServiceReceiver = new BroadcastReceiver() {

    	@Override
		public void onReceive(Context context, Intent intent) {
			setProgressBarVisible(View.GONE);
		}
	};

	/**
	 * The home item gets an intent to TalriliaHealth that carries the session id. The search item
	 * opens search and finishes this screen; finishing on pause still goes through onPause's save.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.my_medical_items_menu, menu);

        MenuItem home = menu.findItem(R.id.menu_item_home);

        Intent intent = new Intent(this, TalriliaHealth.class);
        intent.putExtra("sessionId", mSessionId);
        home.setIntent(intent);

        MenuItem item = menu.findItem(R.id.menu_search);
        item.setOnMenuItemClickListener(new OnMenuItemClickListener() {

			@Override
			public boolean onMenuItemClick(MenuItem item) {

				onSearchRequested();
				finish();
				return true;
			}
		});

        return true;
    }

	/**
	 * Runs each time the menu is about to show. The refresh item's title, icon and click handler
	 * are set again each time, and the handler starts a document sync through refresh().
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem refreshMenuItem = menu.findItem(R.id.menu_refresh);
		refreshMenuItem.setTitle(R.string.refresh);
		refreshMenuItem.setIcon(R.drawable.ic_menu_refresh);
		refreshMenuItem.setOnMenuItemClickListener(new OnMenuItemClickListener() {
			@Override
			public boolean onMenuItemClick(MenuItem item) {
				refresh();
				return true;
			}
		});
		return true;
	}

	/**
	 * Reads the stored insurance items for the signed-in member, using "0" when AuthCore has no
	 * member id, and keeps the first one. Its callback touches views that onCreate binds only
	 * after calling this method, so it depends on arriving after onCreate has finished. The
	 * callback ends with the same layout sequence in both branches: reload co-brand data from
	 * storage, lay out the group fields, ask the server for co-brand data and set row visibility.
	 */
	final void getSavedItem() {
		Log.d("DANA", "getting saved item");
		final DocumentDatabase doctDb = new DocumentDatabase(this);
		// Taken from preferences before the read starts. Only when the stored flag is not exactly
		// "valid" does a found item go on to checkToOpenAetnaActivity.
		final boolean memberIdNeeded = isPreferencesMemberIdGroupNumValid();
		final boolean aetnaCarrier = isAetnaLikeCarrier();
		AuthCore auth = AuthCore.getInstance();
		String familyMemberId = auth.getMemberId();
		final String memberId = familyMemberId == null ? "0" : familyMemberId;
		showLoadingWidgetIfAppropriate();
		doctDb.getSavedDataItemsAsync(memberId, MyTalriliaDocument.DOCUMENT_TYPE.INSURANCE, new MyTalriliaDataItem.MyTalriliaDataItemListener() {

			@Override
			public void onDocumentsRead(List<MyTalriliaDataItem> myItems) {
				// The progress widget is hidden whatever the read returns, including an empty
				// list.
				setProgressBarVisible(View.GONE);
				if (myItems != null && !myItems.isEmpty() ) {
					// Only the first stored item is used; any others stay in storage untouched.
					mInsuranceDataItem = (InsuranceDataItem) myItems.get(0);
					mAccountLinkId = mInsuranceDataItem.getAccountLinkId();
					populateFromDataItem();
					// The saved carrier's names and plans come from the server, as a picked one's do.
					if (mSelectedCarrierAndPlans.getName() == null && mInsuranceDataItem.getCarrierId() > 0) {
						getCarrierFromApi(mInsuranceDataItem.getCarrierId());
					}
					if(!memberIdNeeded)
						checkToOpenAetnaActivity(null);
				} else {
					// With nothing stored, a blank item is created. It is preset to
					// AETNA_CARRIER_ID and its login type only when the item held when the read
					// began was isAetnaLikeCarrier().
					mInsuranceDataItem = new InsuranceDataItem();
					if (aetnaCarrier) {
						mInsuranceDataItem.setCarrierId(NonDbConstants.AETNA_CARRIER_ID);
						mInsuranceDataItem.setNarrowNetworkLogin(NonDbConstants.CARRIER_TYPE_AETNA);
					}
					populateFromDataItem();
				}
				getCoBrandData();
				setGroupNumberLayoutAndVisibility(false);
				getCoBrandDataFromApi();
				setEmployerAndPlanVisibility();
			}

			// In this callback nothing is loaded and mInsuranceDataItem keeps whatever it held;
			// the only thing done is hiding the progress widget.
			@Override
			public void onNoKey1() {
				setProgressBarVisible(View.GONE);
			}});
	}

	/**
	 * Hands over to MyAetnaActivity and finishes this screen only when the item has a link id,
	 * neither launch flag is set and the memberId argument is empty. The shown caller passes null,
	 * so the argument never blocks the handover.
	 */
	final void checkToOpenAetnaActivity(String memberId) {
		if (!TextUtils.isEmpty(mInsuranceDataItem.getAccountLinkId())
				&& !this.mNavigatorPasswordExpired
				&& !this.mSuppressNavigatorOnUpdate && TextUtils.isEmpty(memberId)	) {
			Intent aetnaActivityIntent = new Intent(this, MyAetnaActivity.class);
			aetnaActivityIntent.putExtra(EXTRA_IS_AETNA_CARRIER, isAetnaCarrier());
			startActivity(aetnaActivityIntent);
			finish();
			mMyInsuranceScreenFinished = true;
		}
	}

	/**
	 * Shows the progress widget at most once, as recorded by a stored flag, and only while the
	 * queue manager reports a sync running. The flag is written before the widget shows, so later
	 * visits skip it even while a sync is still running.
	 */
	private void showLoadingWidgetIfAppropriate() {
		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
		boolean isFirstSyncRunning = MyTalriliaQueueManager.isSyncRunning();
		boolean hasShownLoadingWidgetOnInsuranceScreen = sharedPreferences.getBoolean("HAS_SHOWN_LOADING_WIDGET_ON_INSURANCE_SCREEN", false);
		if (!hasShownLoadingWidgetOnInsuranceScreen && isFirstSyncRunning) {
			sharedPreferences.edit().putBoolean("HAS_SHOWN_LOADING_WIDGET_ON_INSURANCE_SCREEN", true).apply();
			setProgressBarVisible(View.VISIBLE);
		}
	}

	/**
	 * Sets the bar, its text and their container to the same visibility, either View.VISIBLE or
	 * View.GONE.
	 */
	final void setProgressBarVisible(int visible) {
		findViewById(R.id.progressBar).setVisibility(visible);
		findViewById(R.id.progressText).setVisibility(visible);
		findViewById(R.id.progressRelativeLayout).setVisibility(visible);
	}

	/**
	 * Flags as deleted every stored insurance item of the signed-in member, through an
	 * asynchronous read. Without waiting for that read, it replaces the in-memory item with a new
	 * one flagged as deleted and clears the admin flags, so callers can edit and save the new item
	 * right away.
	 */
	final void deleteInsuranceDataItem() {
		final DocumentDatabase doctDb = new DocumentDatabase(this);

		AuthCore auth = AuthCore.getInstance();
		final String familyMemberId = auth.getMemberId();
		doctDb.getSavedDataItemsAsync(familyMemberId, MyTalriliaDocument.DOCUMENT_TYPE.INSURANCE, new MyTalriliaDataItem.MyTalriliaDataItemListener() {
			
			@Override
			public void onDocumentsRead(List<MyTalriliaDataItem> myItems) {
				// A null list means there is nothing to flag; an empty list makes the loop do
				// nothing.
				if (myItems == null) return;
				for (MyTalriliaDataItem dataItem : myItems) {
					doctDb.flagDataItemAsDeleted(MyTalriliaDocument.DOCUMENT_TYPE.INSURANCE, dataItem, familyMemberId, null);
				}
			}

			@Override
			public void onNoKey1() {}
		});

		mInsuranceDataItem = new InsuranceDataItem();
		mInsuranceDataItem.setDeleted(true);

		// delete all of the admin flags
        NarrowNetworkHelper.clearAdminFlags(this);
		
	}

	/**
	 * Saves the current item under the signed-in member. When nothing is stored it inserts the
	 * item with the "primary-medical" label; otherwise it replaces the first stored item, and only
	 * when equals() says they differ. The read is asynchronous, so the item is written as it
	 * stands when the callback runs, which includes any edits made meanwhile.
	 */
	final void saveInsuranceDataItem() {
		Log.d("DANA", "saving item");
		// Blocks saving after a failed server check, so data the server rejected is neither stored
		// on Done nor on pause.
		if (mDoNotSaveThisAetnaInvalidData)
			return;

		populateDataItemFromScreen();
		// populateDataItemFromScreen has already finished the screen when the item is null;
		// returning here keeps a null item away from the database.
		if (mInsuranceDataItem == null)
			return;
				
		DocumentDatabase doctDb = new DocumentDatabase(this);
		AuthCore auth = AuthCore.getInstance();
		final DocumentDatabase doctDbCallback = doctDb;
		doctDb.getSavedDataItemsAsync(auth.getMemberId(), MyTalriliaDocument.DOCUMENT_TYPE.INSURANCE, new MyTalriliaDataItem.MyTalriliaDataItemListener() {

			@Override
			public void onDocumentsRead(List<MyTalriliaDataItem> results) {
				// The member id is read again when the callback runs, so it matches whoever is
				// signed in at that moment.
				String familyMemberId = AuthCore.getInstance().getMemberId();
				
				if(results==null || results.isEmpty()) {
					doctDbCallback.insertDataItem(mInsuranceDataItem, "primary-medical", familyMemberId, null);
				} else 
					if(!results.get(0).equals(mInsuranceDataItem))
					doctDbCallback.replaceDataItem(MyTalriliaDocument.DOCUMENT_TYPE.INSURANCE, results.get(0), mInsuranceDataItem, familyMemberId, null);
				
				// Runs after either write is issued, and also when equals() found nothing to
				// replace, so Done shows its toast even when nothing changed.
				showSaveSuccessfulIfNecessary();
			}

			@Override
			public void onNoKey1() {}
		});
	}

	/**
	 * Reports a cancel to any activity that started this one for a result, before the normal back
	 * handling finishes the screen.
	 */
	@Override
	public void onBackPressed()
	{
		setResult(RESULT_CANCELED);
		super.onBackPressed();
	}

	/**
	 * A "fetch_result" extra marks a launch that waits for a result. Such a launch gets RESULT_OK
	 * and the screen finishes; the return value tells Done whether it still has to call finish()
	 * itself.
	 */
	final boolean finishIfStartedForResult() {
		Intent intent = getIntent();
		boolean returnResult = intent.hasExtra("fetch_result");

		if(returnResult) {
			setResult(RESULT_OK);
			finish();
		}
		return returnResult;
	}

	/**
	 * With a null item it sets mSkipSaveOnPause, shows an error toast and finishes the screen.
	 * Otherwise it copies only the member ID and group number fields, and only while
	 * mNeedsValidation is true, because the pickers write carrier, plan and employer straight into
	 * the item.
	 */
	private void populateDataItemFromScreen() {
		if (mInsuranceDataItem == null) {
			mSkipSaveOnPause = true;
			Toast.makeText(this, "Error occurred. Please try again.", Toast.LENGTH_SHORT).show();
			finish();
			return;
		}
		if (mNeedsValidation){
			mInsuranceDataItem.setGroupNumber(combineGroupNumber());
			mInsuranceDataItem.setMemberId(mMemberIdTextView.getText().toString());
		}
		return;
	}

	/**
	 * Fills the carrier and plan rows from mSelectedCarrierAndPlans, whose name is null until
	 * getCarrierDetails replaces it, so on the first fill after a read the carrier text is empty
	 * until the server reply arrives. A plan id above zero is looked up among that carrier's
	 * plans; zero or less blanks the plan. The tour hint shows while both rows are blank, then the
	 * employer, member ID, group layout and row visibility are refreshed.
	 */
	final void populateFromDataItem(){
		if (mInsuranceDataItem.getCarrierId() > 0 
        		&& mSelectedCarrierAndPlans != null) {
            mCarrierTextView.setText(mSelectedCarrierAndPlans.getName());
            
            if (mInsuranceDataItem.getPlanId() > 0){
            	this.mSelectedCarrierAndPlans.setSelectedPlan(mInsuranceDataItem.getPlanId());
				String planName = this.mSelectedCarrierAndPlans.getPlanName();
				mPlanTextView.setText(planName);
			}
            else
            	mPlanTextView.setText("");
        } else {
        	mCarrierTextView.setText("");
			mPlanTextView.setText("");
        }

		if (mCarrierTextView.getText() == "" && mPlanTextView.getText() == ""){
			mInsuranceTourTextView.setVisibility(View.VISIBLE);
		}
		else{
			mInsuranceTourTextView.setVisibility(View.GONE);
		}

		mEmployerTextView.setText(mInsuranceDataItem.getEmployerName());
        mMemberIdTextView.setText(mInsuranceDataItem.getMemberId());
    	setGroupNumberLayoutAndVisibility(false);
		setEmployerAndPlanVisibility();
	}

	/**
	 * Starts MyTalriliaDocumentService with ACTION_SYNC and a command extra of 1. The service's
	 * broadcasts reach mDocumentServiceReceiver, which hides the progress widget.
	 */
	final void refresh() {
		Intent intent = new Intent(Intent.ACTION_SYNC, null, this, MyTalriliaDocumentService.class);
		intent.putExtra("command", 1);
		this.startService(intent);

	}
	/**
	 * Sends the screen's analytics with the item's id, or "0" while the item is still unread. It
	 * registers the document-service receiver that onPause unregisters, so the two calls must stay
	 * paired.
	 */
	@Override
	public void onResume() {
		super.onResume();

		AnalyticsService.showMyHealthguideInsuranceDetailScreen(this);
		if(mInsuranceDataItem!=null)
			AnalyticsService.showInsuranceSaveDetailScreen(this, Long.toString(mInsuranceDataItem.getId()));
		else AnalyticsService.showInsuranceSaveDetailScreen(this, "0");

		IntentFilter intentFilter = new IntentFilter("DocumentServiceNewDocAction");
		intentFilter.addAction("DocumentServiceCompleteAction");
		this.registerReceiver(mDocumentServiceReceiver, intentFilter );
		mMyInsuranceScreenFinished = false;

	}

	/**
	 * Clears the pending success toast before saving, so a save made only because the screen
	 * paused stays silent. The cobrand logo fetch and the save are both skipped when
	 * mSkipSaveOnPause is set.
	 */
	@Override
	public void onPause() {
		super.onPause();

		mShowSavePending = false;
		this.unregisterReceiver(mDocumentServiceReceiver);
		if( !mSkipSaveOnPause ) {
			LogoManager.getCobrandLogo(this, null, false, mNarrowNetworkCoBrandData);
			saveInsuranceDataItem();
		}
	}

	/**
	 * Shows the toast at most once per Done, because the flag is cleared before anything is shown.
	 * No toast appears for isAetnaCarrier() or isAetnaLikeCarrier() items.
	 */
	final void showSaveSuccessfulIfNecessary() {
		if(mShowSavePending) {
			mShowSavePending = false;
			if (!isAetnaCarrier() && !isAetnaLikeCarrier()) {
				Toast.makeText(this, R.string.my_insurance_saved_successfully, Toast.LENGTH_SHORT).show();
			}
		}
	}

	/**
	 * Kept in a field so the listener below can dismiss the dialog it belongs to.
	 */
	VerifyPasswordDialog mVerifyPasswordDialog;

    private void showPasswordVerifyDialog() {
    	VerifyPasswordDialog dialog = new VerifyPasswordDialog(this, mVerifyPasswordDialogListener);

		this.mVerifyPasswordDialog = dialog;
    	dialog.show();
	}

	/**
	 * Gets the outcome of the password dialog. On success it closes the dialog and continues to
	 * runMyNavigator; cancel just closes it; a signed-out user gets the login prompt instead.
	 */
	private VerifyPasswordDialog.VerifyPasswordDialogListener mVerifyPasswordDialogListener = new VerifyPasswordDialog.VerifyPasswordDialogListener() {
		public void onPasswordVerified()
		{
			{
				mVerifyPasswordDialog.dismiss();
				// The confirmed password has made the key (TalriliaCrypto.verifyPasswordAsync).
				// Until then the navigator click keeps showing this dialog.
				runMyNavigator();
			}
		}

		public void onCancelClicked() {
			mVerifyPasswordDialog.dismiss();
		}

		public void onUserNotLoggedIn() {
			showLoginPrompt();
		}
	};

	/**
	 * With no link id it starts linking: member-service data with a first box is required,
	 * otherwise an error toast is shown and nothing starts. The carrier's member-service
	 * instructions are copied into mMemberService, which is passed as a Parcelable, and the link
	 * activity is started for a result before this screen finishes. When a link id is already
	 * present it goes to the unlink prompt instead.
	 */
	final void runMyNavigator() {
		// if not already linked to aetna...
		if (mInsuranceDataItem.getAccountLinkId().compareTo("") == 0) {
			Intent intent = new Intent(this, NavigatorAccountActivity.class);
			intent.putExtra(EXTRA_IS_AETNA_CARRIER, isAetnaCarrier());
			if( mMemberService == null || 
					mMemberService.getFirstBox() == null) {
				Toast.makeText(getApplicationContext(), 
						"Error. Please ask your Plan Administrator to setup Member Services", 
						Toast.LENGTH_SHORT).show();
			} else {
				// getExtras() is not null here because putExtra above has already added
				// EXTRA_IS_AETNA_CARRIER, so the bundle can take the member-service data and be
				// put back.
				Bundle bundle = intent.getExtras();
				
				if (this.mMemberService != null) {
					this.mMemberService.setInstructionsFromNN(this.mSelectedCarrierAndPlans.getMSInstructions());
					this.mMemberService.setCreateAccountInstructionsFromNN(this.mSelectedCarrierAndPlans.getMSCreateAccount());
					bundle.putParcelable("memberServiceData", this.mMemberService);					
				}

		        intent.putExtras(bundle);
				startActivityForResult(intent, NAVIGATOR_LOGIN_CODE);
				finish();
				mMyInsuranceScreenFinished = true;
			}
		} else {
			unlinkNavigatorAccount();
		}
	} 

	/**
	 * Handles clicks on every view registered in onCreate. The member ID and group number labels
	 * were registered too, but they have no case and reach the default, which only logs.
	 */
	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.myi_carrier:
			// The cached carrier list opens the picker at once; otherwise the list is fetched and
			// mCarrierSolutionsHelperListener opens the picker when it arrives. Either way
			// mCarrierSelectionNew lets the plan row open its picker afterwards.
			showLoadingDialog();
			if (this.mListOfCarriers != null && this.mListOfCarriers.size() > 0) {
				showInsuranceCarrierDialog();
			} else {
				CarrierAndPlansSolutionsHelper.getCarriers(this, mCarrierSolutionsHelperListener);
			}
			this.mCarrierSelectionNew = true;
			break;
		case R.id.myi_plan:
			this.mCarrierSelectionNew = true;
			showInsuranceCarrierPlansDialog();
			break;
		case R.id.myi_tour:
			// Launches the tour with its label, description array, four images and a clickstream
			// tag.
			captureData("my_insurace", (long)0, "tour", "");
			Intent tour = new Intent(this, TourActivity.class);
			tour.putExtra("com.lornetra.talrilia.extraActivityLabel", R.string.my_insurance_tour);
			tour.putExtra("com.lornetra.talrilia.extraTourDescriptions", R.array.string_array_tour_my_insurance);
			tour.putExtra("com.lornetra.talrilia.extraTourImgs", new int[]{
				R.drawable.tour_my_insurance_0,
				R.drawable.tour_my_insurance_1,
				R.drawable.tour_my_insurance_2,
				R.drawable.tour_my_insurance_3
			});
			tour.putExtra("com.lornetra.talrilia.extraTourClickstreamDetails", "my_insurance_link");
			startActivity(tour);
			break;
		case R.id.myi_employer:
			// Employer lookup is skipped for isAetnaLikeCarrier() items; for the rest, the
			// employers of the item's current carrier are fetched and shown in a picker.
			if(!this.isAetnaLikeCarrier())
			{
				showLoadingDialog();
				EmployerSolutionsHelper.getEmployersForCarrier(this, mEmployerSolutionsHelperListener, mInsuranceDataItem.getCarrierId());
			}
			break;
		case R.id.myi_btn_done:
        	// mNeedsValidation makes the coming save copy the typed member ID and group number.
        	// isAetnaLikeCarrier() items are checked by the server first, and that check saves
        	// only if it succeeds; every other item is saved at once with a success toast.
        	mNeedsValidation = true;
			if (this.isAetnaLikeCarrier()) {
				this.isMemberIdGroupNumberValid();
        	} else {
        		mShowSavePending = true;
        		saveInsuranceDataItem();
        	}

			InputMethodManager imm = (InputMethodManager) this.getSystemService(Context.INPUT_METHOD_SERVICE);
			if (this.mGroupNumberTextView != null && this.mGroupNumberTextView.getWindowToken() != null) {
				imm.hideSoftInputFromWindow(this.mGroupNumberTextView.getWindowToken(), 0);
				this.mGroupNumberTextView.clearFocus();
			}

			// The button reads "done" only when setInfoString found the ProvidersWebView extra.
			// Only then does Done close the screen, returning RESULT_OK if it was started for a
			// result.
			TextView doneButton = (TextView) findViewById(R.id.myi_btn_done);
			 if (((doneButton != null) && (((String) doneButton.getText())
					.compareTo(getString(R.string.donebutton)) == 0))) {
				 if( !finishIfStartedForResult() ) {
					 finish();
				 }
			 }
			break;
		case R.id.aetna_legal_button:
			// The dialog shows a TextView with clickable links. It holds the carrier's
			// narrow-network disclaimer content when there is one, and the network_legalcopy
			// string otherwise; OK only closes it.
			Spanned spanned = Html.fromHtml(getString(R.string.network_legalcopy));
			AlertDialog.Builder status=new AlertDialog.Builder(getCurrentActivity());
			String mylegalcopy = getString(R.string.network_legalcopy);
			LayoutInflater li = getLayoutInflater();
			View myicon = li.inflate(R.layout.legalcopy_aetna, (ViewGroup) findViewById(R.id.legalcopy_aetna));
			TextView txtLegal = (TextView)myicon.findViewById(R.id.legalcopy_aetna_txt);
			txtLegal.setMovementMethod(LinkMovementMethod.getInstance());
			txtLegal.setText(getText(R.string.network_legalcopy));
			
			if (this.mSelectedCarrierAndPlans != null && this.mSelectedCarrierAndPlans.getNarrowNetwork() != null) {
	        	String disclaimer = this.mSelectedCarrierAndPlans.getNarrowNetwork().getDisclaimerHeader();
	        	disclaimer = this.mSelectedCarrierAndPlans.getNarrowNetwork().getDisclaimerContent();
	        	spanned = Html.fromHtml(disclaimer);
	        }

			status.setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
				
				public void onClick(DialogInterface dialog, int which) {
				}
			});
			TextView tv = new TextView(this);
			tv.setText(spanned);
			tv.setMovementMethod(LinkMovementMethod.getInstance());
			status.setView(tv);
			
			status.setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
				
				public void onClick(DialogInterface dialog, int which) {
				}
			});
			status.create().show();
			break;
		case R.id.myi_btn_clear:
			// Without member services or a link, the item is cleared at once. With a link the user
			// must confirm, because Yes also deletes the server document and resets the sync
			// flags. The dialog does not block, so the lines after it run before the user answers.
			if( mNarrowNetworkCoBrandData == null ||  
					!mNarrowNetworkCoBrandData.isMemberServices() ||  
					(mInsuranceDataItem.getAccountLinkId().compareTo("") == 0) ) {
				deleteInsuranceDataItem();
			} else {
		        // ask the user to confirm, since clearing un-links the account
		        AlertDialog.Builder builder = new AlertDialog.Builder(this);
				String message = "This action will un-link your account. Proceed anyway?";
		        builder.setMessage(message);
		        builder.setTitle("Navigator account");
		        builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {

		        	public void onClick(DialogInterface dialog, int id) {
		        		dialog.dismiss();
		                
		                deleteInsuranceDataItem();
		                
		        		deleteExistingNavigatorDocuments();

		        		PreferenceManager.getDefaultSharedPreferences(MyInsurance.this).edit()
		        			.putString("AetnaSyncFlag",  "noUpdateNeeded").commit();
		        		PreferenceManager.getDefaultSharedPreferences(MyInsurance.this).edit()
		        			.putString("MemberIdGroupNumberValid",  "notValid").commit();
		        	}
		        });
		        builder.setNegativeButton(R.string.logout_sure_dialog_no, new DialogInterface.OnClickListener() {
					
					public void onClick(DialogInterface dialog, int id) {
					}
				});
		        AlertDialog alert11 = builder.create();
		        alert11.show();
		        
			}

			// The validity flag is reset and the group fields laid out with firstTime=true
			// whatever the user picks; for ordinary carriers that hides the member ID and group
			// rows and empties the segment fields.
			PreferenceManager.getDefaultSharedPreferences(this).edit()
				.putString("MemberIdGroupNumberValid",  "notValid").commit();

			this.setGroupNumberLayoutAndVisibility(true);

			InputMethodManager mgr = (InputMethodManager) this
					.getSystemService(Context.INPUT_METHOD_SERVICE);
			mgr.hideSoftInputFromWindow(this.mMemberIdTextView.getWindowToken(), 0);
			break;
		
		case R.id.myi_navigator:
			// Without the stored key the password dialog comes first; its success callback then
			// calls runMyNavigator.
			if (!TalriliaCrypto.key1Exists(this)){
				showPasswordVerifyDialog();
				return;
			}
			
			runMyNavigator();
			break;

		default:
			Log.w(TAG, "Unimplemented onClick() for " + view.getId());
			break;
		}
	}

	/**
	 * FLAG_SECURE keeps the window's contents out of screenshots and non-secure displays.
	 * getCoBrandData runs first so mMemberService is known before the link labels are built at the
	 * end. getSavedItem starts before the views are bound because its results arrive
	 * asynchronously.
	 */
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
		getWindow().setFlags(LayoutParams.FLAG_SECURE, LayoutParams.FLAG_SECURE);
		setContentView(R.layout.my_insurance);
		this.mCarrierSelectionNew = false;

    	SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
		mFamilyMemberId = AuthCore.getInstance().getMemberId();

		getCoBrandData();
		
        getSavedItem();
		mCarrierTextView = (TextView) findViewById(R.id.myi_tv_carrier);
		mPlanTextView = (TextView) findViewById(R.id.myi_tv_plan);
		mInsuranceTourTextView = (TextView) findViewById(R.id.myi_tour);
		mEmployerTextView = (TextView) findViewById(R.id.myi_tv_employer);
		mMemberIdTextView = (EditText) findViewById(R.id.myi_tv_memberid);
		mGroupNumberTextView = (EditText) findViewById(R.id.myi_tv_groupnumber);
		mGroupNumber7TextView = (EditText) findViewById(R.id.myi_tv_groupnumber7);
		mGroupNumber3TextView = (EditText) findViewById(R.id.myi_tv_groupnumber3);
		mGroupNumber5TextView = (EditText) findViewById(R.id.myi_tv_groupnumber5);
		
		// Pressing Done or Enter in the member ID field acts as a tap on the Done button.
		// Returning true consumes every editor action, including ones that are neither.
		mMemberIdTextView.setOnEditorActionListener(new OnEditorActionListener() {
			
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				if( (actionId == EditorInfo.IME_ACTION_DONE) ||
					(event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER) ) {
					MyInsurance.this.findViewById(R.id.myi_btn_done).performClick();
				}				
				return true;
			}
		});
		
		findViewById(R.id.myi_carrier).setOnClickListener(this);
		findViewById(R.id.myi_plan).setOnClickListener(this);
		findViewById(R.id.myi_tour).setOnClickListener(this);
		findViewById(R.id.myi_employer).setOnClickListener(this);
		findViewById(R.id.myi_btn_done).setOnClickListener(this);
		findViewById(R.id.myi_btn_clear).setOnClickListener(this);
		findViewById(R.id.myi_memberid).setOnClickListener(this);
		findViewById(R.id.myi_groupnumber).setOnClickListener(this);
		findViewById(R.id.aetna_legal_button).setOnClickListener(this);
		this.mNavigatorLinkTextView = (TextView) this.findViewById(R.id.myi_navigator);
		mNavigatorLinkTextView.setOnClickListener(this);
		this.mNavigatorHeaderTextView = (TextView) this.findViewById(R.id.almostdone_accounts);
		this.mNavigatorDetailsTextView = (TextView) this.findViewById(R.id.aetna_navigator_text);
		// Both flags come from the launch extras, so this screen expects to be started with an
		// extras bundle.
		this.mSuppressNavigatorOnUpdate = this.getIntent().getExtras().getBoolean("SUPPRESS_GOTO_NAVIGATOR_ON_UPDATE", false);
		this.mNavigatorPasswordExpired = this.getIntent().getExtras().getBoolean("NAVIGATOR_PASSWORD_EXPIRED", false);

		// The link labels built here are rebuilt by setEmployerAndPlanVisibility and
		// setGroupNumberLayoutAndVisibility once the item and co-brand data are loaded.
		if (mInsuranceDataItem!=null) {
			mLinkNavigatorString = getString(R.string.linked_navigator);
			mRemoveNavigatorString = getString(R.string.remove_navigator);

			if(this.mMemberService != null) {
				mLinkNavigatorString = Html.fromHtml(
						String.format("Link %s Account", 
								this.mMemberService.getName())).toString();
				mRemoveNavigatorString = Html.fromHtml(
						String.format("Unlink %s Account", 
								this.mMemberService.getName())).toString();
			}
		}
    }

	// validates member ID and group number against the server
    @TargetApi(Build.VERSION_CODES.GINGERBREAD)
	final void isMemberIdGroupNumberValid() {
        if (!(this.isNarrowNetwork() || this.isAetnaLikeCarrier())) return;

        if (this.mSelectedCarrierAndPlans != null && this.mSelectedCarrierAndPlans.getNarrowNetwork() != null && !this.mSelectedCarrierAndPlans.getNarrowNetwork().collectMemberIdGroupNum()) return;

        String memberid = mMemberIdTextView.getText().toString().trim();
		if (memberid.compareTo("") == 0) {
			Toast.makeText(getApplicationContext(), getString(R.string.no_emptymemberid), Toast.LENGTH_SHORT).show();
			return;
		}
        
		// With all three segments blank, combineGroupNumber returns "". That differs from "--", so
		// the missing-group toast is shown and no request is made.
		if (mGroupNumber3TextView.getText().toString().trim().isEmpty() && 
				mGroupNumber5TextView.getText().toString().trim().isEmpty() && 
				mGroupNumber7TextView.getText().toString().trim().isEmpty()) {
        	String groupNumber = this.combineGroupNumber();
        	if (groupNumber.compareTo("--") != 0) 
        		Toast.makeText(getApplicationContext(), getString(R.string.no_emptygroupnumber), Toast.LENGTH_SHORT).show();
			return;
		}

		// Uri.encode keeps each value inside one path segment. With carrier 5, member "AB 12" and
		// group "1234567-001-00001", the path becomes
		// "/api/v1/narrow_network/5/validate_member_info/AB%2012/1234567-001-00001"; dashes are
		// left as they are.
		memberid = Uri.encode(memberid);
		String groupNumber = Uri.encode(combineGroupNumber());
        
        String url = String.format("%s%s%s%s%s/%s",
        		"https://www.insurance-portal.example", MEMBERID_URLSTART, Integer.valueOf(this.mInsuranceDataItem.getCarrierId()), MEMBERID_VALIDATE, memberid, groupNumber);
        
        this.mDoNotSaveThisAetnaInvalidData = false;
        
        final IHttpCallback<JSONObject> callback = new IHttpCallback<JSONObject>() {

			@Override
			public void onRequestCompleted(JSONObject response) 
			{
				try{
					MyInsurance.this.mDoNotSaveThisAetnaInvalidData = false;
					PreferenceManager.getDefaultSharedPreferences(MyInsurance.this).edit()
    	    			.putString("MemberIdGroupNumberValid",  "valid").commit();
				
					// The link id is stored in the static field and in the item before the save,
					// so the saved item carries the link. A missing "account_link_id" key throws
					// into the empty catch, so nothing after this line runs.
					String logLinkId = response.getString("account_link_id");
					mAccountLinkId = logLinkId;
					mInsuranceDataItem.setAccountLinkId(mAccountLinkId);

					mInsuranceDataItem.setMemberId(mMemberIdTextView.getText().toString().trim());
					mInsuranceDataItem.setGroupNumber(combineGroupNumber());
					
					MyInsurance.this.saveInsuranceDataItem(); // save as a precaution

					// Only a link id above zero marks the sync as needed. A value that is not a
					// number throws into the catch after the item has already been saved.
					if (Integer.parseInt(logLinkId)>0) {
						PreferenceManager.getDefaultSharedPreferences(MyInsurance.this).edit()
        	    			.putString("AetnaSyncFlag",  "UpdateNeeded").commit();
					}
					
				} catch (Exception e) {
					
				}
			}

			@Override
			public void onRequestFailed(RemoteException re) {
			}

			@Override
			public void onRequestFailed(Exception e) {
				// Setting this stops saveInsuranceDataItem from storing the rejected values, even
				// when the screen pauses afterwards.
				MyInsurance.this.mDoNotSaveThisAetnaInvalidData = true;
				String msg = getValidationErrorMessageFromException(e);
				Utilities.createConfirmDialog_Ok(MyInsurance.this, msg, R.string.error_validating);
			}
        	
        };
        
        // Both outcomes of the JSON request go to the callback above: a decoded reply as a success
        // and an exception as a failure.
        RemoteUtil.getJsonFromUrl(url, new RemoteUtil.JsonListener() {
            public void onDecodeJson(String url, JSONObject json, int status, String body) {
                callback.onRequestCompleted(json);
            }

            public void onRemoteException(Exception e) {
                callback.onRequestFailed(e);
            }
        });
        
	}
	
    /**
     * Reads a server error out of the exception's message when that message is JSON. For example
     * {"error":{"message":"<p>Bad ID</p>"}} gives "Bad ID\n": the opening tags are dropped and
     * each closing tag becomes a newline. A null or non-JSON message, or one without
     * error.message, makes the JSON parse throw, and the fixed default text is returned.
     */
    final String getValidationErrorMessageFromException(Exception e) {
        	String message = e.getMessage();
        	String msg = "Error validating Member ID and Group Number";
        	try {
        		JSONObject jsonObject = new JSONObject(message != null ? message : "");
        		JSONObject error = jsonObject.getJSONObject("error");
        		msg = error.getString("message").replace("<p>", "").replace("</p>", "\n");
        	} catch (JSONException e1) 
        	{
        		
        	}
        	return msg;
	}

	/**
	 * Loads the saved co-brand data and its member-service part. When none is saved, both fields
	 * are set to null, which hides member-service linking for items without a link.
	 */
	public void getCoBrandData() {
    	// this will only ever be one result, or no results.
    	NarrowNetworkCoBrandData rv = NarrowNetworkHelper.getSavedCoBrandData(this);

    	if( rv != null ) {
    		this.mNarrowNetworkCoBrandData = rv;
    		this.mMemberService = rv.getMemberService();
    	} else {
    		this.mNarrowNetworkCoBrandData = null;
    		this.mMemberService = null;
    	}
    }
    
    /**
     * Asks the server for co-brand data only once the item has a carrier id above zero; the reply
     * reaches mNarrowNetworkHelperListener. It reads mInsuranceDataItem, so it must not run before
     * the item is loaded.
     */
    final void getCoBrandDataFromApi() {
        // download the co-brand data (client images, etc.) from the back end
    	if (this.mInsuranceDataItem.getCarrierId()>0)
           	NarrowNetworkHelper.getCoBrandDataFromApi(this, this.mNarrowNetworkHelperListener);
    }

	/**
	 * Stores newly fetched co-brand data and lays out the group and link rows again, so those rows
	 * follow the server's answer rather than the stored copy.
	 */
	private NarrowNetworkHelper.NarrowNetworHelperListener mNarrowNetworkHelperListener = new NarrowNetworkHelper.NarrowNetworHelperListener() {
	       
	       public void onNewNetworkCoBrandDataObtained(NarrowNetworkCoBrandData narrowNetworkData) {
	           MyInsurance.this.mNarrowNetworkCoBrandData = narrowNetworkData;
	    	   setGroupNumberLayoutAndVisibility(false);
	    	   setInfoString();
	       }
	};
    
	//
	// screen display
	//
    private boolean isNarrowNetwork() {
        return (mNarrowNetworkCoBrandData!= null && mNarrowNetworkCoBrandData.isNarrowNetwork());
    }

    /**
     * The Done label is "save", or "done" when the launch extras set ProvidersWebView, and onClick
     * closes the screen only in the "done" case. The info text is the carrier's narrow-network
     * login instructions; in providers-web-view mode, for a narrow-network co-brand, it becomes a
     * not-supported notice built around the carrier name.
     */
    final void setInfoString() {
    	((TextView)findViewById(R.id.myi_btn_done)).setText(R.string.savebutton);

		Bundle extras = getIntent().getExtras();
		boolean providersWebView = false;
		if(extras!=null){
			providersWebView = extras.getBoolean("ProvidersWebView");
		}


    	if(providersWebView)
    	{
    		((TextView)findViewById(R.id.myi_btn_done)).setText(R.string.donebutton);
    	}

    	((TextView)findViewById(R.id.insinfo_msg)).setText("");
    	if  (this.mSelectedCarrierAndPlans != null && this.mSelectedCarrierAndPlans.getNarrowNetwork() != null) {
        	((TextView) findViewById(R.id.insinfo_msg)).setText(
        			this.mSelectedCarrierAndPlans.getNarrowNetwork().getLoginInstructionalText());
		}

    	if (providersWebView && mNarrowNetworkCoBrandData != null && 
    			this.mNarrowNetworkCoBrandData.isNarrowNetwork() && mSelectedCarrierAndPlans != null ) {
    	    String s = String.format("%s < %s > carrier at this time.",
    	    		getString(R.string.innetwork_notsupported), mSelectedCarrierAndPlans.getName());
		    ((TextView)findViewById(R.id.insinfo_msg)).setText(s); 
		}

	}
    
    /**
     * Uses the carrier's narrow-network disclaimer link text as the legal button's label, or an
     * empty label when the carrier has no narrow-network data.
     */
    private void setDisclaimerString() {
    	((TextView)findViewById(R.id.aetna_legal_button)).setText("");
    	if(	this.mSelectedCarrierAndPlans != null && this.mSelectedCarrierAndPlans.getNarrowNetwork() != null) {
        	String disclaimer = this.mSelectedCarrierAndPlans.getNarrowNetwork().getDisclaimerLink();
		    ((TextView)findViewById(R.id.aetna_legal_button)).setText(disclaimer); 
		}
    }

   	/** A carrier that logs in like the insurer's own (its narrow-network login type). */
   	public boolean isAetnaLikeCarrier(InsuranceDataItem item) {
   		return item != null && NonDbConstants.CARRIER_TYPE_AETNA.equals(item.getNarrowNetworkLogin());
   	}

   	/** A plan whose group-number rule asks for the member id. */
   	public boolean isCarrierCollectingMemberId(InsuranceDataItem item) {
   		return item != null && item.getPlanGrpNumValidation() != null && item.getPlanGrpNumValidation().contains("MemberId");
   	}

   	public boolean isAetnaLikeCarrier() {
           return isAetnaLikeCarrier(this.mInsuranceDataItem);
   	}

	public boolean isAetnaCarrier() {
		return isAetnaCarrier(this.mInsuranceDataItem);
	}

	public boolean isCarrierCollectingMemberId() {
		return isCarrierCollectingMemberId(this.mInsuranceDataItem);
	}

   	/**
   	 * Rebuilds the link labels, then hides the employer and plan rows for isAetnaLikeCarrier()
   	 * items. The employer check comes last, so an item with an employer id above zero always shows
   	 * the employer row, even for those carriers.
   	 */
   	final void setEmployerAndPlanVisibility() {
 	   AuthCore LocalRecord = AuthCore.getInstance();
	   boolean isAuthenitcated = true;
	   if (LocalRecord.getEmail() == null)
	       isAuthenitcated = false;

   	   boolean accountLinked = !TextUtils.isEmpty(mInsuranceDataItem.getAccountLinkId());
	   SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
	   String MemberIdGroupNumberValidString = settings.getString("MemberIdGroupNumberValid", "notSet");
	   boolean hasInsuranceStatus = true;
	   if (!MemberIdGroupNumberValidString.equals("valid") && MemberIdGroupNumberValidString.compareTo("notSet") == 0)  {
			   hasInsuranceStatus = false;
	   }
	   mLinkNavigatorString = getString(R.string.linked_navigator);
	   mRemoveNavigatorString = getString(R.string.remove_navigator);

		if(this.mMemberService != null) {
			mLinkNavigatorString = Html.fromHtml(
					String.format("Link %s Account", 
							this.mMemberService.getName())).toString();
			mRemoveNavigatorString = Html.fromHtml(
					String.format("Unlink %s Account", 
							this.mMemberService.getName())).toString();
		}
		
		if(!TextUtils.isEmpty(mInsuranceDataItem.getEmployerName()))
			isAuthenitcated = false;    
   	   
		if (isAetnaLikeCarrier()) {
		   isAuthenitcated = false; 
		   findViewById(R.id.myi_employer).setVisibility(View.GONE);
	       findViewById(R.id.myi_plan).setVisibility(View.GONE);
		}
		
       // show Employer only if user has one
       if (mInsuranceDataItem.getEmployerId() > 0) {
           findViewById(R.id.myi_employer).setVisibility(View.VISIBLE);
       }
   	}

   	/**
   	 * Central layout pass for the link row and the member ID and group number fields, run again
   	 * after every change to the carrier, plan, co-brand data or a clear. firstTime=true comes only
   	 * from the clear button and empties the segment fields. The segment fields are filled from the
   	 * item's stored group number at the end, so the item must be loaded first.
   	 */
   	final void setGroupNumberLayoutAndVisibility(boolean firstTime) {
	    setInfoString();
	    setDisclaimerString();

	    SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
		AuthCore localRecord = AuthCore.getInstance();
		boolean isAuthenticated = true;
		if (localRecord.getEmail() == null) {
			isAuthenticated = false;
		}

		boolean accountLinked = !TextUtils.isEmpty(this.mInsuranceDataItem.getAccountLinkId());
		settings = PreferenceManager.getDefaultSharedPreferences(this);
		String MemberIdGroupNumberValidString = settings.getString("MemberIdGroupNumberValid", "notSet");
		boolean hasInsuranceStatus = true;
		// hasInsuranceStatus is false only for a stored value other than "valid" or "notSet", such
		// as "notValid" after a clear or a failed carrier check.
		if (!MemberIdGroupNumberValidString.equals("valid") && MemberIdGroupNumberValidString.compareTo("notSet") != 0)  {
			hasInsuranceStatus = false;
		}
       	mLinkNavigatorString = getString(R.string.linked_navigator);
       	mRemoveNavigatorString = getString(R.string.remove_navigator);
		if(this.mMemberService != null) {
			mLinkNavigatorString = Html.fromHtml(
					String.format("Link %s Account", 
							this.mMemberService.getName())).toString();
			mRemoveNavigatorString = Html.fromHtml(
					String.format("Unlink %s Account", 
							this.mMemberService.getName())).toString();
		}

		// Navigator section (linked-unlinked)
		if (accountLinked ||
				(this.mNarrowNetworkCoBrandData != null && this.mNarrowNetworkCoBrandData.isMemberServices()
				&& !(this.isNarrowNetwork() && !hasInsuranceStatus))
		){
			findViewById(R.id.myi_navigator_layout).setVisibility(View.VISIBLE);
			if (accountLinked) {
				mNavigatorHeaderTextView.setText(R.string.accounts);
				mNavigatorDetailsTextView.setVisibility(View.GONE);
				mNavigatorLinkTextView.setText(mRemoveNavigatorString);
			} else {
				mNavigatorLinkTextView.setText(mLinkNavigatorString);
				mNavigatorDetailsTextView.setVisibility(View.VISIBLE);
				if(mMemberService!=null)
					mNavigatorDetailsTextView.setText(mMemberService.getAlmostDone());
				mNavigatorHeaderTextView.setText(R.string.youarealmostdone);
			}
		}
		else {
			findViewById(R.id.myi_navigator_layout).setVisibility(View.GONE);
		}

		// member ID and group number fields
		if ( (!this.isNarrowNetwork()) && (!this.isAetnaLikeCarrier()) ) {
			mGroupNumber7TextView.setVisibility(View.GONE);
			mGroupNumber3TextView.setVisibility(View.GONE);
			mGroupNumber5TextView.setVisibility(View.GONE);
			findViewById(R.id.dashtext01).setVisibility(View.GONE);
			findViewById(R.id.dashtext02).setVisibility(View.GONE);
			if ( (firstTime) || !(this.mSelectedCarrierAndPlans == null ||
					(this.mSelectedCarrierAndPlans.getNarrowNetwork() != null && this.mSelectedCarrierAndPlans.getNarrowNetwork().collectMemberIdGroupNum()))) {
				mGroupNumberTextView.setVisibility(View.GONE);
				mMemberIdTextView.setVisibility(View.GONE);
				findViewById(R.id.myi_groupnumber).setVisibility(View.GONE);
				findViewById(R.id.myi_memberid).setVisibility(View.GONE);
				findViewById(R.id.insinfo_msg).setVisibility(View.GONE);
				findViewById(R.id.cardImageTxt).setVisibility(View.GONE);
				findViewById(R.id.aetna_legal_button).setVisibility(View.GONE);
				if (firstTime) {
					mGroupNumber7TextView.setText("");
					mGroupNumber3TextView.setText("");
					mGroupNumber5TextView.setText("");
				}
			}
			else {
				findViewById(R.id.myi_groupnumber).setVisibility(View.VISIBLE);
				findViewById(R.id.myi_memberid).setVisibility(View.VISIBLE);
				findViewById(R.id.insinfo_msg).setVisibility(View.VISIBLE);
				findViewById(R.id.cardImageTxt).setVisibility(View.VISIBLE);
				findViewById(R.id.aetna_legal_button).setVisibility(View.VISIBLE);
				mGroupNumberTextView.setVisibility(View.VISIBLE);
				mMemberIdTextView.setVisibility(View.VISIBLE);
				
				mMemberIdTextView.setHint(R.string.enter_memberid);
				
				// Done or Enter in the single group field taps Done. setOnEditorActionListener
				// replaces any earlier listener, so running this branch again is harmless.
				mGroupNumberTextView.setOnEditorActionListener(new OnEditorActionListener() {
					
					public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
						if( (actionId == EditorInfo.IME_ACTION_DONE) ||
								(event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER) ) {
							MyInsurance.this.findViewById(R.id.myi_btn_done).performClick();
						}				
						return true;
					}
				});
				mGroupNumberTextView.setText(mInsuranceDataItem.getGroupNumber());
			}
		}
		else if (this.mSelectedCarrierAndPlans != null && ((this.mSelectedCarrierAndPlans.getNarrowNetwork() != null && !this.mSelectedCarrierAndPlans.getNarrowNetwork().collectMemberIdGroupNum()) || 
					this.mSelectedCarrierAndPlans.getId() == 0 )) {	
			findViewById(R.id.myi_groupnumber).setVisibility(View.GONE);
			findViewById(R.id.myi_memberid).setVisibility(View.GONE);
			findViewById(R.id.insinfo_msg).setVisibility(View.GONE);
			findViewById(R.id.cardImageTxt).setVisibility(View.GONE);
			mGroupNumberTextView.setVisibility(View.GONE);
			mMemberIdTextView.setVisibility(View.GONE);
			findViewById(R.id.aetna_legal_button).setVisibility(View.GONE);

			mGroupNumber7TextView.setVisibility(View.GONE);
			mGroupNumber3TextView.setVisibility(View.GONE);
			mGroupNumber5TextView.setVisibility(View.GONE);
			findViewById(R.id.dashtext01).setVisibility(View.GONE);
			findViewById(R.id.dashtext02).setVisibility(View.GONE);
		}
		else {
			findViewById(R.id.myi_groupnumber).setVisibility(View.VISIBLE);
			findViewById(R.id.myi_memberid).setVisibility(View.VISIBLE);
			findViewById(R.id.insinfo_msg).setVisibility(View.VISIBLE);
			findViewById(R.id.aetna_legal_button).setVisibility(View.VISIBLE);
			findViewById(R.id.cardImageTxt).setVisibility(View.VISIBLE);

			mGroupNumberTextView.setVisibility(View.GONE);
			mGroupNumber7TextView.setVisibility(View.VISIBLE);
			mGroupNumber3TextView.setVisibility(View.VISIBLE);
			mGroupNumber5TextView.setVisibility(View.VISIBLE);
			findViewById(R.id.dashtext01).setVisibility(View.VISIBLE);
			findViewById(R.id.dashtext02).setVisibility(View.VISIBLE);

			mMemberIdTextView.setVisibility(View.VISIBLE);
			
			mMemberIdTextView.setHint(R.string.aetna_member_id_example);
			
			mGroupNumber7TextView.setOnEditorActionListener(new OnEditorActionListener() {
				public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
					if( (actionId == EditorInfo.IME_ACTION_DONE) ||
							(event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER) ) {
						MyInsurance.this.findViewById(R.id.myi_btn_done).performClick();
					}				
					return true;
				}
			});
			// Every delete key event in one segment clears the segment after it. Returning false
			// lets the key still delete text in the field where it was pressed.
			mGroupNumber7TextView.setOnKeyListener(new OnKeyListener() {
				
				public boolean onKey(View v, int keyCode, KeyEvent event) {
				    if( (event.getKeyCode() == KeyEvent.KEYCODE_DEL) ) {
				    	mGroupNumber3TextView.setText("");
				    }
					return false;
				}
			});

			mGroupNumber3TextView.setOnKeyListener(new OnKeyListener() {
				
				public boolean onKey(View v, int keyCode, KeyEvent event) {
				    if( (event.getKeyCode() == KeyEvent.KEYCODE_DEL) ) {
				    	mGroupNumber5TextView.setText("");
				    }
					return false;
				}
			});

			mGroupNumber3TextView.setOnEditorActionListener(new OnEditorActionListener() {
				public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
					if( (actionId == EditorInfo.IME_ACTION_DONE) ||
							(event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER) ) {
						MyInsurance.this.findViewById(R.id.myi_btn_done).performClick();
					}				
					return true;
				}
			});

			mGroupNumber5TextView.setOnKeyListener(new OnKeyListener() {
				
				public boolean onKey(View v, int keyCode, KeyEvent event) {
					return false;
				}
			});

			mGroupNumber5TextView.setOnEditorActionListener(new OnEditorActionListener() {
				public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
					if( (actionId == EditorInfo.IME_ACTION_DONE) ||
							(event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER) ) {
						MyInsurance.this.findViewById(R.id.myi_btn_done).performClick();
					}				
					return true;
				}
			});

			// The watcher moves focus to the next segment once a segment reaches its full length.
			mGroupNumber7TextView.addTextChangedListener( 
					new CustomTextWatcher(mGroupNumber7TextView));

			mGroupNumber3TextView.addTextChangedListener( 
					new CustomTextWatcher(mGroupNumber3TextView));
			
			
			// On a normal pass for isAetnaLikeCarrier() items the typed values stay and the legal
			// button shows, and the info text hides when the item has an employer. Every other
			// case empties all group fields, and hides the whole entry area unless the plan's
			// group-number rule contains "MemberId".
			if ( (!firstTime) && this.isAetnaLikeCarrier()) {
				findViewById(R.id.aetna_legal_button).setVisibility(View.VISIBLE);
				if (mInsuranceDataItem.getEmployerId() > 0) {
					findViewById(R.id.insinfo_msg).setVisibility(View.GONE);
				} else
					findViewById(R.id.insinfo_msg).setVisibility(View.VISIBLE);
			} else {
				mGroupNumberTextView.setText("");
				mGroupNumber7TextView.setText("");
				mGroupNumber3TextView.setText("");
				mGroupNumber5TextView.setText("");
				findViewById(R.id.aetna_legal_button).setVisibility(View.GONE);
				findViewById(R.id.insinfo_msg).setVisibility(View.VISIBLE);
				findViewById(R.id.cardImageTxt).setVisibility(View.VISIBLE);

				if (!this.isCarrierCollectingMemberId()) {
					mGroupNumberTextView.setVisibility(View.GONE);
					mMemberIdTextView.setVisibility(View.GONE);
					findViewById(R.id.myi_groupnumber).setVisibility(View.GONE);
					findViewById(R.id.myi_memberid).setVisibility(View.GONE);
					findViewById(R.id.insinfo_msg).setVisibility(View.GONE);
					findViewById(R.id.cardImageTxt).setVisibility(View.GONE);
					findViewById(R.id.aetna_legal_button).setVisibility(View.GONE);
				}
			}

			// Fills the segments from the stored group number split on "-". "1234567-001-00001"
			// fills all three; "1234567" sets only the first, and the other two keep whatever they
			// held; "" splits to one empty token and clears all three.
			String groupNumber7 = mInsuranceDataItem.getGroupNumber();
			String[] tokens7 = groupNumber7.split("-");
			if (tokens7.length >  0) {
				mGroupNumber7TextView.setText(tokens7[0]);
				if (tokens7[0].equals("") && tokens7.length == 1) {
					mGroupNumber3TextView.setText("");
					mGroupNumber5TextView.setText("");
				}				
			}

			if (tokens7.length > 1) {
				mGroupNumber3TextView.setText(tokens7[1]);
			}
			
			if (tokens7.length > 2) {
				mGroupNumber5TextView.setText(tokens7[2]);
			}
		}
	    
	} 


   /**
    * Opens the member-card help dialog, and the mWtfOpened guard lets only one open at a time. It
    * starts with the bundled card image and strings. For a loaded carrier with narrow-network data
    * it switches the title and text to the carrier's and downloads the carrier's card image in the
    * background. The dialog is shown right away, and the downloaded image replaces the bundled one
    * when it arrives.
    */
   public void onShowCardImage(View v) {
   		if (!mWtfOpened) {
			mWtfOpened = true;
		} else
			return;

   		Drawable imageDrawable = getResources().getDrawable(R.drawable.membercard);
   		
   		String title = getString(R.string.memberid_title);
   		String content = getString(R.string.membercard_str);
	   	
	    LayoutInflater li = getLayoutInflater();
	    final View v1 = li.inflate(R.layout.membercard, (ViewGroup) findViewById(R.id.membercard));

   		if (this.mInsuranceDataItem.getCarrierId()>0 && 
   			this.mSelectedCarrierAndPlans.getName() != null &&
   			this.mSelectedCarrierAndPlans.getNarrowNetwork() != null ) {
   		  new AsyncTask<String, Void, Drawable>() {
   			@Override
   			protected Drawable doInBackground(String... urls) {
   			Drawable imageDrawable = null;
   			Bitmap bMap = null;
   			URL url = null;
   			HttpURLConnection connection = null;
	   		try {
		        // A malformed URL leaves url null, so no connection is opened, null is returned
		        // and the bundled image stays.
		        url = new URL(urls[0]);
		    } catch (MalformedURLException e) {
		        e.printStackTrace();
		    }
	    
		   	try {
		   	    // The download runs off the UI thread with 30-second connect and read
		   	    // timeouts; the card shows the bundled image until it arrives.
		   	    if (url != null)
		   	        connection = (HttpURLConnection) url.openConnection();
		   	} catch (IOException e) {
		   	    e.printStackTrace();
		   	}
		   	if (connection != null) {
		   	connection.setConnectTimeout(30000);
		   	connection.setReadTimeout(30000);
		   	connection.setInstanceFollowRedirects(true);
		   	connection.setDoInput(true);

		   	try {
		   	    connection.connect();
		   	} catch (IOException e) {
		   	    e.printStackTrace();
		   	}

		   	InputStream inputStream = null;
		   	try {
		   	    inputStream = connection.getInputStream();
		   	} catch (IOException e) {
		   		e.printStackTrace();
		   	}

		   	bMap = BitmapFactory.decodeStream(inputStream);
		   	imageDrawable = new BitmapDrawable(getResources(), bMap);
		   	}
		   	return imageDrawable;
   			}

   			@Override
   			protected void onPostExecute(Drawable imageDrawable) {
   				// Runs on the UI thread after the download. A null result, from a bad URL or a
   				// failed connection, leaves the image as it was.
   				ImageViewZoom membercardimage = (ImageViewZoom) v1.findViewById(R.id.membercard);
   				if (imageDrawable != null) {
   					membercardimage.setImage(imageDrawable);
   					membercardimage.invalidate();
   				}
   			}
   		  }.execute(this.mSelectedCarrierAndPlans.getNarrowNetwork().getWTFLogoUrl());
		   	
		   	// Title and text switch to the carrier's at once, while the image follows later from
		   	// the download.
		   	title = this.mSelectedCarrierAndPlans.getNarrowNetwork().getWTFHeader();
		   	content = this.mSelectedCarrierAndPlans.getNarrowNetwork().getWTFContent();
		   	
   	   	}
	   	
		memberCardBuilder = new AlertDialog.Builder(this);
		memberCardBuilder.setTitle(title);
		memberCardBuilder.setInverseBackgroundForced(true);
		memberCardBuilder.setView(v1);
		memberCardBuilder.create();
		TextView tv = (TextView) v1.findViewById(R.id.membercard_txt);
		Spanned spanned = Html.fromHtml(content);
		tv.setClickable(true);
		tv.setText(spanned);
		tv.setMovementMethod(LinkMovementMethod.getInstance());

    	// The layout depends on the screen size. Large screens get the bigger icon and 20sp text;
    	// otherwise a display wider than 480 pixels gets the bigger icon and 15sp text, and a
    	// narrower one gets the small icon at the default text size.
    	int screenSize = getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
    	int width = getWindowManager().getDefaultDisplay().getWidth();
        switch(screenSize) {
		// Large screen
		case Configuration.SCREENLAYOUT_SIZE_LARGE:
			memberCardBuilder.setIcon(R.drawable.talrilia32);
			tv.setTextSize(20);
			break;
		default:
			if (width > 480) {
				memberCardBuilder.setIcon(R.drawable.talrilia32);
				tv.setTextSize(15);
			} else
				memberCardBuilder.setIcon(R.drawable.talrilia16);
			break;
		}
	   final ImageViewZoom membercardimage = (ImageViewZoom) v1.findViewById(R.id.membercard);

	   if (imageDrawable != null)
		   membercardimage.setImage(imageDrawable);

	   //////////////
	   // zoom
	   //////////////
       ZoomButton zoombutton = (ZoomButton) v1.findViewById(R.id.zoomButton);

	   // The zoom button only passes its click to the card image view.
	   zoombutton.setOnClickListener(new View.OnClickListener() {

            public void onClick(View view) {
				membercardimage.onZoomButtonClicked();
			}
        });

		// OK clears the guard so the card can be opened again.
		memberCardBuilder.setPositiveButton("OK", new DialogInterface.OnClickListener() {

			public void onClick(DialogInterface dialog, int which) {
				mWtfOpened = false;
			}
		});
		memberCardBuilder.show();
	}
    	
   /**
    * Narrow-network and isAetnaLikeCarrier() items join the trimmed segments, putting a dash
    * before each later segment that is not empty. "1234567", "001", "00001" gives
    * "1234567-001-00001"; "1234567", "", "00001" gives "1234567-00001"; "", "001", "" gives
    * "-001". Other items use the trimmed single field.
    */
   @TargetApi(Build.VERSION_CODES.GINGERBREAD)
   final String combineGroupNumber() {
       String groupnumber = "";
	   if ( (this.isNarrowNetwork()) || (this.isAetnaLikeCarrier()) ) {
	       	if (!mGroupNumber7TextView.getText().toString().trim().isEmpty()) {
	          	groupnumber = mGroupNumber7TextView.getText().toString().trim();
	       	}
	       	if (!mGroupNumber3TextView.getText().toString().trim().isEmpty())  
	       	{
	          	groupnumber = groupnumber + "-";
	          	groupnumber = groupnumber + mGroupNumber3TextView.getText().toString().trim();
	       	}

	  		if (!mGroupNumber5TextView.getText().toString().trim().isEmpty()) 
	  		{
	          	groupnumber = groupnumber + "-";
	          	groupnumber = groupnumber + mGroupNumber5TextView.getText().toString().trim();
	       	}
		} else {
		    groupnumber = mGroupNumberTextView.getText().toString().trim();
		}
		return groupnumber;
   }

   /**
    * Moves focus forward while a segmented group number is typed. It holds the field it watches,
    * so one class can serve both the first and the second segment.
    */
   private class CustomTextWatcher implements TextWatcher {

	   	private EditText mEditText;
	   	
	   	public CustomTextWatcher(EditText e) {
	   		mEditText = e;
	   	}

		
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			
		}

		
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			
		}

		
		/**
		 * Checks the length after every change. So the 7-character first segment and the
		 * 3-character second segment move focus onward whenever they reach that length, which also
		 * happens when deleting brings a longer entry back down to it.
		 */
		public void afterTextChanged(Editable s) {
			if( (s.length() == 7) && (mEditText == mGroupNumber7TextView) ) {
				// move to the next.
				mGroupNumber3TextView.requestFocus();
			}
			else if( (s.length() == 3) && (mEditText == mGroupNumber3TextView) ) {
				// move to the next.
				mGroupNumber5TextView.requestFocus();
			}
			
		}
		
   }

   /**
    * Does nothing while the carrier picker is already showing. Otherwise it reuses the existing
    * dialog with its filter reset, or creates it from mListOfCarriers the first time.
    */
   final void showInsuranceCarrierDialog() {
	   	if(mInsuranceCarriersDialog!=null && mInsuranceCarriersDialog.mDialogShowing)
	   	{
	   		return;
	   	}
	   	else {
	   		AnalyticsService.showInsuranceCarrierSelectScreen(this);
		   	if (this.mInsuranceCarriersDialog == null) {
		   		mInsuranceCarriersDialog = new InsuranceCarriersDialog(this, mListOfCarriers, mMyInsuranceDialogListener);
		   	}
		   	else
		   		mInsuranceCarriersDialog.onResetFilter();
		   	mInsuranceCarriersDialog.show();
	   	}
	   	
	}
	
	/**
	 * Opens only when the item has a carrier id above zero and the carrier or plan row was tapped.
	 * A new dialog is built each time from the current carrier's plans, so it always lists the
	 * latest carrier.
	 */
	final void showInsuranceCarrierPlansDialog() {
		if ((mInsuranceDataItem.getCarrierId()>0) && (mCarrierSelectionNew)) {
			mInsuranceCarrierPlansDialog = new InsuranceCarrierPlansDialog(this, this.mSelectedCarrierAndPlans.getCarrierPlans(), mMyInsuranceDialogListener);
			mInsuranceCarrierPlansDialog.show();
	   	}
	}
	
	/**
	 * A new employers dialog is built for each list the server returns.
	 */
	final void showEmployersDialog(List<Employer> employers)
	{
		mEmployersDialog = new EmployersDialog(this, employers, mMyInsuranceDialogListener);
		mEmployersDialog.show();
	}
	
	/**
	 * Gets the single-carrier reply requested by getCarrierFromApi and passes it to
	 * getCarrierDetails; the list callback does nothing here.
	 */
	private CarrierAndPlansSolutionsHelper.CarrierSolutionsHelperListener mCarrierHelperListener = new CarrierAndPlansSolutionsHelper.CarrierSolutionsHelperListener() {
		
		@Override
		public void onError(Exception e) {
			hideLoadingDialog();
			Utilities.createConfirmDialog_Ok(MyInsurance.this,
				"Failed to retrieve insurance carrier from server.", R.string.error);
		}
		
		@Override
		public void onFoundCarrier(InsuranceCarrierFromApi jarrayCarrier) {
			hideLoadingDialog();

			getCarrierDetails(jarrayCarrier);
		}

		@Override
		public void onGotCarriers(List<SkinnyInsuranceCarrierFromApi> carriers) {
		}

		// Makes the server's carrier the selected one and brings the item in line with it. It
		// finds the item's plan among the new carrier's plans, sets the item's carrier id, name
		// and login type, and lays out the fields. Then it either fetches co-brand data or, for
		// carriers that do not collect member ID and group number, drops co-brand data and resets
		// the stored flags. Any exception blanks the plan row.
		void getCarrierDetails(InsuranceCarrierFromApi jarrayCarrier)
		{
			try {
				InsuranceCarrierPlanFromApi plan = null;

				if(mInsuranceDataItem.getPlanId() > 0)
				{
					mSelectedCarrierAndPlans.setSelectedPlan(mInsuranceDataItem.getPlanId());
					plan = mSelectedCarrierAndPlans.getSelectedPLan();
				}


				mSelectedCarrierAndPlans = jarrayCarrier;
				
				mCarrierTextView.setText(mSelectedCarrierAndPlans.getName());

				if(mInsuranceDataItem!=null && mInsuranceDataItem.getPlanId() > 0)
				{
					// The item's plan is looked up in the new carrier's plans (the screen's first carrier
					// object has none). setSelectedPlan returns null when the new carrier has no plan
					// with that id. The item's plan is then reset to -1 and "".
					plan = mSelectedCarrierAndPlans.setSelectedPlan(mInsuranceDataItem.getPlanId());
					if(plan != null)
					{
						mInsuranceDataItem.setPlanId(plan.getCarrier_plan_id());
						mInsuranceDataItem.setPlanName(plan.getName());
						mInsuranceDataItem.setPlanGrpNumValidation(plan.getgroup_number_validation());
					}
					else
					{
						mInsuranceDataItem.setPlanId(-1);
						mInsuranceDataItem.setPlanName("");
						mInsuranceDataItem.setPlanGrpNumValidation("");
					}
				}
				else
				{
					// With no stored plan, the plan is cleared. The group-number rule then falls
					// back to the carrier's narrow-network rule, or to "" when the carrier has no
					// narrow-network data.
					mSelectedCarrierAndPlans.setSelectedPlan(-1);

					if (mInsuranceDataItem != null) {
						mInsuranceDataItem.setPlanId(-1);
						mInsuranceDataItem.setPlanName("");
						if (mSelectedCarrierAndPlans != null && mSelectedCarrierAndPlans.getNarrowNetwork() != null) {
							mInsuranceDataItem.setPlanGrpNumValidation(mSelectedCarrierAndPlans.getNarrowNetwork().getGroupNumberValidation());
						} else {
							mInsuranceDataItem.setPlanGrpNumValidation("");
						}
					}

					mPlanTextView.setText("");
				}

				if(isAetnaCarrier(mInsuranceDataItem))
				{
					mSelectedCarrierAndPlans.setName(NonDbConstants.CARRIER_TYPE_AETNA);

				}

				if(TextUtils.isEmpty(mSelectedCarrierAndPlans.getName()))
				{
					mPlanTextView.setText("");
				}
				else
					mPlanTextView.setText(mSelectedCarrierAndPlans.getPlanName());

				if (mPlanTextView.getText() == "" ){
					mInsuranceTourTextView.setVisibility(View.VISIBLE);
				}
				else{
					mInsuranceTourTextView.setVisibility(View.GONE);
				}


				// The login type follows from the carrier: narrow-network data gives
				// CARRIER_TYPE_NARROW_NETWORK; otherwise a name equal to CARRIER_TYPE_AETNA gives
				// that type and anything else gives CARRIER_TYPE_NON_NARROW_NETWORK. The
				// member-service address is cleared in both non-narrow-network cases.
				if (mSelectedCarrierAndPlans.getNarrowNetwork() != null && mInsuranceDataItem != null) {
					mInsuranceDataItem.setCarrierId(mSelectedCarrierAndPlans.getId());
					mInsuranceDataItem.setCarrierName(mSelectedCarrierAndPlans.getNarrowNetwork().getCarrierName());
				    mInsuranceDataItem.setNarrowNetworkLogin(NonDbConstants.CARRIER_TYPE_NARROW_NETWORK);
		    			
				} else {
					if (mInsuranceDataItem != null) {
						mInsuranceDataItem.setCarrierId(mSelectedCarrierAndPlans.getId());
					}

					if (!TextUtils.isEmpty(mSelectedCarrierAndPlans.getName()) && mSelectedCarrierAndPlans.getName().equals(NonDbConstants.CARRIER_TYPE_AETNA)) {
						mInsuranceDataItem.setNarrowNetworkLogin(NonDbConstants.CARRIER_TYPE_AETNA);
						mInsuranceDataItem.setMemberServiceAddress("");
					} else {
						if (mInsuranceDataItem != null) {
							mInsuranceDataItem.setNarrowNetworkLogin(NonDbConstants.CARRIER_TYPE_NON_NARROW_NETWORK);
							mInsuranceDataItem.setMemberServiceAddress("");
						}
					}
				}

				if (mInsuranceDataItem != null) {
					// The selected carrier's name written here replaces the narrow-network carrier
					// name set a few lines above.
					mInsuranceDataItem.setCarrierName(mSelectedCarrierAndPlans.getName());
				}
				setGroupNumberLayoutAndVisibility(false);

				// Carriers that collect member ID and group number, or have no narrow-network
				// data, ask the server for co-brand data. Otherwise all co-brand state is dropped
				// and the layout runs again without it.
				if(mSelectedCarrierAndPlans == null ||
						mSelectedCarrierAndPlans.getNarrowNetwork() == null ||
						mSelectedCarrierAndPlans.getNarrowNetwork().collectMemberIdGroupNum()) {
					getCoBrandDataFromApi();
				} else {
					mNarrowNetworkCoBrandData = null;
					mMemberService = null;
					PreferenceManager.getDefaultSharedPreferences(MyInsurance.this).edit()
							.putString("MemberIdGroupNumberValid", "notValid").commit();
					NarrowNetworkHelper.clearAdminFlags(MyInsurance.this);
					PreferenceManager.getDefaultSharedPreferences(MyInsurance.this).edit()
							.putString("AetnaSyncFlag",  "noUpdateNeeded").commit();
					PreferenceManager.getDefaultSharedPreferences(MyInsurance.this).edit()
							.putString("MemberIdGroupNumberValid",  "notValid").commit();
					setGroupNumberLayoutAndVisibility(false);
				}

				showSaveSuccessfulIfNecessary();
			} catch (Exception e) {
				mPlanTextView.setText("");
				e.printStackTrace();
			}
		}
	};
	
	/**
	 * Gets the carrier list for the carrier row: the list is cached and the picker opens; a
	 * failure shows an error dialog.
	 */
	private CarrierAndPlansSolutionsHelper.CarrierSolutionsHelperListener mCarrierSolutionsHelperListener = new CarrierAndPlansSolutionsHelper.CarrierSolutionsHelperListener() {
		
		@Override
		public void onError(Exception e) {
			hideLoadingDialog();
			Utilities.createConfirmDialog_Ok(MyInsurance.this,
					"Failed to retrieve insurance carrier from server.", R.string.error);
		}
		
		@Override
		public void onGotCarriers(List<SkinnyInsuranceCarrierFromApi> carriers) {
			hideLoadingDialog();

			// The carrier list fills the carrier picker.
			mListOfCarriers = carriers;
			showInsuranceCarrierDialog();
		}

		@Override
		public void onFoundCarrier(InsuranceCarrierFromApi carrier) {
		}
	};
	
	/**
	 * Gets employers for the employer row: a list opens the picker, and an error only hides the
	 * loading dialog.
	 */
	EmployerSolutionsHelper.EmployerSolutionsHelperListener mEmployerSolutionsHelperListener = new EmployerSolutionsHelper.EmployerSolutionsHelperListener() {
		
		@Override
		public void onGotEmployers(List<Employer> employers) {
			hideLoadingDialog();
			showEmployersDialog(employers);
		}
		
		@Override
		public void onError(Exception e) {
			hideLoadingDialog();
		}
	};

    /**
     * A failure to show the loading dialog is printed and ignored, so the carrier request still
     * goes out. Its reply reaches mCarrierHelperListener and then getCarrierDetails.
     */
    final void getCarrierFromApi(int carrierId) {
    	try { showLoadingDialog(); } catch (Exception e) {e.printStackTrace();}
    	CarrierAndPlansSolutionsHelper.getCarrier(this, carrierId, this.mCarrierHelperListener);
    }
	
	/**
	 * Gets every picker choice and edits mInsuranceDataItem directly; the edits are stored by the
	 * next save on Done or pause.
	 */
	private MyInsuranceDialogListener mMyInsuranceDialogListener = new MyInsuranceDialogListener() {

		// Clears mNeedsValidation so a save before Done keeps the typed member ID and group number
		// out of the item, then fetches the full carrier. Row visibility is set at once from the
		// item as it stands, before the carrier reply arrives.
		@Override
		public void onSelectedInsuranceCarrier(final SkinnyInsuranceCarrierFromApi insuranceCarrier) 
		{
			try {
				showLoadingDialog();
			} catch (Exception e) {}
			mNeedsValidation = false;
			getCarrierFromApi(insuranceCarrier.getId());
			mMyInsuranceScreenFinished = false;
			setEmployerAndPlanVisibility();
		}

		@Override
		public void onSelectedInsuranceCarrierPlan(final InsurancePlanFromApi insurancePlan) 
		{
			// The plan's group-number rule decides the group row. For the AETNA_CARRIER_ID carrier
			// an empty or "MemberId" rule is replaced by the carrier's narrow-network rule.
			// isAetnaLikeCarrier() items and the rules "GroupNumber" or "MemberId,GroupNumber"
			// show the group row and lay it out; "MemberId" hides it and empties every group
			// field; any other rule leaves the row as it is.
			InsuranceCarrierPlanFromApi plan = (InsuranceCarrierPlanFromApi) insurancePlan;

			mSelectedCarrierAndPlans.setSelectedPlan(plan.getCarrier_plan_id());
			mInsuranceDataItem.setPlanId(plan.getCarrier_plan_id());
    	    mInsuranceDataItem.setPlanName(plan.getName());
    	    mInsuranceDataItem.setPlanGrpNumValidation(plan.getgroup_number_validation());

			String planGrpNumValidation = mInsuranceDataItem.getPlanGrpNumValidation();
			if( ( TextUtils.isEmpty(planGrpNumValidation) || planGrpNumValidation.equals("MemberId")) && mInsuranceDataItem.getCarrierId() == NonDbConstants.AETNA_CARRIER_ID) {
				planGrpNumValidation = mSelectedCarrierAndPlans.getNarrowNetwork().getGroupNumberValidation();
			}
			if (isAetnaLikeCarrier(mInsuranceDataItem) ||
					planGrpNumValidation.equals("GroupNumber") ||
					planGrpNumValidation.equals("MemberId,GroupNumber")) {
				findViewById(R.id.myi_groupnumber_layout).setVisibility(View.VISIBLE);
				setGroupNumberLayoutAndVisibility(false);
			} else if (planGrpNumValidation.equals("MemberId")){
				findViewById(R.id.myi_groupnumber_layout).setVisibility(View.GONE);
				mGroupNumberTextView.setText("");
				mGroupNumber7TextView.setText("");
				mGroupNumber3TextView.setText("");
				mGroupNumber5TextView.setText("");
			}
		}

		// Picking an employer clears the carrier and plan in both the item and the rows, and sets
		// the login type to CARRIER_TYPE_NON_NARROW_NETWORK.
		public void onSelectedEmployer(final Employer employer)
		{
			mInsuranceDataItem.setEmployerName(employer.getName());
			mInsuranceDataItem.setEmployerId(employer.getId());

    	    mInsuranceDataItem.setPlanId(-1);
    	    mInsuranceDataItem.setPlanName("");
    	    mInsuranceDataItem.setCarrierId(-1);
    	    mInsuranceDataItem.setNarrowNetworkLogin(NonDbConstants.CARRIER_TYPE_NON_NARROW_NETWORK);

    	    mSelectedCarrierAndPlans.setName("");
    	    mCarrierTextView.setText("");
    	    mPlanTextView.setText("");

    	    mEmployerTextView.setText(employer.getName());
		}

		public void removeCoBrand() {
			NarrowNetworkHelper.clearAdminFlags(MyInsurance.this);
			// at this point we do not know whether we just selected a bad NN, or an invalidated Aetna,
			// so invalidate both.
			PreferenceManager.getDefaultSharedPreferences(MyInsurance.this).edit()
					.putString("AetnaSyncFlag",  "noUpdateNeeded").commit();
			PreferenceManager.getDefaultSharedPreferences(MyInsurance.this).edit()
					.putString("MemberIdGroupNumberValid",  "notValid").commit();
		}

		// Resets the carrier, login type, member ID, group number and plan, then drops the stored
		// co-brand flags through removeCoBrand.
		public void clearCarrier() {
    		mInsuranceDataItem.setCarrierId(-1);
      	   	mInsuranceDataItem.setNarrowNetworkLogin("0");
            
          	mInsuranceDataItem.setGroupNumber("");
          	mInsuranceDataItem.setMemberId("");
        	mInsuranceDataItem.setPlanId(-1);
        	mInsuranceDataItem.setPlanName("");
			removeCoBrand();
        }

		// Clears the plan id and name but leaves the plan row text and the group-number rule as
		// they are.
		public void clearPlan() {
			mInsuranceDataItem.setPlanId(-1);
			mInsuranceDataItem.setPlanName("");
		}

		// Clears the employer in the item and in the row, using the same -1 as other cleared ids.
		public void clearEmployer() 
		{
			mInsuranceDataItem.setEmployerName("");
			mInsuranceDataItem.setEmployerId(-1);
			mEmployerTextView.setText("");
		}

		// Backing out of a picker only hides the loading dialog that was shown when it opened.
		public void onBackPressed() {
			hideLoadingDialog();
		}

		// Starts the system speech recognizer; onActivityResult sends its result to whichever
		// picker is showing.
		public void onRequestVoiceRecognition(AlertDialog alertDialog) {
			startActivityForResult(new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH), VOICE_REQUEST_CODE);
		}

	};

	/**
	 * True only when the stored validity flag is exactly "valid". A missing flag, "notSet" or
	 * "notValid" all give false.
	 */
	private boolean isPreferencesMemberIdGroupNumValid() {
		Boolean isMemberIdGroupNumValid = null;
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
		String validityString = settings.getString("MemberIdGroupNumberValid", null);
		if (validityString != null) {
			isMemberIdGroupNumValid = validityString.equals("valid");
		}
		return isMemberIdGroupNumValid == null ? false : isMemberIdGroupNumValid;
	}

}
