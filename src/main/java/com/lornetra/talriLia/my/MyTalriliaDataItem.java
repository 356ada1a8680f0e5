/*
 * Base of the saved items. It reads and writes the shared fields of an item's JSON (id, name, etag
 * and deleted flag). It also remembers the key the item sits under in its document, which
 * MyTalriliaDocument uses to update or flag it.
 */
package com.lornetra.talriLia.my;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One saved item of a document: the document's content is a JSON object holding each item's JSON
 * under the item's key. Besides the item's own fields the JSON carries its id and name, the
 * server's "_etag" of the item (empty until the server has it) and a "_deleted" flag.
 */
public class MyTalriliaDataItem {

	/**
	 * Hears the items read from the document store; onNoKey1 when an encrypted type can't be read
	 * because no password key (key1) has been made.
	 */
	public interface MyTalriliaDataItemListener {
		void onDocumentsRead(List<MyTalriliaDataItem> dataItems);
		void onNoKey1();
	}

	private int mId;
	private String mName;
	private String mEtag = "";
	private String mItemKey;
	private boolean mDeleted;

	public MyTalriliaDataItem() {
	}

	public MyTalriliaDataItem(JSONObject jsonObject, String itemKey) {
		mItemKey = itemKey;
		// Missing keys give id 0, name "", etag "" and not deleted.
		mId = jsonObject.optInt("id");
		mName = jsonObject.optString("name");
		mEtag = jsonObject.optString("_etag");
		mDeleted = jsonObject.optBoolean("_deleted");
	}

	public MyTalriliaDataItem(JSONArray jsonArray, String itemKey) {
		// Only the key is set; the other fields keep their defaults.
		mItemKey = itemKey;
	}

	public JSONObject getJsonObject() throws JSONException {
		JSONObject jsonObject = new JSONObject();
		jsonObject.put("id", mId);
		jsonObject.put("name", mName);
		// An empty etag is left out, and the JSON constructor reads a missing one back as "", so
		// the round trip keeps it.
		if (mEtag != null && mEtag.length() > 0) {
			jsonObject.put("_etag", mEtag);
		}
		// The flag is written only when true, and a missing key reads back as false.
		if (mDeleted) {
			jsonObject.put("_deleted", true);
		}
		return jsonObject;
	}

	public int getId() {
		return mId;
	}

	public void setId(int id) {
		mId = id;
	}

	public String getName() {
		return mName;
	}

	public void setName(String name) {
		mName = name;
	}

	public String getEtag() {
		return mEtag;
	}

	public void setEtag(String etag) {
		mEtag = etag;
	}

	public String getItemKey() {
		return mItemKey;
	}

	public void setItemKey(String itemKey) {
		mItemKey = itemKey;
	}

	public boolean isDeleted() {
		return mDeleted;
	}

	public void setDeleted(boolean deleted) {
		mDeleted = deleted;
	}
}
