/*
 * Drives an audio player through queued messages. Each public control method only posts a task to
 * a handler, and onMessage later runs the matching player operation, so operations happen in the
 * order they were requested. Player events and some task results go to a single Callback, which
 * must be set with setCallback before any task or event reaches it. The expected order is
 * initPlayer, setDataSource, prepare, then start once onPrepared has arrived. The proxy also
 * listens to a SeekBar and reports the user's drags as progress.
 */
package com.obrilor.mediarender.player.proxy;

import android.content.Context;
import android.os.Message;
import android.util.Log;
import android.widget.SeekBar;

import com.obrilor.mediarender.player.api.Player;
import com.obrilor.mediarender.player.proxy2.BasePlayerProxy;
import com.obrilor.mediarender.player.proxy2.UiHandler;

import java.io.IOException;

public class MusicPlayerProxy extends BasePlayerProxy implements SeekBar.OnSeekBarChangeListener {

    private Callback callback;
    private MusicPlayerHandler handler;

    public MusicPlayerProxy(Context context) {
        super(context);
        // The player type is fixed to audio before any INIT_PLAYER message can create the player.
        this.playerType = Player.PlayerType.AUDIO_PLAYER;
        this.handler = new MusicPlayerHandler(this);
    }

    @Override
    public void onPrepared(Player mp) {
        this.callback.onPrepared(mp);
    }

    @Override
    public void onCompletion(Player mp) {
        this.callback.onCompletion();
    }

    @Override
    public void onSeekComplete(Player mp) {
        Log.i("MusicPlayerProxy", "onSeekComplete");
        this.callback.onSeekComplete();
    }

    @Override
    public void onInfo(Player mp, int what, int extra) {
        this.callback.onInfo(what, extra);
    }

    @Override
    public void onError(Player mp, int what, int extra) {
        this.callback.onError(what, extra);
    }

    /**
     * This runs from message dispatch, so an IOException is turned into onSetDataSourceFailed
     * rather than thrown to a caller.
     */
    public void loadDataSource(String url) {
        try {
            player.setDataSource(url);
        } catch (IOException je) {
            Log.e("MusicPlayerProxy", "onSetDataSource: failed");
            this.callback.onSetDataSourceFailed();
        }
    }

