/*
 * Gathers device and app facts for statistics reports and sends the rows stored in the statistics
 * table. uploadStatistics reads every row on a background thread under the class lock and hands
 * each one to reportRecord. reportRecord builds an HTTP GET from the row's columns plus the MAC
 * address and SDK level, and deletes the row only on a 200 reply. Rows left behind are tried again
 * on the next upload.
 */
package com.obrilor.cast.report.statistics;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.text.TextUtils;

import com.obrilor.cast.util.CastLog;

import java.io.FileInputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;

public final class StatsHelper {

	/**
	 * Tries eth0 first, then wlan0, then the connection info from the Wi-Fi service; it returns an
	 * empty string only when both files give nothing and the service has no connection info.
	 */
	public static String getMacAddress(Context context) {
		String macAddr = readMacAddress("eth0");

		if (!TextUtils.isEmpty(macAddr)) {
			return macAddr;
		}

		macAddr = readMacAddress("wlan0");
		if (!TextUtils.isEmpty(macAddr)) {
			return macAddr;
		}

		WifiManager wifiManager = (WifiManager)context.getSystemService(Context.WIFI_SERVICE);
		WifiInfo info = wifiManager.getConnectionInfo();

		if (info != null) {
			return info.getMacAddress();
		}

		return "";
	}
	
	public static boolean isNetworkConnected(Context context) {   
        ConnectivityManager cm = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);   
          
        NetworkInfo info = cm.getActiveNetworkInfo();  
          
        return info != null && info.isConnected();   
    }
	
	public static String getAppVersion(Context context) {
		PackageManager pm = context.getPackageManager();

		PackageInfo pInfo;
		try {
			pInfo = pm.getPackageInfo(context.getPackageName(), 0);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
			return null;
		}

		return pInfo.versionName;
	}

	/**
	 * Closes only on KitKat and later and swallows any exception from close, so callers can use it
	 * inside finally blocks.
	 */
	public static void closeQuietly(AutoCloseable c) {
		try {
			if (c != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
				c.close();
		}
		catch (Exception e) {
		}
	}

	public static void disconnectQuietly(HttpURLConnection c) {
		if (c != null)
			c.disconnect();
	}

	/**
	 * Writes key=value& and writes a null value as empty, so ("a", null) gives a=& and every pair,
	 * the last one included, ends with an ampersand.
	 */
	static void appendParam(StringBuilder sb, String key, Object value) {
		sb.append(key).append('=');
		sb.append(value != null ? value : "").append('&');
	}

	/**
	 * Runs on a new thread and reports each stored row in its own request. The MAC address is read
	 * only when the table has rows. One upload runs at a time, so a row goes out once.
	 */
	public static void uploadStatistics(final Context context, final SQLiteDatabase db) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				synchronized (StatsHelper.class) {
					Cursor cursor = db.rawQuery("SELECT * FROM statistics", null);
					if (cursor.getCount() > 0) {
						final String macAddr = StatsHelper.getMacAddress(context);
						while (cursor.moveToNext()) {
							reportRecord(db, cursor, macAddr);
						}
					}
					cursor.close();
				}
			}
		}).start();
	}

	/**
	 * Reads columns by position in the table's creation order: 0 is _date, 1 service, 2 func, 3
	 * the stored query string. For the row 5, s, f, a=1& the request path is /s/f and the query is
	 * a=1&ctime=5&rom_ver=<SDK level>&mac=<mac>.
	 */
	private static void reportRecord(SQLiteDatabase db, Cursor c, String macAddr) {
		HttpURLConnection conn = null;
		try {
			StringBuilder uriPath = new StringBuilder(32);
			uriPath.append('/');
			uriPath.append(c.getString(1)).append('/');
			uriPath.append(c.getString(2));
			StringBuilder query = new StringBuilder(c.getString(3));
			long time = c.getLong(0);
			appendParam(query, "ctime", time);
			appendParam(query, "rom_ver", Build.VERSION.SDK_INT);
			query.append("mac=").append(macAddr);

			// The multi-argument URI constructor quotes characters not allowed in the path and
			// query, and toASCIIString encodes anything non-ASCII before the URL is opened.
			URI uri = new URI("http", "metrics.example", uriPath.toString(), query.toString(), null);
			URL url = new URL(uri.toASCIIString());
			conn = (HttpURLConnection) url.openConnection();
			conn.setInstanceFollowRedirects(false);
			conn.setReadTimeout(60 * 1000);
			conn.setConnectTimeout(60 * 1000);
			conn.connect();

			int statusCode = conn.getResponseCode();
			CastLog.debug("StatisticService", "report statistic status code = " + statusCode);

			if (statusCode == HttpURLConnection.HTTP_OK) {
				// The row is deleted by its _date key; any other status or an exception leaves it
				// in place for the next upload.
				db.delete("statistics", "_date = " + time, null);
			}
		} catch (Exception e) {
			CastLog.errorWithException("StatisticService", "report statistics error", e);
		} finally {
			StatsHelper.disconnectQuietly(conn);
		}
	}

	/**
	 * Reads up to 24 bytes from the interface's sysfs address file and drops one trailing newline.
	 * A missing file, an empty read (len of -1) or any other error yields an empty string.
	 */
	private static String readMacAddress(String net_if) {
		FileInputStream in = null;
		try {
			in = new FileInputStream("/sys/class/net/" + net_if + "/address");
			byte[] buf = new byte[24];
			int len = in.read(buf, 0, buf.length);

			// drop the trailing newline
			if (buf[len - 1] == '\n')
				len--;

			return new String(buf, 0, len);
		} catch (Exception e) {
			return "";
		} finally {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
				StatsHelper.closeQuietly(in);
			}
		}
	}

	public static int getChannel(Context context) {
		PackageManager packageManager = context.getPackageManager();

		ApplicationInfo applicationInfo = null;
		try {
			applicationInfo = packageManager.getApplicationInfo(
					context.getPackageName(), PackageManager.GET_META_DATA);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
			return -1;
		}

		// Bundle.getInt returns 0 when the UMENG_CHANNEL key is absent; -1 means the package
		// lookup failed.
		return applicationInfo.metaData.getInt("UMENG_CHANNEL");
	}
}
