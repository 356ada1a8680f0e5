/*
 * Synchronises locally stored family-member documents with a server from an Android service.
 * onStart checks login, migration, user change and connectivity, then either runs one sync (QUERY)
 * or keeps syncing about once a minute (LOOP). Each sync is a SyncTask handed to
 * MyTalriliaQueueManager. It first uploads every document awaiting upload for all profiles, and
 * only when none are pending does it list the family from the server, prune local documents the
 * server no longer has, and download changed documents and the card images they reference. All
 * tasks report through one DocumentTaskListener, whose counters decide when downloading is done
 * and when the complete broadcast goes out.
 */
package com.lornetra.talriLia.my;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.util.Base64;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadPoolExecutor;

import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.protocol.ClientContext;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Started, not bound: onBind returns null, so callers drive it with startService intents carrying
 * COMMAND and optionally SERVICE_UNIQUE_ID.
 */
public class MyTalriliaDocumentService extends Service {
	private static final String TAG = "TalriliaDocumentService";
	
	/**
	 * Broadcast actions sent from this service; every one carries SERVICE_UNIQUE_ID so receivers
	 * can tell which sync run it belongs to.
	 */
	public static final String DOCUMENT_SERVICE_UPLOADED_DOC_ACTION = "DocumentServiceUploadedDocAction";
	public static final String DOCUMENT_SERVICE_NEW_DOC_ACTION = "DocumentServiceNewDocAction";
	public static final String DOCUMENT_SERVICE_START_ACTION = "DocumentServiceStartAction";
	public static final String DOCUMENT_SERVICE_COMPLETE_ACTION = "DocumentServiceCompleteAction";
	
	/**
	 * NEW_DOCUMENT_COUNT holds the download counter in the complete broadcast; NEW_DOCUMENT_NAME
	 * holds the document name in upload and new or deleted document broadcasts.
	 */
	public static final String NEW_DOCUMENT_COUNT = "newDocuments";
	public static final String NEW_DOCUMENT_NAME = "docName";
	public static final String SERVICE_UNIQUE_ID = "serviceId";
	public static final String COMMAND = "command";
	
	/**
	 * Values for the COMMAND extra; any other value, including the 0 that Bundle.getInt returns
	 * for a missing key, makes onStart do nothing after its checks.
	 */
	public static final int QUERY = 1;
	public static final int LOOP = 2;
	
	/**
	 * Cleared by onDestroy and by read failures after an upload; doLoop and its delayed runnable
	 * both check it, so clearing it stops the loop at its next step.
	 */
	boolean looping;
	
	/**
	 * Copied from the core on each online start and sent as the X-CSRF-Token header on every
	 * upload PUT.
	 */
	private String mCsrftoken;
	
	private boolean performingMigration;
	
	private Handler handler;
	private static int serviceNumber;
	/**
	 * Millisecond timestamp of the last sync activity, shared by all instances; runSync,
	 * new-document discovery and every done-check refresh it, which pushes back the next looped
	 * sync.
	 */
	static long lastServiceRun; 
	private static final long SERVICE_INTERVAL = 1 * 60 * 1000; // one minute
	
	/**
	 * Runs the family listing, plus document uploads and downloads on devices above API 10; older
	 * devices use the serial executor for transfers instead.
	 */
	private static final ExecutorService DEFAULT_THREAD_POOL = Executors.newFixedThreadPool(25);
	
	/**
	 * Runs ImageDownloadTask instances, while IMAGE_SAVE_POOL is handed to the database for the
	 * image inserts.
	 */
	static final ExecutorService IMAGE_DOWNLOAD_POOL = Executors.newFixedThreadPool(8);
	
	private static final ExecutorService IMAGE_SAVE_POOL = Executors.newFixedThreadPool(10);
	
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
	
	@Override
	public void onStart(Intent intent, int startId) {
		super.onStart(intent, startId);
		// A new Handler on every start, bound to the main looper where onStart runs; doLoop posts
		// its delayed runnables to it.
		handler = new Handler();
		serviceNumber++;
		Log.d(TAG, "starting doc service " + serviceNumber);
		
		MyTalriliaCore core = MyTalriliaCore.getInstance();
		core.setContext(this);
		// Not logged in, no intent, or migration in progress each end the start before any network
		// work.
		if(!core.isLoggedIn()){
			Log.d(TAG, "canceling doc service -- not logged int");
			return;
		}
		
		if(intent == null){
			return;
		}
		if(performingMigration){
			return;
		}
		
		// Migration runs synchronously here, so the flag checked above is set only for the
		// duration of this call.
		performMigrationIfNeeded();
		
		SharedPreferences prefs =
				PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		prefs.edit();
		
		// If the profile id stored from the last run differs from the current one, every local
		// document is cleared; with no stored id nothing is cleared.
		String currentId = core.getProfileId();
		String lastPref = prefs.getString("LAST_MY_TALRILIA_RUN_PROFILE_ID",null);
		if(lastPref != null && !currentId.equals(lastPref)){
			Log.d(TAG, "My talriLia user has changed!");
			DocumentDatabase db = new DocumentDatabase(this);
			db.clearAllDocuments();
		}
		
		ConnectivityManager cm = (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE); //get connectivity service
		NetworkInfo netInfo = cm.getActiveNetworkInfo();
		
		// Without a connected network nothing is scheduled, not even the loop, so a LOOP start
		// while offline does not repeat.
		if(netInfo == null || !netInfo.isConnected()){
			Log.d(TAG, "offline, quit fast");
			return;
		}
		
		mCsrftoken = core.getCsrfToken();
		
		Bundle extras = intent.getExtras();
		int command = extras.getInt(COMMAND);
		UUID serviceId;
		// Reusing the caller's UUID lets its broadcasts be matched; otherwise a fresh random one
		// tags this run.
		if(extras.containsKey(SERVICE_UNIQUE_ID)){
			serviceId = (UUID) extras.getSerializable(SERVICE_UNIQUE_ID);
		}else{
			serviceId = UUID.randomUUID();
		}
		
		// QUERY runs a single sync. LOOP waits out the interval and then syncs, and the sync's
		// done-check calls doLoop again, so the cycle repeats until looping is cleared.
		switch(command){
		case QUERY:
			Log.d(TAG, "doc service is one-shot");
			runSync(serviceId);
			break;
		case LOOP:
			Log.d(TAG, "doc service is loop");
			looping = true;
			doLoop(serviceId);
			break;
		}
	}
	
