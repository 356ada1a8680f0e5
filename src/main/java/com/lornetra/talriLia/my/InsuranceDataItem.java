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
	
	private boolean mPrimary;
	
	public InsuranceDataItem(JSONObject json, String type) {
		super(json, type);
		
		if(Integer.valueOf(json.optInt("carrier_id")) == null)
		{
			this.mCarrierId = -1;
		}else{
			this.mCarrierId = json.optInt("carrier_id");
		}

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
		
		if((employerId == null) || ((employer_id != null)&&(employer_id.equals("0"))))
		{
			this.mEmployerId = -1;

		}else{
			this.mEmployerId = json.optInt("employer_id");
		}
		
		this.mMemberId = json.optString("member_id","");
		this.mGroupNumber = json.optString("group_id","");
		this.mEmployerName = json.optString("employer_name","");
		this.mAccountLinkId = json.optString("account_link_id","");
		if(this.mMemberId == null) this.mMemberId = "";
		if(this.mGroupNumber == null)this.mGroupNumber = "";
		if(this.mEmployerName == null)this.mEmployerName = "";
		if(this.mAccountLinkId == null)this.mAccountLinkId = "";

	}
	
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
		json.remove("id");
		return json;
	}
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
}
