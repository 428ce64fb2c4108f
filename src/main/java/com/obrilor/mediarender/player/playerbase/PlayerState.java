package com.obrilor.mediarender.player.playerbase;

/**
 * Playback flags of the video screen. All start false.
 */
public class PlayerState {
    public boolean playerReady = false;
    public boolean playRequested = false;
    public boolean homeKeyPressed = false;
    public boolean seeking = false;
    public boolean switchingPlayer = false;
    public boolean decodeFailed = false;
    public boolean refreshProgress = false;
}
