package com.obrilor.airplay.sdk.callback;

/**
 * Video controls; AirPlayManager forwards each of its video calls here one-to-one.
 */
public interface VideoListener
{
	void start();
	void setQuality(int level);
	void setSize(int width, int height);
	void stop();
	void pause();
	void resume();
}
