/*
 * Controls a video player through queued messages. Public methods post tasks to
 * VideoPlayerHandler, and onMessage runs the player operation when each message is delivered;
 * events, video size changes and subtitle cues go to the Callback set with setCallback. configure
 * must come first, since it records the player type and local flag and queues the task that
 * creates the player. Then come setDisplay, setDataSource, prepare and, after onPrepared, start.
 * Seeks can be immediate or delayed by 200 ms, and calling cancelSeek before seekToDelayed
 * replaces any seek still waiting; a few reads and setSpeed reach the player directly instead of
 * through the queue.
 */
package com.obrilor.mediarender.player.proxy;

import android.content.Context;
import android.os.Message;
import android.util.Log;
import android.view.View;

import com.obrilor.mediarender.player.api.Player;
import com.obrilor.mediarender.player.proxy2.BasePlayerProxy;
import com.obrilor.mediarender.player.proxy2.UiHandler;
import com.google.android.exoplayer2.text.Cue;

import java.io.IOException;
import java.util.List;
import java.util.Map;

public class VideoPlayerProxy extends BasePlayerProxy {

    private Callback callback;
    private VideoPlayerHandler handler;

    public VideoPlayerProxy(Context context) {
        super(context);
        // The handler is created here, but the player itself exists only after configure's
        // INIT_PLAYER message is delivered.
        this.handler = new VideoPlayerHandler(this);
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
        Log.i("VideoPlayerProxy", "onSeekComplete");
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

    @Override
    public void onVideoSizeChanged(Player mp, int width, int height, int unappliedRotationDegrees) {
        // The base class handles the size change first; then the callback gets the width, the
        // height and the rotation not yet applied.
        super.onVideoSizeChanged(mp, width, height, unappliedRotationDegrees);
        this.callback.onVideoSizeChanged(width, height, unappliedRotationDegrees);
    }

    @Override
    public void onCues(List<Cue> cues) {
        // Cue lists from the player are passed to the callback unchanged.
        this.callback.onCues(cues);
    }

    public void loadDataSource(String url) {
        try {
            player.setDataSource(url);
        } catch (IOException je) {
            Log.e("VideoPlayerProxy", "onSetDataSource: failed");
            this.callback.onSetDataSourceFailed();
        }
    }

    /**
     * Only reached through SET_DATA_SOURCE_WITH_SUBTITLE. An IOException becomes
     * onSetDataSourceFailed, as on the plain data-source path.
     */
    private void loadDataSourceWithSubtitles(String url, List<String> subtitleList) {
        try {
            player.setDataSource(url, subtitleList);
        } catch (IOException je) {
            Log.e("VideoPlayerProxy", "onSetDataSource: failed");
            this.callback.onSetDataSourceFailed();
        }
    }

    public void prepareInternal() {
        try {
            player.prepare();
        } catch (IllegalStateException iee) {
            Log.e("VideoPlayerProxy", "prepareAsync: failed");
            this.callback.onSetDataSourceFailed();
        }
    }

    public interface Callback {

        void onSetDataSourceFailed();

        void onInfo(int what, int extra);

        void onVideoSizeChanged(int width, int height, int rotationDegrees);

        void onPrepared(Player mp);

        void onPlayerStarted();

        void onCues(List<Cue> cues);

        void onPlayerPaused();

        void onError(int what, int extra);

        void onSeekComplete();

        void onCompletion();

    }

    @Override
    public void onMessage(int messageId, Object messageData) {
        // The message id is a VideoProxyTask ordinal, so values()[id] recovers the task. RESIZE
        // and REFRESH_CURRENT_TIME have no case and fall to default.
        VideoProxyTask task = VideoProxyTask.values()[messageId];
        switch (task) {
            case INIT_PLAYER:
                this.createPlayer();
                break;
            case SET_DISPLAY:
                this.applyDisplay((View)messageData);
                break;
            case SET_DATA_SOURCE:
                this.loadDataSource((String)messageData);
                break;
            case SET_DATA_SOURCE_WITH_SUBTITLE:
                // The payload must be a map with the video url under "video" and a list of
                // subtitle urls under "subtitle"; the unchecked casts fail at runtime if the
                // values have other types.
                Map<String, Object> data = (Map<String, Object>) messageData;
                this.loadDataSourceWithSubtitles((String) data.get("video"), (List<String>) data.get("subtitle"));
                break;
            case PREPARE_ASYNC:
                this.prepareInternal();
                break;
            case START_PLAY:
                this.startPlayer();
                // onPlayerStarted fires once startPlayer() is issued, not on a player event.
                this.callback.onPlayerStarted();
                break;
            case STOP_PLAY:
                this.stopPlayer();
                break;
            case PAUSE_PLAY:
                this.pausePlayer();
                this.callback.onPlayerPaused();
                break;
            case RESET_PLAYER:
                this.resetPlayer();
                break;
            case RELEASE_PLAYER:
                this.releasePlayer();
                break;
            case SEEK_TO:
                // Both sendSeekTo and sendSeekToDelayed put a boxed Integer in obj, so one
                // unboxing serves both.
                this.seekPlayerTo((int)messageData);
                break;
            default:
                break;
        }
    }

    private enum VideoProxyTask {

        INIT_PLAYER,
        SET_DISPLAY,
        SET_DATA_SOURCE,
        SET_DATA_SOURCE_WITH_SUBTITLE,
        PREPARE_ASYNC,
        START_PLAY,
        STOP_PLAY,
        PAUSE_PLAY,
        RESET_PLAYER,
        RELEASE_PLAYER,
        SEEK_TO,
        RESIZE,
        REFRESH_CURRENT_TIME,

    }

    /**
     * Runs from SET_DISPLAY, so the view is attached in queue order after the INIT_PLAYER that
     * configure sent.
     */
    private void applyDisplay(View displayView) {
        this.player.setDisplayView(displayView);
    }

    public void setCallback(Callback callback) {
        this.callback = callback;
    }

    public boolean isPlaying() {
        if (this.player == null)
            return false;
        else
            return this.player.isPlaying();
    }

    public int getCurrentPosition() {
        // This and getBufferedPosition, the video size getters and setSpeed call the player
        // synchronously on the caller's thread with no null check, so they need the player created
        // by a delivered INIT_PLAYER.
        return this.player.getCurrentPosition();
    }

    public int getBufferedPosition() {
        return this.player.getBufferedPosition();
    }

    public void pause() {
        this.handler.sendPause();
    }

    public void start() {
        this.handler.sendStart();
    }

    public void cancelSeek() {
        // Drops seeks that have not run yet, including one from seekToDelayed whose 200 ms are not
        // up.
        this.handler.cancelSeekMessages();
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

    public void seekTo(int msec) {
        this.handler.sendSeekTo(msec);
    }

    public void seekToDelayed(int msec) {
        this.handler.sendSeekToDelayed(msec);
    }

    public void configure(Player.PlayerType playerType, boolean isLocal) {
        // The fields are set before INIT_PLAYER is queued, so they are already in place when
        // createPlayer runs.
        this.playerType = playerType;
        this.isLocal = isLocal;
        this.handler.sendInitPlayer();
    }

    public void setDisplay(View displayView) {
        this.handler.sendSetDisplay(displayView);
    }

    public void setDataSource(String url) {
        this.handler.sendSetDataSource(url);
    }

    public void prepare() {
        this.handler.sendPrepareAsync();
    }

    public int getVideoWidth() {
        return this.player.getVideoWidth();
    }

    public int getVideoHeight() {
        return this.player.getVideoHeight();
    }

    public void setSpeed(float speed) {
        this.player.setSpeed(speed);
    }

    private static class VideoPlayerHandler extends UiHandler<VideoPlayerProxy> {

        VideoPlayerHandler(VideoPlayerProxy player) {
            super(player);
        }

        void sendInitPlayer() {
            Message initMessage = Message.obtain();
            initMessage.what = VideoProxyTask.INIT_PLAYER.ordinal();
            this.handler.sendMessage(initMessage);
        }

        void sendSetDisplay(View view) {
            Message setDisplayMessage = Message.obtain();
            setDisplayMessage.what = VideoProxyTask.SET_DISPLAY.ordinal();
            setDisplayMessage.obj = view;
            this.handler.sendMessage(setDisplayMessage);
        }

        void sendSetDataSource(String url) {
            Message setDataSourceMessage = Message.obtain();
            setDataSourceMessage.what = VideoProxyTask.SET_DATA_SOURCE.ordinal();
            setDataSourceMessage.obj = url;
            this.handler.sendMessage(setDataSourceMessage);
        }

        void sendPrepareAsync() {
            Message prepareAsyncMessage = Message.obtain();
            prepareAsyncMessage.what = VideoProxyTask.PREPARE_ASYNC.ordinal();
            this.handler.sendMessage(prepareAsyncMessage);
        }

        void sendStart() {
            Message startMessage = Message.obtain();
            startMessage.what = VideoProxyTask.START_PLAY.ordinal();
            this.handler.sendMessage(startMessage);
        }

        /**
         * Uses the same SEEK_TO id as sendSeekTo but is delivered 200 ms later, so messages sent
         * just after it can run first. For example, seekToDelayed(5000) followed by pause() runs
         * the pause first and the seek about 200 ms later.
         */
        void sendSeekToDelayed(int msec) {
            Message seekToDelayedMessage = Message.obtain();
            seekToDelayedMessage.what = VideoProxyTask.SEEK_TO.ordinal();
            seekToDelayedMessage.obj = msec;
            this.handler.sendMessageDelayed(seekToDelayedMessage, 200L);
        }

        void sendStop() {
            Message stopMessage = Message.obtain();
            stopMessage.what = VideoProxyTask.STOP_PLAY.ordinal();
            this.handler.sendMessage(stopMessage);
        }

        void sendPause() {
            Message pauseMessage = Message.obtain();
            pauseMessage.what = VideoProxyTask.PAUSE_PLAY.ordinal();
            this.handler.sendMessage(pauseMessage);
        }

        void sendReset() {
            Message resetMessage = Message.obtain();
            resetMessage.what = VideoProxyTask.RESET_PLAYER.ordinal();
            this.handler.sendMessage(resetMessage);
        }

        void sendRelease() {
            Message releaseMessage = Message.obtain();
            releaseMessage.what = VideoProxyTask.RELEASE_PLAYER.ordinal();
            this.handler.sendMessage(releaseMessage);
        }

        void sendSeekTo(int msec) {
            Message seekMessage = Message.obtain();
            seekMessage.what = VideoProxyTask.SEEK_TO.ordinal();
            seekMessage.obj = msec;
            this.handler.sendMessage(seekMessage);
        }

        void cancelSeekMessages() {
            // Removal matches on what only, so every pending SEEK_TO goes, whatever its target
            // position.
            this.handler.removeMessages(VideoProxyTask.SEEK_TO.ordinal());
        }

    }

}
