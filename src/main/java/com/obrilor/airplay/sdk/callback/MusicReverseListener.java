package com.obrilor.airplay.sdk.callback;

import com.obrilor.airplay.sdk.funcast.frame.MirrorAudioFrame;

/**
 * Receives music callbacks: the cover image as a file path, the track's album, artist and title,
 * and the audio frames.
 */
public interface MusicReverseListener
{
	void start();
	void setCoverImage(String imagePath);
	void onMetaData(String album, String artist, String title);
	void onAudioFrame(MirrorAudioFrame frame);
	void stop();
}
