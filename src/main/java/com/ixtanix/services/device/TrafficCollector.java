package com.ixtanix.services.device;

import android.app.Application;
import android.net.TrafficStats;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

class TrafficCollector
{
		/**
		 * Returns a one-element list. The byte counters are device-wide totals since boot, not
		 * per-app values. On devices without support they hold TrafficStats.UNSUPPORTED.
		 */
		public List getConnectionData(Application app)
	    {
			 List entries = new ArrayList();
			 Map map = new HashMap();
			 String connectionType = DeviceChecks.getNetworkState(app);
			 long bytesSent = TrafficStats.getTotalTxBytes();
		     long bytesReceived = TrafficStats.getTotalRxBytes();
		     map.put("connection_type", connectionType);
		     map.put("bytes_sent",Long.toString(bytesSent));
		     map.put("bytes_received", Long.toString(bytesReceived));
		     entries.add(map);
		     return entries;
        }
		
}
