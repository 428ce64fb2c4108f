/*
 * Turns MediaRender callbacks into calls on whatever CastEventListener CastApi holds at that
 * moment, passing CastApi as the source and skipping the call when no listener is set. It also
 * records from the extras of onPlay whether the session came through AirPlay. onStarted then
 * announces the start with a system broadcast that carries that origin.
 */
package com.obrilor.castsdk;

import android.content.Intent;
import android.os.Bundle;

import com.obrilor.cast.render.MediaRender;

public class RenderEventListener implements MediaRender.Listener {
    final CastApi castApi;

    RenderEventListener(CastApi castApi) {
        fromAirplay = false;
        this.castApi = castApi;
    }

    /**
     * Set in onPlay and read in onStarted, so it matches the current session only when onPlay
     * comes first; when onPlay gets null extras, the previous value stays.
     */
    private boolean fromAirplay;

    @Override
    public boolean isAirplay() {
        return false;
    }

    @Override
    public void onPlay(int what, Bundle extras) {
        if (castApi.getListener() != null) {
            castApi.getListener().onRenderAttached(castApi);
        }

        if (extras != null) {
            // Bundle.getBoolean yields false when the key is absent, so extras without the flag
            // mark the session as DLNA.
            this.fromAirplay = extras.getBoolean("FROMAIRPLAY");
        }
    }

    @Override
    public void onStarted() {
        if (castApi.getListener() != null) {
            castApi.getListener().onRenderStarted(castApi);
        }

        Intent intent = new Intent();
        intent.setAction("android.intent.action.CASTSTARTED");
        intent.putExtra("CASTTYPE", fromAirplay ? "AIRPLAY" : "DLNA");
        this.castApi.getContext().sendBroadcast(intent);
    }

    @Override
    public void onStopped(String stopResult) {
        if (castApi.getListener() != null) {
            castApi.getListener().onRenderStopped(castApi);
        }
    }

    @Override
    public void onReset() {
        if (castApi.getListener() != null) {
            castApi.getListener().onRenderDetached(castApi);
        }
    }

    @Override
    public void onPaused() {
        if (castApi.getListener() != null) {
            castApi.getListener().onRenderPaused(castApi);
        }
    }

    @Override
    public void onComplete() {
        if (castApi.getListener() != null) {
            castApi.getListener().onRenderResumed(castApi);
        }
    }


    @Override
    public void onError(int what, int extra) {
        if (castApi.getListener() != null) {
            castApi.getListener().onRenderUpdated(castApi, what, extra);
        }
    }

}
