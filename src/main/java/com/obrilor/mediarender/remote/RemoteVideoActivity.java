/*
 * Plays a video URL handed over by intent or by the DefaultRemoteRender client interface, and
 * reports each playback event back to that render singleton. Lifecycle callbacks, key events,
 * player callbacks and remote commands mostly post messages through TaskHandler; onMessage maps
 * each message back to a RemoteVideoTask and runs the matching private method. All of these share
 * the PlaybackFlags object, currentPos, duration and playerType. Initialisation picks ExoPlayer or
 * the MediaPlayer-based player from stored preferences, the URL and device checks. In AUTO mode
 * some errors tear the player down without finishing and rebuild it with the other type. Each
 * teardown goes through exitPlayer with a stopReason code.
 */
package com.obrilor.mediarender.remote;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaPlayer;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.obrilor.mediarender.R;
import com.obrilor.mediarender.player.api.PlaySpeed;
import com.obrilor.mediarender.player.api.Player;
import com.obrilor.mediarender.player.api.PlayerUi;
import com.obrilor.mediarender.player.api.PlayerViewListener;
import com.obrilor.mediarender.player.api.RatioMode;
import com.obrilor.mediarender.player.api.SwitchMode;
import com.obrilor.mediarender.player.device.DeviceUtil;
import com.obrilor.mediarender.player.proxy2.UiHandler;
import com.obrilor.mediarender.player.proxy.VideoPlayerProxy;
import com.obrilor.mediarender.ui.ExtendBaseActivity;
import com.obrilor.mediarender.ui.PlayerView;
import com.obrilor.mediarender.ui.RemoteVideoMenu;
import com.obrilor.mediarender.ui.VideoController;
import com.obrilor.mediarender.utils.NetworkUtils;
import com.google.android.exoplayer2.text.Cue;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Acts at once as the player's callback, the render client, the menu and controller listener, and
 * the owner of the player view, so nearly every event in the playback flow enters through a method
 * of this class.
 */
