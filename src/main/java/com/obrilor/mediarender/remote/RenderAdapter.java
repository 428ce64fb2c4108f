/*
 * Connects the shared DefaultRemoteRender to a simpler RenderCallback: control calls pass straight
 * to the renderer, and renderer events come back as callback calls. Building an adapter makes it
 * the renderer's only listener, so the newest adapter replaces any earlier one. onInfo is
 * delivered as onPlay with the media type as its enum ordinal, and buffering starts are not passed
 * on.
 */
package com.obrilor.mediarender.remote;

import android.content.Context;
import android.os.Bundle;

public class RenderAdapter implements RenderListener {

    private final PlaybackListener renderer;
    private final RenderCallback callback;

    public interface RenderCallback {
        void onStarted();

        void onStopped(int reason);

        /**
         * Gets the renderer's what as its first argument and extra as its second, whatever the
         * parameter names say.
         */
        void onError(int extra, int errcode);

        void onPlay(int mediaType, Bundle meta);

        void onPaused();

        void onReset();

        void onComplete();

        void onPowerDown();
    }

    public RenderAdapter(Context context, RenderCallback callback) {
        this.callback = callback;
        renderer = DefaultRemoteRender.getInstance(context);
        ((DefaultRemoteRender)renderer).setListener(this);
    }

    public int getDuration() {
        // Returns whatever the renderer's getDuration gives, and 0 while nothing is loaded.
        return renderer.getDuration();
    }

    public int getPosition() {
        return renderer.getPosition();
    }

    public void setUrl(String url, Bundle meta) {
        renderer.prepare(url, meta);
    }

    public void seekTo(int seconds) {
        // The value is passed on unchanged; no unit conversion happens here.
        renderer.seekTo(seconds);
    }

    public void play() {
        renderer.play();
    }

    public void stop() {
        // stop(true) ends the current client's session.
        renderer.stop(true);
    }

    public void pause() {
        renderer.pause();
    }

    @Override
    public void onPowerDown() {
        callback.onPowerDown();
    }

    @Override
    public void onStarted() {
        callback.onStarted();
    }

    @Override
    public void onStopped(int exitReason) {
        callback.onStopped(exitReason);
    }

    @Override
    public void onReset() {
        callback.onReset();
    }

    @Override
    public void onPaused() {
        callback.onPaused();
    }

    @Override
    public void onBufferStart() {

    }

    @Override
    public void onCompleted() {
        callback.onComplete();
    }

    @Override
    public void onError(int what, int extra, String extres) {
        // The third string is dropped; DefaultRemoteRender always sends an empty one.
        callback.onError(what, extra);
    }

    @Override
    public void onInfo(int action, Bundle info) {
        // info is the meta Bundle that the player activity received with its URL.
        callback.onPlay(action, info);
    }

}
