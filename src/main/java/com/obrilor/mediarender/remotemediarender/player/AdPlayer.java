package com.obrilor.mediarender.remotemediarender.player;

/** The view that shows an ad picture during video preparation (AdPlayerUI). */
public interface AdPlayer {

    void play(String imageuri);

    void stop();
}
