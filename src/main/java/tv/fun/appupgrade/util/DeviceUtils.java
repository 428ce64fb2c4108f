/*
 * Static Android helpers for network availability, reading the eth0 MAC address from sysfs,
 * locating the cache directory, simple file operations, MD5 verification through Md5Util, and
 * reading the app's own version name and code. Most methods catch exceptions and return a neutral
 * value such as null, false, an empty string or 0 instead of throwing, so callers must check the
 * result.
 */
package tv.fun.appupgrade.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.text.TextUtils;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;

/**
 * 工具类
 */

public class DeviceUtils {
    /**
     * 获取网络状态
     */
    public static NetworkInfo getActiveNetworkInfo(Context ctx) {
        // Any failure, including a missing connectivity service, yields null, and
        // isNetworkAvailable treats null as offline.
        try {
            ConnectivityManager manager = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (manager != null) {
                return manager.getActiveNetworkInfo();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * 网络是否可用
     */
    public static boolean isNetworkAvailable(Context ctx) {
        NetworkInfo info = getActiveNetworkInfo(ctx);
        // Having no active network and having one that reports itself unavailable both count as
        // not available.
        return (info != null) && info.isAvailable();
    }

    /**
     * 读取eth0的MAC地址
     */
    public static String getMacAddress() {
        StringBuilder buf = new StringBuilder(12);
        BufferedReader reader = null;
        try {
            // Reads the whole sysfs file in chunks of up to 24 chars. If eth0 is absent or
            // unreadable, the error is logged and an empty string is returned.
            reader = new BufferedReader(new FileReader("/sys/class/net/eth0/address"));
            char[] cbuf = new char[24];
            int rc;
            while ((rc = reader.read(cbuf)) > 0) {
                buf.append(cbuf, 0, rc);
            }
        } catch (Exception e) {
            Log.e("Utils", "Couldn't read mac address", e);
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                }
            }
        }

        // trim removes surrounding whitespace, such as a trailing newline.
        return buf.toString().trim();
    }

    public static File getCacheDirectory(Context context) {
        File cacheDir = context.getCacheDir();
        // Falls back to the conventional /data/data/<package>/cache/ path, and this method does
        // not create that directory.
        if (cacheDir == null) {
            String cacheDirPath = "/data/data/" + context.getPackageName() + "/cache/";
            Log.w("Can't define system cache directory! '%s' will be used.", cacheDirPath);
            cacheDir = new File(cacheDirPath);
        }
        return cacheDir;
    }

    /**
     * 文件是否存在
     */
    public static boolean fileExists(String path) {
        try {
            // A null or empty path returns false without touching the file system.
            if (!TextUtils.isEmpty(path)) {
                return new File(path).exists();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * 文件重命名
     */
    public static boolean renameFile(String oldname, String newname) {
        try {
            if (!TextUtils.isEmpty(oldname)) {
                // Passes renameTo's result through, so false means the move did not happen; an
                // empty old name also gives false.
                return new File(oldname).renameTo(new File(newname));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * 删除文件
     */
    public static void deleteFile(String path) {
        if (TextUtils.isEmpty(path)) {
            Log.e("Utils", "deleteFile path null!");
            return ;
        }

        try {
            File f = new File(path);
            // The delete result is not checked, and a path that does not exist is accepted
            // silently.
            if (f.exists()) {
                f.delete();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 校验MD5
     */
    public static boolean checkMd5(String md5, String path) {
        Log.d("Utils", "checkMD5 md5=" + md5);
        // A null or empty expected MD5 skips verification and returns true, while a null or empty
        // path returns false.
        if (TextUtils.isEmpty(md5)) {
            Log.e("Utils", "checkMD5 server md5 invalid!!!");
            return true;
        }

        if (TextUtils.isEmpty(path)) {
            Log.e("Utils", "checkMD5 path invalid!!!");
            return false;
        }

        boolean ok = false;
        try {
            File file = new File(path);
            // A missing file or an IOException while hashing leaves ok false. The comparison
            // ignores case, so an uppercase server hash still matches the lowercase hex from
            // Md5Util.
            if (file.exists()) {
                String fileMd5 = Md5Util.getFileMd5(file);
                Log.d("Utils", "checkMD5 fileMd5=" + fileMd5);
                ok = md5.equalsIgnoreCase(fileMd5);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return ok;
    }

    /**
     * 获取应用程序版本名称信息
     *
     * @return 当前应用的版本名称
     */
    public static String getVersionName(Context ctx) {
        String version_name = "";
        try {
            PackageInfo packageInfo = ctx.getPackageManager().getPackageInfo(
                    ctx.getPackageName(), 0);
            if (packageInfo != null && !TextUtils.isEmpty(packageInfo.versionName)) {
                version_name = packageInfo.versionName;
            }
        } catch (Exception e) {
            e.printStackTrace();
            // A failed lookup returns the marker versionUnknown, while a found package with a
            // blank versionName returns an empty string.
            version_name = "versionUnknown";
        }
        return version_name;
    }

    /**
     * 获取应用程序版本号信息
     *
     * @return 当前应用的版本号
     */
    public static int getVersionCode(Context ctx) {
        int version_code = 0;
        try {
            PackageInfo packageInfo = ctx.getPackageManager().getPackageInfo(
                    ctx.getPackageName(), 0);
            // A non-positive version code and a failed lookup both leave the result at 0.
            if (packageInfo != null && packageInfo.versionCode > 0) {
                version_code = packageInfo.versionCode;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return version_code;
    }
}
