/*
 * Shows remotely sent images and acts as DefaultRemoteRender's client while it is open. On
 * creation it registers itself, reads the URL and meta from its launch intent, and posts the first
 * load; later URLs arrive through prepare. ImagePlayer reports back through the Player callbacks,
 * which hide the buffering spinner, show the download rate, and relay start, completion and errors
 * to the renderer. Every shutdown path goes through a MSG_EXIT_PLAYER message on the main-thread
 * handler, whose handling reports stop and reset, unregisters the client and can finish the
 * activity.
 */
package com.obrilor.mediarender.remote;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.obrilor.mediarender.MediaRenderResources;
import com.obrilor.mediarender.player.api.Player;
import com.obrilor.mediarender.ui.BaseActivity;
import com.google.android.exoplayer2.text.Cue;

import java.io.IOException;
import java.util.List;

public class RemoteImageActivity extends BaseActivity implements Player.PlayerListener, PlaybackListener.ExtendedPlaybackListener {

    /**
     * Handler message codes; they only need to differ from each other.
     */
    private static final int MSG_EXIT_PLAYER = 100000;
    private static final int MSG_TOAST = 100001;

    private String imageUrl;
    private ImagePlayer imagePlayer;
    private TextView bufferingInfo;
    private ImageView bufferingImage;
    private Animation rotateAnimation;
    /**
     * True from the call to imagePlayer.prepare until a stop, exit, error or exit message; onStop
     * uses it to decide whether an exit is still owed.
     */
    private boolean prepareRequested = false;
    private Handler handler;
    /**
     * Start of the current load, used to log the milliseconds until onPrepared.
     */
    long startTime = 0L;
    private Bundle meta;

    /**
     * Value sent with onStopped: completion sets 1, error 2, stop and exit 3, onStop 5 and the
     * memory-error branch 0.
     */
    private int exitReason = 0;
    /**
     * Set by onCompletion so the following exit does not report stop and reset a second time.
     */
    private boolean completeNotified = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(MediaRenderResources.LayoutIds.activity_image_player);
        // Registered before anything else, so the renderer treats this activity as its client from
        // here on.
        DefaultRemoteRender.getInstance(this).setClient(this);
        parseIntent();
        ImageView img = findViewById(MediaRenderResources.IdIds.image_player_img);
        imagePlayer = new ImagePlayer(this);
        imagePlayer.setListener(this);
        imagePlayer.setImageView(img);
        //显示缓冲信息
        bufferingInfo = findViewById(MediaRenderResources.IdIds.img_buffering_info);
        bufferingInfo.setText(getResources().getString(MediaRenderResources.StringIds.download_preparing));
        bufferingImage = findViewById(MediaRenderResources.IdIds.img_buffering_img);
        //设置动画
        rotateAnimation = AnimationUtils.loadAnimation(this, MediaRenderResources.AnimIds.buffer_rotate);
        rotateAnimation.setInterpolator(new LinearInterpolator());

