/*
 * Receives a message code and payload, as UiHandler forwards them.
 */
package com.obrilor.mediarender.player.api;

public interface PlayerUi {
    void onMessage(int what, Object obj);
}
