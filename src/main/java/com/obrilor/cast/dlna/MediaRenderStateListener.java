/*
 * Turns MediaRender playback callbacks into UPnP AVTransport state. Each callback updates
 * MediaInfo, PositionInfo and TransportInfo, and writes TransportState and CurrentTransportActions
 * into the shared LastChange. attachServices must run first, or state changes are dropped with a
 * warning. The stored values go out only when fireLastChange runs on the shared LooperThread.
 * While playing, a LastChangeFirer posts those requests every 500 ms; stop and reset fire once
 * directly and then end the firer.
 */
package com.obrilor.cast.dlna;

import android.os.Bundle;
import android.os.Message;

import com.obrilor.cast.render.MediaRender;
import com.obrilor.cast.util.CastLog;
import com.obrilor.cast.util.LooperThread;

import org.jupnp.model.ModelUtil;
import org.jupnp.model.types.UnsignedIntegerFourBytes;
import org.jupnp.support.avtransport.lastchange.AVTransportVariable;
import org.jupnp.support.lastchange.EventedValue;
import org.jupnp.support.lastchange.LastChange;
import org.jupnp.support.lastchange.LastChangeAwareServiceManager;
import org.jupnp.support.model.MediaInfo;
import org.jupnp.support.model.PositionInfo;
import org.jupnp.support.model.StorageMedium;
import org.jupnp.support.model.TransportAction;
import org.jupnp.support.model.TransportInfo;
import org.jupnp.support.model.TransportState;

/**
 * Listens for playback state changes in a MediaRender.
 *
 */
