/*
 * Pulls native cast events one at a time on its own looper thread and forwards them to a
 * WidiPlayer. requestEvent queues a fetch; the handler blocks in MCastNative.waitForEvent, maps
 * the string to a player notification and queues the next fetch, so waits run back to back. A stop
 * event quits the thread; a null event stops the chain.
 */
package com.obrilor.cast.miracast.display;

import android.os.Message;

import com.obrilor.cast.util.CastLog;
import com.obrilor.cast.util.LooperThread;
import com.mstar.android.mcast.MCastNative;

public class MCastEventFetcher implements LooperThread.MessageHandler {
	
	private enum TaskId {
		FetchMCastEvent,
	}
	
	private WidiPlayer player = null;
	private final LooperThread eventThread;
	
	MCastEventFetcher() {
		eventThread = new LooperThread("MCastEventFetcherThread");
	}
	
	void setPlayer(WidiPlayer widiPlayer) {
		player = widiPlayer;
	}
	
	void requestEvent() {
		Message msg = Message.obtain();
		msg.what = TaskId.FetchMCastEvent.ordinal();
		eventThread.sendMessage(msg, this);
	}

	@Override
	//runs in handler thread's context
	public void handleMessage(Message msg) {
		// msg.what is a TaskId ordinal, so any other value throws here.
		TaskId task = TaskId.values()[msg.what];
		switch(task) {
		case FetchMCastEvent:
			receiveEvent();
			break;
		default:
			break;
		}
	}
	
	private void receiveEvent() {
		CastLog.info(WidiPlayer.TAG, "to receive event");
		String eventString = MCastNative.waitForEvent();
		CastLog.info(WidiPlayer.TAG, "received " + eventString);
		// A null event still tells the player it stopped but leaves the thread running; unknown
		// strings notify nothing and keep fetching.
		if (eventString == null || player == null) {
			if (player != null) {
				player.notifyStopped();
			}
			return;
		}
		boolean notifyNext = true;
		if (eventString.equals("miracast_connect")) {
			player.notifyConnected();
		}
		else if (eventString.equals("miracast_play")) {
			player.notifyPlaying();
		}
		else if (eventString.equals("miracast_stop")) {
			player.notifyStopped();
			notifyNext = false;
		}
		
		if (notifyNext) {
			requestEvent();
		}
		else {
			CastLog.info(WidiPlayer.TAG, "auto quit MCastEventFetcherThread");
			eventThread.quit();
		}
	}

}
