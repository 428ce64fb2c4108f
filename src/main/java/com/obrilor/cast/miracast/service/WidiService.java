package com.obrilor.cast.miracast.service;

import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public abstract class WidiService {
	
	public enum State {
		Idle,
		Display,
		Displaying,
	}
	
	public static WidiService create(Context context) {
		return new WidiServiceImpl(context);
	}
	
	protected final List<CastListener> listeners;
	
	WidiService() {
		Log.i("WidiService", "construct");
		
		listeners = new ArrayList<CastListener>();
	}
	
	public abstract void addListener(CastListener listener);
	
	public abstract void removeListener(CastListener listener);
	
	/**
	 * release resources.
	 */
	public void release() {
		this.listeners.clear();
		Log.i("WidiService", "released");
	}
	
	/**
	 * set device name
	 * @param name device name
	 */
	public abstract void setDeviceName(String name);
	
	/**
	 * start display mode.
	 */
	public abstract void startDisplay();
	
	/**
	 * dispose the current display.
	 */
	public abstract void dispose();
	
	/**
	 * discover peers.
	 */
	public abstract void discoverPeers();
	
	/**
	 * check whether the current state is in
	 * displaying state.
	 * @return true - the current state is Displaying.
	 */
	public abstract boolean isDisplaying();
}
