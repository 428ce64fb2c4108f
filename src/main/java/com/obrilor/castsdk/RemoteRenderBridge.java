/*
 * Serves as the RenderControl that CastApi hands to its MediaRender. Each playback call and each
 * position or duration query is forwarded unchanged to a RenderAdapter that the bridge creates,
 * with the bridge registered as that adapter's RenderCallback.
 */
package com.obrilor.castsdk;

import android.content.Context;
import android.os.Bundle;

import com.obrilor.cast.render.MediaRender;
import com.obrilor.cast.render.MediaRenderAdapter;
import com.obrilor.mediarender.remote.RenderAdapter;

public class RemoteRenderBridge extends MediaRenderAdapter
        implements RenderAdapter.RenderCallback {
    private final RenderAdapter remoteController;

    RemoteRenderBridge(Context context, MediaRender mediaRender) {
        super(mediaRender);
        remoteController = new RenderAdapter(context, this);
    }

    @Override
    public int getPosition() {
        return remoteController.getPosition();
    }

    @Override
    public int getDuration() {
        return remoteController.getDuration();
    }

    /**
     * Maps the render's load request onto RenderAdapter.setUrl, passing the URL and the bundle
     * through as given.
     */
    @Override
    public void loadMedia(String url, Bundle mediaInfo) {
        remoteController.setUrl(url, mediaInfo);
    }

    @Override
    public void play() {
        remoteController.play();
    }

    @Override
    public void seekTo(int position) {
        remoteController.seekTo(position);
    }

    @Override
    public void pause() {
        remoteController.pause();
    }

    @Override
    public void stop() {
        remoteController.stop();
    }
}
