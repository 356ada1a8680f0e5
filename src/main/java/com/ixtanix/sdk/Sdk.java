/*
 * Entry point for the SDK, holding the Application and account key in static fields so every
 * static method reads the same state. init runs doInit, which checks the arguments and stores the
 * application. If the SDK is not yet initialized, doInit reads device identifiers, provisions the
 * SecureStore area, stores the identifiers there and starts accelerometer listening. isInitialized
 * decides readiness from a preference flag or from SecureStore, and every request builder and
 * parseOpaqueObject throws SDK_NOT_INITIALIZED until it passes, so init must run first. Builders
 * put device data into maps, turn them into JSON with Gson and encrypt them through
 * OpaqueMessageParser.
 */
package com.ixtanix.sdk;

import android.app.Application;
import android.content.SharedPreferences;
import android.os.Build;
import android.preference.PreferenceManager;

import com.google.gson.Gson;
import com.ixtanix.services.device.AccelerometerCollector;
import com.ixtanix.services.device.LogCollector;
import com.ixtanix.services.opaque.OpaqueMessageParser;
import com.ixtanix.services.permid.AndroidIdProvider;
import com.ixtanix.services.permid.DeviceIdProvider;
import com.ixtanix.services.permid.MacAddressProvider;
import com.ixtanix.services.sse.SecureStore;

