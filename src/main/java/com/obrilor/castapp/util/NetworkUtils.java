/*
 * Provides static helpers that read the connection state. getNetworkType takes the active
 * network's type from ConnectivityManager and turns a reported wifi type into ethernet after
 * scanning the system's network interfaces by name prefix. getWifiSsid returns the connected SSID
 * without its quotes.
 */
package com.obrilor.castapp.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.text.TextUtils;

import com.obrilor.cast.util.CastLog;

import java.net.NetworkInterface;
import java.util.Enumeration;

public class NetworkUtils {
	/**
	 * Returns null when the service is missing, no network is active, or the lookup throws.
	 */
	public static NetworkInfo getNetworkInfo(Context context) {
		try {
			ConnectivityManager manager = (ConnectivityManager) context
					.getSystemService(Context.CONNECTIVITY_SERVICE);
			if (manager != null) {
				return manager.getActiveNetworkInfo();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * @return -1 no network;0 mobile network;1 wifi ;9 eth0 ;
	 */
	public static int getNetworkType(Context context) {
		int networkType = -1;
		NetworkInfo networkInfo = getNetworkInfo(context);
		if (networkInfo != null && networkInfo.isConnected()) {
			networkType = networkInfo.getType();
		}
		CastLog.debug("getNetworkType networkType = " + networkType);

		// Example: a reported type of 1 (wifi) with no up interface starting with "wlan" but an up
		// "eth0" becomes 9 (ethernet); with neither up, it stays 1.
		if (networkType == ConnectivityManager.TYPE_WIFI) {
			if (!isInterfaceUp("wlan")) {
				if (isInterfaceUp("eth")) {
					networkType = ConnectivityManager.TYPE_ETHERNET;
				}
			}
		}

		return networkType;
	}

	public static boolean isInterfaceUp(String interfaceName) {
		boolean result = false;
		try {
			CastLog.debug("isWifiConnect interfaceName" + interfaceName);
			for (Enumeration<NetworkInterface> en = NetworkInterface
					.getNetworkInterfaces(); en.hasMoreElements();) {
				NetworkInterface intf = en.nextElement();
				CastLog.debug("displayname = " + intf.getDisplayName());
				CastLog.debug("displayname up = " + intf.isUp());
				// Matches by prefix on the display name, so "eth" also matches "eth1"; any
				// exception during enumeration leaves the result false.
				if (intf.isUp()
						&& intf.getDisplayName().startsWith(interfaceName)) {
					result = true;
					break;
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return result;
	}

	public static String getWifiSsid(Context context) {
		WifiManager wifiManger = (WifiManager) context
				.getSystemService(Context.WIFI_SERVICE);
		WifiInfo connectionInfo = wifiManger.getConnectionInfo();
		String ssid = connectionInfo != null ? connectionInfo.getSSID() : null;
		if (ssid != null) {
			ssid = ssid.trim();
		}
		// Strips one pair of surrounding double quotes, so "\"Home\"" becomes Home; an unquoted
		// SSID is returned trimmed and otherwise unchanged.
		if (!TextUtils.isEmpty(ssid) && ssid.charAt(0) == '\"'
				&& ssid.charAt(ssid.length() - 1) == '\"') {
			ssid = ssid.substring(1, ssid.length() - 1);
		}
		return ssid;
	}
}
