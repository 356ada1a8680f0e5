/*
 * A document row held in memory: name, profile, JSON content, etag and encryption flag, converted
 * to and from database rows. Item changes parse the content, put or flag the item's JSON under its
 * key, write the content back and clear the etag. hasNewItems then reports a pending upload until
 * calculateEtag or a saved server etag sets the etag again. jsonEqual compares two contents by
 * value rather than by text.
 */
package com.lornetra.talriLia.my;

import android.content.ContentValues;
import android.database.Cursor;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One row of the documents table: a named document of a profile whose content is a JSON object
 * holding the document's items by key. The etag is the server's version of the document; a
 * document changed here has no etag until its upload has been saved back.
 */
public class MyTalriliaDocument {

	/**
	 * The document types: the name the server knows the document by, whether the server keeps its
	 * items vaulted (encrypted with the password key, see TalriliaCrypto), whether the document is
	 * reached through the insurance item's account link ("sub_documents"), and the item class.
	 */
	public enum DOCUMENT_TYPE {
		/**
		 * Each type has a server name, an encryption flag, a sub-document flag and an item class.
		 * Only ID_CARD is a sub-document that is not encrypted.
		 */
		INSURANCE("my-insurances", false, false, InsuranceDataItem.class),
		FACILITY("my-facilities", false, false, FacilityDataItem.class),
		PHYSICIAN("my-physicians", false, false, PhysicianDataItem.class),
		PROVIDERS_CUSTOM("my-custom-providers", false, false, ProviderCustomDataItem.class),
		MEDICATION("my-medications", false, false, MedicationDataItem.class),
		CONDITION("my-conditions", false, false, ConditionDataItem.class),
		PROCEDURE("my-procedures", false, false, ProcedureDataItem.class),
		PROFILE("my-profile", false, false, ProfileDataItem.class),
		PORTAL("my-portals", false, false, PortalDataItem.class),
		ALLERGY("my-allergies", false, false, AllergyDataItem.class),
		APPOINTMENT("my-appointments", false, false, AppointmentDataItem.class),
		DEVICE("my-devices", false, false, MyDeviceDataItem.class),
		CLAIM("claims", true, true, ClaimDataItem.class),
		FAMILY_MEMBER("familyMembers", true, true, FamilyMemberDataItem.class),
		ID_CARD("idCards", false, true, IdCardDataItem.class),
		CONTACT_INFO("contactInfo", true, true, ContactDataItem.class),
		CREDENTIALS("credentials", true, true, CredentialsDataItem.class);

		public final String SERVER_STRING;
		public final boolean IS_ENCRYPTED;
		public final boolean IS_SUBDOCUMENT;
		public final Class<? extends MyTalriliaDataItem> DOC_CLASS;

		DOCUMENT_TYPE(String serverString, boolean isEncrypted, boolean isSubdocument, Class<? extends MyTalriliaDataItem> docClass) {
			SERVER_STRING = serverString;
			IS_ENCRYPTED = isEncrypted;
			IS_SUBDOCUMENT = isSubdocument;
			DOC_CLASS = docClass;
		}
	}

	/**
	 * This must hold a JSON object's text before any item method runs, because each one parses it
	 * first.
	 */
	private String mContent;
	private String mName;
	private String mProfile;
	/**
	 * Null marks local changes that are not yet uploaded.
	 */
	private String mEtag;
	private boolean mEncrypted;

	public MyTalriliaDocument() {
	}

	public String getContent() {
		return mContent;
	}

	public void setContent(String content) {
		mContent = content;
	}

	public String getName() {
		return mName;
	}

	public void setName(String name) {
		mName = name;
	}

	public String getProfile() {
		return mProfile;
	}

	public void setProfile(String profile) {
		mProfile = profile;
	}

	public String getEtag() {
		return mEtag;
	}

	public void setEtag(String etag) {
		mEtag = etag;
	}

	public boolean isEncrypted() {
		return mEncrypted;
	}

	public void setEncrypted(boolean encrypted) {
		mEncrypted = encrypted;
	}

	public ContentValues getContentValues() {
		ContentValues values = new ContentValues();
		values.put(DocumentDatabase.PROFILE, mProfile);
		values.put(DocumentDatabase.NAME, mName);
		values.put(DocumentDatabase.CONTENT, mContent);
		values.put(DocumentDatabase.ETAG, mEtag);
		// The flag is stored as the text "1" or "0", which getFromCursor reads back.
		values.put(DocumentDatabase.ENCRYPTED, mEncrypted ? "1" : "0");
		return values;
	}