import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class Sdk {
	/**
	 * Created on the first getInstance call and reused after that.
	 */
	private static Sdk instance;
	/**
	 * Null until doInit runs, and isInitialized returns false while it is null.
	 */
	private static Application application = null;
	/**
	 * Receives registrationData from handleResponse, and the adapter feeds it back into
	 * parseOpaqueObject.
	 */
	private Callback callback = new CallbackAdapter(this);

	/**
	 * Overwritten by each doInit call and passed to every SecureStore readiness check in
	 * isInitialized.
	 */
	private static String accountKey = null;

	/**
	 * Private, so instances come only from getInstance.
	 */
	private Sdk() {
	}

	public static Application getApplication() {
		return application;
	}

	/**
	 * Returns "SUCCESS" when already initialized or after full provisioning. It throws on missing
	 * arguments or a non-zero provision result. If the second readiness check below reports the
	 * area ready, nothing is provisioned and "ERROR" is returned.
	 */
	private String doInit(Application app, String accountGUID, byte[] serverKeysMsg, String accountKey,
			String environment, byte[] initParameters, byte[] registrationData) throws Exception {
		// All argument checks run before any static state changes, so a rejected call leaves
		// accountKey and application as they were.
		if (app == null)
			throw new Exception("MISSING_PARAMETER : APP");

		if (accountGUID == null || "".equals(accountGUID))
			throw new Exception("MISSING_PARAMETER : ACCOUNT_GUID");

		if (serverKeysMsg == null || serverKeysMsg.length == 0)
			throw new Exception("MISSING_PARAMETER : SERVER_KEYS_MESSAGE");

		// Replaced even when the SDK is already initialized, so later readiness checks use this
		// key.
		Sdk.accountKey = accountKey;

		String result = "ERROR";

		// Set application into SDK
		if (app != null)
			setApplication(app);

		// isInitialized needs the application, which is why setApplication runs first. Its
		// SecureStore.init call is the only one in this class, and isSecureAreaReady and provision
		// below rely on it.
		if (!isInitialized()) {
			String serverKeysMessage = null;
			if (serverKeysMsg != null) {
				// Convert byte array into string
				serverKeysMessage = new String(serverKeysMsg);
			}

			// Initialize the device ID providers
			DeviceIdProvider.getInstance().init(app);
			DeviceIdProvider.getInstance().getDeviceId();

			AndroidIdProvider.getInstance().init(app);
			String persistentID = AndroidIdProvider.getInstance().getAndroidId();

			MacAddressProvider.getInstance().init(app);

			String mAddrFile = MacAddressProvider.getInstance().getMacAddress();

			// The app's files directory is the secure-area path, the same path isInitialized
			// checks.
			String pathToSecureArea = Sdk.getInstance().getApplication().getFilesDir().getAbsolutePath();

			// A false result here leads to provisioning. A true result skips it and leaves result
			// as "ERROR".
			boolean res = SecureStore.getInstance().isSecureAreaReady(pathToSecureArea, mAddrFile, accountKey);
			// If the secure area is not properly initialized
			if (res == false) {
				if (serverKeysMessage == null || mAddrFile == null || pathToSecureArea == null) {
					throw new Exception("ERROR");
				}

				// A zero return means success. Any other value throws INTERNAL_ERROR before any
				// identifier is stored.
				int initialized = SecureStore.getInstance().provision(mAddrFile, accountKey, serverKeysMessage,
						accountGUID, pathToSecureArea, environment);

				if (initialized == 0) {
					// Registration has been performed without exceptions
					PreferenceManager.getDefaultSharedPreferences(Sdk.getInstance().getApplication()).edit()
							.putBoolean("ia_ai_nt", true);
				}

				if (initialized != 0) {
					throw new Exception("INTERNAL_ERROR");
				}

				// A null Android ID throws NullPointerException here and ends doInit. Each
				// submitSecureData call re-runs isInitialized, so these stores need the freshly
				// provisioned area to report ready.
				submitSecureData("a_persistentID", persistentID.getBytes());

				if (mAddrFile != null)
					submitSecureData("a_permIDM", mAddrFile.getBytes());

				String mAddrPath = LogCollector.getInstance().getPermId();

				String serialNumber = null;
				// Build.SERIAL is read only above API level 8; otherwise the reflective lookup
				// below is tried.
				if (Build.VERSION.SDK_INT > 8) {
					serialNumber = Build.SERIAL;
				}
				// Fall back to the system property when Build.SERIAL is unavailable
				if (serialNumber == null) {
					try {
						// Reflectively calls the static SystemProperties.get("ro.serialno"), so
						// the receiver passed to invoke is ignored. Any failure leaves
						// serialNumber null and no serial is stored.
						Class<?> c = Class.forName("android.os.SystemProperties");
						Method get = c.getMethod("get", String.class);
						serialNumber = (String) (get.invoke(c, "ro.serialno"));
					} catch (Exception ignored) {
					}
				}

				// Optional identifiers are stored only when present.
				if (mAddrPath != null) {
					submitSecureData("a_mAddrFile", mAddrPath.getBytes());
				}

				if (serialNumber != null) {
					submitSecureData("a_serialN", serialNumber.getBytes());
				}

				// Start services
				startServices();

				// Both arrays must be non-null. init passes null for both, so this branch runs
				// only for callers of doInit that supply them.
				if (initParameters != null && registrationData != null) {
					handleResponse(initParameters, registrationData);
				}

				// Reached only when provisioning and every store above finished without an
				// exception.
				result = "SUCCESS";
			}
		} else {
			// Registration has been performed without exceptions (already exists)
			result = "SUCCESS";
		}

		return result;
	}

	/**
	 * Returns "SUCCESS" when SecureStore.store returns 0 and "ERROR" for any other value. Bad
	 * arguments or an uninitialized SDK throw instead, and an empty data array is accepted because
	 * only null is rejected.
	 */
	private static String submitSecureData(String name, byte[] data) throws Exception {
		String result = "ERROR";

		// Check if is a valid name
		if (name == null || "".equals(name))
			throw new Exception("MISSING_PARAMETER : NAME");

		if (data == null)
			throw new Exception("MISSING_PARAMETER : DATA");

		if (!isInitialized())
			throw new Exception("SDK_NOT_INITIALIZED");

		int res = SecureStore.getInstance().store(name, data);

		if (res == 0) {
			result = "SUCCESS";
		}

		return result;
	}

	/**
	 * Wraps the caller's map as the "vars" of a custom_event. For example, {"a":1} becomes
	 * {"type":"custom_event","data":{"name":"CustomEvent","occurred_at":<now>,"vars":{"a":1}}}.
	 * The map is stored by reference, not copied.
	 */
	private static Map buildCustomEvent(final Map parameters) throws Exception {
		// Check if input is null or empty
		if (parameters == null || parameters.isEmpty()) {
			throw new Exception("MISSING_PARAMETER : CUSTOM_LOG");
		}

		Map customEvent = new HashMap();
		Map customEventData = new HashMap();

		customEventData.put("name", "CustomEvent");

		// No space comes before the zone offset here, unlike Utils.getCurrentTimestamp, so the two
		// timestamp formats differ.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.ENGLISH);
		String dateText = sdf.format(new Date());
		customEventData.put("occurred_at", dateText);
		customEventData.put("vars", parameters);

		customEvent.put("type", "custom_event");
		customEvent.put("data", customEventData);

		return customEvent;
	}

	/**
	 * Decodes a server message and turns marker entries into exceptions. BROADCAST=OO_KEY_MISSING
	 * asks for re-registration, INTERNAL_ERROR=INTERNAL_ERROR_1 gives that code, and a null map
	 * gives INTERNAL_ERROR. The BROADCAST check runs first, so a map holding both markers reports
	 * the broadcast one.
	 */
	public static Map parseOpaqueObject(byte[] opaqueMessage) throws Exception {
		Map result = null;

		// Check if is a valid opaque message
		if (opaqueMessage == null || opaqueMessage.length == 0) {
			throw new Exception("MISSING_PARAMETER : OPAQUE_OBJECT");
		}

		// Check if the application has been initialized
		if (!isInitialized()) {
			throw new Exception("SDK_NOT_INITIALIZED");
		}

		try {
			// Parse opaque object and get result
			result = OpaqueMessageParser.getInstance().parse(opaqueMessage);
		} catch (Exception e) {
			throw e;
		}

		if (result != null && result.containsKey("BROADCAST") && result.get("BROADCAST").equals("OO_KEY_MISSING")) {
			throw new Exception("BROADCAST KEY MISSING: RE-REGISTRATION REQUIRED");
		} else if (result != null && result.containsKey("INTERNAL_ERROR")
				&& result.get("INTERNAL_ERROR").equals("INTERNAL_ERROR_1")) {
			throw new Exception("INTERNAL_ERROR_1");
		} else if (result == null) {
			throw new Exception("INTERNAL_ERROR");
		} else {
			Sdk.getInstance();
			// A successful parse is recorded in the secure store before the map is returned. If
			// that store throws, the caller gets the exception instead of the map.
			Sdk.submitSecureData("ia_ai_re", "TRUE".getBytes());
			PreferenceManager.getDefaultSharedPreferences(Sdk.getInstance().getApplication()).edit()
					.putBoolean("ia_ai_re", true);
		}

		return result;
	}

	/**
	 * Ignores null, so an application that was already set is never cleared.
	 */
	private void setApplication(Application app) {
		if (app != null)
			application = app;
	}

	/**
	 * A parse failure on initParameters is swallowed so that registrationData still reaches the
	 * callback.
	 */
	private void handleResponse(byte[] initParameters, byte[] registrationData) {
		try {
			parseOpaqueObject(initParameters);
		} catch (Exception e) {
		}

		callback.onData(registrationData);
	}

	/**
	 * Same as createVersionedRequest with a null version, which skips version validation.
	 */
	public static byte[] createRequest(List requestList) throws Exception {
		byte[] payload;
		try {
			payload = createVersionedRequest(requestList, null);
		} catch (Exception e) {
			throw e;
		}

		return payload;
	}

	/**
	 * The initialization check runs before the list checks. The list must contain at least one of
	 * LOG_CONFIG, MW_SIG or ROOT_SIG, and other entries may come with them.
	 */
	public static byte[] createVersionedRequest(List items, String version) throws Exception {
		if (!Sdk.isInitialized()) {
			throw new Exception("SDK_NOT_INITIALIZED");
		}

		if (items == null || items.isEmpty()) {
			throw new Exception("MISSING_PARAMETER : REQUEST_SELECTION_LIST");
		}

		if (!items.contains("LOG_CONFIG") && !items.contains("MW_SIG") && !items.contains("ROOT_SIG")) {
			throw new Exception("INVALID_REQUEST_SELECTION");
		}

		// A non-empty version must parse as a double. "2.1" passes, "v2" throws
		// INVALID_VERSION_FORMAT, and null or "" skip the check.
		if (version != null && !"".equals(version)) {
			try {
				Double.parseDouble(version);
			} catch (NumberFormatException nfex) {
				throw new Exception("INVALID_VERSION_FORMAT");
			}
		}

		// The metadata carries no transaction id, because null is passed.
		Map requestObject = Utils.buildDeviceInfo(null);

		String metadata = new Gson().toJson(requestObject);

		byte[] requestObjectBytes = OpaqueMessageParser.getInstance().encryptWithOptions(items, version, metadata);

		if (requestObjectBytes == null) {
			throw new Exception("ERROR_GENERATING_OBJECT");
		}

		return requestObjectBytes;
	}

	/**
	 * At least one of requestList or logEvents must be non-empty. For example, a null list with
	 * {"k":"v"} gives a payload holding only a custom event. A null result from buildPayload
	 * becomes ERROR_GENERATING_OBJECT.
	 */
	public static byte[] createLogPayload(List requestList, Map logEvents, String transactionId) throws Exception {
		byte[] requestObjectBytes;

		if ((requestList == null || requestList.isEmpty()) && (logEvents == null || logEvents.isEmpty())) {
			throw new Exception("MISSING_PARAMETERS : LOG_SELECTION_LIST AND/OR CUSTOM_LOG");
		}

		try {
			requestObjectBytes = buildPayload(requestList, logEvents, transactionId);
		} catch (Exception e) {
			throw e;
		}

		if (requestObjectBytes == null) {
			throw new Exception("ERROR_GENERATING_OBJECT");
		}

		return requestObjectBytes;
	}

	public static Sdk getInstance() {
		if (instance == null)
			instance = new Sdk();

		return instance;
	}

	/**
	 * Encrypts JSON of the form {"version":1.1,"objs":[...],"metadata":{...}}. objs holds an
	 * aggregate_log when requestList is non-empty, then a custom_event when logEvents is
	 * non-empty, then an android_message_digest entry when the list contains that string. For
	 * example, ["android_message_digest"] with no events gives aggregate_log followed by the
	 * digest entry.
	 */
	private static byte[] buildPayload(List requestList, Map logEvents, String transactionId) throws Exception {
		Map aggregateLog = null;
		List aggregateLogObjectList = new ArrayList();
		List requestChecklist = new ArrayList();

		if ((requestList == null || requestList.isEmpty()) && (logEvents == null || logEvents.isEmpty())) {
			throw new Exception("MISSING_PARAMETERS : CONFIGURATION AND/OR CUSTOM_LOG");
		}

		if (!isInitialized()) {
			throw new Exception("SDK_NOT_INITIALIZED");
		}

		// Both identifier providers are re-initialized and re-read on every call.
		DeviceIdProvider.getInstance().init(Sdk.application);
		String permid = DeviceIdProvider.getInstance().getDeviceId();

		AndroidIdProvider.getInstance().init(Sdk.application);
		String devpid = AndroidIdProvider.getInstance().getAndroidId();

		List aggregateLogObjectWithAndroidMessageDigest = new ArrayList();
		if (requestList != null && !requestList.isEmpty()) {
			// Collect the selected logs
			for (int i = 0; i < requestList.size(); i++)
				requestChecklist.add(requestList.get(i));

			try {
				if (requestChecklist != null && !requestChecklist.isEmpty()) {
					// Any exception from collectLogs propagates and no payload is built.
					aggregateLog = LogCollector.getInstance().collectLogs(requestList, Sdk.getInstance().getApplication());
				}
			} catch (Exception e) {
				throw e;
			}

			Map aggregateLogObject = new HashMap();

			// The timestamp uses the Utils format, which has a space before the zone offset.
			aggregateLogObject.put("checked_at", Utils.getCurrentTimestamp());
			aggregateLogObject.put("device_pid", devpid);
			aggregateLogObject.put("perm_id", permid);
			aggregateLogObject.put("sdk_version", "Android-MME-7.4.0");
			aggregateLogObject.put("transaction_id", transactionId);
			aggregateLogObject.put("data", aggregateLog);
			aggregateLogObject.put("type", "aggregate_log");

			aggregateLogObjectList.add(aggregateLogObject);
		}

		// An empty map adds no custom event.
		if (logEvents != null && !logEvents.isEmpty()) {
			try {
				Map customEvent = buildCustomEvent(logEvents);
				aggregateLogObjectList.add(customEvent);
			} catch (Exception e) {
				throw e;
			}
		}

		// The digest lookup covers only this app's own package name, passed as a one-element list.
		if (requestList != null && requestList.contains("android_message_digest")) {
			try {
				List packageNameList = new ArrayList();
				String packageName = Sdk.getInstance().getApplication().getApplicationContext().getPackageName();
				packageNameList.add(packageName);

				List data = LogCollector.getInstance().lookupFirst(packageNameList);

				Map requestObject = new HashMap();
				Map requestObjectData = new HashMap();

				requestObjectData.put("packages", data);
				requestObject.put("data", requestObjectData);
				requestObject.put("type", "android_message_digest");

				aggregateLogObjectList.add(requestObject);
			} catch (Exception e) {
				throw e;
			}
		}

		Map requestObject = new HashMap();

		requestObject.put("version", 1.1);
		requestObject.put("objs", aggregateLogObjectList);
		Map metadata = Utils.buildDeviceInfo(transactionId);
		requestObject.put("metadata", metadata);

		String jsonData = new Gson().toJson(requestObject);
		// The result may be null, and createLogPayload turns null into ERROR_GENERATING_OBJECT.
		byte[] requestObjectBytes = OpaqueMessageParser.getInstance().encrypt(jsonData);

		return requestObjectBytes;
	}

	/**
	 * Encrypts only the device metadata, with no transaction id, through encryptWithKey with a
	 * null first argument. A null result throws ERROR_GENERATING_OBJECT.
	 */
	public static byte[] createConfigRequest() throws Exception {
		if (!isInitialized()) {
			throw new Exception("SDK_NOT_INITIALIZED");
		}

		Map metadata = Utils.buildDeviceInfo(null);
		String metadataJson = new Gson().toJson(metadata);

		byte[] buf = OpaqueMessageParser.getInstance().encryptWithKey(null, metadataJson);

		if (buf == null) {
			throw new Exception("ERROR_GENERATING_OBJECT");
		}

		return buf;
	}

	/**
	 * Passes null environment, initParameters and registrationData, so handleResponse never runs
	 * from this entry point.
	 */
	public String init(Application application, String accountGUID, byte[] serverKeysMsg, String accountKey)
			throws Exception {
		return doInit(application, accountGUID, serverKeysMsg, accountKey, null, null, null);
	}

	/**
	 * Creates a new collector on each call and keeps no reference to it.
	 */
	private void startServices() {
		AccelerometerCollector collector = new AccelerometerCollector();
		collector.startListening(Sdk.getInstance().getApplication());
	}

	/**
	 * Returns false while no application is set and true once the preference flag is set.
	 * Otherwise it initializes SecureStore and returns isSecureAreaReady for the files-directory
	 * path, MAC value and current accountKey.
	 */
	private static boolean isInitialized() {
		boolean res = false;

		if (Sdk.getInstance().getApplication() != null) {
			SharedPreferences ps = PreferenceManager.getDefaultSharedPreferences(Sdk.getInstance().getApplication());
			SharedPreferences.Editor preferencesEditor = ps.edit();

			boolean got_tokenInSharedPrefs = ps.getBoolean("ia_ai_nt", false);

			if (!got_tokenInSharedPrefs) { // If the token has not
											// been generated
				String pathToSecureArea = Sdk.getInstance().getApplication().getFilesDir().getAbsolutePath();
				MacAddressProvider.getInstance().init(Sdk.application);
				String mMAddr = MacAddressProvider.getInstance().getMacAddress();

				SecureStore.getInstance().init(Sdk.getInstance().getApplication());

				res = SecureStore.getInstance().isSecureAreaReady(pathToSecureArea, mMAddr, accountKey);

				preferencesEditor.putBoolean("ia_ai_nt", res);
			} else
				res = true;
		}

		return res;
	}
}
