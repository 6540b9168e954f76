/*
 * Collects the cell towers and wifi access points of one scan in two growable lists. A scan fills
 * them through addCellInfo and addWifiInfo. Callers check isCellInfoEmpty and isWifiInfoEmpty
 * before reading the lists, and clear empties both so one instance can serve the next scan. The
 * nested entries are plain mutable holders filled through setters.
 */
package com.weibo.messenger.geolocation;

import java.util.ArrayList;
import java.util.List;

/**
 * The cells and wifi access points seen in one scan, collected for the location request.
 */
public class NetworkData {

	/**
	 * Both lists start empty and are never replaced, so every getter call returns the same list
	 * object.
	 */
	private List<CellInfo> mCellInfoList = new ArrayList<CellInfo>();
	private List<WifiInfo> mWifiInfoList = new ArrayList<WifiInfo>();

	public void clear() {
		mCellInfoList.clear();
		mWifiInfoList.clear();
	}

	public void addCellInfo(CellInfo cellInfo) {
		mCellInfoList.add(cellInfo);
	}

	public void addWifiInfo(WifiInfo wifiInfo) {
		mWifiInfoList.add(wifiInfo);
	}

	/**
	 * True before anything is added and again after clear.
	 */
	public boolean isCellInfoEmpty() {
		return mCellInfoList.isEmpty();
	}

	public boolean isWifiInfoEmpty() {
		return mWifiInfoList.isEmpty();
	}

	/**
	 * Returns the field itself, not a copy: the caller's changes, and a later clear, show through
	 * it.
	 */
	public List<CellInfo> getCellInfoList() {
		return mCellInfoList;
	}

	public List<WifiInfo> getWifiInfoList() {
		return mWifiInfoList;
	}

	/**
	 * One cell tower: its id, area code, country and network codes, signal in dBm and radio type.
	 */
	public static class CellInfo {
		private int cellId;
		private int locationAreaCode;
		private String mobileCountryCode;
		private String mobileNetworkCode;
		private int signalStrength;
		private String cellType;

		public int getCellId() {
			return cellId;
		}

		public void setCellId(int cellId) {
			this.cellId = cellId;
		}

		public int getLocationAreaCode() {
			return locationAreaCode;
		}

		public void setLocationAreaCode(int locationAreaCode) {
			this.locationAreaCode = locationAreaCode;
		}

		public String getMobileCountryCode() {
			return mobileCountryCode;
		}

		public void setMobileCountryCode(String mobileCountryCode) {
			this.mobileCountryCode = mobileCountryCode;
		}

		public String getMobileNetworkCode() {
			return mobileNetworkCode;
		}

		public void setMobileNetworkCode(String mobileNetworkCode) {
			this.mobileNetworkCode = mobileNetworkCode;
		}

		public int getSignalStrength() {
			return signalStrength;
		}

		public void setSignalStrength(int signalStrength) {
			this.signalStrength = signalStrength;
		}

		public void setCellType(String cellType) {
			this.cellType = cellType;
		}
	}

	/**
	 * One wifi access point: its BSSID, SSID, signal level and type.
	 */
	public static class WifiInfo {
		/**
		 * Values are stored as given, with no check or normalising.
		 */
		private String bssid;
		private String ssid;
		private int signalStrength;
		private String wifi_type;

		public String getBssid() {
			return bssid;
		}

		public void setBssid(String bssid) {
			this.bssid = bssid;
		}

		public String getSsid() {
			return ssid;
		}

		public void setSsid(String ssid) {
			this.ssid = ssid;
		}

		public int getSignalStrength() {
			return signalStrength;
		}

		public void setSignalStrength(int signalStrength) {
			this.signalStrength = signalStrength;
		}

		public String getWifi_type() {
			return wifi_type;
		}

		public void setWifi_type(String wifi_type) {
			this.wifi_type = wifi_type;
		}
	}
}
