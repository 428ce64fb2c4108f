/*
 * Drives a video Player with the same request-then-dispatch scheme as the audio UI. Request
 * methods pack a VideoPlayerUITask ordinal and argument into a Message for the inner
 * MessageHandler. handleMessage maps each message back to a player operation, a display binding, a
 * time-text update or a resize. The screen size comes from the constructor and the surface size
 * from SurfaceHolder callbacks or setters; applyRatio uses both to size the SurfaceView. Player
 * and surface events go to one PlaybackListener, which must be set before the surface is created
 * or the player reports anything, since no relay checks it for null.
 */
package com.obrilor.mediarender.ui;

import android.content.Context;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.WindowManager;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.obrilor.mediarender.player.api.Player;
import com.obrilor.mediarender.player.api.RatioMode;
import com.obrilor.mediarender.player.base.BasePlayerUI;
import com.obrilor.mediarender.player.base.BaseTaskHandler;

import java.io.IOException;

public class VideoPlayerUI extends BasePlayerUI implements SurfaceHolder.Callback {

    /**
     * Current surface size in pixels, updated by surfaceChanged and the setters; applyRatio reads
     * it for AUTO_SCALE and for the aspect comparison.
     */
    private int surfaceWidth;
    private int surfaceHeight;
    /**
     * Display size, filled only by the constructor; it stays 0 if no WindowManager was returned.
     * It serves FULL_SCREEN and the zero-size fallback in applyRatio.
     */
    private int screenWidth;
    private int screenHeight;

    private SurfaceView surfaceView;
    private PlaybackListener listener;
    /**
     * Bound to this instance through the BaseTaskHandler constructor; every request method goes
     * through it.
     */
    private MessageHandler handler = new MessageHandler(this);
    private TextView timeView;


    /**
     * Reads the default display's pixel size once; nothing else in this class updates screenWidth
     * or screenHeight.
     */
    public VideoPlayerUI(Context context) {
        super(context, Player.PlayerType.VIDEO_PLAYER);
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        if (wm != null) {
            DisplayMetrics outMetrics = new DisplayMetrics();
            wm.getDefaultDisplay().getMetrics(outMetrics);
            screenWidth = outMetrics.widthPixels;
            screenHeight = outMetrics.heightPixels;
        }
    }

    /**
     * Runs for SET_DISPLAY, binding the holder passed to requestDisplay to the player.
     */
    private void applyDisplay(SurfaceHolder holder) {
        player.setDisplay(holder);
    }

