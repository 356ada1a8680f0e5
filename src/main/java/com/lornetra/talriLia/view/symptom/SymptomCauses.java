/*
 * Shows the possible causes (diseases) of one symptom, optionally refined through a multi-symptom
 * shelf with gender, age range and follow-up questions. onCreate resolves the symptom from saved
 * state or intent extras. onResume loads causes from MultiSymptomsApiWorker when online and the
 * symptom allows it, or from the local database otherwise, and both paths end in populateDiseases,
 * which inserts section headers into mDiseases before handing it to the animated list. Shelf
 * changes reach SymptomCausesShelfListener, which logs them and calls
 * updateCausesBecauseOfUserInput to request a fresh list, while a connectivity receiver registered
 * between onResume and onPause reloads or cancels requests as the network changes.
 */
package com.lornetra.talriLia.view.symptom;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.TextView;
import android.widget.Toast;

import com.ralvanix.tpi.analytics.AnalyticsService;
import com.elleno.asotracking.EllenoTrackingManager;
import com.lornetra.talriLia.TalriliaBaseActivity;
import com.lornetra.talriLia.MyApplication;
import com.lornetra.talriLia.R;
import com.lornetra.talriLia.adapter.SymptomCausesAdapter;
import com.lornetra.talriLia.model.Disease;
import com.lornetra.talriLia.model.Symptom;
import com.lornetra.talriLia.model.UserInterviewResult;
import com.lornetra.talriLia.providers.ProviderManager;
import com.lornetra.talriLia.view.disease.DiseaseDetail;
import com.lornetra.talriLia.view.provider.LocationResolver;
import com.lornetra.talriLia.view.provider.NetworkManager;
import com.lornetra.talriLia.view.provider.ProviderList;
import com.lornetra.talriLia.widget.CriticalSymptomDialog;

import java.util.ArrayList;
import java.util.List;

/**
 * State lives in package-visible fields so the static nested listener and shelf opener can read
 * and change it through their causes reference.
 */
