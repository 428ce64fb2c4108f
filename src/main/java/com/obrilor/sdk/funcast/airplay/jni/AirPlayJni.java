/*
 * Bridges a native AirPlay receiver library and a Java video player. Playback commands arriving
 * through startVideo, playVideo, pauseVideo, stopVideo and seekToVideo are forwarded to the
 * registered VideoReverseListener. The player reports its state back through the VideoListener
 * returned by getVideoListener, which passes each event to native code tagged with the session id
 * saved by startVideo. The native library loads with the class and is initialized in the
 * constructor. startAirPlay then starts the service at the mirror size chosen by
 * setMirrorResolution, or 1280x720 if none was set.
 */
package com.obrilor.sdk.funcast.airplay.jni;

import android.content.Context;
import android.util.Log;

import com.obrilor.sdk.funcast.a.VideoListener;
import com.obrilor.sdk.funcast.a.VideoReverseListener;
import com.obrilor.sdk.funcast.airplay.a.AirPlayServiceManager;


public class AirPlayJni {

	private static final String TAG = AirPlayJni.class.getSimpleName();

	static {
		// Native AirPlay implementation
		System.loadLibrary("funcast");
	}

	private String mUrl;

	private String mSessionId;

	private int mRaopPort;

	private int mAirPlayPort;

	private String mDeviceName;

	private String mMacAddr;

	private Context mContext;

	private VideoReverseListener mVideoReverseListener = null;

	private int mMirrorWidth = 0;

	private int mMirrorHeight = 0;

	public AirPlayJni(Context context) {
		mContext = context;
		// Native setup runs in the constructor, so it happens before any other native call made
		// through this instance.
		nativeInit();
	}

	public int getMirrorHeight() {
		return mMirrorHeight;
	}

	public int getMirrorWidth() {
		return mMirrorWidth;
	}

	private native void nativeInit();

	private native void nativeDestory();

	public void destory() {
		nativeDestory();
	}

	private native int nativeStartAirPlay(Context context, String deviceName,
			String macAddr, int raopPort, int airplayPort,int mWidth, int mHeight);

	private native void nativeStopAirplay();

	private native int nativeAirplayisRunning();

	/**
	 * Only a native result of exactly 1 counts as running; 0 or any other value gives false.
	 */
	public boolean nativeAirplayServiceisRunning() {
		if (1 == nativeAirplayisRunning()) {
			return true;
		} else {
			return false;
		}
	}

	private native void nativeVideoPlay(String session);

	private native void nativeVideoLoading(String session);

	private native void nativeVideoStop(String session);

	private native void nativeVideoComplete(String session);

	private native void nativeVideoPause(String session);

	private native void nativeVideoCurrentPosition(String session, int time);

	private native void nativeVideoDuration(String session, int time);

	public void setVideoReverseListener(
			VideoReverseListener videoReverseListener) {
		mVideoReverseListener = videoReverseListener;
	}

	public void startVideo(String sessionId, String url, double positionSecond){
		// The url and session id are stored even when no listener is set, so later VideoListener
		// events still carry this session's id.
		mUrl = url;
		mSessionId = sessionId;
		if (mVideoReverseListener != null) {
			mVideoReverseListener.startVideo(url, positionSecond);
		}
	}

	public void playVideo() {
		if (mVideoReverseListener != null) {
			mVideoReverseListener.play();
		}
	}

	public void pauseVideo() {
		if (mVideoReverseListener != null) {
			mVideoReverseListener.pause();
		}
	}

	public void stopVideo() {
		if (mVideoReverseListener != null) {
			mVideoReverseListener.stop();
		}
	}

	public void seekToVideo(int seconds) {
		if (mVideoReverseListener != null) {
			// The listener works in milliseconds, so 90 seconds becomes 90000; inputs above about
			// 2147483 seconds overflow int.
			mVideoReverseListener.seekTo(seconds * 1000);
		}
	}

	public static void displayMessage(String message){
		Log.d(TAG,"displayMessage call java static method msg:"+message);
	}

	private void sendMessage(){
		Log.d(TAG,"sendMessage call java method msg");
	}

	public void sendMsg(String msg){
		Log.d(TAG,"sendMsg call java method msg:"+msg);
	}

	public int startAirPlay(String deviceName, String macAddr, int raopPort, int airplayPort) {
		// If either dimension is still 0, both fall back to 1280x720, so native code never
		// receives a zero width or height.
		if(mMirrorWidth ==0 || mMirrorHeight==0){
			mMirrorWidth = 1280;
			mMirrorHeight = 720;
		}
		mDeviceName = deviceName;
		mMacAddr = macAddr;
		mRaopPort = raopPort;
		mAirPlayPort = airplayPort;
		// Passes the application context rather than the context given to the constructor.
		int result = nativeStartAirPlay(
				mContext.getApplicationContext(), deviceName, macAddr,
				raopPort, airplayPort, getMirrorWidth(), getMirrorHeight());
		return result;
	}

	public void stopAirPlayService() {
		nativeStopAirplay();
	}

	public void restartAirPlayService() {
		AirPlayServiceManager.getInstance(mContext).restartService();
	}

	public String getUrl() {
		return mUrl;
	}

	public String getSessionId() {
		return mSessionId;
	}

	/**
	 * 0 selects 1920x1080 and 1 selects 1280x720; any other value leaves the current size
	 * unchanged.
	 */
	public void setMirrorResolution(int resolution) {
		switch (resolution) {
		case 0:
			mMirrorWidth = 1920;
			mMirrorHeight = 1080;
			break;

		case 1:
			mMirrorWidth = 1280;
			mMirrorHeight = 720;
			break;
		}

	}

	private native void nativeTestJni();

	public VideoListener getVideoListener() {
		return mVideoListener;
	}

	/**
	 * Returns 0 when no listener is registered, as does getCurrentPosition.
	 */
	public int getDuration() {
		if (mVideoReverseListener != null) {
			return mVideoReverseListener.getDuration();
		}
		return 0;
	}

	public int getCurrentPosition() {
		if (mVideoReverseListener != null) {
			return mVideoReverseListener.getCurrentPosition();
		}
		return 0;
	}

	/**
	 * Every event except onSizeChanged goes to native code with getSessionId(), which is null
	 * until startVideo has been called.
	 */
	private VideoListener mVideoListener = new VideoListener() {

		@Override
		public void onSizeChanged(int width, int height) {

		}

		@Override
		public void stop() {
			nativeVideoStop(getSessionId());
		}

		@Override
		public void play() {
			nativeVideoPlay(getSessionId());
		}

		@Override
		public void pause() {
			nativeVideoPause(getSessionId());
		}

		@Override
		public void duration(int duration) {
			Log.d(TAG, "duration:" + duration);
			nativeVideoDuration(getSessionId(), duration);
		}

		@Override
		public void complete() {
			nativeVideoComplete(getSessionId());
		}

	};

}