    /**
     * Computes a SurfaceView size from the video and surface dimensions under the given mode, then
     * writes it to both the layout params and the holder's fixed buffer size. Example for
     * AUTO_SCALE: a 1920x1080 video in a 1280x720 surface gives scale 1.5, so scaleF is 1 and
     * factor is 1/1.5. The temp size becomes 1280x720, its ratio of 1.778 matches the surface, and
     * the result is 1280x720.
     */
    private void applyRatio(RatioMode ratioMode) {
        int surfaceFinalWidth = 0, surfaceFinalHeight = 0;
        int videoWidth = player.getVideoWidth();
        int videoHeight = player.getVideoHeight();
        float scale;
        if (ratioMode == RatioMode.AUTO_SCALE) {
            // The larger of the two shrink ratios decides the fit; 1920x1080 into 1280x720 gives
            // max(1.5, 1.5) = 1.5.
            scale = Math.max((float) videoWidth / surfaceWidth, (float) videoHeight / surfaceHeight);

            int videoWidthTemp;
            int videoHeightTemp;
            int scaleF;
            float factor;

            // Shrink the video by a power of two, then keep its aspect ratio inside the surface
            if (scale != 1.0f && scale != 2.0f && scale != 4.0f && scale != 8.0f) {
                // Below 1 the video already fits and keeps its own size for the ratio step.
                if (scale < 1.0f) {
                    scaleF = 1;
                    factor = 1.0f;
                } else if (scale < 2.0f) {
                    scaleF = 1;
                    factor = 1.0f / scale;
                } else if (scale < 4.0f) {
                    // Example: scale 3 picks scaleF 2 and factor 2/3, so the combined division is
                    // by 3.
                    scaleF = 2;
                    factor = 2.0f / scale;
                } else if (scale < 8.0f) {
                    scaleF = 4;
                    factor = 4.0f / scale;
                } else {
                    scaleF = 8;
                    factor = 8.0f / scale;
                }
            } else {
                // Exact powers of two divide by themselves with no extra factor.
                scaleF = (int) scale;
                factor = 1.0f;
            }

            // videoWidth / scaleF is integer division done before the float factor, so an odd size
            // can lose a pixel here (1921 / 2 = 960).
            videoWidthTemp = (int) (videoWidth / scaleF * factor);
            videoHeightTemp = (int) (videoHeight / scaleF * factor);
            // Only this ratio reaches the final size, so the shrink above affects the result only
            // through truncation.
            float finalScaleFactor = (float) videoWidthTemp / videoHeightTemp;
            // Video as wide in aspect as the surface or wider takes the full surface width and
            // derives the height. Narrower video takes the full surface height and derives the
            // width. Example: 1280x720 in a 1280x720 surface gives 1280 by 1280/1.778 = 720.
            if (finalScaleFactor >= (float) surfaceWidth / surfaceHeight) {
                surfaceFinalWidth = surfaceWidth;
                surfaceFinalHeight = (int) (surfaceFinalWidth / finalScaleFactor);
            } else {
                surfaceFinalHeight = surfaceHeight;
                surfaceFinalWidth = (int) (surfaceFinalHeight * finalScaleFactor);
            }
            Log.i("VideoPlayerUI", "finalScaleFactor is " + finalScaleFactor + " resize: videoFinalWidth is "
                    + surfaceFinalWidth + ", videoFinalHeight is " + surfaceFinalHeight);

        } else if (ratioMode == RatioMode.FULL_SCREEN) {
            surfaceFinalWidth = screenWidth;
            surfaceFinalHeight = screenHeight;
        }

        // Any mode other than AUTO_SCALE and FULL_SCREEN, or a computed dimension of 0, falls back
        // to the screen size for that dimension.
        if (surfaceFinalWidth == 0) {
            surfaceFinalWidth = screenWidth;
        }
        if (surfaceFinalHeight == 0) {
            surfaceFinalHeight = screenHeight;
        }

        // The cast requires the SurfaceView to sit in a RelativeLayout, and setSurfaceView must
        // have been called first or this throws NullPointerException.
        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) surfaceView.getLayoutParams();
        lp.width = surfaceFinalWidth;
        lp.height = surfaceFinalHeight;
        // Fixes the surface buffer at the same size as the view, so the content is sized to the
        // laid-out area.
        surfaceView.getHolder().setFixedSize(lp.width, lp.height);
        surfaceView.setLayoutParams(lp);
    }

    private void applyTimeText(CharSequence time) {
        timeView.setText(time);
    }

    @Override
    public void handleMessage(int what, Object data) {
        // The code is mapped back by ordinal, so it must come from VideoPlayerUITask.ordinal(); an
        // out-of-range value throws ArrayIndexOutOfBoundsException.
        VideoPlayerUITask task = VideoPlayerUITask.values()[what];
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
                // sendSeek boxed the int into msg.obj; this cast unboxes it.
                seekTo((Integer) data);
                break;
            // This case and the two below take their argument from msg.obj; each cast relies on
            // the type the sender stored.
            case SET_DISPLAY:
                applyDisplay((SurfaceHolder) data);
                break;
            case REFRESH_CURRENT_TIME:
                applyTimeText((CharSequence) data);
                break;
            case RESIZE:
                applyRatio((RatioMode) data);
                break;
        }
    }

    public void setSurfaceView(SurfaceView surfaceView) {
        Log.i("VideoPlayerUI", "setSurfaceView: ");
        this.surfaceView = surfaceView;
    }

    /**
     * Must be set before requestTimeText is processed, since applyTimeText dereferences it.
     */
    public void setTimeView(TextView timeView) {
        this.timeView = timeView;
    }

    /**
     * Lets the caller seed the surface size before surfaceChanged reports it.
     */
    public void setSurfaceWidth(int surfaceWidth) {
        Log.i("VideoPlayerUI", "setSurfaceWidth: ");
        this.surfaceWidth = surfaceWidth;
    }

    public void setSurfaceHeight(int surfaceHeight) {
        Log.i("VideoPlayerUI", "setSurfaceHeight: ");
        this.surfaceHeight = surfaceHeight;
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
        Log.i("VideoPlayerUI", "onSeekComplete");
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

    public void requestDisplay(SurfaceHolder surfaceHolder) {
        handler.sendDisplay(surfaceHolder);
    }

    /**
     * Unlike the other operations, this resizes at once on the calling thread instead of going
     * through the handler, so it must be called where views may be touched.
     */
    public void setRatioMode(RatioMode ratioMode) {
        applyRatio(ratioMode);
    }

    public void setListener(PlaybackListener listener) {
        this.listener = listener;
    }

    /**
     * Runs for SET_DATA_SOURCE. An IOException is logged and reported through
     * onSetDataSourceFailed, so the caller never sees an exception.
     */
    public void openSource(String path) {
        try {
            player.setDataSource(path);
        } catch (IOException e) {
            Log.e("VideoPlayerUI", "onSetDataSource: failed");
            listener.onSetDataSourceFailed();
        }
    }

    /**
     * Starts asynchronous preparation, whose success arrives through onPrepared. An
     * IllegalStateException is reported through the same onSetDataSourceFailed callback as a
     * failed open.
     */
    public void prepareSource() {
        try {
            player.prepareAsync();
        } catch (IllegalStateException e) {
            Log.e("VideoPlayerUI", "prepareAsync: failed");
            listener.onSetDataSourceFailed();
        }
    }

    /**
     * Returns false instead of failing when no player exists.
     */
    public boolean checkPlaying() {
        if(player == null){
            return false;
        }
        return player.isPlaying();
    }

    /**
     * Has no null check, unlike checkPlaying; call it only after the player exists.
     */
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

    public void requestPrepare() {
        handler.sendPrepare();
    }

    /**
     * Queues the text, so timeView is updated from handleMessage rather than directly from the
     * caller.
     */
    public void requestTimeText(CharSequence time) {
        handler.sendTimeText(time);
    }

    /**
     * Records the new size for the next AUTO_SCALE computation; it does not trigger a resize by
     * itself.
     */
    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        surfaceWidth = width;
        surfaceHeight = height;
    }

    /**
     * The holder goes to the listener, not to the player; the player is bound only when
     * requestDisplay leads to applyDisplay.
     */
    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        Log.i("VideoPlayerUI", "surfaceCreated: ");
        listener.onDisplayReady(holder);
    }

    /**
     * Passes the holder to the listener; this class does not unbind it from the player.
     */
    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        listener.onDisplayDestroyed(holder);
    }

    /**
     * Callbacks the host implements, including surface lifecycle events; only onPrepared receives
     * the Player itself.
     */
    public interface PlaybackListener {
        void onPrepared(Player mp);

        void onPlayerInfo(int what, int extra);

        void onPlayerError(int what, int extra);

        void onStarted();

        void onPaused();

        void onDisplayReady(SurfaceHolder holder);

        void onDisplayDestroyed(SurfaceHolder holder);

        void onSeekCompleted();

        void onSetDataSourceFailed();

        void onCompletion();
    }

    /**
     * Each send method fills a pooled Message from Message.obtain, with the task ordinal in what
     * and any argument in obj, then passes it to the inherited handler.
     */
    private static class MessageHandler extends BaseTaskHandler<VideoPlayerUI> {

        MessageHandler(VideoPlayerUI object) {
            super(object);
        }

        void sendInit() {
            Message msg = Message.obtain();
            msg.what = VideoPlayerUITask.INIT_PLAYER.ordinal();
            handler.sendMessage(msg);
        }

        void sendPrepare() {
            Message msg = Message.obtain();
            msg.what = VideoPlayerUITask.PREPARE_ASYNC.ordinal();
            handler.sendMessage(msg);
        }

        void sendStart() {
            Message msg = Message.obtain();
            msg.what = VideoPlayerUITask.START_PLAY.ordinal();
            handler.sendMessage(msg);
        }

        void sendStop() {
            Message msg = Message.obtain();
            msg.what = VideoPlayerUITask.STOP_PLAY.ordinal();
            handler.sendMessage(msg);
        }

        void sendPause() {
            Message msg = Message.obtain();
            msg.what = VideoPlayerUITask.PAUSE_PLAY.ordinal();
            handler.sendMessage(msg);
        }

        void sendReset() {
            Message msg = Message.obtain();
            msg.what = VideoPlayerUITask.RESET_PLAYER.ordinal();
            handler.sendMessage(msg);
        }

        void sendRelease() {
            Message msg = Message.obtain();
            msg.what = VideoPlayerUITask.RELEASE_PLAYER.ordinal();
            handler.sendMessage(msg);
        }

        void sendDataSource(String path) {
            Message msg = Message.obtain();
            msg.what = VideoPlayerUITask.SET_DATA_SOURCE.ordinal();
            msg.obj = path;
            handler.sendMessage(msg);
        }

        void sendSeek(int position) {
            Message msg = Message.obtain();
            msg.what = VideoPlayerUITask.SEEK_TO.ordinal();
            msg.obj = position;
            handler.sendMessage(msg);
        }

        void sendDisplay(SurfaceHolder holder) {
            Message msg = Message.obtain();
            msg.what = VideoPlayerUITask.SET_DISPLAY.ordinal();
            msg.obj = holder;
            handler.sendMessage(msg);
        }

        void sendTimeText(CharSequence time) {
            Message msg = Message.obtain();
            msg.what = VideoPlayerUITask.REFRESH_CURRENT_TIME.ordinal();
            msg.obj = time;
            handler.sendMessage(msg);
        }

    }

    /**
     * The ordinals double as message codes; senders and handleMessage both use this enum, so
     * reordering it keeps them consistent.
     */
    private enum VideoPlayerUITask {
        INIT_PLAYER,//初始化播放器
        SET_DISPLAY,//设置播放界面
        SET_DATA_SOURCE,//设置播放源
        PREPARE_ASYNC,//准备播放
        START_PLAY,//开始播放
        STOP_PLAY,//停止播放
        PAUSE_PLAY,//暂停播放
        RESET_PLAYER,//重置播放器
        RELEASE_PLAYER,//释放播放器
        SEEK_TO,//跳转
        RESIZE,//修改播放尺寸
        REFRESH_CURRENT_TIME//刷新播放时间
    }

}
