/*
 * Wraps an audio Player behind a request-then-dispatch scheme. Each public request method packs a
 * MusicPlayerUITask ordinal, plus any argument in obj, into a Message and hands it to the inner
 * MessageHandler. handleMessage is the receiving side: it reads the ordinal back and calls the
 * matching BasePlayerUI player operation. Player callbacks and user-driven seek bar changes are
 * relayed to a single PlaybackListener, which must be set before any of them fire because no relay
 * checks it for null. Failures to open or prepare a source are reported through
 * onSetDataSourceFailed instead of being thrown.
 */
package com.obrilor.mediarender.ui;

import android.content.Context;
import android.os.Message;
import android.util.Log;
import android.widget.SeekBar;

import com.obrilor.mediarender.player.api.Player;
import com.obrilor.mediarender.player.base.BasePlayerUI;
import com.obrilor.mediarender.player.base.BaseTaskHandler;

import java.io.IOException;

public class MusicPlayerUI extends BasePlayerUI implements SeekBar.OnSeekBarChangeListener {


    /**
     * Bound to this instance through the BaseTaskHandler constructor; every request method goes
     * through it.
     */
    private MessageHandler handler = new MessageHandler(this);
    /**
     * Receives every relayed event; it is null until setListener is called, and each relay
     * dereferences it directly.
     */
    private PlaybackListener listener;

    public MusicPlayerUI(Context context) {
        super(context, Player.PlayerType.AUDIO_PLAYER);
    }

    @Override
    public void handleMessage(int what, Object data) {
        // The code is mapped back by ordinal, so it must come from MusicPlayerUITask.ordinal(); an
        // out-of-range value throws ArrayIndexOutOfBoundsException.
        MusicPlayerUITask task = MusicPlayerUITask.values()[what];
        switch (task) {
            case INIT_PLAYER:
                initPlayer();
                break;
            case PAUSE_PLAY:
                pausePlay();
                // The listener is told as soon as pausePlay returns, not from a player callback;
                // onStarted below works the same way.
                listener.onPaused();
                break;
            case START_PLAY:
                startPlay();
                listener.onStarted();
                break;
            case STOP_PLAY:
                stopPlay();
                break;
            case RESET_PLAYER:
                resetPlayer();
                break;
            case RELEASE_PLAYER:
                releasePlayer();
                break;
            case SET_DATA_SOURCE:
                openSource((String) data);
                break;
            case PREPARE_ASYNC:
                prepareSource();
                break;
            case SEEK_TO:
                // sendSeek boxed the int into msg.obj; this cast unboxes it and would throw if obj
                // were null.
                seekTo((Integer)data);
                break;
        }
    }

    @Override
    public void onPrepared(Player mp) {
        listener.onPrepared(mp);
    }

    @Override
    public void onCompletion(Player mp) {
        listener.onCompletion();
    }

    @Override
    public void onSeekComplete(Player mp) {
        Log.i("MusicPlayerUI","onSeekComplete");
        listener.onSeekCompleted();
    }

    @Override
    public void onPlayerError(Player mp, int what, int extra) {
        listener.onPlayerError(what, extra);
    }

    @Override
    public void onPlayerInfo(Player mp, int what, int extra) {
        listener.onPlayerInfo(what, extra);
    }

    public void requestInit() {
        handler.sendInit();
    }

    public void setListener(PlaybackListener listener) {
        this.listener = listener;
    }

    /**
     * Runs for SET_DATA_SOURCE. An IOException from setDataSource is logged and reported through
     * onSetDataSourceFailed, so the caller never sees an exception.
     */
    public void openSource(String path) {
        try {
            player.setDataSource(path);
        } catch (IOException e) {
            Log.e("MusicPlayerUI", "onSetDataSource: failed");
            listener.onSetDataSourceFailed();
        }
    }

    /**
     * Starts asynchronous preparation, whose success arrives later through onPrepared. An
     * IllegalStateException is reported through the same onSetDataSourceFailed callback as a
     * failed open.
     */
    public void prepareSource() {
        try {
            player.prepareAsync();
        } catch (IllegalStateException e) {
            Log.e("MusicPlayerUI", "prepareAsync: failed");
            listener.onSetDataSourceFailed();
        }
    }

