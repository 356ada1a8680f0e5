/*
 * Holds one claim's date, type, claim amount, member, provider, status, plan-paid amount and
 * member-owed amount. These are passed directly to the first constructor or read from JSON. The
 * JSON constructor parses the date string with a two-digit-year pattern and stores everything else
 * as strings. No serialization back to JSON is defined here.
 */
package com.lornetra.talriLia.my;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONObject;

public class ClaimDataItem extends MyTalriliaDataItem {



	public ClaimDataItem(Date date, String type, String amount, String memberName,String provider, String status, String paidByPlan, String yourPay) {
		super();
		setDate(date);
		setType(type);
		setClaimAmount(amount);
		setMemberName(memberName);
		setProvider(provider);
		setStatus(status);
		mPaidByPlan = paidByPlan;
		mYourPay = yourPay;
	}
	private String mMemberName;
	private String mType;
	private String mProvider;
	private Date mDate;

	private String mStatus;
	private String mClaimAmount;


	String mPaidByPlan;
	String mYourPay;


	public ClaimDataItem(JSONObject jsonObject, String name) {
		super(jsonObject, name);
		String dateString = jsonObject.optString("date");
		// MM/dd/yy with a two-digit-year start of 1/1/2000 maps yy into 2000 to 2099; for example
		// 03/15/24 parses to March 15, 2024 and 12/31/99 to 2099.
		SimpleDateFormat format = new SimpleDateFormat("MM/dd/yy");
		format.set2DigitYearStart(new Date("1/1/2000"));
		Date date = null;
		// optString defaults to an empty string, so an absent date still reaches parse. There it
		// fails, the trace is printed and mDate stays null.
		if (dateString != null) {
			try {
				date = format.parse(dateString);
			} catch (ParseException e) {
				e.printStackTrace();
			}
		}
		// type and claimAmount also default to empty strings, and the remainder key supplies the
		// value returned by getYourPortion.
		String type = jsonObject.optString("type");
		String claimAmount = jsonObject.optString("claimAmount");
		String memberName = jsonObject.optString("memberName", "");
		String provider = jsonObject.optString("provider", "");
		String status = jsonObject.optString("status", "");
		String paidByPlan = jsonObject.optString("paidByPlan", "");
		String yourPay = jsonObject.optString("remainder","");

		setDate(date);
		setType(type);
		setClaimAmount(claimAmount);
		setMemberName(memberName);
		setProvider(provider);
		setStatus(status);

		mPaidByPlan = paidByPlan;
		mYourPay = yourPay;

	}

	public ClaimDataItem() {
	}

	public String getMemberName() {
		return mMemberName;
	}

	public void setMemberName(String memberName) {
		mMemberName = memberName;
	}

	public String getType() {
		return mType;
	}

	public void setType(String type) {
		mType = type;
	}

	public String getProvider() {
		return mProvider;
	}

	public void setProvider(String provider) {
		mProvider = provider;
	}

	public Date getDate() {
		return mDate;
	}

	public void setDate(Date date) {
		mDate = date;
	}

	public String getClaimAmount() {
		return mClaimAmount;
	}

	public void setClaimAmount(String claimAmount) {
		mClaimAmount = claimAmount;
	}

	public String getStatus() {
		return mStatus;
	}

	public void setStatus(String status) {
		mStatus = status;
	}

	public String getPaidByPlan() {
		return mPaidByPlan;
	}

	public String getYourPortion() {
		return mYourPay;
	}

}
