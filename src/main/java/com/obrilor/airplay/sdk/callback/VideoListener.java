/*
 * Video playback state that AirPlayManager reports: play, pause, stop, completion, duration, size.
 */
package com.obrilor.airplay.sdk.callback;

public interface VideoListener
{
	void play();
	void setDuration(int duration);
	void setSize(int width, int height);
	void pause();
	void stop();
	void complete();
}
