/*
 * Runs the AirPlay lifecycle on a dedicated LooperThread. Each public request posts a Message
 * whose what is a TaskId ordinal, and handleMessage maps it back and calls the matching
 * AirPlayServiceHandler method on that thread. Construction creates the handler and queues Connect
 * right away, and the handler itself queues StartAirplay and StopAirplay through this class.
 */
package com.obrilor.cast.airplay;

import android.content.Context;
import android.os.Message;
import android.util.Log;

import com.obrilor.cast.render.MediaRender;
import com.obrilor.cast.util.LooperThread;

public class AirPlayService implements LooperThread.MessageHandler {

	private final LooperThread messageLoop;
	private final AirPlayServiceHandler handler;

	private enum TaskId {
		Connect,
		Disconnect,
		StartAirplay,
		StopAirplay,
		SignalDevicenameChanged,
		SignalCastFlagChanged,
	}
	
	public AirPlayService(Context context, String deviceName, MediaRender render) {
		Log.d("AirPlayService", "AirPlayService:" + deviceName);
		messageLoop = new LooperThread("AirPlayService");
		// The handler must exist before requestConnect, because the queued Connect is dispatched
		// to it.
		handler = new AirPlayServiceHandler(this, context, deviceName, render);
		requestConnect();
	}
	
	private void requestConnect() {
		Message message = Message.obtain();
		message.what = TaskId.Connect.ordinal();
		messageLoop.sendMessage(message, this);
	}
	
	public void requestDisconnect() {
		Message message = Message.obtain();
		message.what = TaskId.Disconnect.ordinal();
		messageLoop.sendMessage(message, this);
	}
	
	public void requestStartAirplay() {
		Message message = Message.obtain();
		message.what = TaskId.StartAirplay.ordinal();
		messageLoop.sendMessage(message, this);
	}
	
	public void requestStopAirplay() {
		Message message = Message.obtain();
		message.what = TaskId.StopAirplay.ordinal();
		messageLoop.sendMessage(message, this);
	}
	
	public void requestDeviceNameChange(String newName) {
		Message message = Message.obtain();
		message.obj = newName;
		message.what = TaskId.SignalDevicenameChanged.ordinal();
		messageLoop.sendMessage(message, this);
	}
	
	@Override
	public void handleMessage(Message message) {
		// Encoding and decoding use the same enum, so the ordinals agree; a what outside the
		// enum's range throws ArrayIndexOutOfBoundsException.
		TaskId id = TaskId.values()[message.what];
		switch(id) {
		case Connect:
			handler.onConnect();
			break;
		case Disconnect:
			handler.onDisconnect();
			break;
		case StartAirplay:
			handler.onStartAirplay();
			break;
		case StopAirplay:
			handler.onStopAirplay();
			break;
		case SignalDevicenameChanged:
			handler.onDeviceNameChanged((String)message.obj);
			break;
			
		case SignalCastFlagChanged:
			// arg1 equal to 1 enables casting; any other value disables it.
			handler.setCastEnabled(message.arg1 == 1);
			break;
		default:
			break;
		}
	}
}
