/*
 * Displays remote pictures in a layout holding an ImageView and a SurfaceView, driven by
 * render-service callbacks. Lifecycle and media work go through the shared MessageThread with this
 * object as handler, guarded by the prepared flag: postPrepare stores the owning activity, builds
 * the PicturePresenter and controller and registers for callbacks, and postRelease undoes that.
 * Bitmaps and resource images go through a private MessageThread handled by UiMessageHandler, and
 * buffering indicators go through PicturePlayerUIController. When the surface is destroyed, the
 * service state decides whether playback is stopped or a stop signal is raised.
 */
package com.obrilor.mediarender.remotemediarender.ui.picture;

import android.content.Context;
import android.graphics.Bitmap;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.obrilor.mediarender.AppResources;
import com.obrilor.mediarender.remotemediarender.player.PlayerErrorCodes;
import com.obrilor.mediarender.remotemediarender.render.MediaRenderListener;
import com.obrilor.mediarender.remotemediarender.render.MediaRenderService;
import com.obrilor.mediarender.remotemediarender.render.MediaRenderServiceInterface;
import com.obrilor.mediarender.remotemediarender.render.MediaRenderServiceInterface.State;
import com.obrilor.mediarender.remotemediarender.ui.MediaRenderActivity;
import com.obrilor.mediarender.utils.MessageThread;
import com.obrilor.mediarender.utils.MessageThread.MessageHandler;

/**
 * 图片显示控件
 */
public class PicturePlayerUI extends RelativeLayout implements MediaRenderListener, MessageHandler {

  /**
   * These ordinals are used as what on the shared MessageThread. They overlap with UITaskId
   * values, which is why each enum has its own handler.
   */
  private static enum TaskId {
    Prepare, Release, StopMedia, SignalMediaPrepared, SignalMediaUpdate, SignalMediaStopped, SignalMediaReset
  }

  private static enum UITaskId {
    DisplayBitmap, DisplayResId
  }

  private final ImageView backgroundView;
  private MediaRenderActivity owner = null;
  private PicturePresenter presenter = null;
  private PicturePlayerUIController controller = null;
  private MessageThread messageThread = null;
  /**
   * Built on a Handler created in the constructor, so display work runs on the Looper of the
   * constructing thread.
   */
  private MessageThread uiThread = null;
  private UiMessageHandler uiHandler = null;
  /**
   * Passed to the controller, which builds its own MessageThread on it.
   */
  private Handler handler = null;
  private boolean prepared = false;

  public PicturePlayerUI(Context context, AttributeSet attrs) {
    super(context, attrs);
    LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    View view = inflater.inflate(AppResources.LayoutIds.old_picture_display, null);
    addView(view);
    backgroundView = findViewById(AppResources.IdResources.background);
    ((SurfaceView) findViewById(AppResources.IdResources.temp)).getHolder().addCallback(
        new SurfaceCallback());
    uiThread = new MessageThread(new Handler(), "PicturePlayerUIThread");
    uiHandler = new UiMessageHandler();
    handler = new Handler();
    messageThread = MessageThread.getInstance();
  }

  private void showBitmap(Bitmap bitmap) {
    backgroundView.setImageBitmap(bitmap);
    Log.i("PicturePlayerUI", "picture is displayed");
  }

  private void prepare(MediaRenderActivity owner) {
    // owner is set first because the controller constructor looks up its views through getOwner().
    this.owner = owner;
    presenter = new PicturePresenter(this);
    controller = new PicturePlayerUIController(this, handler);
    // The preparing text stays up until the SignalMediaPrepared task hides it.
    controller.postPreparing(true);
    // Registration comes after presenter and controller exist, so callbacks that reach the
    // controller find it set.
    MediaRenderService.getInstance().addListener(this);
    this.prepared = true;
    Log.i("PicturePlayerUI", "prepared");
  }

