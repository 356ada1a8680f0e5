/*
 * Describes a provider's appointment book. fromJson reads the nested "appointment_book" object,
 * sets its flags and hands parts of it to private loaders for settings, reasons, carrier plans,
 * the provider card and related books. Those loaders append to lists created at field declaration,
 * so on the fresh instance made by fromJson they hold exactly the parsed items. getPlansForCarrier
 * filters the loaded plans by carrier id. getDiscountSavingData requests a low and high cost pair
 * from the server.
 */
package com.lornetra.talriLia.appointment;

import com.lornetra.talriLia.model.InsuranceCarrier;
import com.lornetra.talriLia.model.InsuranceCarrierPlan;
import com.lornetra.talriLia.newsAlerts.util.WebServiceClient;

import java.io.IOException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.apache.http.HttpException;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AppointmentBook {
	private static final String TAG = AppointmentBook.class.getSimpleName();
	public static final String SPECIALTY_TYPE_DENTAL = "dental";
	public static final String SPECIALTY_TYPE_MEDICAL = "medical";
	public long mAppointableId;
	public String mAppointableType;
	public boolean mInsuranceRequired;
	public boolean mIsBookingEnabled;
	public int mAppointmentStartInterval;
	public String mSpecialtyType;
	public long mPhysicianMedicalFacilityId;
	/**
	 * True only when third_party_adapter equals one specific adapter name; mThirdPartyAdapter
	 * keeps the raw value.
	 */
	public boolean mHasIntegratedThirdPartyAdapter;
	public String mThirdPartyAdapter;
	public String mThirdPartyDisclaimer;
	public ProviderCard mProviderCardView;
	public AppointmentBooks mProviderAppointmentBooks;
	
	public long mId;
	
	public boolean mRequestMemberId;
    // the strings for the relationship names
    public List<String> mRelationOptions;
    
	/**
	 * getAppointments returns this list itself, so changes made by callers are seen by every later
	 * caller.
	 */
	private List<Appointment> mAppointments = new ArrayList<Appointment>();
	public List<AppointmentReason> mAppointmentReasons = new ArrayList<AppointmentReason>();
	public List<InsuranceCarrierPlan> mInsuranceCarrierPlans = new ArrayList<InsuranceCarrierPlan>();
	public boolean mHasDiscounts = false;
	public String mDiscountsDescription = "";
	public List<AppointmentSetting> mAppointmentSettings = new ArrayList<AppointmentSetting>();
	public String mAverageSavings = "";

	public List<Appointment> getAppointments() {
		return mAppointments;
	}

	public static AppointmentBook fromJson(JSONObject json)
			throws JSONException {
		int x;
		AppointmentBook ret = new AppointmentBook();
			JSONObject appointmentBookObj = json.getJSONObject("appointment_book");
			
			ret.mId = appointmentBookObj.getLong("id");
			ret.mAppointableId = appointmentBookObj.getLong("appointable_id");
			ret.mAppointableType = appointmentBookObj
					.getString("appointable_type");
			ret.mInsuranceRequired = appointmentBookObj.optBoolean(
					"insurance_required?", false);
			ret.mIsBookingEnabled = appointmentBookObj.optBoolean("appointment_booking", false);
			ret.mSpecialtyType = appointmentBookObj.optString("specialty_type", AppointmentBook.SPECIALTY_TYPE_MEDICAL); 
			ret.mHasDiscounts = appointmentBookObj.optBoolean("has_discounts", false); 
			// office_id is required; a missing value throws JSONException and no book is returned.
			ret.mPhysicianMedicalFacilityId = appointmentBookObj.getLong("office_id");
			ret.mRequestMemberId = appointmentBookObj.optBoolean("request_member_id", false);
			// The settings sit two levels deep, as appointment_setting inside appointment_setting.
			ret.loadSettingsFromJson(appointmentBookObj.getJSONObject("appointment_setting"));
			ret.loadReasonsFromJson(appointmentBookObj
						.getJSONArray("appointment_reasons"));
			ret.mHasIntegratedThirdPartyAdapter = appointmentBookObj
					.optString("third_party_adapter", "").equals("Athena");
			ret.mThirdPartyAdapter = appointmentBookObj.optString("third_party_adapter", null);
			ret.mThirdPartyDisclaimer = appointmentBookObj.optString("third_party_disclaimer", null);

			ret.loadCarrierPlansFromJson(appointmentBookObj
					.getJSONArray("insurance_carrier_plans"));
			ret.loadProviderCardViewFromJson(appointmentBookObj.getJSONObject("provider_card_view"));
			
			ret.loadProviderAppointmentBookViewFromJson(appointmentBookObj.getJSONArray("provider_appointment_books"));
			
			ret.mAppointmentStartInterval = appointmentBookObj.optInt("appointment_start_interval", 0);
	        // mRelationOptions stays null when the key is absent and becomes an empty list when
	        // the array is empty.
	        JSONArray relations = appointmentBookObj.optJSONArray("subscriber_relation_options");
	        if(relations != null) {
	        	ret.mRelationOptions = new ArrayList<String>();
	        	for(x=0; x < relations.length(); x++) {
	        		ret.mRelationOptions.add(relations.getString(x));
	        	}
	        }
		
		return ret;
	}
	
	/**
	 * Returns a new list, empty when no plan matches; carrier must not be null.
	 */
	public List<InsuranceCarrierPlan> getPlansForCarrier(InsuranceCarrier carrier) {
		List<InsuranceCarrierPlan> ret = new ArrayList<InsuranceCarrierPlan>();
		for (InsuranceCarrierPlan p : mInsuranceCarrierPlans) {
			if(p.getCarrierId() == carrier.getId()) { 
				ret.add(p);
			}
		}
		return ret;
	}

	private void loadCarrierPlansFromJson(JSONArray carrierPlans)
			throws JSONException {
		for (int i = 0; i < carrierPlans.length(); i++) {
			JSONObject plan = carrierPlans.getJSONObject(i);
			InsuranceCarrierPlan item = new InsuranceCarrierPlan(plan
					.getLong("id"), plan.getLong("insurance_carrier_id"),
					plan.getString("name").trim());
			mInsuranceCarrierPlans.add(item);
		}
	}
	
	private void loadProviderAppointmentBookViewFromJson(JSONArray providerAppointmentBooks)
			throws JSONException {
		 this.mProviderAppointmentBooks = AppointmentBooks.fromJson(providerAppointmentBooks);
	}
	
	private void loadProviderCardViewFromJson(JSONObject providerCardViewObj)
			throws JSONException {
		this.mProviderCardView = ProviderCard.fromJson(providerCardViewObj);
		// The first address becomes the primary one, so the card needs at least one address.
		mProviderCardView.mPrimaryAddress = mProviderCardView.mAddresses.get(0);
	}

	private void loadReasonsFromJson(JSONArray reasons) throws JSONException {
		for (int i = 0; i < reasons.length(); i++) {
			JSONObject reason = reasons.getJSONObject(i).getJSONObject(
					"appointment_reason");
			// NEW_AND_EXISTING stays in place for a missing, "null" or unrecognised patient_type.
			AppointmentReason.PATIENT_STATUS status = AppointmentReason.PATIENT_STATUS.NEW_AND_EXISTING;
			String patientTypeStr = reason.optString("patient_type", null);
			// the server may send the literal string "null"
			if(patientTypeStr != null && !patientTypeStr.equals("null")) {
				if (patientTypeStr.equals("new")) {
					status = AppointmentReason.PATIENT_STATUS.NEW;
				} else {
					if (patientTypeStr.equals("existing")) {
						status = AppointmentReason.PATIENT_STATUS.EXISTING;
					}
				}
			}
			AppointmentReason reasonItem = new AppointmentReason(
					reason.getInt("id"), reason.getString("name").trim(), reason
							.getInt("default_appointment_length"),status);
			mAppointmentReasons.add(reasonItem);
		}
	}

	private void loadSettingsFromJson(JSONObject appointmentSettings) throws JSONException {
		JSONObject as = appointmentSettings.getJSONObject("appointment_setting");
		AppointmentSetting setting = new AppointmentSetting(
				as.getString("disclaimer"),
				as.getString("discount_description"), as.optBoolean("enabled", false),
				as.getString("pre_visit_instructions"));
		mAppointmentSettings.add(setting);
	}
	
	public double[] getDiscountSavingData(long practitionerId, int reasonCode, long carrierCode) throws UnknownHostException,
	HttpException, IOException {

		String url;			
		// Locale.US keeps the numbers in ASCII digits. Ids 12, 3 and 7 give the path
		// appointment_books/12/reasons/3/cost?ins_carrier_id=7.
		url = String.format(Locale.US, "%s/appointment_books/%d/reasons/%d/cost?ins_carrier_id=%d", "https://www.clinicapp.example",
								practitionerId,
								reasonCode,
								carrierCode);
		
		WebServiceClient httpClient = new WebServiceClient(url);
		httpClient.execute(WebServiceClient.RequestMethod.GET);
		String response = httpClient.getResponse();
		double[] item = null;
		try {
			JSONObject jsonObject = new JSONObject(response);
			jsonObject = jsonObject.getJSONObject("appointment_book_insurance_cost");
			// Index 0 holds low_cost and index 1 high_cost. A response that is not the expected
			// JSON yields null, while network failures propagate as the declared exceptions.
			item = new double[2]; 
			item[0] = jsonObject.getDouble("low_cost");
			item[1] = jsonObject.getDouble("high_cost");
			
		} catch(JSONException e) {
			item = null;
		}
		
		return item;
	}

}
