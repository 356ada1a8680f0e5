/*
 * Keeps app documents as rows of one SQLite table, each identified by a name and a profile, and
 * holds data items as JSON entries inside one document per DOCUMENT_TYPE. A change never edits a
 * row in place: the whole document is loaded and decrypted, changed in memory, its old row is
 * deleted, and the changed document is inserted again. Subdocuments are found in two steps: the
 * insurance item's account link names a document, and that document's "sub_documents" object maps
 * type strings to the names of other documents. Async methods wrap the sync ones in tasks that go
 * to MyTalriliaQueueManager or an executor. Each database access is bracketed by
 * safeDatabase.open() and close(), and most methods that take a profile replace a null one with
 * "0".
 */
package com.lornetra.talriLia.my;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.provider.BaseColumns;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import com.lornetra.talriLia.my.TalriliaCrypto.CryptorException;
import com.lornetra.talriLia.my.MyTalriliaDocument.DOCUMENT_TYPE;

import java.io.IOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.Executor;

import javax.crypto.spec.SecretKeySpec;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DocumentDatabase {

	private static final String TAG = "DocumentDatabase";

    /**
     * Callback for queued writes; in this class problem() is called on failed inserts, failed
     * updates or flags, and JSON errors while flagging.
     */
    public interface DatabaseChangeListener {
		void onChangeCompleted();
		void problem();
	}

	public static int DATABASE_VERSION = 1;
	public static String DOCUMENTS_DATABASE = "documents_database";
	public static String DOCUMENTS_TABLE = "documents";

	
	public static final String DOC_CONDITIONS = "";
	
	public static String ETAG = "etag";
	public static String NAME = "name";
	public static String PROFILE = "profile";
	public static String CONTENT = "content";
	public static String ENCRYPTED = "encrypted";

	/**
	 * Key loaded once from EncryptionHelper in the constructor; used only by encryptDocument and
	 * decryptDocument on whole-document content, separate from the TalriliaCrypto calls used for
	 * vaulted data and ID card images.
	 */
	private SecretKeySpec mKey;
	
	public static class DocumentDatabaseOpenHelper extends SQLiteOpenHelper {
		
		/**
		 * Name and profile have no UNIQUE constraint, so at most one row per name and profile
		 * exists only because callers delete before inserting; the encrypted flag is TEXT and
		 * readers treat only "1" as true.
		 */
		public static final String CREATE_DOCUMENTS_TABLE = "CREATE TABLE " + DOCUMENTS_TABLE +
		"(" + 
			BaseColumns._ID + " INTEGER PRIMARY KEY," +
			PROFILE + " TEXT," +
			NAME + " TEXT," +
			CONTENT + " TEXT," +
			ETAG + " TEXT," +
			ENCRYPTED + " TEXT" +
		");";
		
		public DocumentDatabaseOpenHelper(Context context) {
			// onUpgrade is empty, so raising DATABASE_VERSION would leave the existing table as it
			// is.
			super(context, DOCUMENTS_DATABASE, null, DATABASE_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			// ignore attempts to create already existing table
			try {
				db.execSQL(CREATE_DOCUMENTS_TABLE);
			} catch (Exception e) {}
		}

		@Override
		public void onUpgrade(SQLiteDatabase arg0, int arg1, int arg2) {
		}
	}
	
	/**
	 * Shared singleton; every method here pairs one open() with one close() around its own
	 * statements, so nested helpers each open and close separately.
	 */
	SynchronizedDocumentDatabase safeDatabase;
	
	Context mContext;
	
	public DocumentDatabase(Context context) {
		
		Log.d(TAG, "documentdatabase created");
        // Initialize the singleton
        SynchronizedDocumentDatabase.initializeInstance(context);
        // initializeInstance must run before getInstance, which is why both calls sit in the
        // constructor in this order.
        safeDatabase = SynchronizedDocumentDatabase.getInstance();
		
		mKey = EncryptionHelper.getEncryptionKey(context);
		mContext = context;
	}
	
	/**
	 * Replaces the document's content in place with the hex form of the ciphertext, so after
	 * insertDocumentSync the caller's object holds the encrypted text, and encrypting the same
	 * object twice would wrap it twice.
	 */
	private void encryptDocument(MyTalriliaDocument doc) {
		String content = doc.getContent();
		String encryptedContent = EncryptionHelper.hexEncode(EncryptionHelper.encrypt(mKey, content));
		doc.setContent(encryptedContent);
	}
	
	/**
	 * Reverse of encryptDocument: hex-decode, decrypt with mKey, then build a String from the
	 * bytes using the platform default charset; the document is changed in place.
	 */
	private void decryptDocument(MyTalriliaDocument doc) {
		String content = doc.getContent();
		content = new String(EncryptionHelper.decrypt(mKey, EncryptionHelper.hexDecode(content)));
		doc.setContent(content);
	}
	
	// warning... SYNCHRONOUS CALL!
	public void clearAllDocumentsSync() {
		SQLiteDatabase db = safeDatabase.open();
		// A null where clause removes every row for every profile; the returned count is only
		// logged.
		int success = db.delete(DOCUMENTS_TABLE, null, null);
		Log.d(TAG, "deleted " + success + " documents");
		safeDatabase.close();
	}
	
	/**
	 * Runs clearAllDocumentsSync on a queued task, and tells the queue manager when the task is
	 * done.
	 */
	public void clearAllDocuments() {
		@SuppressWarnings("unchecked")
		ExecutorAsyncTask clearTask = new ExecutorAsyncTask() {

			@Override
			protected Object doInBackground(Object... params) {
				clearAllDocumentsSync();
				return null;
			}

			@Override
			protected void onPostExecute(Object result) {
				MyTalriliaQueueManager.reportDone(this);
				super.onPostExecute(result);
			}
		};
		
		MyTalriliaQueueManager.enqueue(clearTask);

	}
	
	/**
	 * Order matters: ID cards are found through the ID card subdocument, and every subdocument is
	 * found through the insurance-linked document, so that linked document is deleted last;
	 * deleting it first would make each later lookup return null and leave rows behind. The count
	 * from deleteIdCardsSync is not added to the logged total.
	 */
	public void deleteALlNavigatorDocumentsAsync(String profile) {
		final String pro = (profile == null ? "0" : profile);
		@SuppressWarnings("unchecked")
		ExecutorAsyncTask clearTask = new ExecutorAsyncTask() {

			@Override
			protected Object doInBackground(Object... params) {
				
				// delete navigator-only documents
				deleteIdCardsSync(pro);
				int success = 0;
				
				for (DOCUMENT_TYPE type : DOCUMENT_TYPE.values()) {
					// Only types flagged IS_SUBDOCUMENT are reachable through the insurance link;
					// other types are not touched here.
					if (type.IS_SUBDOCUMENT) {
						MyTalriliaDocument subDoc = getSubDocumentByTypeAndProfile(type.SERVER_STRING, pro);
						if (subDoc != null) {
							int deleted = deleteDocumentByNameAndProfileSync(subDoc.getName(), pro);
							success += deleted;
						}
					}
				}
				
				// delete the insurance document itself
				List<MyTalriliaDataItem> iDataItems = getSavedDataItemsSync(pro, DOCUMENT_TYPE.INSURANCE);
				// Without an insurance item there is no linked insurance document to delete.
				if (!iDataItems.isEmpty()) {
					// Assumes the first item read for INSURANCE is an InsuranceDataItem; its
					// account link id is the name of the document that holds "sub_documents".
					InsuranceDataItem iDi = (InsuranceDataItem)iDataItems.get(0);
					String insuranceLink = iDi.getAccountLinkId();
					int deleted = deleteDocumentByNameAndProfileSync(insuranceLink, pro);
					success += deleted;
				}
				
				Log.d(TAG, "deleted " + success + " documents");
				return null;
			}

			@Override
			protected void onPostExecute(Object result) {
				MyTalriliaQueueManager.reportDone(this);
				super.onPostExecute(result);
			}
		};
		
		MyTalriliaQueueManager.enqueue(clearTask);

	}
	
	// warning: SYNCHRONOUS!
	final int deleteIdCardsSync(String profile) {
		if (profile == null) {
			profile = "0";
		}

		
		MyTalriliaDocument subDoc = this.getSubDocumentByTypeAndProfile(DOCUMENT_TYPE.ID_CARD.SERVER_STRING, profile);
		if (subDoc == null) return 0;
		List<String> deleteList = new ArrayList<String>();
		int success = 0;
		
		try {
			JSONObject documentObj = new JSONObject(subDoc.getContent());
			JSONObject dependentObj;
			
			Iterator<String> depKeysIter = documentObj.keys();
			String dependentKey;
			
			while (depKeysIter.hasNext()) {
				dependentKey = depKeysIter.next();
				dependentObj = documentObj.getJSONObject(dependentKey);
				
				Iterator<String> idKeysIter = dependentObj.keys();
				String cardKey;
				
				while (idKeysIter.hasNext()) {
					cardKey = idKeysIter.next();
					// "_etag" holds a version tag, not a document name, so it is skipped.
					if (cardKey.equals("_etag")) continue;
					String lookupKey = dependentObj.getString(cardKey);
					int deleted = deleteDocumentByNameAndProfileSync(lookupKey, profile);
					success += deleted;
				}
			}
			
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		Log.d(TAG, "deleted " + success + " id cards");
		return success;
	}
	
	/**
	 * True when at least one row is stored under profile "0", the value that null profiles are
	 * stored under.
	 */
	public boolean zeroUserDataExists() {
		SQLiteDatabase db = safeDatabase.open();
		
		Cursor cur = db.query(DOCUMENTS_TABLE, new String[]{PROFILE}, PROFILE + " = ?\t", new String[]{"0"}, null, null, null);
		
		boolean exists = cur != null && cur.getCount() > 0;
		if (cur != null) cur.close();
		safeDatabase.close();
		return exists;
		
	}
	
	/**
	 * Moves rather than copies: one UPDATE relabels every row of profile "0" to the given profile,
	 * so none stay under "0"; a null profile becomes "0" and the update then changes nothing.
	 */
	public void copyDataFromZeroUser(String profile) {
		final String pro = (profile == null ? "0" : profile);
		@SuppressWarnings("unchecked")
		ExecutorAsyncTask clearTask = new ExecutorAsyncTask() {

			@Override
			protected Object doInBackground(Object... params) {
				
				SQLiteDatabase db0 = safeDatabase.open();
				
				ContentValues cv = new ContentValues();
				cv.put(PROFILE, pro);
				
				db0.update(DOCUMENTS_TABLE, cv, PROFILE + " = ?", new String[]{"0"});
				
				safeDatabase.close();
				
				return null;
			}

			@Override
			protected void onPostExecute(Object result) {
				MyTalriliaQueueManager.reportDone(this);
				super.onPostExecute(result);
			}
		};
		
		MyTalriliaQueueManager.enqueue(clearTask);

	}
	
	// synchronous call! don't call in ui thread!
	public long insertDocumentSync(MyTalriliaDocument document) {
		if (document.isEncrypted()) {
			encryptDocument(document);
		}
		
		SQLiteDatabase db2 = safeDatabase.open();
		long rowId = db2.insert(DOCUMENTS_TABLE, null, document.getContentValues());
		safeDatabase.close();
		return rowId;
		
	}
	
	public void insertDocumentAsync(MyTalriliaDocument document, DatabaseChangeListener listener) {
		MyTalriliaQueueManager.enqueue(getQueueableTaskForInsert(document, listener));
	}
	
	/**
	 * On a negative row id the task reports done, calls problem() and cancels itself; an exception
	 * is only logged, and problem() is not called on that path.
	 */
	private MyTalriliaQueueManager.QueueableTask getQueueableTaskForInsert(final MyTalriliaDocument document, DatabaseChangeListener listener){
		
		return new MyTalriliaQueueManager.QueueableTask(listener) {

			@Override
			protected Void doInBackground(Void... params) {
				
				try {

					long rowId = insertDocumentSync(document);
					if (rowId < 0) {
						Log.d(TAG, "insert failure for document " + document.getEtag());
						MyTalriliaQueueManager.reportDone(this);
						if (listener != null) listener.problem();
						cancel(true);
					}
					
					Log.d(TAG, "row id: " + rowId);
					
				} catch (Exception e) {
					Log.e(TAG,"exception while trying to insert document",e);
				}
				
				
				return null;
			}

			@Override
			protected void onPostExecute(Void result) {
				MyTalriliaQueueManager.reportDone(this);

				if (listener != null)
					listener.onChangeCompleted();
				super.onPostExecute(result);
			}
			
		};
	}
	
	/**
	 * Delete and insert run back to back inside one task on the caller's executor rather than as
	 * two queued tasks, so the delete always completes before the insert. Any exception calls
	 * problem() and cancels the task.
	 */
	public void insertDocumentButDeleteItFirst(final MyTalriliaDocument document, final DatabaseChangeListener listener, Executor executor) {
		MyTalriliaQueueManager.QueueableTask deleteTask = new MyTalriliaQueueManager.QueueableTask(listener) {

			@Override
			protected Void doInBackground(Void... params) {
				try {
					deleteDocumentByNameAndProfileSync(document.getName(), document.getProfile());
					long rowId = insertDocumentSync(document);
					if (rowId < 0) {
						Log.d(TAG, "insert failure for document " + document.getEtag());
						MyTalriliaQueueManager.reportDone(this);
						if (listener != null) listener.problem();
						cancel(true);
					}
					
					Log.d(TAG, "row id: " + rowId);
					
				} catch (Exception e) {
					Log.e(TAG,"exception while trying to insert document",e);
					if (listener != null) listener.problem();
					cancel(true);
				}
				
				
				return null;
			}
			
		};
		
		deleteTask.executeOnExecutor(executor);
		
		
	}

	
	/**
	 * Same steps as insertDocumentSync, plus logging, for use during migration. The content
	 * itself is not logged.
	 */
	private void insertDocumentForMigration(MyTalriliaDocument document, DatabaseChangeListener listener) {
		Log.d(TAG, "inserting document");
		Log.d(TAG, "name: " + document.getName());
		Log.d(TAG, "encrypted: " + document.isEncrypted());
		
		if (document.isEncrypted()) {
			encryptDocument(document);
		}
		
		SQLiteDatabase db2 = safeDatabase.open();
		// The row id is only logged, so a failed insert (-1) is not reported to the caller; the
		// listener parameter is not used.
		long rowId = db2.insert(DOCUMENTS_TABLE, null, document.getContentValues());
		Log.d(TAG, "inserted: " + rowId);
		safeDatabase.close();
	}
	
	/**
	 * Stores the item under a new random UUID key, creating a new entry rather than replacing one.
	 */
	public void insertDataItem(MyTalriliaDataItem item, String profile, DatabaseChangeListener listener) {
		if (profile == null) {
			profile = "0";
		}
		insertDataItem(item, UUID.randomUUID().toString(), profile, listener);
	}
	
	public void insertDataItem(MyTalriliaDataItem item, String profile) {
		insertDataItem(item, UUID.randomUUID().toString(), profile, null);
	}
	
	/**
	 * Finds the DOCUMENT_TYPE whose DOC_CLASS equals the item's exact runtime class, so a subclass
	 * matches no type and the call only logs. The document is read on the calling thread, or a new
	 * "{}" document named by SERVER_STRING is built; after the item is added, a delete task and an
	 * insert task are enqueued in that order. A JSONException from adding the item stops before
	 * anything is queued.
	 */
	public void insertDataItem(MyTalriliaDataItem item, String key, String profile, final DatabaseChangeListener listener) {
		if (profile == null) {
			profile = "0";
		}
		Log.d(TAG,"idi 1");
		try {
			DOCUMENT_TYPE[] docTypes = DOCUMENT_TYPE.values();
			for (DOCUMENT_TYPE docType : docTypes) {
				if (docType.DOC_CLASS == item.getClass()) {
					MyTalriliaDocument mid = getDocumentByTypeAndProfile(docType, profile);
					if (mid == null) {
						mid = new MyTalriliaDocument();
					    mid.setContent("{}");
						mid.setName(docType.SERVER_STRING);
						mid.setProfile(profile);
						mid.setEncrypted((docType.IS_ENCRYPTED ? false : true));
					}
					mid.insertDataItem(item, key);

					// Deletes by mid.getName(), which for a subdocument type is the linked
					// document's name rather than SERVER_STRING.
					deleteDocumentByNameAndProfileAsync(mid.getName(), profile);
					if (listener == null) {
						insertDocumentAsync(mid, null);
					} else {
						insertDocumentAsync(mid, listener);
					}
					
					Log.d(TAG,"idi 2");
					return;
				}
			}
		} catch (JSONException e) {
			Log.d(TAG,"idi 3 - json error");
			e.printStackTrace();
		}
		Log.d(TAG,"idi 4");
	}
	
	/**
	 * Same steps as the four-argument insertDataItem, but all on the calling thread; the old row
	 * is deleted before the item is added, and a failed insert is not reported.
	 */
	public void insertDataItemSync(MyTalriliaDataItem item, String key, String profile) {
		
		try {
			if (profile == null) {
				profile = "0";
			}
			DOCUMENT_TYPE[] docTypes = DOCUMENT_TYPE.values();
			for (DOCUMENT_TYPE docType : docTypes) {
				if (docType.DOC_CLASS == item.getClass()) {
					MyTalriliaDocument mid = getDocumentByTypeAndProfile(docType, profile);
					if (mid == null) {
						mid = new MyTalriliaDocument();
					    mid.setContent("{}");
						mid.setName(docType.SERVER_STRING);
						mid.setProfile(profile);
						mid.setEncrypted((docType.IS_ENCRYPTED ? false : true));
					}
					deleteDocumentByNameAndProfileSync(mid.getName(), profile);
					mid.insertDataItem(item, key);
					insertDocumentSync(mid);
					return;
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Like insertDataItemSync, but it uses the migration delete and insert, which log progress and
	 * ignore their results.
	 */
	public void insertDataItemForUpgrade(MyTalriliaDataItem item, String key, String profile) {
		
		try {
			if (profile == null) {
				profile = "0";
			}
			DOCUMENT_TYPE[] docTypes = DOCUMENT_TYPE.values();
			for (DOCUMENT_TYPE docType : docTypes) {
				if (docType.DOC_CLASS == item.getClass()) {
					MyTalriliaDocument mid = getDocumentByTypeAndProfile(docType, profile);
					if (mid == null) {
						mid = new MyTalriliaDocument();
					    mid.setContent("{}");
						mid.setName(docType.SERVER_STRING);
						mid.setProfile(profile);
						mid.setEncrypted((docType.IS_ENCRYPTED ? false : true));
					}
					mid.insertDataItem(item, key);
					deleteDocumentByNameAndProfileForMigration(mid.getName(), profile);
					insertDocumentForMigration(mid, null);
					return;
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	
	/**
	 * Copies the original item's key onto the new item so updateDataItem can find the entry to
	 * replace. The return value only reports the in-memory update; the delete and reinsert are
	 * queued and may finish later. If no document exists, it returns false without calling the
	 * listener.
	 */
	public boolean replaceDataItem(DOCUMENT_TYPE docType, MyTalriliaDataItem originalDataItem, MyTalriliaDataItem newDataItem, String profile, final DatabaseChangeListener listener) {
		if (profile == null) {
			profile = "0";
		}
		
		newDataItem.setItemKey(originalDataItem.getItemKey());
		
		MyTalriliaDocument mid = getDocumentByTypeAndProfile(docType, profile);
		
		boolean didIt = false;
		
		
		if ((mid != null)) {
			try {
				Log.d(TAG,"replace dataitem, pid: " + profile + ", doctype: " + docType + "mid null check: " + (mid == null));
				didIt = mid.updateDataItem(newDataItem);
				if (didIt) {
					deleteDocumentByNameAndProfileAsync(docType.SERVER_STRING, profile); // remove this document from the database
					if (listener == null) {
						insertDocumentAsync(mid, null); // reinsert the altered document
					} else {
						insertDocumentAsync(mid, listener);
					}
				} else if (listener != null) {
					// listener is null-checked here, as on the success path.
					listener.problem();
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		
		return didIt;
	}

	/**
	 * Items are paired by index, so newDataItems must be at least as long as originalDataItems.
	 * Because &= does not short-circuit, every update is tried even after a failure, but the
	 * document is written back only if all of them succeeded. Example: with three pairs where the
	 * second update fails, didIt is false, nothing is written, and problem() is called.
	 */
	public boolean replaceDataItems(DOCUMENT_TYPE docType, List<MyTalriliaDataItem> originalDataItems, List<MyTalriliaDataItem> newDataItems, String profile, final DatabaseChangeListener listener) {
		if (profile == null) {
			profile = "0";
		}
		
		for (int i=0; i < originalDataItems.size(); i++) {
			MyTalriliaDataItem originalDataItem = originalDataItems.get(i);
			MyTalriliaDataItem newDataItem = newDataItems.get(i);
			newDataItem.setItemKey(originalDataItem.getItemKey());
		}
		
		MyTalriliaDocument mid = getDocumentByTypeAndProfile(docType, profile);
		
		boolean didIt = false;
		
		
		if ((mid != null)) {
			try {
				Log.d(TAG,"replace dataitem, pid: " + profile + ", doctype: " + docType + "mid null check: " + (mid == null));
				boolean tmpDidIt = true;
				for (MyTalriliaDataItem newDataItem : newDataItems) {
					tmpDidIt &= mid.updateDataItem(newDataItem);
				}
				didIt = tmpDidIt;
				if (didIt) {
					deleteDocumentByNameAndProfileAsync(docType.SERVER_STRING, profile); // remove this document from the database
					insertDocumentAsync(mid, listener); // reinsert the altered document
				} else if (listener != null) {
					listener.problem();
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		
		return didIt;
	}

	/**
	 * Flags the item inside its document and rewrites the row on the calling thread; the entry
	 * stays in the JSON, and getSavedDataItemsSync leaves it out through isDeleted().
	 */
	public boolean flagDataItemAsDeletedSync(DOCUMENT_TYPE docType, MyTalriliaDataItem dataItem, String profile) {
		if (profile == null) {
			profile = "0";
		}
		MyTalriliaDocument mid = getDocumentByTypeAndProfile(docType, profile);
		
		boolean didIt = false;
		
		if ((mid != null)) {
			try {
				didIt = mid.flagADataItemAsDeleted(dataItem);
				if (didIt) {
					deleteDocumentByNameAndProfileSync(docType.SERVER_STRING, profile); // remove this document from the database
					insertDocumentSync(mid); // reinsert the altered document
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		
		return didIt;
		
	}

	
	/**
	 * Unlike replaceDataItem, the reinsert is enqueued only from the delete task's
	 * onChangeCompleted, so it cannot be queued before the delete has run; mid is final so the
	 * callback can use it.
	 */
	public boolean flagDataItemAsDeleted(DOCUMENT_TYPE docType, MyTalriliaDataItem dataItem, String profile, final DatabaseChangeListener listener) {
		if (profile == null) {
			profile = "0";
		}
		
		final MyTalriliaDocument mid = getDocumentByTypeAndProfile(docType, profile);
		
		boolean didIt = false;
		
		if ((mid != null)) {
			try {	
				Log.d(TAG,"mid prob: " + docType + ", " + profile);
				didIt = mid.flagADataItemAsDeleted(dataItem);
				
				if (didIt) {
					deleteDocumentByNameAndProfileAsync(docType.SERVER_STRING, profile, new DatabaseChangeListener() {
						
						@Override
						public void onChangeCompleted() {
							if (listener == null) {
								insertDocumentAsync(mid, null); // reinsert the altered document
							} else {
								insertDocumentAsync(mid, listener);
							}
						}
						
						@Override
						public void problem() {
							if (listener != null) {
								listener.problem();
							}
						}
					});
				} else if (listener != null) {
					listener.problem();
				}
			} catch (JSONException e) {
				Log.d(TAG, "json exception fdiad");
				if (listener != null) listener.problem();
				e.printStackTrace();
			}
		}
		
		return didIt;
	}

	
	/**
	 * Returns the names of every row for the profile, or an empty list when there are none.
	 */
	public List<String> getAllDocumentNames(String profile) {
		if (profile == null) {
			profile = "0";
		}
		
		List<String> documentNames = new ArrayList<String>();
		
		SQLiteDatabase db = safeDatabase.open();
		
		String[] columns = new String[]{NAME};
		String whereClause = PROFILE + " = ?";
		String[] whereArgs = new String[]{profile};
		
		Cursor cur = db.query(DOCUMENTS_TABLE, columns, whereClause, whereArgs, null, null, null);
		while (cur.moveToNext()) {
			documentNames.add(cur.getString(0));
		}
		cur.close();
		safeDatabase.close();
		
		return documentNames;
	}

	/**
	 * Loads every row of the profile, decrypts the encrypted ones, and keeps only documents whose
	 * hasNewItems() is true. On IllegalStateException or OutOfMemoryError it returns the documents
	 * collected so far, and the finally block still closes the cursor and the database on those
	 * early returns.
	 */
	public List<MyTalriliaDocument> getDocumentsAwaitingUpload(String profile) {
		if (profile == null) {
			profile = "0";
		}
		
		List<MyTalriliaDocument> list = new ArrayList<MyTalriliaDocument>();
		
		SQLiteDatabase db = safeDatabase.open();
		
		String[] columns = new String[]{ETAG, NAME, PROFILE, CONTENT, ENCRYPTED};
		String whereClause = PROFILE + " = ?";
		String[] whereArgs = new String[]{profile};
		
		Cursor cur = db.query(DOCUMENTS_TABLE, columns, whereClause, whereArgs, null, null, null);
		
		try {
			while (cur != null && cur.moveToNext()) {
				String etag = cur.getString(cur.getColumnIndex(ETAG));
				String name = cur.getString(cur.getColumnIndex(NAME));
				String profile2 = cur.getString(cur.getColumnIndex(PROFILE));
				String content = cur.getString(cur.getColumnIndex(CONTENT));
				String encrypted = cur.getString(cur.getColumnIndex(ENCRYPTED));
				MyTalriliaDocument doc = new MyTalriliaDocument();
				doc.setEtag(etag);
				doc.setName(name);
				doc.setProfile(profile2);
				doc.setContent(content);
				doc.setEncrypted(encrypted.equals("1"));
				
				if (doc.isEncrypted()) {
					decryptDocument(doc);
				}
				
				if (doc.hasNewItems()) {
					list.add(doc);
				}
				
			}
		}
		catch (IllegalStateException e) {
			Log.e(TAG, "cursor pipe", e);
			return list;
		} catch (OutOfMemoryError e) {
			Log.e(TAG, "error", e);
			return list;
		} finally {
			if (cur != null)
				cur.close();
        	safeDatabase.close();
		}
		
		return list;
	}

	/**
	 * Subdocument types are found through the insurance link; other types are found by a row whose
	 * name is the type's SERVER_STRING.
	 */
	public MyTalriliaDocument getDocumentByTypeAndProfile(DOCUMENT_TYPE docType, String profile) {
		if (profile == null) {
			profile = "0";
		}
		MyTalriliaDocument mid;
		if (docType.IS_SUBDOCUMENT) {
			mid = this.getSubDocumentByTypeAndProfile(docType.SERVER_STRING, profile);
		} else {
			mid = getDocumentByNameAndProfile(docType.SERVER_STRING, profile);
		}
		return mid;
	}
	
	/**
	 * Decrypts every matching row but returns only the first, or null when none match; the cursor
	 * is closed before decryption, which works on the objects already read from it.
	 */
	public MyTalriliaDocument getDocumentByNameAndProfile(String name, String profile) {
		if (profile == null) {
			profile = "0";
		}

		SQLiteDatabase db = safeDatabase.open();
		
		String selection = NAME + " = ? AND " + PROFILE + " = ?";
		String[] selectionArgs = new String[]{name, profile};
		
		Cursor cursor = db.query(DOCUMENTS_TABLE, new String[]{ETAG, NAME, PROFILE, CONTENT, ENCRYPTED}, selection, selectionArgs, null, null, null);
		
		List<MyTalriliaDocument> docs = MyTalriliaDocument.getFromCursor(cursor);
		cursor.close();
		safeDatabase.close();
		
		
		for (MyTalriliaDocument doc : docs) {
			if (doc.isEncrypted()) {
				Log.d(TAG, "encrypted document: " + doc.getName());
				this.decryptDocument(doc);
			}
		}
		if (docs.size() > 0) {
			return docs.get(0);
		} else {
			return null;
		}
	}

	/**
	 * Follows the insurance item's account link to its document and reads the "syncErrors" array
	 * inside its "sub_documents" object; a missing link document or missing key returns null.
	 */
	public ErrorMessageDataItem getSyncError(String profile) {
		if (profile == null) {
			profile = "0";
		}
		
		List<MyTalriliaDataItem> iDataList = getSavedDataItemsSync(profile, DOCUMENT_TYPE.INSURANCE);
		if (iDataList == null || iDataList.size() == 0) return null;
		
		InsuranceDataItem iDi = (InsuranceDataItem)iDataList.get(0);
		if (iDi == null) return null;
		
		String navLink = iDi.getAccountLinkId();
		
		
		try {
			MyTalriliaDocument mid = getDocumentByNameAndProfile(navLink, profile);
			if (mid == null) {
				Log.d(TAG, "couldn't find subdocument with link: " + navLink);
				return null;
			}
			JSONObject midObject = new JSONObject(mid.getContent());
			JSONObject subDocumentObject = midObject.getJSONObject("sub_documents");
			
			
			JSONArray errorArray = subDocumentObject.getJSONArray("syncErrors");
			ErrorMessageDataItem errorItem = new ErrorMessageDataItem(errorArray, "syncErrors");
			
			return errorItem;
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return null;
	}
	
	/**
	 * Two lookups: insurance item, then the linked document, then the name stored under the
	 * requested type in its "sub_documents", then that row. Example: if the linked document holds
	 * {"sub_documents":{T:"N"}} for requested type T, the row named N is returned. INSURANCE must
	 * not be a subdocument type, or the getSavedDataItemsSync call here would recurse back into
	 * this method.
	 */
	final MyTalriliaDocument getSubDocumentByTypeAndProfile(String docType, String profile) {
		if (profile == null) {
			profile = "0";
		}

		List<MyTalriliaDataItem> iDataList = getSavedDataItemsSync(profile, DOCUMENT_TYPE.INSURANCE);
		if (iDataList == null || iDataList.size() == 0) return null;
		
		InsuranceDataItem iDi = (InsuranceDataItem)iDataList.get(0);
		if (iDi == null) return null;
		
		String navLink = iDi.getAccountLinkId();
		
		
		try {
			MyTalriliaDocument mid = getDocumentByNameAndProfile(navLink, profile);
			if (mid == null) {
				Log.d(TAG, "couldn't find subdocument with link: " + navLink);
				return null;
			}
			JSONObject midObject = new JSONObject(mid.getContent());
			JSONObject subDocumentsObject = midObject.getJSONObject("sub_documents");
			String subDocNavLink = subDocumentsObject.getString(docType);
			Log.d(TAG, "subdocument " + docType + " link: " + subDocNavLink);
			mid = getDocumentByNameAndProfile(subDocNavLink, profile);
			return mid;
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return null;
		
	}

	
	/**
	 * Returns null when there is no ID card subdocument, and an empty list when the dependent has
	 * no cards; only the four fixed card keys are checked, in this order.
	 */
	public List<String> getAvailableIdCards(String profile, String dependent) {
		if (profile == null) {
			profile = "0";
		}
		
		MyTalriliaDocument mid = getSubDocumentByTypeAndProfile(DOCUMENT_TYPE.ID_CARD.SERVER_STRING, profile);
		if (mid == null) {
			return null;
		}
		List<String> cards = new ArrayList<String>();
		
		try {
			
			JSONObject obj = new JSONObject(mid.getContent());
			Iterator<String> dependents = obj.keys();
			String key;
			
			while (dependents.hasNext()) {
				key = dependents.next();
				if (!(key.compareTo(dependent) == 0)) continue;
				JSONObject depObj = obj.getJSONObject(key);
				if (depObj.has("dental")) {
					cards.add("dental");
				}
				if (depObj.has("medical")) {
					cards.add("medical");
				}
				if (depObj.has("vision")) {
					cards.add("vision");
				}
				if (depObj.has("pharmacy")) {
					cards.add("pharmacy");
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return cards;
	}
	
	/**
	 * Runs on SERIAL_EXECUTOR instead of the queue manager. For each dependent that has cardType,
	 * the linked row's content is Base64-decoded, decrypted with TalriliaCrypto, then
	 * Base64-decoded again to get the image bytes. A dependent whose decryption fails, or that
	 * runs out of memory, is skipped.
	 */
	public void getSavedIdCardImageAsync(final String cardType, String profile, final MyTalriliaDataItem.MyTalriliaDataItemListener listener) {
		if (profile == null) {
			profile = "0";
		}
		final String pro = profile;
		
		@SuppressWarnings("unchecked")
		ExecutorAsyncTask<Void, Void, List<MyTalriliaDataItem>> readTask = new ExecutorAsyncTask<Void, Void, List<MyTalriliaDataItem>>() {

			@Override
			protected List<MyTalriliaDataItem> doInBackground(Void... params) {
				List<MyTalriliaDataItem> dataItems = new ArrayList<MyTalriliaDataItem>();
				
				MyTalriliaDocument mid = getSubDocumentByTypeAndProfile(DOCUMENT_TYPE.ID_CARD.SERVER_STRING, pro);
				
				// onNoKey1 is called from the background thread, not the UI thread, and the task
				// then cancels itself.
				if (!TalriliaCrypto.key1Exists(mContext)) {
					listener.onNoKey1();
					cancel(true);
					return null;
				}
				
				try {
					if (mid == null) return dataItems;
					JSONObject obj = new JSONObject(mid.getContent());
					Iterator<String> dependents = obj.keys();
					String key;
					while (dependents.hasNext()) {
						key = dependents.next();
						JSONObject depObj = obj.getJSONObject(key);
						if (!depObj.has(cardType)) continue;
						String cardLink = depObj.getString(cardType);
						MyTalriliaDocument idCardDocument = getDocumentByNameAndProfile(cardLink, pro);
						if (idCardDocument == null) {
							continue;
						}
						String encryptedImageData = idCardDocument.getContent();
						try {
							byte[] encryptedDataBytes = Base64.decode(encryptedImageData, Base64.DEFAULT);
							byte[] decryptedImageBytes = null;
							
							try {
								decryptedImageBytes = TalriliaCrypto.decryptData(mContext, encryptedDataBytes);
							} catch (CryptorException e) {
								e.printStackTrace();
							} catch (IOException e) {
								e.printStackTrace();
							}
							
							if (decryptedImageBytes == null) continue;
							decryptedImageBytes = Base64.decode(decryptedImageBytes, Base64.DEFAULT);
							IdCardDataItem dataItem = new IdCardDataItem(cardLink, cardType, key);
							dataItem.setBinaryImage(decryptedImageBytes);
							dataItems.add(dataItem);
						} catch (OutOfMemoryError e) {
						}
					}
					
					return dataItems;
				} catch (JSONException e) {
					e.printStackTrace();
				}
				return dataItems;
			}
			
			@Override
			protected void onPostExecute(List<MyTalriliaDataItem> result) {
				if (listener != null)
					listener.onDocumentsRead(result);
				super.onPostExecute(result);
			}
		};
		
		
		readTask.executeOnExecutor(ExecutorAsyncTask.SERIAL_EXECUTOR);
		
	}
	
	/**
	 * Each top-level key of the content is one entry, and that key becomes the item's key. For
	 * encrypted types the item's JSON is read from the entry's "decrypted_data" string after
	 * decypherVaultedDataForDocument; otherwise the entry itself is used. Without key1, encrypted
	 * types give an empty list, and a missing document gives one too.
	 */
	public List<MyTalriliaDataItem> getSavedDataItemsSync(String profile, DOCUMENT_TYPE docType) {
		if (profile == null) {
			profile = "0";
		}
		
		
		MyTalriliaDocument mid = getDocumentByTypeAndProfile(docType, profile);
		
		if (mid == null) {
			return new ArrayList<MyTalriliaDataItem>();
		}
		
		List<MyTalriliaDataItem> dataItems = new ArrayList<MyTalriliaDataItem>();
		
		if (docType.IS_ENCRYPTED) {
			
			if (!TalriliaCrypto.key1Exists(mContext)) {
				return dataItems;
			}

			try {
				TalriliaCrypto.decypherVaultedDataForDocument(mContext, mid);
			} catch (CryptorException e) {
				e.printStackTrace();
			}
			
		}
		
		
		String content;
			
		content = mid.getContent();
		
		
		JSONObject docObj = null;
		try {
			docObj = new JSONObject(content);
		} catch (NullPointerException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		if (docObj != null) {
			String pointInTimeKey; 
			String vaultedPointInTimeObjectString; 
			JSONObject pointInTimeObject;
			JSONArray pointInTimeArrayObject;
			Iterator<String> pointInTimeKeys = docObj.keys();
			
			
			while (pointInTimeKeys.hasNext()) {
				pointInTimeKey = pointInTimeKeys.next();
				try {
					pointInTimeObject = docObj.getJSONObject(pointInTimeKey);
					if (docType.IS_ENCRYPTED) {
						vaultedPointInTimeObjectString = pointInTimeObject.optString("decrypted_data");
					} else {
						vaultedPointInTimeObjectString = pointInTimeObject.toString();
					}

					// optString returns "" when "decrypted_data" is absent, so entries that were
					// not decrypted are skipped here as well.
					if (TextUtils.isEmpty(vaultedPointInTimeObjectString)) {
						Log.d(TAG, "vaulted data: null");
						continue;
					}

					MyTalriliaDataItem dataItem;

					// A leading '{' selects DOC_CLASS's (JSONObject, String) constructor; anything
					// else is parsed as an array for the (JSONArray, String) constructor, so
					// DOC_CLASS needs the constructor matching its stored form. Example: "[1,2]"
					// takes the array path.
					if (vaultedPointInTimeObjectString.charAt(0) == '{') {
						pointInTimeObject = new JSONObject(vaultedPointInTimeObjectString);

						try {
							dataItem = docType.DOC_CLASS.getDeclaredConstructor(JSONObject.class, String.class).newInstance(pointInTimeObject, pointInTimeKey);
						} catch (IllegalArgumentException e) {
							dataItem = null;
							e.printStackTrace();
						} catch (SecurityException e) {
							dataItem = null;
							e.printStackTrace();
						} catch (InstantiationException e) {
							dataItem = null;
							e.printStackTrace();
						} catch (IllegalAccessException e) {
							dataItem = null;
							e.printStackTrace();
						} catch (InvocationTargetException e) {
							dataItem = null;
							e.printStackTrace();
						} catch (NoSuchMethodException e) {
							dataItem = null;
							e.printStackTrace();
						}
					} else {
						pointInTimeArrayObject = new JSONArray(vaultedPointInTimeObjectString);

						try {
							dataItem = docType.DOC_CLASS.getDeclaredConstructor(JSONArray.class, String.class).newInstance(pointInTimeArrayObject, pointInTimeKey);
						} catch (IllegalArgumentException e) {
							dataItem = null;
							e.printStackTrace();
						} catch (SecurityException e) {
							dataItem = null;
							e.printStackTrace();
						} catch (InstantiationException e) {
							dataItem = null;
							e.printStackTrace();
						} catch (IllegalAccessException e) {
							dataItem = null;
							e.printStackTrace();
						} catch (InvocationTargetException e) {
							dataItem = null;
							e.printStackTrace();
						} catch (NoSuchMethodException e) {
							dataItem = null;
							e.printStackTrace();
						}
					}

					// items flagged as deleted are left out of the list
					if (dataItem != null && !dataItem.isDeleted()) {
						dataItems.add(dataItem);
					}

				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
		
		return dataItems;
	}
	
	public void getSavedDataItemsAsync(String profile, final DOCUMENT_TYPE docType, final MyTalriliaDataItem.MyTalriliaDataItemListener listener) {
		// shouldn't occur unless code changes to call this with no profile
		if (profile == null) {
			profile = "0";
		}
		
		final String pro = profile;
		
		// Started with execute() rather than through MyTalriliaQueueManager, so nothing here
		// orders this read after writes still waiting in that queue.
		new ExecutorAsyncTask<Void, Void, List<MyTalriliaDataItem>>() {

			@Override
			protected List<MyTalriliaDataItem> doInBackground(Void... params) {
				if (docType.IS_ENCRYPTED && (!TalriliaCrypto.key1Exists(mContext))) {
					listener.onNoKey1();
					cancel(true);
					return null;
				} else {
					return getSavedDataItemsSync(pro, docType);
				}
			}
			
			@Override
			protected void onPostExecute(List<MyTalriliaDataItem> result) {
				if (listener != null)
					listener.onDocumentsRead(result);
				super.onPostExecute(result);
			}
		}.execute((Void) null);
		
		
	}

	/**
	 * onPostExecute wraps the result in a one-element list even when it is null, so the listener
	 * can receive a list that contains null.
	 */
	public void getSavedDataItemByKeyAsync(String profile, final DOCUMENT_TYPE docType, final String key, final MyTalriliaDataItem.MyTalriliaDataItemListener listener) {
		if (profile == null) {
			profile = "0";
		}
		
		final String pro = profile;
		
		new ExecutorAsyncTask<Void, Void, MyTalriliaDataItem>() {

			@Override
			protected MyTalriliaDataItem doInBackground(Void... params) {
				if (docType.IS_ENCRYPTED && !TalriliaCrypto.key1Exists(mContext)) {
					listener.onNoKey1();
					cancel(true);
					return null;
				}
				return getSavedDataItemByKeySync(pro, docType, key);
			}
			
			@Override
			protected void onPostExecute(MyTalriliaDataItem result) {
				if (listener != null) {
					List<MyTalriliaDataItem> dis = new ArrayList<MyTalriliaDataItem>();
					dis.add(result);
					listener.onDocumentsRead(dis);
				}
				super.onPostExecute(result);
			}
		}.execute((Void) null);
		
		
	}

	

	/**
	 * Reads one entry by key. Unlike the list path, it always uses the JSONObject constructor on
	 * the entry itself, does not read "decrypted_data", and does not skip items flagged as
	 * deleted; a missing key throws a JSONException, which is caught and gives null.
	 */
	public MyTalriliaDataItem getSavedDataItemByKeySync(String profile, DOCUMENT_TYPE docType, String key) {
		if (profile == null) {
			profile = "0";
		}
		
		
		MyTalriliaDocument mid = getDocumentByTypeAndProfile(docType, profile);
		
		if (mid == null) {
			return null;
		}
		
		List<MyTalriliaDataItem> dataItems = new ArrayList<MyTalriliaDataItem>();
		
		if (docType.IS_ENCRYPTED) {
			
			if (!TalriliaCrypto.key1Exists(mContext)) {
				return null;
			}

			try {
				TalriliaCrypto.decypherVaultedDataForDocument(mContext, mid);
			} catch (CryptorException e) {
				e.printStackTrace();
			}
			
		}
		
		String content;
			
		content = mid.getContent();
		
		JSONObject docObj = null;
		try {
			docObj = new JSONObject(content);
		} catch (NullPointerException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		if (docObj == null) return null;
		
		JSONObject pointInTimeObject = null;
		
		try {
			pointInTimeObject = docObj.getJSONObject(key);
		
			Constructor<? extends MyTalriliaDataItem> constructor = docType.DOC_CLASS.getDeclaredConstructor(JSONObject.class, String.class);
			return constructor.newInstance(pointInTimeObject, key);
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (SecurityException e) {
			e.printStackTrace();
		} catch (InstantiationException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		} catch (InvocationTargetException e) {
			e.printStackTrace();
		} catch (NoSuchMethodException e) {
			e.printStackTrace();
		}
		return null;
		
	}

	/**
	 * The delete runs directly in the task; onPostExecute calls onChangeCompleted even when no row
	 * matched, which is how flagDataItemAsDeleted knows when to queue its reinsert.
	 */
	public void deleteDocumentByNameAndProfileAsync(String name, String profile, final DatabaseChangeListener listener) {
		Log.d("matt", "deleting document with name + " + name);
		if (profile == null) {
			profile = "0";
		}
		final String pro = profile;
		
		MyTalriliaQueueManager.QueueableTask deleteTask = new MyTalriliaQueueManager.QueueableTask(listener) {

			@Override
			protected Void doInBackground(Void... params) {
				SQLiteDatabase db2 = safeDatabase.open();

				String selection = NAME + " = ? AND " + PROFILE + " = ?";
				String[] selectionArgs = new String[]{name, pro};
				
				db2.delete(DOCUMENTS_TABLE, selection, selectionArgs);
				safeDatabase.close();
				return null;
			}

			@Override
			protected void onPostExecute(Void result) {
				MyTalriliaQueueManager.reportDone(this);
				super.onPostExecute(result);
				listener.onChangeCompleted();
			}
		};

		MyTalriliaQueueManager.enqueue(deleteTask);		
	}
	
	/**
	 * Queues the delete without a listener; the caller gets no signal when it completes.
	 */
	public void deleteDocumentByNameAndProfileAsync(String name, String profile) {
		Log.d(TAG, "deleting document with name + " + name);
		if (profile == null) {
			profile = "0";
		}
		MyTalriliaQueueManager.enqueue(getDeleteTaskForProfileAndName(name, profile));		
	}

	@SuppressWarnings("unchecked")
	private ExecutorAsyncTask getDeleteTaskForProfileAndName(final String name, final String profile) {
		return new ExecutorAsyncTask<Void, Void, Void>() {

			@Override
			protected Void doInBackground(Void... params) {
				deleteDocumentByNameAndProfileSync(name, profile);
				return null;
			}

			@Override
			protected void onPostExecute(Void result) {
				MyTalriliaQueueManager.reportDone(this);
				super.onPostExecute(result);
			}
		};
	}
	
	/**
	 * Returns the number of rows removed. Unlike most methods here, it does not replace a null
	 * profile with "0", so callers must pass a non-null one.
	 */
	public int deleteDocumentByNameAndProfileSync(String name, String profile) {
		SQLiteDatabase db2 = safeDatabase.open();

		String selection = NAME + " = ? AND " + PROFILE + " = ?";
		String[] selectionArgs = new String[]{name, profile};
		
		int deleted = db2.delete(DOCUMENTS_TABLE, selection, selectionArgs);
		safeDatabase.close();
		return deleted;
	}
	
	/**
	 * Same delete as the sync version, but the count is discarded.
	 */
	private void deleteDocumentByNameAndProfileForMigration(String name, String profile) {
		SQLiteDatabase db2 = safeDatabase.open();

		String selection = NAME + " = ? AND " + PROFILE + " = ?";
		String[] selectionArgs = new String[]{name, profile};
		
		db2.delete(DOCUMENTS_TABLE, selection, selectionArgs);
		safeDatabase.close();
	}

}
