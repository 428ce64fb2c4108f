/*
 * Body of the upgrade-info POST: MAC, current version, channel, package.
 */
package tv.fun.appupgrade.common;

public class RequestParams {
    public String mac;
    public int verCode;
    public String verName;  //当前版本名称
    public String channel;
    public String pkgName;
}
