/*
 * Serves the UPnP transport actions of a single renderer instance and never reads the instanceId
 * argument, so every ID gets the same answer. Play, pause, stop, seek and URI changes take effect
 * only through MediaRender, and the state they cause is reported back only through
 * MediaRenderStateListener. Actions outside that set, such as next, previous, record and play
 * mode, are refused with OPTIONAL_ACTION instead of being ignored.
 */
package com.obrilor.cast.dlna;

import com.obrilor.cast.render.MediaRender;
import com.obrilor.cast.util.CastLog;

import org.jupnp.model.ModelUtil;
import org.jupnp.model.types.ErrorCode;
import org.jupnp.model.types.UnsignedIntegerFourBytes;
import org.jupnp.support.avtransport.AVTransportErrorCode;
import org.jupnp.support.avtransport.AVTransportException;
import org.jupnp.support.avtransport.AbstractAVTransportService;
import org.jupnp.support.lastchange.LastChange;
import org.jupnp.support.model.DeviceCapabilities;
import org.jupnp.support.model.MediaInfo;
import org.jupnp.support.model.PositionInfo;
import org.jupnp.support.model.StorageMedium;
import org.jupnp.support.model.TransportAction;
import org.jupnp.support.model.TransportInfo;
import org.jupnp.support.model.TransportSettings;

/**
 * AVTransport:1 of the renderer: commands go to the render, and the state comes from the state
 * listener, which follows the render's signals.
 */
public class AvTransportServiceImpl extends AbstractAVTransportService {
    private final MediaRender render;
    private final MediaRenderStateListener stateListener;

    /**
     * lastChange goes to the jupnp base class, which uses it for this service's LastChange
     * eventing.
     */
    public AvTransportServiceImpl(LastChange lastChange, MediaRender render, MediaRenderStateListener stateListener) {
        super(lastChange);
        this.render = render;
        this.stateListener = stateListener;
        CastLog.info("AVTransportService", "AvTransportServiceImpl constructed");
    }

    @Override
    public UnsignedIntegerFourBytes[] getCurrentInstanceIds() {
        // There is a single instance, and its ID comes from the state listener.
        return new UnsignedIntegerFourBytes[]{stateListener.getInstanceId()};
    }

    @Override
    public void setAVTransportURI(UnsignedIntegerFourBytes instanceId, String currentURI, String currentURIMetaData)
            throws AVTransportException {
        CastLog.info("AVTransportService", "setAVTransportURI:" + currentURI);
        // A null, empty or whitespace-only URI is rejected before the render is touched; for
        // example "  " trims to "" and gives INVALID_ARGS. The metadata may be null and is passed
        // on unchanged.
        if (currentURI == null || currentURI.trim().isEmpty()) {
            throw new AVTransportException(ErrorCode.INVALID_ARGS, "CurrentURI is empty");
        }
        render.setDataSource(currentURI, currentURIMetaData, false);
    }

    @Override
    public void setNextAVTransportURI(UnsignedIntegerFourBytes instanceId, String nextURI, String nextURIMetaData)
            throws AVTransportException {
        // Queueing a following track is not supported, so control points must send
        // setAVTransportURI for each item.
        throw new AVTransportException(ErrorCode.OPTIONAL_ACTION);
    }

    @Override
    public MediaInfo getMediaInfo(UnsignedIntegerFourBytes instanceId) {
        return stateListener.getMediaInfo();
    }

    @Override
    public TransportInfo getTransportInfo(UnsignedIntegerFourBytes instanceId) {
        return stateListener.getTransportInfo();
    }

    @Override
    public PositionInfo getPositionInfo(UnsignedIntegerFourBytes instanceId) {
        return stateListener.getPositionInfo();
    }

    @Override
    public DeviceCapabilities getDeviceCapabilities(UnsignedIntegerFourBytes instanceId) {
        // Only NETWORK is reported as a play medium; record and write media are left at the
        // library defaults.
        return new DeviceCapabilities(new StorageMedium[]{StorageMedium.NETWORK});
    }

    @Override
    public TransportSettings getTransportSettings(UnsignedIntegerFourBytes instanceId) {
        // Library default settings; they never change, because setPlayMode and
        // setRecordQualityMode both throw.
        return new TransportSettings();
    }

    @Override
    public void stop(UnsignedIntegerFourBytes instanceId) {
        render.stop();
    }

    @Override
    public void play(UnsignedIntegerFourBytes instanceId, String speed) {
        // The speed argument is not used, so playback always resumes at the render's normal rate.
        render.play();
    }

    @Override
    public void pause(UnsignedIntegerFourBytes instanceId) {
        render.pause();
    }

    @Override
    public void record(UnsignedIntegerFourBytes instanceId) throws AVTransportException {
        throw new AVTransportException(ErrorCode.OPTIONAL_ACTION);
    }

    /**
     * REL_TIME and ABS_TIME targets (H:MM:SS) are handed to the render in milliseconds.
     */
    @Override
    public void seek(UnsignedIntegerFourBytes instanceId, String unit, String target) throws AVTransportException {
        CastLog.info("AVTransportService", "seek:" + unit + ":" + target);
        // Units such as TRACK_NR are refused with SEEKMODE_NOT_SUPPORTED, and the error text
        // carries the rejected unit.
        if (!"REL_TIME".equals(unit) && !"ABS_TIME".equals(unit)) {
            throw new AVTransportException(AVTransportErrorCode.SEEKMODE_NOT_SUPPORTED, unit);
        }
        // fromTimeString yields whole seconds, so "0:01:30" becomes 90, then 90000 ms for seekTo.
        render.seekTo((int) (ModelUtil.fromTimeString(target) * 1000));
    }

    @Override
    public void next(UnsignedIntegerFourBytes instanceId) throws AVTransportException {
        throw new AVTransportException(ErrorCode.OPTIONAL_ACTION);
    }

    @Override
    public void previous(UnsignedIntegerFourBytes instanceId) throws AVTransportException {
        throw new AVTransportException(ErrorCode.OPTIONAL_ACTION);
    }

    @Override
    public void setPlayMode(UnsignedIntegerFourBytes instanceId, String newPlayMode) throws AVTransportException {
        throw new AVTransportException(ErrorCode.OPTIONAL_ACTION);
    }

    @Override
    public void setRecordQualityMode(UnsignedIntegerFourBytes instanceId, String newRecordQualityMode)
            throws AVTransportException {
        throw new AVTransportException(ErrorCode.OPTIONAL_ACTION);
    }

    @Override
    protected TransportAction[] getCurrentTransportActions(UnsignedIntegerFourBytes instanceId) {
        // Taken from the state listener, so the allowed actions follow the render's current state.
        return stateListener.getCurrentTransportActions();
    }
}
