/*
 * Mutable holder of a download's URL, file path, position, total size, state, timestamp, version,
 * force flag and MD5.
 */
package tv.fun.appupgrade.common;

/**
 * 断点下载信息
 */

public class DownloadInfo {
    public String url;
    public String filepath;
    public long currpos;
    public long totalsize;
    public int state;
    public long modifytime;
    public String vername;
    public int vercode;
    public boolean force;
    public String md5;
}
