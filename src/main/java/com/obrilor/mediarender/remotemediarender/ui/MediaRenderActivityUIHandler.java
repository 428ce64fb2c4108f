package com.obrilor.mediarender.remotemediarender.ui;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;

import com.obrilor.mediarender.AppResources;
import com.obrilor.mediarender.remotemediarender.ad.AdFeatureSwitch;
import com.obrilor.mediarender.remotemediarender.render.MediaRenderService;
import com.obrilor.mediarender.remotemediarender.render.MediaRenderServiceInterface;
import com.obrilor.mediarender.remotemediarender.ui.picture.PicturePlayerUI;
import com.obrilor.mediarender.remotemediarender.ui.video.VideoPlayerUI;
import com.obrilor.mediarender.utils.MessageThread;

public class MediaRenderActivityUIHandler implements MessageThread.MessageHandler {

	/**
	 * Sent as ordinals in Message.what and mapped back by index in handleMessage.
	 */
	private enum UITaskId {
		Release,
		AttachUI,
		DetachUI,
		
		KeyCenterDown,
		KeyCenterUp,
		
		KeyLeftRightDown,
		KeyScrollLongPress,
		KeyMenuUp,
		
		Terminate,
	}
	
	private MediaRenderActivity activity = null;
	private MessageThread dispatcher = null;

	private VideoPlayerUI videoPlayer = null;
	private PicturePlayerUI picturePlayer = null;
	
	private MediaRenderServiceInterface.MediaType mediaType = null;
	/**
	 * True between a completed attach and the next detach; every key step checks it first.
	 */
	private boolean attached = false;
	
	MediaRenderActivityUIHandler(MediaRenderActivity activity, Handler handler)
	{
		this.activity = activity;
		// A separate MessageThread on the activity's Handler, distinct from the activity's shared
		// dispatcher; releaseUi releases this one.
		dispatcher = new MessageThread(handler, "MediaRenderActivityUIHandler");
	}

	private void attachUi(int type, Bundle data) {
		Log.i("MediaRenderActivity", "onAttachUI");
		// The int is a MediaType ordinal: out of range it throws ArrayIndexOutOfBoundsException,
		// and a type other than VIDEOTYPE or IMAGETYPE throws IllegalArgumentException before
		// attached is set.
		mediaType = MediaRenderServiceInterface.MediaType.values()[type];
		switch (mediaType)
		{
		case VIDEOTYPE:	
			videoPlayer = activity.findViewById(AppResources.IdResources.videocontrol);
			videoPlayer.setVisibility(View.VISIBLE);			
			activity.findViewById(AppResources.IdResources.picturecontrol).setVisibility(View.GONE);			
			if (AdFeatureSwitch.isAdEnabled()) {
				videoPlayer.findViewById(AppResources.IdResources.iv_ad).setVisibility(View.VISIBLE);
			}
			
			videoPlayer.requestPrepare(activity, data);
			
			break;
		case IMAGETYPE:
			picturePlayer = activity.findViewById(AppResources.IdResources.picturecontrol);
			picturePlayer.setVisibility(View.VISIBLE);			
			activity.findViewById(AppResources.IdResources.videocontrol).setVisibility(View.GONE);
			// The picture player is prepared with the activity only; the bundle is not passed on
			// in this branch.
			picturePlayer.postPrepare(activity);
			break;
		default:
			throw new IllegalArgumentException("unexpected media type:" + mediaType);
		}
		
		attached = true;
	}

	/**
	 * init is forwarded only to the picture player's release, and the video player is released the
	 * same way either time. Both references are cleared so later key steps find no player.
	 */
	private void detachUi(boolean init) {
		Log.i("MediaRenderActivity", "onDetachUI");
		if (videoPlayer != null)
		{
			videoPlayer.requestRelease();			
			videoPlayer = null;
		}		
		if (picturePlayer != null)
		{
			picturePlayer.postRelease(init);
			picturePlayer = null;
		}
		attached = false;
	}

	private void scrollLongPress(boolean forward) {
		// Like the other key steps, this does nothing unless a video player is attached and
		// View.isShown holds, meaning the view and all its ancestors are visible and attached.
		if (!attached)	return;
		if (videoPlayer != null)
		{
			if (videoPlayer.isShown())
			{
				videoPlayer.requestLongPress(forward);
			}
		}
	}

	private void releaseUi() {
		dispatcher.release();
	}

