/*
 * Loads one appointment book as JSON, fills the provider header and a list of visit reasons from
 * it, and then chains two Volley lookups that can replace the stub list of bookable days. The user
 * is led through a chain of dialogs: gender, date of birth, patient status, reason, preferred
 * days, preferred times, and finally the notes field. The answers go into fields of the activity,
 * which the submit button packs into one JSON body and posts on a background task. The ids set by
 * the book fetch are shared by the POST path and by every analytics event sent through
 * captureData. The reason and day dialogs read lists that the fetch fills, so they depend on it
 * having finished.
 */
package com.lornetra.talriLia;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.DatePickerDialog.OnDateSetListener;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.ralvanix.tpi.analytics.AnalyticsService;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.lornetra.talriLia.common.util.RemoteUtil;
import com.lornetra.talriLia.ui.common.RemoteImageView;
import com.lornetra.talriLia.view.provider.ProviderClicks;
import com.talrilia.auth.AuthCore;
import com.talrilia.nora.dialog.ChoiceDialog;

import java.io.UnsupportedEncodingException;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.TimeZone;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OpenAppointmentActivity extends TalriliaBaseActivity {
	// contextual items
	// appointmentbook properties
	String mAddressString;
	/**
	 * Filled from the chosen address in the appointment book response; the name and address
	 * strings are also sent with the request.
	 */
	String mNameString;
	String mPhoneString;
	String mSpecialtyString;
	String mImageUrl;
	String mReason;
	
	// views
    Button	mBtnRequest;

	TextView	mTvPhone;
	TextView	mTvName;
	TextView	mTvSpecialty;
	TextView	mTvAddress;
	TextView	mTvSeenLabel;
	TextView	mTvFooter;
	
	EditText	mEtFirstName;
	EditText	mEtLastName;	
	TextView	mTvDOBValue;
	TextView	mTvGenderValue;
	TextView	mTvSeenValue;
	TextView	mTvReasonValue;
	TextView	mTvDayValue;
	TextView	mTvTimeValue;

	EditText	mEtPhoneNumber;
	EditText	mEtEmail;
	EditText	mEtNotes;
	
	LinearLayout	mDOBContainer;
	
	/**
	 * When true, onCreate prefills the name, phone and email fields through populateFields.
	 */
	boolean 		DEBUG = false;
	// local urls
	private static final String REMOTE_TO_PROVIDER_URL = "%s/api/appointments/v1/providers/get_provider_by_remote_id?remote_provider_id=%d";
	/**
	 * The first format argument is a host prefix. The second is the remote physician id for the
	 * provider lookup, or the local provider id that the lookup returns for the days request.
	 */
	private static final String AVAILABLE_DAYS_URL = "%s/api/appointments/v1/providers/%d/available_days";

	// events
	private static final String ACTION = "appointment_request_NORA";
	
	
	// data holders
	String 	mHomeUrlPrefix;
	/**
	 * Stay 0 until the book response is parsed. mRemoteAppointmentBookId forms the POST path and
	 * tags each analytics event.
	 */
	long	mPhysicianId;
	long	mFacilityId;
	long    mAppointmentBookId;
	long    mRemoteAppointmentBookId;
	/**
	 * Holds "existing" or "new" once the patient status dialog is answered, and is empty until
	 * then; it is sent as new_patient.
	 */
	String  mPatientStatus = "";
	String 	mGenderString = "";
	
	// datasets for multi-choice selections
	List<String> mReasonsList;
	/**
	 * Starts as the resource stub. A non-empty server list replaces it, with "First Available" put
	 * in front and "No Preferred Day" put at the end.
	 */
	List<String> mAvailableDays;
	
	// Dialogs	
	private static final int    GENDER_DIALOG_ID   	= 	101;
	/**
	 * Ids passed to showDialog; onCreateDialog switches on them to build each dialog.
	 */
	private static final int    SEEN_DIALOG_ID   	= 	102;
	private static final int    REASON_DIALOG_ID    =   103;
	private static final int    DAY_DIALOG_ID   	= 	104;
	private static final int    TIME_DIALOG_ID   	= 	105;
	private static final int    SUCCESS   	    =   106;

	LinearLayout mSeenContainer;
	LinearLayout mReasonContainer;
	LinearLayout mDayContainer;
	LinearLayout mTimeContainer;
	LinearLayout mGenderContainer;
	LinearLayout mHeaderContainer;
	ScrollView	 mScrollView;
	/**
	 * Volley queue that carries the provider lookup and the days request chained after it.
	 */
	RequestQueue      mQueue;
	
	ProgressBar	mProgressBar;
	
	
	/**
	 * which is the tapped position, and it indexes two parallel lists in the same order as the
	 * gender choices built in onCreateDialog. Opening the date picker afterwards continues the
	 * dialog chain.
	 */
	private DialogInterface.OnClickListener mGenderSetListener = new DialogInterface.OnClickListener() {

		@Override
		public void onClick(DialogInterface dialog, int which) {
			Log.d("ALEX","dialog click");
			List<String> items = Arrays.asList("Male", "Female", "Other");
			List<String> values = Arrays.asList("male", "female", "other");
			mTvGenderValue.setText(items.get(which));
			mGenderString = values.get(which);
			dialog.dismiss();
			
			// move on to the date of birth picker
			chooseDate(null);
			captureData("gender", String.format("gender=%s", mGenderString));
		}
		
	};
		
	// SEEN DIALOG LISTENER
	private DialogInterface.OnClickListener mSeenSetListener = new DialogInterface.OnClickListener() {

		@Override
		public void onClick(DialogInterface dialog, int which) {
			// Maps the tapped position through this listener's own value list, so mPatientStatus
			// gets "existing" or "new" whatever values list the dialog was given.
			List<String> items = Arrays.asList("Yes, I'm an existing patient.", "No, I'm a new patient");
			List<String> value = Arrays.asList("existing", "new");
			mTvSeenValue.setText(items.get(which));
			mPatientStatus = value.get(which);
			dialog.dismiss();
			// Showing the reason dialog next keeps the chain moving; that dialog reads
			// mReasonsList, which the book fetch fills.
			showDialog(REASON_DIALOG_ID); 
			captureData("patient_status", String.format("status=%s", value.get(which)));
		}
		
	};

	// REASON DIALOG LISTENER
	private DialogInterface.OnClickListener mReasonSetListener = new DialogInterface.OnClickListener() {

		@Override
		public void onClick(DialogInterface dialog, int which) {
			// The position indexes mReasonsList, the same list the reason dialog was built from.
			mTvReasonValue.setText(mReasonsList.get(which));
			dialog.dismiss();
			showDialog(DAY_DIALOG_ID);
			mReason = mReasonsList.get(which);
			captureData("appointment_reason", String.format("reason=%s", mReasonsList.get(which)));
		}
		
	};

	// class to handle OK Click for Day Dialog
	public class DayOKClickHandler implements DialogInterface.OnClickListener {
		@Override
	  	public void onClick(DialogInterface di, int i) {
	  		// -1, -2 and -3 are the positive, negative and neutral button codes, and only positive
	  		// acts. The screen joins with ", " and analytics with ",", so ["Monday","Friday"]
	  		// shows "Monday, Friday" and logs "day=Monday,Friday".
	  		switch (i) {
  	  			case -1:
  	  				mTvDayValue.setText(joinList(mDaySelections, ", "));
  	  				// dismissed in the listener
  	  				showDialog(TIME_DIALOG_ID);
  	  				captureData("preferred_day", String.format("day=%s", joinList(mDaySelections, ",")));
  	  				break;
  	  			case -2:
  	  				break;
  	  			case -3:
  	  				break;
	  		}
	  	}
	}
	
	// DAY
	List<String>  	mDaySelections  = new ArrayList<String>();
	/**
	 * Nine checked flags, all false at first, handed to the day dialog by position; the dialog
	 * updates them as boxes are toggled, so checks persist between shows.
	 */
	boolean 		mDayBooleans [] = {false, false, false, 
			   						   false, false, false, 
			   						   false, false, false};
	
	/**
	 * Keeps mDaySelections in the order boxes were checked, with no duplicates. It looks labels up
	 * in mAvailableDays by position, so that list must match the items the dialog shows.
	 */
	private DialogInterface.OnMultiChoiceClickListener mDaySetListener =  new DialogInterface.OnMultiChoiceClickListener() {

		@Override
		public void onClick(DialogInterface dialog, int which, boolean isChecked) {
			
			if (isChecked) {
				if (!mDaySelections.contains(mAvailableDays.get(which))) {
					mDaySelections.add(mAvailableDays.get(which));
				}
			}
			else {
				if (mDaySelections.contains(mAvailableDays.get(which))) {
					mDaySelections.remove(mDaySelections.indexOf(mAvailableDays.get(which)));
				}
			}
		}
		
	};

	// JOIN a list into a string simplifies logic
	public static String joinList(List<String> list, String delimiter) {
	    // Puts the delimiter only between items: ["a","b","c"] with ", " gives "a, b, c", one item
	    // gives that item, and an empty list gives "".
	    String str = "";
	  
	    if (list.size()>0) {
	      boolean first = true;
	      for(String item : list) {
	    	if (first) {
	    		first = false;
	    		str += item;
	    	} else {
	    		str += delimiter + item;
	    	}
	      }
	    } else str = "";
	    return str;
	}
	
	// TIME
	List<String>  	mTimeSelections  = new ArrayList<String>();
	/**
	 * Fixed time labels; mTimeBooleans holds one checked flag per label, in the same order.
	 */
	String 			mTimeChoices [] = {"First Available", "Morning", "Mid-Day", "Afternoon", "No Preferred Time"};
	boolean 		mTimeBooleans [] = {false, false, false, false, false};
	
	/**
	 * Same add/remove rule as the day listener, but labels come from the fixed mTimeChoices array.
	 */
	private DialogInterface.OnMultiChoiceClickListener mTimeSetListener = new DialogInterface.OnMultiChoiceClickListener() {

		@Override
		public void onClick(DialogInterface dialog, int which, boolean isChecked) {
			if (isChecked) {
				if (!mTimeSelections.contains(mTimeChoices[which])) {
					mTimeSelections.add(mTimeChoices[which]);
				}
			}
			else {
				if (mTimeSelections.contains(mTimeChoices[which])) {
					mTimeSelections.remove(mTimeSelections.indexOf(mTimeChoices[which]));
				}
			}
		}
		
	};
	
	// class to handle OK Click for Time Dialog
	public class TimeOKClickHandler implements DialogInterface.OnClickListener {
		
		@Override
	  	public void onClick(DialogInterface di, int i) {
	  		// Same button codes as the day handler. On OK it shows the joined times and moves
	  		// focus to the notes field, which ends the dialog chain.
	  		switch (i) {
	  			case -1:
	  				mTvTimeValue.setText(joinList(mTimeSelections, ", "));
	  				// dismissed in the listener
	  				mEtNotes.requestFocus();
	  				captureData("preferred_time", String.format("time=%s", joinList(mTimeSelections, ",")));
	  				break;
	  			case -2:
	  				break;
	  			case -3:	
	  				break;
	  		}
	  	}
	}
	
	 /**
	  * Read from the "source" extra and used only in the start_request analytics data.
	  */
	 String 	mSource;
	 
	 @Override
	 protected void onCreate(Bundle savedInstanceState) {
	     // Order matters here: the layout and views must be bound before any listener is attached,
	     // because every listener reads the view fields.
	     super.onCreate(savedInstanceState);
			     
	     setContentView(R.layout.fragment_main);	     
	              
	     this.setTitle("Request An Appointment");
	     
	     // need this to make requests
	     mQueue = Volley.newRequestQueue(this);
	     
	     // stub available days -- values from server will override this later
	     mAvailableDays = Arrays.asList(getResources().getStringArray(R.array.nora_days));

	     // Binds every view field; the touch, editor and click listeners below would dereference
	     // null fields without it.
	     msetViewComponents();
	     
	     if (DEBUG) populateFields();
	     
	     // Each touch on these views sends an analytics event tagged with the given subaction.
	     onFocusCaptureData(mTvPhone, "call_provider");
	     onFocusCaptureData(mEtNotes, "notes");
	     onFocusCaptureData(mEtFirstName, "first_name");
	     onFocusCaptureData(mEtLastName, "last_name");
	     onFocusCaptureData(mDOBContainer, "date_of_birth");
	     onFocusCaptureData(mEtEmail, "email");
	     onFocusCaptureData(mEtPhoneNumber, "phone_number");
	     
 		 // The keyboard's Go action on the phone field opens the gender dialog, starting the
 		 // dialog chain from the keyboard.
 		 mEtPhoneNumber.setOnEditorActionListener(new TextView.OnEditorActionListener() {
		        @Override
		        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
		            boolean handled = false;
		            if (actionId == EditorInfo.IME_ACTION_GO) {
		            	showDialog(GENDER_DIALOG_ID);
		                handled = true;
		            }
		            return handled;
		        }
		    });
 		 
	     
	     mGenderContainer.setOnClickListener(new OnClickListener(){

			@Override
			public void onClick(View v) {
				showDialog(GENDER_DIALOG_ID);
			}

	    	 
	     });
	     
	     mDOBContainer.setOnClickListener(new OnClickListener(){

			@Override
			public void onClick(View v) {
				chooseDate(v);
			}

	    	 
	     });

	     mSeenContainer.setOnClickListener(new OnClickListener(){

			@Override
			public void onClick(View v) {
				showDialog(SEEN_DIALOG_ID);
			}
	     });
	     
	     mReasonContainer.setOnClickListener(new OnClickListener(){

			@Override
			public void onClick(View v) {
				showDialog(REASON_DIALOG_ID);
			}
	    	 
	     });

	     mDayContainer.setOnClickListener(new OnClickListener(){

			@Override
			public void onClick(View v) {
				showDialog(DAY_DIALOG_ID);
			}
	     });

	     mTimeContainer.setOnClickListener(new OnClickListener(){

			@Override
			public void onClick(View v) {
				showDialog(TIME_DIALOG_ID);
			}
	     });
	        
	     // get appointmentBookId
	     mAppointmentBookId = getIntent().getLongExtra("appointment_book_id", -1);
	     // mHomeUrlPrefix is used only for the POST; the GET requests below use a fixed host.
	     mSource = getIntent().getStringExtra("source");
	     mHomeUrlPrefix = getIntent().getStringExtra("HOME_URL");

	     // Built from the book id extra, which is -1 when the intent carries none.
	     String url = "https://www.appointments.example/appointment_books/" + mAppointmentBookId;
	     
	     // onDecodeJson gets the parsed body. A JSONException there, or any onRemoteException,
	     // shows a toast and finishes the activity.
	     RemoteUtil.getJsonFromUrl(url, new RemoteUtil.JsonListener() {
				@Override
				public void onDecodeJson (String url2, JSONObject json, int responseCode, String errorMessage) {
				
					try {
						JSONObject appointmentBook = json.getJSONObject("appointment_book");
		            	int physicianFacilityId = appointmentBook.getInt("physician_medical_facility_id");
		            
						JSONObject providerCardView = appointmentBook.getJSONObject("provider_card_view");
						JSONArray addresses = providerCardView.getJSONArray("addresses");
						
						// use the address matching the facility, falling back to the last one
						JSONObject address = addresses.getJSONObject(0);
						// Addresses with ids [7, 12, 30] and facility 12 stop at index 1; with
						// facility 99 the last one, index 2, is used. An empty array makes
						// getJSONObject(0) throw, which leads to the toast and finish.
						for (int i=0; i < addresses.length(); i++) {
							address = addresses.getJSONObject(i);
							if (address.getDouble("id") == physicianFacilityId) {
								break;
							}
						}
		                          
						mRemoteAppointmentBookId = appointmentBook.getLong("remote_appointment_book_id");
						mPhysicianId = appointmentBook.getLong("appointable_id");
						mFacilityId = appointmentBook.getLong("physician_medical_facility_id");
		
						// Rebuilt from each entry's nested appointment_reason.name; this must
						// happen before the reason dialog is first shown.
						mReasonsList = new ArrayList<String>();
						JSONArray array = appointmentBook.getJSONArray("appointment_reasons");
						for (int i = 0; i < array.length(); i++){
						    JSONObject listItem = array.getJSONObject(i);
						    mReasonsList.add(listItem.getJSONObject("appointment_reason").getString("name"));
						}
						
						mNameString = address.getString("name");
						// Phone is optional and defaults to "". Name, street, city, state and zip
						// use getString, so a missing key throws and ends the activity.
						mPhoneString = address.optString("phone", "");
						mAddressString = address.getString("street") + " " 
										+ address.getString("city") + ", " 
										+ address.getString("state") + " " 
										+ address.getString("zip");
						
						JSONArray specialtyArray = providerCardView.getJSONArray("specialties");
						// Each name is followed by a space, so two specialties give "Cardiology
						// Internal Medicine " with a trailing space; a missing name adds "no name
						// ".
						mSpecialtyString = "";
						for (int i = 0; i < specialtyArray.length(); i++){
						    JSONObject spec = specialtyArray.getJSONObject(i);
						    mSpecialtyString += spec.getJSONObject("medical_specialty").optString("name", "no name") + " ";
						}
						mImageUrl = providerCardView.optString("image_url", "");
						
						mTvAddress.setText(mAddressString);
						mTvName.setText(mNameString);
						mTvSeenLabel.setText("Have you seen " + mNameString + " before?");
						mTvPhone.setText(mPhoneString);
						mTvSpecialty.setText(mSpecialtyString);
						
						if (mImageUrl.length()>0) {
							((RemoteImageView) findViewById(R.id.image1)).setImageURI(mImageUrl);
						}
						
						mTvFooter.setText("You are requesting an appointment with the office of " + mNameString 
								+ ". Please note: The office will call you back to confirm and schedule your appointment.");
						
						// update views
						mProgressBar.setVisibility(View.INVISIBLE);
						// The form becomes visible only after every field above parsed; until then
						// only the progress bar shows.
						mHeaderContainer.setVisibility(View.VISIBLE);
						mTvFooter.setVisibility(View.VISIBLE);
						mScrollView.setVisibility(View.VISIBLE);
						
						Log.d("ALEX", "appt book id: " + mAppointmentBookId);
						Log.d("ALEX", mAddressString);
						Log.d("ALEX", mNameString);
						Log.d("ALEX", mPhoneString);
						Log.d("ALEX", mSpecialtyString);
						Log.d("ALEX", mImageUrl);
						     
						// GET request: look up the local provider, then its available days
						mQueue.add(new JsonObjectRequest(0, 
													String.format(REMOTE_TO_PROVIDER_URL, "https://www.appointments.example", mPhysicianId), 
													(JSONObject) null, 
													new Response.Listener<JSONObject>() {
										
														@Override
														public void onResponse(JSONObject response) {
															
															// optInt returns 0 when the id is absent, and the
															// days request is then made with 0.
															int localProviderId = response.optInt("id");
														
															mQueue.add(new JsonObjectRequest(0,
																										String.format(AVAILABLE_DAYS_URL, "https://www.appointments.example", localProviderId), 
																										(JSONObject) null, 
																										new Response.Listener<JSONObject>() {
																				
																											@Override
																											public void onResponse(JSONObject response) {
																												// populate available days
																												JSONArray availableDays = response.optJSONArray("available_days");
																												// A null or empty array keeps the current list, and
																												// entries with empty names are skipped.
																												// ["Monday","Tuesday"] becomes ["First
																												// Available","Monday","Tuesday","No Preferred Day"].
																												if (availableDays != null && availableDays.length()>0) {
																													List<String> days = new ArrayList<String>();
																													for (int i =0; i < availableDays.length(); i++) {

																														String nextDay = availableDays.optJSONObject(i).optString("name");
																														if (!TextUtils.isEmpty(nextDay)) days.add(nextDay);
																													}
																													days.add(0, "First Available");
																													days.add("No Preferred Day");
																													// Replaces the whole list object; the day dialog
																													// picks it up only if it has not been created yet.
																													mAvailableDays = days;
																												}
																												
																											}
																										}, 
																										new Response.ErrorListener() {
																				
																											// Both error listeners do nothing, so a failed
																											// lookup leaves the stub days in place with no
																											// message.
																											@Override
																											public void onErrorResponse(VolleyError error) {
																											}
																										}));
															
														}
													}, 
													new Response.ErrorListener() {
										
														@Override
														public void onErrorResponse(VolleyError error) {
														}
													}));
					
			            // This call uses the overload that takes the action name, and it sends the
			            // ids parsed above as a query-style string.
			            captureData(ProviderClicks.APPOINTMENT_REQUEST_NORA, mRemoteAppointmentBookId, "start_request", "physician_id=" + mPhysicianId
																						  + "&user_id=" + AuthCore.getInstance().getMemberId()
							  															  + "&facility_id=" + mFacilityId
							  															  + "&source=" + mSource
							  															  + "&UTC_time=" + new Date().toGMTString());
					} catch (JSONException e)
					{
						e.printStackTrace();
						Toast.makeText(mContext, R.string.unknown_server_response, Toast.LENGTH_SHORT).show();
						finish();
					}			
				}


				@Override
				public void onRemoteException (Exception e) {
					e.printStackTrace();
					Toast.makeText(mContext, R.string.network_failed, Toast.LENGTH_SHORT).show();
					finish();
				}
	     });
	     
	        mBtnRequest.setOnClickListener(new OnClickListener(){

				@Override
				public void onClick(View v) {
					// Kept unclickable until AsyncHttpPost.onPostExecute re-enables it, so only
					// one submission is in flight at a time.
					mBtnRequest.setClickable(false);

					JSONObject json = new JSONObject();
					JSONArray appointments = new JSONArray();
					JSONObject thisAppt = new JSONObject();

					try {
						
						thisAppt.put("first_name", 	  mEtFirstName.getText().toString());
						thisAppt.put("last_name", 	  mEtLastName.getText().toString());
						thisAppt.put("gender", mGenderString);
						SimpleDateFormat myFormat = new SimpleDateFormat("MM/dd/yyyy");
						// The shown date is MM/dd/yyyy but is sent as dd/MM/yyyy, so "03/14/1985"
						// is posted as "14/03/1985". A parse failure puts no dob key at all.
						if (mTvDOBValue.getText().toString().length()>0) {
							try {
								Date dob = myFormat.parse(mTvDOBValue.getText().toString());
								SimpleDateFormat dobFormat = new SimpleDateFormat("dd/MM/yyyy");
								thisAppt.put("dob", dobFormat.format(dob));
							} catch (ParseException e) {
								e.printStackTrace();
							}} else
								thisAppt.put("dob", "");

						thisAppt.put("email", 	  mEtEmail.getText().toString());
						thisAppt.put("phone_number", mEtPhoneNumber.getText().toString());
						thisAppt.put("new_patient", mPatientStatus);
						thisAppt.put("appointment_reason", mTvReasonValue.getText().toString());
					
						// Both arrays keep the order in which boxes were checked.
						thisAppt.put("preferred_day", new JSONArray(mDaySelections));
						thisAppt.put("preferred_time", new JSONArray(mTimeSelections));
	
						thisAppt.put("notes", mEtNotes.getText().toString());
						thisAppt.put("medical_facility_id", mFacilityId);
						thisAppt.put("address", mAddressString);
						thisAppt.put("provider_name", mNameString);
						
						// The body has the shape {"appointments":[{...}]}, with exactly one
						// appointment.
						appointments.put(thisAppt);	
						json.put("appointments", appointments);
					} catch (JSONException e) {

						e.printStackTrace();
					}
					// The POST runs off the UI thread, so the submit analytics below is sent
					// without waiting for the result.
					new AsyncHttpPost(json.toString()).execute();
					
					DateFormat format = DateFormat.getDateTimeInstance();
					// The timestamp uses the default locale's date-time style, shown in GMT.
					format.setTimeZone(TimeZone.getTimeZone("gmt"));
					String userId = AuthCore.getInstance().getMemberId();
					captureData("submit", String.format("physician_id=%s&facility_id=%s&reason=%s&utc_time=%s&user_id=%s", 
							mPhysicianId, mFacilityId, mReason, format.format(new Date()), userId));
				}
	        	
	        });
	     
	 }

	@Override
    public void onResume()
    {
        super.onResume();
        AnalyticsService.showAppointmentIntegratedScreen(this);
    }

	private void populateFields() {
		mEtFirstName.setText("Alex");
		mEtLastName.setText("Sample");
		mEtPhoneNumber.setText("5555555555");
		mEtEmail.setText("alex@mail.example");
	}

	/**
	 * The body is fixed at construction. mStatusCode is written in doInBackground and read in
	 * onPostExecute, which AsyncTask runs afterwards on the UI thread.
	 */
	public class AsyncHttpPost extends AsyncTask<String, String, String>{
		private String mData = null;
		private int    mStatusCode;

		public AsyncHttpPost(String data) {
			this.mData = data;
		}
      

      
		@Override
		protected String doInBackground(String... params) {
        	// If execute throws, result stays "" and mStatusCode stays 0. onPostExecute then takes
        	// the error branch, and parsing "" fails into the toast.
        	String result = "";
        	HttpClient client = new DefaultHttpClient();
        	HttpPost post = new HttpPost(mHomeUrlPrefix + "/api/appointments/v1/appointment_books/" + mRemoteAppointmentBookId + "/appointments.json");
        	try 
        	{
        		post.setHeader("Content-Type", "application/json");							  				
        		post.setEntity(new StringEntity(mData, "UTF-8"));             
			   
        		HttpResponse response = client.execute(post);
				
				mStatusCode = response.getStatusLine().getStatusCode();
				
				byte [] bytes = EntityUtils.toByteArray(response.getEntity());
				
				result =  new String (bytes, "UTF-8");
				
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}
        	
			return result;
		}
      
		@Override
		protected void onPostExecute(String result) {
			
			Log.d("ALEX", result);
			
			mBtnRequest.setClickable(true);			
			// Each key of the error body must map to an array, and its first message is taken.
			// {"email":["is invalid"]} gives "is invalid\n\n", and further keys follow in
			// iteration order.
			if (mStatusCode != 200) {
				
				try {
					JSONObject json = new JSONObject(result);
					String messages = "";
					JSONArray messagesJson;
					
					Iterator<String> keys = json.keys();
					
					while (keys.hasNext()) {
						String key = keys.next();
						
						// The value is read as a string and reparsed; a non-array value throws and
						// shows the unknown-response toast.
						messagesJson = new JSONArray(json.getString(key));
						
						messages += messagesJson.getString(0) +"\n\n";
					}
					showErrors(messages);
					
				} catch (JSONException e) {
					Toast.makeText(mContext, R.string.unknown_server_response, Toast.LENGTH_SHORT).show();
					e.printStackTrace();
				}
				
			} else {
				// The success dialog cannot be cancelled, so its OK button, which opens
				// TalriliaHealth and finishes, is the only way out.
				showDialog(SUCCESS);
				AnalyticsService.trackAppointmentIntegratedSaved(mContext, String.valueOf(mAppointmentBookId));
			}
		}// end post execute
	} // end AsyncHttpPost

	
	/**
	 * Looks up every view once; it must run after setContentView, or each findViewById returns
	 * null.
	 */
	void msetViewComponents() {
		mProgressBar = (ProgressBar) findViewById(R.id.progressBar1);
		mHeaderContainer = (LinearLayout) findViewById(R.id.headerContainer);
		
		mTvPhone = (TextView) findViewById(R.id.tvPhone);
		mTvName = (TextView) findViewById(R.id.tvName);
		mTvSpecialty = (TextView) findViewById(R.id.tvSpecialty);
		mTvAddress = (TextView) findViewById(R.id.tvAddress);
		
		// Edit Texts
		mEtFirstName 	= (EditText)findViewById (R.id.etFirstName);
		mEtLastName  	= (EditText)findViewById (R.id.etLastName);		
		mTvDOBValue 	= (TextView)findViewById (R.id.tvDOBValue);
		mTvGenderValue	= (TextView)findViewById (R.id.tvGenderValue); // for dialog
		mTvSeenLabel	= (TextView)findViewById (R.id.tvSeenLabel);   // for label under name
		mTvSeenValue	= (TextView)findViewById (R.id.tvSeenValue);   // for dialog
		mTvReasonValue	= (TextView)findViewById (R.id.tvReasonValue); // for dialog
		mTvDayValue		= (TextView)findViewById (R.id.tvDayValue); // for dialog
		mTvTimeValue	= (TextView)findViewById (R.id.tvTimeValue); // for dialog
		mEtEmail 		= (EditText)findViewById (R.id.etEmail);
		mEtPhoneNumber 	= (EditText)findViewById (R.id.etPhoneNumber);
		
		mEtNotes		= (EditText)findViewById (R.id.etNotes);
		
		// Button
		mBtnRequest  	= (Button)findViewById (R.id.btnRequest);
		
		// Text values
		mTvFooter		= (TextView)findViewById (R.id.tvFooter);
		mDOBContainer   = (LinearLayout)findViewById (R.id.DOBContainer);
		mGenderContainer= (LinearLayout)findViewById (R.id.GenderContainer);
		mSeenContainer   = (LinearLayout)findViewById (R.id.SeenContainer);
		mReasonContainer = (LinearLayout)findViewById (R.id.ReasonContainer);
		mDayContainer 	= (LinearLayout)findViewById (R.id.DayContainer);
		mTimeContainer 	= (LinearLayout)findViewById (R.id.TimeContainer);
		mScrollView		= (ScrollView)findViewById(R.id.scrollForm);
		
	}
	
	/**
	 * showDialog calls this only the first time each id is shown, and the activity reuses that
	 * dialog afterwards. The reason and day dialogs therefore keep the lists as they were at their
	 * first show.
	 */
	@Override
	public Dialog onCreateDialog(int id) {
	    Dialog dialog;
	    
	    switch(id) {
        case GENDER_DIALOG_ID:
        	List<String> choices = Arrays.asList("Male", "Female", "Other");
        	List<String> values  = Arrays.asList("male", "female", "other");
            dialog = new ChoiceDialog(this, "Gender", choices, values, mGenderSetListener);
            break;
        case SEEN_DIALOG_ID:
        	List<String> choices2 = Arrays.asList("Yes, I'm an existing patient.", "No, I'm a new patient");
        	// These values are not what reaches mPatientStatus; the listener maps positions
        	// through its own list.
        	List<String> values2 = Arrays.asList("true", "false");
            dialog = new ChoiceDialog(this, "Patient Status", choices2, values2, mSeenSetListener);
            break;
        case REASON_DIALOG_ID:
        	dialog = new ChoiceDialog(this, "Reason for visit", mReasonsList, mReasonsList, mReasonSetListener);
            break;            
        case DAY_DIALOG_ID:
        	// The items are copied from mAvailableDays when the dialog is built, and the shared
        	// mDayBooleans array holds the checks.
        	dialog = new AlertDialog.Builder(this)
	        .setTitle("Preferred Day")
	        .setMultiChoiceItems(mAvailableDays.toArray(new String[mAvailableDays.size()]), mDayBooleans, mDaySetListener)

	        .setPositiveButton("OK", new DayOKClickHandler())
				 	
	        .create();
			
			break;
        case TIME_DIALOG_ID:
        	dialog = new AlertDialog.Builder(this)
	        .setTitle("Preferred Time")
	        .setMultiChoiceItems(mTimeChoices, mTimeBooleans, mTimeSetListener)
	        .setPositiveButton("OK", new TimeOKClickHandler())
	      
	        .create();
	        
	        break;
        // OK starts TalriliaHealth and finishes this activity, so the form cannot be reopened by
        // going back.
        case SUCCESS:
        	dialog = new AlertDialog.Builder(this)
	        .setTitle("Success!")
	        .setMessage(getString(R.string.nora_success_message))
	        .setCancelable(false)
	         .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                 public void onClick(DialogInterface dialog, int id) {
         	        Intent i = new Intent(OpenAppointmentActivity.this, TalriliaHealth.class);
        	        startActivity(i);

                     finish();
                	 
                 }

             })
	        .create();
	        
	        break;
	    default:
	        // Any other id yields no dialog.
	        dialog = null;
	    }
	    return dialog;
	
	}
	
	/**
	 * Built on mContext; the OK button only dismisses, leaving the form as filled for another try.
	 */
	public void showErrors(String text) {
		new AlertDialog.Builder(mContext)
        .setTitle("Submission Error")
        .setMessage(text)
        .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int which) {
            	// do nothing!
            }
        })
        .setIcon(android.R.drawable.ic_dialog_alert)
        .show();
		
	}
	
	/**
	 * v is not read, which is why the gender listener can pass null. The picker opens on the
	 * current date of birth if it parses, otherwise on today.
	 */
	public void chooseDate (View v) {

		Date dateDefault = new Date();
		// An unparseable value is only logged, and today stays the default.
		if (mTvDOBValue.getText().length()>0) {
			SimpleDateFormat myFormat = new SimpleDateFormat("MM/dd/yyyy");
			try {
				dateDefault = myFormat.parse(mTvDOBValue.getText().toString());

			} catch (ParseException e) {
				e.printStackTrace();
			}
		}
		
		new DatePickerDialog(OpenAppointmentActivity.this, new OnDateSetListener() {
			
			@Override
			public void onDateSet(DatePicker view, int year, int monthOfYear,
					int dayOfMonth) {
				SimpleDateFormat myFormat = new SimpleDateFormat("MM/dd/yyyy");
				
				Date now = new Date();
				// Date takes year minus 1900 and a 0-based month, matching the picker. Year 1985,
				// month 2, day 14 is March 14, 1985, shown as "03/14/1985".
				Date userDate = new Date(year-1900, monthOfYear, dayOfMonth);
				
				// a date of birth in the future is replaced by today
				if (userDate.after(now)) userDate = new Date();
				
				mTvDOBValue.setText(myFormat.format(userDate));
				// After the date is set the chain moves on to the patient status dialog.
				showDialog(SEEN_DIALOG_ID);
			}
		}, dateDefault.getYear() + 1900, dateDefault.getMonth(), dateDefault.getDate())
		.show();

	}
	
	/**
	 * Tags each event with ACTION and the remote book id, which is still 0 if the book fetch has
	 * not finished.
	 */
	final void captureData(String subaction, String data) {
		captureData(ACTION, mRemoteAppointmentBookId, subaction, data);
	}
	
	private void onFocusCaptureData(final View view, final String subaction) {
		onFocusCaptureData(view, subaction, "");
	}
	
	/**
	 * onTouch runs for each motion event the view receives, so one tap can send more than one
	 * event.
	 */
	private void onFocusCaptureData(final View view, final String subaction, final String data) {
		view.setOnTouchListener(new View.OnTouchListener()
	    {
			@Override
			public boolean onTouch(View arg0, MotionEvent arg1) {
				
				captureData(subaction, data);
				// Returning false leaves the touch unconsumed, so the view still focuses and
				// clicks as usual.
				return false;
			}

	    });
	}
}
