package com.obrilor.mediarender.remote;

import android.os.Bundle;

/**
 * Playback controls driven from outside. The nested interface adds an immediate exit.
 */
public interface PlaybackListener {

    void stop(boolean exitActivity);

    void prepare(String url, Bundle options);

    void play();

    void seekTo(int targetPosition);

    int getPosition();

    int getDuration();

    void pause();

    interface ExtendedPlaybackListener extends PlaybackListener {

        void exit(boolean exitActivity);
    }
}
