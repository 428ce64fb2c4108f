/*
 * Runs a one-shot keep-alive on the shared looper thread that restarts peer discovery when the
 * service is not displaying. scheduleKeepAlive replaces any pending run with one that fires at
 * once, after 10 seconds or after one minute, and handleMessage does the work without rescheduling
 * itself.
 */
package com.obrilor.cast.miracast.service;

import android.os.Message;

import com.obrilor.cast.util.LooperThread;

public class DeviceKeepAliveThread implements LooperThread.MessageHandler {
	
	private final WidiServiceImpl service;
	private final LooperThread taskThread;
	
	DeviceKeepAliveThread(WidiServiceImpl service) {
		this.service = service;
		// Uses the shared LooperThread instance, not the service's own thread; passing this with
		// each message keeps its keep-alives apart from other handlers' messages.
		this.taskThread = LooperThread.getInstance();
	}
	
	private enum TaskId {
		KeepAlive,
	}
	
	enum DelayMode {
		NoDelay,
		Delay10Sec,
		Delay1Min,
	}
	
	void clearKeepAlive() {
		this.taskThread.removeMessages(TaskId.KeepAlive.ordinal(), this);
	}
	
	void scheduleKeepAlive(DelayMode delay) {
		// Clearing first leaves at most one keep-alive pending for this handler.
		clearKeepAlive();
		Message msg = Message.obtain();
		msg.what = TaskId.KeepAlive.ordinal();
		if (delay == DelayMode.Delay1Min) {
			// One minute is 60000 ms.
			this.taskThread.sendMessageDelayed(msg, this, 1 * 60 * 1000L);
		}
		else if (delay == DelayMode.Delay10Sec) {
			this.taskThread.sendMessageDelayed(msg, this, 10 * 1000L);
		} else {
			this.taskThread.sendMessage(msg, this);
		}
	}
	
	@Override
	public void handleMessage(Message msg) {
		// what is always set from a TaskId ordinal in scheduleKeepAlive, so values() maps it back.
		TaskId tid = TaskId.values()[msg.what];
		switch (tid) {
		case KeepAlive:
			maintainConnection();
			break;
		}
	}
	
	private void maintainConnection() {
		// Discovery is skipped while a cast is displaying.
		if (service.isDisplaying()) {
			return;
		}
		service.postDiscoverPeers();
	}
	
	void release() {
	}
}
