/*
 * Obtains one device position per update run and stores it in the PerfCoordinate preferences.
 * update() clears the cached accuracy, cell and Wi-Fi keys, marks the run active, arms a fallback
 * timer, starts GoogleGeolocationProvider and registers for GPS fixes. The first fix with non-zero
 * latitude and longitude, from any source, ends the run through finishUpdate, cancels the timer,
 * saves the coordinate with its extras and broadcasts weiyouActionRefreshLocation. hasLocation is
 * never cleared, so each instance completes at most one run.
 */
package com.weibo.messenger.geolocation;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.text.TextUtils;

import com.weibo.messenger.error.log.MyLog;
import com.weibo.messenger.service.WeiyouService;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class LocationUpdater implements LocationListener {
	private static final String TAG = "LocationUpdater";
	/**
	 * Cancelled by onLocationChanged and unregister; a cancelled Timer cannot schedule again.
	 */
	private Timer timer;
	private WeiyouService context;
	private LocationManager locationManager;
	private SharedPreferences preferences;
	private GoogleGeolocationProvider googleGeolocationProvider;
	/**
	 * Set by finishUpdate and never reset; once true, onLocationChanged ignores fixes and
	 * updateNetworkLocation registers nothing.
	 */
	private boolean hasLocation;
	private SharedPreferences mRunnings;

	public LocationUpdater(WeiyouService activity) {
		context = activity;
		locationManager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
		timer = new Timer();
		
		mRunnings = context.getSharedPreferences("PerfRunningInfo", Context.MODE_PRIVATE);
		preferences = context.getSharedPreferences("PerfCoordinate", Context.MODE_PRIVATE);
		googleGeolocationProvider = new GoogleGeolocationProvider(context, this);
	}
	
	public void update() {
		
		// The removed keys are rewritten only from the next fix, so accuracy, cell or Wi-Fi values
		// from an earlier run never sit beside a new coordinate.
		SharedPreferences.Editor preferencesEditor = preferences.edit();
		preferencesEditor.putBoolean("update_position_running", true);
		preferencesEditor.remove("accuracy");
		preferencesEditor.remove("cell_id");
		preferencesEditor.remove("cell_mcc");
		preferencesEditor.remove("cell_mnc");
		preferencesEditor.remove("cell_lac");
		preferencesEditor.remove("wifi_mac");
		preferencesEditor.commit();
		
		// The timer is armed before any provider is asked, so a fallback exists even when GPS is
		// off or the request throws.
		startTimer();
		googleGeolocationProvider.update();
		try {
			// GPS fixes are requested with 1000 ms and 30 m thresholds; an
			// IllegalArgumentException is logged and the run relies on the timer and the
			// geolocation provider.
			if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER))
				locationManager.requestLocationUpdates(
					LocationManager.GPS_PROVIDER, 1000L, 30.0F, this);
		}catch(IllegalArgumentException e) {
			MyLog.e(TAG, e.getMessage(), e);
		}
	}
	
	private void saveCoordinate(Context activity, String latitude, String longitude) {
		SharedPreferences.Editor preferencesEditor = preferences.edit();
		preferencesEditor.putString("latitude", latitude);
		preferencesEditor.putString("longitude", longitude);
		preferencesEditor.putLong("update_datetime", System.currentTimeMillis());
		preferencesEditor.putBoolean("update_position_running", false);
		preferencesEditor.commit();
	}
	
	private void saveCoordinateAccuracy(Context activity, float accuracy) {
		SharedPreferences.Editor preferencesEditor = preferences.edit();
		preferencesEditor.putFloat("accuracy", accuracy);
		preferencesEditor.commit();
	}
	
	private void saveCoordinateWifiMac(Context activity, String wifiMac) {
		SharedPreferences.Editor preferencesEditor = preferences.edit();
		preferencesEditor.putString("wifi_mac", wifiMac);
		preferencesEditor.commit();
	}
	
	private void saveUpdatePosotionRunning(Context activity, boolean isUpdatePositionRunning) {
		SharedPreferences.Editor preferencesEditor = preferences.edit();
		preferencesEditor.putBoolean("update_position_running", isUpdatePositionRunning);
		preferencesEditor.commit();
	}
	
	private void saveCoordinateCellInfo(Context activity, NetworkData.CellInfo cellInfo) {
		SharedPreferences.Editor preferencesEditor = preferences.edit();
		preferencesEditor.putInt("cell_id", cellInfo.getCellId());
		preferencesEditor.putString("cell_mcc", cellInfo.getMobileCountryCode());
		preferencesEditor.putString("cell_mnc", cellInfo.getMobileNetworkCode());
		preferencesEditor.putInt("cell_lac", cellInfo.getLocationAreaCode());
		preferencesEditor.commit();
	}

	/**
	 * Synchronized with finishUpdate because it runs both from the location callback and from the
	 * Timer thread. A fix exactly on the equator or prime meridian fails the non-zero test and is
	 * ignored. The timer's fallback Location has no accuracy, so the accuracy key then stays
	 * removed, while the replayed cached coordinate gets a fresh update_datetime.
	 */
	public synchronized void onLocationChanged(Location location) {
		if (!hasLocation) {
			if (location.getLatitude() != 0 && location.getLongitude() != 0) {
				// finishUpdate sets hasLocation and removes updates before the saves, so any later
				// fix is dropped.
				finishUpdate();
				timer.cancel();
				timer.purge();
				
				MyLog.i(TAG, "Accuracy = " + String.valueOf(location.getAccuracy()));
				MyLog.i(TAG, "Lat = " + String.valueOf(location.getLatitude()));
				MyLog.i(TAG, "Long = " + String.valueOf(location.getLongitude()));
				saveCoordinate(context, String.valueOf(location.getLatitude()),
						String.valueOf(location.getLongitude()));
				
				mRunnings.edit().putLong("last_locate_update_time", System.currentTimeMillis()).commit();
				
				Intent intent = new Intent();
				intent.setAction("weiyouActionRefreshLocation");
				intent.putExtra("latitude", location.getLatitude());
				intent.putExtra("longitude", location.getLongitude());
				
				if (location.hasAccuracy()) {
					saveCoordinateAccuracy(context, location.getAccuracy());
				}
				
				if (googleGeolocationProvider.getBssid() != null) {
					saveCoordinateWifiMac(context, googleGeolocationProvider.getBssid());
				}
				
				if (googleGeolocationProvider.getCellInfo() != null) {
					saveCoordinateCellInfo(context, googleGeolocationProvider.getCellInfo());
				}
				
				context.sendBroadcast(intent);
			}
		}
	}

	public void onProviderDisabled(String provider) {
	}

	public void onProviderEnabled(String provider) {

	}

	public void onStatusChanged(String provider, int status, Bundle extras) {

	}

	/**
	 * Ends the run without saving a coordinate; afterwards this instance accepts no further fixes.
	 */
	public void unregister() {
		timer.cancel();
		timer.purge();
		finishUpdate();
	}

	private synchronized void finishUpdate() {
		hasLocation = true;
		saveUpdatePosotionRunning(context, false);
		locationManager.removeUpdates(this);
	}

	private void startTimer() {
		try {
			// With a cached coordinate, after 10,000 ms it is parsed and passed to
			// onLocationChanged, which ignores it if a real fix was already accepted.
			if (!TextUtils.isEmpty(preferences.getString("latitude", ""))
					&& !TextUtils.isEmpty(preferences.getString("longitude", ""))) {
				// Fall back to the cached coordinate if no fix arrives in time
				timer.schedule(new TimerTask() {
					@Override
					public void run() {
						Location location = new Location("");
						location.setLatitude(Double.parseDouble(preferences.getString("latitude", "")));
						location.setLongitude(Double.parseDouble(preferences.getString("longitude", "")));
						onLocationChanged(location);
					}
				}, 10000L);
			}
			else {
				// With no cached coordinate the run is closed after 120,000 ms, and the refresh
				// broadcast carries no latitude or longitude extras.
				timer.schedule(new TimerTask() {
					@Override
					public void run() {
						finishUpdate();
						context.sendBroadcast(new Intent("weiyouActionRefreshLocation"));
					}
				}, 120000L);
			}
		} catch(Exception e) {
			// Also reached when schedule throws IllegalStateException on a Timer already cancelled
			// by an earlier run.
			MyLog.e(TAG, e.toString(), e);
		}
	}
	
	/**
	 * Returns true when the GPS or network provider is enabled; GPS ends the loop at once, a
	 * provider whose check throws is logged and skipped, and other providers never count.
	 */
	public static boolean hasAvailableProvider(Context context) {
		boolean isAvailible = false;
		LocationManager locationManager = (LocationManager) context
				.getSystemService(Context.LOCATION_SERVICE);
		List<String> providerList = locationManager.getAllProviders();
		for (String provider : providerList) {
			try {
				if (locationManager.isProviderEnabled(provider)) {
					if (LocationManager.GPS_PROVIDER.equals(provider)) {
						isAvailible = true;
						break;
					} else if (LocationManager.NETWORK_PROVIDER.equals(provider)) {
						isAvailible = true;
					}
				}
			} catch (IllegalArgumentException e) {
				MyLog.e(TAG, e.getMessage(), e);
			}
		}
		return isAvailible;
	}
	
	/**
	 * Adds network fixes with a 1,200,000 ms and 1000 m threshold, only while no fix has been
	 * accepted.
	 */
	public void updateNetworkLocation() {
		if (locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)
				&& !hasLocation) {
			locationManager.requestLocationUpdates(
					LocationManager.NETWORK_PROVIDER, 1200000L, 1000.0F, this);
		}
	}
	
	/**
	 * True when the last saved coordinate is under 1,200,000 ms old; e.g. saved 300,000 ms ago
	 * gives true, and a never-saved coordinate reads 0, so the difference is the whole current
	 * time and the result is false.
	 */
	public static boolean checkCoordinateState(Activity activity) {
		SharedPreferences preferences = activity.getSharedPreferences("PerfCoordinate", Activity.MODE_PRIVATE);
		long coordinateDatetime = preferences.getLong("update_datetime", 0);
		return (System.currentTimeMillis() - coordinateDatetime) < 1200000L;
	}
}
