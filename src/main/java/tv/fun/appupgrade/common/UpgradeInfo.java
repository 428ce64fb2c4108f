/*
 * Maps the server's upgrade reply, a retCode, a retMsg and a nested Result, onto the
 * BaseUpgradeInfo accessors. Every accessor reads from result and returns null or 0 when result is
 * absent, so a reply without a payload never causes a NullPointerException here.
 */
package tv.fun.appupgrade.common;

import tv.fun.appupgrade.base.BaseUpgradeInfo;

/**
 * 升级信息实体
 */

public class UpgradeInfo implements BaseUpgradeInfo {
    public int retCode;
    public String retMsg;
    public Result result;

    @Override
    public boolean hasUpgrade() {
        // An upgrade is reported only when retCode is 200 and result is present; for example,
        // retCode 200 with a null result gives false.
        return retCode == 200 && result != null;
    }

    @Override
    public boolean isForceUpgrade() {
        // Only the exact value 1 means forced; 0, 2 or any other value reads as optional.
        return result != null && result.isForcedUpdate == 1;
    }

    @Override
    public String channel() {
        return result != null ? result.channel : null;
    }

    @Override
    public String pkgName() {
        return result != null ? result.pkgName : null;
    }

    @Override
    public int versionCode() {
        return result != null ? result.verCode : 0;
    }

    @Override
    public String versionName() {
        return result != null ? result.verName : null;
    }

    @Override
    public String upgradeMsg() {
        return result != null ? result.updateLog : null;
    }

    @Override
    public String downloadUrl() {
        return result != null ? result.apkUrl : null;
    }

    @Override
    public long fileSize() {
        return result != null ? result.pkgSize : 0;
    }


    @Override
    public String fileMd5() {
        return result != null ? result.md5 : null;
    }

    @Override
    public String publishTime() {
        return result != null ? result.pubTime : null;
    }

    public static class Result {
        public String pkgName;
        public String channel;
        public int verCode;
        public String verName;
        public String updateLog;
        public String apkUrl;
        public int type;
        public String name;
        public long pkgSize;
        public String pubTime;
        public String md5;
        public int isForcedUpdate;
    }
}
