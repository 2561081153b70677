/*
 * Scans for iBeacon-style advertisements and streams them to the JS layer through one kept-alive
 * Cordova callback. A "coolMethod" call stores that callback, checks that GPS and Bluetooth are
 * both on, and starts a fresh scan. Each sighting is turned into a small map and added to the
 * shared list, and the whole list is pushed. "stopMonitoringForRegion" ends the current scan but
 * leaves the list and stored callback in place.
 */
package com.alrovan.monitorBeacon;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.location.LocationManager;

import com.a1anwang.okble.beacon.OKBLEBeacon;
import com.a1anwang.okble.beacon.OKBLEBeaconManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;

/**
 * Cordova plugin that scans for beacons and pushes sightings to JS. scannedResults is only ever
 * appended to, so each push carries every beacon seen so far, not just the new one.
 */
public class monitorBeacon extends CordovaPlugin {
	OKBLEBeaconManager scanManager;
	/**
	 * Each entry is a TreeMap with string values for the keys "major", "minor" and "rssi".
	 */
	List<Map> scannedResults = new ArrayList<Map>();
	/**
	 * Static, so it is shared across plugin instances; the scan callback pushes to whichever
	 * callback coolMethod stored last.
	 */
	private static CallbackContext pushCallback;

	@Override
	public boolean execute(String action, JSONArray args,
			CallbackContext callbackContext) throws JSONException {
		if (action.equals("coolMethod")) {
			String message = args.getString(0);
			this.coolMethod(message, callbackContext);
			return true;
		}
		if (action.equals("stopMonitoringForRegion")) {
			this.stopMonitoringForRegion(callbackContext);
			return true;
		}
		// Any other action returns false, so Cordova reports it to JS as an invalid action.
		return false;
	}

	private void coolMethod(String message,
			final CallbackContext callbackContext) {
		if (message != null) {

			// Stored before the GPS and Bluetooth check, so later scan pushes always go to the
			// most recent caller.
			pushCallback = callbackContext;
			boolean gpsEnabled = ((LocationManager) cordova.getActivity()
					.getSystemService(Context.LOCATION_SERVICE))
					.isProviderEnabled(LocationManager.GPS_PROVIDER);
			BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
			if (gpsEnabled && mBluetoothAdapter.isEnabled()) {
				// 先停掉上一次的扫描，否则它再也停不下来
				if (scanManager != null) {
					scanManager.stopScan();
				}
				scanManager = new OKBLEBeaconManager(
						this.cordova.getActivity());
				scanManager.setBeaconScanCallback(scanCallBack);
				scanManager.startScanBeacon();
			} else {
				// With GPS or Bluetooth off, the list gathered so far is sent once without
				// keepCallback, which closes the JS callback.
				JSONArray jsonArray = new JSONArray(scannedResults);
				PluginResult pr = new PluginResult(PluginResult.Status.OK,
						jsonArray);
				callbackContext.sendPluginResult(pr);
			}
		} else {
			callbackContext.error("Error");
		}
	}

	OKBLEBeaconManager.OKBLEBeaconScanCallback scanCallBack = new OKBLEBeaconManager.OKBLEBeaconScanCallback() {
		@Override
		public void onScanBeacon(OKBLEBeacon beacon) {
			Map briefBeacon = new TreeMap();
			briefBeacon.put("major", beacon.getMajor() + "");

			// A negative minor is re-read as unsigned 16 bits, e.g. -1 & 0xffff gives "65535".
			if (beacon.getMinor() < 0) {
				briefBeacon.put("minor", (beacon.getMinor() & 0xffffL) + "");
			} else {
				briefBeacon.put("minor", beacon.getMinor() + "");
			}
			briefBeacon.put("rssi", beacon.getRssi() + "");

			scannedResults.add(briefBeacon);
			JSONArray jsonArray = new JSONArray(scannedResults);
			PluginResult pr = new PluginResult(PluginResult.Status.OK,
					jsonArray);
			// Keeps the JS callback registered so every later sighting can push again.
			pr.setKeepCallback(true);
			pushCallback.sendPluginResult(pr);
		}
	};

	private void stopMonitoringForRegion(
			final CallbackContext callbackContext) {

		// scanManager is only assigned when coolMethod started a scan.
		if (scanManager != null) {
			scanManager.stopScan();
		}
		// Replies "OK" even when no scan was ever started.
		callbackContext.success("OK");
	}

}
