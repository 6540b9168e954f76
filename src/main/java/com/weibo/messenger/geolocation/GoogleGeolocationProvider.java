/*
 * Gathers the serving and neighbouring cells and the connected and scanned Wi‑Fi access points
 * into one NetworkData object. It turns them into a JSON body, posts it on a background AsyncTask,
 * and passes the Location parsed from the reply to the listener. Each update call clears the old
 * data, collects new data and fires one request; WifiScanReceiver adds scan results and fires
 * another request. When a request fails and no saved coordinates exist, the listener's
 * network-location update runs as a fallback.
 */
package com.weibo.messenger.geolocation;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationListener;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Build;
import android.telephony.NeighboringCellInfo;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.weibo.messenger.error.log.MyLog;
import com.weibo.messenger.net.connect.PollParameters;
import com.weibo.messenger.net.connect.XmsConn;
import com.weibo.messenger.service.WeiyouService;
import com.weibo.messenger.utils.Key;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringWriter;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPInputStream;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 
 * 根据基站和WIFI的信息获取位置信息.
 *
 */
public class GoogleGeolocationProvider {
	
	private static final String TAG = "GoogleGeolocationProvider";
	
	private WeiyouService context;
	/**
	 * Read only in onPostExecute, to check whether saved latitude and longitude exist.
	 */
	private SharedPreferences preferences;
	/**
	 * BSSID of the connected access point, used to keep that access point out of the nearby lists.
	 */
	private String bssid;
	private String ssid;
	private TelephonyManager telephonyManager;
	private WifiManager wifiManager;
	/**
	 * Serving cell from the latest update; its country and network codes are copied onto the GSM
	 * neighbour entries.
	 */
	private NetworkData.CellInfo cellInfo;
	private LocationListener locationListener;
	
	public static final String TYPE_MAIN = "main";
	public static final String TYPE_NEARBY = "nearby";
	
	/**
	 * Shared state: update and the receiver fill it, and the background task reads it to build the
	 * request.
	 */
	private NetworkData networkData ; 
	
	GoogleGeolocationProvider(WeiyouService context,LocationListener locationListener) {
		this.context = context;
		this.locationListener = locationListener;
		preferences = this.context.getSharedPreferences("PerfCoordinate", 0);
		wifiManager = (WifiManager) this.context.getSystemService(Context.WIFI_SERVICE);
		telephonyManager = (TelephonyManager)this.context.getSystemService(Context.TELEPHONY_SERVICE);
		networkData = new NetworkData();
	}
	
	private void cleanNetworkInfo(){
		bssid = null;
		ssid = null;
		cellInfo = null;
		networkData.clear();
	}
	/**
	 * 将asu单位转换为dBm
	 * @description intDbm = 2 * intAsu - 113
	 */
	public static int transferAsu2Dbm(int intAsu){
		return intAsu * 2 - 113;
	}
	
