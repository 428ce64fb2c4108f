/*
 * Bridges an AirPlay SDK session and a MediaRender player in both directions. SDK requests such as
 * startVideo, play, pause, stop and seekTo are forwarded to the render. Render events such as
 * onStarted, onPaused, onComplete and onStopped are reported back to the SDK session. The url,
 * start position and seekApplied flag are shared by startVideo, onStarted and onStopped, so a
 * start position given with startVideo is applied only after the render reports that it has
 * started.
 */
package com.obrilor.cast.airplay;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import com.obrilor.airplay.sdk.callback.VideoReverseListener;
import com.obrilor.airplay.sdk.funcast.service.AirPlayManager;
import com.obrilor.cast.render.MediaRender;
import com.obrilor.cast.util.CastLog;

/*
 * 连接SDK回调并输出到MediaRender播放器
 */
public class AirPlayPlayerCallback implements VideoReverseListener, MediaRender.Listener {

	@Override
	public boolean isAirplay() {
		return true; 
	}

	private AirPlayManager sdkSession;
	private MediaRender render;
	private Context context;
	
	/**
	 * Set by startVideo and cleared by onStopped; null means no start is pending, which also
	 * blocks the start seek.
	 */
	private String url=null;
	private double position=0;
	private boolean seekApplied = false;
	
	AirPlayPlayerCallback(AirPlayManager sdkSession, MediaRender render, Context context) {
		this.sdkSession = sdkSession;
		this.render = render;
		this.context = context;
	}

	@Override
	public void startVideo(String urlStr, double position) {
		Log.v("AirPlayService", "setUrl:" + urlStr + " ,position:" + position);
		CastLog.info("setUrl");
		url = urlStr;
		this.position = position;
		seekApplied = false;
		render.setDataSource(urlStr, "", true);
	}

	@Override
	public void play() {
		Log.v("AirPlayService", "play");
		render.play();
	}

	@Override
	public void pause() {
		Log.v("AirPlayService", "pause");
		render.pause();
	}

	@Override
	public void stop() {
		Log.v("AirPlayService", "stop");
		render.stop();
	}

	@Override
	public int getDuration() {
		return render.getDuration();
	}

	@Override
	public int getCurrentPosition() {
		return render.getPosition();
	}

	@Override
	public void onPlay(int mediaType, Bundle meta) {
		Log.v("AirPlayService", "onPlay");
	}

	@Override
	public void onStarted() {
		Log.v("AirPlayService", "onStarted");
		
        // Example: a fractional start of 0.25 with a duration of 200000 gives seekTo 50000, which
        // is below the duration, so the render seeks; a result at or past the duration skips the
        // seek but still marks it applied.
        int duration = render.getDuration();
        Log.d("AirPlayService", "duration:" + duration);
        sdkSession.setVideoDuration(render.getDuration());
        // The seek is applied at most once per startVideo, and only for a positive start
        // position.
        if(!seekApplied && position > 0 &&url!=null){
              Log.d("AirPlayService", "seturl start position:" + position);
              int seekTo;
              // rr.tv sends an absolute start position, other sources a fraction of the duration
              if (url.contains("rr.tv")){
                seekTo = (int) position;
              }
              else {
                seekTo = (int) (render.getDuration()*position);  
              }
              if (seekTo < duration){
                  Log.d("AirPlayService", "seturl seekto position:" + seekTo);
                  render.seekTo(seekTo);
              }
              seekApplied = true;
        }
		// The SDK is told playback started only after the duration and any start seek are handled.
		sdkSession.startVideo();
	}
	
	@Override
	public void onStopped(String endpos) {
		Log.v("AirPlayService", "onStopped:" + endpos);
		// A non-numeric endpos makes parseInt throw NumberFormatException before the reset below
		// runs.
		int code = Integer.parseInt(endpos);
		switch (code) {
		// Codes 1, 3 and 6 skip the SDK call; every other code reports through stopVideo.
		case 1:
		case 3:
		case 6:
			break;
		default:
			sdkSession.stopVideo();
			break;
		}
		// Cleared for every code, so the next startVideo begins without a pending seek.
		url = null;
		position = 0;
		seekApplied = false;
	}
	
	@Override
	public void onReset() {
		Log.v("AirPlayService", "onReset");
	}
	
	@Override
	public void onPaused() {
		Log.v("AirPlayService", "onPaused");
		sdkSession.pauseVideo();
	}

	@Override
	public void onComplete() {
		Log.v("AirPlayService", "onComplete");
		sdkSession.completeVideo();
	}

	@Override
	public void onError(int what, int extra) {
		Log.v("AirPlayService", "onError (" + what + ", " + extra + ")");
		sdkSession.setVideoSize(what, extra);
	}

	@Override
	public void seekTo(int position){
		Log.v("AirPlayService", "seekTo:" + position);
		render.seekTo(position);
	}
}
