/*
 * Hosts the full-screen player for remotely cast video or pictures, and turns lifecycle and
 * remote-key events into queued messages. Lifecycle work (prepare, release, terminate,
 * cancel-terminate, simulated key) is posted as TaskId messages to the shared MessageThread and
 * comes back through handleMessage. handleMessage forwards UI work to MediaRenderActivityUIHandler
 * through its request methods. Other code reaches the running screen through the static instance
 * to swap media (notifyPrepare), schedule a delayed close (terminate) or cancel it. onCreate sets
 * state to Created and destroyAndRelease sets it to Destroyed, which keeps Release from being
 * queued twice.
 */
package com.obrilor.mediarender.remotemediarender.ui;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.WindowManager;

import com.obrilor.mediarender.AppResources;
import com.obrilor.mediarender.remotemediarender.ad.AdFeatureSwitch;
import com.obrilor.mediarender.remotemediarender.render.MediaRenderServiceInterface;
import com.obrilor.mediarender.utils.MessageThread;

import java.util.List;

public class MediaRenderActivity extends Activity implements MessageThread.MessageHandler {

	/**
	 * Message codes for the shared dispatcher; each is sent as its ordinal in Message.what and
	 * mapped back by index in handleMessage, so a what value outside 0..4 throws
	 * ArrayIndexOutOfBoundsException.
	 */
	private enum TaskId
	{
		Release,
		Terminate,
		CancelTerminate,
		SimulateKeyB,
		Prepare,
	}

	enum State
	{
		Created,
		Destroyed,
	}
	
	/**
	 * Static handle to the most recently created screen; null before onCreate and after release
	 * clears it.
	 */
	private static MediaRenderActivity instance = null;
	
	private MessageThread dispatcher = null;
	private MediaRenderActivityUIHandler uiHandler = null;

	private State state = null;

	/**
	 * Media type ordinal from the launching intent or the latest prepare; -1 means none was given.
	 */
	private int mediaType = -1;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.i("MediaRenderActivity", "onCreate");

		setContentView(AppResources.LayoutIds.old_media_display);
		instance = this;
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		
		onPrepareView();
		MediaRenderServiceInterface.initialize(getApplicationContext());
		// The no-argument Handler is built here, so the UI handler is bound to the looper of the
		// thread running onCreate.
		uiHandler = new MediaRenderActivityUIHandler(this, new Handler());
		dispatcher = MessageThread.getInstance();
		int type = getIntent().getIntExtra("MediaType", -1);
		// Without a MediaType extra nothing is prepared and state stays null, so isNotDestroyed
		// still reports true and onResume still posts the simulated key.
		if (type == -1) {
			return;
		}
		
		Bundle data = getIntent().getBundleExtra("META");
		mediaType = type;
		
