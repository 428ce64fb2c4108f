/*
 * Base renderer that turns playback commands and player status signals into messages on one shared
 * LooperThread queue, where they are handled one at a time in posting order. Public commands are
 * posted, and messageHandler later dispatches them to the abstract platform methods a subclass
 * implements. Signals from the player are posted the same way, then reported to CastReporter and
 * passed on to listeners. Listeners are filtered by the fromAirplay flag, which each onPlay signal
 * updates. Volume and mute skip the queue and act directly on the music stream.
 */
package com.obrilor.cast.render;

import android.content.Context;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Message;

import com.obrilor.cast.report.CastReporter;
import com.obrilor.cast.util.CastLog;
import com.obrilor.cast.util.LooperThread;

import java.util.ArrayList;
import java.util.List;

/**
 * 渲染器基类：控制命令和状态信号都投递到任务队列中处理，状态信号再按来源（airplay 或 dlna）通知对应的监听者。
 */
public abstract class MediaRender {

    /**
     * Shared singleton queue. MediaRenderIndirect posts its echo messages to this same queue.
     */
    protected LooperThread taskQueue = LooperThread.getInstance();
    private final CastReporter reporter;
    private final AudioManager audioManager;

    private enum TaskId {

        // 播放控制
        SetUrl, Play, Pause, Stop, SeekTo,

        // 渲染端状态信号
        SignalStarted, SignalStopped, SignalReset, SignalPaused, SignalOnPlay, SignalOnComplete, SignalError, SignalPowerDown
    }

    /**
     * Holds each listener at most once: addListener ignores null and duplicates, and
     * removeListener ignores null and absent entries.
     */
    private List<Listener> listeners;
    /**
     * False until the first onPlay signal, so until then only listeners whose isAirplay returns
     * false are notified.
     */
    private boolean fromAirplay;

    /**
     * Type 1 gives a MediaRenderIndirect; type 0 and any other value give a DlnaMediaRender.
     */
    public static MediaRender create(int type, Context context) {
        return type == 0 ? new DlnaMediaRender(context) : (type == 1 ? new MediaRenderIndirect(context) : new DlnaMediaRender(context));
    }

    protected MediaRender(Context context) {
        listeners = new ArrayList<>();
        fromAirplay = false;
        CastLog.info("MediaRender", "constructed");
        reporter = new CastReporter(context);
        audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
    }

    protected boolean isFromAirplay() {
        return fromAirplay;
    }

    public void addListener(Listener listener) {
        if (listener != null && !listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void removeListener(Listener listener) {
        if (listener != null && listeners.contains(listener)) {
            listeners.remove(listener);
        }
    }

    /**
     * Only posts a SetUrl task. The URL and metadata travel in the bundle and the source flag as
     * arg1 (1 or 0). They reach platformSetUrl later on the queue thread, so this call returns
     * before the media is loaded.
     */
    public void setDataSource(String url, String meta, boolean fromAirplay) {
        CastLog.info("MediaRender", "setDataSource from " + (fromAirplay ? "airplay" : "dlna"));
        Message msg = Message.obtain();
        msg.what = TaskId.SetUrl.ordinal();
        Bundle bundle = new Bundle();
        bundle.putString("URL", url);
        bundle.putString("META", meta);
        msg.setData(bundle);
        msg.arg1 = fromAirplay ? 1 : 0;
        taskQueue.post(msg, messageHandler);
    }


    /**
     * Like every command here, this only queues the task, and platformPlay runs later on the queue
     * thread.
     */
    public void play() {
        CastLog.info("MediaRender", "play");
        Message msg = Message.obtain();
        msg.what = TaskId.Play.ordinal();
        taskQueue.post(msg, messageHandler);
    }


    public void stop() {
        CastLog.info("MediaRender", "stop");
        Message msg = Message.obtain();
        msg.what = TaskId.Stop.ordinal();
        taskQueue.post(msg, messageHandler);
    }


    public void pause() {
        CastLog.info("MediaRender", "pause");
        Message msg = Message.obtain();
        msg.what = TaskId.Pause.ordinal();
        taskQueue.post(msg, messageHandler);
    }


    /**
     * The offset travels in arg1 and is passed unchanged to platformSeekTo.
     */
    public void seekTo(int offset) {
        CastLog.info("MediaRender", "seekTo " + offset);
        Message msg = Message.obtain();
        msg.what = TaskId.SeekTo.ordinal();
        msg.arg1 = offset;
        taskQueue.post(msg, messageHandler);
    }

    // UPnP 的 0-100 换算成媒体音量流的档位
    public void setVolume(int value) {
        CastLog.info("MediaRender", "setVolume " + value);
        int max = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        // value * max is an int product divided by the float 100f, so nothing truncates: with a
        // maximum of 15, value 50 gives round(7.5) = 8. Flag 0 requests no volume UI.
        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, Math.round(value * max / 100f), 0);
    }

    public int getVolume() {
        int max = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        // Maps the stream level back to 0-100: level 8 of 15 gives round(53.33) = 53, so a set
        // followed by a get can differ by a few points.
        return Math.round(audioManager.getStreamVolume(AudioManager.STREAM_MUSIC) * 100f / max);
    }

    public void setMute(boolean mute) {
        audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, mute ? AudioManager.ADJUST_MUTE : AudioManager.ADJUST_UNMUTE, 0);
    }

