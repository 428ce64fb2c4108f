/*
 * Callbacks a client receives after CastControl.setListener; each one gets the CastControl whose
 * render raised the event.
 */
package com.obrilor.castsdk.api;

public interface CastEventListener {
    void onRenderAttached(CastControl castApi);

    void onRenderUpdated(CastControl castApi, int type, int eventData);

    void onRenderDetached(CastControl castApi);

    void onRenderStarted(CastControl castApi);

    void onRenderPaused(CastControl castApi);

    void onRenderStopped(CastControl castApi);

    void onRenderResumed(CastControl castApi);
}
