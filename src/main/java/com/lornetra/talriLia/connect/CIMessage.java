/*
 * Models one inbox message in both directions: the JSON constructor reads a server object whose
 * fields sit under a "message" key, and getSendMessageJson writes the same kind of wrapper for
 * sending. fromJsonArray turns a list response into messages, and the setters let an outgoing
 * message be filled in before it is serialized. Senders and recipients are held as CIUser objects,
 * parsed from address strings on the way in and reduced to their direct addresses on the way out.
 */
package com.lornetra.talriLia.connect;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CIMessage{
	private String mSubject;
	private String mMessage;
	private boolean mNew;
	private Date mSendDate;
	private List<CIUser> mFromList;
	private List<CIUser> mToList;
	private List<String> mAttachments;
	private String mSummary;
	private int mId;
	private int mNumAttachments;
	private int mForwardId;
	private int mReplyId;

	/**
	 * Produces {"message": {...}} with the subject, a plain-text body, a "to" array of direct
	 * addresses and the optional fields; a null recipient list still yields an empty "to" array.
	 * On a JSONException the trace is printed and whatever was built so far is returned.
	 */
	public JSONObject getSendMessageJson(){
		JSONObject request = new JSONObject();
		try {
			JSONObject message = new JSONObject();
			message.put("subject", mSubject);
			JSONObject body = new JSONObject();
			body.put("text/plain", mMessage);
			message.put("body", body);
			JSONArray toObject = new JSONArray();
			if (mToList != null){
				for(CIUser user : mToList){
					toObject.put(user.getDirectAddress());
				}
			}
			message.put("to", toObject);
			if(mAttachments != null){
				JSONArray attachments = new JSONArray();
				for(String url : mAttachments){
					attachments.put(url);
				}
				message.put("attachments", attachments);
			}
			// Ids of zero or less, including the default 0 of a fresh message, leave the forward
			// and reply keys out of the request.
			if (mForwardId > 0){
				message.put("forward_message_id", mForwardId);
			}
			if(mReplyId > 0){
				message.put("reply_message_id", mReplyId);
			}
			request.put("message", message);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return request;
	}

	/**
	 * A null argument leaves every list null, the same as the no-argument constructor.
	 */
	public CIMessage(JSONObject json){
		if(json != null){
			// The lists are created before parsing so that, for any non-null input, they are
			// non-null even when parsing stops early.
			mFromList = new ArrayList<CIUser>();
			mToList = new ArrayList<CIUser>();
			mAttachments = new ArrayList<String>();
			JSONObject msg;
			try {
				msg = json.getJSONObject("message");
				if(msg != null){
					mId = msg.optInt("id");
					mNumAttachments = msg.optInt("num_attachments");
					mSubject = msg.optString("subject", "");
					JSONObject body = msg.optJSONObject("body");
					if(body != null){
						mMessage = body.optString("text/plain", "");
					}
					mSummary = msg.optString("summary");
					// getBoolean throws when "read" is missing or not a boolean; control then
					// jumps to the outer catch, so the date stays null and the sender, recipient
					// and attachment lists stay empty.
					mNew = !msg.getBoolean("read");
					String dateStr = msg.optString("date");
					if(dateStr != null){
						// A parse failure leaves mSendDate null, which the message view shows as
						// an empty date.
						SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:sszzzzz");
						try {
							Date d = sdf.parse(dateStr);
							mSendDate = d;
						} catch (ParseException e) {
							e.printStackTrace();
						}
					}
					JSONArray from = msg.optJSONArray("from");
					if(from != null){
						for(int i = 0; i < from.length(); i++){
							String addr = from.getString(i);
							CIUser user = new CIUser(addr);
							mFromList.add(user);
						}
					}
					JSONArray to = msg.optJSONArray("to");
					if(to != null){
						for(int i = 0; i < to.length(); i++){
							String addr = to.getString(i);
							CIUser user = new CIUser(addr);
							mToList.add(user);
						}
					}
					JSONArray attachments = msg.optJSONArray("attachments");
					if(attachments != null){
						for(int i = 0; i < attachments.length(); i++){
							String uri = attachments.getString(i);
							mAttachments.add(uri);
						}
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	public CIMessage() {
	}
	
	/**
	 * Each element is parsed on its own; one that is not a JSON object is logged and skipped, so
	 * the result can be shorter than the input.
	 */
	public static List<CIMessage> fromJsonArray(JSONArray messages) {
		List<CIMessage> ciMessages = new ArrayList<CIMessage>();
		for(int i = 0; i < messages.length(); i++){
			try {
				JSONObject json = messages.getJSONObject(i);
				CIMessage ciMsg = new CIMessage(json);
				ciMessages.add(ciMsg);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return ciMessages;
	}

	public String getSubject() {
		return mSubject;
	}

	@Override
	public boolean equals(Object o) {
		if(o instanceof CIMessage){
			return equals((CIMessage)o);
		}
		return super.equals(o);
	}
	
	/**
	 * Messages compare by server id only, so two unsaved messages, both with id 0, are equal.
	 */
	public boolean equals(CIMessage msg){
		return this.mId == msg.getId();
	}

	public void setSubject(String subject) {
		mSubject = subject;
	}

	public String getMessage() {
		return mMessage;
	}

	public void setMessage(String message) {
		mMessage = message;
	}

	public boolean isNew() {
		return mNew;
	}

	public void setNew(boolean new1) {
		mNew = new1;
	}

	public Date getSendDate() {
		return mSendDate;
	}

	public void setSendDate(Date sendDate) {
		mSendDate = sendDate;
	}

	public List<CIUser> getFromList() {
		return mFromList;
	}

	public void setFromList(List<CIUser> fromList) {
		mFromList = fromList;
	}

	public List<CIUser> getToList() {
		return mToList;
	}

	public void setToList(List<CIUser> toList) {
		mToList = toList;
	}

	public List<String> getAttachments() {
		return mAttachments;
	}

	public void setAttachments(List<String> attachments) {
		mAttachments = attachments;
	}

	public String getSummary() {
		return mSummary;
	}

	public void setSummary(String summary) {
		mSummary = summary;
	}

	public int getId() {
		return mId;
	}

	public void setId(int id) {
		mId = id;
	}

	public int getNumAttachments() {
		return mNumAttachments;
	}

	public void setNumAttachments(int numAttachments) {
		mNumAttachments = numAttachments;
	}

	public int getForwardId() {
		return mForwardId;
	}

	public void setForwardId(int forwardId) {
		mForwardId = forwardId;
	}

	public int getReplyId() {
		return mReplyId;
	}

	public void setReplyId(int replyId) {
		mReplyId = replyId;
	}
	
}
