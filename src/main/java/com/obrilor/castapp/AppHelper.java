/*
 * Holds process-wide app settings read once in init: the manifest channel, a preference store and
 * the device name. init must run before any other method, since they read the static context,
 * store and channel. One channel value switches behaviour: it keeps the device name in system
 * settings instead of preferences and gates the Miracast checks on chip type and board.
 */
package com.obrilor.castapp;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;

import com.obrilor.cast.util.CastLog;
import com.obrilor.cast.util.PreferenceStore;
import com.obrilor.castapp.util.SystemPropertyReader;

import java.util.Random;

@SuppressLint("NewApi")
public class AppHelper {

	private static Context appContext;
	private static PreferenceStore prefs;
	private static String channel;

	static void init(Context context) {
		appContext = context;
		prefs = new PreferenceStore(context, "TVOrangeCast");
		channel = readChannel(context);
		initDeviceName();
	}

	/**
	 * For ordinary channels this runs only once per install: a name like <app name>C7 is built
	 * from a random digit 0 to 9 and stored, so later launches keep it.
	 */
	private static void initDeviceName() {
		if (isSpecialChannel())
			return;

		if (prefs.contains(PROP_DEVICE_NAME_INDEX)) {
			return;
		}

		int randomDeviceIndex = new Random().nextInt(10);
		StringBuilder sb = new StringBuilder();
		sb.append(appContext.getString(R.string.app_name));
		sb.append("C").append(randomDeviceIndex);
		CastLog.debug("default device name : " + sb.toString());

		prefs.putString(PROP_DEVICE_NAME_INDEX, sb.toString());
	}

	public static String getDeviceName() {
		if (isSpecialChannel()) {
			return readFunDeviceName(appContext);
		}

		// Falls back to the app name when no name is stored.
		return prefs.getString(PROP_DEVICE_NAME_INDEX, appContext.getString(R.string.app_name));
	}

	public static void setDeviceName(String device) {
		if (isSpecialChannel()) {
			writeFunDeviceName(device);
		} else {
			prefs.putString(PROP_DEVICE_NAME_INDEX, device);
		}
	}

	public static String getAppVersion() {
		PackageManager pm = appContext.getPackageManager();

		PackageInfo pInfo;
		try {
			pInfo = pm.getPackageInfo(appContext.getPackageName(), 0);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
			return null;
		}

		return pInfo.versionName;
	}

	/**
	 * Returns the integer meta-data value as a string, "0" when the key is absent, or an empty
	 * string when the package or its meta-data can't be read.
	 */
	private static String readChannel(Context context) {
		String channelId = "";

		try {
			PackageManager pm = context.getPackageManager();
			if (pm != null) {
				ApplicationInfo info = pm.getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
				if (info != null && info.metaData != null) {
					channelId = String.valueOf(info.metaData.getInt("UMENG_CHANNEL"));
				}
			}
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}

		return channelId;
	}

	public static String getChannel() {
		return channel;
	}

	public static boolean isSpecialChannel() {
		return "3172".equals(getChannel());
	}

	public static boolean isMstarChip() {
		return Build.BRAND != null && Build.BRAND.toLowerCase().equals("mstar");
	}

	private static String readFunDeviceName(Context context) {
		String name = Settings.System.getString(context.getContentResolver(), "device_name");
		CastLog.debug("getFunDeviceName : " + name);

		return TextUtils.isEmpty(name) ? appContext.getString(R.string.app_name) : name;
	}

	private static void writeFunDeviceName(String name) {
		Settings.System.putString(appContext.getContentResolver(), "device_name", name);
		CastLog.debug("setFunDeviceName : " + name);
	}

	/**
	 * True only on the special channel, an mstar brand and a chiptype property other than 338 or
	 * 358, compared without case; a null property value also passes.
	 */
	public static boolean isChipTypeSupported() {
		if (!isSpecialChannel() || !isMstarChip())
			return false;

		final String CHIP_TYPE_338 = "338";
		final String CHIP_TYPE_358 = "358";

		String prop = SystemPropertyReader.getSystemProperty(appContext, "persist.sys.chiptype");
		return !CHIP_TYPE_338.equalsIgnoreCase(prop) && !CHIP_TYPE_358.equalsIgnoreCase(prop);
	}
	
	/**
	 * Other channels always get true. On the special channel a matching board passes; otherwise
	 * the key_wifi_display system setting must be 1, and 0 is assumed when it is unset.
	 */
	public static boolean isWifiDisplayEnabled(Context context) {
		if (!isSpecialChannel())
			return true;

		if ("cv6a638_base".equalsIgnoreCase(Build.BOARD))
			return true;

		int flag = Settings.System.getInt(context.getContentResolver(), "key_wifi_display", 0);
		return flag == 1;
	}

	private final static String PROP_DEVICE_NAME_INDEX = "PrefDeviceNameIndex";
}