	/**
	 * 更新基站和wifi信息
	 */
	void update(){
		
		// Clearing first means each request describes only what this call collects.
		cleanNetworkInfo();

		if(telephonyManager != null) //基站信息
		{			
			String IMSI = telephonyManager.getSubscriberId();
			// A null subscriber id means there is no SIM reading, so all cell data is skipped.
			if(IMSI != null)
			{
				CellLocationUtil locUtil = null;
				try {
					if(TelephonyManager.PHONE_TYPE_CDMA == telephonyManager.getPhoneType()) // CDMA
					{		
						// CDMA is read only when the SDK string parses to more than 4. A parse
						// failure lands in the catch below and leaves locUtil null.
						if(Integer.valueOf(android.os.Build.VERSION.SDK).intValue() > 4){
							locUtil = new CdmaCellLocationUtil();
						}
					} else // GSM
					{
						locUtil = new GsmCellLocationUtil();
					}
				} catch (Exception ex) {
					MyLog.e(TAG, ex.getMessage(), ex);
				}
				
				if (locUtil != null) {
					cellInfo = locUtil.getCellInfo(telephonyManager);
					if(cellInfo != null){
						networkData.addCellInfo(cellInfo);
						// 获取Nearby的CellInfo
						if(  TelephonyManager.PHONE_TYPE_GSM == telephonyManager.getPhoneType()){
							List<NeighboringCellInfo> neighboringCellInfoList = telephonyManager.getNeighboringCellInfo();
							if(neighboringCellInfoList != null){
								for(NeighboringCellInfo neighboringCellInfo: neighboringCellInfoList){
									if(neighboringCellInfo.getCid() != NeighboringCellInfo.UNKNOWN_CID && neighboringCellInfo.getCid() != cellInfo.getCellId() ){
										NetworkData.CellInfo _cellInfo = new NetworkData.CellInfo();
										_cellInfo.setCellId(neighboringCellInfo.getCid());
										_cellInfo.setLocationAreaCode(neighboringCellInfo.getLac());
										_cellInfo.setMobileCountryCode(cellInfo.getMobileCountryCode());
										_cellInfo.setMobileNetworkCode(cellInfo.getMobileNetworkCode());
										int signalStrengthDBM = transferAsu2Dbm(neighboringCellInfo.getRssi());
										_cellInfo.setSignalStrength(signalStrengthDBM);
										_cellInfo.setCellType(TYPE_NEARBY);
										
										networkData.addCellInfo(_cellInfo);
									}
								}
						
							}
						}
					}
				}
			}
		}
		
		// WIFI相关的信息
		bssid = wifiManager.getConnectionInfo().getBSSID();
		ssid = wifiManager.getConnectionInfo().getSSID();
		
		// When there is no connection the BSSID is empty, so no main Wi‑Fi entry is added.
		if(!TextUtils.isEmpty(bssid))
		{
			// 获取连接的WIFI的信息
			NetworkData.WifiInfo wifiInfo = new NetworkData.WifiInfo();
			wifiInfo.setBssid(bssid);
			wifiInfo.setSsid(ssid);
			wifiInfo.setSignalStrength( wifiManager.getConnectionInfo().getRssi());
			wifiInfo.setWifi_type(TYPE_MAIN);
			networkData.addWifiInfo(wifiInfo);
		}
		
		List<ScanResult> scanResultList = wifiManager.getScanResults();
		// 获取附近的WIFI的信息
		if(scanResultList != null){
			for (ScanResult scanResult : wifiManager.getScanResults()) {
				// The connected access point is already in the list as the main entry, so it is
				// not added again as a nearby one.
				if(scanResult.BSSID.equals(bssid)){
					continue;
				}
				
				NetworkData.WifiInfo wifiInfo = new NetworkData.WifiInfo();
				if (!scanResult.BSSID.equals(bssid)) {
					wifiInfo.setBssid(scanResult.BSSID);
					wifiInfo.setSsid(scanResult.SSID);
					wifiInfo.setSignalStrength(scanResult.level);
					wifiInfo.setWifi_type(TYPE_NEARBY);
					networkData.addWifiInfo(wifiInfo);
				}
			}
		}
		
		updateLocation();
	}

	/**
	 * 更新网络的信息
	 */
	private void updateLocation() {
		// No request is sent when neither cells nor Wi‑Fi were found.
		if (networkData.isCellInfoEmpty() && networkData.isWifiInfoEmpty()) {
			// 没有基站和WIFI信息时不请求
		} else {
			new GetGeoLocationTask().execute();
		}
	}
	
	private class GetGeoLocationTask extends AsyncTask<Void, Void, Void> {
		/**
		 * Set on the worker thread and read in onPostExecute to decide whether to fall back.
		 */
		private boolean result = false;

