/*
 * Runs the media renderer by turning public calls and player events into Messages. Each Message
 * carries a TaskId ordinal and is queued on handlerThread, whose handleMessage works through them
 * one at a time, calling PlayerManager or the listener list. Seek, URL, play, stop and pause
 * requests go first to CommandScheduler with an insertFront flag. Prepare, display, ad player and
 * listener requests are posted directly. The package-private post* and notify* methods are the
 * entry points for player-side events, and notify* turns state changes into listener callbacks.
 * Audio focus is requested on SetURI and Play and abandoned on Stop, and a focus change or a
 * power-down broadcast is itself posted as a Message.
 */
package com.obrilor.mediarender.remotemediarender.render;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Message;
import android.util.Base64;
import android.util.Log;
import android.view.SurfaceHolder;

import com.obrilor.mediarender.remote.MediaTypeRetriever;
import com.obrilor.mediarender.remotemediarender.player.AdPlayer;
import com.obrilor.mediarender.utils.MessageThread;

import java.util.ArrayList;
import java.util.List;

public class MediaRenderService extends MediaRenderServiceInterface implements AudioManager.OnAudioFocusChangeListener,
        MessageThread.MessageHandler {
    private final static String TAG = "MediaRenderService";

    /**
     * Does the actual playback; it receives this service in its constructor, and every
     * player-facing case in handleMessage delegates to it.
     */
    private final PlayerManager playerManager;
    /**
     * Only modified inside handleMessage, through handleAddListener and handleRemoveListener;
     * duplicates are rejected by an equals check.
     */
    private final List<MediaRenderListener> listeners;
    /**
     * Serial queue that delivers every posted Message back to handleMessage, because this class is
     * passed as the handler.
     */
    private final MessageThread handlerThread;
    private final CommandScheduler commandScheduler;
    /**
     * Used to look up the AudioManager on each focus call and to register powerDownReceiver.
     */
    private final Context context;
    /**
     * Starts as "", is set only after SetURI accepts a known media type, and is cleared back to ""
     * on Reset.
     */
    private String currentUrl;

    /**
     * Name of the last TaskId posted; together with lastCommandHandled it is only read by the log
     * line in isIdle.
     */
    private String lastCommandToHandle = null;
    private String lastCommandHandled = null;

    @Override
    public int getPosition() {
        return playerManager.getPosition();
    }

    /**
     * Every post* method follows the same pattern: obtain a pooled Message, store the TaskId
     * ordinal in what and the payload in arg1, arg2 or obj, queue it, and record the task name.
     */
    void postSeekTo(int position) {
        Message msg = Message.obtain();
        msg.what = TaskId.SeekTo.ordinal();
        msg.arg1 = position;
        handlerThread.sendMessage(msg, this);
        // Converting the ordinal back through TaskId.values() yields the constant's name, for
        // example "SeekTo".
        lastCommandToHandle = TaskId.values()[msg.what].toString();
    }

    void postMediaInfo(int what, int extra) {
        Message msg = Message.obtain();
        msg.what = TaskId.NotifyMediaInfo.ordinal();
        msg.arg1 = what;
        msg.arg2 = extra;
        handlerThread.sendMessage(msg, this);
        lastCommandToHandle = TaskId.values()[msg.what].toString();
    }


    void postMediaError(int what, int extra, String msg) {
        Message message = Message.obtain();
        message.what = TaskId.NotifyMediaError.ordinal();
        message.arg1 = what;
        message.arg2 = extra;
        // The detail text rides in obj and is read back as a String by the NotifyMediaError case.
        message.obj = msg;
        handlerThread.sendMessage(message, this);
        lastCommandToHandle = TaskId.values()[message.what].toString();
    }

    @Override
    public void seekTo(int position, boolean insertFront) {
        // Command is an inner class, so it is created through the scheduler instance; the position
        // goes into the command rather than into a Message.
        CommandScheduler.Command command = commandScheduler.new Command(CommandScheduler.CommandType.SEEKTO,position);
        commandScheduler.postAddCommand(command,insertFront);
    }

    @Override
    public void handleMessage(Message msg) {
        // Each what value comes from TaskId.ordinal(), so the index is in range; a TaskId with no
        // case below is silently ignored but still recorded as handled.
        TaskId taskId = TaskId.values()[msg.what];
        switch (taskId) {
            case Release:
                release();
                break;
            case SetURI:
                String url = msg.getData().getString("URL");
                // The URL is copied into meta so that MediaTypeRetriever and onMediaTypeChanged
                // listeners see it alongside the other metadata.
                Bundle meta = msg.getData().getBundle("META");
                // meta must be non-null here, because it is written to before any check.
                meta.putString("URL",url);
                // MediaTypeRetriever returns its own enum, which is mapped to MediaType by
                // ordinal, so both enums must keep their constants in the same order.
                MediaType mediaType = MediaType.values()[MediaTypeRetriever.getMediaType(url, meta).ordinal()];
                if (mediaType == MediaType.UNKNOWN) {
                    // The return, unlike break, skips the player, the listeners and the
                    // lastCommandHandled update, so an unrecognised URL leaves everything as it
                    // was.
                    return;
                }
                for (MediaRenderListener listener : listeners) {
                    if (listener != null) {
                        // Listeners learn the new type before the player receives the URL.
                        listener.onMediaTypeChanged(mediaType.ordinal(), meta);
                    }
                }
                playerManager.setUrl(url, meta);
                currentUrl = url;
                requestAudioFocus();
                break;
            case Prepare:
                playerManager.prepare();
                break;
            case SetAdPlayer:
                playerManager.setAdPlayer((AdPlayer)msg.obj);
                break;
            case Play:
                playerManager.play();
                // Focus is requested again here as well as on SetURI, so playing after a Stop,
                // which abandoned focus, gets it back.
                requestAudioFocus();
                break;
            case Stop:
                playerManager.stop();
                abandonAudioFocus();
                break;
            case Reset:
                playerManager.reset();
                currentUrl = "";
                break;
            case SeekTo:
                playerManager.seekTo(msg.arg1);
                break;
            case Pause:
                playerManager.pause();
                break;
            case SetDisplay:
                playerManager.setDisplay((SurfaceHolder) msg.obj);
                break;
            case NotifyMediaPrepared:
                playerManager.onMediaPrepared(msg.obj);
                break;
            case NotifyMediaUpdate:
                playerManager.onMediaUpdate(msg.obj);
                break;
            case AddListener:
                handleAddListener((MediaRenderListener) msg.obj);
                break;
            case RemoveListener:
                handleRemoveListener((MediaRenderListener) msg.obj);
                break;
            case NotifyMediaInfo:
                handleMediaInfo(msg.arg1,msg.arg2);
                break;
            case NotifyMediaError:
                handleMediaError(msg.arg1, msg.arg2, (String) msg.obj);
                break;
            case NotifyMediaComplete:
                handleMediaComplete();
                break;
            case NotifyMediaSeekComplete:
                handleMediaSeekComplete();
                break;
            case NotifyVideoSizeChanged:
                handleVideoSizeChanged(msg.arg1, msg.arg2);
                break;
            case NotifyPowerDown:
                handlePowerDown();
                break;
        }
        // Reached by every case except the UNKNOWN early return in SetURI.
        lastCommandHandled = taskId.toString();
    }

    /**
     * Only the ordinals travel inside Messages; each post method and handleMessage share this
     * enum, so the constant order is free to change as long as every task has a case.
     */
    private enum TaskId {
        Release,
        SetURI,
        Prepare,
        SetAdPlayer,
        Play,
        Stop,
        Pause,
        Reset,
        SeekTo,
        SetDisplay,
        AddListener,
        RemoveListener,
        NotifyMediaInfo,
        NotifyMediaPrepared,
        NotifyMediaUpdate,
        NotifyMediaError,
        NotifyMediaComplete,
        NotifyMediaSeekComplete,
        NotifyVideoSizeChanged,
        NotifyPowerDown
    }

    /**
     * The detail sent to listeners is "<detail>;<title>". For example, a null detail with no
     * usable title becomes ";-", and "x" with title "Hi" becomes "x;title:SGk=".
     */
    private void handleMediaError(int what, int extra, String detail) {
        Log.i(TAG, "onNotifyMediaError(" + what + "," + extra + ")");
        String encodedTitle = encodeTitle();
        detail = detail == null ? "" : detail;
        encodedTitle = encodedTitle == null ? "-" : encodedTitle;
        detail = detail + ";" + encodedTitle;

        for (MediaRenderListener listener : listeners) {
            // All listeners are told before any recovery is queued.
            listener.onError(what, extra,detail);
        }

        // Recovery is posted rather than run inline, so it executes after this handler returns and
        // after any messages already queued. MEDIA_ERROR_UNKNOWN with extra -4097 posts Reset,
        // MEDIA_ERROR_UNKNOWN with any other extra posts Stop, what -38 posts Stop then Reset, and
        // other codes get no recovery.
        switch (what) {
            case MediaPlayer.MEDIA_ERROR_UNKNOWN:
                switch (extra) {
                    case -4097:
                        postReset();
                        break;
                    default:
                        postStop();
                        break;
                }
                break;
            case -38:
                postStop();
                postReset();
                break;
        }
    }

    private void enqueueAdPlayer(AdPlayer adPlayer) {
        Message msg = Message.obtain();
        msg.what = TaskId.SetAdPlayer.ordinal();
        msg.obj = adPlayer;
        handlerThread.sendMessage(msg, this);
        lastCommandToHandle = TaskId.values()[msg.what].toString();
    }

    private void handleMediaInfo(int what, int extra) {
        // a lost connection reported as info is handled like a media error
        if (what == MediaPlayer.MEDIA_INFO_UNKNOWN && extra == -1005){
            // The rewritten code makes handleMediaError take its MEDIA_ERROR_UNKNOWN branch; extra
            // stays -1005, so a Stop is posted and listeners get onError instead of onInfo.
            what = MediaPlayer.MEDIA_ERROR_UNKNOWN;
            handleMediaError(what,extra,"error connection lost");
        } else {
            for (MediaRenderListener listener : listeners) {
                listener.onInfo(this, what, extra);
            }
        }
    }

    private void handleAddListener(MediaRenderListener listener) {
        // Adding the same listener twice has no effect.
        if (listeners.contains(listener)) {
            return;
        }
        listeners.add(listener);
        Log.i(TAG, "listener:" + listener.getName() + " is added");
        // A listener added while the player is in State.Null missed the earlier reset broadcast
        // from notifyStateChanged, so it gets its own onReset here.
        if (playerManager.getState() == State.Null) {
            Log.w(TAG, listener.getName() + " is registered after player reset, so notify reset to " + listener.getName());
            listener.onReset();
        }
    }

    private void handleVideoSizeChanged(int width, int height) {
        for (MediaRenderListener listener : listeners) {
            listener.onVideoSizeChanged(width, height);
        }
    }

    private void handleRemoveListener(MediaRenderListener listener) {
        // Removing a listener that was never added is a no-op.
        if (!listeners.contains(listener)) {
            return;
        }
        listeners.remove(listener);
        Log.i(TAG, "listener " + listener.getName() + " is removed");
    }

    private void requestAudioFocus() {
        AudioManager manager = getAudioManager();
        // Requests full focus on the music stream; later focus changes arrive at
        // onAudioFocusChange on this object.
        manager.requestAudioFocus(this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
    }

    private void abandonAudioFocus() {
        AudioManager manager = getAudioManager();
        manager.abandonAudioFocus(this);
    }

    /**
     * Returns null when there is no metadata, when TITLE is missing or when TITLE is empty.
     * Otherwise it returns "title:" plus the Base64 of the title's default-charset bytes, for
     * example "Hi" becomes "title:SGk=".
     */
    private String encodeTitle() {
        Bundle mediaMeta = playerManager.getMetaData();
        if (mediaMeta == null) {
            return null;
        }
        String title = mediaMeta.getString("TITLE");
        if (title != null) {
            if (title.length() <= 0) {
                return null;
            }
            String titletmp = Base64.encodeToString(title.getBytes(), Base64.DEFAULT);
            // Base64.DEFAULT appends a newline and wraps long output. Only the final
            // newline is removed, so line breaks inside a long title remain.
            if (titletmp != null && titletmp.endsWith("\n"))
                titletmp = titletmp.substring(0, titletmp.length() - 1);

            title = "title:" + titletmp;
        }
        return title;
    }

    private AudioManager getAudioManager() {
        return (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
    }

    MediaRenderService(Context context) {
        currentUrl = "";
        this.context = context;
        Log.i(TAG, "construct");
        listeners = new ArrayList<MediaRenderListener>();
        // PlayerManager and CommandScheduler both receive this instance before the constructor
        // finishes.
        playerManager = new PlayerManager(this, context);
        handlerThread = new MessageThread("MediaRenderServiceHandlerThread");
        commandScheduler = new CommandScheduler(this);
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.obrilor.android.intent.action.POWER_DOWN");
        // powerDownReceiver is a field initializer, so it is already assigned when this runs; the
        // receiver stays registered with the given context.
        context.registerReceiver(powerDownReceiver,filter);
    }

    /**
     * onReceive runs outside the handler thread, so the event is queued rather than delivered to
     * listeners directly.
     */
    private void postPowerDown() {
        Message message = Message.obtain();
        message.what = TaskId.NotifyPowerDown.ordinal();
        handlerThread.sendMessage(message,this);
        lastCommandToHandle = TaskId.values()[message.what].toString();
    }

    private final BroadcastReceiver powerDownReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if ("com.obrilor.android.intent.action.POWER_DOWN".equals(intent.getAction())){
                Log.v(TAG,"detect power down");
                postPowerDown();
            }
        }
    };

    private void release() {
        // Stops the handler thread itself.
        handlerThread.quit();
    }

    private void handleMediaComplete() {
        Log.i(TAG, "onNotifyMediaComplete");
        // Completion is handled by posting Stop, which also abandons audio focus when it runs.
        postStop();
    }

    private void handleMediaSeekComplete() {
        Log.i(TAG, "onNotifyMediaSeekComplete");
        for (MediaRenderListener listener : listeners) {
            listener.onSeekComplete();
        }
    }

    private void handlePowerDown() {
        for (MediaRenderListener listener : listeners){
            if (listener != null){
                listener.onPowerDown();
            }
        }
    }

    @Override
    public void setDisplay(SurfaceHolder holder) {
        Message msg = Message.obtain();
        msg.what = TaskId.SetDisplay.ordinal();
        msg.obj = holder;
        handlerThread.sendMessage(msg, this);
        lastCommandToHandle = TaskId.values()[msg.what].toString();
    }

    @Override
    public void setAdPlayer(AdPlayer adPlayer) {
        enqueueAdPlayer(adPlayer);
    }

    /**
     * Maps the new state to one callback per listener. Created and Preparing produce no callback,
     * and a move back to Prepared from Playing or Paused is reported as onStopped(0) instead of
     * onPrepared.
     */
    void notifyStateChanged(State oldState, State newState) {
        switch (newState) {
            case Null:
                for (MediaRenderListener listener : listeners) {
                    Log.i(TAG, "notify reset to " + listener.getName());
                    listener.onReset();
                }
                break;
            case Prepared:
                if (oldState != State.Playing && oldState != State.Paused) {
                    for (MediaRenderListener listener : listeners) {
                        Log.i(TAG, "notify prepared to " + listener.getName());
                        listener.onPrepared(null);
                    }
                } else {
                    for (MediaRenderListener listener : listeners) {
                        Log.i(TAG, "notify stopped to " + listener.getName());
                        listener.onStopped(0);
                    }
                }
                break;
            case Playing:
                for (MediaRenderListener listener : listeners) {
                    Log.i(TAG, "notify started to " + listener.getName());
                    listener.onStarted();
                }
                break;
            case Paused:
                for (MediaRenderListener listener : listeners) {
                    Log.i(TAG, "notify paused to " + listener.getName());
                    listener.onPaused();
                }
                break;
        }
    }

    /**
     * Same Playing/Paused rule as notifyStateChanged, but it passes obj to onPrepared and drops
     * the event with an error log instead of reporting a stop.
     */
    void notifyPreparedWithObject(State oldState, State newState, Object obj) {
        if (oldState != State.Playing && oldState != State.Paused) {
            for (MediaRenderListener listener : listeners) {
                Log.i(TAG, "notify prepared to " + listener.getName());
                listener.onPrepared(obj);
            }
        } else {
            Log.e(TAG, "original state is " + oldState + " now state is " + newState + ". not allowed");
        }
    }

    @Override
    public void addListener(MediaRenderListener listener) {
        // The name is read here only when the listener is non-null; the Message is queued either
        // way.
        Log.i(TAG,"add listener:" + (listener != null ? listener.getName() : "null"));
        Message msg = Message.obtain();
        msg.what = TaskId.AddListener.ordinal();
        msg.obj = listener;
        handlerThread.sendMessage(msg, this);
        lastCommandToHandle = TaskId.values()[msg.what].toString();
    }

    void postMediaPrepared(Object data) {
        Message msg = Message.obtain();
        msg.what = TaskId.NotifyMediaPrepared.ordinal();
        msg.obj = data;
        handlerThread.sendMessage(msg, this);
        lastCommandToHandle = TaskId.values()[msg.what].toString();
    }

    void postSetUri(String url, Bundle meta) {
        Message msg = Message.obtain();
        msg.what = TaskId.SetURI.ordinal();
        Bundle bundle = new Bundle();
        bundle.putString("URL", url);
        bundle.putBundle("META", meta);
        msg.setData(bundle);
        // handleMessage reads the URL from the data Bundle, not from obj.
        msg.obj = url;
        handlerThread.sendMessage(msg, this);
        lastCommandToHandle = TaskId.values()[msg.what].toString();
    }

    @Override
    public void setUrl(String url, Bundle meta,boolean insertFront) {
        CommandScheduler.Command command = commandScheduler.new Command(CommandScheduler.CommandType.SETURL,url,meta);
        commandScheduler.postAddCommand(command,insertFront);
    }

    @Override
    public void prepare(boolean insertFront) {
        // Posts Prepare straight to the handler thread without going through the command
        // scheduler.
        postPrepare();
    }

    @Override
    public int getDuration() {
        return playerManager.getDuration();
    }

    void postVideoSizeChanged(int width, int height) {
        Message msg = Message.obtain();
        msg.what = TaskId.NotifyVideoSizeChanged.ordinal();
        msg.arg1 = width;
        msg.arg2 = height;
        handlerThread.sendMessage(msg, this);
        lastCommandToHandle = TaskId.values()[msg.what].toString();
    }

    /**
     * Delivers onUpdate(obj) only when the old state is neither Playing nor Paused; otherwise it
     * logs and drops the update.
     */
    void notifyUpdateWithObject(State oldState, State newState, Object obj) {
        if (oldState != State.Playing && oldState != State.Paused) {
            for (MediaRenderListener listener : listeners) {
                Log.i(TAG, "notify update to " + listener.getName());
                listener.onUpdate(obj);
            }
        } else {
            Log.e(TAG, "original state is " + oldState + " now state is " + newState + ". not allowed");
        }
    }

    @Override
    public void removeListener(MediaRenderListener listener) {
        Message msg = Message.obtain();
        msg.what = TaskId.RemoveListener.ordinal();
        msg.obj = listener;
        handlerThread.sendMessage(msg, this);
        lastCommandToHandle = TaskId.values()[msg.what].toString();
    }

    void postMediaUpdate(Object data) {
        Message msg = Message.obtain();
        msg.what = TaskId.NotifyMediaUpdate.ordinal();
        msg.obj = data;
        handlerThread.sendMessage(msg, this);
        lastCommandToHandle = TaskId.values()[msg.what].toString();
    }

    @Override
    public void play(boolean insertFront) {
        CommandScheduler.Command command = commandScheduler.new Command(CommandScheduler.CommandType.PLAY);
        commandScheduler.postAddCommand(command,insertFront);
    }

    @Override
    public void stop(boolean insertFront) {
        CommandScheduler.Command command = commandScheduler.new Command(CommandScheduler.CommandType.STOP);
        commandScheduler.postAddCommand(command,insertFront);
    }

    @Override
    public boolean isReady() {
        return playerManager.isReady();
    }

    @Override
    public State getState() {
        return playerManager.getState();
    }

    @Override
    public void pause(boolean insertFront) {
        CommandScheduler.Command command = commandScheduler.new Command(CommandScheduler.CommandType.PAUSE);
        commandScheduler.postAddCommand(command,insertFront);
    }

    @Override
    public boolean isIdle() {
        Log.i(TAG, "command count:" + handlerThread.getPendingCount() + ". is idle:"
                + handlerThread.isIdle() + ". Last commandHandled:" + lastCommandHandled + ". Last command2Handle:" + lastCommandToHandle);
        // Idle means nothing is waiting in handlerThread and the thread reports itself idle; the
        // log shows the last posted and last handled task names for diagnosis.
        return handlerThread.getPendingCount() <= 0 && handlerThread.isIdle();
    }

    @Override
    public int getBufferingPercent() {
        return playerManager.getBufferingPercent();
    }

    void postMediaComplete() {
        Message msg = Message.obtain();
        msg.what = TaskId.NotifyMediaComplete.ordinal();
        handlerThread.sendMessage(msg, this);
        lastCommandToHandle = TaskId.values()[msg.what].toString();
    }

    void postMediaSeekComplete() {
        Message msg = Message.obtain();
        msg.what = TaskId.NotifyMediaSeekComplete.ordinal();
        handlerThread.sendMessage(msg, this);
        lastCommandToHandle = TaskId.values()[msg.what].toString();
    }

    void postPrepare() {
        Message msg = Message.obtain();
        msg.what = TaskId.Prepare.ordinal();
        handlerThread.sendMessage(msg, this);
        lastCommandToHandle = TaskId.values()[msg.what].toString();
    }

    void postPlay() {
        Message msg = Message.obtain();
        msg.what = TaskId.Play.ordinal();
        handlerThread.sendMessage(msg, this);
        lastCommandToHandle = TaskId.values()[msg.what].toString();
    }

    void postStop() {
        Message msg = Message.obtain();
        msg.what = TaskId.Stop.ordinal();
        handlerThread.sendMessage(msg, this);
        lastCommandToHandle = TaskId.values()[msg.what].toString();
    }

    void postReset() {
        Message msg = Message.obtain();
        msg.what = TaskId.Reset.ordinal();
        handlerThread.sendMessage(msg, this);
        lastCommandToHandle = TaskId.values()[msg.what].toString();
    }

    void postPause(){
        Message msg = Message.obtain();
        msg.what = TaskId.Pause.ordinal();
        handlerThread.sendMessage(msg,this);
        lastCommandToHandle = TaskId.values()[msg.what].toString();
    }

    @Override
    public void onAudioFocusChange(int focusChange) {
        // Gain posts Play, which also re-requests focus when handled, and loss posts Pause;
        // transient losses and other values are ignored. Both go directly to the handler thread,
        // not through CommandScheduler.
        if (focusChange == AudioManager.AUDIOFOCUS_GAIN) {
            Log.i(TAG, "onAudioFocusChange: AUDIOFOCUS_GAIN");
            postPlay();
        } else if (focusChange == AudioManager.AUDIOFOCUS_LOSS) {
            Log.i(TAG, "onAudioFocusChange: AUDIOFOCUS_LOSS");
            postPause();
        }
    }
}
