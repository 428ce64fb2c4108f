/*
 * Bundles one video thread (MirrorThread) and one audio thread (AudioThread) so a caller drives
 * both through a single object. The constructor hands the Surface and size to the video thread.
 * start runs both threads, and frames then arrive through handleVideoPacket and handleAudioPacket.
 * release shuts both threads down and nulls them. After release, reset and both frame methods do
 * nothing, so late frames are dropped.
 */
package com.obrilor.airplay.sdk.funcast.player;

import android.content.Context;
import android.util.Log;
import android.view.Surface;

import com.obrilor.airplay.sdk.funcast.frame.MirrorAudioFrame;
import com.obrilor.airplay.sdk.funcast.frame.MirrorVideoFrame;

public class AVPlayer {
    private MirrorThread videoPlayer = null;
    private AudioThread musicPlayer = null;

    public AVPlayer(Context context, Surface sf, int width, int height){
        this.videoPlayer = new MirrorThread(context, sf, width, height);
        this.musicPlayer = new AudioThread();
    }

    /**
     * Call this before release: unlike the other methods it does not null-check the threads.
     */
    public void start() {
        Log.d("AVPlayer", "start");
        videoPlayer.start();
        musicPlayer.start();
    }

    public void reset() {
        Log.d("AVPlayer", "reset");
        if (videoPlayer != null)
            videoPlayer.reset();
        if (musicPlayer != null)
            musicPlayer.reset();
    }

    public void release() {
        if (videoPlayer != null) {
            videoPlayer.shutdown();
            videoPlayer = null;
        }
        if (musicPlayer != null) {
            musicPlayer.shutdown();
            musicPlayer = null;
        }
    }

    /**
     * 处理视频数据
     */
    public void handleVideoPacket(MirrorVideoFrame sample) {
        if (videoPlayer != null) {
            videoPlayer.feed(sample);
        }
    }

    /**
     * 处理音频数据
     */
    public void handleAudioPacket(MirrorAudioFrame sample) {
        if (musicPlayer != null) {
            musicPlayer.enqueue(sample);
        }
    }
}
