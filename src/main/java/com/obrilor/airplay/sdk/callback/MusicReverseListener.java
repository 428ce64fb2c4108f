package com.obrilor.airplay.sdk.callback;

import com.obrilor.airplay.sdk.funcast.frame.MirrorAudioFrame;

/**
 * Receives music callbacks; event position and duration arrive as strings, not numbers.
 */
public interface MusicReverseListener
{
	void start();
	void setDeviceName(String deviceName);
	void onMusicEvent(String type, String startPosition, String duration);
	void handleRequest(MirrorAudioFrame frame);
	void stop();
}