		state = State.Created;
		// init=true marks the first prepare of this screen, while notifyPrepare sends false; the
		// flag travels in arg2 and reaches the picture player's release during detach.
		sendPrepare(mediaType, data, true);
	}

	public static MediaRenderActivity getInstance() {
		return instance;
	}

	private void sendPrepare(int type, Bundle data, boolean init)
	{
		Message message = Message.obtain();
		message.what = TaskId.Prepare.ordinal();
		message.arg1 = type;	//type of video or picture.
		message.arg2 = (init ? 1 : 0);
		message.obj = data;
		dispatcher.sendMessage(message, this);
	}
	
	private void handlePrepare(int type, Bundle data, boolean init)
	{
		Log.i("MediaRenderActivity", "onNotifyPrepare");
		mediaType = type;
		// Detach is queued before attach, so any player still held is released before the one for
		// the new type is attached.
		uiHandler.requestDetach(init);
		uiHandler.requestAttach(mediaType, data);		
	}
	
	private static boolean isNavigationKey(int keyCode)
	{
		switch (keyCode) {
		case KeyEvent.KEYCODE_ENTER:
		case KeyEvent.KEYCODE_DPAD_CENTER:
		case KeyEvent.KEYCODE_DPAD_LEFT:
		case KeyEvent.KEYCODE_DPAD_RIGHT:
			return true;
		default:
			break;
		}
		
		return false;
	}
	
	private static boolean isControlKey(int keyCode) {
		switch (keyCode) {
		case KeyEvent.KEYCODE_MENU:
		case KeyEvent.KEYCODE_ENTER:
		case KeyEvent.KEYCODE_DPAD_CENTER:
		case KeyEvent.KEYCODE_DPAD_LEFT:
		case KeyEvent.KEYCODE_DPAD_RIGHT:
			return true;
		default:
			break;
		}
		return false;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (isNavigationKey(keyCode)) {
			switch (keyCode) {
			case KeyEvent.KEYCODE_ENTER:
			case KeyEvent.KEYCODE_DPAD_CENTER:
				uiHandler.requestCenterDown();
				break;
			case KeyEvent.KEYCODE_DPAD_LEFT:
			case KeyEvent.KEYCODE_DPAD_RIGHT:
				// Queues a long-press scroll (forward for right, backward for left) and then the
				// plain left/right down; returning true consumes the key so super never sees it.
				uiHandler.requestScrollLongPress(keyCode == KeyEvent.KEYCODE_DPAD_RIGHT);
				uiHandler.requestLeftRightDown();
				break;
			}
			return true;
		}
		
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		// Menu is handled only on key up, because its down falls through to super; up events for
		// enter, center, left and right all map to the same center-up request.
		if (isControlKey(keyCode)) {
			switch (keyCode) {
			case KeyEvent.KEYCODE_MENU:
				uiHandler.requestMenuUp();
				break;
			case KeyEvent.KEYCODE_ENTER:
			case KeyEvent.KEYCODE_DPAD_CENTER:
			case KeyEvent.KEYCODE_DPAD_LEFT:
			case KeyEvent.KEYCODE_DPAD_RIGHT:
				uiHandler.requestCenterUp();
				break;
			}
			return true;
		}
		return super.onKeyUp(keyCode, event);
	}
	
	@Override
	protected void onPause() {
		Log.i("MediaRenderActivity", "onPause");
		super.onPause();
	}

	
	private void sendSimulateKey()
	{
		Message message = Message.obtain();		
		message.what = TaskId.SimulateKeyB.ordinal();
		dispatcher.sendMessage(message, this);
	}
	
	private void broadCastCastStarted() {
		Intent intent = new Intent();
		intent.setAction("android.intent.action.CASTSTARTED");
		intent.putExtra("CASTTYPE", "DLNA");
		this.sendBroadcast(intent);
	}
	
	@Override
	protected void onResume() {
		Log.i("MediaRenderActivity", "onResume");
		// Each resume posts a simulated key unless the screen is already marked Destroyed, then
		// broadcasts a cast-started notice with CASTTYPE DLNA.
		if (state != State.Destroyed)
		{
			sendSimulateKey();
		}

		broadCastCastStarted();
		
		super.onResume();
	}

	@Override
	protected void onDestroy() {
		Log.i("MediaRenderActivity", "onDestroy");
		// Skipped when terminateUi has already called destroyAndRelease, so Release is queued only
		// once.
		if (state != State.Destroyed)
		{
			destroyAndRelease();
		}
		super.onDestroy();
	}
	
	private void release() {
		Log.i("MediaRenderActivity", "onRelease");
		// Players are detached with init=true before the UI handler's own dispatcher is released.
		uiHandler.requestDetach(true);
		uiHandler.requestRelease();
		
		// Keeps an older screen being torn down from clearing a newer screen that already took the
		// static handle in its onCreate.
		if (instance == this)
		{
			instance = null;
		}
		Log.i("MediaRenderActivity", "released");
	}
	
	private void terminateUi() {
		uiHandler.requestTerminate();		
	}

	// Drops any pending terminate request.
	private void removePendingTerminate() {
		// Removes only Terminate messages still queued when this CancelTerminate is handled; a
		// terminate posted afterwards still fires.
		dispatcher.removeMessages(TaskId.Terminate.ordinal(), this);		
	}

	private void triggerSimulateKey() {
		AdFeatureSwitch.simulateKeyB();
	}
	
	private void onPrepareView() {
	}
	
	/**
	 * After delayMillis the UI handler is asked to terminate, and it finishes the screen only if
	 * the render service is idle with state Null.
	 */
	public void terminate(int delayMillis) {
		Message message = Message.obtain();
		message.what = TaskId.Terminate.ordinal();
		dispatcher.sendMessageDelayed(message, this, delayMillis);

	}

	/**
	 * Reuses this screen for new media: a pending delayed terminate is dropped first, then a
	 * non-initial prepare (init=false) is queued.
	 */
	public void notifyPrepare(int type, Bundle data) {
		Log.i("MediaRenderActivity", "notifyPrepare");
		cancelTerminate();
		sendPrepare(type, data, false);
	}

	@Override
	public void handleMessage(Message msg) {
		TaskId taskId = TaskId.values()[msg.what];
		switch (taskId) {
		case Prepare:
			handlePrepare(msg.arg1, (Bundle) msg.obj, (msg.arg2 == 1 ? true : false));			
			break;
		case Release:
			release();
			break;
		case Terminate:
			terminateUi();
			break;
		case CancelTerminate:
			removePendingTerminate();
			break;
		case SimulateKeyB:
			triggerSimulateKey();
			break;
		}
	}
	
	public boolean isNotDestroyed() {
		return (state != State.Destroyed);			
	}
	
	/**
	 * True when the top activity of the most recent running task belongs to this app's package;
	 * false if either package name is null.
	 */
	public boolean isTopActivity() {
		String myPkgName = getPackageName();
		ActivityManager am = (ActivityManager)getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningTaskInfo> list = am.getRunningTasks(1);
        String activePkgName = null;
        if(null != list){
        	ActivityManager.RunningTaskInfo task =list.get(0);
        	ComponentName cn = task.topActivity;
        	activePkgName = cn.getPackageName();
        }
        if(null == activePkgName || null == myPkgName){
        	return false;
        }
        if(activePkgName.equals(myPkgName)){
        	return true;
        }
        return false;
	}
	
	/**
	 * Marks Destroyed before queuing Release so a later onDestroy skips a second release; this
	 * does not call finish.
	 */
	public void destroyAndRelease() {
		state = State.Destroyed;
		Message message = Message.obtain();
		message.what = TaskId.Release.ordinal();
		dispatcher.sendMessage(message, this);
	}

	void cancelTerminate() {		
		Message message = Message.obtain();
		message.what = TaskId.CancelTerminate.ordinal();
		dispatcher.sendMessage(message, this);
	}
}
