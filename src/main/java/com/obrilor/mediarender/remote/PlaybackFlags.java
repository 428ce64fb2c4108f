package com.obrilor.mediarender.remote;

import com.obrilor.mediarender.player.playerbase.PlayerState;

/**
 * flags
 */
class PlaybackFlags extends PlayerState {

    /**
     * Looping starts enabled; every other flag starts false.
     */
    boolean prepared = false;
    boolean started = false;
    boolean looping = true;
    boolean muted = false;
    boolean released = false;
}
