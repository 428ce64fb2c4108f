package com.obrilor.cast.miracast.display;

import com.obrilor.cast.util.CastLog;
import com.mstar.android.mcast.MCastNative;

/**
 * state follows the last event delivered by the fetcher. It changes before the listener is called,
 * so a dispose sent on a listener's broadcast finds the new state.
 */
public class WidiPlayer {
	private volatile State state = State.Idle;
	private final MCastEventFetcher eventFetcher;
	private final MCastNative nativeDisplay;
	private final WidiListener listener;
	
	public WidiPlayer(WidiListener listener) {
		eventFetcher = new MCastEventFetcher();
		eventFetcher.setPlayer(this);
		nativeDisplay = new MCastNative();
		this.listener = listener;
	}
	
	/**
	 * The event loop is started whatever the native call returns, and that result is passed back
	 * unchanged.
	 */
	public int connect(String host, int port) {
		CastLog.info(TAG, "connect");		
		int ret = nativeDisplay.listenForRemoteDisplay(host, port);
		eventFetcher.requestEvent();
		return ret;
	}
	
	/**
	 * Skipped while Idle, meaning before any connect event or after a stop.
	 */
	public void dispose() {
		if (state == State.Idle) {
			CastLog.warn(TAG, "ignore dispose");
			return;
		}
		CastLog.info(TAG, "dispose");		
		nativeDisplay.dispose();
	}
	
	void notifyConnected() {
		state = State.Connected;
		listener.onConnected();
	}
	
	void notifyPlaying() {
		state = State.Playing;
		listener.onPlay();
	}
	
	void notifyStopped() {
		state = State.Idle;
		listener.onStop();
	}
	
	static final String TAG = "WidiPlayer";
	private enum State {
		Idle,
		Connected,
		Playing;
	}
}
