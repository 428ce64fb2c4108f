/*
 * Process-wide singleton that owns the WidiService for wireless display and tracks session status.
 * init creates the service once, subscribes itself, starts display and begins peer discovery;
 * deinit and destroy dispose any live display and release the service. Most operations return
 * early when the chip check made at construction says display is unsupported. Its own callbacks
 * update status, and on connecting it launches MiracastActivity in a new task.
 */
package com.obrilor.castapp.ui.activity;

import android.content.Context;
import android.content.Intent;

import com.obrilor.cast.miracast.service.CastListener;
import com.obrilor.cast.miracast.service.WidiService;
import com.obrilor.cast.util.CastLog;
import com.obrilor.castapp.AppHelper;

public class MiracastHandler implements CastListener {
    /**
     * Created lazily by getInstance; destroy clears it, so the next call builds a new instance and
     * reads chip support again.
     */
    private static MiracastHandler instance = null;
    /**
     * Stored by init and used by onPeerConnecting to start MiracastActivity.
     */
    private Context context = null;
    private WidiService widiService = null;
    private boolean supported = false;

    /**
     * 1 = idle, 2 = connecting, 3 = connected, 4 = disconnected
     */
    public int status = 1;

    private MiracastHandler() {
        supported = AppHelper.isChipTypeSupported();
        CastLog.debug("MiracastHandler", "isSupportWifiDisplay = " + supported);
    }

    public static MiracastHandler getInstance() {
        if (instance == null) {
            instance = new MiracastHandler();
        }
        return instance;
    }

    /**
     * Writes the system wireless display switch through WifiDisplaySettings; the boolean here is
     * the on/off value, not the status field.
     */
    public void setWifiDisplayEnabled(final Context context, boolean status) {
        if (!supported) {
            return;
        }

        WifiDisplaySettings.setWifiDisplay(context, status);
    }

    public void init(final Context context) {
        if (!supported) {
            return;
        }
        this.context = context;

        // Guarded so repeated init calls keep the first service and do not subscribe this listener
        // twice.
        if (widiService == null) {
            CastLog.info("MiracastHandler", "init widi component");
            widiService = WidiService.create(context);
            widiService.addListener(this);
            widiService.startDisplay();
            widiService.discoverPeers();
        }
    }

    public void setDeviceName(String name) {
        if (!supported) {
            return;
        }

        if (widiService != null) {
            widiService.setDeviceName(name);
        }
    }

    public void deinit() {
        if (!supported) {
            return;
        }

        if (widiService != null) {
            CastLog.info("MiracastHandler", "deinit widi component");
            // A session that is still displaying is disposed before release, so teardown also ends
            // the mirror.
            if (widiService.isDisplaying()) {
                CastLog.info("MiracastHandler", "dispose");
                widiService.dispose();
            }

            widiService.release();
            widiService = null;
        }
    }

    /**
     * Returns true only when a displaying session was actually disposed. It returns false when
     * unsupported, not initialised or not displaying.
     */
    public boolean stopDisplay() {
        if (!supported) {
            return false;
        }

        if (widiService != null) {
            if (widiService.isDisplaying()) {
                CastLog.info("MiracastHandler", "dispose");
                widiService.dispose();
                return true;
            }
        }
        return false;
    }

    /**
     * Forwards straight to the service created by init, with no support or null check, so callers
     * need init to have run.
     */
    public void addListener(CastListener l) {
        widiService.addListener(l);
    }

    public void removeListener(CastListener l) {
        widiService.removeListener(l);
    }

    public boolean isDisplaying() {
        if (!supported) {
            return false;
        }

        if (widiService != null) {
            if (widiService.isDisplaying()) {
                CastLog.info("MiracastHandler", "isDisplaying");
                return true;
            }
        }
        return false;
    }

    public void destroy() {
        deinit();
        instance = null;
    }

    @Override
    public void onPeerConnecting() {
        CastLog.info("MiracastHandler", "connecting");
        status = 2;
        // NEW_TASK lets the launch work from the context stored by init even when it is not an
        // activity; this is what brings up the mirroring screen.
        Intent intent = new Intent(context, MiracastActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    @Override
    public void onPeerConnected() {
        CastLog.info("MiracastHandler", "connected");
        status = 3;
    }

    @Override
    public void onPeerDisconnected() {
        CastLog.info("MiracastHandler", "disconnected");
        status = 4;
    }

    @Override
    public void onDisposed() {

    }

    @Override
    public void onPeerDisplaying() {

    }

    @Override
    public String getName() {
        return "AppMiracastHandler";
    }
}
