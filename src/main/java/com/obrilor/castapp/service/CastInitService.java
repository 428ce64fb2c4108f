/*
 * Runs as a foreground service that keeps two cast receivers running. Each start command calls
 * startCast, which does nothing unless the wifi display setting is on; otherwise it starts both
 * receivers under the current device name through startDlna and startAirplay and reports a start
 * event. On special channels, onCreate registers two system-setting observers and onDestroy
 * removes them under the same check. A device name change pushes the new name to the cast control,
 * and a wifi display change starts or stops both receivers.
 */
package com.obrilor.castapp.service;

import android.app.Notification;
import android.app.Service;
import android.content.ContentValues;
import android.content.Intent;
import android.database.ContentObserver;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;

import com.obrilor.cast.report.statistics.StatsReporter;
import com.obrilor.cast.util.CastLog;
import com.obrilor.cast.report.UMengUtils;
import com.obrilor.castapp.CastApp;
import com.obrilor.castapp.AppHelper;

public class CastInitService extends Service {

	private ContentObserver deviceNameObserver = new ContentObserver(
			new Handler()) {
		@Override
		public void onChange(boolean selfChange) {
			String name = AppHelper.getDeviceName();
			CastLog.debug("DeviceNameObserver onChange deviceName = "
					+ name);
			CastApp.getInstance().getCastControl().updateDeviceName(name);
		}
	};

	private ContentObserver wifiDisplayObserver = new ContentObserver(
			new Handler()) {
		@Override
		public void onChange(boolean selfChange) {
			boolean isCastEnabled = AppHelper.isWifiDisplayEnabled(CastInitService.this);
			CastLog.debug("WifiDisplayObserver isCastEnabled = "
					+ isCastEnabled);
			// The setting is read again rather than relying on selfChange, so turning it off stops
			// both receivers and turning it on passes through startCast's own check a second time.
			if (isCastEnabled) {
				startCast();
			} else {
				stopCast();
			}
		}
	};

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		startForeground(1000, new Notification());
		// Each start command starts casting again when it is enabled; running services stay.
		startCast();
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		registerDeviceNameObserver();
		registerWifiDisplayObserver();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		unregisterDeviceNameObserver();
		unregisterWifiDisplayObserver();
	}

	@Override
	public IBinder onBind(Intent arg0) {
		return null;
	}

	private void startCast() {
		// This guard covers both the start command and the observer path; when the setting is off,
		// nothing is started and no event is reported.
		if (!AppHelper.isWifiDisplayEnabled(this)) {
			CastLog.debug("AppSettings.isCastEnabled false");
			return;
		}

		String deviceName = AppHelper.getDeviceName();
		CastLog.debug("startCast deviceName = " + deviceName);
		// Starting a service builds it; stopCast disconnects and drops both.
		CastApp.getInstance().getCastControl().startDlna(deviceName);
		CastApp.getInstance().getCastControl().startAirplay(deviceName);
		reportCastEvent(1);
	}

	private void stopCast() {
		CastLog.debug("stopCast");
		CastApp.getInstance().getCastControl().stopDlna();
		CastApp.getInstance().getCastControl().stopAirplay();
		reportCastEvent(2);
	}

	private void registerWifiDisplayObserver() {
		// Each register and unregister helper tests isSpecialChannel, so an observer is removed
		// only when the same check let it be registered, provided the result does not change
		// between onCreate and onDestroy.
		if (AppHelper.isSpecialChannel()) {
			CastLog.debug("registerWifiDisplay");
			// Passing false for notifyForDescendants means only changes to this exact settings URI
			// trigger the observer.
			getContentResolver().registerContentObserver(
					Settings.System.getUriFor("key_wifi_display"), false,
					wifiDisplayObserver);
		}
	}

	private void unregisterWifiDisplayObserver() {
		if (AppHelper.isSpecialChannel()){
			CastLog.debug("unRegisterWifiDisplay");
			getContentResolver().unregisterContentObserver(wifiDisplayObserver);
		}
	}
	private void registerDeviceNameObserver() {
		if (AppHelper.isSpecialChannel()){
			CastLog.debug("registerDeviceNameObserver");
			getContentResolver().registerContentObserver(
					Settings.System.getUriFor("device_name"), false,
					deviceNameObserver);
		}
	}

	private void unregisterDeviceNameObserver() {
		if (AppHelper.isSpecialChannel()){
			CastLog.debug("unRegisterDeviceNameObserver");
			getContentResolver().unregisterContentObserver(deviceNameObserver);
		}
	}

	/**
	 * 
	 * @param type
	 *            : 1 开启;2 关闭
	 */
	private void reportCastEvent(int type) {
		// Sends click_type 1 or 2 with a fixed status of "1" to the stats reporter, then records
		// the matching start or stop event; any type other than 1 counts as a stop.
		ContentValues value = new ContentValues();
		value.put("click_type", type);
		value.put("status", "1");

		CastLog.info("service report:" + value.toString());
		StatsReporter.report(this, "fun_ott", "castscreen_click", value);

		if (type == 1) {
			UMengUtils.onCastEvent(this, UMengUtils.CastEvent.StartService);
		} else {
			UMengUtils.onCastEvent(this, UMengUtils.CastEvent.StopService);
		}

	}

}
