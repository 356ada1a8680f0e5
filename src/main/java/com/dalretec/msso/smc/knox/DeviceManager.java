/*
 * Wraps the Knox enterprise device manager. An EnterpriseDeviceManager is built from Manager's
 * main activity when that class exists, and is used to form a device id, an inventory JSON object
 * and a device wipe. The device id and the manifest permission table are cached in fields after
 * the first successful lookup, so later calls reuse them. Every method needs Manager's main
 * activity to be set first; until then each logs and yields null, false, an "error" field or no
 * action.
 */
package com.dalretec.msso.smc.knox;

import android.app.Activity;
import android.app.enterprise.DeviceInventory;
import android.app.enterprise.EnterpriseDeviceManager;
import android.app.enterprise.SecurityPolicy;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import com.dalretec.msso.smc.Manager;

import java.util.Hashtable;

import org.json.JSONObject;

/**
For knox devices, wraps android.app.enterprise.EnterpriseDeviceManager.
 */

public class DeviceManager {

	protected static DeviceManager instance = new DeviceManager();
	protected static String TAG = "SMC DeviceMgr";
	protected String smcDeviceId = null;
	/**
	 * Built once on the first successful lookup. It stays null while the lookup fails or the app
	 * requests no permissions, so the lookup is retried on the next call.
	 */
	protected Hashtable<String, String> appPermissions = null; // permissions requested by this app in manifest

	protected DeviceManager() {

	}

	public static DeviceManager getInstance() {
		return instance;
	}

		/**
		EnterpriseDeviceManager can be null if context is not assigned or the platform does not provide it.
		*/
	public EnterpriseDeviceManager getEnterpriseDeviceManager() {
		// A new manager is built on each call; nothing is cached here.
		EnterpriseDeviceManager enterpriseDeviceManager = null;
		Activity context = Manager.getInstance().getMainActivity();

		if (context != null) {
			if (Manager.classAvailable("android.app.enterprise.EnterpriseDeviceManager")) {
				enterpriseDeviceManager = new EnterpriseDeviceManager(context);
			} else {
				Log.w(TAG, "Unable to get EnterpriseDeviceManager, EnterpriseDeviceManager not available on this platform");
			}
		} else {
			Log.w(TAG, "Unable to get EnterpriseDeviceManager yet, main activity not set in Manager.onResume(mainActivity!");
		}

		return enterpriseDeviceManager;
	}


	/**
		Return smc device id which is name-serial or null if unknown or <unknown> if pFailIsNull is false
	*/
	public String getSmcDeviceId(boolean pFailIsNull) {
		// Both a real id and the "<notSmcDevicePlatform>" marker are cached. A missing context,
		// missing inventory fields or an exception leave it null, so the next call tries again.
		if(smcDeviceId == null)
        {
			try
			{
				EnterpriseDeviceManager edm = getEnterpriseDeviceManager();
				if (edm != null)
				{
					DeviceInventory deviceInventory = edm.getDeviceInventory();
					if (deviceInventory != null) {
							if (deviceInventory.getDeviceName() != null && deviceInventory.getSerialNumber() != null) {
								smcDeviceId = deviceInventory.getDeviceName() + "-" + deviceInventory.getSerialNumber();
							} else {
								Log.w(TAG, "getSmcDeviceId: Device inventory: deviceName " + deviceInventory.getDeviceName() + ", serial " + deviceInventory.getSerialNumber());
							}
					} else {
						Log.w(TAG, "getSmcDeviceId: Device inventory not available");
					}

				} else if (Manager.getInstance().getMainActivity() == null) {
					Log.w(TAG, "getSmcDeviceId: Manager main context not set");
				} else {
					smcDeviceId = "<notSmcDevicePlatform>";
					Log.w(TAG, "getSmcDeviceId: EnterpriseDeviceManager not available on this platform");
				}
			}
			catch (Throwable t)
			{
				Log.w(TAG, "getSmcDeviceId Unable to get device inventory, EXCEPTION: ", t);
			}
		}

		// Example: no id and pFailIsNull false gives "<unknown>"; with true it gives null.
		return smcDeviceId != null ? smcDeviceId : (pFailIsNull ? null : "<unknown>");
	}


	/**
		Return jsonobject with fields from get inventory immediate -- handles exception if needed.
	*/
	public JSONObject getDeviceInventory() {
		JSONObject device = new JSONObject();

		// get device inventory
		try {
			EnterpriseDeviceManager edm = getEnterpriseDeviceManager();
			if (edm != null)
			{
				DeviceInventory deviceInventory = edm.getDeviceInventory();
				// A null inventory makes this call throw. The catch below then records it as an
				// "error" field instead of the inventory fields.
				device.put("mfr", deviceInventory.getDeviceMaker());
				device.put("model", deviceInventory.getModelName());
				device.put("deviceName", deviceInventory.getDeviceName());
				device.put("modelno", deviceInventory.getModelNumber());
				device.put("serial", deviceInventory.getSerialNumber());
				device.put("platform", deviceInventory.getDevicePlatform());
				device.put("platform version", deviceInventory.getPlatformVersionName());
				device.put("sdk", deviceInventory.getPlatformSDK());
				device.put("os", deviceInventory.getDeviceOS());
				device.put("os version", deviceInventory.getDeviceOSVersion());
				device.put("telephoneNumber", Manager.getInstance().getTelephoneNumber(false));
			}
			else
			{
				device.put("error", "Unable to get device inventory, no context");
			}
		} catch (Throwable t) {
			// put itself can throw JSONException, which is only logged, so the returned object may
			// be empty.
			try	{
				device.put("error", "Unable to get device inventory, " + t);
			}
			catch (Exception e)	{
				Log.w(TAG, "Unable to add device inventory error:", e);
			}
		}


		return device;

	}



	/**
		@param pPermission is checked against this apps permissions in manifest as obtained from package manager.
	*/
	public boolean isPermissionRequested(String pPermission) {
		boolean permRequested = false;

		if (appPermissions == null) {
			try {
				// With no main activity this throws, the exception is caught, and the method
				// returns false.
				PackageInfo pckgInfo = Manager.getInstance().getMainActivity().getPackageManager().getPackageInfo(Manager.getInstance().getMainActivity().getPackageName(), PackageManager.GET_PERMISSIONS);
				// An app requesting no permissions leaves the table null, so every lookup returns
				// false and the query repeats.
				if (pckgInfo.requestedPermissions != null) {
					appPermissions = new Hashtable<String, String>();
					for (String permission : pckgInfo.requestedPermissions) {
						appPermissions.put(permission, permission);
					}
				}
			} catch (Exception e){
				Log.i(TAG, "isPermissionRequested unable to get permission list, ", e);
			}
		}

		if (appPermissions != null && appPermissions.get(pPermission) != null) {
			permRequested = true;
		}

		return permRequested;
	}

		public void wipeDevice() {
			EnterpriseDeviceManager edm = getEnterpriseDeviceManager();

			// Without a manager nothing is done and nothing is logged.
			if (edm != null) {
				SecurityPolicy policy = edm.getSecurityPolicy();

				try {
				    // The boolean result is only logged; callers get no indication of success.
				    if (policy.wipeDevice(3)) { // internal and external memory
						Log.w(TAG, "Device wiped, internal and external memory");
					} else {
						Log.w(TAG, "Error, Device NOT Wiped!!");
					}
				} catch (Exception e) {
					Log.w(TAG, "Exception wiping device: " + e);
				}
			}
	}
}