		@Override
		protected Void doInBackground(Void... objects) {
			HttpEntity entity = null;
			InputStreamReader in = null;
			try {
				String json = networkDatatoJsonString(networkData);
				MyLog.d(TAG, "request >> "+json);

				// The host comes from the PerfRunningInfo preferences and falls back to a built-in
				// default when none is stored.
				HttpPost post = new HttpPost("http://" + context.getSharedPreferences("PerfRunningInfo", Context.MODE_PRIVATE)
						.getString(Key.HOST_OPEN_API_ADDR, "203.0.113.10") + "/test_open_api/getlocation_for_qxin.php?source=YOUR_APP_KEY&uid="+ XmsConn.getWeiboId(context));
				// Both the socket timeout and the connection timeout are 10 seconds.
				post.getParams()
						.setParameter(
								"http.socket.timeout",
								10000)
						.setParameter(
								"http.connection.timeout",
								10000);
				post.setEntity(new StringEntity(json));
				post.addHeader("Accept-Encoding", "gzip");
				post.addHeader("Pragma", "no-cache");
				post.addHeader("Connection", "Keep-Alive");
				DefaultHttpClient httpClient = new DefaultHttpClient();
				HttpResponse response = httpClient.execute(post);
				int responseCode = response.getStatusLine().getStatusCode();
				entity = response.getEntity();
				InputStream instream = entity.getContent();
				Header contentEncoding = response.getFirstHeader("Content-Encoding");
				// The body is gzip-decoded only when the server's Content-Encoding header says so,
				// even though gzip was requested.
				if (contentEncoding != null && contentEncoding.getValue().equalsIgnoreCase("gzip")) {
					instream = new GZIPInputStream(instream);
				}
				
				char tmp[] = new char[1024];
				StringWriter sw = new StringWriter();
				in = new InputStreamReader(instream, "UTF-8");
				while (true) {
					int flag = in.read(tmp);
					// Reads 1024-character chunks until read returns zero or less.
					if (flag <= 0) {
						break;
					}
					sw.write(tmp, 0, flag);
				}
				String resultJson = sw.toString();
			
				// A status other than 200 is logged and gives no location.
				if (responseCode != 200) {
					MyLog.d(TAG, "response >> "+resultJson);
					result = false;
				} else {
					MyLog.d(TAG, "response >> "+resultJson);
					Map<String, String> resultMap = toLocationResult(resultJson);
					// The listener is called here on the background thread, not the UI thread. A
					// missing or non-numeric coordinate throws, and the catch below counts that as
					// a failure.
					if(resultMap.get("code").equals("0")){
						Location location=new Location("");
						location.setLatitude(Double.parseDouble(resultMap.get("latitude")));
						location.setLongitude(Double.parseDouble(resultMap.get("longitude")));
						location.setAccuracy(Float.parseFloat(resultMap.get("accuracy")));
						locationListener.onLocationChanged(location);
						result = true;
					}
				}
			} catch (Exception ex) {
				MyLog.e(TAG, ex.getMessage(), ex);
				result = false;
			} finally {
				// Closes the reader and consumes the entity so the connection is released, on
				// success and on failure alike.
				try {
					if (in != null) {
						in.close();
					}
					if (entity != null) {
						entity.consumeContent();
					}
				} catch (IOException ioex) {
					MyLog.e(TAG, ioex.getMessage(), ioex);
				}
			}

			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			// The listener must be a LocationUpdater. The fallback runs only when the request
			// failed and either saved coordinate is empty.
			if (!this.result
					&& (TextUtils.isEmpty(preferences
							.getString(
									"latitude",
									"")) || TextUtils
							.isEmpty(preferences
									.getString(
											"longitude",
											"")))) {
				((LocationUpdater) locationListener).updateNetworkLocation();
			}
		}
	}
	
