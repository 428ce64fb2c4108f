package com.obrilor.airplay.sdk.callback;

import com.obrilor.airplay.sdk.funcast.frame.MirrorAudioFrame;
import com.obrilor.airplay.sdk.funcast.frame.MirrorVideoFrame;

/**
 * Receives mirroring callbacks: video frames arrive through onVideoFrame and audio frames through
 * onAudioFrame.
 */
public interface MirrorReverseListener
{
	void start();
	void onVideoFrame(MirrorVideoFrame frame);
	void onAudioFrame(MirrorAudioFrame frame);
	void stop();
	void reset();
}
