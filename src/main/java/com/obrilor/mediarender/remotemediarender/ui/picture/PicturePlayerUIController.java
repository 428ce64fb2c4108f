/*
 * Shows and hides the buffering spinner and progress text that live in the owning activity's
 * layout. Callers post ShowBuffering, UpdateBufferingPercent or ShowPreparing messages, with arg1
 * as payload, to a MessageThread built on the Handler given at construction, and handleMessage
 * applies them to the views. Buffering and preparing share one TextView, so whichever task runs
 * last decides what that text shows.
 */
package com.obrilor.mediarender.remotemediarender.ui.picture;

import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.TextView;

import com.obrilor.mediarender.AppResources;
import com.obrilor.mediarender.utils.MessageThread;
import com.obrilor.mediarender.utils.MessageThread.MessageHandler;

public class PicturePlayerUIController implements MessageHandler {

  private static enum UITaskId {
    ShowBuffering, UpdateBufferingPercent, ShowPreparing
  }

  private PicturePlayerUI owner = null;
  private ImageView bufferingView = null;
  private TextView bufferingInfo = null;
  private Animation bufferingAnimation = null;
  private MessageThread messageThread = null;

  PicturePlayerUIController(PicturePlayerUI owner, Handler handler) {
    this.owner = owner;
    messageThread = new MessageThread(handler, "PicturePlayerUIControllerUIThread");
    // owner.getOwner() must already be non-null, which holds because PicturePlayerUI sets its
    // owner before creating this controller.
    bufferingView = this.owner.getOwner().findViewById(AppResources.IdResources.buffering);
    bufferingInfo = this.owner.getOwner().findViewById(AppResources.IdResources.buffering_info);
    bufferingAnimation = AnimationUtils.loadAnimation(owner.getContext(),
        AppResources.AnimResources.buffer_rotate);
    // Linear interpolation keeps the rotation speed constant.
    bufferingAnimation.setInterpolator(new LinearInterpolator());
  }

  private void updatePercent(int percent) {
    String prefix = owner.getResources().getString(AppResources.StringResources.download_percent);
    // For percent 45 the text becomes the download_percent string followed by "45%".
    String postfix = percent + "%";
    bufferingInfo.setText(prefix + postfix);
  }

  private void setBuffering(boolean start) {
    if (start) {
      bufferingView.setVisibility(View.VISIBLE);
      bufferingInfo.setVisibility(View.VISIBLE);
      bufferingView.startAnimation(bufferingAnimation);
    } else {
      // Stopping clears the animation started above, then hides both views.
      bufferingView.clearAnimation();
      bufferingView.setVisibility(View.GONE);
      bufferingInfo.setVisibility(View.GONE);
    }
  }

  private void setPreparing(boolean start) {
    if (start) {
      bufferingInfo.setText(AppResources.StringResources.download_preparing);
      bufferingInfo.setVisibility(View.VISIBLE);
    } else {
      bufferingInfo.setVisibility(View.GONE);
      // Hiding also empties the text, so a buffering start after a preparing phase shows an empty
      // line until a percent arrives.
      bufferingInfo.setText("");
    }
  }

  void postPercent(int percent) {
    Message msg = Message.obtain();
    msg.what = UITaskId.UpdateBufferingPercent.ordinal();
    msg.arg1 = percent;
    messageThread.post(msg, this);
  }

  @Override
  public void handleMessage(Message msg) {
    UITaskId taskId = UITaskId.values()[msg.what];
    switch (taskId) {

    case ShowBuffering:
      // arg1 is 1 for start and 0 for stop, as encoded by postBuffering and postPreparing.
      setBuffering(msg.arg1 == 1 ? true : false);
      break;

    case UpdateBufferingPercent:
      updatePercent(msg.arg1);
      break;

    case ShowPreparing:
      setPreparing(msg.arg1 == 1 ? true : false);
      break;
    }
  }

  void postBuffering(boolean start) {
    Message msg = Message.obtain();
    msg.what = UITaskId.ShowBuffering.ordinal();
    msg.arg1 = (start == true ? 1 : 0);
    messageThread.post(msg, this);
  }

  void postPreparing(boolean start) {
    Message msg = Message.obtain();
    msg.what = UITaskId.ShowPreparing.ordinal();
    msg.arg1 = (start == true ? 1 : 0);
    messageThread.post(msg, this);
  }
}