	private void keyCenterDown() {
		if (!attached)	return;
		if (videoPlayer != null)
		{
			if (videoPlayer.isShown())
			{
				videoPlayer.requestCenterKeyDown();
			}
		}
	}

	private void keyCenterUp() {
		if (!attached)	return;
		if (videoPlayer != null)
		{
			if (videoPlayer.isShown())
			{
				videoPlayer.requestCenterKeyUp();
			}
		}
	}

	private void keyLeftRightDown() {
		if (!attached)	return;
		if (videoPlayer != null)
		{
			if (videoPlayer.isShown())
			{
				videoPlayer.requestLeftRightKeyDown();
			}
		}
	}

	private void keyMenuUp() {
		if (!attached)	return;
		if (videoPlayer != null)
		{
			if (videoPlayer.isShown())
			{
				videoPlayer.requestMenuKeyUp();
			}
		}
	}

	private void terminateUi() {
		MediaRenderServiceInterface service = MediaRenderService.getInstance();
		// Terminate is dropped, not retried, unless the service is idle and its state is Null.
		if (!service.isIdle() || service.getState() != MediaRenderServiceInterface.State.Null)
		{
			Log.w("MediaRenderActivity", "dismiss terminate because service is not idle");
			return;
		}
		
		Log.i("MediaRenderActivity", "terminate ui");
		// finish runs first, then destroyAndRelease marks the activity Destroyed so its onDestroy
		// skips a second Release.
		activity.finish();		
		activity.destroyAndRelease();
	}

	void requestRelease() {
		Message message = Message.obtain();
		message.what = UITaskId.Release.ordinal();
		dispatcher.sendMessage(message, this);
	}

	void requestAttach(int type, Bundle data) {
		Message message = Message.obtain();
		message.what = UITaskId.AttachUI.ordinal();
		message.arg1 = type;
		message.obj = data;
		dispatcher.sendMessage(message, this);
	}

	@Override
	public void handleMessage(Message msg) {
		UITaskId taskId = UITaskId.values()[msg.what];
		switch (taskId) {
		case AttachUI:
			attachUi(msg.arg1, (Bundle) msg.obj);
			break;
		case DetachUI:
			// arg1 of 1 means init; any other value is treated as false.
			detachUi(msg.arg1 == 1 ? true : false);
			break;
		case KeyCenterDown:
			keyCenterDown();
			break;
		case KeyCenterUp:
			keyCenterUp();
			break;
		case KeyLeftRightDown:
			keyLeftRightDown();
			break;
		case KeyScrollLongPress:
			// arg1 of 1 means forward (right key); anything else means backward.
			scrollLongPress(msg.arg1 == 1 ? true : false);
			break;
		case KeyMenuUp:
			keyMenuUp();
			break;
		case Release:
			releaseUi();
			break;
		case Terminate:
			terminateUi();
			break;
		}
	}

	/**
	 * init travels as 1 or 0 in arg1 and is read back in handleMessage.
	 */
	void requestDetach(boolean init) {
		Message message = Message.obtain();
		message.what = UITaskId.DetachUI.ordinal();
		message.arg1 = (init ? 1 : 0);
		dispatcher.sendMessage(message, this);
	}

	void requestCenterDown() {
		Message message = Message.obtain();
		message.what = UITaskId.KeyCenterDown.ordinal();
		dispatcher.sendMessage(message, this);		
	}

	void requestScrollLongPress(boolean forward) {
		Message message = Message.obtain();
		message.what = UITaskId.KeyScrollLongPress.ordinal();
		message.arg1 = (forward ? 1 : 0);
		dispatcher.sendMessage(message, this);		
	}

	void requestCenterUp() {
		Message message = Message.obtain();
		message.what = UITaskId.KeyCenterUp.ordinal();
		dispatcher.sendMessage(message, this);		
	}

	void requestLeftRightDown() {
		Message message = Message.obtain();
		message.what = UITaskId.KeyLeftRightDown.ordinal();
		dispatcher.sendMessage(message, this);				
	}

	void requestMenuUp() {
		Message message = Message.obtain();
		message.what = UITaskId.KeyMenuUp.ordinal();
		dispatcher.sendMessage(message, this);						
	}

	void requestTerminate() {
		Message message = Message.obtain();
		message.what = UITaskId.Terminate.ordinal();
		dispatcher.sendMessage(message, this);		
	}
}