public class RemoteVideoActivity extends ExtendBaseActivity implements PlayerViewListener,
        PlayerUi, VideoPlayerProxy.Callback, PlaybackListener.ExtendedPlaybackListener,
        RemoteVideoMenu.SelectListener, VideoController.SeekCallback {
    private static final String TAG = "RemoteVideoActivity";

    /**
     * Queues work as messages. Whenever an exit is posted just before an init, both go through
     * this one queue and the exit is handled first.
     */
    private TaskHandler handler;
    private SharedPreferences preferences;
    private String videoUrl;
    private Bundle meta;
    private String videoTitle;

    private TextView currentTimeText;
    private TextView helpTipText;
    private TextView notifyTipText;
    private TextView bufferingInfoText;

    private ImageView bufferingImage;

    private Animation bufferingAnimation;

    private PlayerView playerView;

    private VideoController controller;

    private RemoteVideoMenu menu;

    private Timer timer;
    private VideoPlayerProxy playerProxy;

    /**
     * Type of the player currently configured. initPlayer overwrites it from choosePlayerType
     * unless a switch is in progress, so values set elsewhere only count during a switch.
     */
    private Player.PlayerType playerType;
    /**
     * Duration in milliseconds taken from the player in onPrepared. It is kept across a player
     * switch and reset to 0 on a fresh init.
     */
    private int duration = 0;

    /**
     * Shared flags read by key handlers, lifecycle callbacks, player callbacks and the timer
     * thread; exitPlayer clears playerReady and started.
     */
    private PlaybackFlags playbackState;

    /**
     * Stamped in sendInitPlayer and read in onPrepared to log how long preparation took.
     */
    private long initStartTime = 0L;
    /**
     * Last known position in milliseconds. The progress timer updates it while refreshProgress is
     * set, and onSeek updates it while the controller seeks; getPosition returns it.
     */
    private int currentPos = 0;
    /**
     * Position at the key-down of a seek. It is compared on key-up to tell whether the position
     * moved, and -1 is used so the comparison never matches.
     */
    private int seekStartPos = -1;

    /**
     * 0 or 1 in the two-press back exit. A background thread decrements it after 3 seconds.
     */
    private int backPressCount = 0;
    /**
     * Reason passed to onStopped by exitPlayer: 0 unknown stop, 1 completion, 2 error, 3 remote
     * stop, 4 back key, 5 home key, 6 player switch.
     */
    private int stopReason = 0;
    /**
     * Value written into meta under "player" on exit; getReportType sets it at each init.
     */
    private int reportType = 1;

    private PowerDownReceiver powerDownReceiver;

    /**
     * Defaults before the first init; initPlayer recomputes displayType and ratioMode, and
     * choosePlayerType recomputes switchMode.
     */
    private Player.DisplayType displayType = Player.DisplayType.SURFACE_VIEW;
    private RatioMode ratioMode = RatioMode.AUTO_SCALE;
    private SwitchMode switchMode = SwitchMode.AUTO;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video_player);
        // Registered before anything is posted, so render commands reach this activity from the
        // start. A finishing exitPlayer clears it.
        DefaultRemoteRender.getInstance(this)
                .setClient(this);
        // First guess of the player type from a device check; onResume and initPlayer may replace
        // it before any player is built.
        playerType = DeviceUtil.isChannel3172(this) ? Player.PlayerType.EXO_PLAYER : Player.PlayerType.VIDEO_PLAYER;
        handler = new TaskHandler(this);
        // Holds the keys hasChoosePlayer and useExoPlayer, which onSwitchSelected writes and
        // choosePlayerType and getReportType read.
        preferences = getApplicationContext().getSharedPreferences("OrangePlayer", MODE_PRIVATE);
        playbackState = new PlaybackFlags();
        // Only posted here, so the URL is read after onCreate returns. initViews runs first and
        // synchronously, so every view exists before any message is handled.
        sendParseIntent();
        initViews();
        powerDownReceiver = new PowerDownReceiver();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.obrilor.android.intent.action.POWER_DOWN");
        // Registered here and unregistered in onStop, so power-down broadcasts are forwarded only
        // between these two callbacks.
        registerReceiver(powerDownReceiver, intentFilter);
    }

    @Override
    protected void onPause() {
        super.onPause();
        Log.i(TAG, "onPause: video is prepared ? " + playbackState.playerReady);
        // When the home key was pressed the player is not paused here, because onStop will tear it
        // down with reason 5.
        if (playbackState.homeKeyPressed) {
            return;
        }
        // playRequested is false after any pause and true after any start. onResume and the enter
        // key read it to decide what to do.
        if (playbackState.playerReady && playerProxy.isPlaying()) {
            playerProxy.pause();
            playbackState.playRequested = false;
        }
    }

    @Override
    protected void onResume() {
        Log.i(TAG, "onResume: ");
        super.onResume();
        playbackState.homeKeyPressed = false;
        keepScreenOn();
        Log.i(TAG, "onResume: video is prepared ? " + playbackState.playerReady);

        // Ready but not playing means the player was paused. Any pause that cleared playRequested,
        // whether from onPause, the enter key or a remote pause, is resumed here.
        if (playbackState.playerReady && !playerProxy.isPlaying()) {
            if (playbackState.playRequested) {
                return;
            }
            playerProxy.start();
            playbackState.playRequested = true;
        } else {
            // Reached when the player is not ready or is already playing. The player is rebuilt
            // only if needsInit is set, and onDestroy sets it.
            if (!playbackState.needsInit) {
                Log.w(TAG, "onResume: we need ignore this because of already init");
                return;
            }
            playbackState.needsInit = false;
            // A default guess only: initPlayer replaces it with choosePlayerType, since
            // switchingPlayer is not set on this path.
            playerType = DeviceUtil.isChannel3172(this) ? Player.PlayerType.EXO_PLAYER : Player.PlayerType.VIDEO_PLAYER;
            sendInitPlayer(playerType);
            // The progress timer starts only on this rebuild path. onStop posts a matching
            // STOP_TIMER.
            sendStartTimer();
        }
    }

    @Override
    protected void onStop() {
        Log.i(TAG, "onStop: ");
        super.onStop();
        // Posted rather than called, so it runs after messages already queued.
        sendStopTimer();
        if (null != powerDownReceiver) {
            Log.i(TAG, "onStop: powerDown receiver is not null, should unregister it");
            try {
                unregisterReceiver(powerDownReceiver);
                powerDownReceiver = null;
            } catch (Exception e) {
                Log.w(TAG, "onStop: unregisterReceiver failed, just ignore it");
            }
        }
        allowScreenOff();
        // Without a proxy there is no player to tear down, so stopReason stays unchanged.
        if (null == playerProxy) {
            return;
        }
        // The flag set by onHomeKeyPressed decides the reason and is cleared so a later stop
        // counts as unknown.
        if (playbackState.homeKeyPressed) {
            playbackState.homeKeyPressed = false;
            stopReason = 5;
            Log.i(TAG, "onStop: exit player due to press home key");
        } else {
            stopReason = 0;
            Log.i(TAG, "onStop: exit player due to unknown reason");
        }
        //stop player can avoid error of -38
        if (playbackState.playerReady || playbackState.started) {
            Log.i(TAG, "onStop: release player to avoid -38 error");
            sendExitPlayer(true);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Forces the next onResume to rebuild the player and restart the timer.
        playbackState.needsInit = true;
        Log.i(TAG, "onDestroy: ");
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Left and right keys drive seeking. Between key-down and key-up the controller moves
        // currentPos through onSeek, and key-up seeks to wherever it ended.
        if (event.getKeyCode() == KeyEvent.KEYCODE_DPAD_LEFT
                || event.getKeyCode() == KeyEvent.KEYCODE_DPAD_RIGHT) {
            // With the menu open the keys navigate the menu instead of seeking.
            if (menu.getVisibility() == View.VISIBLE) {
                Log.w(TAG, "dispatchKeyEvent: menu is shown, ignore this key event");
                return super.dispatchKeyEvent(event);
            }

            // Consumed so neither the controller nor the menu acts while preparing.
            if (!playbackState.playerReady) {
                Log.w(TAG, "can't seek in preparing state");
                return true;
            }

            if (event.getAction() == KeyEvent.ACTION_DOWN) {
                Log.i(TAG, "dispatchKeyEvent: seekTo down");
                // Starting at 0 with left, a -1 start value keeps key-up from ever matching, so
                // the seek to 0 is still sent.
                if (event.getKeyCode() == KeyEvent.KEYCODE_DPAD_LEFT
                        && currentPos == 0) {
                    Log.w(TAG, "dispatchKeyEvent: special case for press left key in position zero");
                    seekStartPos = -1;
                } else {
                    seekStartPos = currentPos;
                }
                // A newer key-down cancels a seek still marked in progress before the next one
                // starts.
                if (playbackState.seeking) {
                    playerProxy.cancelSeek();
                    playbackState.seeking = true;
                    playbackState.seekInFlight = false;
                }
                // Stops the timer from overwriting currentPos while the user moves it.
                sendPauseRefresh();
                sendShowController();
            } else if (event.getAction() == KeyEvent.ACTION_UP) {
                Log.i(TAG, "dispatchKeyEvent: seekTo up");
                // Example: down at 45000, up at 45000 means nothing moved, so refresh resumes and
                // no seek is sent.
                if (seekStartPos == currentPos) {
                    Log.w(TAG, "dispatchKeyEvent: ignore this seek event");
                    sendRestartRefresh();
                } else {
                    // Refresh resumes 200 ms later, so the timer does not read the old position
                    // first. seekInFlight = true marks a seek in flight until onSeekComplete. The 2
                    // min alarm only warns the user.
                    playerProxy.seekToDelayed(currentPos);
                    sendRestartRefreshDelayed();
                    playbackState.seeking = true;
                    playbackState.seekInFlight = true;
                    sendAlarmTimeout();
                }
                // Hides the controller 3 s after release in both branches.
                sendHideControllerDelayed();
            }
        }
        return super.dispatchKeyEvent(event);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The menu key only opens the menu when it is hidden; the key is still passed on.
        if (keyCode == KeyEvent.KEYCODE_MENU
                && menu.getVisibility() == View.GONE) {
            Log.i(TAG, "onKeyDown: menu should show");
            menu.setVisibility(View.VISIBLE);
            menu.requestScaleFocus();
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                // With the menu open, back only closes it and does not count toward the exit.
                if (menu.getVisibility() == View.VISIBLE) {
                    menu.setVisibility(View.GONE);
                    return true;
                }
                // a second back press within three seconds exits the player
                if (backPressCount == 0) {
                    // Example: press at 0 s shows the toast and sets the count to 1; a press at 2
                    // s finds 1 and exits with reason 4; a press at 4 s finds 0 again and only
                    // toasts.
                    backPressCount++;
                    sendShowMessage(getResources().getString(R.string.remote_back_toast_msg));
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                Thread.sleep(3000);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                            backPressCount--;
                        }
                    }).start();
                } else if (backPressCount == 1) {
                    backPressCount = 0;
                    Log.i(TAG, "onKeyUp: exit player due to press back");
                    stopReason = 4;
                    sendExitPlayer(true);
                }
                return true;
            // Toggles by playRequested rather than by asking the player, so the flag has to match
            // what the last start or pause asked for.
            case KeyEvent.KEYCODE_DPAD_CENTER:
            case KeyEvent.KEYCODE_ENTER:
                if (!playbackState.playerReady) {
                    Log.w(TAG, "ignore enter key due to player is preparing");
                    return true;
                }
                if (playbackState.playRequested) {
                    playerProxy.pause();
                    playbackState.playRequested = false;
                } else {
                    playerProxy.start();
                    playbackState.playRequested = true;
                }
                return true;
            default:
                return super.onKeyUp(keyCode, event);
        }
    }

    @Override
    public void onPlayerViewCreated(View view) {
        // viewDestroyed is true while the player surface is destroyed. onError reads it to suppress the
        // resource-lost message.
        playbackState.viewDestroyed = false;
    }

    @Override
    public void onPlayerViewDestroyed(View view) {
        playbackState.viewDestroyed = true;
    }

    @Override
    public void onPrepared(Player mp) {
        Log.i(TAG, "onPlayerPrepared");
        // Tells the render singleton the media is ready before playback starts below.
        DefaultRemoteRender.getInstance(this).onPrepared();
        playerView.resizePlayerView(displayType, ratioMode);
        helpTipText.setVisibility(View.INVISIBLE);
        // Cancels the 2-minute retry alarm armed by initPlayer.
        cancelAlarmTimeout();
        sendHideBufferingView();
        duration = mp.getDuration();
        controller.setVideoTitle(videoTitle);
        controller.setVideoDuration(duration);
        // On this device check the display is attached here instead of in initPlayer, which skips
        // setDisplay for the same check.
        if (DeviceUtil.isWhaley() && null != playerView) {
            Log.i(TAG, "onPlayerPrepared: setDisPlay later");
            View view = playerView.getView(displayType);
            if (null != view) {
                playerProxy.setDisplay(view);
            } else {
                Log.w(TAG, "onPlayerPrepared: surfaceView is null, might cause black screen");
            }
        }
        // Playback starts automatically once prepared; playRequested is set to match.
        playerProxy.start();
        playbackState.playRequested = true;
        long timeUse = System.currentTimeMillis() - initStartTime;
        Log.i("TVOrangeCast", "prepare to player spend " + timeUse + "ms");
        // Set last, so key handlers, onResume and the timer only touch the player after start has
        // been called.
        playbackState.playerReady = true;
        playbackState.started = true;
    }

    @Override
    public void onSetDataSourceFailed() {
        // Reports a fixed error pair to the render singleton before the exit.
        DefaultRemoteRender.getInstance(this)
                .onError(1, -9010);
        sendShowMessage(getResources().getString(R.string.error_url_unsupport));
        Log.i(TAG, "onPlayerPreparedFailed: exit player due to prepare failed");
        stopReason = 2;
        // Exit waits 2000 ms and replaces any exit already pending.
        sendExitPlayerDelayed();
    }

    @Override
    public void onPlayerPaused() {
        // Keeps the controller showing a pause state and stops progress refresh while paused.
        DefaultRemoteRender.getInstance(this).onPaused();
        sendPauseRefresh();
        controller.requestShowPause();
        sendShowController();
    }

    @Override
    public void onPlayerStarted() {
        // The controller hides 3 s after a start.
        DefaultRemoteRender.getInstance(this).onStarted();
        sendRestartRefresh();
        controller.requestHidePause();
        sendHideControllerDelayed();
        String url = videoUrl.trim().toLowerCase();
        // After a player switch the new player resumes from the saved currentPos, except for URLs
        // containing either of the two substrings tested. switchingPlayer is cleared only inside
        // this branch, so for those URLs it stays set until a later init.
        if (playbackState.switchingPlayer && !(url.contains("huya") || url.contains("douyu"))) {
            Log.w(TAG, "onPlayerStarted: need to seek due to switch player");
            playerProxy.seekTo(currentPos);
            playbackState.switchingPlayer = false;
        }
    }

    @Override
    public void onCompletion() {
        // Completion reports to the render singleton and finishes the activity at once with reason
        // 1.
        DefaultRemoteRender.getInstance(this).onCompleted();
        Log.i(TAG, "onPlayerCompleted: exit player due to play complete");
        stopReason = 1;
        sendExitPlayer(true);
    }

    @Override
    public void onInfo(int what, int extra) {
        switch (what) {
            // While a seek is in flight (seekInFlight true), the buffering view is posted with a 2 s
            // delay. A buffering end inside that window removes it before it shows.
            case MediaPlayer.MEDIA_INFO_BUFFERING_START:
                // If the player has already buffered past the seek target, no buffering view is
                // queued at all.
                if (playerProxy.getBufferedPosition() > currentPos && playbackState.seekInFlight) {
                    Log.w(TAG, "need't to show buffering view due to seekTo buffered position");
                } else {
                    sendShowBufferingView(true, playbackState.seekInFlight);
                }
                // Every buffering start rearms the 2-minute alarm; a buffering end or a completed
                // seek cancels it.
                sendAlarmTimeout();
                break;
            case MediaPlayer.MEDIA_INFO_BUFFERING_END:
                cancelAlarmTimeout();
                sendHideBufferingView();
                break;
            // The extra of this info code is passed on as buffering progress; updateBufferingView
            // reads it as a rate for ExoPlayer and as a percent otherwise.
            case 704:
                sendUpdateBufferingView(extra);
                break;
            case 1002:
                // Setting errorShown keeps a later -38 error from showing a second toast. Reason 2 is
                // set, but nothing exits here.
                if (DeviceUtil.isMstar()) {
                    playbackState.errorShown = true;
                    sendShowMessage(getResources().getString(R.string.error_audio_format_unsupport));
                    stopReason = 2;
                }
                break;
            case 1003:
                if (DeviceUtil.isMstar()) {
                    // decodeFailed, set by onError for extra -9000, makes the next such info event
                    // be skipped once and then cleared.
                    if (playbackState.decodeFailed) {
                        playbackState.decodeFailed = false;
                        break;
                    }
                    playbackState.errorShown = true;
                    // Because of the short-circuit, shouldSwitchToExo runs, and sets
                    // switchingPlayer, only when the first device check is false. Otherwise the
                    // toast is shown and the activity exits after 2 s.
                    if (DeviceUtil.isChannel3172(this) || !shouldSwitchToExo()) {
                        sendShowMessage(getResources().getString(R.string.error_video_format_unsupport));
                        stopReason = 2;
                        sendExitPlayerDelayed();
                    } else {
                        Log.i(TAG, "onPlayerInfo: exit player due to switch to exoplayer");
                        stopReason = 6;
                        // Tears down without finishing, then rebuilds as ExoPlayer. Both messages
                        // share one queue, so the exit is handled before the init.
                        sendExitPlayer(false);
                        playerType = Player.PlayerType.EXO_PLAYER;
                        sendInitPlayer(playerType);
                    }
                }
                break;
        }
    }

    @Override
    public void onError(int what, int extra) {
        DefaultRemoteRender.getInstance(this).onError(what, extra);
        // Any error first tries the AUTO switch to ExoPlayer. On devices where this device check
        // is false, a MediaPlayer-based player in AUTO mode on SDK 16 or later (and not the one
        // excluded device) therefore never reaches the error table below.
        if (!DeviceUtil.isChannel3172(this) && shouldSwitchToExo()) {
            Log.i(TAG, "onPlayerError: exit player due to switch to exoplayer");
            stopReason = 6;
            sendExitPlayer(false);
            playerType = Player.PlayerType.EXO_PLAYER;
            sendInitPlayer(playerType);
            return;
        }

        // The table only picks a toast and, in a few cases, a switch to MediaPlayer. Every break
        // falls through to the delayed exit at the end.
        switch (what) {
            case -38:
                // An earlier message set errorShown. Skipping this one avoids a second toast.
                if (!playbackState.errorShown) {
                    sendShowMessage(getResources().getString(R.string.error_unknown));
                }
                break;
            case 1:
                switch (extra) {
                    // On ExoPlayer-default devices in AUTO mode with ExoPlayer running, this
                    // switches to the MediaPlayer-based player instead of failing.
                    case -9000:
                        if (DeviceUtil.isChannel3172(this) && shouldSwitchToMedia()) {
                            Log.i(TAG, "onPlayerError: exit player due to switch to MediaPlayer");
                            stopReason = 6;
                            sendExitPlayer(false);
                            playerType = Player.PlayerType.VIDEO_PLAYER;
                            sendInitPlayer(playerType);
                            return;
                        }
                        // Tells onInfo to skip the next matching unsupported-format info so a
                        // second toast is not shown.
                        playbackState.decodeFailed = true;
                        if (playerType == Player.PlayerType.EXO_PLAYER) {
                            sendShowMessage(getResources().getString(R.string.error_decode_failed2));
                        } else {
                            sendShowMessage(getResources().getString(R.string.error_decode_failed));
                        }
                        break;
                    case -5009:
                        // The messages below set errorShown, so a -38 error that follows shows no
                        // second toast.
                        playbackState.errorShown = true;
                        if (playerType == Player.PlayerType.EXO_PLAYER) {
                            sendShowMessage(getResources().getString(R.string.error_download_fail2));
                        } else {
                            sendShowMessage(getResources().getString(R.string.error_download_fail));
                        }
                        break;
                    case -5006:
                        playbackState.errorShown = true;
                        // The resource-lost toast is suppressed while the surface is destroyed.
                        if (!playbackState.viewDestroyed) {
                            sendShowMessage(getResources().getString(R.string.error_resource_lost));
                        }
                        break;
                    case MediaPlayer.MEDIA_ERROR_IO:
                        playbackState.errorShown = true;
                        sendShowMessage(getResources().getString(R.string.error_io_error));
                        break;
                    case -5003:
                        if (DeviceUtil.isChannel3172(this) && shouldSwitchToMedia()) {
                            Log.i(TAG, "onPlayerError: exit player due to switch to MediaPlayer");
                            stopReason = 6;
                            sendExitPlayer(false);
                            playerType = Player.PlayerType.VIDEO_PLAYER;
                            sendInitPlayer(playerType);
                            return;
                        }
                        playbackState.errorShown = true;
                        if (playerType == Player.PlayerType.EXO_PLAYER) {
                            sendShowMessage(getResources().getString(R.string.error_format_unsupport2));
                        } else {
                            sendShowMessage(getResources().getString(R.string.error_media_format_unsupport));
                        }
                        break;
                    case -5002:
                        playbackState.errorShown = true;
                        sendShowMessage(getResources().getString(R.string.error_video_format_unsupport));
                        // Both return before the delayed exit, so after the toast the activity
                        // stays open and the player is not torn down.
                        return;
                    case -5001:
                        playbackState.errorShown = true;
                        sendShowMessage(getResources().getString(R.string.error_audio_format_unsupport));
                        return;
                    case -5000:
                        playbackState.errorShown = true;
                        sendShowMessage(getResources().getString(R.string.error_connect_timeout));
                        break;
                    default:
                        // Same switch rule as -9000; otherwise a generic toast chosen by player
                        // type.
                        if (DeviceUtil.isChannel3172(this) && shouldSwitchToMedia()) {
                            Log.i(TAG, "onPlayerError: exit player due to switch to MediaPlayer");
                            stopReason = 6;
                            sendExitPlayer(false);
                            playerType = Player.PlayerType.VIDEO_PLAYER;
                            sendInitPlayer(playerType);
                            return;
                        }

                        if (playerType == Player.PlayerType.EXO_PLAYER) {
                            sendShowMessage(getResources().getString(R.string.error_unknown2));
                        } else {
                            sendShowMessage(getResources().getString(R.string.error_unknown));
                        }
                        break;
                }
                break;
            case MediaPlayer.MEDIA_ERROR_SERVER_DIED:
                sendShowMessage(getResources().getString(R.string.error_media_server_died));
                break;
            default:
                sendShowMessage(getResources().getString(R.string.error_unknown));
                break;
        }
        // Every path that breaks out of the table ends here: reason 2 and a finish after 2000 ms.
        Log.i(TAG, "onPlayerError: exit player due to media error, what is " + what + ", extra is " + extra);
        stopReason = 2;
        sendExitPlayerDelayed();
    }

    @Override
    public void onSeekComplete() {
        // Ends the seek that key-up or seekTo marked and cancels its 2-minute alarm.
        playbackState.seekInFlight = false;
        cancelAlarmTimeout();
        // The render singleton gets a buffer-start event, then a started event only if playback
        // continues.
        DefaultRemoteRender.getInstance(this).onBufferStart();
        if (playerProxy.isPlaying()) {
            DefaultRemoteRender.getInstance(this).onStarted();
        }
        sendRestartRefresh();
        // Resets the controller's seek speed once the seek is done.
        controller.resetSeekSpeed();
    }


    @Override
    public void onViewSizeChanged(View view, int w, int h) {

    }

    @Override
    public void onCues(List<Cue> cues) {

    }

    @Override
    public void onVideoSizeChanged(int width, int height, int rotationDegrees) {
        // Only the texture view is resized on a size change. The surface view is sized in
        // onPrepared and on ratio selection.
        if (Player.DisplayType.TEXTURE_VIEW == displayType) {
            playerView.onVideoSizeChanged(width, height, rotationDegrees);
            playerView.resizePlayerView(displayType, ratioMode);
        }
    }

    @Override
    public void onSeek(int position) {
        // Controller seek callback; key-up in dispatchKeyEvent seeks to the value stored here.
        currentPos = position;
    }

    @Override
    protected void onAudioGain() {
        // Audio focus changes start or pause playback without touching playRequested.
        if (playbackState.playerReady && !playerProxy.isPlaying()) {
            Log.i(TAG, "onGainAudioFocus: require focus and start play");
            playerProxy.start();

        }
    }

    @Override
    protected void onAudioLoss() {
        // Pauses on focus loss without clearing playRequested, so the enter key and onResume still
        // treat playback as requested.
        if (playbackState.playerReady && playerProxy.isPlaying()) {
            Log.i(TAG, "onLossAudioFocus: release focus and stop play");
            playerProxy.pause();
        }
    }

    @Override
    protected void onHomeKeyPressed() {
        // Marks the press only when a ready player exists; onPause and onStop then read the flag.
        if (!playbackState.playerReady || null == playerProxy) {
            return;
        }
        Log.i(TAG, "onHomeKeyPressed: exit player due to activity exit");
        playbackState.homeKeyPressed = true;
    }

    @Override
    public void onRatioSelected(RatioMode ratioMode) {
        Log.i(TAG, "ratio mode changed: " + ratioMode);
        // Resizes only when the mode differs, but always stores it and closes the menu.
        if (ratioMode != this.ratioMode) {
            playerView.resizePlayerView(displayType, ratioMode);
        }
        this.ratioMode = ratioMode;
        menu.setVisibility(View.GONE);
    }

    @Override
    public void onSwitchSelected(SwitchMode switchMode) {
        Log.i(TAG, "switchMode changed by user:" + switchMode);
        Player.PlayerType oldPlayerType = playerType;

        // AUTO clears the saved choice. Its type is computed here only to decide whether a restart
        // is needed.
        SharedPreferences.Editor editor = preferences.edit();
        if (switchMode == SwitchMode.AUTO) {
            Log.i(TAG, "clear user choose, use default auto change strategy");
            editor.putBoolean("hasChoosePlayer", false);
            editor.putBoolean("useExoPlayer", true);
            if (isLocalNetwork()) {
                playerType = Player.PlayerType.VIDEO_PLAYER;
            } else {
                playerType = DeviceUtil.isChannel3172(this) ? Player.PlayerType.EXO_PLAYER : Player.PlayerType.VIDEO_PLAYER;
            }
        } else {
            editor.putBoolean("hasChoosePlayer", true);
            if (switchMode == SwitchMode.EXO) {
                editor.putBoolean("useExoPlayer", true);
                playerType = Player.PlayerType.EXO_PLAYER;
            } else {
                editor.putBoolean("useExoPlayer", false);
                playerType = Player.PlayerType.VIDEO_PLAYER;
            }
        }
        editor.apply();
        // Example: ExoPlayer running and the user picks MEDIA: the preferences are saved with
        // useExoPlayer false, the type differs, so the player is torn down and rebuilt as the
        // MediaPlayer-based player, keeping duration and position because switchingPlayer is set.
        if (oldPlayerType != playerType) {
            Log.i(TAG, "onPlayerTypeChanged: this->playerType is " + this.playerType);
            playbackState.switchingPlayer = true;
            stopReason = 6;
            Log.i(TAG, "onPlayerTypeChanged: exit player due to switch player");
            sendExitPlayer(false);

            sendInitPlayer(playerType);
        }
        menu.setVisibility(View.GONE);
    }

    @Override
    public void onSpeedSelected(PlaySpeed speed) {
        Log.i(TAG, "onPlaySpeedChanged: play speed is " + speed);
        // Applies the speed at once; the toast shows a fixed prefix, the value and "X".
        playerProxy.setSpeed(speed.speed);
        sendShowMessage("\u500d\u901f\uff1a" + speed.speed + "X");
        menu.setVisibility(View.GONE);
    }

    private void parseIntent() {
        Intent intent = getIntent();
        videoUrl = intent.getStringExtra("url");
        // A missing or blank "url" extra toasts and finishes, but the code below still runs.
        if (null == videoUrl || videoUrl.trim().equals("")) {
            sendShowMessage(getResources().getString(R.string.error_open_fail));
            finish();
        }

        meta = intent.getBundleExtra("meta");
        Log.i(TAG, "setUrl " + videoUrl + ", meta " + meta);
        if (null != meta) {
            // The title comes from the "TITLE" key of the "meta" bundle and is shown by the
            // controller in onPrepared.
            videoTitle = meta.getString("TITLE");
            Log.i(TAG, "setUrl: title is " + videoTitle);
        }
    }

    private void initPlayer(Player.PlayerType playerType) {
        // Announces video media info to the render singleton before building the player.
        DefaultRemoteRender.getInstance(this).notifyMediaInfo(
                MediaRenderServiceInterface.MediaType.VIDEOTYPE, meta);
        //keep duration and position when switching player
        if (!playbackState.switchingPlayer) {
            Log.i(TAG, "onInitPlayer: needn't save duration and curPos");
            duration = 0;
            currentPos = 0;
        }
        // Shows the controller only if hidden, with 0/0 on a fresh init or the kept values during
        // a switch.
        if (controller.getVisibility() == View.GONE) {
            controller.setVideoDuration(duration);
            controller.setCurrentPosition(currentPos);
            sendShowController();
        }
        // The type argument is used only during a switch; a fresh init always takes
        // choosePlayerType's answer.
        if (!playbackState.switchingPlayer) {
            this.playerType = choosePlayerType();
            Log.i(TAG, "onInitPlayer: choosePlayerType is " + this.playerType);
        } else {
            this.playerType = playerType;
            Log.i(TAG, "onInitPlayer: auto switch to " + this.playerType);
        }
        // Display type depends on the player type just chosen and must be set before the view is
        // configured below.
        chooseDisplayType(this.playerType);
        Log.i(TAG, "onInitPlayer: chooseDisPlayerType is " + displayType);
        // Every init resets the ratio to AUTO_SCALE and the speed to one, and the menu is told so.
        ratioMode = RatioMode.AUTO_SCALE;
        menu.setPlaybackState(this.playerType, ratioMode, PlaySpeed.SPEED_ONE);

        // The tip appears only for the MediaPlayer-based player on SDK 16 or later outside two
        // device checks. It fades from opaque to clear over 3 s and is then set to GONE.
        if (this.playerType != Player.PlayerType.EXO_PLAYER)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN && !DeviceUtil.isMbx() && !DeviceUtil.isWe20s()) {
                notifyTipText.setVisibility(View.VISIBLE);
                AlphaAnimation anim = new AlphaAnimation(1, 0);
                anim.setDuration(3000);
                notifyTipText.setAnimation(anim);
                anim.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        notifyTipText.setVisibility(View.GONE);
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {

                    }
                });
            }

        playerView.setDisplayType(displayType);
        // Computed per init and written into meta by exitPlayer.
        reportType = getReportType(this.playerType);
        // Configure, set the data source, attach the display, then prepare: onPrepared completes
        // this sequence.
        playerProxy.configure(this.playerType, false);
        playerView.setVideoPlayerProxy(playerProxy);
        Log.i(TAG, "onInitPlayer: url is " + videoUrl + ", playerType is " + this.playerType + ", displayType is " + displayType + ", playerReportType is " + reportType + ", switchMode is " + switchMode);
        playerProxy.setDataSource(videoUrl);
        //on Whaley devices the display is set once the player is prepared
        if (!DeviceUtil.isWhaley()) {
            if (null == playerProxy || null == playerView) {
                Log.w(TAG, "onInitPlayer: can't setDisplay due to NullPointer");
            } else {
                Log.i(TAG, "onInitPlayer: setDisplay normally");
                playerProxy.setDisplay(playerView.getView(displayType));
            }
        }
        // The render singleton learns of preparing before prepare is called.
        DefaultRemoteRender.getInstance(this).onPreparing();
        playerProxy.prepare();

        // Shown at once with the preparing text, since no seek is in flight.
        sendShowBufferingView(false, false);
        // If onPrepared or a buffering end does not arrive within 2 minutes, the user is told to
        // try again.
        sendAlarmTimeout();
    }

    private void exitPlayer(boolean exitActivity) {
        // Cleared first so key handlers, the timer and onResume stop using the player before it is
        // stopped.
        playbackState.playerReady = false;
        playbackState.started = false;
        cancelAlarmTimeout();
        playerProxy.stop();
        // Reset so the next player's -38 error can toast again.
        playbackState.errorShown = false;
        if (null != meta) {
            // Records which player and choice mode were used under the "player" key of meta.
            meta.putString("player", reportType + "");
        }
        Log.i(TAG, "onExitPlayer: playerReportType is " + reportType + ", stopType is " + stopReason);
        // Stop, report, reset, report, release, then detach the view, in that order.
        DefaultRemoteRender.getInstance(this).onStopped(stopReason);
        playerProxy.reset();
        DefaultRemoteRender.getInstance(this).onReset();
        playerProxy.release();
        playerView.resetDisplay(displayType);
        playerView.setVideoPlayerProxy(null);
        // A switch passes false. The activity and its render client stay in place for the next
        // initPlayer.
        if (exitActivity) {
            DefaultRemoteRender.getInstance(this).setClient(null);
            Log.i(TAG, "onExitPlayer: real finish activity -->");
            finish();
            Log.i(TAG, "onExitPlayer: real finish activity <--");
        }
    }

    private void showToast(String text) {
        Toast.makeText(this, text, Toast.LENGTH_LONG).show();
    }

    private void startProgressTimer() {
        // Each call creates a new Timer, and stopProgressTimer cancels only the one last stored.
        timer = new Timer();
        TimerTask task = new TimerTask() {
            // Formats the wall clock as HH:mm:ss for the on-screen time.
            private CharSequence formatNow() {
                SimpleDateFormat format = new SimpleDateFormat("HH:mm:ss", Locale.getDefault());
                return format.format(new Date());
            }

            @Override
            public void run() {
                // The clock text is set on the UI thread; the rest of this task runs on the timer
                // thread.
                RemoteVideoActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        CharSequence timeStr = formatNow();
                        currentTimeText.setText(timeStr);
                    }
                });
                if (playbackState.started) {
                    int bufferedPos = playerProxy.getBufferedPosition();
                    Log.v(TAG, "currentPos is " + currentPos + ", bufferedPos is " + bufferedPos);
                    // Example: buffered 30000 and current 12000 logs 18000; a negative difference
                    // is logged as 0.
                    int availBuffer = bufferedPos - currentPos;
                    Log.i(TAG, "available buffer is " + (availBuffer > 0 ? availBuffer : 0));
                    if (null == playerProxy || !playbackState.playerReady) {
                        return;
                    }
                    controller.setBufferedPosition(bufferedPos);
                    // Position is read only while refresh is enabled, so seeks and pauses keep the
                    // controller's value.
                    if (playbackState.refreshProgress) {
                        currentPos = playerProxy.getCurrentPosition();
                        controller.setCurrentPosition(currentPos);
                    }
                }
            }
        };
        // First run at once, then every 1000 ms.
        timer.schedule(task, 0, 1000);
    }

    private void stopProgressTimer() {
        if (null != timer) {
            timer.cancel();
        }
    }

    private void notifyRetry() {
        // Reached when the 2-minute alarm fires without being cancelled.
        sendShowMessage(getResources().getString(R.string.warn_try_again));
        Log.i(TAG, "onAlarmTimeout: notify user to try again");
    }

    private void showController() {
        // The clock text shows and hides together with the controller.
        currentTimeText.setVisibility(View.VISIBLE);
        controller.setVisibility(View.VISIBLE);
        controller.requestFocus();
    }

    private void hideController() {
        currentTimeText.setVisibility(View.INVISIBLE);
        controller.clearFocus();
        controller.setVisibility(View.GONE);
    }

    /**
     * Read by the timer task; these two methods only flip the flag.
     */
    private void pauseRefreshProgress() {
        playbackState.refreshProgress = false;
    }

    private void restartRefreshProgress() {
        playbackState.refreshProgress = true;
    }

    private void showBufferingView(Boolean hasProgress) {
        bufferingInfoText.setVisibility(View.VISIBLE);
        helpTipText.setVisibility(View.VISIBLE);
        bufferingImage.setVisibility(View.VISIBLE);
        bufferingImage.setAnimation(bufferingAnimation);

        // Without progress the preparing text is shown. With progress it shows the label followed
        // by 0 and the unit, e.g. the rate label plus "0Kb/s" for ExoPlayer or the percent label
        // plus "0%" otherwise.
        if (!hasProgress) {
            bufferingInfoText.setText(getResources().getText(R.string.download_preparing));
        } else {
            String message;
            if (playerType == Player.PlayerType.EXO_PLAYER) {
                message = getResources().getString(R.string.download_rate);
            } else {
                message = getResources().getString(R.string.download_percent);
            }
            message += 0;
            message += playerType == Player.PlayerType.EXO_PLAYER ? "Kb/s" : "%";
            bufferingInfoText.setText(message);
        }
    }

    private void hideBufferingView() {
        // The animation is cleared so the image stops rotating while hidden.
        bufferingImage.clearAnimation();
        bufferingImage.setVisibility(View.INVISIBLE);
        bufferingInfoText.setVisibility(View.INVISIBLE);
        helpTipText.setVisibility(View.INVISIBLE);
    }


    private void updateBufferingView(Integer extra) {
        String message;
        if (playerType == Player.PlayerType.EXO_PLAYER) {
            message = getResources().getString(R.string.download_rate);
            // ExoPlayer extras are rates in Kb/s; 2500 becomes "2Mb/s" by integer division, while
            // 900 stays "900Kb/s".
            if (extra >= 1024) {
                message += extra / 1024 + "Mb/s";
            } else {
                message += extra + "Kb/s";
            }
        } else {
            message = getResources().getString(R.string.download_percent);
            // Percent values outside 0..100 show as 0, e.g. 150 gives "0%".
            if (extra > 100 || extra < 0) {
                extra = 0;
            }
            message += extra + "%";
        }
        bufferingInfoText.setText(message);
    }

    @Override
    public void onMessage(int what, Object obj) {
        // Message codes are enum ordinals, so reordering RemoteVideoTask changes every code. A
        // code outside the enum makes values()[what] throw.
        RemoteVideoTask task = RemoteVideoTask.values()[what];
        switch (task) {
            case PARSE_INTENT:
                parseIntent();
                break;
            case START_TIMER:
                startProgressTimer();
                break;
            case STOP_TIMER:
                stopProgressTimer();
                break;
            case SHOW_MSG:
                showToast((String) obj);
                break;
            case INIT_PLAYER:
                initPlayer((Player.PlayerType) obj);
                break;
            case EXIT_PLAYER:
                // EXIT_PLAYER messages always carry a Boolean, which is unboxed here.
                exitPlayer((boolean) obj);
                break;
            case ALARMING_TIMEOUT:
                notifyRetry();
                break;
            case SHOW_CONTROLLER:
                showController();
                break;
            case HIDE_CONTROLLER:
                hideController();
                break;
            case PAUSE_REFRESH_PROGRESS:
                pauseRefreshProgress();
                break;
            case RESTART_REFRESH_PROGRESS:
                restartRefreshProgress();
                break;
            case SHOW_BUFFERING_VIEW:
                showBufferingView((Boolean) obj);
                break;
            case HIDE_BUFFERING_VIEW:
                hideBufferingView();
                break;
            case UPDATE_BUFFERING_VIEW:
                updateBufferingView((Integer) obj);
                break;
        }
    }

    private void sendParseIntent() {
        handler.sendParseIntentMessage();
    }

    private void initViews() {
        // Turns on hardware acceleration for this window.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED, WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
        // The proxy is built once here and reused across every init and exit, with this activity
        // as its callback.
        playerProxy = new VideoPlayerProxy(this);
        playerProxy.setCallback(this);
        currentTimeText = findViewById(R.id.current_time_txt);
        helpTipText = findViewById(R.id.help_tip);
        FrameLayout contentFrame = findViewById(R.id.contentFrame);
        playerView = new PlayerView(contentFrame);
        playerView.setPlayerViewListener(this);
        controller = findViewById(R.id.video_controller);
        controller.setListener(this);
        notifyTipText = findViewById(R.id.notify_tip_txt);
        menu = findViewById(R.id.remote_video_menu);
        menu.setListener(this);
        bufferingInfoText = findViewById(R.id.video_buffering_info);
        bufferingImage = findViewById(R.id.video_buffering_img);

        // Linear interpolation gives the buffering image a constant rotation speed.
        bufferingAnimation = AnimationUtils.loadAnimation(this, R.anim.buffer_rotate);
        bufferingAnimation.setInterpolator(new LinearInterpolator());
    }

    private void sendInitPlayer(Player.PlayerType playerType) {
        Log.i(TAG, "initPlayer: already get url, init player -->");
        // Stamped before posting, so the logged prepare time includes queue delay.
        initStartTime = System.currentTimeMillis();
        handler.sendInitPlayerMessage(playerType);
        Log.i(TAG, "initPlayer: already get url, init player <--");
    }

    private Player.PlayerType choosePlayerType() {
        Player.PlayerType playerType;
        boolean useExo = preferences.getBoolean("useExoPlayer", true);
        // A saved user choice takes priority over every automatic rule.
        if (preferences.getBoolean("hasChoosePlayer", false)) {
            if (useExo) {
                Log.i(TAG, "choosePlayerType: has chosen by user, use exoPlayer");
                this.switchMode = SwitchMode.EXO;
                playerType = Player.PlayerType.EXO_PLAYER;
                // Choosing ExoPlayer below SDK 16 or on two device checks only warns; the type
                // stays ExoPlayer.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN ||
                        DeviceUtil.isMbx() || DeviceUtil.isWe20s()) {
                    Log.w(TAG, "initPlayer: MediaCodec only support above SDK 16");
                    sendShowMessage(getResources().getString(R.string.media_codec_not_found_tip));
                }
            } else {
                Log.i(TAG, "choosePlayerType: has chosen by user, use videoPlayer");
                this.switchMode = SwitchMode.MEDIA;
                playerType = Player.PlayerType.VIDEO_PLAYER;
            }
        } else {
            Log.i(TAG, "choosePlayerType: use auto mode");
            this.switchMode = SwitchMode.AUTO;
            // AUTO applies the rules below in order and the last one that matches wins. Example:
            // on an ExoPlayer-default device, a URL ending "rmvb" on another subnet gives the
            // MediaPlayer-based player.
            playerType = DeviceUtil.isChannel3172(this) ? Player.PlayerType.EXO_PLAYER : Player.PlayerType.VIDEO_PLAYER;
            String viewUrl = videoUrl.trim().toLowerCase();
            if (viewUrl.endsWith("avi") || viewUrl.endsWith("rm") || viewUrl.endsWith("rmvb")) {
                playerType = Player.PlayerType.VIDEO_PLAYER;
            }
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN ||
                    DeviceUtil.isMbx()) {
                Log.w(TAG, "initPlayer: MediaCodec only support above SDK 16");
                playerType = Player.PlayerType.VIDEO_PLAYER;
            }
            if (DeviceUtil.isBesTvR5315()) {
                playerType = Player.PlayerType.VIDEO_PLAYER;
            }
            // This rule can select ExoPlayer, but the local-network and device rules after it can
            // still override it.
            if (DeviceUtil.isMagicBox1sPro() && (viewUrl.contains("huya")  || viewUrl.contains( "douyu"))) {
                Log.i(TAG, "use exoplayer for tmall box 1s_pro for live links 0f douyu or huya");
                playerType = Player.PlayerType.EXO_PLAYER;
            }
            if (DeviceUtil.isBesTvR3300()) {
                playerType = Player.PlayerType.VIDEO_PLAYER;
            }
            if (isLocalNetwork()) {
                Log.i(TAG, "local network link, should use MediaPlayer");
                playerType = Player.PlayerType.VIDEO_PLAYER;
            }
            if (DeviceUtil.isMbx()) {
                playerType = Player.PlayerType.VIDEO_PLAYER;
            }
            if (DeviceUtil.isMstar338Chip()) {
                playerType = Player.PlayerType.VIDEO_PLAYER;
            }
            if (DeviceUtil.isWe20s()) {
                playerType = Player.PlayerType.VIDEO_PLAYER;
            }
        }
        return playerType;
    }

    private int getReportType(Player.PlayerType playerType) {
        // 1 auto with MediaPlayer, 2 auto with ExoPlayer, 3 user with ExoPlayer, 4 user with
        // MediaPlayer.
        if (preferences.getBoolean("hasChoosePlayer", false)) {
            if (playerType == Player.PlayerType.EXO_PLAYER) {
                return 3;
            } else {
                return 4;
            }
        } else {
            if (playerType == Player.PlayerType.EXO_PLAYER) {
                return 2;
            } else {
                return 1;
            }
        }
    }

    private void chooseDisplayType(Player.PlayerType playerType) {
        //media player choose surfaceview
        if (playerType == Player.PlayerType.VIDEO_PLAYER) {
            Log.i(TAG, "use SurfaceView when using MediaPlayer");
            displayType = Player.DisplayType.SURFACE_VIEW;
        }
        //exo player, if is local network, choose textureview
        else if (playerType == Player.PlayerType.EXO_PLAYER && isLocalNetwork()) {
            Log.i(TAG, "should use textureview for local video");
            displayType = Player.DisplayType.TEXTURE_VIEW;
        }
        else {
            Log.i(TAG, "should use surfaceview by default");
            displayType = Player.DisplayType.SURFACE_VIEW;
        }
        //special case, add special strategy for A920
        if (DeviceUtil.isAmlogic920()) {
            Log.i(TAG, "should use surfaceview for A920");
            displayType = Player.DisplayType.SURFACE_VIEW;
        }
    }

    // also marks the player as switching when it returns true
    private boolean shouldSwitchToExo() {
        //only AUTO mode can change type and android version must >= 16
        if (switchMode == SwitchMode.AUTO && playerType == Player.PlayerType.VIDEO_PLAYER
                && Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN
                && !DeviceUtil.isWe20s()) {
            playbackState.switchingPlayer = true;
            return true;
        } else {
            return false;
        }
    }

    /**
     * onError calls this only when the device check is true, and calls shouldSwitchToExo only when
     * it is false, so a device switches in at most one direction. After the switch the new
     * playerType makes both checks fail.
     */
    private boolean shouldSwitchToMedia() {
        if (switchMode == SwitchMode.AUTO && playerType == Player.PlayerType.EXO_PLAYER) {
            playbackState.switchingPlayer = true;
            return true;
        } else {
            return false;
        }
    }

    private boolean isLocalNetwork() {
        // Compares the URL's host with the device's address under the current netmask.
        String host = NetworkUtils.getHost(videoUrl);
        String ipAddr = NetworkUtils.getLocalIp();
        String netmask = NetworkUtils.getNetmask();
        return NetworkUtils.isSameSubnet(host, ipAddr, netmask);
    }

    private void sendExitPlayer(boolean exitActivity) {
        handler.sendExitPlayerMessage(exitActivity);
    }

    private void sendExitPlayerDelayed() {
        // Always finishes the activity; an exit posted later replaces this one.
        handler.sendExitPlayerDelayedMessage();
    }

    private void sendStartTimer() {
        handler.sendStartTimerMessage();
    }

    private void sendStopTimer() {
        handler.sendStopTimerMessage();
    }

    private void sendShowMessage(String text) {
        handler.sendShowMessageMessage(text);
    }

    private void sendAlarmTimeout() {
        // Rearms the single retry alarm; each call restarts the 2-minute wait.
        handler.scheduleAlarmTimeout();
    }

    private void cancelAlarmTimeout() {
        handler.cancelAlarmTimeoutMessage();
    }

    private void sendShowController() {
        handler.sendShowControllerMessage();
    }

    private void sendHideControllerDelayed() {
        handler.sendHideControllerDelayedMessage();
    }

    private void sendPauseRefresh() {
        handler.sendPauseRefreshMessage();

    }

    private void sendRestartRefresh() {
        handler.sendRestartRefreshMessage();
    }

    private void sendRestartRefreshDelayed() {
        handler.sendRestartRefreshDelayedMessage();
    }

    /**
     * When a seek is in flight the view is posted 2 s later and can be cancelled by a hide.
     */
    private void sendShowBufferingView(boolean hasProgress, boolean seekInFlight) {
        handler.sendShowBufferingMessage(hasProgress, seekInFlight);
    }

    private void sendHideBufferingView() {
        handler.sendHideBufferingMessage();
    }

    private void sendUpdateBufferingView(int extra) {
        handler.sendUpdateBufferingMessage(extra);
    }

    @Override
    public void prepare(String url, Bundle bundle) {
        // A remote prepare replaces URL and meta, then rebuilds. initPlayer ignores the passed
        // type unless a switch is in progress.
        meta = bundle;
        videoUrl = url;
        if (null != meta) {
            videoTitle = meta.getString("TITLE");
            Log.i(TAG, "setUrl: title is " + videoTitle);
        }
        sendInitPlayer(playerType);
    }

    @Override
    public void play() {
        // Remote play sets the flag before starting so the enter key toggles correctly.
        playbackState.playRequested = true;
        controller.requestHidePause();
        sendHideControllerDelayed();
        playerProxy.start();
        sendRestartRefresh();
    }

    @Override
    public void stop(boolean exitActivity) {
        Log.i(TAG, "exit player due to remote stop command");
        // Remote stops use reason 3; the caller decides whether the activity finishes.
        stopReason = 3;
        sendExitPlayer(exitActivity);
    }

    @Override
    public void exit(boolean exitActivity) {
        stop(exitActivity);
    }

    @Override
    public void pause() {
        // Remote pause mirrors onPlayerPaused and also clears playRequested.
        playbackState.playRequested = false;
        sendShowController();
        controller.requestShowPause();
        sendPauseRefresh();
        playerProxy.pause();
    }

    @Override
    public void seekTo(int msec) {
        if (controller.getVisibility() == View.GONE) {
            sendShowController();
        }
        // Unlike the key path, refresh restarts at once, and the seek stays marked in flight until
        // onSeekComplete.
        playerProxy.seekTo(msec);
        playbackState.seekInFlight = true;
        sendAlarmTimeout();
        sendRestartRefresh();
        sendHideControllerDelayed();
    }

    @Override
    public int getDuration() {
        // Cached values, so remote queries never touch the player.
        return duration;

    }

    @Override
    public int getPosition() {
        return currentPos;
    }

    private class PowerDownReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Forwards only the matching action to the render singleton.
            if ("com.obrilor.android.intent.action.POWER_DOWN".equals(intent.getAction())) {
                DefaultRemoteRender.getInstance(context).onPowerDown();
            }
        }

    }

    /**
     * Every method builds a Message whose what is a RemoteVideoTask ordinal and whose obj carries
     * the argument.
     */
    private static class TaskHandler extends UiHandler<RemoteVideoActivity> {
        TaskHandler(RemoteVideoActivity owner) {
            super(owner);
        }

        void sendParseIntentMessage() {
            Message msg = Message.obtain();
            msg.what = RemoteVideoTask.PARSE_INTENT.ordinal();
            handler.sendMessage(msg);
        }

        void sendInitPlayerMessage(Player.PlayerType type) {
            Message msg = Message.obtain();
            msg.what = RemoteVideoTask.INIT_PLAYER.ordinal();
            msg.obj = type;
            handler.sendMessage(msg);
        }

        void sendExitPlayerMessage(boolean exitActivity) {
            // Only one exit may be pending. Example: an error schedules a finish in 2 s, then a
            // back press posts an immediate exit that replaces it.
            handler.removeMessages(RemoteVideoTask.EXIT_PLAYER.ordinal());
            Message msg = Message.obtain();
            msg.what = RemoteVideoTask.EXIT_PLAYER.ordinal();
            msg.obj = exitActivity;
            handler.sendMessage(msg);
        }

        void sendExitPlayerDelayedMessage() {
            handler.removeMessages(RemoteVideoTask.EXIT_PLAYER.ordinal());
            Message msg = Message.obtain();
            msg.what = RemoteVideoTask.EXIT_PLAYER.ordinal();
            msg.obj = true;
            handler.sendMessageDelayed(msg, 2000);
        }

        void sendStartTimerMessage() {
            Message msg = Message.obtain();
            msg.what = RemoteVideoTask.START_TIMER.ordinal();
            handler.sendMessage(msg);
        }

        void sendStopTimerMessage() {
            Message msg = Message.obtain();
            msg.what = RemoteVideoTask.STOP_TIMER.ordinal();
            handler.sendMessage(msg);
        }

        void sendShowMessageMessage(String msg) {
            // A toast still waiting in the queue is dropped in favour of the newer one.
            handler.removeMessages(RemoteVideoTask.SHOW_MSG.ordinal());
            Message msgObject = Message.obtain();
            msgObject.what = RemoteVideoTask.SHOW_MSG.ordinal();
            msgObject.obj = msg;
            handler.sendMessage(msgObject);
        }

        void scheduleAlarmTimeout() {
            // Removing first keeps a single alarm, 120000 ms after the latest call.
            handler.removeMessages(RemoteVideoTask.ALARMING_TIMEOUT.ordinal());
            Message msg = Message.obtain();
            msg.what = RemoteVideoTask.ALARMING_TIMEOUT.ordinal();
            handler.sendMessageDelayed(msg, 2 * 60 * 1000);
        }

        void cancelAlarmTimeoutMessage() {
            handler.removeMessages(RemoteVideoTask.ALARMING_TIMEOUT.ordinal());
        }

        void sendShowControllerMessage() {
            // Drops pending hides so the controller stays up until the next delayed hide is
            // posted.
            handler.removeMessages(RemoteVideoTask.HIDE_CONTROLLER.ordinal());
            Message msg = Message.obtain();
            msg.what = RemoteVideoTask.SHOW_CONTROLLER.ordinal();
            handler.sendMessage(msg);
        }

        void sendHideControllerDelayedMessage() {
            Message msg = Message.obtain();
            msg.what = RemoteVideoTask.HIDE_CONTROLLER.ordinal();
            // Not deduplicated, so several hides may be pending; each fires 3000 ms after its own
            // post.
            handler.sendMessageDelayed(msg, 3000);
        }

        void sendPauseRefreshMessage() {
            // Drops a pending restart so a delayed restart from an earlier key-up cannot re-enable
            // refresh during a new seek.
            handler.removeMessages(RemoteVideoTask.RESTART_REFRESH_PROGRESS.ordinal());
            Message msg = Message.obtain();
            msg.what = RemoteVideoTask.PAUSE_REFRESH_PROGRESS.ordinal();
            handler.sendMessage(msg);
        }

        void sendRestartRefreshMessage() {
            Message msg = Message.obtain();
            msg.what = RemoteVideoTask.RESTART_REFRESH_PROGRESS.ordinal();
            handler.sendMessage(msg);
        }

        void sendRestartRefreshDelayedMessage() {
            // Replaces any pending restart with one 200 ms out.
            handler.removeMessages(RemoteVideoTask.RESTART_REFRESH_PROGRESS.ordinal());
            Message msg = Message.obtain();
            msg.what = RemoteVideoTask.RESTART_REFRESH_PROGRESS.ordinal();
            handler.sendMessageDelayed(msg, 200);
        }

        void sendShowBufferingMessage(boolean hasProgress, boolean seekInFlight) {
            Message msg = Message.obtain();
            msg.what = RemoteVideoTask.SHOW_BUFFERING_VIEW.ordinal();
            msg.obj = hasProgress;
            // Posted at once normally, or 2000 ms later while a seek is in flight.
            if (!seekInFlight) {
                handler.sendMessage(msg);
            } else {
                handler.sendMessageDelayed(msg, 2 * 1000);
            }
        }

        void sendHideBufferingMessage() {
            // Removing pending shows makes a delayed show cancellable when buffering ends within 2
            // s.
            handler.removeMessages(RemoteVideoTask.SHOW_BUFFERING_VIEW.ordinal());
            Message msg = Message.obtain();
            msg.what = RemoteVideoTask.HIDE_BUFFERING_VIEW.ordinal();
            handler.sendMessage(msg);
        }

        void sendUpdateBufferingMessage(int extra) {
            Message msg = Message.obtain();
            msg.what = RemoteVideoTask.UPDATE_BUFFERING_VIEW.ordinal();
            msg.obj = extra;
            handler.sendMessage(msg);
        }
    }

    /**
     * Ordinals serve as message codes, so the constants' order defines the protocol between
     * TaskHandler and onMessage.
     */
    private enum RemoteVideoTask {
        PARSE_INTENT, INIT_UI, INIT_PLAYER, EXIT_PLAYER, START_TIMER, STOP_TIMER, SHOW_MSG,
        ALARMING_TIMEOUT, SHOW_CONTROLLER, HIDE_CONTROLLER, PAUSE_REFRESH_PROGRESS,
        RESTART_REFRESH_PROGRESS, SHOW_BUFFERING_VIEW, HIDE_BUFFERING_VIEW, UPDATE_BUFFERING_VIEW
    }
}
