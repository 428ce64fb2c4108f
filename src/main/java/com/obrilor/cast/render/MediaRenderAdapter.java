/*
 * Abstract RenderControl base that forwards each player status callback to the matching signal of
 * the MediaRender it was built with. Each callback returns once the signal is queued, and
 * listeners run later on the render's task thread.
 */
package com.obrilor.cast.render;

import android.os.Bundle;

import com.obrilor.castsdk.api.RenderControl;

/**
 * 把播放端的状态回调转发给 MediaRender 的信号接口。
 */
public abstract class MediaRenderAdapter implements RenderControl {

    private final MediaRender render;

    public MediaRenderAdapter(MediaRender render) {
        this.render = render;
    }

    public void onPlay(int evt, Bundle arg) {
        render.signalOnPlay(evt, arg);
    }


    public void onStarted() {
        render.signalStarted();
    }


    public void onStopped(int what) {
        // The numeric stop code becomes its decimal text, so 3 gives "3".
        render.signalStopped("" + what);
    }


    public void onReset() {
        render.signalReset();
    }


    public void onPaused() {
        render.signalPaused();
    }


    public void onComplete() {
        render.signalOnComplete();
    }

    public void onError(int what, int extra) {
        render.signalError(what, extra);
    }


    public void onPowerDown() {
        render.signalPowerDown();
    }
}