	public static List<MyTalriliaDocument> getFromCursor(Cursor cursor) {
		List<MyTalriliaDocument> docs = new ArrayList<MyTalriliaDocument>();
		// Walks the cursor from its current position to the end; the cursor is not closed here.
		while (cursor.moveToNext()) {
			MyTalriliaDocument doc = new MyTalriliaDocument();
			doc.setEtag(cursor.getString(cursor.getColumnIndex(DocumentDatabase.ETAG)));
			doc.setName(cursor.getString(cursor.getColumnIndex(DocumentDatabase.NAME)));
			doc.setProfile(cursor.getString(cursor.getColumnIndex(DocumentDatabase.PROFILE)));
			doc.setContent(cursor.getString(cursor.getColumnIndex(DocumentDatabase.CONTENT)));
			// Anything but "1", null included, reads as not encrypted.
			doc.setEncrypted("1".equals(cursor.getString(cursor.getColumnIndex(DocumentDatabase.ENCRYPTED))));
			docs.add(doc);
		}
		return docs;
	}

	/**
	 * Puts the item's JSON into the content under key; the document then awaits upload.
	 */
	public void insertDataItem(MyTalriliaDataItem item, String key) throws JSONException {
		JSONObject content = new JSONObject(mContent);
		// The key is stored on the item too, so a later update or delete finds its entry.
		item.setItemKey(key);
		content.put(key, item.getJsonObject());
		mContent = content.toString();
		// Clearing the etag is what marks the document for upload.
		mEtag = null;
	}

	/**
	 * Replaces the entry under the item's key; false when the document has no such entry.
	 */
	public boolean updateDataItem(MyTalriliaDataItem item) throws JSONException {
		JSONObject content = new JSONObject(mContent);
		// A null key, or a key not in the content, means nothing changes, the content and the etag
		// included.
		if (item.getItemKey() == null || !content.has(item.getItemKey())) {
			return false;
		}
		content.put(item.getItemKey(), item.getJsonObject());
		mContent = content.toString();
		mEtag = null;
		return true;
	}

	/**
	 * Marks the entry under the item's key as deleted, so the upload tells the server; false when
	 * the document has no such entry.
	 */
	public boolean flagADataItemAsDeleted(MyTalriliaDataItem item) throws JSONException {
		JSONObject content = new JSONObject(mContent);
		if (item.getItemKey() == null || !content.has(item.getItemKey())) {
			return false;
		}
		// Only the flag is added, and the item's other JSON stays in the content.
		content.getJSONObject(item.getItemKey()).put("_deleted", true);
		// The item object is flagged too, so it agrees with the content.
		item.setDeleted(true);
		mContent = content.toString();
		mEtag = null;
		return true;
	}

	/**
	 * True when the document was changed here and not yet uploaded.
	 */
	public boolean hasNewItems() {
		return mEtag == null;
	}

	/**
	 * Sets the etag to the MD5 of the content (hex), as the server tags a document's version.
	 */
	public void calculateEtag() {
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest(mContent.getBytes("UTF-8"));
			// BigInteger(1, ...) reads the 16 bytes as a positive number, and %032x pads it to 32
			// hex digits. A digest starting with byte 0x0f therefore keeps its leading "0f"
			// instead of losing the zero.
			mEtag = String.format("%032x", new BigInteger(1, digest));
		} catch (NoSuchAlgorithmException e) {
			// Both algorithms are required on every Java platform, so these errors are not
			// expected; they are rethrown as unchecked exceptions.
			throw new RuntimeException(e);
		} catch (java.io.UnsupportedEncodingException e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Compares two JSON objects by their keys and values, nested objects and arrays included.
	 */
	public static boolean jsonEqual(JSONObject a, JSONObject b) {
		// Different key counts end the check before any value is read.
		if (a.length() != b.length()) {
			return false;
		}
		Iterator<String> keys = a.keys();
		while (keys.hasNext()) {
			String key = keys.next();
			// Keys are checked in one direction only, which is enough because the key counts above
			// are equal.
			if (!b.has(key) || !valueEqual(a.opt(key), b.opt(key))) {
				return false;
			}
		}
		return true;
	}

	private static boolean valueEqual(Object a, Object b) {
		if (a instanceof JSONObject && b instanceof JSONObject) {
			return jsonEqual((JSONObject) a, (JSONObject) b);
		}
		if (a instanceof JSONArray && b instanceof JSONArray) {
			JSONArray arrayA = (JSONArray) a;
			JSONArray arrayB = (JSONArray) b;
			// Arrays must match in length and order, so [1,2] and [2,1] differ.
			if (arrayA.length() != arrayB.length()) {
				return false;
			}
			for (int i = 0; i < arrayA.length(); i++) {
				if (!valueEqual(arrayA.opt(i), arrayB.opt(i))) {
					return false;
				}
			}
			return true;
		}
		if (a instanceof Number && b instanceof Number) {
			// Numbers compare as doubles, so 1 and 1.0 match.
			return ((Number) a).doubleValue() == ((Number) b).doubleValue();
		}
		// Everything else compares by its text form, so the string "1" matches the number 1 and
		// "true" matches true.
		return String.valueOf(a).equals(String.valueOf(b));
	}
}