    /**
     * An IllegalStateException from prepare is reported through the same onSetDataSourceFailed
     * callback as a data-source failure, so the callback cannot tell the two apart.
     */
    public void prepareInternal() {
        try {
            player.prepare();
        } catch (IllegalStateException iee) {
            Log.e("MusicPlayerProxy", "prepareAsync: failed");
            this.callback.onSetDataSourceFailed();
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Only drags by the user are forwarded; progress set from code is not echoed back to the
        // callback.
        if (fromUser){
            this.callback.onProgress(progress);
        }
    }

    public interface Callback {

        void onSetDataSourceFailed();

        void onProgress(int progress);

        void onInfo(int what, int extra);

        void onPrepared(Player mp);

        void onStarted();

        void onPaused();

        void onError(int what, int extra);

        void onCompletion();

        void onSeekComplete();

    }

    @Override
    public void onMessage(int messageId, Object messageData) {
        // The message id is the task ordinal set by MusicPlayerHandler, so values()[id] recovers
        // the task, and an id outside the enum's range would throw. Tasks without a case, such as
        // REFRESH_CURRENT_PROGRESS, fall to default and do nothing.
        MusicPlayerUITask task = MusicPlayerUITask.values()[messageId];
        switch (task) {
            case INIT_PLAYER:
                this.createPlayer();
                break;
            case SET_DATA_SOURCE:
                this.loadDataSource((String)messageData);
                break;
            case PREPARE_ASYNC:
                this.prepareInternal();
                break;
            case START_PLAY:
                this.startPlayer();
                // onStarted fires as soon as startPlayer() is issued, not on a player event.
                this.callback.onStarted();
                break;
            case STOP_PLAY:
                this.stopPlayer();
                break;
            case PAUSE_PLAY:
                this.pausePlayer();
                // onPaused likewise fires right after the pause call is issued.
                this.callback.onPaused();
                break;
            case RESET_PLAYER:
                this.resetPlayer();
                break;
            case RELEASE_PLAYER:
                this.releasePlayer();
                break;
            case SEEK_TO:
                // obj holds the Integer boxed by sendSeekTo and is unboxed here.
                this.seekPlayerTo((int)messageData);
                break;
            default:
                break;
        }
    }

    /**
     * Each constant's ordinal is used as Message.what, and onMessage maps it back with values().
     * Because both sides use this enum, reordering constants stays consistent within this class.
     */
    private enum MusicPlayerUITask {

        INIT_PLAYER,
        SET_DATA_SOURCE,
        PREPARE_ASYNC,
        START_PLAY,
        STOP_PLAY,
        PAUSE_PLAY,
        RESET_PLAYER,
        RELEASE_PLAYER,
        SEEK_TO,
        REFRESH_CURRENT_PROGRESS,

    }

    public void setCallback(Callback callback) {
        this.callback = callback;
    }

    /**
     * Reports false when no player exists instead of failing.
     */
    public boolean isPlaying() {
        if (this.player == null)
            return false;
        else
            return this.player.isPlaying();
    }

    /**
     * Reads the player synchronously rather than through the handler and has no null check, so it
     * assumes a delivered INIT_PLAYER has already created the player.
     */
    public int getCurrentPosition() {
        return this.player.getCurrentPosition();
    }

    /**
     * This and the control methods below return immediately; the work happens when the handler
     * delivers the message.
     */
    public void pause() {
        this.handler.sendPause();
    }

    public void start() {
        this.handler.sendStart();
    }

    public void stop() {
        this.handler.sendStop();
    }

    public void reset() {
        this.handler.sendReset();
    }

    public void release() {
        this.handler.sendRelease();
    }

    public void initPlayer() {
        this.handler.sendInitPlayer();
    }

    public void prepare() {
        this.handler.sendPrepareAsync();
    }

    public void setDataSource(String url) {
        this.handler.sendSetDataSource(url);
    }

    public void seekTo(int msec) {
        this.handler.sendSeekTo(msec);
    }

    /**
     * Builds a pooled Message per task, with the task ordinal as what and any argument in obj, and
     * sends it through the handler held by UiHandler; messages sent without delay are delivered in
     * send order.
     */
    private static class MusicPlayerHandler extends UiHandler<MusicPlayerProxy> {

        MusicPlayerHandler(MusicPlayerProxy player) {
            super(player);
        }

        void sendInitPlayer() {
            Message initMessage = Message.obtain();
            initMessage.what = MusicPlayerUITask.INIT_PLAYER.ordinal();
            this.handler.sendMessage(initMessage);
        }

        void sendSetDataSource(String url) {
            Message setDataSourceMessage = Message.obtain();
            setDataSourceMessage.what = MusicPlayerUITask.SET_DATA_SOURCE.ordinal();
            setDataSourceMessage.obj = url;
            this.handler.sendMessage(setDataSourceMessage);
        }

        void sendPrepareAsync() {
            Message prepareAsyncMessage = Message.obtain();
            prepareAsyncMessage.what = MusicPlayerUITask.PREPARE_ASYNC.ordinal();
            this.handler.sendMessage(prepareAsyncMessage);
        }

        void sendStart() {
            Message startMessage = Message.obtain();
            startMessage.what = MusicPlayerUITask.START_PLAY.ordinal();
            this.handler.sendMessage(startMessage);
        }

        void sendStop() {
            Message stopMessage = Message.obtain();
            stopMessage.what = MusicPlayerUITask.STOP_PLAY.ordinal();
            this.handler.sendMessage(stopMessage);
        }

        void sendPause() {
            Message pauseMessage = Message.obtain();
            pauseMessage.what = MusicPlayerUITask.PAUSE_PLAY.ordinal();
            this.handler.sendMessage(pauseMessage);
        }

        void sendReset() {
            Message resetMessage = Message.obtain();
            resetMessage.what = MusicPlayerUITask.RESET_PLAYER.ordinal();
            this.handler.sendMessage(resetMessage);
        }

        void sendRelease() {
            Message releaseMessage = Message.obtain();
            releaseMessage.what = MusicPlayerUITask.RELEASE_PLAYER.ordinal();
            this.handler.sendMessage(releaseMessage);
        }

        void sendSeekTo(int msec) {
            Message seekMessage = Message.obtain();
            seekMessage.what = MusicPlayerUITask.SEEK_TO.ordinal();
            // Autoboxed to Integer because obj holds an Object.
            seekMessage.obj = msec;
            this.handler.sendMessage(seekMessage);
        }

    }

}
