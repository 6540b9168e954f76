/*
 * Reads the serving GSM cell into a CellInfo from the cell id and location area code. It splits
 * the operator string into country and network codes and adds the last signal value stored by the
 * phone-state listener. It returns null when there is no location or the cid is not positive.
 */
package com.weibo.messenger.geolocation;

import android.telephony.TelephonyManager;
import android.telephony.gsm.GsmCellLocation;
import android.text.TextUtils;

import com.weibo.messenger.listener.MyPhoneStateListener;

public class GsmCellLocationUtil implements CellLocationUtil{

	@Override
	public NetworkData.CellInfo getCellInfo(TelephonyManager telephonyManager) {
		GsmCellLocation gsmCellLocation = (GsmCellLocation) telephonyManager
				.getCellLocation();
		// A cid of zero or less, which includes unknown, is treated as no usable cell.
		if (gsmCellLocation == null || gsmCellLocation.getCid() <= 0 ) {
			return null;
		}else{
			NetworkData.CellInfo _cellInfo=new NetworkData.CellInfo();
			
			_cellInfo.setCellId(gsmCellLocation.getCid());
			_cellInfo.setLocationAreaCode(gsmCellLocation.getLac());
			String networkOperator=telephonyManager.getNetworkOperator();
			// The first three characters become the country code and the rest the network code;
			// for example, "46001" gives "460" and "01". Shorter strings leave both codes unset.
			if (!TextUtils.isEmpty(networkOperator) && networkOperator.length() >= 3) {
				_cellInfo.setMobileCountryCode(telephonyManager
						.getNetworkOperator().substring(0, 3));
				_cellInfo.setMobileNetworkCode(telephonyManager
						.getNetworkOperator().substring(3));
			}
			_cellInfo.setSignalStrength(MyPhoneStateListener.signalStrengthValue);
			_cellInfo.setCellType(GoogleGeolocationProvider.TYPE_MAIN);
			return _cellInfo;
		}
	}

}
