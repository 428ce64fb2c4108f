/*
 * Playback commands and queries for a render; in CastApi, a RemoteRenderBridge is the instance
 * behind this type.
 */
package com.obrilor.castsdk.api;

import android.os.Bundle;

public interface RenderControl {
    void loadMedia(String urlOrPath, Bundle mediaInfo);

    void seekTo(int seekTime);

    int getPosition();

    int getDuration();

    void play();

    void pause();

    void stop();
}
