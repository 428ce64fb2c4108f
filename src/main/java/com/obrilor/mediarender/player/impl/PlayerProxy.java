/*
 * Implements Player by forwarding every call, arguments and return values unchanged, to one engine
 * that PlayerFactory builds from the constructor flags. The proxy keeps no state of its own, so
 * call-order rules and error behaviour are those of that engine.
 */
package com.obrilor.mediarender.player.impl;

import android.content.Context;
import android.view.View;

import com.obrilor.mediarender.player.api.Player;
import com.obrilor.mediarender.player.exoplayer.PlayerFactory;

import java.io.IOException;
import java.util.List;

public final class PlayerProxy implements Player {
    /**
     * Set only in the constructor and never reassigned, so one proxy drives the same engine for
     * its whole life.
     */
    private Player delegate;

    /**
     * The four flags pass straight to PlayerFactory, which alone decides the engine type.
     */
    public PlayerProxy(Context context, boolean cached, boolean fullBuffer, boolean isLocal) {
        delegate = PlayerFactory.createPlayer(context, cached, fullBuffer, isLocal);
    }

    @Override
    public void setDisplayView(View view) {
        delegate.setDisplayView(view);
    }

    @Override
    public void setDataSource(String path) throws IOException {
        delegate.setDataSource(path);
    }

    /**
     * The subtitle list is passed unchanged; an engine that keeps BasePlayer's default ignores it.
     */
    @Override
    public void setDataSource(String path, List<String> listSub) throws IOException {
        delegate.setDataSource(path, listSub);
    }

    @Override
    public void prepare() {
        delegate.prepare();
    }

    @Override
    public void start() {
        delegate.start();
    }

    @Override
    public void stop() {
        delegate.stop();
    }

    @Override
    public void pause() {
        delegate.pause();
    }

    @Override
    public void reset() {
        delegate.reset();
    }

    @Override
    public void release() {
        delegate.release();
    }

    @Override
    public void seekTo(int milliseconds) {
        delegate.seekTo(milliseconds);
    }

    @Override
    public int getCurrentPosition() {
        return delegate.getCurrentPosition();
    }

    @Override
    public int getBufferedPosition() {
        return delegate.getBufferedPosition();
    }

    @Override
    public int getDuration() {
        return delegate.getDuration();
    }

    @Override
    public boolean isPlaying() {
        return delegate.isPlaying();
    }

    @Override
    public int getVideoWidth() {
        return delegate.getVideoWidth();
    }

    @Override
    public int getVideoHeight() {
        return delegate.getVideoHeight();
    }

    @Override
    public void setSpeed(float speed) {
        delegate.setSpeed(speed);
    }

    @Override
    public void setListener(Player.PlayerListener listener) {
        delegate.setListener(listener);
    }
}
