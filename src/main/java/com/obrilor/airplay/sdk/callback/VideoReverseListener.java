package com.obrilor.airplay.sdk.callback;

/**
 * Receives video callbacks and must also answer getDuration and getCurrentPosition queries.
 */
public interface VideoReverseListener
{
	void play();
	void startVideo(String url, double position);
	void seekTo(int position);
	void pause();
	void stop();

	int getDuration();
	int getCurrentPosition();

}
