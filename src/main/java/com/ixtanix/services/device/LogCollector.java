package com.ixtanix.services.device;

import android.app.Application;

import com.ixtanix.services.permid.DeviceIdProvider;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Gathers the logs the server asks for (one entry id each) from the collectors of this package, and the device
 * checks sent with every request. An entry is collected only when DeviceChecks.canCollect allows it; ids this SDK
 * has no collector for are left out.
 */
public class LogCollector {
	private static LogCollector instance;
	private Integer emulatorScore;

	private LogCollector() {
	}

	public static LogCollector getInstance() {
		if (instance == null)
			instance = new LogCollector();
		return instance;
	}

	/** The device's permanent id (READ_PHONE_STATE_DISABLED without that permission). */
	public String getPermId() {
		return DeviceIdProvider.getInstance().getDeviceId();
	}

	/** Maps each collectable entry id to its list of records. */
	public Map collectLogs(List ids, Application application) {
		Map logs = new HashMap();
		for (Object id : ids) {
			String entryId = String.valueOf(id);
			if (!DeviceChecks.canCollect(entryId))
				continue;
			if ("device_info_logs".equals(entryId)) {
				logs.put(entryId, new DeviceInfoCollector().collectDeviceInfo(application));
			} else if ("gps_location_logs".equals(entryId)) {
				logs.put(entryId, new LocationCollector().getLocationData(application));
			} else if ("network_traffic_logs".equals(entryId)) {
				logs.put(entryId, new TrafficCollector().getConnectionData(application));
			}
		}
		return logs;
	}

	/** The digests of the first of the packages that is installed (empty when none is). */
	public List lookupFirst(List<String> packageNames) {
		for (String packageName : packageNames) {
			List digests = DeviceChecks.getAppDigests(packageName);
			if (!digests.isEmpty())
				return digests;
		}
		return new ArrayList();
	}

	/** The build protection (obfuscation) state. */
	public String getDeviceId() {
		return DeviceChecks.getObfuscationState();
	}

	/** The emulator score, worked out once per process. */
	public synchronized int getCachedNumber(Application application) {
		if (emulatorScore == null)
			emulatorScore = DeviceChecks.getEmulatorScore(application);
		return emulatorScore;
	}
}
