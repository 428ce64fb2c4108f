/*
 * Adapts a MediaPlayerWrapper to the Player interface by forwarding each playback and position
 * call unchanged to the wrapper. The Context argument is unused. Display view, subtitle data
 * source, buffered position and speed keep BasePlayer's no-op defaults, so they have no effect
 * here.
 */
package com.obrilor.mediarender.player.impl;

import android.content.Context;

import com.obrilor.mediarender.player.api.Player;
import com.obrilor.mediarender.player.exoplayer.BasePlayer;
import com.obrilor.mediarender.player.exoplayer.MediaPlayerWrapper;

import java.io.IOException;

public class DefaultPlayer extends BasePlayer {
    private MediaPlayerWrapper core;

    public DefaultPlayer(Context context) {
        core = new MediaPlayerWrapper();
    }

    @Override
    public void setDataSource(String path) throws IOException {
        core.setDataSource(path);
    }

    @Override
    public void prepare() {
        core.prepare();
    }

    @Override
    public void start() {
        core.start();
    }

    @Override
    public void stop() {
        core.stop();
    }

    @Override
    public void pause() {
        core.pause();
    }

    @Override
    public void reset() {
        core.reset();
    }

    @Override
    public void release() {
        core.release();
    }

    @Override
    public void seekTo(int milliseconds) {
        core.seekTo(milliseconds);
    }

    @Override
    public int getCurrentPosition() {
        return core.getCurrentPosition();
    }

    @Override
    public int getDuration() {
        return core.getDuration();
    }

    @Override
    public boolean isPlaying() {
        return core.isPlaying();
    }

    /**
     * The listener goes to the wrapper, not to BasePlayer's field, so that protected field stays
     * null in this class.
     */
    @Override
    public void setListener(Player.PlayerListener listener) {
        core.setListener(listener);
    }

    /**
     * Reports 0 whatever media is loaded, as getVideoHeight does.
     */
    @Override
    public int getVideoWidth() {
        return 0;
    }

    @Override
    public int getVideoHeight() {
        return 0;
    }
}
