/*
 * Strategy for reading the serving cell; implementations return null when no cell can be used.
 */
package com.weibo.messenger.geolocation;

import android.telephony.TelephonyManager;

public interface CellLocationUtil {
	public NetworkData.CellInfo getCellInfo(TelephonyManager telephonyManager);
}
