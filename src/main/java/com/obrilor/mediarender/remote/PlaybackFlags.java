package com.obrilor.mediarender.remote;

import com.obrilor.mediarender.player.playerbase.PlayerState;

/**
 * flags
 */
class PlaybackFlags extends PlayerState {

    /**
     * needsInit starts true; every other flag starts false.
     */
    boolean seekInFlight = false;
    boolean started = false;
    boolean needsInit = true;
    boolean errorShown = false;
    boolean viewDestroyed = false;
}
