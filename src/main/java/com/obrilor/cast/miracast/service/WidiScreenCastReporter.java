/*
 * Tracks one cast session per connection and sends a statistics event when it ends.
 * onPeerConnecting arms a session, the first onPeerDisplaying starts its clock and marks it
 * successful, and onPeerDisconnected reports duration and status before resetting every field for
 * the next session. The channel value is read from the app's manifest metadata and shared by all
 * instances.
 */
package com.obrilor.cast.miracast.service;

import android.content.ContentValues;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;

import com.obrilor.cast.report.UMengUtils;
import com.obrilor.cast.report.statistics.StatsReporter;
import com.obrilor.cast.util.CastLog;

public class WidiScreenCastReporter implements CastListener {

	private enum CastStatus {
		Success,
		Failure,
	}

	private final Context context;
	private long startTime = 0;
	private long endTime = 0;
	private CastStatus status = CastStatus.Failure;
	private boolean peerConnecting = false;

	/**
	 * Cached across instances; 0 means not yet read, so a stored channel of 0 is read again on
	 * each construction.
	 */
	private static int channel = 0;

	WidiScreenCastReporter(Context context) {
		this.context = context;
		if (channel == 0) {
			channel = readChannel(context);
		}
	}

	private void reportEnd() {
		if (context == null) {
			return;
		}

		ContentValues value = new ContentValues();

		long time = 0;
		// Duration is computed only when both ends were stamped; start 1000 and end 61000 give
		// 60000 ms, while a session that never displayed reports 0.
		if (endTime > 0 && startTime > 0) {
			time = endTime - startTime;
		}

		value.put("opera_way", "3");
		value.put("opera_time", "" + time);
		value.put("opera_id", "2");
		value.put("protocal_id", "MIRACAST");
		// 1 when the active network is connected Wi-Fi, 2 for anything else, including no active
		// network.
		value.put("net_type", isWifiConnected(context)? 1:2);
		value.put("brand", Build.BRAND);
		value.put("board", Build.BOARD);
		value.put("wifi_display", 1);
		value.put("report", "end");
		value.put("channel", channel);
		value.put("status", "" + statusCode(this.status));
		if (this.status == CastStatus.Failure) {
			value.put("err", "miracast mirror failed");
		}

		CastLog.info("WidiScreenCastReporter", "report:" + value.toString());
		StatsReporter.report(context, "fun_ott", "cast_screen", value);
		UMengUtils.onCastEvent(context, UMengUtils.CastEvent.MiraCastEnd);
	}
	
	private boolean isWifiConnected(Context context) {
		ConnectivityManager mConnectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo mWiFiNetworkInfo = mConnectivityManager.getActiveNetworkInfo();
		if (mWiFiNetworkInfo != null) {
			if(mWiFiNetworkInfo.isConnected() && mWiFiNetworkInfo.getType() == ConnectivityManager.TYPE_WIFI) {
				return true;
			}
		}
		return false;
	}

	private static int readChannel(Context context) {
		PackageManager packageManager = context.getPackageManager();
		ApplicationInfo applicationInfo = null;
		try {
			applicationInfo = packageManager.getApplicationInfo(context.getPackageName(),PackageManager.GET_META_DATA);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
			// -1 marks a failed package lookup and stays cached because it is nonzero.
			return -1;
		}
		return applicationInfo.metaData.getInt("UMENG_CHANNEL");
	}

	private void reset() {
		endTime = 0;
		startTime = 0;
		status = CastStatus.Failure;
		peerConnecting = false;
	}
	
	private static int statusCode(CastStatus status) {
		switch (status) {
		case Success:
			return 1;
		case Failure:
			return 2;
		}
		// No enum value reaches this, but javac requires a return after a switch over an enum.
		return 2;
	}

	@Override
	public String getName() {
		return "WidiScreenCastReporter";
	}
	
	@Override
	public void onPeerConnecting() {
		CastLog.info("WidiScreenCastReporter", "onPeerConnecting");
		peerConnecting = true;
	}
	
	@Override
	public void onPeerConnected() {
		CastLog.info("WidiScreenCastReporter", "onPeerConnected");
	}

	@Override
	public void onPeerDisconnected() {
		CastLog.info("WidiScreenCastReporter", "onPeerDisconnected");
		// Only sessions that saw onPeerConnecting are reported; a disconnect without one just
		// resets.
		if (peerConnecting) {
			// endTime is stamped only when displaying started, so the duration stays 0 otherwise.
			if (startTime > 0) {
				endTime = System.currentTimeMillis();
			}
			reportEnd();
		}
		reset();
	}

	@Override
	public void onPeerDisplaying() {
		CastLog.info("WidiScreenCastReporter", "onPeerDisplaying");
		// Keeps the first display time when displaying is signalled more than once in a session.
		if (startTime == 0) {
			startTime = System.currentTimeMillis();
		}
		status = CastStatus.Success;
	}

	@Override
	public void onDisposed() {
		CastLog.info("WidiScreenCastReporter", "onDisposed");
	}

}
