package com.obrilor.mediarender.remote;

import android.os.Bundle;

/**
 * The remote render's control names for {@link PlaybackListener}'s commands (as RenderAdapter maps
 * them): setUrl prepares, play starts, pause stops, stop ends the session, getDuration reads
 * getState.
 */
public interface RemoteRenderControl extends PlaybackListener {

    void setListener(RenderListener listener);

    default void setUrl(String url, Bundle meta) {
        prepare(url, meta);
    }

    default void setDataSource(String url, Bundle meta) {
        prepare(url, meta);
    }

    default void play() {
        start5();
    }

    default void pause() {
        stop();
    }

    default void stop(boolean autoPlay) {
        setAutoPlay(autoPlay);
    }

    default int getDuration() {
        return getState();
    }
}
