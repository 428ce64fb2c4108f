/*
 * Exposes the renderer's volume and mute as UPnP RenderingControl actions that jupnp calls through
 * the annotations. Volume is read from the shared MediaRenderStateListener; mute is read from the
 * MediaRender, and both are written to the MediaRender. The listener also supplies the one
 * reported instance id, and Master is the only channel. The LastChange given to the constructor
 * goes to the superclass, which keeps the evented RenderingControl state.
 */
package com.obrilor.cast.dlna;

import com.obrilor.cast.render.MediaRender;
import com.obrilor.cast.util.CastLog;

import org.jupnp.binding.annotations.UpnpAction;
import org.jupnp.binding.annotations.UpnpInputArgument;
import org.jupnp.binding.annotations.UpnpOutputArgument;
import org.jupnp.model.types.UnsignedIntegerFourBytes;
import org.jupnp.model.types.UnsignedIntegerTwoBytes;
import org.jupnp.support.lastchange.LastChange;
import org.jupnp.support.model.Channel;
import org.jupnp.support.renderingcontrol.AbstractAudioRenderingControl;

public class AudioRenderingControlService extends AbstractAudioRenderingControl {
    private final MediaRender render;
    private final MediaRenderStateListener stateListener;

    public AudioRenderingControlService(LastChange lastChange, MediaRender render, MediaRenderStateListener stateListener) {
        super(lastChange);
        this.render = render;
        this.stateListener = stateListener;
        CastLog.info("RenderingControlService", "MediaAudioRenderingControlService constructed");
    }

    @Override
    public UnsignedIntegerFourBytes[] getCurrentInstanceIds() {
        CastLog.info("RenderingControlService", "getCurrentInstanceIds");
        // One instance is reported: whatever id the listener holds, which it sets to 0 when
        // constructed.
        return new UnsignedIntegerFourBytes[]{stateListener.getInstanceId()};
    }

    @Override
    protected Channel[] getCurrentChannels() {
        // Master is the only channel offered, so there is no per-channel volume to track.
        return new Channel[]{Channel.Master};
    }

    @UpnpAction(out =
    @UpnpOutputArgument(name = "CurrentVolume",
            stateVariable = "Volume"))
    public UnsignedIntegerTwoBytes getVolume(
            @UpnpInputArgument(name = "InstanceID")
            UnsignedIntegerFourBytes instanceId,
            @UpnpInputArgument(name = "Channel")
            String channelName) {
        // The device's media volume, scaled to 0-100.
        int volume = stateListener.getVolumeLevel();
        CastLog.info("RenderingControlService", "getVolume:" + volume);
        // The level read from the render must fit the unsigned 16-bit range of this wrapper.
        return new UnsignedIntegerTwoBytes(volume);
    }

    @UpnpAction
    public void setVolume(
            @UpnpInputArgument(name = "InstanceID")
            UnsignedIntegerFourBytes instanceId,
            @UpnpInputArgument(name = "Channel")
            String channelName,
            @UpnpInputArgument(name = "DesiredVolume", stateVariable = "Volume")
            UnsignedIntegerTwoBytes desiredVolume
    ) {
        // getValue yields a Long of at most 65535, so the intValue below cannot overflow.
        Long volume = desiredVolume.getValue();
        CastLog.info("RenderingControlService", "setVolume:" + channelName + ":" + volume);
        // The instance id and channel name are ignored, so every request changes the single
        // render's volume.
        render.setVolume(volume.intValue());
    }

    @UpnpAction(out = @UpnpOutputArgument(name = "CurrentMute", stateVariable = "Mute"))
    public boolean getMute(
            @UpnpInputArgument(name = "InstanceID")
            UnsignedIntegerFourBytes instanceId,
            @UpnpInputArgument(name = "Channel")
            String channelName) {
        // The device's media mute.
        return render.isMute();
    }

    @UpnpAction
    public void setMute(
            @UpnpInputArgument(name = "InstanceID") UnsignedIntegerFourBytes instanceId,
            @UpnpInputArgument(name = "Channel") String channelName,
            @UpnpInputArgument(name = "DesiredMute", stateVariable = "Mute") boolean desiredMute) {
        // As with volume, instance and channel are ignored and the flag goes straight to the
        // render.
        render.setMute(desiredMute);
    }
}
