/*
 * Holds one insurance record, reading its fields from a server JSON object and writing them back
 * through getJsonObject on top of the base item's JSON. Numeric ids use -1 to mean unset: the JSON
 * constructor stores -1 for a missing carrier id and for a plan or employer id of zero, and
 * getJsonObject leaves -1 ids out of the output. The four required text fields are kept non-null.
 * The plan and carrier descriptions may stay null and are then omitted.
 */
package com.lornetra.talriLia.my;

import org.json.JSONException;
import org.json.JSONObject;

public class InsuranceDataItem extends MyTalriliaDataItem {
	private int mCarrierId;
	private int mPlanId;
	private int mEmployerId;
	
	private String mMemberId;
	private String mGroupNumber;
	private String mEmployerName;
	private String mAccountLinkId;
	private String mPlanName;
	private String mPlanGrpNumValidation;
	private String mMemberServiceAddress;
	private String mCarrierName;
	private String mNarrowNetworkLogin;
	
	private boolean mPrimary;
	
	/**
	 * Each id is decoded by its own rule. carrier_id becomes -1 only when it is missing or JSON
	 * null, so a carrier_id of 0 stays 0. plan_id and employer_id become -1 whenever optInt yields
	 * 0, which covers missing, null, non-numeric and literal 0 values. Example:
	 * {"plan_id":"abc","carrier_id":0} gives mPlanId -1 and mCarrierId 0.
	 */
	public InsuranceDataItem(JSONObject json, String type) {
		super(json, type);
		
		if(json.isNull("carrier_id"))
		{
			this.mCarrierId = -1;
		}else{
			this.mCarrierId = json.optInt("carrier_id");
		}

		// primary reads as false when the key is missing, while the no-argument constructor starts
		// it at true.
		this.mPrimary = json.optBoolean("primary");
		
		Integer plan_id = json.optInt("plan_id");
		int res_plan_id = json.optInt("plan_id");
		
		if((plan_id == null) || (res_plan_id == 0))
		{
			this.mPlanId = -1;
		}else{
			this.mPlanId = json.optInt("plan_id");

		}

		Integer employerId = json.optInt("employer_id");
		String employer_id= employerId.toString();
		
		// employerId is compared through its decimal text, so only exactly 0 maps to -1; a
		// negative id such as -5 is kept as it is.
		if((employerId == null) || ((employer_id != null)&&(employer_id.equals("0"))))
		{
			this.mEmployerId = -1;

		}else{
			this.mEmployerId = json.optInt("employer_id");
		}
		
		// These four fall back to "" because getJsonObject calls compareTo on two of them and
		// always sends the other two.
		this.mMemberId = json.optString("member_id","");
		this.mGroupNumber = json.optString("group_id","");
		this.mEmployerName = json.optString("employer_name","");
		this.mAccountLinkId = json.optString("account_link_id","");
		if(this.mMemberId == null) this.mMemberId = "";
		if(this.mGroupNumber == null)this.mGroupNumber = "";
		if(this.mEmployerName == null)this.mEmployerName = "";
		if(this.mAccountLinkId == null)this.mAccountLinkId = "";
		// These five stay null when absent; getJsonObject then puts null, which drops the key
		// instead of sending an empty value.
		this.mPlanName = json.optString("plan_name", null);
		this.mPlanGrpNumValidation = json.optString("plan_group_number_validation", null);
		this.mMemberServiceAddress = json.optString("member_service_address", null);
		this.mCarrierName = json.optString("carrier_name", null);
		this.mNarrowNetworkLogin = json.optString("narrow_network_login", null);

	}
	
