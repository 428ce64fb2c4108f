/*
 * Bridges render-service callbacks to an AudioPresenter through a shared MessageThread. Each
 * callback and post method wraps a TaskId ordinal in a Message and queues it with this object as
 * handler, and handleMessage turns the ordinal back into a TaskId and calls the presenter. A
 * Prepare task creates the presenter and sets prepared, a Release task drops it, and every other
 * task is discarded while not prepared, so the presenter is only used between those two. Error
 * callbacks become short toasts.
 */
package com.obrilor.mediarender.remotemediarender.ui.audio;

import android.content.Context;
import android.os.Bundle;
import android.os.Message;
import android.os.PowerManager;
import android.util.Log;
import android.widget.Toast;

import com.obrilor.mediarender.AppResources;
import com.obrilor.mediarender.remotemediarender.core.AdFeatureSwitch;
import com.obrilor.mediarender.remotemediarender.player.PlayerErrorCodes;
import com.obrilor.mediarender.remotemediarender.render.MediaRenderListener;
import com.obrilor.mediarender.remotemediarender.render.MediaRenderServiceInterface;
import com.obrilor.mediarender.remotemediarender.ui.AudioUiHost;
import com.obrilor.mediarender.utils.MessageThread;
import com.obrilor.mediarender.utils.MessageThread.MessageHandler;

/**
 * 音频播放显示控件
 */
public class AudioPlayerUI implements MediaRenderListener, MessageHandler {

  /**
   * Message what values are these ordinals, so reordering the constants changes what an already
   * posted number means; handleMessage indexes values() with them.
   */
  private static enum TaskId {
    Prepare, Release, PlayMedia, PauseMedia, StopMedia, SeekMedia, SignalMediaStopped, SignalMediaReset, SignalMediaSeekComplete, SignalAudioStarted
  }

  private AudioPresenter presenter = null;
  private MessageThread messageThread = null;
  /**
   * True exactly while presenter is non-null, because prepareAudio and release set both together.
   */
  private boolean prepared = false;
  private Context context = null;

  public AudioPlayerUI(Context context, AudioUiHost uiHost) {
    this.context = context;
    messageThread = MessageThread.getInstance();
  }

  private void prepareAudio(MediaRenderServiceInterface service) {
    presenter = new AudioPresenter(this);
    presenter.prepare(service);
    prepared = true;
    Log.i("AudioPlayerUI", "prepared");
  }

  private void postMediaStopped() {
    Message msg = Message.obtain();
    msg.what = TaskId.SignalMediaStopped.ordinal();
    messageThread.post(msg, this);
  }

  private void postMediaReset() {
    Message msg = Message.obtain();
    msg.what = TaskId.SignalMediaReset.ordinal();
    messageThread.post(msg, this);
  }

  private void release() {
    presenter.release();
    presenter = null;
    prepared = false;
    Log.i("AudioPlayerUI", "released");
  }

  void postRelease() {
    Log.i("AudioPlayerUI", "post release");
    Message msg = Message.obtain();
    msg.what = TaskId.Release.ordinal();
    messageThread.post(msg, this);
  }

  @Override
  public void onStopped(int reason) {
    // The reason code is not forwarded; only the stopped signal is queued for the message thread.
    postMediaStopped();
  }

  @Override
  public void onProgress(int curr, int total) {

  }

  @Override
  public void onError(int what, int extra, String message) {
    int msgId;
    // Only three extra codes get a toast; any other code returns without showing anything, and
    // what is never examined.
    if (extra == -4097)
      msgId = AppResources.StringResources.error_open_fail;
    else if (extra == PlayerErrorCodes.ERROR_DOWNLOAD_FAIL)
      msgId = AppResources.StringResources.error_download_fail;
    else if (extra == -1005)
      msgId = AppResources.StringResources.error_connection_lost;
    else
      return;
    Toast.makeText(context, msgId, Toast.LENGTH_SHORT).show();
  }

  @Override
  public void onInfo(int what, Bundle extra) {
  }

  @Override
  public void handleMessage(Message msg) {
    // An out-of-range what throws here, so only this class's own post methods should queue
    // messages with this handler.
    TaskId taskId = TaskId.values()[msg.what];
    // Prepare passes even when not prepared, while everything else, Release included, is logged
    // and dropped, so a stop or seek signal that arrives before Prepare or after Release never
    // reaches a null presenter.
    if (taskId != TaskId.Prepare && !prepared) {
      Log.w("AudioPlayerUI", "discarding " + taskId + " because it's not working now");
      return;
    }
    switch (taskId) {

    case Prepare:
      // The service reference travels in obj from postPrepare.
      prepareAudio((MediaRenderServiceInterface) msg.obj);
      break;

    case Release:
      release();
      break;

    case SignalMediaStopped:
      presenter.onMediaStopped();
      break;

    case SignalAudioStarted:
      presenter.onAudioStarted();
      break;

    case PlayMedia:
      presenter.play();
      break;

    case PauseMedia:
      presenter.pause();
      break;

    case StopMedia:
      presenter.stop();
      break;

    case SeekMedia:
      presenter.seek(msg.arg1);
      break;

    case SignalMediaReset:
      presenter.onMediaReset();
      break;

    case SignalMediaSeekComplete:
      presenter.onSeekComplete();
      break;
    }
  }

  /**
   * Starts the lifecycle. The service is handed on as obj and used only when the queued Prepare
   * runs.
   */
  public void postPrepare(MediaRenderServiceInterface service) {
    Log.i("AudioPlayerUI", "post prepare");
    Message msg = Message.obtain();
    msg.what = TaskId.Prepare.ordinal();
    msg.obj = service;
    messageThread.post(msg, this);
  }

  @Override
  public void onBufferingChanged(MediaRenderServiceInterface service, int action, int extra) {
    if (action == 701) {

    } else if (action == 702) {

    } else if (action == PlayerErrorCodes.INFO_EXTRA) {

    }
  }

  @Override
  public void onPrepared(Object renderUri) {
  }

  @Override
  public void onCompletion() {
  }

  @Override
  public void onUpdate(Object mediaInfo) {
  }

  @Override
  public void onStarted() {
    postAudioStarted();
  }

  @Override
  public void onReset() {
    postMediaReset();
  }

  @Override
  public void onPaused() {
  }

  @Override
  public void onResumed() {
  }

  @Override
  public void onSeekComplete() {
    postSeekComplete();
  }

  @Override
  public String getName() {
    return "AudioPlayerUI";
  }

  void postSeekComplete() {
    Message msg = Message.obtain();
    msg.what = TaskId.SignalMediaSeekComplete.ordinal();
    messageThread.post(msg, this);
  }

  void postAudioStarted() {
    Message msg = Message.obtain();
    msg.what = TaskId.SignalAudioStarted.ordinal();
    messageThread.post(msg, this);
  }

  PowerManager.WakeLock getWakeLock() {
    return null;
  }

  void releaseCore() {
    AdFeatureSwitch.release();
  }

  void reset() {
  }
}