public class MediaRenderStateListener
        implements LooperThread.MessageHandler, MediaRender.Listener {
    private final MediaRender render;

    private LastChangeAwareServiceManager<AvTransportServiceImpl> avTransportServiceManager = null;
    private LastChangeAwareServiceManager<AudioRenderingControlService> renderingControlManager = null;
    private LastChangeFirer lastChangeFirer = null;
    /**
     * Gates updateTransportState, since lastChange is null until attachServices.
     */
    private boolean servicesAttached = false;

    // UPnP fields
    private UnsignedIntegerFourBytes instanceId = null;
    private TransportInfo transportInfo = null;
    private LastChange lastChange = null;
    private MediaInfo mediaInfo = null;
    private PositionInfo positionInfo = null;

    // URL and metadata of the current media, as received in onPlay
    private String currentUrl = null;
    private String currentMeta = null;

    /**
     * Shared singleton thread that runs fireLastChange, away from the firer's own thread.
     */
    private LooperThread messageThread;

    public MediaRenderStateListener(MediaRender render) {
        this.render = render;
        messageThread = LooperThread.getInstance();

        // set default values
        instanceId = new UnsignedIntegerFourBytes(0);
        mediaInfo = new MediaInfo();
        positionInfo = new PositionInfo();
        transportInfo = new TransportInfo();
    }

    public void attachServices(LastChangeAwareServiceManager<AvTransportServiceImpl> avTransportServiceManager,
                        LastChangeAwareServiceManager<AudioRenderingControlService> renderingControlManager,
                        LastChange lastChange) {
        this.avTransportServiceManager = avTransportServiceManager;
        this.renderingControlManager = renderingControlManager;
        this.lastChange = lastChange;
        this.servicesAttached = true;
    }


    /**
     * After this, transport changes are ignored and fireLastChange skips the null managers.
     */
    public void detachServices() {
        this.avTransportServiceManager = null;
        this.renderingControlManager = null;
        this.lastChange = null;
        this.servicesAttached = false;
    }

    //
    // Code that deals with UPnP state
    //
    public UnsignedIntegerFourBytes getInstanceId() {
        return instanceId;
    }

    public TransportInfo getTransportInfo() {
        return transportInfo;
    }

    /**
     * Gives null in any state the switch below leaves out, such as TRANSITIONING.
     */
    public TransportAction[] getCurrentTransportActions() {
        return getActionsForState(transportInfo.getCurrentTransportState());
    }

    public MediaInfo getMediaInfo() {
        return mediaInfo;
    }

    public PositionInfo getPositionInfo() {
        // Rebuilt on each call from the render's position in milliseconds. For example, 83500 /
        // 1000 gives 83 by integer division, which becomes "00:01:23" for both the relative and
        // the absolute time, on track 1.
        positionInfo =
                new PositionInfo(
                        1,
                        mediaInfo.getMediaDuration(),
                        mediaInfo.getCurrentURI(),
                        ModelUtil.toTimeString(render.getPosition() /1000),
                        ModelUtil.toTimeString(render.getPosition() /1000)
                );

        return positionInfo;
    }

    public int getVolumeLevel() {
        return render.getVolume();
    }
    /**
     * Only PLAYING, PAUSED_PLAYBACK and STOPPED get action lists; every other state yields null.
     */
    private static TransportAction[] getActionsForState(TransportState newState) {
        TransportAction[] result = null;


        switch (newState) {
            case PLAYING:
                result = new TransportAction[]{
                        TransportAction.Stop, TransportAction.Pause, TransportAction.Seek};
                break;
            case PAUSED_PLAYBACK:
                result = new TransportAction[]{
                        TransportAction.Stop, TransportAction.Pause, TransportAction.Seek,
                        TransportAction.Play};
                break;
            case STOPPED:
                result = new TransportAction[]{TransportAction.Play};
                break;
        }
        return result;
    }

    private void updateTransportState(TransportState newState) {
        if (!servicesAttached) {
            CastLog.warn("UPNPService", "Didn't attach to DLNA Services yet. Ignore changed transport state");
            return;
        }

        CastLog.debug("UPNPService", "Current state is: " + transportInfo.getCurrentTransportState() + ", changing to new state: " + newState);
        // The new TransportInfo and the LastChange values are only stored here and are not sent
        // until the next fireLastChange.
        transportInfo = new TransportInfo(newState);


        lastChange.setEventedValue(instanceId,
                new EventedValue[]{
                        new AVTransportVariable.TransportState(newState),
                        new AVTransportVariable.CurrentTransportActions(getActionsForState(newState)),
                }
        );
    }

    //
    // Code that deals with LastChange events
    //
    private enum TaskId {
        FireLastChange,
        StopFireLastChange
    }

    void requestFireLastChange() {
        Message msg = Message.obtain();
        // The ordinal is the message code, and handleMessage maps it back through TaskId.values().
        msg.what = TaskId.FireLastChange.ordinal();
        // Called from the firer's thread, this hands the actual fire over to the shared
        // messageThread.
        messageThread.sendMessage(msg, this);
    }

    @Override
    public void handleMessage(Message msg) {
        TaskId handleTask = TaskId.values()[msg.what];
        switch (handleTask) {
            case FireLastChange:
                fireLastChange();
                break;
            case StopFireLastChange:
                stopLastChangeFiring();
                break;
            default:
                break;
        }
    }

    /**
     * Each manager fires only if attached.
     */
    private void fireLastChange() {
        if (this.avTransportServiceManager != null) {
            this.avTransportServiceManager.fireLastChange();
        }

        if (this.renderingControlManager != null) {
            this.renderingControlManager.fireLastChange();
        }
    }

    /**
     * Does nothing when no firer is running; otherwise it sends stop then quit and drops the
     * reference.
     */
    private void stopLastChangeFiring() {
        if (lastChangeFirer != null) {
            lastChangeFirer.requestStop();
            lastChangeFirer.quitThread();
            lastChangeFirer = null;
        }
    }

    //
    // Notifications from the Media Player about state changes
    //
    @Override
    public void onPlay(int type, Bundle extras) {
        // extras must carry the media under the keys "URL" and "META".
        currentUrl = extras.getString("URL");
        currentMeta = extras.getString("META");

        // The duration is not known yet, so it starts as toTimeString(0), which is "00:00:00", on
        // one track over the network.
        mediaInfo = new MediaInfo(
                currentUrl,
                currentMeta,
                new UnsignedIntegerFourBytes(1),
                ModelUtil.toTimeString(0),
                StorageMedium.NETWORK
        );

        positionInfo = new PositionInfo(1, currentUrl, currentMeta);
        updateTransportState(TransportState.TRANSITIONING);
    }

    @Override
    public void onStarted() {
        // Now the render knows the duration. For example, 245000 ms / 1000 gives 245, which
        // becomes "00:04:05".
        mediaInfo = new MediaInfo(
                currentUrl,
                currentMeta,
                new UnsignedIntegerFourBytes(1),
                ModelUtil.toTimeString(render.getDuration()/1000),
                StorageMedium.NETWORK);
        updateTransportState(TransportState.PLAYING);
        // Ending any old firer first means a restart leaves exactly one firer looping.
        stopLastChangeFiring();
        lastChangeFirer = new LastChangeFirer(this);
        lastChangeFirer.scheduleFire();
    }

    @Override
    public void onStopped(String stopResult) {
        updateTransportState(TransportState.STOPPED);
        // The firer fires no more, so the pending STOPPED is fired here.
        fireLastChange();
        stopLastChangeFiring();
    }

    @Override
    public void onReset() {
        // A reset reports STOPPED the same way onStopped does, firing once before the firer is
        // ended.
        updateTransportState(TransportState.STOPPED);
        fireLastChange();
        stopLastChangeFiring();
    }

    @Override
    public void onComplete() {
    }

    @Override
    public void onError(int what, int extra) {
    }

    @Override
    public void onPaused() {
        // The firer is left running, so PAUSED_PLAYBACK goes out on its next 500 ms tick.
        updateTransportState(TransportState.PAUSED_PLAYBACK);
    }

    @Override
    public boolean isAirplay(){
        return false;
    }
}
