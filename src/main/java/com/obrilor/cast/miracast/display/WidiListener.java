/*
 * Receives the connect, play and stop notifications a WidiPlayer forwards.
 */
package com.obrilor.cast.miracast.display;

public interface WidiListener {
	void onConnected();
	void onPlay();
	void onStop();
}
