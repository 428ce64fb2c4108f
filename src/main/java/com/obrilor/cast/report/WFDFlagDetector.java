/*
 * Keeps one process-wide flag telling whether this device's Wi-Fi Direct display support is on,
 * and the flag is read into every cast record. The single instance registers itself for the
 * this-device-changed P2P broadcast and updates the flag from each one. Until the first broadcast
 * arrives the flag is false.
 */
package com.obrilor.cast.report;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.p2p.WifiP2pDevice;
import android.net.wifi.p2p.WifiP2pManager;

import com.obrilor.cast.util.CastLog;

public class WFDFlagDetector extends BroadcastReceiver {

    private static WFDFlagDetector instance = null;

    static WFDFlagDetector getInstance(Context context) {
        if (instance == null) {
            instance = new WFDFlagDetector(context);
        }
        return instance;
    }

    private boolean wfdEnabled = false;

    private WFDFlagDetector(Context context) {
        IntentFilter filter = new IntentFilter();
        filter.addAction(WifiP2pManager.WIFI_P2P_THIS_DEVICE_CHANGED_ACTION);
        context.registerReceiver(this, filter);
    }

    boolean isWfdEnabled() {
        return wfdEnabled;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();

        if (WifiP2pManager.WIFI_P2P_THIS_DEVICE_CHANGED_ACTION.equals(action)) {
            WifiP2pDevice device = intent.getParcelableExtra(WifiP2pManager.EXTRA_WIFI_P2P_DEVICE);
            CastLog.verbose("UPNPService", "update WifiP2pDevice:" + device.toString());
            String devstr = device.toString().toLowerCase();
            // The flag is read from the device's text form: the marker is searched in lower case
            // and the text after it decides, "false" giving false and anything else true, e.g.
            // "...wfd enabled: true" gives true.
            int wfdIndex = devstr.indexOf("wfdInfo: wfd enabled: ".toLowerCase());
            String wfdFlag = devstr.substring(wfdIndex+"wfdInfo: wfd enabled: ".length());
            if (wfdFlag.startsWith("false")) {
                this.wfdEnabled = false;
            }
            else {
                this.wfdEnabled = true;
            }
        }
    }
}