        // Bound to the main looper, so exit handling and toasts run on the UI thread whatever
        // thread posts them.
        handler = new Handler(getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case MSG_TOAST:
                        showToast((String) msg.obj);
                        break;
                    case MSG_EXIT_PLAYER:
                        onExitPlayer((Boolean) msg.obj);
                        break;
                    default:
                        break;
                }
            }
        };

        // Posted rather than run directly, so the load starts after onCreate has returned.
        handler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    DefaultRemoteRender.getInstance(RemoteImageActivity.this).notifyMediaInfo(MediaRenderServiceInterface.MediaType.IMAGETYPE, meta);
                    startTime = System.currentTimeMillis();
                    imagePlayer.setDataSource(imageUrl);
                    bufferingInfo.setVisibility(View.VISIBLE);
                    bufferingImage.setVisibility(View.VISIBLE);
                    bufferingImage.setAnimation(rotateAnimation);
                    // While a prepare is outstanding, a new URL only goes through setDataSource. The flag
                    // is cleared again by exit, error or cancel.
                    if (!prepareRequested) {
                        Log.i("RemoteImageActivity", "play: prepare");
                        imagePlayer.prepare();
                        prepareRequested = true;
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    @Override
    protected void onResume() {
        Log.i("RemoteImageActivity", "onResume: ");
        super.onResume();
        keepScreenOn();
    }

    @Override
    protected void onStop() {
        Log.i("RemoteImageActivity", "onStop: ");
        super.onStop();
        // Leaving the screen with a load in progress exits with reason 5 and finishes; without
        // one, nothing is reported.
        if (prepareRequested) {
            Log.i("RemoteImageActivity", "onStop: exit player due to activity exist");
            exitReason = 5;
            sendExit(true);
        }
        allowScreenOff();
    }

    /**
     * Status is reported before setClient(null) because DefaultRemoteRender only lets the client
     * be cleared once onReset has set its state to NONE; after a completion that was already
     * reported, the flag is just cleared.
     */
    private void onExitPlayer(Boolean finish) {
        prepareRequested = false;
        if (!completeNotified) {
            DefaultRemoteRender.getInstance(this).onStopped(exitReason);
            DefaultRemoteRender.getInstance(this).onReset();
        } else {
            Log.w("RemoteImageActivity", "onExitPlayer: don't notify MediaRender because already notify in onComplete");
            completeNotified = false;
        }
        DefaultRemoteRender.getInstance(this).setClient(null);
        if (finish) {
            Log.i("RemoteImageActivity", "onExitPlayer: real finish activity");
            finish();
        }
    }

    private void showToast(String msg) {
        Toast.makeText(RemoteImageActivity.this, msg, Toast.LENGTH_SHORT).show();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    private void parseIntent() {
        Intent intent = getIntent();
        this.imageUrl = intent.getStringExtra("url");
        // A blank URL only shows a toast; the posted load still runs with it.
        if (imageUrl == null || imageUrl.trim().equals("")) {
            Toast.makeText(this, "文件格式错误", Toast.LENGTH_LONG).show();
        }
        meta = intent.getBundleExtra("meta");
        Log.i("RemoteImageActivity", "setUrl " + imageUrl + ", meta " + meta);
    }

    @Override
    public void onPrepared(Player player) {
        // View changes are posted to the main thread, because this callback is not guaranteed to
        // arrive on it.
        this.handler.post(new Runnable() {
            @Override
            public void run() {
                bufferingImage.clearAnimation();
                //隐藏缓冲信息
                bufferingInfo.setVisibility(View.GONE);
                bufferingImage.setVisibility(View.GONE);
            }
        });
        imagePlayer.start();
        Log.i("TVOrangeCast", "prepare to player spend " + (System.currentTimeMillis() - startTime) + "ms");
        // This activity never reports preparing or prepared, so the renderer goes from SET_URL
        // straight to STARTED, and until then it drops new URLs.
        DefaultRemoteRender.getInstance(this).onStarted();
    }
    @Override
    public void onCompletion(Player player) {
        // Stop and reset are reported at once, while the activity stays open until a later exit.
        exitReason = 1;
        completeNotified = true;
        DefaultRemoteRender.getInstance(this).onStopped(exitReason);
        DefaultRemoteRender.getInstance(this).onReset();
    }



    @Override
    public void onInfo(Player player, int what, int extra) {
        // This pair of codes takes the branch that shows the error_out_of_memory string, reports
        // error (1, -9000), resets the player and exits at once.
        if (what == 1 && extra == 9011) {
            DefaultRemoteRender.getInstance(this).onError(1, -9000);
            exitReason = 0;
            postToast(getResources().getString(MediaRenderResources.StringIds.error_out_of_memory));
            prepareRequested = false;
            imagePlayer.reset();
            sendExit(true);
        } else if (what == 704) {
            // Negative rates show as 0; extra = 256 shows the rate label followed by "256Kb/s".
            final int rate = extra > 0 ? extra : 0;
            // The label is a view, so it is updated on the UI thread.
            this.runOnUiThread(new Runnable() {
                @SuppressLint("DefaultLocale")
                @Override
                public void run() {
                    String rateStr = getResources().getString(MediaRenderResources.StringIds.download_rate);
                    bufferingInfo.setText(String.format("%s%dKb/s", rateStr, rate));
                }
            });
        }
    }

    @Override
    public void onError(Player player, int what, int extra) {
        // Errors skip the 200 ms delay used by stop and exit at once with reason 2.
        DefaultRemoteRender.getInstance(this).onError(what, extra);
        exitReason = 2;
        postToast(getResources().getString(MediaRenderResources.StringIds.error_download_fail));
        prepareRequested = false;
        imagePlayer.reset();
        sendExit(true);
    }

    @Override
    public void prepare(String url, Bundle meta) {
        Log.i("RemoteImageActivity", "setUrl: image url is " + url);
        // Cancels an exit still pending from an earlier stop, so the activity survives to
        // load the new URL.
        handler.removeMessages(MSG_EXIT_PLAYER);
        this.imageUrl = url;
        // The posted runnable reads the fields when it runs, so two quick prepare calls both load
        // the later URL and meta.
        this.meta = meta;
        handler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    DefaultRemoteRender.getInstance(RemoteImageActivity.this).notifyMediaInfo(MediaRenderServiceInterface.MediaType.IMAGETYPE, RemoteImageActivity.this.meta);
                    startTime = System.currentTimeMillis();
                    imagePlayer.setDataSource(imageUrl);
                    bufferingInfo.setVisibility(View.VISIBLE);
                    bufferingImage.setVisibility(View.VISIBLE);
                    bufferingImage.setAnimation(rotateAnimation);
                    if (!prepareRequested) {
                        Log.i("RemoteImageActivity", "play: prepare");
                        imagePlayer.prepare();
                        prepareRequested = true;
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    @Override
    public void play() {
        Log.i("RemoteImageActivity", "play: ");
    }

    @Override
    public void stop(boolean exitActivity) {
        prepareRequested = false;
        imagePlayer.reset();
        exitReason = 3;
        // Delayed 200 ms so a prepare arriving right after, as DefaultRemoteRender sends it, can
        // cancel the exit. The activity finishes only when exitActivity is true.
        sendExitDelayed(exitActivity);
    }

    @Override
    public void seekTo(int seekTime) {

    }

    @Override
    public void pause() {

    }

    @Override
    public void exit(boolean exitActivity) {
        prepareRequested = false;
        imagePlayer.reset();
        exitReason = 3;
        sendExit(exitActivity);
    }

    @Override
    public int getDuration() {
        // For images the duration reported upward is the download progress.
        return imagePlayer.getDuration();
    }

    @Override
    public int getPosition() {
        return imagePlayer.getCurrentPosition();
    }

    @Override
    public void onSeekComplete(Player player) {

    }

    @Override
    public void onVideoSizeChanged(Player player, int width, int height, int unappliedRotationDegrees) {

    }

    @Override
    public void onCues(List<Cue> cues) {

    }

    /**
     * Any exit already queued, including a delayed one from stop, is replaced by this immediate
     * one.
     */
    private void sendExit(boolean finish) {
        handler.removeMessages(MSG_EXIT_PLAYER);
        Message msg = Message.obtain();
        msg.what = MSG_EXIT_PLAYER;
        msg.obj = finish;
        handler.sendMessage(msg);
    }

    private void sendExitDelayed(boolean finish) {
        handler.removeMessages(MSG_EXIT_PLAYER);
        Message msg = Message.obtain();
        msg.what = MSG_EXIT_PLAYER;
        msg.obj = finish;
        // The delay is 200 ms.
        handler.sendMessageDelayed(msg, 200);
    }

    private void postToast(String message) {
        // A toast still waiting is replaced, so quick failures show only the latest message.
        handler.removeMessages(MSG_TOAST);
        Message msg = Message.obtain();
        msg.what = MSG_TOAST;
        msg.obj = message;
        handler.sendMessage(msg);
    }
}