	/**
	 * First restores "" for any required text that a setter set to null, so this call also changes
	 * those fields. member_id and group_id are always written, even when empty. employer_name and
	 * account_link_id are written only when non-empty. The base "id" key is always removed from
	 * the result.
	 */
	@Override
	public JSONObject getJsonObject() throws JSONException {
		JSONObject json = super.getJsonObject();
		
		if(this.mMemberId == null)
			this.mMemberId = "";
		
		if(this.mGroupNumber == null)
			this.mGroupNumber = "";
		
		if(this.mEmployerName == null)
			this.mEmployerName = "";
		
		if(this.mAccountLinkId == null)
			this.mAccountLinkId = "";
		//an unset id (-1) is passed as null, which leaves the key out
		if (mCarrierId == -1)
			json.put("carrier_id", null);
		else
			json.put("carrier_id", mCarrierId);
		
		if (mPlanId == -1)
			json.put("plan_id", null);
		else
			json.put("plan_id", mPlanId);
		json.put("primary", mPrimary);
		
		if (mEmployerId == -1)
			json.put("employer_id", null);
		else
			json.put("employer_id", mEmployerId);
		
		json.put("member_id", mMemberId);
		json.put("group_id", mGroupNumber);
		
		if(mEmployerName.compareTo("") != 0)
		   json.put("employer_name", mEmployerName);
		if (mAccountLinkId.compareTo("") != 0)
		   json.put("account_link_id", mAccountLinkId);
		json.put("plan_name", mPlanName);
		json.put("plan_group_number_validation", mPlanGrpNumValidation);
		json.put("member_service_address", mMemberServiceAddress);
		json.put("carrier_name", mCarrierName);
		json.put("narrow_network_login", mNarrowNetworkLogin);
		json.remove("id");
		return json;
	}
	/**
	 * Starts a new record with every id at -1, so a fresh item serializes without carrier_id,
	 * plan_id or employer_id, and marks it primary.
	 */
	public InsuranceDataItem() {
		this.mCarrierId = -1;
		this.mPlanId = -1;
		this.mEmployerId = -1;
		
		this.mMemberId = "";
		this.mGroupNumber = "";
		this.mEmployerName = "";
		this.mAccountLinkId = "";
		this.mPrimary = true;
	}
	
	public int getCarrierId() {
		return mCarrierId;
	}
	/**
	 * Passing -1 marks the carrier as unset, and getJsonObject then omits carrier_id.
	 */
	public void setCarrierId(int carrierId) {
		this.mCarrierId = carrierId;
	}
	
	public int getPlanId() {
		return mPlanId;
	}
	public void setPlanId(int planId) {
		this.mPlanId = planId;
	}
	
	public boolean isPrimary() {
		return mPrimary;
	}
	public void setPrimary(boolean primary) {
		this.mPrimary = primary;
	}
	
	public int getEmployerId() {
		return mEmployerId;
	}
	public void setEmployerId(int employerId) {
		this.mEmployerId = employerId;
	}
	
	public String getMemberId() {
		return mMemberId;
	}
	/**
	 * null is accepted here but is replaced with "" on the next getJsonObject call.
	 */
	public void setMemberId(String memberId) {
		this.mMemberId = memberId;
	}
	
	public String getGroupNumber() {
		return mGroupNumber;
	}
	public void setGroupNumber(String groupNumber) {
		this.mGroupNumber = groupNumber;
	}
	
	public String getEmployerName() {
		return mEmployerName;
	}
	public void setEmployerName(String employerName) {
		this.mEmployerName = employerName;
	}
	public String getAccountLinkId() { 
		return mAccountLinkId; 
	}
	public void setAccountLinkId(String acc_link_id) {
		this.mAccountLinkId = acc_link_id;
	}
	public String getPlanName() {
		return mPlanName;
	}
	public void setPlanName(String planName) {
		this.mPlanName = planName;
	}
	public String getPlanGrpNumValidation() {
		return mPlanGrpNumValidation;
	}
	public void setPlanGrpNumValidation(String planGrpNumValidation) {
		this.mPlanGrpNumValidation = planGrpNumValidation;
	}
	public String getMemberServiceAddress() {
		return mMemberServiceAddress;
	}
	public void setMemberServiceAddress(String memberServiceAddress) {
		this.mMemberServiceAddress = memberServiceAddress;
	}
	public String getCarrierName() {
		return mCarrierName;
	}
	public void setCarrierName(String carrierName) {
		this.mCarrierName = carrierName;
	}
	public String getNarrowNetworkLogin() {
		return mNarrowNetworkLogin;
	}
	public void setNarrowNetworkLogin(String narrowNetworkLogin) {
		this.mNarrowNetworkLogin = narrowNetworkLogin;
	}
}
