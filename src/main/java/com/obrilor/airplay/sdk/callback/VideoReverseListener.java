package com.obrilor.airplay.sdk.callback;

/**
 * Receives video callbacks and must also answer getWidth and getHeight queries.
 */
public interface VideoReverseListener
{
	void start();
	void setParameter(String key, double param);
	void setResolution(int res);
	void stop();
	void pause();

	int getWidth();
	int getHeight();

}
