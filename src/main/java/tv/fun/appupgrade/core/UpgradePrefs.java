/*
 * Keeps upgrade bookkeeping in a private SharedPreferences file: one record describing the current
 * download, plus the ignored version, the version marked for install and a new-version flag. init
 * must run with a Context before any other method, because every read and write uses the prefs
 * field. Later init calls do nothing. Every write uses commit, so it finishes synchronously before
 * the method returns.
 */
package tv.fun.appupgrade.core;

import android.content.Context;
import android.content.SharedPreferences;

import tv.fun.appupgrade.base.BaseUpgradeInfo;
import tv.fun.appupgrade.common.DownloadInfo;

public class UpgradePrefs {
    /**
     * Set only by the first init call; later contexts are ignored.
     */
    private SharedPreferences prefs;
    private static UpgradePrefs instance;

    private UpgradePrefs() {
    }

    public static UpgradePrefs getInstance() {
        if (null == instance) {
            synchronized (UpgradePrefs.class) {
                if (null == instance) {
                    instance = new UpgradePrefs();
                }
            }
        }
        return instance;
    }

    public void init(Context ctx) {
        if (null == prefs) {
            prefs = ctx.getSharedPreferences("orange_share", Context.MODE_PRIVATE);
        }
    }

    /**
     * Starts a new record: URL, version, size, MD5, name, force flag and path come from the
     * arguments, while position, modify time and state are reset to 0, so the earlier record's
     * progress is lost.
     */
    public void saveDownloadInfo(BaseUpgradeInfo info, String path) {
        prefs.edit().putString("download_url", info.downloadUrl())
                .putInt("download_vercode", info.versionCode())
                .putLong("download_totalsize", info.fileSize())
                .putLong("download_currpos", 0L)
                .putString("download_md5", info.fileMd5())
                .putInt("download_state", 0)
                .putString("download_filepath", path)
                .putLong("download_modifytime", 0L)
                .putString("download_vername", info.versionName())
                .putBoolean("download_force", info.isForceUpgrade())
                .commit();
    }

    public void saveDownloadState(int state) {
        prefs.edit().putInt("download_state", state).commit();
    }

    /**
     * Each call commits synchronously, so frequent position updates each wait for a disk write.
     */
    public void saveDownloadPosition(long pos) {
        prefs.edit().putLong("download_currpos", pos).commit();
    }

    public void saveModifyTime(long time) {
        prefs.edit().putLong("download_modifytime", time).commit();
    }

    /**
     * A missing key falls back to null, 0 or false, the same values clearDownloadInfo writes, so a
     * cleared record reads the same as one never saved; UpgradeManager treats state 0 as no
     * earlier download.
     */
    public DownloadInfo getDownloadInfo() {
        DownloadInfo info = new DownloadInfo();
        info.url = prefs.getString("download_url", null);
        info.vercode = prefs.getInt("download_vercode", 0);
        info.totalsize = prefs.getLong("download_totalsize", 0);
        info.currpos = prefs.getLong("download_currpos", 0);
        info.md5 = prefs.getString("download_md5", null);
        info.state = prefs.getInt("download_state", 0);
        info.filepath = prefs.getString("download_filepath", null);
        info.modifytime = prefs.getLong("download_modifytime", 0);
        info.vername = prefs.getString("download_vername", null);
        info.force = prefs.getBoolean("download_force", false);
        return info;
    }

    public void clearDownloadInfo() {
        // In SharedPreferences, putting a null string removes the key, so URL, MD5, path and
        // version name read back as their null defaults.
        prefs.edit().putString("download_url", null)
                .putInt("download_vercode", 0)
                .putLong("download_totalsize", 0L)
                .putLong("download_currpos", 0L)
                .putString("download_md5", null)
                .putInt("download_state", 0)
                .putString("download_filepath", null)
                .putLong("download_modifytime", 0L)
                .putString("download_vername", null)
                .putBoolean("download_force", false)
                .commit();
    }

    public void saveIgnoreVersion(int ver) {
        prefs.edit().putInt("ignore_version", ver).commit();
    }

    /**
     * Returns 0 when no version was ever ignored; UpgradeManager treats only values above 0 as an
     * ignored version.
     */
    public int getIgnoreVersion() {
        return prefs.getInt("ignore_version", 0);
    }

    public void saveMarkInstallVersion(int ver) {
        prefs.edit().putInt("mark_install_version", ver).commit();
    }

    /**
     * Writes 0, the same value getMarkInstallVersion returns when nothing was marked.
     */
    public void clearMarkInstallVersion() {
        prefs.edit().putInt("mark_install_version", 0).commit();
    }

    public int getMarkInstallVersion() {
        return prefs.getInt("mark_install_version", 0);
    }

    /**
     * Written with commit like every other value; no getter for it appears among these methods.
     */
    public void saveNewVersion(boolean newVersion) {
        prefs.edit().putBoolean("new_version", newVersion).commit();
    }
}