	/**
	 * WIFI扫描的监听事件
	 */
	class WifiScanReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			if (wifiManager != null
					&& wifiManager.getScanResults() != null) {
				for (ScanResult scanResult : wifiManager.getScanResults()) {
					if (!scanResult.BSSID.equals(bssid)) {
						NetworkData.WifiInfo wifiInfo = new NetworkData.WifiInfo();
						wifiInfo.setBssid(scanResult.BSSID);
						networkData.addWifiInfo(wifiInfo);
					}
				}
			}
			updateLocation();
		}
	}

	/**
	 * 解析定位信息的JSON字符串:
	 * error_code为0时包含: latitude, longitude, accuracy
	 * @throws JSONException 
	 */
	public Map<String, String> toLocationResult(String jsonStr) throws JSONException{
	    JSONObject jResult = null;
        JSONObject holder = null;
        Map<String, String> resultLocation=new HashMap<String, String>();
        jResult = new JSONObject(jsonStr);
        int code = jResult.getInt("error_code");
        if (code == 0) {
            holder = jResult.getJSONObject("location");
            resultLocation.put("latitude", holder.getString("latitude"));
            resultLocation.put("longitude", holder.getString("longitude"));
            resultLocation.put("accuracy", holder.getString("accuracy"));
        }
        resultLocation.put("code",  String.valueOf(code));
        return resultLocation;
	}
	
	/**
	 * 将手机的基站和WIFI的信息转换为JSON的格式
	 * 
	 * @throws JSONException
	 */
	private String networkDatatoJsonString(NetworkData netwrokData) throws JSONException {
		JSONObject holder = new JSONObject();
		holder.put("version", "0.1.0");
		holder.put("host", "place.example");
		holder.put("request_address", false);
		holder.put("address_language", "zh_CN");
		ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = manager.getActiveNetworkInfo();
		// nettype is 1 when the active network is Wi‑Fi and 0 otherwise.
		int nettype = 0;
		if (info.getType() == ConnectivityManager.TYPE_WIFI) {
			nettype = 1;
		}
		holder.put("nettype", nettype);
		String imei = telephonyManager.getDeviceId(); // 设备码
		if (null == imei) {
			imei = "";
		}
		String imsi = telephonyManager.getSubscriberId();
		if (null == imsi) {
			imsi = "";
		}
		holder.put("carrier", android.os.Build.BRAND);
		String radio_type = "";
        // Maps the network type to a label; a type not listed leaves radio_type empty.
        switch (telephonyManager.getNetworkType())
        {
            case TelephonyManager.NETWORK_TYPE_UNKNOWN:
                radio_type = "UNKNOWN";
		        break;
            case TelephonyManager.NETWORK_TYPE_GPRS:
            	radio_type = "GPRS";
                break;
            case TelephonyManager.NETWORK_TYPE_EDGE:
            	radio_type = "EDGE";
                break;
            case TelephonyManager.NETWORK_TYPE_UMTS:
            	radio_type = "UMTS";
                break;
            case TelephonyManager.NETWORK_TYPE_HSDPA:
                radio_type = "HSDPA";
                break;
            case TelephonyManager.NETWORK_TYPE_HSPA:
                radio_type = "HSPA";
                break;
            case TelephonyManager.NETWORK_TYPE_HSUPA:
                radio_type = "HSUPA";
                break;
            case TelephonyManager.NETWORK_TYPE_CDMA:
                radio_type = "CDMA";
                break;
            case TelephonyManager.NETWORK_TYPE_EVDO_0:
            	radio_type = "EVDO_0";
                break;
            case TelephonyManager.NETWORK_TYPE_EVDO_A:
            	radio_type = "EVDO_A";
                break;
            case 12:
            	radio_type = "EVDO_B";
                break;
            case TelephonyManager.NETWORK_TYPE_1xRTT:
            	radio_type = "1xRTT";
                break;
            case TelephonyManager.NETWORK_TYPE_IDEN:
            	radio_type = "IDEN";
                break;
            case 14:
            	radio_type = "EHRPD";
                break;
            case 15:
            	radio_type = "HSPAP";
                break;
            case TelephonyManager.NETWORK_TYPE_LTE:
            	radio_type = "LTE";
                break;
            default:
                break;
        }
		// Sent when either id is non-empty; for example, an empty IMEI with IMSI "x" gives "_x".
		if (!TextUtils.isEmpty(imei) || !TextUtils.isEmpty(imsi)) {
			holder.put("imei_imsi", imei + "_" + imsi);
		}
		holder.put("user_agent", context.getLongPoll().par.getModel() + " Weiyou Android/" + PollParameters.sMajorVersion + "." + PollParameters.sMinorVersion + "." + PollParameters.sBuildVersion);
		holder.put("uid", XmsConn.getWeiboId(context));
		holder.put("platform", "android");
		// The cell fields are written only when at least one cell was collected. Country and
		// network codes are sent as integers, so a code that is not numeric throws JSONException.
		if (netwrokData.getCellInfoList().size() > 0) {
			// 基站信息
			if(TelephonyManager.PHONE_TYPE_CDMA == telephonyManager.getPhoneType()){
				holder.put("cdma_type", 1);
			}else{
				holder.put("cdma_type", 0);
			}
			holder.put("radio_type", radio_type);
			
			JSONArray cellTowers = new JSONArray();
			
			for(NetworkData.CellInfo cellInfo: netwrokData.getCellInfoList()){
				JSONObject cell = new JSONObject();
				cell.put("cell_id",cellInfo.getCellId());
				cell.put("location_area_code", cellInfo.getLocationAreaCode());
				cell.put("mobile_country_code", Integer.valueOf(cellInfo.getMobileCountryCode()));
				cell.put("mobile_network_code", Integer.valueOf(cellInfo.getMobileNetworkCode()));
				cell.put("signal_strength", cellInfo.getSignalStrength());
				cellTowers.put(cell);
			}
			holder.put("cell_towers", cellTowers);
			
		}
		// Wi‑Fi towers carry their type tag, main or nearby, so the receiving side can tell the
		// connected access point from the scanned ones.
		if (netwrokData.getWifiInfoList().size() > 0) {
			// WIFI AP信息
			JSONArray wifiTowers = new JSONArray();
			
			for(NetworkData.WifiInfo wifiInfo: netwrokData.getWifiInfoList()){
				JSONObject wifi = new JSONObject();
				wifi.put("mac_address", wifiInfo.getBssid());
				wifi.put("ssid", wifiInfo.getSsid());
				wifi.put("wifi_type", wifiInfo.getWifi_type());
				wifi.put("signal_strength", wifiInfo.getSignalStrength());
				wifiTowers.put(wifi);
			}
			holder.put("wifi_towers", wifiTowers);
			
		}
		return holder.toString();
	}

	public String getBssid() {
		return bssid;
	}

	public NetworkData.CellInfo getCellInfo() {
		return cellInfo;
	}
	
	
	
}