	private void logExecutorStatus(){
		ThreadPoolExecutor e = (ThreadPoolExecutor) DEFAULT_THREAD_POOL;
		Log.d(TAG, "executorServiceStatus = activeCount:" + e.getActiveCount());
		Log.d(TAG, "executorServiceStatus = completedCount:" + e.getCompletedTaskCount());
		Log.d(TAG, "executorServiceStatus = poolSize:" + e.getPoolSize());
		Log.d(TAG, "executorServiceStatus = queueSize:" + e.getQueue().size());
	}
	
	@Override
	public void onDestroy(){
		Log.d(TAG, "stopping doc service number " + serviceNumber);
		looping = false;
		super.onDestroy();
	}
	
	/**
	 * Stamps lastServiceRun before enqueuing so doLoop measures its interval from this start.
	 */
	final void runSync(UUID serviceId){
		Log.d(TAG, "running sync");
		lastServiceRun = System.currentTimeMillis();
		SyncTask task = new SyncTask(serviceId);
		MyTalriliaQueueManager.enqueue(task);
	}
	
	/**
	 * Waits SERVICE_INTERVAL minus the time since lastServiceRun, never less than zero: a sync
	 * 20000 ms ago gives a 40000 ms wait, one 90000 ms ago gives 0.
	 */
	final void doLoop(final UUID uuid){
		long mss = System.currentTimeMillis() - lastServiceRun;
		long fuzz = 0;
		long timeToWait = Math.max(fuzz, SERVICE_INTERVAL - mss);
		if(looping){
			Log.d(TAG, "service number " + serviceNumber + " waiting " + timeToWait + " millis before sync");
			logExecutorStatus();
			
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					// Checked again at fire time because onDestroy or an upload read error may
					// have cleared it while the runnable waited.
					if(looping){
						long delta = System.currentTimeMillis() - lastServiceRun;
						// Same minute as SERVICE_INTERVAL: if a download refreshed lastServiceRun
						// 10000 ms ago, delta is 10000, so it reschedules for the remaining 50000
						// ms instead of syncing.
						if(delta < 60 * 1000){
							doLoop(uuid);
						}else{
							runSync(uuid);
						}
					}
				}
			}, timeToWait);
		}
	}
	
	private void performMigrationIfNeeded(){
		performingMigration = true;
		MyTalriliaCore.getInstance().requestMigrationIfNeeded();
		performingMigration = false;
	}
	
	/**
	 * One sync pass. doInBackground announces the start and uploads; when every upload has
	 * reported, this task is reported done and a new SyncTask is enqueued, which uploads again or,
	 * with nothing pending, moves on to downloading. Downloading ends when the counters checked in
	 * determineIfDoneDownloading are met.
	 */
	public class SyncTask extends ExecutorAsyncTask<Void, Void, Void>{

		/**
		 * Bounded at 1000 entries, so add throws IllegalStateException when full; manageQueue
		 * drains it one task at a time.
		 */
		private BlockingQueue<ExecutorAsyncTask<Void, Void, Void>> queue;
		UUID mServiceUUID;
		/**
		 * Counters start at zero for each SyncTask, are bumped by the listener callbacks and are
		 * compared in determineIfDoneDownloading and sendCompleteBroadcastIfReady.
		 */
		int uploadCompleteCount;
		int downloadCount;
		/**
		 * True for API 10 and lower; such devices run transfers on the serial executor, skip image
		 * downloads and call reportDone after each callback.
		 */
		boolean isOldDevice;
		int imagesDiscovered;
		int downloadedImageCount;
		int documentsInserted;
		List<MyTalriliaDocument> mDocsAwaitingUpload;
		
		/**
		 * Null until the family listing has run; once set, even to an empty list, downloads count
		 * as started and the done-check can pass.
		 */
		List<DocumentDownloadTask> downloadTasks;
		
		private ExecutorAsyncTask<Void, Void, Void> runningTask;
		
		/**
		 * The single listener shared by every upload, download, listing and image task of this
		 * sync; the download, image and discovery callbacks are synchronized on it because those
		 * tasks report from pool threads.
		 */
		private DocumentTaskListener mDocumentListener = new DocumentTaskListener(){

			// With 3 documents pending, the third call makes uploadCompleteCount equal the list
			// size and triggers the hand-off to a fresh SyncTask.
			@Override
			public void onDocumentUploaded() {
				MyTalriliaQueueManager.reportActivity(SyncTask.this);
				uploadCompleteCount++;
				if(isOldDevice){
					reportDone();
				}
				if(uploadCompleteCount == mDocsAwaitingUpload.size()){
					// this way we get another run of logic
					MyTalriliaQueueManager.reportDone(SyncTask.this);
					MyTalriliaQueueManager.enqueue(new SyncTask(mServiceUUID));
				}
			}

			// Counts a document as downloaded whether it was saved or its request failed, then
			// reruns the done-check.
			@Override
			public synchronized void onDocumentDownloaded() {
				MyTalriliaQueueManager.reportActivity(SyncTask.this);
				Log.d(TAG, "document downloaded");
				downloadCount++;
				if(isOldDevice){
					reportDone();
				}
				determineIfDoneDownloading();
			}

			// Image links are counted and fetched only on newer devices; on API 10 and lower the
			// link is dropped, so imagesDiscovered stays 0 and never holds up the done-check.
			@Override
			public synchronized void onNewImageDiscovered(final String imageLink, final String profileId) {
				if(!isOldDevice){
					imagesDiscovered++;
					ImageDownloadTask idt = new ImageDownloadTask(imageLink, this, profileId);
					idt.executeOnExecutor(IMAGE_DOWNLOAD_POOL);
				}
			}

			// Counts an image, fetched or failed, then reruns the done-check.
			@Override
			public synchronized void onImageDownloaded() {
				MyTalriliaQueueManager.reportActivity(SyncTask.this);
				downloadedImageCount++;
				if(isOldDevice){
					reportDone();
				}
				determineIfDoneDownloading();
			}

			// Builds one DocumentDownloadTask per changed name; names and etags are parallel
			// lists, so index i pairs a name with its etag.
			@Override
			public void onNewDocumentsDiscovered(List<String> names, List<String> etags, String profileId) {

				lastServiceRun = System.currentTimeMillis();
				
				// Adds to one list across all family members; the listing task starts the
				// downloads once every member has been read.
				if(downloadTasks == null){
					downloadTasks = new ArrayList<DocumentDownloadTask>();
				}
				for(int i = 0; i < names.size(); i++){
					String name = names.get(i);
					String etag = etags.get(i);
					
					DocumentDownloadTask ddt = new DocumentDownloadTask(name, etag, this, profileId, mServiceUUID);	
					downloadTasks.add(ddt);
				}
				
			}

			// Called from the database insert callback for each saved upload reply or download;
			// the complete broadcast waits for these to catch up.
			@Override
			public void onDocumentInserted() {
				documentsInserted++;
				sendCompleteBroadcastIfReady();
			}
			
		};
		
		public SyncTask(UUID uuid) {
			queue = new ArrayBlockingQueue<ExecutorAsyncTask<Void,Void,Void>>(1000);
			mServiceUUID = uuid;
			isOldDevice = Build.VERSION.SDK_INT <= Build.VERSION_CODES.GINGERBREAD_MR1;
		}
		
		private void enqueue(ExecutorAsyncTask<Void, Void, Void> task){
			Log.d(TAG,"enqueueing task");
			queue.add(task);
			manageQueue();
		}
		
		public void reportDone(){
			runningTask = null;
			manageQueue();
		}
		
		/**
		 * Starts a task only when none is running, so at most one queued task runs at a time.
		 */
		private void manageQueue(){
			if(runningTask == null){
				if(queue.size() > 0){
					runningTask = queue.poll();
					runningTask.executeOnExecutor(ExecutorAsyncTask.THREAD_POOL_EXECUTOR, (Void) null);
				}
			}
		}

		/**
		 * Creates a fresh pending list before doUpload, since the upload callback compares
		 * uploadCompleteCount against its size.
		 */
		@Override
		protected Void doInBackground(Void... params) {
			// alert the world that the upload is beginning
			Intent intent = new Intent();
			intent.setAction(DOCUMENT_SERVICE_START_ACTION);
			intent.putExtra(SERVICE_UNIQUE_ID, mServiceUUID);
			MyTalriliaDocumentService.this.sendBroadcast(intent);
			
			mDocsAwaitingUpload = new ArrayList<MyTalriliaDocument>();
			
			Log.d(TAG, "Starting sync task");
			doUpload();
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
		}
		
		/**
		 * Collects pending documents for every profile id and starts one upload task per document;
		 * downloading starts here only when no profile has anything pending, otherwise the upload
		 * callback starts the next SyncTask.
		 */
		private void doUpload(){
			Log.d(TAG, "sync task : uploading");
			DocumentDatabase db = new DocumentDatabase(MyTalriliaDocumentService.this);
			MyTalriliaCore core = MyTalriliaCore.getInstance();
			for(String pid : core.getAllProfileIds()){
				List<MyTalriliaDocument> dadList = db.getDocumentsAwaitingUpload(pid);
				Log.i(TAG, "docs awaiting upload: " + dadList.size() + " for member " + pid);
				if(dadList != null){
					mDocsAwaitingUpload.addAll(dadList);
				}
				
				for(MyTalriliaDocument dad : dadList){
					DocumentUploadTask task = new DocumentUploadTask(dad,mDocumentListener, pid, mServiceUUID);
					if(isOldDevice){
						task.executeOnExecutor(ExecutorAsyncTask.SERIAL_EXECUTOR);
					}else{
						task.executeOnExecutor(DEFAULT_THREAD_POOL);
					}
				}
			}
			
			if(mDocsAwaitingUpload.size() == 0){
				doDownload();
			}
		}
		/**
		 * The first call, with downloadTasks null, starts the family listing. The listing calls
		 * back through startCollectedDownloads, which makes the list non-null, so the second call
		 * runs the collected download tasks; an empty list lets the done-check at the end finish
		 * at once.
		 */
		final void doDownload(){
			
			Log.d(TAG, "sync task : downloading");

			if(downloadTasks == null){
				FamilyMemberDocumentsDownloadTask fmddt = this.new FamilyMemberDocumentsDownloadTask(mDocumentListener ,mServiceUUID);
				fmddt.executeOnExecutor(DEFAULT_THREAD_POOL, (Void) null);
			}else{
				for(DocumentDownloadTask ddt : downloadTasks){
					if(isOldDevice){
						ddt.executeOnExecutor(ExecutorAsyncTask.SERIAL_EXECUTOR);
					}else{
						ddt.executeOnExecutor(DEFAULT_THREAD_POOL);
					}
				}
			}

			determineIfDoneDownloading();
		}
		
		/**
		 * Ensures a non-null list even when no member had changed documents, so doDownload takes
		 * the run branch instead of listing again.
		 */
		private void startCollectedDownloads(){
			if(downloadTasks == null){
				downloadTasks = new ArrayList<DocumentDownloadTask>();
			}
			doDownload();
		}
		
		/**
		 * Done when every download task and every discovered image has reported: with 3 tasks,
		 * downloadCount 3, imagesDiscovered 2 and downloadedImageCount 1 it keeps waiting until
		 * the last image callback. On completion it schedules the next loop, which does nothing
		 * unless looping is set, and tells the queue manager this task is finished.
		 */
		final void determineIfDoneDownloading(){
			lastServiceRun = System.currentTimeMillis();
			if(downloadTasks != null){
				if(downloadCount >= downloadTasks.size() &&
						downloadedImageCount >= imagesDiscovered){
					
					MyTalriliaDocumentService.this.doLoop(mServiceUUID);
					
					Log.d(TAG, "sync task : done");
					MyTalriliaQueueManager.reportDone(this);
				}
			}
			
			sendCompleteBroadcastIfReady();
			if(downloadTasks != null){
				Log.d(TAG, "downloadTasks size = " + downloadTasks.size());
				Log.d(TAG, "downloadCount size = " + downloadCount);
				Log.d(TAG, "imagesDiscovered size = " + imagesDiscovered);
				Log.d(TAG, "downloadTasks size = " + downloadCount);
				Log.d(TAG, "downloadedImageCount done size = " + downloadedImageCount);
				MyTalriliaDocumentService.this.logExecutorStatus();
			}else{
				Log.d(TAG, "downloadTasks is null");
			}
		
			
		}
		
		/**
		 * Sends the complete broadcast once downloads are finished or not yet started, images are
		 * finished, and inserts match downloads plus uploads: with 2 downloads and 1 upload it
		 * needs documentsInserted of 3. Both the done-check and each insert callback run this
		 * check, so whichever comes last sends it.
		 */
		final void sendCompleteBroadcastIfReady(){
			if(((downloadTasks != null && downloadCount >= downloadTasks.size()) || downloadTasks == null) &&
					downloadedImageCount >= imagesDiscovered &&
					documentsInserted == downloadCount + uploadCompleteCount){
				Intent intent = new Intent();
				intent.setAction(DOCUMENT_SERVICE_COMPLETE_ACTION);
				intent.putExtra(NEW_DOCUMENT_COUNT, downloadCount);
				intent.putExtra(SERVICE_UNIQUE_ID, mServiceUUID);
				MyTalriliaDocumentService.this.sendBroadcast(intent);
				
				MyTalriliaCore.getInstance().reportSyncComplete();
				Log.d(TAG, "sync task sending done broadcast");
			}
		}
		
		/**
		 * Fetches the family listing and decides, per member, which documents changed; it also
		 * removes local documents the server dropped and creates an empty my-profile item for
		 * members without one.
		 */
		private class FamilyMemberDocumentsDownloadTask extends ExecutorAsyncTask<Void, Void, Void>{

			private DocumentTaskListener mListener;
			private UUID mServiceUUID;
			
			FamilyMemberDocumentsDownloadTask(DocumentTaskListener listener, UUID servUUID){
				mServiceUUID = servUUID;
				mListener = listener;
			}
			
			@Override
			protected void onPostExecute(Void result) {
				super.onPostExecute(result);
			}
			
			@Override
			protected Void doInBackground(Void... params) {
					DocumentDatabase db = new DocumentDatabase(MyTalriliaDocumentService.this);
					
					MyTalriliaCore core = MyTalriliaCore.getInstance();
					String url = core.getFamilyUrl();
					HttpGet get = new HttpGet(url);
					get.setHeader("Accept", "*/*");

					HttpContext httpContext = new BasicHttpContext();
					// The shared cookie store from the core is attached so the session cookies go
					// with the request.
					httpContext.setAttribute(ClientContext.COOKIE_STORE, MyTalriliaCore.getInstance().getCookieStore());	

					HttpClient client = new DefaultHttpClient();
					HttpResponse response;
					try {
						response = client.execute(get, httpContext);
						StatusLine localStatus = response.getStatusLine();
						
						String content = EntityUtils.toString(response.getEntity(), "UTF-8");
						JSONObject familyResponse = new JSONObject(content);							
						JSONArray members = familyResponse.getJSONArray("family_members");	
						
						// ids keeps every member in server order for saveFamilyMembers;
						// pmmProfileIds holds members whose listing lacks a my-profile document.
						String[] ids = new String[members.length()];
						List<String> pmmProfileIds = new ArrayList<String>();
						for(int i = 0; i < members.length(); i++){
							JSONObject member = members.getJSONObject(i);
							String id = member.getString("id");
							JSONArray docs = member.getJSONArray("documents");
							ids[i] = id;
							List<String> names = new ArrayList<String>();
							List<String> etags = new ArrayList<String>();
							List<String> serverNames = new ArrayList<String>();
							
							boolean hasMyProfile = false;
							for(int j = 0; j < docs.length(); j++){
								JSONObject doc = docs.getJSONObject(j);
								String name = doc.getString("name");
								String etag = doc.getString("_etag");
								if(name.equals("my-profile")){
									hasMyProfile = true;
								}
								MyTalriliaDocument doc2 = db.getDocumentByNameAndProfile(name, id);
								// A document is queued for download when there is no local copy,
								// the copy has no etag, or the etags differ ignoring case;
								// serverNames records every listed name for pruning.
								if(doc2 == null || doc2.getEtag() == null || !doc2.getEtag().equalsIgnoreCase(etag)){
									names.add(name);
									etags.add(etag);
								}
								serverNames.add(name);
							}

							// Members without my-profile get no downloads or pruning in this pass.
							if(!hasMyProfile){
								// no my-profile document on the server yet, create one below
								pmmProfileIds.add(id);
							}else{
								// document names saved in db
								List<String> allNames = db.getAllDocumentNames(id);
								
								// remove special cases
								MyTalriliaDocument idDoc = db.getDocumentByTypeAndProfile(MyTalriliaDocument.DOCUMENT_TYPE.ID_CARD,id);
								// Names referenced by the ID card document are kept out of the
								// purge. Its content maps categories to objects of card ids and
								// names, so {"medical":{"c1":"n1"}} protects n1 even if the server
								// listing omits it.
								if(idDoc != null){
									// prune id doc
									JSONObject idCard = new JSONObject(idDoc.getContent());
									Iterator<String> categories = idCard.keys();
									while(categories.hasNext()){
										String category = categories.next();
										JSONObject card = idCard.getJSONObject(category);
										Iterator<String> cardIds = card.keys();
										while(cardIds.hasNext()){
											String cardId = cardIds.next();
											String pmmId = card.getString(cardId);
											int offset = allNames.indexOf(pmmId);
											if(offset != -1){
												allNames.remove(offset);
											}
										}
									}	
								}
								
								// Collected first and deleted afterwards, so allNames is not
								// changed while being iterated.
								List<String> namesToPurge = new ArrayList<String>();
								for(String name : allNames){
									if(!serverNames.contains(name)){
										namesToPurge.add(name);
									}									
								}
								
								// Each deletion is announced with the new-document action carrying
								// the removed name.
								for(String name : namesToPurge){
									db.deleteDocumentByNameAndProfileSync(name, id);
									Intent intent = new Intent();
									intent.setAction(DOCUMENT_SERVICE_NEW_DOC_ACTION);
									intent.putExtra(NEW_DOCUMENT_NAME, name);
									intent.putExtra(SERVICE_UNIQUE_ID, mServiceUUID);
									MyTalriliaDocumentService.this.sendBroadcast(intent);
								}
								
								if(hasMyProfile){
									mListener.onNewDocumentsDiscovered(names,etags,id);	
								}
							}
						}
						
						// Saved before the my-profile fix-up, so the full member list is stored
						// even when some members still lack a profile.
						saveFamilyMembers(ids);
						
						// An empty my-profile item is inserted for each member lacking one, unless
						// already saved, and then a one-shot QUERY start requests another sync
						// pass.
						if(pmmProfileIds.size() > 0){
							for(String id : pmmProfileIds){
								if(db.getSavedDataItemByKeySync(id, MyTalriliaDocument.DOCUMENT_TYPE.PROFILE, "my-profile") == null){
									ProfileDataItem pdi = new ProfileDataItem();
									pdi.setItemKey("my-profile");
									db.insertDataItemSync(pdi, "my-profile", id);	
								}
							}
							Intent datIntent = new Intent(Intent.ACTION_SYNC, null, getApplicationContext(), MyTalriliaDocumentService.class);
							datIntent.putExtra(MyTalriliaDocumentService.COMMAND, MyTalriliaDocumentService.QUERY);
							startService(datIntent);
						}
						// Starts the downloads collected through onNewDocumentsDiscovered during
						// the loop above.
						startCollectedDownloads();
					} catch (ClientProtocolException e) {
						e.printStackTrace();
						// On failure the list is set empty and one download is reported, so
						// downloadCount 1 reaches size 0 and the done-check ends this sync instead
						// of leaving it waiting.
						downloadTasks = new ArrayList<DocumentDownloadTask>();
						mListener.onDocumentDownloaded();
						cancel(true);
					} catch (IOException e) {
						e.printStackTrace();
						downloadTasks = new ArrayList<DocumentDownloadTask>();
						mListener.onDocumentDownloaded();
						cancel(true);
					} catch (JSONException e) {
						e.printStackTrace();
						downloadTasks = new ArrayList<DocumentDownloadTask>();
						mListener.onDocumentDownloaded();
						cancel(true);
					}
		
					return null;
			}
		}
	}
	
	
	/**
	 * Joins ids with commas and no trailing comma: [a, b, c] becomes a,b,c, and an empty array
	 * becomes an empty string; commit writes it synchronously.
	 */
	private void saveFamilyMembers(String[] ids){
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		SharedPreferences.Editor edit = prefs.edit();
		
		String idStr = "";
		for(int i = 0; i< ids.length ;i++){
			String comma = i < ids.length - 1 ? "," : "";
			idStr += ids[i] + comma;
		}
		
		edit.putString("FAMILY_MEMBER_IDS", idStr);
		edit.commit();
	}
	
	/**
	 * Fetches one card image and stores it Base64-encoded as an unencrypted document whose name
	 * and etag are both the image link; it reports back to the listener on success and on
	 * exception.
	 */
	class ImageDownloadTask extends ExecutorAsyncTask<Void, Void, Void>{
		
		private String mImageLink;
		private DocumentTaskListener mListener;
		private String mProfileId;
		
		ImageDownloadTask(String imageLink, DocumentTaskListener listener, String profileId){
			mImageLink = imageLink;
			mListener = listener;
			mProfileId = profileId;
		}

		@SuppressWarnings("deprecation")
		@Override
		protected Void doInBackground(Void... params) {
			
			DocumentDatabase db = new DocumentDatabase(MyTalriliaDocumentService.this);
			
			MyTalriliaCore core = MyTalriliaCore.getInstance();
			String url = core.getImageUrl(mImageLink);
			try{
				HttpGet get = new HttpGet(url);
				get.setHeader("Accept", "*/*");
				
	
				HttpContext httpContext = new BasicHttpContext();
				httpContext.setAttribute(ClientContext.COOKIE_STORE, MyTalriliaCore.getInstance().getCookieStore());
				
				HttpClient client = new DefaultHttpClient();
				HttpResponse response = client.execute(get, httpContext);
				
				ByteArrayOutputStream bos = new ByteArrayOutputStream();
				response.getEntity().writeTo(bos);
				bos.close();

				String base64;
				try {
					// Flag 0 is Base64.DEFAULT. An OutOfMemoryError while encoding or building the
					// document skips the save but still reaches the report below, keeping the
					// image counters balanced.
					base64 = Base64.encodeToString(bos.toByteArray(), 0);
					MyTalriliaDocument dad = new MyTalriliaDocument();
					dad.setContent(base64);
					dad.setEtag(mImageLink);
					dad.setName(mImageLink);
					dad.setProfile(mProfileId);
					dad.setEncrypted(false);
					// Passes IMAGE_SAVE_POOL for the database work and no change listener, so
					// image inserts never count toward documentsInserted.
					db.insertDocumentButDeleteItFirst(dad, null, IMAGE_SAVE_POOL);
				} catch (OutOfMemoryError oome) {
					oome.printStackTrace();
				}
				
				// Not reached when the request throws; the catch below reports a failed image
				// so downloadedImageCount still reaches imagesDiscovered.
				mListener.onImageDownloaded();
			}catch(Exception e){
				e.printStackTrace();
				mListener.onImageDownloaded();
			}
			return null;
		}

	}
	
	/**
	 * Downloads one named document for one member and saves it with the etag from the listing;
	 * each failure path still reports a download, so the counters can reach their targets.
	 */
	class DocumentDownloadTask extends ExecutorAsyncTask<Void, Void, Void>{

		private String mDocumentName;
		private String mEtag;
		private DocumentTaskListener mListener;
		private String mMemberid;
		private UUID mServiceUUID;
		
		DocumentDownloadTask(String name, String etag, DocumentTaskListener listener, String memberid, UUID uuid){
			mServiceUUID= uuid;
			mDocumentName = name;
			mEtag = etag;
			mListener = listener;
			mMemberid = memberid;
		}

		@Override
		protected Void doInBackground(Void... params) {
			
			MyTalriliaCore core = MyTalriliaCore.getInstance();	
			String url = core.getUrl(mDocumentName,mMemberid);
			HttpGet get = new HttpGet(url);
			get.setHeader("Accept", "*/*");

			HttpContext httpContext = new BasicHttpContext();
			httpContext.setAttribute(ClientContext.COOKIE_STORE, MyTalriliaCore.getInstance().getCookieStore());

			HttpClient client = new DefaultHttpClient();
			HttpResponse response;
			try {
				response = client.execute(get, httpContext);
				StatusLine localStatus = response.getStatusLine();
				handleDocSaveFromHttpResponse(response, mEtag, mDocumentName, mMemberid, mServiceUUID);
				
			} catch (ClientProtocolException e) {
				e.printStackTrace();
				mListener.onDocumentDownloaded();
				cancel(true);
			} catch (IOException e) {
				e.printStackTrace();
				mListener.onDocumentDownloaded();
				cancel(true);
			} catch (JSONException e) {
				e.printStackTrace();
				mListener.onDocumentDownloaded();
				cancel(true);
			}		
			
			return null;
		}
		
		/**
		 * Saves first, then reports, so the done-check runs after the insert was requested; the
		 * insert itself completes asynchronously and reports through onDocumentInserted.
		 */
		private void handleDocSaveFromHttpResponse(HttpResponse response, String etag, String name, String memberId, UUID serviceUUID) throws IOException, JSONException{
			String content = EntityUtils.toString(response.getEntity(), "UTF-8");
			MyTalriliaDocumentService.this.saveDocFromStringContent(content, etag, name, mListener, memberId, serviceUUID);
			
			mListener.onDocumentDownloaded();
		}
	}
	
	/**
	 * Uploads one pending document with PUT and, depending on the status, saves the server's reply
	 * as the new local copy.
	 */
	private class DocumentUploadTask extends ExecutorAsyncTask<Void, Void, Void>{

		private MyTalriliaDocument mDocument;
		private DocumentTaskListener mListener;
		private String mProfileId;
		private UUID mServiceUUID;
		
		public DocumentUploadTask(MyTalriliaDocument document, DocumentTaskListener listener, String profileId, UUID uuid) {
			mServiceUUID = uuid;
			mDocument = document;
			mListener = listener;
			mProfileId = profileId;
		}

		@Override
		protected Void doInBackground(Void... params) {
			
			String updateDoc = mDocument.getContent();
			MyTalriliaCore core = MyTalriliaCore.getInstance();
			String url = core.getUrl(mDocument.getName(), mProfileId);
			HttpPut put = new HttpPut(url);
			// mCsrftoken is the service's field, read when the task runs, so the request uses the
			// token from the latest online start.
			put.setHeader("X-CSRF-Token", mCsrftoken);
			put.setHeader("Accept", "application/json");
			put.setHeader("Content-type","application/json");

			HttpContext httpContext = new BasicHttpContext();
			httpContext.setAttribute(ClientContext.COOKIE_STORE, MyTalriliaCore.getInstance().getCookieStore());

			HttpClient client = new DefaultHttpClient();
			HttpResponse response;
			StringEntity uploadEntity;
			try {
				uploadEntity = new StringEntity(updateDoc, "UTF-8");
				put.setEntity(uploadEntity);
			} catch (UnsupportedEncodingException e1) {
				e1.printStackTrace();
			}
			
			StatusLine localStatus;
			// A failed request returns without saving; onPostExecute still reports the upload.
			try {
				response = client.execute(put, httpContext);
				localStatus = response.getStatusLine();
			} catch (ClientProtocolException e) {
				e.printStackTrace();
				return null;
			} catch (IOException e) {
				e.printStackTrace();
				return null;
			}
			
			try {
				String content = EntityUtils.toString(response.getEntity(), "UTF-8");
				
				// 200 saves the reply as is; 409 and 422 first rewrite it with scrub409 or
				// scrub422; any other unhandled code returns without saving.
				if(localStatus.getStatusCode() == 200){
					
				}else if(localStatus.getStatusCode() == 409){
					// conflict: there is a newer version of this document
					// take response from server and patch it in.

					content = scrub409(content);
					
				}else if(localStatus.getStatusCode() == 422){
					// bad data
					content = scrub422(content);
				}else if(localStatus.getStatusCode() == 401){
					// 401 stops the service; the local document stays as it was.
					MyTalriliaCore.getInstance().reportUnauthorized();
					stopSelf();
					return null;
				}
				else{
					// we don't know what to do with the response
					return null;
				}

				// Saved with a null etag, so saveDocFromStringContent computes one from the
				// content.
				if(content != null){
					saveDocFromStringContent(content, null, mDocument.getName(), mListener, mProfileId, mServiceUUID);
				}
			} catch (IOException e) {
				// A failure reading or parsing the reply clears looping, so this instance
				// schedules no further looped sync.
				e.printStackTrace();
				looping = false;
			} catch (JSONException e) {
				e.printStackTrace();
				looping = false;
			} catch (IllegalStateException e){
				e.printStackTrace();
				looping = false;
			}
			
			return null;
		}

		/**
		 * Broadcasts and reports the upload regardless of how doInBackground returned, so
		 * uploadCompleteCount can reach the number of pending documents.
		 */
		@Override
		protected void onPostExecute(Void result) {
			
			Intent intent = new Intent();
			intent.setAction(DOCUMENT_SERVICE_UPLOADED_DOC_ACTION);
			intent.putExtra(NEW_DOCUMENT_NAME, mDocument.getName());
			intent.putExtra(SERVICE_UNIQUE_ID, mServiceUUID);
			MyTalriliaDocumentService.this.sendBroadcast(intent);
			
			mListener.onDocumentUploaded();
			super.onPostExecute(result);
		}

		/**
		 * Drops every top-level entry whose object has an _errors key: {"a":{"_errors":[]},"b":{}}
		 * becomes {"b":{}}. A top-level value that is not an object makes it return an empty
		 * string, which the caller then saves as content.
		 */
		private String scrub422(String content) throws JSONException{
			JSONObject contentObj = new JSONObject(content);
			List<String> badIds = new ArrayList<String>();
			Iterator<String> ids = contentObj.keys();
			while(ids.hasNext()){
				String id = ids.next();
				try{
					JSONObject obj = contentObj.getJSONObject(id);
					if(obj.has("_errors")){
						badIds.add(id);
					}
				}catch(JSONException e){
					e.printStackTrace();
					return "";
				}
			}
			for(String id : badIds){
				contentObj.remove(id);
			}
			content = contentObj.toString();
			return content;
		}
		
		/**
		 * Replaces each entry carrying _errors with its _latest object:
		 * {"a":{"_errors":1,"_latest":{"v":2}}} becomes {"a":{"v":2}}. Keys are collected first
		 * and replaced afterwards; a non-object value, or _errors without a _latest object, yields
		 * an empty string.
		 */
		private String scrub409(String content) throws JSONException{
			JSONObject contentObj = new JSONObject(content);
			List<String> badIds = new ArrayList<String>();
			List<JSONObject> badObjs = new ArrayList<JSONObject>();
			Iterator<String> ids = contentObj.keys();
			while(ids.hasNext()){
				String id = ids.next();
				try{
					JSONObject obj = contentObj.getJSONObject(id);
					if(obj.has("_errors")){
						JSONObject latest = obj.getJSONObject("_latest");
						badObjs.add(latest);
						badIds.add(id);
					}
				}catch(JSONException e){
					e.printStackTrace();
					return "";
				}
			}

			for(int i = 0; i < badIds.size(); i++){
				String badId = badIds.get(i);
				JSONObject badObj = badObjs.get(i);
				contentObj.remove(badId);
				contentObj.put(badId, badObj);
			}
			content = contentObj.toString();
			return content;
		}
	}
		
	/**
	 * Callbacks through which the upload, download, listing and image tasks report progress to a
	 * SyncTask.
	 */
	interface DocumentTaskListener{
		void onDocumentUploaded();
		void onDocumentDownloaded();
		void onImageDownloaded();
		void onNewImageDiscovered(String imageLink, String profileId);
		void onNewDocumentsDiscovered(List<String> name, List<String>etags, String profileId);
		void onDocumentInserted();
	}
	
	/**
	 * if no last update time is stored, return null
	 */
	public static Date getLastUpdate(Context context){
		// Parses the stored text with the deprecated Date(String) constructor, which throws
		// IllegalArgumentException on text it cannot parse.
		SharedPreferences prefs =
				PreferenceManager.getDefaultSharedPreferences(context);
		
		String lastToken = prefs.getString("LAST_DOCUMENT_UPDATE", null);
		Date d2 = null;
		if(lastToken != null){
			d2 = new Date(lastToken);	
		}
		return d2;
	}
	
	/**
	 * Replaces the local copy of a document by requesting an async delete and then an async
	 * insert, and scans the content for card image links. The insert callback broadcasts the name
	 * and calls onDocumentInserted; a database problem is ignored, so no insert is counted for it.
	 */
	private void saveDocFromStringContent(String content, String etag, String name, DocumentTaskListener documentListener,
			String profileId, UUID uuid) throws JSONException{
		DocumentDatabase db = new DocumentDatabase(MyTalriliaDocumentService.this);	
		db.deleteDocumentByNameAndProfileAsync(name, profileId);

		boolean isEncrypted = false;
		// The flag comes from the first DOCUMENT_TYPE whose SERVER_STRING equals the name; names
		// matching no type are stored with the flag false.
		for(MyTalriliaDocument.DOCUMENT_TYPE dt : MyTalriliaDocument.DOCUMENT_TYPE.values()){
			if(dt.SERVER_STRING.equals(name)){
				if(!dt.IS_ENCRYPTED){
					isEncrypted = true;
				}
				break;
			}
		}

		MyTalriliaDocument newDoc = new MyTalriliaDocument();
		newDoc.setContent(content);
		newDoc.setEtag(etag);
		newDoc.setName(name);
		newDoc.setProfile(profileId);
		newDoc.setEncrypted(isEncrypted);
		// Upload replies arrive with no etag, so one is computed from the content; downloads keep
		// the listing's etag.
		if(etag == null){
			newDoc.calculateEtag();
		}
		
		db.insertDocumentAsync(newDoc, new DocumentDatabase.DatabaseChangeListener() {
			
			@Override
			public void onChangeCompleted() {
				Intent intent = new Intent();
				intent.setAction(DOCUMENT_SERVICE_NEW_DOC_ACTION);
				intent.putExtra(NEW_DOCUMENT_NAME, name);
				intent.putExtra(SERVICE_UNIQUE_ID, uuid);
				MyTalriliaDocumentService.this.sendBroadcast(intent);
				
				Log.d(TAG, "broadcast: downloaded new doc with name " + name);
				
				documentListener.onDocumentInserted();
			}
			
			@Override
			public void problem() {}
		});
		
		// A substring test runs before parsing: content is parsed only when one of the four
		// category words appears anywhere in it. It must then be an object of objects, each with
		// an _etag, or JSONException reaches the caller.
		if(content.contains("dental") || content.contains("medical") ||
				content.contains("vision") || content.contains("pharmacy")){

			JSONObject serverJsonObj = new JSONObject(content);

			Iterator<String> ids = serverJsonObj.keys();
			while(ids.hasNext()){
				String id = ids.next();
				JSONObject obj = serverJsonObj.getJSONObject(id);

				// For an entry {"medical":"m.png","_etag":"e1"}, this collects m.png, which is
				// reported as a new image unless a stored document named m.png has etag e1,
				// ignoring case.
				String[] categories = new String[]{"dental", "medical", "vision", "pharmacy"};
				List<String> urls = new ArrayList<String>();

				for(int i = 0; i < categories.length; i++){
					if(obj.has(categories[i])){
						String url = obj.getString(categories[i]);
						urls.add(url);
					}
				}

				String etagInner = obj.getString("_etag");
				for(String url: urls){
					MyTalriliaDocument doc = null;
					try {
						// An OutOfMemoryError while loading the stored document leaves doc null,
						// so the image is treated as new.
						doc = db.getDocumentByNameAndProfile(url, profileId);
					} catch (OutOfMemoryError e1) {}

					if(doc == null || !doc.getEtag().equalsIgnoreCase(etagInner)){
						documentListener.onNewImageDiscovered(url, profileId);	
					}
				}
			}
		}
	}
	
	
}
