/*
 * Start and stop controls for mirroring, obtained from the native bridge.
 */
package com.obrilor.airplay.sdk.callback;

public interface MirrorListener
{
	void start();
	void stop();
}