public class SymptomCauses extends TalriliaBaseActivity {
	/**
	 * Milliseconds to wait after the first successful API load before opening the shelf.
	 */
	private static final int SHELF_OPEN_DELAY = 500;
	MultisymptomShelf mMultiSymptomShelf;
	AnimatedSortListView<Disease> mDiseaseList;
	/**
	 * Database id of the chief symptom; saved in onSaveInstanceState so a recreated activity
	 * reloads the same symptom.
	 */
	private long symptomId;
	Symptom mSymptom;
	/**
	 * Causes currently shown, including any header rows inserted by populateDiseases; the click
	 * listener indexes into it by list position.
	 */
	ArrayList<Disease> mDiseases;
	TextView mMessageText;
	CriticalSymptomDialog mLifeThreateningDialog;
	/**
	 * Last known connectivity; the receiver compares against it so only a real change triggers a
	 * reload or a cancel.
	 */
	boolean mNetworkAvailable;
	/**
	 * Set just before the delayed first opening so onShelfStateChanged reports that open as
	 * "default"; cleared after one use.
	 */
	boolean nextOpenIsDefault;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.symptom_causes);
        MyApplication.kochavaEvent("Symptom Deep View", null);
        EllenoTrackingManager.uploadPurchase(this, EllenoTrackingManager.PurchaseEvent.EVENT1, 0.00, "USD");
		
	    mMultiSymptomShelf = (MultisymptomShelf) findViewById(R.id.multisymptomShelf);
		mDiseaseList = (AnimatedSortListView<Disease>) findViewById(R.id.diseases_list);
		mMessageText = (TextView) findViewById(R.id.messageText);
		
        mDiseaseList.setFastScrollEnabled(true);
        mDiseaseList.setOnItemClickListener(itemClickListener);
        mDiseaseList.setOnScrollListener(mListScrollListener);
        
        // The saved gender and age range seed the shelf, so choices stored by the shelf listener
        // on earlier visits carry over.
        UserInterviewResult userInput = UserInterviewResult.getFromSaved(this);
        UserInterviewResult.GENDER defaultGender = userInput.getGender();
        UserInterviewResult.AGE_RANGE defaultAgeRange = userInput.getAgeRange();
	    
	    mMultiSymptomShelf.setGender(defaultGender);
	    mMultiSymptomShelf.setAgeRange(defaultAgeRange);
	    mMultiSymptomShelf.setMultisymptomShelfListener(mMultisymptomShelfListener);
	    
	    Long id = symptomId;
		Bundle bundle = getIntent().getExtras();
		
		if(id != null && id > 0){
			symptomId = id;
			mSymptom = sDbHelper.getSymptom(symptomId);
		}else{
			// Lookup order: a saved id from a recreated activity wins, then an explicit symptomId
			// extra, then a chief-complaint id extra mapped through the database; -1 marks that
			// nothing was saved.
			symptomId = (savedInstanceState != null) ? savedInstanceState.getLong("symptomId") : -1;
			if(symptomId == -1 && bundle != null){
				if(bundle.containsKey("symptomId")){
					symptomId = bundle.getLong("symptomId");
					mSymptom = sDbHelper.getSymptom(symptomId);
				}else{
					// Without a symptomId extra, the symptomCcId extra is used and the real id is
					// taken from the loaded symptom.
					int ccId = bundle.getInt("symptomCcId");
					mSymptom = sDbHelper.getSymptomByCcId(ccId);
					symptomId = mSymptom.getId();
				}
			}else if(symptomId > 0){
				// recreated (e.g. turned): the saved id
				mSymptom = sDbHelper.getSymptom(symptomId);
			}
		}
		// Any path that fails to find a symptom ends the screen here, before later code
		// dereferences mSymptom.
		if(mSymptom == null){
			finish();
			return;
		}
		// The chief symptom is marked as answered yes because prepareSymptomsForApi sends it
		// first, alongside the follow-up answers.
		mSymptom.setAnswer(Symptom.ANSWER.YES);
		
        //Clickstream data
           if(bundle.getBoolean("GLOBAL_SEARH")) {
               captureData("global_search", mSymptom.getCcnid(), "symptom");
           }
		
		//alert we have a lifeThreatening sympotm right after we open this view.
		if(mSymptom.isLifeThreatening()){
			// Shown as soon as the screen opens; the dialog's buttons are handled by
			// mCriticalSymptomDialogListener.
			showLifeThreateningDialog();
		}
		
		// Symptoms without the multi-symptom feature hide the shelf, and getInitialCauses then
		// always takes the database path for them.
		if(!mSymptom.isMspEnabled()){
			mMultiSymptomShelf.setVisibility(View.GONE);
		}else{
			captureData("msp_gender", mSymptom.getCcnid(), "default_" + defaultGender.CLICKSTREAM_TEXT);
			captureData("msp_age", mSymptom.getCcnid(), "default");
		}
		// The message view appears only when an API response carries messages, which also hides
		// the list.
		mMessageText.setVisibility(View.GONE);
		mMultiSymptomShelf.setSymtomName(mSymptom.getName());
		
		// Read once here; later changes arrive through mNetworkChangeReceiver while the activity
		// is resumed.
		mNetworkAvailable = isNetworkAvailable();
	}
	
	/**
	 * Records the warning in both clickstream and analytics, then opens the dialog, keeping it in
	 * a field so the button handlers can cancel it.
	 */
	private void showLifeThreateningDialog(){
		captureData("msp_warning", mSymptom.getCcnid(), "show");
		AnalyticsService.showSymptomMedicalWarningScreen(getApplicationContext(), Long.toString(mSymptom.getCcnid()));
		
        mLifeThreateningDialog = new CriticalSymptomDialog(this);
        mLifeThreateningDialog.setCriticalSymptomDialogListener(mCriticalSymptomDialogListener);
        mLifeThreateningDialog.show();
	}
	
	@Override
	protected void showProviders(Location location, String googleAddress) {
		// Builds a provider manager for the API host and resolves the location; mGeocoderListener
		// receives either the coordinates or the failure.
		ProviderManager providerManager = new ProviderManager(new NetworkManager(mContext),
		        "https://api.symptoms.example");
		LocationResolver.resolve(providerManager, location, googleAddress, mGeocoderListener);
	}
	
	private CriticalSymptomDialog.CriticalSymptomDialogListener mCriticalSymptomDialogListener = new CriticalSymptomDialog.CriticalSymptomDialogListener() {
		
		@Override
		public void onViewPossibleCausesClick() {
			captureData("msp_warning", mSymptom.getCcnid(), "view_causes");
			AnalyticsService.trackSymptomMedicalWarningViewConditions(getApplicationContext(), Long.toString(mSymptom.getCcnid()));
			mLifeThreateningDialog.cancel();
		}
		
		@Override
		public void onFindEmergencyRoomClick() {
			captureData("msp_warning", mSymptom.getCcnid(), "find_er");
			AnalyticsService.trackSymptomMedicalWarningEr(getApplicationContext(), Long.toString(mSymptom.getCcnid()));
			mLifeThreateningDialog.cancel();
			// mProviderCategory is set before showDialog(1) so the value is already in place when
			// that dialog runs.
			mProviderCategory = 1;
			AnalyticsService.showChooseLocationScreen(getApplicationContext());
			showDialog(1);
		}
		
		@Override
		public void onCall911Click() {
			AnalyticsService.trackCall911(getApplicationContext());
			AnalyticsService.trackSymptomMedicalWarning911(getApplicationContext(), Long.toString(mSymptom.getCcnid()));
			captureData("msp_warning", mSymptom.getCcnid(), "call_911");
			// ACTION_DIAL only fills in the dialer with the number; the user still places the
			// call.
			Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse(String.format("tel:%s", "911")));
			startActivity(intent);
			mLifeThreateningDialog.cancel();
		}
	};
	
	/**
	 * Close the MSP shelf when the user scrolls the list.
	 */
	private AbsListView.OnScrollListener mListScrollListener = new AbsListView.OnScrollListener(){
		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {
	        // Any scroll state change, including the start of a drag, closes an open shelf so it
	        // does not cover the list.
	        MultisymptomShelf.SHELF_STATE shelfState = mMultiSymptomShelf.getShelfState();
	        if(shelfState == MultisymptomShelf.SHELF_STATE.OPENED){
	            mMultiSymptomShelf.closeShelf(true);
	        }
		}
		
		@Override
		public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
			//do nothing
		}
	};

	/**
     * Monitor network on/off.
     * Reloads the causes when the network comes back, stops loading when it is lost.
     */
    private BroadcastReceiver mNetworkChangeReceiver = new BroadcastReceiver(){
        @Override
        public void onReceive(Context context, Intent intent) {
            // Connectivity is polled through isNetworkAvailable rather than read from the
            // broadcast extras.
            boolean isConnected = isNetworkAvailable();
            if(mNetworkAvailable != isConnected){
                mNetworkAvailable = isConnected;
                // Coming back online reruns the initial load; going offline marks the shelf as
                // having no internet, hides its spinner and cancels any request in flight.
                if(mNetworkAvailable){
                    getInitialCauses();
                } else {
                    mMultiSymptomShelf.setHasInternet(false);
                    mMultiSymptomShelf.showProgressIndicator(false);
                    MultiSymptomsApiWorker.cancelActiveTask();
                }
            }
        }
    };

    @Override
    public void onPause(){
        // Paired with the registration in onResume, so the receiver is active only while the
        // activity is in the foreground.
        unregisterReceiver(mNetworkChangeReceiver);
        super.onPause();
    }

    @Override
    protected synchronized void onStop() {
        // Stops any running cause request once the activity is no longer visible and clears the
        // spinner that request would have hidden.
        MultiSymptomsApiWorker.cancelActiveTask();
        mMultiSymptomShelf.showProgressIndicator(false);
        super.onStop();
    }

    @Override
    public void onResume(){
        registerReceiver(mNetworkChangeReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        // Causes load only when the shelf has no follow-up symptoms yet, so returning to the
        // screen keeps the user's answers and current list instead of starting over.
        if(mMultiSymptomShelf.getNextSymptoms() == null || mMultiSymptomShelf.getNextSymptoms().size() == 0){
            getInitialCauses();
        }
        
    	AnalyticsService.showSymptomDetailScreen(this, Long.toString(mSymptom.getCcid()));
        super.onResume();
    }

    /**
     * The API path sends the chief symptom and any follow-ups with the shelf's gender and age
     * range, and the result goes to mMultiSymptomsApiListenerInitial. Otherwise the local causes
     * for symptomId are shown right away and the shelf is told there is no internet.
     */
    final void getInitialCauses(){
        if(mNetworkAvailable && mSymptom.isMspEnabled()){
            mMultiSymptomShelf.showProgressIndicator(true);
            List<Symptom> symptoms = prepareSymptomsForApi();
            
            AnalyticsService.trackMspGenderSelected(this, Long.toString(mSymptom.getCcid()),
				mMultiSymptomShelf.getGender().CLICKSTREAM_TEXT);
			AnalyticsService.trackMspAgeRangeSelected(this, Long.toString(mSymptom.getCcid()),
				mMultiSymptomShelf.getAgeRange().MIN_AGE, 
				mMultiSymptomShelf.getAgeRange().MAX_AGE);
            
            MultiSymptomsApiWorker.getCausesForSymptom(sDbHelper, mMultiSymptomsApiListenerInitial,
                symptoms, mMultiSymptomShelf.getGender(), mMultiSymptomShelf.getAgeRange());
        } else{
            mDiseases = sDbHelper.fetchSymptomDiseases(symptomId);
            populateDiseases();
            mMultiSymptomShelf.showProgressIndicator(false);
            mMultiSymptomShelf.setHasInternet(false);
        }
    }

    private MultiSymptomsApiWorker.MultiSymptomsApiListener mMultiSymptomsApiListenerInitial = new MultiSymptomsApiWorker.MultiSymptomsApiListener(){
        @Override
        public void onMultisymptomReturn(ArrayList<Disease> diseases, ArrayList<Symptom> suggestedNextSymptoms, ArrayList<String> messages) {
        	if(diseases == null){
        		closeWithErrorMessage();
        	}else {
        		if(messages != null && messages.size() > 0){
        		    showMessageFromApi(messages);
        		}else{
        			mDiseaseList.setVisibility(View.VISIBLE);
        			mMessageText.setVisibility(View.GONE);
        		}
        		mMultiSymptomShelf.showProgressIndicator(false);
        		mDiseases = diseases;
        		populateDiseases();
        		// Must run before setNextSymptoms, because it compares against the follow-ups
        		// displayed before this response.
        		logNextSymptomsShown(suggestedNextSymptoms);
        		mMultiSymptomShelf.setNextSymptoms(suggestedNextSymptoms);
        		mMultiSymptomShelf.setHasInternet(true);
        		//Open the shelf a little bit later
        		new Handler().postDelayed(new SymptomCausesInitialShelfOpener(SymptomCauses.this), SHELF_OPEN_DELAY);
        	}
        }
    };

    private MultiSymptomsApiWorker.MultiSymptomsApiListener mMultiSymptomsApiListenerNotInitial = new MultiSymptomsApiWorker.MultiSymptomsApiListener(){
        @Override
        public void onMultisymptomReturn(ArrayList<Disease> diseases, ArrayList<Symptom> suggestedNextSymptoms, ArrayList<String> messages) {
        	if(diseases == null){
        		closeWithErrorMessage();
        	}else{
        		if(messages != null && messages.size() > 0){
        		    showMessageFromApi(messages);
        		}else{
        			mDiseaseList.setVisibility(View.VISIBLE);
        			mMessageText.setVisibility(View.GONE);
        		}
        		
        		mMultiSymptomShelf.showProgressIndicator(false);
        		mDiseases = diseases;
        		populateDiseases();
        		logNextSymptomsShown(suggestedNextSymptoms);
        		mMultiSymptomShelf.setNextSymptoms(suggestedNextSymptoms);
        		if(mMultiSymptomShelf.getShelfState() != MultisymptomShelf.SHELF_STATE.OPENED){
        			mMultiSymptomShelf.openShelf(true);
        		}
        	}
        }
    };
    
    /**
     * One listener instance is bound to this activity, so its initialOpen flag persists across all
     * shelf callbacks.
     */
    private MultisymptomShelf.MultisymptomShelfListener mMultisymptomShelfListener = new SymptomCausesShelfListener(this);
    
    final void showMessageFromApi(ArrayList<String> messages){
        // Joins the messages with newlines and no leading newline; for example ["A", "B"] gives
        // "A\nB".
        String message = "";
        for (String string : messages) {
            message += (message.length() == 0 ? "" : "\n") + string;
        }
    	mDiseaseList.setVisibility(View.GONE);
		mMessageText.setVisibility(View.VISIBLE);
		mMessageText.setText(message);
	}
    
    /**
     * Reached when the API or database gives a null disease list; shows a short toast, then
     * finishes.
     */
    final void closeWithErrorMessage(){
    	Toast.makeText(this, R.string.error_getting_symptom_causes, Toast.LENGTH_SHORT).show();
    	finish();
    }
    
    final void logNextSymptomsShown(ArrayList<Symptom> symptoms){
        List<Symptom> lastDisplayedSymptoms = mMultiSymptomShelf.getNextSymptoms();
    	// Logs each follow-up absent from the previously displayed list, with a 1-based question
    	// number; for example, new [X, Y] after old [X] logs only "msp_q2" for Y. Expects a
    	// non-null list.
    	for(int i = 0; i < symptoms.size(); i++){
    		if(lastDisplayedSymptoms == null || !lastDisplayedSymptoms.contains(symptoms.get(i)))
    		captureData("msp_q" + (i + 1), mSymptom.getCcnid(), "show", "follow_up_id=" + symptoms.get(i).getCcnid());
    	}
    }
    
    /**
     * Called after every shelf change; offline, or for symptoms without the feature, it does
     * nothing and the shown list stays as it is.
     */
    final void updateCausesBecauseOfUserInput(){
    	//reload the causes from the API with the user's latest answers
    	if(mNetworkAvailable && mSymptom.isMspEnabled()){
    		mMultiSymptomShelf.setHasInternet(true);
    		mMultiSymptomShelf.showProgressIndicator(true);
    		List<Symptom> actualySymptoms = prepareSymptomsForApi();
    		MultiSymptomsApiWorker.getCausesForSymptom(sDbHelper, mMultiSymptomsApiListenerNotInitial,
    				actualySymptoms, mMultiSymptomShelf.getGender(), mMultiSymptomShelf.getAgeRange());
    	}
    }
    
    private List<Symptom> prepareSymptomsForApi(){
    	// The chief symptom goes first, followed by the shelf's follow-ups in display order with
    	// whatever answers they carry.
    	List<Symptom> actualySymptoms = new ArrayList<Symptom>();
    	actualySymptoms.add(mSymptom);
    	if(mMultiSymptomShelf.getNextSymptoms() != null){
    		actualySymptoms.addAll(mMultiSymptomShelf.getNextSymptoms());
    	}
		return actualySymptoms;
    }

	private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
		@Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// Header rows are built with id -1 in populateDiseases; rows reporting -1 open
			// nothing.
			if(id > -1){
				Intent intent = new Intent(SymptomCauses.this, DiseaseDetail.class);
				intent.putExtra("diseaseId", id);
				intent.putExtra("sessionId", mSessionId);
				//the rank skips the section separators
				int mspRank = position;
				if(mDiseases.size() > 5){
				    mspRank--;
				    if(!mDiseases.get(position).isCommon()){
				        mspRank--;
                    }
				}
				intent.putExtra("MSP_RANK", mspRank);
                               intent.putExtra("CHIEF_COMPLAINT_NAME_ID", mSymptom.getCcnid());
				startActivity(intent);
			}
		}
    };

    final void populateDiseases(){
        // Headers are added only when there are more than five causes: the first at index 0, the
        // second before the first non-common cause found from index 1 on. If all causes are
        // common, only the first header appears. For example [c, c, a, a, a, a] becomes [H1, c, c,
        // H2, a, a, a, a]. mDiseases itself is changed, which lets the click listener index into
        // it by row.
        if(mDiseases == null){
            closeWithErrorMessage();
        } else {
            Disease firstListSectionSeparator = new Disease(-1, getString(R.string.common_causes), null, null, null, null, null, 0, false, false);
            Disease secondListSectionSeparator = new Disease(-1, getString(R.string.additional_causes), null, null, null, null, null, 0, false, false);
            if(mDiseases.size() > 5){
                mDiseases.add(0, firstListSectionSeparator);
                for (int i = 1; i < mDiseases.size(); i++) {
                    if(!mDiseases.get(i).isCommon()){
                        mDiseases.add(i, secondListSectionSeparator);
                        break;
                    }
                }
            }
            this.mDiseaseList.setItemList(mDiseases, SymptomCausesAdapter.class, 350, R.layout.list_item_with_description, false);
        }
    }

	@Override
	protected void onStart() {
		super.onStart();
		// Logged on every start, including returns from the disease detail screen.
		captureData("symptom_show", mSymptom.getCcnid(), "", null);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// Read back in onCreate when the activity is recreated.
		outState.putLong("symptomId", symptomId);
		super.onSaveInstanceState(outState);
	}
	
	private ProviderManager.GeocoderListener mGeocoderListener = new ProviderManager.GeocoderListener(){
        @Override
        public void onLocationReceived(double latitude, double longitude) {
            // Opens the provider list for medical facilities in category 1 at the resolved
            // coordinates.
            Intent intent = new Intent(mContext, ProviderList.class);
            intent.putExtra("TYPE", ProviderManager.ProviderType.medical_facilities);
            intent.putExtra("CATEGORY", (long) 1);
            intent.putExtra("LATITUDE", latitude);
            intent.putExtra("LONGITUDE", longitude);
            startActivity(intent);
        }

        @Override
        public void onException(Exception e) {
            // A geocoding failure only shows a toast, and the user stays on this screen.
            Toast.makeText(mContext, "Your location was unavailable. Please try again.", Toast.LENGTH_LONG).show();
        }
    };
    
    final boolean isNetworkAvailable(){
        // Returns true whenever an active network exists, whether or not it has finished
        // connecting.
        ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null;
    }
  
    /***************************  Classes  **************************************/

    static class SymptomCausesShelfListener implements MultisymptomShelf.MultisymptomShelfListener{
        /**
         * Activity reference; the callbacks read its shelf and symptom and call back into it.
         */
        final SymptomCauses causes;
        /**
         * True until the first OPENED state, which is then reported as shown by default; later
         * opens count as shown by the user.
         */
        private boolean initialOpen;
        
        SymptomCausesShelfListener(SymptomCauses causes){
            this.causes = causes;
            this.initialOpen = true;
        }
        
        @Override
        public void onSymptomAnswerChange(Symptom symptom, int index) {
            // Records the new answer for the follow-up at index, then reports only the first two
            // questions to analytics, with other indexes just logging a warning. Every answer
            // change reloads the causes.
            Symptom.ANSWER newAnswer = symptom.getAnswer();
            causes.captureData("msp_q" + (index + 1), causes.mSymptom.getCcnid(), newAnswer.CLICKSTREAM_TEXT, "follow_up_id=" + symptom.getCcnid());
            
            switch(index){
                case 0:
                	AnalyticsService.trackMspQuestion1(causes.getApplicationContext(),
                        Long.toString(causes.mSymptom.getCcid()), 
                        Long.toString(symptom.getCcid()), 
                        newAnswer == Symptom.ANSWER.YES);
                	break;
                	
                case 1:
                	AnalyticsService.trackMspQuestion2(causes.getApplicationContext(),
	                        Long.toString(causes.mSymptom.getCcid()), 
	                        Long.toString(symptom.getCcid()), 
	                        newAnswer == Symptom.ANSWER.YES);
                	break;
                	
               default:
            	   Log.w("Analytics", "Unexpected MSP Index value: " + Integer.toString(index));
            }
            causes.updateCausesBecauseOfUserInput();
        }
        
        @Override
        public void onGenderChange() {
            // The gender is saved so UserInterviewResult.getFromSaved returns it on the next
            // visit, and then the causes reload.
            UserInterviewResult.GENDER newGender = causes.mMultiSymptomShelf.getGender();
            causes.captureData("msp_gender", causes.mSymptom.getCcnid(), newGender.CLICKSTREAM_TEXT);
            AnalyticsService.trackMspGenderSelected(causes.getApplicationContext(),
                Long.toString(causes.mSymptom.getCcid()), 
                newGender.CLICKSTREAM_TEXT);
            
            UserInterviewResult.saveGender(causes, newGender);
            causes.updateCausesBecauseOfUserInput();
        }
        
        @Override
        public void onAgeRangeChange() {
            // Same flow as a gender change: log, track, save for later visits, reload.
            UserInterviewResult.AGE_RANGE newAgeRange = causes.mMultiSymptomShelf.getAgeRange();
            causes.captureData("msp_age", causes.mSymptom.getCcnid(), newAgeRange.CLICKSTREAM_TEXT);
            AnalyticsService.trackMspAgeRangeSelected(causes.getApplicationContext(),
                Long.toString(causes.mSymptom.getCcid()), 
                newAgeRange.MIN_AGE, 
                newAgeRange.MAX_AGE);
            
            UserInterviewResult.saveAgeRange(causes, newAgeRange);
            causes.updateCausesBecauseOfUserInput();
        }
        
        @Override
        public void onShelfStateChanged() {
            // The clickstream text comes from the state, unless this is the delayed first opening
            // flagged by nextOpenIsDefault; states with no text are not captured.
            MultisymptomShelf.SHELF_STATE shelfState = causes.mMultiSymptomShelf.getShelfState();
            String clikstreamText = shelfState.CLICKSTREAM_TEXT;
            if(shelfState == MultisymptomShelf.SHELF_STATE.OPENED && causes.nextOpenIsDefault){
                clikstreamText = "default";
                causes.nextOpenIsDefault = false;
            }
            if(shelfState.CLICKSTREAM_TEXT != null){
                causes.captureData("msp_shelf", causes.mSymptom.getCcnid(), clikstreamText);
            }
            
            if (shelfState == MultisymptomShelf.SHELF_STATE.OPENED) {
            	if(initialOpen) {
	            	AnalyticsService.trackMspShelfShownByDefault(causes.getApplicationContext(), Long.toString(causes.mSymptom.getCcid()));
	            	initialOpen = false;
            	} else {
	            	AnalyticsService.trackMspShelfShownByUser(causes.getApplicationContext(), Long.toString(causes.mSymptom.getCcid()));
            	}
            }
            
            // Every closed state is tracked as hidden by the user, including closes triggered by
            // scrolling the list.
            if (shelfState == MultisymptomShelf.SHELF_STATE.CLOSED) {
           		AnalyticsService.trackMspShelfHiddenByUser(causes.getApplicationContext(), Long.toString(causes.mSymptom.getCcid()));
            }
        }
    }

    static class SymptomCausesInitialShelfOpener implements Runnable{
        /**
         * Posted with a delay after the first API result; it sets the flag before openShelf so the
         * resulting state change is logged as "default".
         */
        final SymptomCauses causes;
        
        SymptomCausesInitialShelfOpener(SymptomCauses causes){
            this.causes = causes;
        }
        
        @Override
        public void run() {
        	causes.nextOpenIsDefault = true;
            causes.mMultiSymptomShelf.openShelf(true);
        }
    }
}
