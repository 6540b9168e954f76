/*
 * Reads the serving CDMA base station into a CellInfo. The base station id becomes the cell id,
 * the network id becomes the location area code, the system id becomes the network code, and the
 * country code is the first three characters of the operator string. It returns null when there is
 * no location or the id is not positive.
 */
package com.weibo.messenger.geolocation;

import android.telephony.TelephonyManager;
import android.telephony.cdma.CdmaCellLocation;
import android.text.TextUtils;

import com.weibo.messenger.listener.MyPhoneStateListener;

public class CdmaCellLocationUtil implements CellLocationUtil {

	@Override
	public NetworkData.CellInfo getCellInfo(TelephonyManager telephonyManager) {
		CdmaCellLocation cdmaCellLocation = (CdmaCellLocation)telephonyManager.getCellLocation();
		// An id of zero or less is treated as no usable cell.
		if(cdmaCellLocation != null && cdmaCellLocation.getBaseStationId() > 0)
		{
			NetworkData.CellInfo _cellInfo = new NetworkData.CellInfo();
			_cellInfo.setCellId(cdmaCellLocation.getBaseStationId());
			_cellInfo.setLocationAreaCode(cdmaCellLocation.getNetworkId());
		
			String networkOperator = telephonyManager.getNetworkOperator();
			// If the operator string is shorter than three characters, the country code is left
			// unset.
			if (!TextUtils.isEmpty(networkOperator) && networkOperator.length() >= 3) {
				_cellInfo.setMobileCountryCode(telephonyManager.getNetworkOperator().substring(0, 3));
			}
			
			_cellInfo.setMobileNetworkCode(String.valueOf(cdmaCellLocation.getSystemId()));

			// Takes the signal value that the phone-state listener last stored in its static
			// field, so the value is whatever that listener reported most recently.
			_cellInfo.setSignalStrength(MyPhoneStateListener.signalStrengthValue);
			
			_cellInfo.setCellType(GoogleGeolocationProvider.TYPE_MAIN);
			
			return _cellInfo;
			
		}
		
		return null;
	}

}
