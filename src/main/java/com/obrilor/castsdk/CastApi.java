/*
 * Obtains a MediaRender and makes it the shared back end for casting. The constructor wraps it in
 * a RemoteRenderBridge, passes that bridge to the render through an event, starts a
 * NetworkChangeObserver and attaches a RenderEventListener that forwards render events to the
 * client's listener. The start methods build their DLNA or AirPlay service around that same
 * mediaRender, and the stop methods tear it down again.
 */
package com.obrilor.castsdk;

import android.content.Context;

import com.obrilor.cast.airplay.AirPlayService;
import com.obrilor.cast.dlna.UPNPService;
import com.obrilor.cast.render.MediaRender;
import com.obrilor.cast.report.UMengUtils;
import com.obrilor.cast.util.CastLog;
import com.obrilor.castsdk.api.CastControl;
import com.obrilor.castsdk.api.CastEventListener;
import com.obrilor.castsdk.api.RenderControl;

public class CastApi implements CastControl {
    private final boolean enabled;
    private final NetworkChangeObserver networkObserver;
    private final Context context;
    private final MediaRender mediaRender;
    private final RenderControl renderControl;

    /**
     * Null means the service is stopped; a start call refuses to replace a non-null one, so there
     * is at most one DLNA and one AirPlay service per CastApi.
     */
    private UPNPService dlnaService = null;
    private AirPlayService airPlayService = null;
    private CastEventListener listener = null;

    public CastApi(Context context) {
        enabled = false;
        CastLog.debug("CastSDK", "create CastAPI obj. try direct render");
        UMengUtils.initAnalytics(context, "[castsdk]");
        this.context = context;
        this.mediaRender = MediaRender.create(0, context);
        this.renderControl = new RemoteRenderBridge(context, mediaRender);
        // The order is fixed: the bridge needs mediaRender, and this event carries the bridge to
        // the render.
        mediaRender.handleEvent(mediaRender.createEvent(1, renderControl));
        this.networkObserver = new NetworkChangeObserver(context, this);
        mediaRender.addListener(new RenderEventListener(this));
    }

    Context getContext() {
        return context;
    }

    @Override
    public void startDlna(String deviceName) {
        if (dlnaService != null) {
            CastLog.warn("CastSDK", "DLNA service already started");
            return;
        }
        dlnaService = new UPNPService(this.context, deviceName, true, mediaRender);
        CastLog.debug("CastSDK", "startDLNA");
    }

    @Override
    public void stopDlna() {
        if (dlnaService == null) {
            CastLog.warn("CastSDK", "DLNA service already stopped");
            return;
        }
        CastLog.debug("CastSDK", "stopDLNA");
        dlnaService.disconnect();
        // Clearing the field after disconnect lets a later startDlna build a fresh service instead
        // of being rejected as already started.
        dlnaService = null;
    }

    @Override
    public void startAirplay(String deviceName) {
        if (airPlayService != null) {
            CastLog.warn("CastSDK", "airplay service already started");
            return;
        }
        airPlayService = new AirPlayService(this.context, deviceName, mediaRender);
        CastLog.debug("CastSDK", "startAirplay");
    }

    @Override
    public void stopAirplay() {
        if (airPlayService == null) {
            CastLog.warn("CastSDK", "airplay service already stopped");
            return;
        }
        CastLog.debug("CastSDK", "stopAirplay");
        airPlayService.requestDisconnect();
        airPlayService = null;
    }

    @Override
    public void updateDeviceName(String deviceName) {
        if (dlnaService != null) {
            dlnaService.setDeviceName(deviceName);
        }

        if (airPlayService != null) {
            airPlayService.requestDeviceNameChange(deviceName);
        }
    }

    CastEventListener getListener() {
        return listener;
    }

    /**
     * Null is allowed. RenderEventListener re-reads the field on each callback it forwards, so a
     * change takes effect with the next event.
     */
    @Override
    public void setListener(CastEventListener listener) {
        this.listener = listener;
    }

    /**
     * Called by NetworkChangeObserver; does nothing while DLNA is stopped and leaves AirPlay
     * alone.
     */
    void refreshDlna() {
        if (dlnaService != null) {
            dlnaService.onNetworkChanged();
        }
    }
}
