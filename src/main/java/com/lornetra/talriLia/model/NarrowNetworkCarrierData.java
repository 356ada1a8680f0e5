/*
 * Reads a carrier's display texts, disclaimer parts and form settings from a JSON object once,
 * then exposes them through read-only getters.
 */
package com.lornetra.talriLia.model;

import org.json.JSONObject;

public class NarrowNetworkCarrierData {
	private String WTF_logoFileName;
	private String WTF_header;
	private String WTF_content;
	private String loginInstructionalText;
	private String disclaimerLink;
	private String disclaimerHeader;
	private String disclaimerContent;
	private boolean collectMemberIdGroupNum;
	private String groupNumberValidation;
	private String carrierName;
	/**
	 * A null json leaves every string null and the flag false. Otherwise each missing key falls
	 * back to an empty string or false, so the getters of a parsed object never return null.
	 */
	public NarrowNetworkCarrierData(JSONObject json) {
		if (json != null) {
			WTF_logoFileName = json.optString("where_to_find_logo","");
			WTF_header = json.optString("where_to_find_header","");
			WTF_content = json.optString("where_to_find_content","");
			loginInstructionalText = json.optString("instructions", "");
			disclaimerLink = json.optString("disclaimer_link", "");
			disclaimerHeader = json.optString("disclaimer_header", "");
			disclaimerContent = json.optString("disclaimer_text", "");
			collectMemberIdGroupNum = json.optBoolean("collect_member_id_group_number", false);
			groupNumberValidation = json.optString("group_number_validation", "");
			carrierName = json.optString("carrier_name", "");
		}
	}
	/**
	 * Returns the value read from the where_to_find_logo key, or empty if that key was absent.
	 */
	public String getWTFLogoUrl(){
		return WTF_logoFileName;
	}
	public String getWTFHeader(){
		return WTF_header;
	}
	public String getWTFContent(){
		return WTF_content;
	}
	public String getLoginInstructionalText(){
		return loginInstructionalText;
	}
	public String getDisclaimerLink(){
		return disclaimerLink;
	}
	public String getDisclaimerHeader(){
		return disclaimerHeader;
	}
	public String getDisclaimerContent(){
		return disclaimerContent;
	}
	/**
	 * Returns the flag read from collect_member_id_group_number, or false when the key was absent.
	 */
	public boolean collectMemberIdGroupNum(){
		return collectMemberIdGroupNum;
	}
	/** Which numbers the insurance form checks: "MemberId", "GroupNumber" or "MemberId,GroupNumber". */
	public String getGroupNumberValidation(){
		return groupNumberValidation;
	}
	public String getCarrierName(){
		return carrierName;
	}
}
