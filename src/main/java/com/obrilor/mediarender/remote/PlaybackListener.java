package com.obrilor.mediarender.remote;

import android.os.Bundle;

/**
 * Playback controls driven from outside. The nested interface adds looping control.
 */
public interface PlaybackListener {

    void setAutoPlay(boolean autoPlay);

    void prepare(String url, Bundle options);

    void start5();

    void seekTo(int targetPosition);

    int getPosition();

    int getState();

    void stop();

    interface ExtendedPlaybackListener extends PlaybackListener {

        void setLooping(boolean looping);
    }
}
