package com.obrilor.mediarender.remote;

import android.os.Bundle;

/**
 * Render events that DefaultRemoteRender reports to its listener (RenderAdapter). onPowerDown is
 * sent on a power-down broadcast, and onInfo carries the media type ordinal with the cast's meta
 * when a screen starts playing it.
 */
public interface RenderListener {

    void onPowerDown();

    void onStarted();

    void onStopped(int exitReason);

    void onReset();

    void onPaused();

    void onBufferStart();

    void onCompleted();

    void onError(int what, int extra, String extres);

    void onInfo(int action, Bundle info);
}
