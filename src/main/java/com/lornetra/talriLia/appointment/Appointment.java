/*
 * Models one appointment. fromJson builds it from a server JSON object and a DBHelper, filling the
 * book, reason, offered and applied discounts, time slot, family member, appointable info and
 * insurance carrier and plan. toPostMap flattens it into appointment[...] form fields for posting.
 * The book, reason and family member it creates carry only their ids, so their other fields keep
 * defaults after parsing. isInThePast, isConfirmed and getDescriptionForCalendar answer simple
 * questions for display.
 */
package com.lornetra.talriLia.appointment;

import android.content.Context;
import android.util.Log;

import com.lornetra.talriLia.common.R;
import com.lornetra.talriLia.common.util.PostMappable;
import com.lornetra.talriLia.db.DBHelper;
import com.lornetra.talriLia.model.InsuranceCarrier;
import com.lornetra.talriLia.model.InsuranceCarrierPlan;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Appointment implements PostMappable {
	private static final String TAG = Appointment.class.getSimpleName();
	public static final String TYPE_REQUEST = "request";
	public static final String TYPE_BOOKING = "booking";
	public static final String TYPE_WAITING = "waiting";
	private static final DateFormat DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd");
	/**
	 * hh with a is a 12-hour clock, so 14:30 is written as "02:30 PM".
	 */
	private static final DateFormat DATE_TIME_FORMAT = new SimpleDateFormat(
			"yyyy-MM-dd hh:mm a");

	/**
	 * 'T' and 'Z' are literal characters in this pattern, and HH reads a 24-hour hour.
	 */
	private static final DateFormat SERVER_DATE_FORMAT = new SimpleDateFormat(
			"yyyy-MM-dd'T'HH:mm:ss'Z'");
	public AppointmentBook mBook;
	public Date mDeletedAt;
	public long mId;
	public String mType;
	public boolean mIsConfirmed;
	// payment settings for their plan
	public InsuranceCarrier mPaymentCarrier;
	public InsuranceCarrierPlan mPaymentType;
	public AppointmentSlot mSlot;
	public AppointmentReason mReason;
	public FamilyMember mFamilyMember;
	public String mCancellationReason;
	public AppointableInfo mInfo;
	// third party insurance fields
	public String mMemberId;
	public String mSubscriberRelationship;
	/**
	 * Same start, end and duration as mSlot, but it carries the applied_discounts list rather than
	 * the offered discounts.
	 */
	public AppointmentSlot mAppliedSlot;
	public boolean mIsNewPatient;

	public Appointment() {
		mIsNewPatient = false;
	}

	public static Appointment fromJson(JSONObject json, DBHelper db) throws JSONException, ParseException {
		Appointment ret = new Appointment();
		// optLong only feeds the log, so a missing id logs 0 just before getLong on the next line
		// throws.
		Log.i("APPOINTMENT_VIWER", "appointment id " + json.optLong("id"));
			ret.mId = json.getLong("id");
			ret.mBook = new AppointmentBook();
			ret.mBook.mId = json.getLong("appointment_book_id");
			// Only the reason's id is known here; its name, length and patient status stay null or
			// 0.
			ret.mReason = new AppointmentReason(json.getInt("appointment_reason_id"), null,
					0, null);
			ret.mType = json.optString("appointment_type", null);
			ret.mIsConfirmed = json.optBoolean("office_confirmed", false);

			AppointmentSetting settings = new AppointmentSetting();
			settings.setDisclaimer(json.optString("disclaimer", null));
			settings.setPreVisitInstructions(json.optString(
					"pre_visit_instructions", null));

			List<AppointmentSetting> listAppointmentSettings = new ArrayList<AppointmentSetting>();
			listAppointmentSettings.add(settings);
			ret.mBook.mAppointmentSettings = listAppointmentSettings;

			// getJSONArray throws JSONException when "discounts" is absent. An empty array leaves
			// listDiscount null rather than an empty list.
			JSONArray jsonDiscounts = json.getJSONArray("discounts");
			List<AppointmentSlotDiscount> listDiscount = null;
			if (jsonDiscounts != null && jsonDiscounts.length() > 0) {
				listDiscount = new ArrayList<AppointmentSlotDiscount>();
				for (int i = 0; i < jsonDiscounts.length(); i++) {
					JSONObject jsonItem = jsonDiscounts.getJSONObject(i);
					AppointmentSlotDiscount discountItem = new AppointmentSlotDiscount();
			
					discountItem.setId(jsonItem.getInt("id"));
					discountItem.setDiscount(jsonItem.optDouble("discount", 0));
					discountItem.setLabel(jsonItem.getString("label"));
					discountItem.setTimeOfService(jsonItem.optBoolean(
							"time_of_service", false));
					discountItem.setUseOfficeOffers(jsonItem.optBoolean(
							"use_office_hours", false));
					// id, label and patient_status are required for each discount; one missing key
					// aborts the whole parse with JSONException.
					discountItem.setPaitentStatus(jsonItem
							.getString("patient_status"));

					listDiscount.add(discountItem);
					
				}
			}
			
			// The same rules as the offered discounts apply: the key is required, and an empty
			// array yields a null list.
			JSONArray jsonAppliedDiscounts = json.getJSONArray("applied_discounts");
			List<AppointmentSlotDiscount> listAppliedDiscount = null;
			if (jsonAppliedDiscounts != null && jsonAppliedDiscounts.length() > 0) {
				listAppliedDiscount = new ArrayList<AppointmentSlotDiscount>();
				for (int i = 0; i < jsonAppliedDiscounts.length(); i++) {
					JSONObject jsonItem = jsonAppliedDiscounts.getJSONObject(i);
					AppointmentSlotDiscount appliedDiscountItem = new AppointmentSlotDiscount();
					appliedDiscountItem.setId(jsonItem.getInt("id"));
					appliedDiscountItem.setDiscount(jsonItem.optDouble("discount", 0));
					appliedDiscountItem.setLabel(jsonItem.getString("label"));
					appliedDiscountItem.setTimeOfService(jsonItem.optBoolean(
							"time_of_service", false));
					appliedDiscountItem.setUseOfficeOffers(jsonItem.optBoolean(
							"use_office_hours", false));
					appliedDiscountItem.setPaitentStatus(jsonItem
							.getString("patient_status"));

					listAppliedDiscount.add(appliedDiscountItem);
					
				}
			}
			
			// The slot is built only when scheduled_at exists, and end_scheduled_at is then
			// required as well.
			if (json.has("scheduled_at")) {
				Date date = null;
				Date end = null;
				try {
					date = SERVER_DATE_FORMAT.parse(json
							.getString("scheduled_at"));
					end = SERVER_DATE_FORMAT.parse(json
							.getString("end_scheduled_at"));
					// This is end minus start, so for a 30-minute slot the duration is 1800000
					// ms.
					long duration = end.getTime() - date.getTime();
					ret.mSlot = new AppointmentSlot(date, end, duration, 0.0,  listDiscount);
					ret.mAppliedSlot = new AppointmentSlot(date, end, duration, 0.0,  listAppliedDiscount);
				} catch (Exception e) {
					return null;
				}
			}

			// A family member always exists after parsing, with id 0 when the key is absent, so
			// toPostMap always sends family_member_id.
			ret.mFamilyMember = new FamilyMember();
			if (json.has("family_member_id")) {
				ret.mFamilyMember.mId = json.getLong("family_member_id");
			}

			if (json.has("appointable_info")) {
				ret.mInfo = AppointableInfo.fromJson(json
						.getJSONObject("appointable_info"));
			} else {
				ret.mInfo = new AppointableInfo();
			}

			// An id of 0 means no carrier. A carrier missing from the database falls back to an
			// empty InsuranceCarrier.
			long paymentCarrierId = json.optLong("insurance_carrier_id", 0);
			if (paymentCarrierId != 0) {
				ret.mPaymentCarrier = db.getInsuranceCarrier(paymentCarrierId);
			}
			if (ret.mPaymentCarrier == null) {
				ret.mPaymentCarrier = new InsuranceCarrier();
			}
			long paymentTypeId = json.optLong("insurance_carrier_plan_id", 0);
			// A plan id unknown to the database still yields a plan holding that id and an empty
			// name, so toPostMap can send the id.
			if (paymentTypeId != 0) {
				ret.mPaymentType = db.getInsuranceCarrierPlan(paymentTypeId);
				if (ret.mPaymentType == null) {
					ret.mPaymentType = new InsuranceCarrierPlan();
					ret.mPaymentType.setId(paymentTypeId);
					ret.mPaymentType.setName("");
				}
				ret.mPaymentType.setCarrier(ret.mPaymentCarrier);
			}
			// mPaymentType is non-null after parsing, so callers may read it without a null check.
			if(ret.mPaymentType == null) {
				ret.mPaymentType = new InsuranceCarrierPlan();
			}
			// Member data is accepted either nested twice under third_party_insurance_member or
			// directly inside the first such object.
			JSONObject mis = json.optJSONObject("third_party_insurance_member");
			if (mis != null) {
				JSONObject mis2 = mis.optJSONObject("third_party_insurance_member");
				if(mis2 != null) {
					ret.mMemberId = mis2.optString("member_id", null);
					ret.mSubscriberRelationship = mis2.optString("subscriber_relation", null);
				} else {
					ret.mMemberId = mis.optString("member_id", null);
					ret.mSubscriberRelationship = mis.optString("subscriber_relation", null);
				}
			}

		return ret;
	}

	/**
	 * 
	 * @param context
	 * @param selectedProvider
	 *            Used to fetch the phone number of the provider
	 * @return the simple display text for a calendar entry
	 */
	public String getDescriptionForCalendar(Context context,
			ProviderCard selectedProvider) {
		// The text is the provider's primary phone, a blank line, the calendar message, a blank
		// line and the site URL. selectedProvider.mPrimaryAddress must be set; AppointmentBook
		// sets it when loading the card.
		StringBuffer descSb = new StringBuffer();

		// append clinic's phone number
		descSb.append(selectedProvider.mPrimaryAddress.mPhoneNumber)
				.append("\n").append("\n")
				.append(context.getString(R.string.appointment_calendar_event_message))
				.append("\n").append("\n");
		// append url
		descSb.append("https://www.clinicapp.example");
		return descSb.toString();
	}

	public boolean isConfirmed() {
		return mIsConfirmed;
	}

	public boolean isInThePast() {
		Date now = new Date();
		// !after(now) counts a slot that starts exactly now as past. Without a slot or start time
		// the result is false.
		return ((mSlot != null && mSlot.mStart != null) && !mSlot.mStart.after(now));
	}

	public Map<String, String> toPostMap() {
		Map<String, String> ret = new HashMap<String, String>();
		// A zero id is left out, so an unsaved appointment is posted without an id field.
		if (mId != 0) {
			ret.put("id", String.valueOf(mId));
		}
		if (mSlot != null) {
			// The date and time fields both come from the slot start, formatted as yyyy-MM-dd and
			// as a 12-hour time with AM/PM.
			ret.put("appointment[date]", DATE_FORMAT.format(mSlot.mStart));
			ret.put("appointment[scheduled_at]", DATE_TIME_FORMAT.format(mSlot.mStart));
			ret.put("appointment[new_patient]", String.valueOf(mIsNewPatient));
		}
		if (mReason != null) {
			ret.put("appointment[appointment_reason_id]",
					String.valueOf(mReason.mId));
		}
		if (mBook != null) {
			ret.put("appointment[appointment_book_id]",
					String.valueOf(mBook.mId));
		}

		if (mFamilyMember != null) {
			ret.put("appointment[family_member_id]",
					String.valueOf(mFamilyMember.mId));
		}
		if (mDeletedAt != null) {
			// String.valueOf(Date) uses Date.toString, not DATE_FORMAT.
			ret.put("appointment[deleted_at]", String.valueOf(mDeletedAt));
		}
		if (mPaymentType != null && mPaymentType.getId() != 0) {
			ret.put("appointment[insurance_carrier_plan_id]",
					String.valueOf(mPaymentType.getId()));
		}
		if (mPaymentCarrier != null && mPaymentCarrier.getId() != 0) {
			ret.put("appointment[insurance_carrier_id]",
					String.valueOf(mPaymentCarrier.getId()));
		}
		if (mCancellationReason != null) {
			ret.put("appointment[cancel_reason]", mCancellationReason);
		}
		// Any type other than booking, including waiting or null, is posted as a request.
		if (TYPE_BOOKING.equals(mType)) {
			ret.put("appointment[appointment_type]", TYPE_BOOKING);
		} else {
			ret.put("appointment[appointment_type]", TYPE_REQUEST);
		}

		JSONObject jsonSubscriberRelation = new JSONObject();
		
		try {
			jsonSubscriberRelation.put("member_id", mMemberId);
			jsonSubscriberRelation.put("subscriber_relation", mSubscriberRelationship);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		if (mMemberId != null) {
		}
		if (mMemberId != null) {
			ret.put("appointment[third_party_insurance_member_attributes][member_id]",
					String.valueOf(mMemberId));
		}
		// The relation is sent whenever a member id exists, even if the relation itself is null.
		if (mMemberId != null) {
			ret.put("appointment[third_party_insurance_member_attributes][subscriber_relation]",
					mSubscriberRelationship);
		}
		return ret;
	}
}
