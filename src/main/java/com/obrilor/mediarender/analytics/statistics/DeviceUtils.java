/*
 * Static helpers behind the statistics upload. reportStatistics reads every stored row and hands
 * each to uploadRecord, which builds an HTTP GET from the row, the SDK level and the device MAC.
 * It deletes the row only on a 200 reply. getMacAddress tries the sysfs address files before
 * WifiManager, and appendParam builds the shared "key=value&" format that StatisticCollector
 * stores. Network and version helpers serve the collector's decision to upload.
 */
package com.obrilor.mediarender.analytics.statistics;

import android.content.Context;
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
import android.util.Log;

import java.io.FileInputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;

public final class DeviceUtils {

    /**
     * Returns the first non-empty value, from eth0 then wlan0 in sysfs, then the Wi-Fi connection
     * info; it returns an empty string when there is no connection info.
     */
    public static String getMacAddress(Context _context) {
        String _mac = readMacFromSysfs("eth0");
        if (!TextUtils.isEmpty(_mac)) {
            return _mac;
        }
        _mac = readMacFromSysfs("wlan0");
        if (!TextUtils.isEmpty(_mac)) {
            return _mac;
        }
        final WifiManager wManager = (WifiManager) _context.getSystemService(Context.WIFI_SERVICE);
        final WifiInfo wInfo = wManager.getConnectionInfo();
        if (wInfo != null) {
            _mac = wInfo.getMacAddress();
        } else {
            _mac = "";
        }
        return _mac;
    }

    /**
     * Closes only when SDK_INT is at least KITKAT; on older levels, or for null, it does nothing.
     * Any exception from close is swallowed.
     */
    public static void closeQuietly(AutoCloseable closeable) {
        try {
            if (closeable == null) {
                return;
            }

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                closeable.close();
            }
        } catch (Exception e) {
            ;
        }

    }

    public static void disconnectQuietly(HttpURLConnection connection) {
        if (connection != null) {
            connection.disconnect();
        }

    }

    /**
     * Always ends with '&'. For example, key "a" and value 3 append "a=3&", and a null value
     * appends "a=&".
     */
    static void appendParam(StringBuilder builder, String key, Object value) {
        builder.append(key).append('=').append(value == null ? "" : value).append('&');
    }

    /**
     * The MAC is looked up once, and only when at least one row exists. Rows that fail to upload
     * stay in the table for a later call.
     */
    public static void reportStatistics(Context context, SQLiteDatabase database) {
        Cursor cursor = database.rawQuery("SELECT * FROM statistics", null);
        if (cursor.getCount() > 0) {
            String _mac = getMacAddress(context);
            while(cursor.moveToNext()) {
                uploadRecord(database, cursor, _mac);
            }
        }
        cursor.close();
    }

    /**
     * Returns an empty string on any failure, including a missing file.
     */
    private static String readMacFromSysfs(String _ethName) {
        FileInputStream fis = null;
        String result = "";
        byte[] buffer = new byte[24];
        int len = 0;
        try {
            fis = new FileInputStream("/sys/class/net/" + _ethName + "/address");
            // Reads at most 24 bytes. An empty file gives -1, so the index below throws and the
            // catch leaves result empty.
            len = fis.read(buffer, 0, buffer.length);
            // drop the trailing newline
            if (buffer[len-1] == '\n') {
                // For example, 17 address characters plus a newline read as len 18 and are cut to
                // 17.
                --len;
            }
            result = new String(buffer, 0, len);
        } catch (Exception e) {
            ;
        } finally {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                closeQuietly(fis);
            }
        }
        return result;
    }

    private static void uploadRecord(SQLiteDatabase database, Cursor cursor, String mac) {
        HttpURLConnection connection = null;

        try {
            // Column order follows the statistics table: 0 _date, 1 service, 2 func, 3 _data,
            // giving the path "/service/func".
            StringBuilder path = (new StringBuilder(32)).append('/');
            path.append(cursor.getString(1)).append('/').append(cursor.getString(2));

            // Stored _data already ends in '&', so the appended fields join cleanly. For example,
            // "a=1&" with date 1000, SDK 28 and MAC m becomes "a=1&ctime=1000&rom_ver=28&mac=m".
            StringBuilder query = new StringBuilder(cursor.getString(3));
            long date = cursor.getLong(0);
            appendParam(query, "ctime", date);
            appendParam(query, "rom_ver", Build.VERSION.SDK_INT);
            query.append("mac=").append(mac);
            // The multi-argument URI constructor quotes illegal characters, and toASCIIString also
            // encodes non-ASCII ones.
            final URI uri = new URI("http", "stat.example", path.toString(), query.toString(), null);
            final URL url = new URL(uri.toASCIIString());
            connection = (HttpURLConnection) url.openConnection();
            connection.setInstanceFollowRedirects(false);
            connection.setReadTimeout(60000);
            connection.setConnectTimeout(60000);
            connection.connect();

            int code = connection.getResponseCode();
            Log.d("StatisticService", "report statistic status code = "+code);

            // the record is removed only once the server accepted it
            if(code == HttpURLConnection.HTTP_OK) {
                // _date is the primary key, so this removes just the uploaded row.
                database.delete("statistics", "_date = " + date, null);
            }
        } catch (Exception exception) {
            Log.e("StatisticService", "report statistics error", exception);
        } finally {
            disconnectQuietly(connection);
        }

    }

    public static boolean isNetworkAvailable(Context _context) {
        final ConnectivityManager connectivityMgr = (ConnectivityManager) _context.getSystemService(Context.CONNECTIVITY_SERVICE);
        final NetworkInfo activeNetwork = connectivityMgr.getActiveNetworkInfo();
        // False when there is no active network, or when the active one is not connected.
        return activeNetwork != null && activeNetwork.isConnected();
    }

    public static String getAppVersion(Context _context) {
        final PackageManager packageManager = _context.getPackageManager();
        PackageInfo packageInfo;
        String version = null;
        try {
            packageInfo = packageManager.getPackageInfo(_context.getPackageName(), 0);

            version = packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        // Null when the package lookup fails.
        return version;
    }
}
