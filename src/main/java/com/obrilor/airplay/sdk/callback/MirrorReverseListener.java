package com.obrilor.airplay.sdk.callback;

import com.obrilor.airplay.sdk.funcast.frame.MirrorAudioFrame;
import com.obrilor.airplay.sdk.funcast.frame.MirrorVideoFrame;

/**
 * Receives mirroring callbacks: video frames arrive through handleStatus and audio frames through
 * handleRequest.
 */
public interface MirrorReverseListener
{
	void start();
	void handleStatus(MirrorVideoFrame frame);
	void handleRequest(MirrorAudioFrame frame);
	void stop();
	void pause();
}