    public boolean isMute() {
        return audioManager.isStreamMute(AudioManager.STREAM_MUSIC);
    }

    /**
     * 以下信号由播放端回调触发，投递到任务队列后再通知监听者。
     */

    void signalStarted() {
        // MediaRenderAdapter calls these signals from player callbacks. Each one only posts a
        // message, so listeners run later on the queue thread, not on the caller's thread.
        CastLog.info("MediaRender", "started ");
        Message msg = Message.obtain();
        msg.what = TaskId.SignalStarted.ordinal();
        taskQueue.post(msg, messageHandler);
    }

    void signalStopped(String reason) {
        CastLog.info("MediaRender", "stopped ");
        Message msg = Message.obtain();
        msg.what = TaskId.SignalStopped.ordinal();
        // The stop reason rides in obj and becomes the argument of onStopped.
        msg.obj = reason;
        taskQueue.post(msg, messageHandler);
    }

    void signalReset() {
        CastLog.info("MediaRender", "remote render is reset state");
        Message msg = Message.obtain();
        msg.what = TaskId.SignalReset.ordinal();
        taskQueue.post(msg, messageHandler);
    }

    void signalPaused() {
        CastLog.info("MediaRender", "paused ");
        Message msg = Message.obtain();
        msg.what = TaskId.SignalPaused.ordinal();
        taskQueue.post(msg, messageHandler);
    }

    void signalOnPlay(int eventType, Bundle bundle) {
        CastLog.info("MediaRender", "onplay ");
        Message msg = Message.obtain();
        msg.what = TaskId.SignalOnPlay.ordinal();
        // arg1 carries the media event type and obj the metadata bundle. The bundle must be
        // non-null because notifyPlay reads FROMAIRPLAY from it.
        msg.arg1 = eventType;
        msg.obj = bundle;
        taskQueue.post(msg, messageHandler);
    }

    void signalOnComplete() {
        CastLog.info("MediaRender", "oncomplete ");
        Message msg = Message.obtain();
        msg.what = TaskId.SignalOnComplete.ordinal();
        taskQueue.post(msg, messageHandler);
    }

    void signalError(int what, int extra) {
        CastLog.info("MediaRender", "onError(" + what + ", " + extra + ")");
        Message msg = Message.obtain();
        msg.what = TaskId.SignalError.ordinal();
        msg.arg1 = what;
        msg.arg2 = extra;
        taskQueue.post(msg, messageHandler);
    }

    void signalPowerDown() {
        CastLog.info("MediaRender", "power down");
        Message msg = Message.obtain();
        msg.what = TaskId.SignalPowerDown.ordinal();
        taskQueue.post(msg, messageHandler);
    }

    /**
     * Dispatches on msg.what, which must be an ordinal of this class's TaskId. Control tasks call
     * the subclass platform methods, and signal tasks call the notify methods.
     */
    private LooperThread.MessageHandler messageHandler = new LooperThread.MessageHandler() {
        @Override
        public void handleMessage(Message msg) {
            TaskId taskId = TaskId.values()[msg.what];
            switch (taskId) {
                case SetUrl: {
                    Bundle meta = msg.getData();
                    String url = meta.getString("URL");
                    String pinfo = meta.getString("META");

                    // arg1 == 1 restores the airplay flag packed by setDataSource. The boolean
                    // result is ignored here.
                    platformSetUrl(url, pinfo, msg.arg1 == 1);
                    break;
                }

                case Play:
                    platformPlay();
                    break;

                case Stop:
                    platformStop();
                    break;

                case Pause:
                    platformPause();
                    break;

                case SeekTo:
                    platformSeekTo(msg.arg1);
                    break;

                case SignalStarted:
                    notifyStarted();
                    break;

                case SignalStopped:
                    notifyStopped((String)msg.obj);
                    break;

                case SignalReset:
                    notifyReset();
                    break;

                case SignalPaused:
                    notifyPaused();
                    break;

                case SignalOnPlay:
                    notifyPlay(msg.arg1, (Bundle) msg.obj);
                    break;

                case SignalOnComplete:
                    notifyComplete();
                    break;

                case SignalError:
                    notifyError(msg.arg1, msg.arg2);
                    break;

                case SignalPowerDown:
                    notifyPowerDown();
                    break;
            }
        }
    };

