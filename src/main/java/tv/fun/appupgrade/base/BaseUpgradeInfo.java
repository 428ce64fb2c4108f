package tv.fun.appupgrade.base;

/**
 * 升级信息实体接口，需返回apk下载地址和md5
 */

public interface BaseUpgradeInfo {
    /**
     * 是否需要升级
     */
    boolean hasUpgrade();

    /**
     * 是否需要强制升级
     */
    boolean isForceUpgrade();

    /**
     * 渠道号
     */
    String channel();

    /**
     * 包名
     */
    String pkgName();

    /**
     * 版本号
     */
    int versionCode();

    /**
     * 版本名称
     */
    String versionName();

    /**
     * 更新信息
     */
    String upgradeMsg();

    /**
     * apk下载地址
     */
    String downloadUrl();

    /**
     * apk文件大小
     */
    long fileSize();

    /**
     * apk文件MD5
     */
    String fileMd5();

    /**
     * 发布时间
     */
    String publishTime();
}
