/*
 * Receives an upgrade request's start and its final state, message and parsed info.
 */
package tv.fun.appupgrade.core;

import tv.fun.appupgrade.base.BaseUpgradeInfo;

public interface RequestCallback {
    void onStart();

    void onFinish(int state, String msg, BaseUpgradeInfo upgradeInfo);
}
