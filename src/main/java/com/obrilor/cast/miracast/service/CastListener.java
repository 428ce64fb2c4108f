package com.obrilor.cast.miracast.service;

public interface CastListener {
	
	void onPeerConnecting();
	
	void onPeerConnected();
	
	void onPeerDisconnected();
	
	/**
	 * peer connected and is in displaying state.
	 */
	void onPeerDisplaying();
	
	void onDisposed();
	
	String getName();
}
