/*
 * Watches connectivity broadcasts and calls CastApi.refreshDlna when a connection first appears or
 * moves to a different network. It registers itself with the context as soon as it is built. It
 * keeps the last connected NetworkInfo it acted on, and losing the connection clears it, so the
 * next connection triggers a refresh even on the same network as before.
 */
package com.obrilor.castsdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.obrilor.cast.util.CastLog;

public class NetworkChangeObserver extends BroadcastReceiver {
    private final Context context;
    private NetworkInfo lastNetworkInfo = null;
    private final CastApi castApi;

    NetworkChangeObserver(Context context, CastApi castApi) {
        this.context = context;
        this.castApi = castApi;
        IntentFilter filter = new IntentFilter();
        filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        this.context.registerReceiver(this, filter);
    }

    /**
     * getActiveNetworkInfo returns null when there is no active network, and onReceive treats that
     * like a disconnect.
     */
    private NetworkInfo getCurrentNetworkInfo() {
        ConnectivityManager cm = (ConnectivityManager) this.context.getSystemService(Context.CONNECTIVITY_SERVICE);
        return cm.getActiveNetworkInfo();
    }

    /**
     * Null on either side counts as different. Otherwise the type, the type name and the extra
     * info must all match; names and extras compare case-insensitively, with null read as empty.
     * For example, type names "WIFI" and "wifi" with extras null and "" compare equal.
     */
    private static boolean isSameNetwork(NetworkInfo networkInfo1, NetworkInfo networkInfo2) {
        if (networkInfo1 == null || networkInfo2 == null) {
            return false;
        }

        String network1Name = networkInfo1.getTypeName() != null ? networkInfo1.getTypeName() : "";
        String network2Name = networkInfo2.getTypeName() != null ? networkInfo2.getTypeName() : "";
        String network1ExtraInfo = networkInfo1.getExtraInfo() != null ? networkInfo1.getExtraInfo() : "";
        String network2ExtraInfo = networkInfo2.getExtraInfo() != null ? networkInfo2.getExtraInfo() : "";

        return (networkInfo1.getType() == networkInfo2.getType()
                && network1Name.equalsIgnoreCase(network2Name)
                && network1ExtraInfo.equalsIgnoreCase(network2ExtraInfo));
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (ConnectivityManager.CONNECTIVITY_ACTION.equals(intent.getAction())) {
            NetworkInfo networkInfo = getCurrentNetworkInfo();
            if ((null == networkInfo) || !networkInfo.isAvailable() || !networkInfo.isConnected()) {
                CastLog.info("CastSDK", "non network avaiable");
                lastNetworkInfo = null;
            } else {
                CastLog.info("CastSDK", "name:" + networkInfo.getTypeName()
                        + " type:" + networkInfo.getType()
                        + " extra info:" + networkInfo.getExtraInfo());

                // Stays true when nothing is recorded, so the first connection after start-up or
                // after a disconnect always triggers a refresh.
                boolean restartNeeded = true;
                if (lastNetworkInfo != null) {
                    if (!isSameNetwork(lastNetworkInfo, networkInfo)) {
                        CastLog.info("CastSDK", "detect network changed. So update");
                    } else {
                        CastLog.info("CastSDK", "Detect same network environment. Do nothing");
                        restartNeeded = false;
                    }
                }

                if (restartNeeded) {
                    CastLog.info("CastSDK", "restart router");
                    // The field changes only when a refresh happens; on the same network the older
                    // info is kept and stays the reference.
                    lastNetworkInfo = networkInfo;
                    castApi.refreshDlna();
                }
            }

        }
    }
}