    /**
     * Returns false instead of failing when no player exists; getPlayPosition below has no such
     * guard and needs a player.
     */
    public boolean checkPlaying() {
        if(player == null){
            return false;
        }
        return player.isPlaying();
    }

    public int getPlayPosition() {
        return player.getCurrentPosition();
    }

    public void requestPause() {
        handler.sendPause();
    }

    public void requestStart() {
        handler.sendStart();
    }

    public void requestStop() {
        handler.sendStop();
    }

    public void requestReset() {
        handler.sendReset();
    }

    public void requestRelease() {
        handler.sendRelease();
    }

    public void requestOpen(String path) {
        handler.sendDataSource(path);
    }

    public void requestSeek(int position) {
        handler.sendSeek(position);
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Only drags by the user are forwarded, so progress set from code does not loop back to
        // the listener as a seek request.
        if (fromUser) {
            listener.onProgress(progress);
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
    }

    public void requestPrepare() {
        handler.sendPrepare();
    }

    /**
     * Callbacks the host implements; all but onPrepared receive only primitive details or nothing,
     * not the Player.
     */
    public interface PlaybackListener {
        void onPrepared(Player mp);

        void onPlayerInfo(int what, int extra);

        void onPlayerError(int what, int extra);

        void onStarted();

        void onPaused();

        void onSeekCompleted();

        void onSetDataSourceFailed();

        void onCompletion();

        void onProgress(int progress);
    }

    /**
     * Each send method fills a pooled Message from Message.obtain, with the task ordinal in what
     * and any argument in obj, then passes it to the inherited handler.
     */
    private static class MessageHandler extends BaseTaskHandler<MusicPlayerUI> {

        MessageHandler(MusicPlayerUI object) {
            super(object);
        }

        void sendInit() {
            Message msg = Message.obtain();
            msg.what = MusicPlayerUITask.INIT_PLAYER.ordinal();
            handler.sendMessage(msg);
        }

        void sendPrepare() {
            Message msg = Message.obtain();
            msg.what = MusicPlayerUITask.PREPARE_ASYNC.ordinal();
            handler.sendMessage(msg);
        }

        void sendStart() {
            Message msg = Message.obtain();
            msg.what = MusicPlayerUITask.START_PLAY.ordinal();
            handler.sendMessage(msg);
        }

        void sendStop() {
            Message msg = Message.obtain();
            msg.what = MusicPlayerUITask.STOP_PLAY.ordinal();
            handler.sendMessage(msg);
        }

        void sendPause() {
            Message msg = Message.obtain();
            msg.what = MusicPlayerUITask.PAUSE_PLAY.ordinal();
            handler.sendMessage(msg);
        }

        void sendReset() {
            Message msg = Message.obtain();
            msg.what = MusicPlayerUITask.RESET_PLAYER.ordinal();
            handler.sendMessage(msg);
        }

        void sendRelease() {
            Message msg = Message.obtain();
            msg.what = MusicPlayerUITask.RELEASE_PLAYER.ordinal();
            handler.sendMessage(msg);
        }

        void sendDataSource(String path) {
            Message msg = Message.obtain();
            msg.what = MusicPlayerUITask.SET_DATA_SOURCE.ordinal();
            msg.obj = path;
            handler.sendMessage(msg);
        }

        void sendSeek(int position) {
            Message msg = Message.obtain();
            msg.what = MusicPlayerUITask.SEEK_TO.ordinal();
            msg.obj = position;
            handler.sendMessage(msg);
        }
    }

    /**
     * The ordinals double as message codes; senders and handleMessage both use this enum, so
     * reordering it keeps them consistent.
     */
    private enum MusicPlayerUITask {
        INIT_PLAYER,//初始化播放器
        SET_DATA_SOURCE,//设置播放源
        PREPARE_ASYNC,//准备播放
        START_PLAY,//开始播放
        STOP_PLAY,//停止播放
        PAUSE_PLAY,//暂停播放
        RESET_PLAYER,//重置播放器
        RELEASE_PLAYER,//释放播放器
        SEEK_TO,//跳转
        REFRESH_CURRENT_PROGRESS//刷新播放进度
    }

}
