package tv.fun.appupgrade.common;

/**
 * 升级回调接口
 */

public interface IUpgradeCallback {
    public final static String TYPE_UPDATE_OK       = "22"; //升级
    public final static String TYPE_UPDATE_CANCEL   = "23"; //取消或暂不升级

    /**
     * 点击升级按钮统计回调
     * @param type 点击类型：升级或取消
     */
    public void reportSingleClick(String type);
}
