/*
 * Keeps the AirPlay state machine of Disconnected, Connected and Working, driven by calls that
 * AirPlayService dispatches on its looper thread. onConnect gets the SDK manager and player
 * callback and queues a start. onStartAirplay starts the SDK service, attaches the callback to the
 * render and registers a receiver for mirror and music broadcasts, and onStopAirplay undoes those
 * steps. Each transition checks the current state first and ignores calls made in the wrong state.
 * The receiver times each mirror and music session and reports its start and end through
 * AirPlayReporter.
 */
package com.obrilor.cast.airplay;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;

import com.obrilor.airplay.sdk.funcast.service.AirPlayManager;
import com.obrilor.cast.render.MediaRender;

public class AirPlayServiceHandler {

	private final Context context;
	private final MediaRender render;
	private final AirPlayService service;
	
	private enum State {
		Connected,
		Disconnected,
		Working,
	}
	
	private State state = State.Disconnected;
	/**
	 * Null until onConnect runs; the methods that use it in the Connected or Working state rely on
	 * that order.
	 */
	private AirPlayManager sdkSession = null;
	private String deviceName = "";
	private AirPlayPlayerCallback sdkListener = null;
	/**
	 * Start and stop times in milliseconds, written by the receiver; each stop report uses the
	 * difference from the matching start.
	 */
	private long mirrorStartTime = 0;
	private long mirrorStopTime = 0;
	private long musicStartTime = 0;
	private long musicStopTime = 0;
	

	AirPlayServiceHandler(
			AirPlayService service,
			Context context,
			String deviceName, 
			MediaRender render) {
		this.service = service;
		this.context = context;
        this.deviceName = deviceName;
        this.render = render;
	}
	
	void onConnect() {
		if (state != State.Disconnected) {
			return;
		}
		
		Log.v("AirPlayService", "onConnect");

		sdkSession = AirPlayManager.getInstance(context);
		sdkListener = new AirPlayPlayerCallback(sdkSession, render, context);
		sdkSession.setVideoReverseListener(sdkListener);
		state = State.Connected;
		
		// Starting is queued as its own task rather than called directly.
		service.requestStartAirplay();
	}

	void onDisconnect() {
		if (state == State.Disconnected) {
			return;
		}
		
		// From Working only a stop is queued and the state ends at Connected, so reaching
		// Disconnected takes a second Disconnect request.
		if (state == State.Working) {
			Log.v("AirPlayService", "working state while trying disconnect");
			service.requestStopAirplay();
			return;
		}
		
		Log.v("AirPlayService", "onDisconnect");
		state = State.Disconnected;
	}
	
	void onStartAirplay() {
		if (state != State.Connected) {
			Log.w("AirPlayService", "State is " + state + " when starting airplay. expect Connected state");
			return;
		}

		Log.v("AirPlayService", "onStartAirplay");
		sdkSession.startService(deviceName);
		render.addListener(sdkListener);
		// Pairs with the unregister in onStopAirplay, so each start listens again.
		registerReceiver();
		state = State.Working;
	}
	
	void onStopAirplay() {
		if (state != State.Working) {
			Log.w("AirPlayService", "State is " + state + " when stopping airplay. expect Working state");
			return;
		}
		
		Log.v("AirPlayService", "onStopAirplay");
		render.removeListener(sdkListener);
      	if (sdkSession!=null) {
        	sdkSession.stopService();
      	}
      	state = State.Connected;
		// Pairs with registerReceiver in onStartAirplay; later broadcasts are no longer received.
		context.unregisterReceiver(receiver);
	}
	
	void onDeviceNameChanged(String newName) {
		Log.v("AirPlayService", "devicename changed " + newName);
		this.deviceName = newName;

		// The new name is stored in every state, so a later onStartAirplay uses it; the SDK is
		// told only while Working.
		if (state != State.Working) {
			return;
		}
		
		sdkSession.changeDeviceName(newName);
	}

	/**
	 * Toggles between Connected and Working through the SDK service only, without touching the
	 * render listener or the receiver; calls that would not change the state are ignored.
	 */
	void setCastEnabled(boolean flag) {
		if (flag) {
			if (state != State.Connected) {
				return;
			}
			sdkSession.restartService();
			state = State.Working;
		} else {
			if (state != State.Working) {
				return;
			}
			sdkSession.stopService();
			state = State.Connected;
		}
		Log.v("AirPlayService", (flag ? "enable" : "disable") + " airplay");
	}
	
	private BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			Log.d("AirPlayService", "action:" + action);
			String packName = context.getPackageName();
			// Action names are prefixed with this package name, the same strings that
			// registerReceiver adds to its filter.
			if(action.equals(packName + "_funcast.intent.action.airplay.mirror_start")){
				Log.d("AirPlayService", "startMirror");
				mirrorStartTime = System.currentTimeMillis();
				// Each report runs on a new thread, off the thread that delivers the broadcast;
				// mirror reports pass screen type 1 and music reports pass 3, and a start report
				// sends an elapsed time of 0.
				new Thread(new Runnable() {
		        	@Override
		        	public void run() {
		        		AirPlayReporter.report(AirPlayServiceHandler.this.context, "2", "AIRPLAY", "1", "0", "1", null, true);
		        	}
		        }).start();
				
			}else if(action.equals(packName + "_funcast.intent.action.airplay.mirror_stop")){
				Log.d("AirPlayService", "stopMirror");
				mirrorStopTime = System.currentTimeMillis();
				// Example: a start at 1000 and a stop at 61000 report an elapsed time of 60000 ms.
				final long elapsed = (mirrorStopTime - mirrorStartTime);
				new Thread(new Runnable() {
		        	@Override
		        	public void run() {
		        		AirPlayReporter.report(AirPlayServiceHandler.this.context, "2", "AIRPLAY", "1", String.valueOf(elapsed), "1", null, false);
		        	}
		        }).start();
				
			} else if(action.equals(packName + "_funcast.intent.action.airplay.music_start")){
				Log.d("AirPlayService", "startMusic");
				musicStartTime = System.currentTimeMillis();
				new Thread(new Runnable() {
		        	@Override
		        	public void run() {
		        		AirPlayReporter.report(AirPlayServiceHandler.this.context, "2", "AIRPLAY", "3", "0", "1", null, true);
		        	}
		        }).start();

				
			}else if(action.equals(packName + "_funcast.intent.action.airplay.music_stop")){
				Log.d("AirPlayService", "stopMusic");
				musicStopTime = System.currentTimeMillis();
				final long elapsed = (musicStopTime - musicStartTime);
				new Thread(new Runnable() {
		        	@Override
		        	public void run() {
		        		AirPlayReporter.report(AirPlayServiceHandler.this.context, "2", "AIRPLAY", "3", String.valueOf(elapsed), "1", null, false);
		        	}
		        }).start();
				
			}
		}
	};
	
	private void registerReceiver(){
        IntentFilter intentFilter = new IntentFilter();
        String packName = context.getPackageName();
        intentFilter.addAction(packName + "_funcast.intent.action.airplay.mirror_start");
        intentFilter.addAction(packName + "_funcast.intent.action.airplay.mirror_stop");
        intentFilter.addAction(packName + "_funcast.intent.action.airplay.music_start");
        intentFilter.addAction(packName + "_funcast.intent.action.airplay.music_stop");
        context.registerReceiver(receiver, intentFilter);
	}
	
}