  private void release(boolean background) {
    // The background image is queued before the fields are cleared and is then shown on the
    // display thread, independent of them.
    if (background == true)
      postResId(AppResources.DrawableResources.background);
    MediaRenderService.getInstance().removeListener(this);
    this.owner = null;
    presenter = null;
    controller = null;
    prepared = false;
    Log.i("PicturePlayerUI", "released");
  }

  private void showResource(int resId) {
    if (backgroundView != null) {
      backgroundView.setImageResource(resId);
      Log.i("PicturePlayerUI", "picture is displayed");
    }
  }

  private void postStopMedia() {
    Message msg = Message.obtain();
    msg.what = TaskId.StopMedia.ordinal();
    messageThread.post(msg, this);
  }

  private void postSignalMediaReset() {
    Message msg = Message.obtain();
    msg.what = TaskId.SignalMediaReset.ordinal();
    messageThread.post(msg, this);
  }

  private void terminateOwner() {
    // Does nothing without a live owner. A top activity gets 3000 passed to terminate, and any
    // other owner gets 0.
    if (owner == null || !owner.isNotDestroyed())
      return;
    if (owner.isTopActivity())
      owner.terminate(3000);
    else
      owner.terminate(0);
  }

  void postSignalMediaStopped() {
    Message msg = Message.obtain();
    msg.what = TaskId.SignalMediaStopped.ordinal();
    messageThread.post(msg, this);
  }

  @Override
  public void onStopped(int reason) {
    Log.i("PicturePlayerUI", "onStopped");
    postSignalMediaStopped();
  }

  public void onProgress(int curr, int total) {
  }

  @Override
  public void onError(int what, int extra, String message) {
    int msgId;
    // Download failure and download abort share one message; codes not listed return without a
    // toast.
    if (extra == -4097)
      msgId = AppResources.StringResources.error_open_fail;
    else if (extra == PlayerErrorCodes.ERROR_DOWNLOAD_FAIL
        || extra == PlayerErrorCodes.ERROR_DOWNLOAD_ABORTED)
      msgId = AppResources.StringResources.error_download_fail;
    else if (extra == -1011)
      msgId = AppResources.StringResources.error_open_eos;
    else if (extra == -9000)
      msgId = AppResources.StringResources.error_decode_failed;
    else
      return;
    Toast.makeText(getContext(), msgId, Toast.LENGTH_SHORT).show();
  }

  @Override
  public void onInfo(int what, Bundle extra) {
  }

  void postBitmap(Bitmap bitmap) {
    Message msg = Message.obtain();
    msg.what = UITaskId.DisplayBitmap.ordinal();
    msg.obj = bitmap;
    // Posted with uiHandler rather than this, because the DisplayBitmap ordinal equals the Prepare
    // ordinal.
    uiThread.post(msg, uiHandler);
  }

  @Override
  public void handleMessage(Message msg) {
    // Only Prepare is handled while not prepared, so a late Release or stop signal after release
    // is dropped rather than reaching a null presenter or controller.
    TaskId taskId = TaskId.values()[msg.what];
    if (taskId != TaskId.Prepare && !prepared) {
      Log.w("PicturePlayerUI", "discarding " + taskId + " because it's not working now");
      return;
    }
    switch (taskId) {

    case Prepare:
      prepare((MediaRenderActivity) msg.obj);
      break;

    case Release:
      // arg1 1 means show the background resource during release, as encoded by postRelease.
      release(msg.arg1 == 1 ? true : false);
      break;

    case StopMedia:
      presenter.stop();
      break;

    case SignalMediaPrepared:
      presenter.onPrepared(msg.obj);
      controller.postPreparing(false);
      break;

    case SignalMediaUpdate:
      presenter.onUpdate(msg.obj);
      break;

    case SignalMediaStopped:
      presenter.onStopped();
      break;

    case SignalMediaReset:
      // A reset ends the owning activity instead of going through the presenter.
      terminateOwner();
      break;
    }
  }