    /**
     * Each notify method reports to CastReporter first, then calls only the listeners that pass
     * shouldNotify. notifyComplete skips the reporter, and notifyPowerDown only reports.
     */
    private void notifyStarted() {
        reporter.onStarted();
        for (Listener listener : listeners) {
            if (shouldNotify(listener)) {
                logNotification(listener, "onStarted");
                listener.onStarted();
            }
        }
    }

    private void notifyStopped(String stopResult) {
        reporter.onStopped(stopResult);
        for (Listener listener : listeners) {
            if (shouldNotify(listener)) {
                logNotification(listener, "onStopped");
                listener.onStopped(stopResult);
            }
        }
    }

    private void notifyReset() {
        reporter.onReset();
        for (Listener listener : listeners) {
            if (shouldNotify(listener)) {
                logNotification(listener, "onReset");
                listener.onReset();
            }
        }
    }

    private void notifyPaused() {
        reporter.onPaused();
        for (Listener listener : listeners) {
            if (shouldNotify(listener)) {
                logNotification(listener, "onPaused");
                listener.onPaused();
            }
        }
    }

    private void notifyPlay(int mediaType, Bundle meta) {
        reporter.onPlay(mediaType, meta);
        // The only place fromAirplay changes. It is set before the loop, so this onPlay and all
        // later events go to listeners of the new source.
        fromAirplay = meta.getBoolean("FROMAIRPLAY");
        for (Listener listener : listeners) {
            if (shouldNotify(listener)) {
                logNotification(listener, "onPlay");
                listener.onPlay(mediaType, meta);
            }
        }
    }

    private void notifyComplete() {
        for (Listener listener : listeners) {
            if (shouldNotify(listener)) {
                logNotification(listener, "onComplete");
                listener.onComplete();
            }
        }
    }

    private void notifyError(int what, int extra) {
        reporter.onError(what, extra);
        for (Listener listener : listeners) {
            if (shouldNotify(listener)) {
                logNotification(listener, "onError");
                // Listeners receive errors through onError with both codes unchanged.
                listener.onError(what, extra);
            }
        }
    }

    private void notifyPowerDown() {
        reporter.sendPowerDown();
    }

    /**
     * airplay / dlna 派生类实现的接口
     */
    protected abstract boolean platformSetUrl(String url, String pinfo, boolean fromAirplay);

    protected abstract void platformPlay();

    protected abstract void platformStop();

    protected abstract void platformPause();

    protected abstract void platformSeekTo(int offset);



    public abstract int getDuration();


    public abstract int getPosition();

    public static enum MediaType {
        Video, Audio, Image, Unknown
    }

    /**
     * Each listener declares its source through isAirplay, which decides whether it receives
     * events and how its notifications are labelled in the log.
     */
    public interface Listener {
        void onStarted();

        void onStopped(String stopResult);

        void onReset();

        void onPaused();

        void onPlay(int mediaType, Bundle meta);

        void onComplete();

        void onError(int what, int extra);
        boolean isAirplay();
    }


    /**
     * Inner, not static, so it is built through a render instance, normally via createEvent.
     */
    public class RenderEvent {
        public int type;
        public Object payload;
        public int arg1;
        public int arg2;

        RenderEvent(int type, Object payload, int arg1, int arg2) {
            this.type = type;
            this.arg1 = arg1;
            this.arg2 = arg2;
            this.payload = payload;
        }
    }

    /**
     * 创建事件（事件类型 + 事件数据），arg1 与 arg2 默认为 -1
     */
    public RenderEvent createEvent(int event, Object data) {
        return new RenderEvent(event, data, -1, -1);
    }

    /**
     * Ignores every event by default. DlnaMediaRender overrides it to receive its adapter.
     */
    public void handleEvent(RenderEvent event) {

    }

    // 只通知与当前播放来源一致的监听者
    private boolean shouldNotify(Listener listener) {
        return fromAirplay ? listener.isAirplay() : !listener.isAirplay();
    }

    private static void logNotification(Listener listener, String event) {
        CastLog.verbose("MediaRender", "notify " + event + " to " + (listener.isAirplay() ? "AirplayListener" : "DLNAListener"));
    }

}
