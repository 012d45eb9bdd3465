/*
 * Wraps the system WifiManager to switch Wi-Fi on, build a configuration, add it and connect. The
 * usual order is openWifi, CreateWifiInfo, then addNetwork.
 */
package com.melbetec.ipcui;

import android.content.Context;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;

/**
 * Turns the phone's Wi-Fi on and joins a network.
 */
public class WifiAdmin {
	private final WifiManager mWifiManager;

	public WifiAdmin(Context context) {
		mWifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
	}

	public void openWifi() {
		// setWifiEnabled is only called when Wi-Fi is off.
		if (!mWifiManager.isWifiEnabled())
			mWifiManager.setWifiEnabled(true);
	}

	/**
	 * Type 3 is WPA with the password as its key; any other type is an open network.
	 */
	public WifiConfiguration CreateWifiInfo(String SSID, String Password, int Type) {
		WifiConfiguration config = new WifiConfiguration();
		// WifiConfiguration expects a plain-text SSID wrapped in double quotes; without them it is
		// read as hex.
		config.SSID = "\"" + SSID + "\"";
		if (Type == 3) {
			// A quoted preSharedKey is taken as an ASCII passphrase.
			config.preSharedKey = "\"" + Password + "\"";
			config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
		} else {
			config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
		}
		return config;
	}

	/**
	 * Adds the network and connects to it.
	 */
	public void addNetwork(WifiConfiguration wcg) {
		int netId = mWifiManager.addNetwork(wcg);
		// enableNetwork's true argument disables the other saved networks, so the device tries
		// this one.
		mWifiManager.enableNetwork(netId, true);
	}
}
