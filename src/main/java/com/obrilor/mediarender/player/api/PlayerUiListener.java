/*
 * Adds nothing to PlayerUi; BasePlayerProxy implements it for UI messages.
 */
package com.obrilor.mediarender.player.api;

public interface PlayerUiListener extends PlayerUi {
}
