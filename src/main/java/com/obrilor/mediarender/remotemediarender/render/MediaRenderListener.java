package com.obrilor.mediarender.remotemediarender.render;

import android.os.Bundle;

import com.obrilor.mediarender.remote.RenderListener;

/**
 * A listener of the remote render: DefaultRemoteRender's {@link RenderListener} events plus those
 * of the MediaRenderService. An event a listener does not handle is ignored.
 */
public interface MediaRenderListener extends RenderListener {

    String getName();

    /** Playback of a new medium: its media type ordinal and meta (RenderListener.onInfo). */
    default void onPlay(int type, Bundle extras) {
    }

    @Override
    default void onCompleted() {
    }

    @Override
    default void onPowerDown() {
    }

    @Override
    default void onInfo(int action, Bundle info) {
        onPlay(action, info);
    }

    @Override
    default void onBufferStart() {
    }

    default void onMediaTypeChanged(int mediaType, Bundle meta) {
        onInfo(mediaType, meta);
    }

    default void onInfo(MediaRenderServiceInterface service, int what, int extra) {
    }

    default void onPrepared(Object media) {
    }

    default void onUpdate(Object media) {
    }

    default void onSeekComplete() {
    }

    default void onVideoSizeChanged(int width, int height) {
    }

    default void onStatusChanged(int playerStatus, int num) {
    }

    default void onStateChanged(MediaRenderServiceInterface service, int newState, int oldState) {
    }

    default void onAttached(Object service) {
    }

    default void onDetached(Object service) {
    }

    default void reportPosition() {
    }
}