  @Override
  public void onInfo(MediaRenderServiceInterface service, int action, int extra) {
    // Buffering start and end toggle the buffering indicator; 704 passes extra on as the percent.
    if (action == MediaPlayer.MEDIA_INFO_BUFFERING_START) {
      controller.postBuffering(true);
    } else if (action == MediaPlayer.MEDIA_INFO_BUFFERING_END) {
      controller.postBuffering(false);
    } else if (action == 704) {
      controller.postPercent(extra);
    }
  }

  /**
   * The activity in obj becomes owner only when the queued Prepare runs.
   */
  public void postPrepare(MediaRenderActivity owner) {
    Log.i("PicturePlayerUI", "post prepare");
    Message msg = Message.obtain();
    msg.what = TaskId.Prepare.ordinal();
    msg.obj = owner;
    messageThread.post(msg, this);
  }

  @Override
  public void onPrepared(Object picture) {
    Log.i("PicturePlayerUI", "onPrepared");
    postPrepared(picture);
  }

  public void postRelease(boolean background) {
    Log.i("PicturePlayerUI", "post release");
    Message msg = Message.obtain();
    msg.what = TaskId.Release.ordinal();
    msg.arg1 = (background == true ? 1 : 0);
    messageThread.post(msg, this);
  }

  @Override
  public void onCompleted() {
  }

  void postResId(int resId) {
    Message msg = Message.obtain();
    msg.what = UITaskId.DisplayResId.ordinal();
    msg.arg1 = resId;
    uiThread.post(msg, uiHandler);
  }

  @Override
  public void onUpdate(Object picture) {
    postUpdate(picture);
  }

  @Override
  public void onStarted() {
    Log.i("PicturePlayerUI", "onStarted");
    // Hides the buffering indicator by queuing onto the controller's thread, not the shared
    // MessageThread.
    controller.postBuffering(false);
  }

  void postPrepared(Object picture) {
    Message msg = Message.obtain();
    msg.what = TaskId.SignalMediaPrepared.ordinal();
    msg.obj = picture;
    messageThread.post(msg, this);
  }

  @Override
  public void onReset() {
    Log.i("PicturePlayerUI", "onReset");
    postSignalMediaReset();
  }

  void postUpdate(Object picture) {
    Message msg = Message.obtain();
    msg.what = TaskId.SignalMediaUpdate.ordinal();
    msg.obj = picture;
    messageThread.post(msg, this);
  }

  @Override
  public void onPaused() {
  }

  public void onResumed() {
  }

  @Override
  public void onSeekComplete() {
  }

  MediaRenderActivity getOwner() {
    return this.owner;
  }

  @Override
  public String getName() {
    return "PicturePlayerUI";
  }

  @Override
  public void setVisibility(int visibility) {
    super.setVisibility(visibility);
  }

  class UiMessageHandler implements MessageHandler {

    @Override
    public void handleMessage(Message msg) {
      // Only DisplayBitmap and DisplayResId arrive here, from postBitmap and postResId.
      UITaskId taskId = UITaskId.values()[msg.what];
      switch (taskId) {

      case DisplayBitmap:
        showBitmap((Bitmap) msg.obj);
        break;

      case DisplayResId:
        showResource(msg.arg1);
        break;
      }
    }
  }

  class SurfaceCallback implements SurfaceHolder.Callback {
    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
      Log.i("PicturePlayerUI", "surfaceDestroyed");
      // presenter is null until Prepare runs and after Release, so an unprepared view ignores the
      // surface going away.
      if (presenter == null)
        return;
      MediaRenderServiceInterface service = MediaRenderService.getInstance();
      // Playing, Preparing and Prepared have media for the presenter to stop. Created has nothing
      // loaded, so only the stopped signal is raised, and any other state does nothing.
      if (service.getState() == State.Playing || service.getState() == State.Preparing
          || service.getState() == State.Prepared) {
        Log.i("PicturePlayerUI", "postStopMedia");
        postStopMedia();
      } else if (service.getState() == State.Created) {
        Log.i("PicturePlayerUI", "postSignalMediaStopped");
        postSignalMediaStopped();
      }
    }
  }
}
