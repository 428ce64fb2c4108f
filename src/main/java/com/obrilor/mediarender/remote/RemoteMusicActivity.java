/*
 * Plays a remote audio track in a full-screen player and reports its state back to
 * DefaultRemoteRender, which can also drive it through prepare, play, pause, seekTo and stop.
 * Lifecycle callbacks, key presses and player callbacks mostly queue RemoteMusicActivityTask
 * messages on a TaskHandler, and onMessage runs the matching step. The usual order is parse
 * intent, build the UI, init the player, start the progress timer, then exit. Metadata comes from
 * the sender's Bundle, or from MediaMetadataRetriever when any of album, artist or art URI is
 * missing. Lyrics are fetched on a background thread and shown in step with the playback position.
 */
package com.obrilor.mediarender.remote;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaMetadataRetriever;
import android.os.Bundle;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.obrilor.mediarender.R;
import com.obrilor.mediarender.player.api.Player;
import com.obrilor.mediarender.player.api.PlayerUi;
import com.obrilor.mediarender.player.device.DeviceUtil;
import com.obrilor.mediarender.player.proxy2.UiHandler;
import com.obrilor.mediarender.player.proxy.MusicPlayerProxy;
import com.obrilor.mediarender.ui.BaseActivity;
import com.obrilor.airplay.sdk.funcast.player.CircleImageView;
import com.obrilor.mediarender.ui.widget.LyricView;
import com.obrilor.airplay.sdk.funcast.player.MarqueTextView;
import com.obrilor.mediarender.utils.LyricFetcher;
import com.obrilor.mediarender.utils.TimeUtils;
import com.google.android.exoplayer2.text.Cue;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Acts as the player UI for MusicPlayerProxy and as the client that DefaultRemoteRender calls
 * into; onCreate registers it and exitPlayer(true) detaches it.
 */
public class RemoteMusicActivity extends BaseActivity implements PlayerUi, MusicPlayerProxy.Callback, PlaybackListener.ExtendedPlaybackListener {

	/**
	 * Draws the sender's album-art URI into discImage; it is created per track in loadAlbumArt.
	 */
	private ImagePlayer albumArtPlayer;
	private MusicPlayerProxy playerProxy;
	Animation discAnimation;
	/**
	 * Sender metadata keyed by TITLE, ARTIST, ALBUM and ALBUMARTURI; null when the intent or
	 * prepare call carried none.
	 */
	private Bundle meta;
	/**
	 * Created anew by each startTimer and cancelled by stopTimer.
	 */
	private Timer progressTimer;

	// url actually is path
	private String url, title;

	private CircleImageView discImage;
	private SeekBar progressBar;
	private TextView totalTimeText, currentTimeText;
	private MarqueTextView titleText, albumText, artistText;

	private RelativeLayout infoView;

	private LyricFetcher lyricParser;
	private LyricView lyricView;

	/**
	 * Track length and last known position, both as passed to TimeUtils.formatDuration and used as
	 * seek bar values; they stay 0 until onPrepared and the first timer tick.
	 */
	private int totalDuration = 0;
	private int currentPosition = 0;
	/**
	 * 0 means no back press is pending, 1 means one press was seen in the last 3 seconds and the
	 * next one exits.
	 */
	private int backPressCount = 0;

	/**
	 * refreshingProgress gates the timer's UI updates; playing drives the center-key toggle;
	 * prepared blocks re-init in onResume and allows the exit in onStop; pendingRelease is true
	 * only after albumArtPlayer has prepared, so only then is it released.
	 */
	private boolean refreshingProgress = false, playing = true, prepared = false, pendingRelease = false;
	/**
	 * lyricsActive lets the timer move the lyric highlight; parseTimedOut and parsing coordinate
	 * the metadata watchdog thread with parseMetadata.
	 */
	private boolean lyricsActive = false, parseTimedOut = false, parsing = false;
	private MediaMetadataRetriever metadataRetriever;
	private TaskHandler taskHandler;

	/**
	 * Each constant's ordinal is the Message.what value; onMessage turns it back with
	 * values()[what], so both sides stay consistent as long as only this enum supplies the codes.
	 */
	private enum RemoteMusicActivityTask {
		PARSE_INTENT, INIT_UI, INIT_PLAYER, EXIT_PLAYER, START_TIMER, STOP_TIMER, SHOW_MSG, ALARMING_TIMEOUT, PAUSE_REFRESH_PROGRESS, RESTART_REFRESH_PROGRESS, START_DISC_ANIMATION, STOP_DISC_ANIMATION, PARSE_META_DATA
	}

	/**
	 * Turns each step into a Message with the task's ordinal as what and an optional obj; it holds
	 * the step logic nowhere, onMessage runs it.
	 */
	private static class TaskHandler extends UiHandler<RemoteMusicActivity> {
		TaskHandler(RemoteMusicActivity ui) {
			super(ui);
		}

		void sendParseIntent() {
			Message msg = Message.obtain();
			msg.what = RemoteMusicActivityTask.PARSE_INTENT.ordinal();
			handler.sendMessage(msg);
		}

		void sendInitUi() {
			Message msg = Message.obtain();
			msg.what = RemoteMusicActivityTask.INIT_UI.ordinal();
			handler.sendMessage(msg);
		}

		void sendInitPlayer() {
			Message msg = Message.obtain();
			msg.what = RemoteMusicActivityTask.INIT_PLAYER.ordinal();
			handler.sendMessage(msg);
		}

		/**
		 * Removing queued EXIT_PLAYER messages first keeps at most one exit pending, so an
		 * immediate exit replaces a delayed one from an earlier error.
		 */
		void sendExit(boolean exitActivity) {
			handler.removeMessages(RemoteMusicActivityTask.EXIT_PLAYER.ordinal());
			Message msg = Message.obtain();
			msg.what = RemoteMusicActivityTask.EXIT_PLAYER.ordinal();
			msg.obj = exitActivity;
			handler.sendMessage(msg);
		}

		/**
		 * The 2000 ms delay lets the error toast queued just before appear while the activity is
		 * still open; a later exit request replaces this one.
		 */
		void sendExitDelayed(boolean exitActivity) {
			handler.removeMessages(RemoteMusicActivityTask.EXIT_PLAYER.ordinal());
			Message msg = Message.obtain();
			msg.what = RemoteMusicActivityTask.EXIT_PLAYER.ordinal();
			msg.obj = exitActivity;
			handler.sendMessageDelayed(msg, 2000);
		}

		void sendStartTimer() {
			Message msg = Message.obtain();
			msg.what = RemoteMusicActivityTask.START_TIMER.ordinal();
			handler.sendMessage(msg);
		}

		void sendStopTimer() {
			Message msg = Message.obtain();
			msg.what = RemoteMusicActivityTask.STOP_TIMER.ordinal();
			handler.sendMessage(msg);
		}

		/**
		 * A newer message drops any toast still queued, so only the latest text is shown.
		 */
		void sendShowMsg(String msg) {
			handler.removeMessages(RemoteMusicActivityTask.SHOW_MSG.ordinal());
			Message m = Message.obtain();
			m.what = RemoteMusicActivityTask.SHOW_MSG.ordinal();
			m.obj = msg;
			handler.sendMessage(m);
		}

		/**
		 * Fires 60000 ms after prepare starts unless onPrepared cancels it first, giving playback
		 * one minute to become ready.
		 */
		void scheduleAlarmTimeout() {
			Message msg = Message.obtain();
			msg.what = RemoteMusicActivityTask.ALARMING_TIMEOUT.ordinal();
			handler.sendMessageDelayed(msg, 60000);
		}

		void cancelAlarmTimeout() {
			handler.removeMessages(RemoteMusicActivityTask.ALARMING_TIMEOUT.ordinal());
		}

		/**
		 * Queued resume messages are dropped first so one that is already waiting cannot undo this
		 * pause.
		 */
		void sendPauseRefresh() {
			handler.removeMessages(RemoteMusicActivityTask.RESTART_REFRESH_PROGRESS.ordinal());
			Message msg = Message.obtain();
			msg.what = RemoteMusicActivityTask.PAUSE_REFRESH_PROGRESS.ordinal();
			handler.sendMessage(msg);
		}

		void sendResumeRefresh() {
			Message msg = Message.obtain();
			msg.what = RemoteMusicActivityTask.RESTART_REFRESH_PROGRESS.ordinal();
			handler.sendMessage(msg);
		}

		void sendStartDisc() {
			Message msg = Message.obtain();
			msg.what = RemoteMusicActivityTask.START_DISC_ANIMATION.ordinal();
			handler.sendMessage(msg);
		}

		void sendStopDisc() {
			Message msg = Message.obtain();
			msg.what = RemoteMusicActivityTask.STOP_DISC_ANIMATION.ordinal();
			handler.sendMessage(msg);
		}
	}

	/**
	 * Posts the parse-intent and UI-build steps instead of running them here; onResume queues the
	 * player steps after them.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.i("RemoteMusicActivity", "onCreate: ");
		setContentView(R.layout.activity_music_player);
		DefaultRemoteRender.getInstance(this).setClient(this);
		this.taskHandler = new TaskHandler(this);
		requestParseIntent();
		requestInitUi();
	}

	@Override
	protected void onPause() {
		super.onPause();
		Log.i("RemoteMusicActivity", "onPause: music is prepared ? " + this.prepared);
	}

	/**
	 * The player is built only on the first resume; after onPrepared sets prepared, later resumes
	 * leave the running track alone.
	 */
	@Override
	protected void onResume() {
		Log.i("RemoteMusicActivity", "onResume: ");
		super.onResume();
		this.keepScreenOn();
		Log.i("RemoteMusicActivity", "onResume: music is prepared ? " + this.prepared);
		if (this.prepared)
			return;
		// These messages queue behind PARSE_INTENT and INIT_UI from onCreate, so initPlayer sees
		// url, meta and playerProxy already set.
		requestInitPlayer();
		requestStartTimer();
	}

	/**
	 * Stops the progress timer and lets the screen turn off whenever the activity leaves the
	 * screen.
	 */
	@Override
	protected void onStop() {
		Log.i("RemoteMusicActivity", "onStop: ");
		super.onStop();
		requestStopTimer();

		this.allowScreenOff();
		// Exits with exitActivity true, which finishes the activity, but only when a track was
		// prepared.
		if (this.prepared && this.playerProxy != null)
			requestExit(true);
	}

	/**
	 * Handles left/right for seeking and then still passes the event on, so the default handling
	 * also runs.
	 */
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		if (event.getKeyCode() == KeyEvent.KEYCODE_DPAD_LEFT || event.getKeyCode() == KeyEvent.KEYCODE_DPAD_RIGHT) {
			// Pausing the refresh while the key is held keeps the 1-second timer from overwriting
			// the position being stepped.
			if (event.getAction() == KeyEvent.ACTION_DOWN) {
				Log.i("RemoteMusicActivity", "dispatchKeyEvent: seekTo down");
				requestPauseRefresh();
			} else if (event.getAction() == KeyEvent.ACTION_UP) {
				Log.i("RemoteMusicActivity", "dispatchKeyEvent: seekTo up");
				// Seeks to currentPosition, the value last written by the timer or by onProgress,
				// and then lets refreshing resume.
				this.playerProxy.seekTo(this.currentPosition);
				requestResumeRefresh();
			}
		}

		return super.dispatchKeyEvent(event);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Back needs two presses within 3 seconds to exit; center or Enter toggles play and pause.
	 */
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		switch (keyCode) {
			case KeyEvent.KEYCODE_BACK:
				if (this.backPressCount == 0) {
					this.backPressCount += 1;
					requestToast(getResources().getString(R.string.remote_back_toast_msg));
					// Clears the pending press after 3000 ms, so a second back press after that
					// only shows the toast again.
					new Thread(new Runnable() {
						@Override
						public void run() {
							try {
								Thread.sleep(3000);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
							RemoteMusicActivity.this.backPressCount -= 1;
						}

					}).start();
				} else if (this.backPressCount == 1) {
					this.backPressCount = 0;
					requestExit(true);
				}
				return true;

			case KeyEvent.KEYCODE_DPAD_CENTER:
			case KeyEvent.KEYCODE_ENTER:
				// Uses the local playing flag, which play and pause from the remote side also
				// update, to choose the toggle direction.
				if (this.playing) {
					this.playerProxy.pause();
					this.playing = false;
				} else {
					this.playerProxy.start();
					this.playing = true;
				}

				return true;
		}

		return super.onKeyUp(keyCode, event);
	}

	/**
	 * Reads the track path and the sender's metadata Bundle from the launching intent; a null or
	 * blank url shows an error toast and finishes the activity.
	 */
	private void parseIntent() {
		Intent intent = getIntent();
		this.url = intent.getStringExtra("url");
		if (this.url == null || this.url.trim().equals("")) {
			requestToast(getResources().getString(R.string.error_url_unsupport));
			finish();
		}
		this.meta = intent.getBundleExtra("meta");
		Log.i("RemoteMusicActivity", "setUrl " + this.url + ", meta " + this.meta);
		if (this.meta != null) {
			this.title = this.meta.getString("TITLE");
			Log.i("RemoteMusicActivity", "setUrl: title is " + this.title);
		}
	}

	/**
	 * The proxy is created here and set as the seek bar's change listener, so seek bar changes go
	 * to it.
	 */
	private void initUi() {
		this.playerProxy = new MusicPlayerProxy(this);
		this.playerProxy.setCallback(this);
		this.titleText = findViewById(R.id.music_title_txt);
		this.titleText.setText(this.title);
		this.albumText = findViewById(R.id.music_album_txt);
		this.artistText = findViewById(R.id.music_artist_txt);
		this.lyricView = findViewById(R.id.lyricView);
		this.discImage = findViewById(R.id.music_dis_img);
		this.progressBar = findViewById(R.id.music_control_seekbar);
		this.progressBar.setOnSeekBarChangeListener(this.playerProxy);
		this.totalTimeText = findViewById(R.id.music_total_time);
		this.currentTimeText = findViewById(R.id.music_current_time);
		this.infoView = findViewById(R.id.music_info_view);
		// A linear interpolator keeps the disc spinning at a constant speed.
		this.discAnimation = AnimationUtils.loadAnimation(this, R.anim.disc_rotate);
		this.discAnimation.setInterpolator(new LinearInterpolator());
	}

	/**
	 * Tells the render the media type and metadata, sets the source, resets the text views, starts
	 * metadata parsing on another thread and then prepares asynchronously.
	 */
	private void initPlayer() {
		Log.i("RemoteMusicActivity", "onInitPlayer: start init");
		DefaultRemoteRender.getInstance(this).notifyMediaInfo(MediaRenderServiceInterface.MediaType.AUDIOTYPE, this.meta);
		this.playerProxy.initPlayer();
		this.playerProxy.setDataSource(this.url);
		if (this.title == null)
			this.title = "";

		this.titleText.setText(this.title);
		this.albumText.setText("");
		this.artistText.setText("");
		// Lyrics stay hidden until a fetch for this track succeeds.
		this.lyricView.setVisibility(View.GONE);
		new Thread(new Runnable() {
			@Override
			public void run() {
				runParseMetadata();
			}

		}).start();
		DefaultRemoteRender.getInstance(this).onPreparing();
		this.playerProxy.prepare();
		// Scheduled after prepare, so the 60-second timeout counts from preparation and onPrepared
		// cancels it.
		requestScheduleAlarmTimeout();
	}

	/**
	 * Tears down playback and tells the render about each stage: stopped, then reset; with
	 * exitActivity true it also detaches from the render and finishes.
	 */
	private void exitPlayer(final boolean exitActivity) {
		// Clearing prepared stops onStop from requesting another exit, and clearing lyricsActive
		// stops the timer moving the lyric highlight.
		this.prepared = false;
		this.lyricsActive = false;
		if (this.pendingRelease) {
			releaseAlbumArtPlayer();
			this.pendingRelease = false;
		}
		requestStopDisc();
		this.playerProxy.stop();
		DefaultRemoteRender.getInstance(this).onStopped(0);
		this.playerProxy.reset();
		this.playerProxy.release();
		DefaultRemoteRender.getInstance(this).onReset();
		if (exitActivity) {
			this.url = "";
			this.title = "";
			DefaultRemoteRender.getInstance(this).setClient(null);
			finish();
		}
	}

	private void showToast(String msg) {
		Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
	}

	/**
	 * Every 1000 ms, starting at once, hops to the UI thread and, while refreshing is on, reads
	 * the player position and updates the lyric line, the time text and the seek bar.
	 */
	private void startTimer() {
		this.progressTimer = new Timer();
		TimerTask timerTask = new TimerTask() {
			@Override
			public void run() {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						if (RemoteMusicActivity.this.playerProxy == null || !RemoteMusicActivity.this.refreshingProgress) {
							return;
						}

						RemoteMusicActivity.this.currentPosition = RemoteMusicActivity.this.playerProxy.getCurrentPosition();
						// The highlight moves only after a lyric list is loaded and has lines;
						// findLineIndex maps the position in the track to a line.
						if (RemoteMusicActivity.this.lyricsActive && RemoteMusicActivity.this.lyricParser.getLineCount() > 0)
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									int index = RemoteMusicActivity.this.lyricParser.findLineIndex(RemoteMusicActivity.this.currentPosition);
									RemoteMusicActivity.this.lyricView.setLyricIndex(index);
								}
							});

						RemoteMusicActivity.this.currentTimeText.setText(TimeUtils.formatDuration(RemoteMusicActivity.this.currentPosition));
						RemoteMusicActivity.this.progressBar.setProgress(RemoteMusicActivity.this.currentPosition);
					}
				});
			}

		};
		this.progressTimer.schedule(timerTask, 0, 1000);
	}

	private void stopTimer() {
		if (this.progressTimer != null)
			this.progressTimer.cancel();
	}

	/**
	 * Called when the track is ready: cancels the 60-second timeout, sizes the seek bar, starts
	 * the disc and playback, and only then marks the track prepared.
	 */
	@Override
	public void onPrepared(final Player mp) {
		Log.i("RemoteMusicActivity", "onPlayerPrepared");
		DefaultRemoteRender.getInstance(this).onPrepared();
		requestCancelAlarmTimeout();
		this.totalDuration = mp.getDuration();
		this.totalTimeText.setText(TimeUtils.formatDuration(this.totalDuration));
		// The seek bar range is the track length, so progress and position share one unit; for a
		// duration of 180000 the bar runs 0 to 180000.
		this.progressBar.setMax(this.totalDuration);
		this.progressBar.setProgress(0);
		// Each key step moves 5000, so a 180000-long track takes 36 steps end to end.
		this.progressBar.setKeyProgressIncrement(5000);
		requestStartDisc();
		this.playerProxy.start();
		this.prepared = true;
	}

	/**
	 * A source the player cannot open ends the session after the error toast.
	 */
	@Override
	public void onSetDataSourceFailed() {
		requestToast(getResources().getString(R.string.error_url_unsupport));
		requestExitDelayed(true);
	}

	/**
	 * Keeps the disc and the progress display in step with the player's own pause and start
	 * reports.
	 */
	@Override
	public void onPaused() {
		DefaultRemoteRender.getInstance(this).onPaused();
		requestStopDisc();
		requestPauseRefresh();
	}

	@Override
	public void onStarted() {
		DefaultRemoteRender.getInstance(this).onStarted();
		requestStartDisc();
		requestResumeRefresh();
	}

	/**
	 * Finishes the activity when the track ends.
	 */
	@Override
	public void onCompletion() {
		requestExit(true);
	}

	@Override
	public void onInfo(int what, int extra) {
		if (what != 3) {
			switch (what) {
				case 1002:
				case 1003:
					if (!DeviceUtil.isMstar()) {
						Log.w("RemoteMusicActivity", "onPlayerInfo: current board is not mstar platform, ignore it");
						return;
					}

					requestToast(getResources().getString(R.string.error_url_unsupport));
					requestExitDelayed(true);
					break;

				default:
					break;
			}
		}
	}

	/**
	 * Forwards both error codes to the render, then shows a toast and exits after the delay.
	 */
	@Override
	public void onError(int framework_err, int impl_err) {
		DefaultRemoteRender.getInstance(this).onError(framework_err, impl_err);
		requestToast(getResources().getString(R.string.error_url_unsupport));
		requestExitDelayed(true);
	}

	/**
	 * Reports onCompleted to the render after a seek, then onStarted again if the player is still
	 * playing, and resumes the refresh paused by the seek keys.
	 */
	@Override
	public void onSeekComplete() {
		DefaultRemoteRender.getInstance(this).onCompleted();
		if (this.playerProxy.isPlaying())
			DefaultRemoteRender.getInstance(this).onStarted();
		requestResumeRefresh();
	}

	@Override
	public void onProgress(int progress) {
		this.currentPosition = progress;
	}

	/**
	 * Runs each queued step; the cast of obj matches the send method, String for SHOW_MSG and
	 * Boolean for EXIT_PLAYER.
	 */
	@Override
	public void onMessage(int what, Object obj) {
		// A what outside the enum's range would throw here; the send methods only ever use this
		// enum's ordinals.
		RemoteMusicActivityTask task = RemoteMusicActivityTask.values()[what];
		switch (task) {
		case PARSE_INTENT:
			parseIntent();
			break;
			
		case INIT_UI:
			initUi();
			break;
			
		case START_TIMER:
			startTimer();
			break;
			
		case STOP_TIMER:
			stopTimer();
			break;
			
		case SHOW_MSG:
			showToast((String)obj);
			break;
			
		case INIT_PLAYER:
			initPlayer();
			break;
			
		case EXIT_PLAYER:
			exitPlayer(((Boolean)obj).booleanValue());
			break;
			
		case ALARMING_TIMEOUT:
			onAlarmTimeout();
			break;
			
		case PAUSE_REFRESH_PROGRESS:
			pauseRefresh();
			break;
			
		case RESTART_REFRESH_PROGRESS:
			resumeRefresh();
			break;
			
		case START_DISC_ANIMATION:
			startDiscAnimation();
			break;
			
		case STOP_DISC_ANIMATION:
			stopDiscAnimation();
			break;
			
		case PARSE_META_DATA:
			parseMetadata();
			break;
			
		default:
			break;
		}
	}

	/**
	 * Reached when preparation took over 60 seconds: shows a connection-lost toast and exits after
	 * the delay.
	 */
	private void onAlarmTimeout() {
		requestToast(getResources().getString(R.string.error_connection_lost));
		requestExitDelayed(true);
	}

	private void pauseRefresh() {
		this.refreshingProgress = false;
	}

	private void resumeRefresh() {
		this.refreshingProgress = true;
	}

	private void startDiscAnimation() {
		this.discImage.startAnimation(this.discAnimation);
	}

	private void stopDiscAnimation() {
		this.discImage.clearAnimation();
	}

	@Override
	public void exit(boolean exitActivity) {
		// Routes to stop, so this also requests an exit; true finishes the activity.
		stop(exitActivity);
	}

	/**
	 * The request methods below only queue the step on the task handler; the step itself runs
	 * later in onMessage.
	 */
	private void requestParseIntent() {
		this.taskHandler.sendParseIntent();
	}

	private void requestInitUi() {
		this.taskHandler.sendInitUi();
	}
	
	/**
	 * Runs on the thread started by initPlayer, so parseMetadata's blocking retriever work stays
	 * off the UI thread.
	 */
	private void runParseMetadata() {
		parseMetadata();
	}
	
	private void requestInitPlayer() {
		this.taskHandler.sendInitPlayer();
	}
	
	private void requestExit(boolean exitActivity) {
		this.taskHandler.sendExit(exitActivity);
	}
	
	private void requestExitDelayed(boolean exitActivity) {
		this.taskHandler.sendExitDelayed(exitActivity);
	}
	
	private void requestStartTimer() {
		this.taskHandler.sendStartTimer();
	}
	
	private void requestStopTimer() {
		this.taskHandler.sendStopTimer();
	}
	
	private void requestToast(String msg) {
		this.taskHandler.sendShowMsg(msg);
	}
	
	private void requestScheduleAlarmTimeout() {
		this.taskHandler.scheduleAlarmTimeout();
	}

	private void requestCancelAlarmTimeout() {
		this.taskHandler.cancelAlarmTimeout();
	}
	
	private void requestPauseRefresh() {
		this.taskHandler.sendPauseRefresh();
	}
	
	private void requestResumeRefresh() {
		this.taskHandler.sendResumeRefresh();
	}
	
	private void requestStartDisc() {
		this.taskHandler.sendStartDisc();
	}
	
	private void requestStopDisc() {
		this.taskHandler.sendStopDisc();
	}
	
	/**
	 * Called by the render to start a new track in this activity; without meta the previous title
	 * is kept.
	 */
	@Override
	public void prepare(String url, Bundle meta) {
		this.meta = meta;
		this.url = url;
		if(meta != null) {
			this.title = this.meta.getString("TITLE");
			Log.i("RemoteMusicActivity", "setUrl: title is " + this.title);
		}
		requestInitPlayer();
	}

	/**
	 * Keeps the center-key toggle in step with remote play and pause commands.
	 */
	@Override
	public void play() {
		this.playing = true;
		this.playerProxy.start();
		requestResumeRefresh();
	}
	
	@Override
	public void stop(boolean exitActivity) {
		requestExit(exitActivity);
	}

	@Override
	public void pause() {
		this.playing = false;
		requestPauseRefresh();
		this.playerProxy.pause();
	}

	@Override
	public void seekTo(int mSeconds) {
		this.playerProxy.seekTo(mSeconds);
	}

	/**
	 * Both getters return cached values rather than asking the player; duration is 0 before
	 * onPrepared.
	 */
	@Override
	public int getDuration() {
		return this.totalDuration;
	}

	@Override
	public int getPosition() {
		return this.currentPosition;
	}

	/**
	 * Chooses where the album, artist and art come from, then resets the layout and starts a
	 * lyrics fetch; every view update goes through runOnUiThread because this runs on a worker
	 * thread.
	 */
	private void parseMetadata() {
		String artist = null, album = null, albumImage = null;
		if (this.meta != null) {
			artist = this.meta.getString("ARTIST");
			album = this.meta.getString("ALBUM");
			albumImage = this.meta.getString("ALBUMARTURI");
		}
		Log.i("RemoteMusicActivity", "album is " + album + ", artList is " + artist + ", albumImage is " + albumImage);
		// The retriever path runs when any one of the three values is missing, even if the other
		// two came from the sender.
		if (album == null || artist == null || albumImage == null) {
			Log.w("RemoteMusicActivity", "We must use MediaMetadataRetriever to get metadata");
			if (this.metadataRetriever == null)
				this.metadataRetriever = new MediaMetadataRetriever();

			try {
				Log.i("RemoteMusicActivity", "onParseMetadata: path is " + this.url);
				final long startParseTime = System.currentTimeMillis();
				Log.i("RemoteMusicActivity", "onParseMetadata: startParseTime is " + startParseTime);
				// Watchdog: releases the retriever if setDataSource takes longer than 10 seconds
				new Thread(new Runnable() {

					@Override
					public void run() {
						// The loop ends once setDataSource returns and sets parsing, or after a
						// timeout; e.g. if setDataSource returns after 3 s, the next 1 s wake sees
						// parsing and exits.
						while (!RemoteMusicActivity.this.parseTimedOut && !RemoteMusicActivity.this.parsing) {
							try {
								Thread.sleep(1000);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}

							long currentParseTime = System.currentTimeMillis();
							Log.i("RemoteMusicActivity", "run: currentParseTime is " + currentParseTime);
							if (currentParseTime - startParseTime > 10000) {
								RemoteMusicActivity.this.parseTimedOut = true;
								Log.i("RemoteMusicActivity", "run: hasParseMetadataTimeout!!!!");
								runOnUiThread(new Runnable() {

									@Override
									public void run() {
										RemoteMusicActivity.this.albumText
												.setText(RemoteMusicActivity.this.title);
									}

								});
								if (RemoteMusicActivity.this.metadataRetriever != null) {
									Log.i("RemoteMusicActivity", "release MediaMetadataRetriever when timeout happened");
									try {
										RemoteMusicActivity.this.metadataRetriever.release();
									} catch (IOException e) {
										e.printStackTrace();
									}
									RemoteMusicActivity.this.metadataRetriever = null;
								}
							}

						}
						// Both flags are cleared so the next parse starts from a clean state.
						RemoteMusicActivity.this.parseTimedOut = false;
						RemoteMusicActivity.this.parsing = false;
					}

				}).start();
				this.metadataRetriever.setDataSource(this.url, new HashMap<String, String>());
				this.parsing = true;
				final String metaAlbum = this.metadataRetriever
						.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
				// An empty or blank album tag falls back to the track title.
				if (metaAlbum != null && !metaAlbum.trim().equals(""))
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							RemoteMusicActivity.this.albumText.setText(metaAlbum);
						}
					});
				else
					runOnUiThread(new Runnable() {

						@Override
						public void run() {
							RemoteMusicActivity.this.albumText.setText(RemoteMusicActivity.this.title);
						}

					});

				final String metaArtist = this.metadataRetriever
						.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
				// The artist text is set only when the tag exists; otherwise it keeps the empty
				// string set in initPlayer.
				if (metaArtist != null)
					runOnUiThread(new Runnable() {

						@Override
						public void run() {
							RemoteMusicActivity.this.artistText.setText(metaArtist);
						}

					});

				Log.i("RemoteMusicActivity", "onParseMetadata: album is " + metaAlbum);
				Log.i("RemoteMusicActivity", "onParseMetadata: artList is " + metaArtist);
				// Embedded cover art, when it decodes to a Bitmap, replaces the disc image.
				final byte[] imgData = this.metadataRetriever.getEmbeddedPicture();
				if (imgData != null && imgData.length > 0) {
					final Bitmap bmp = BitmapFactory.decodeByteArray(imgData, 0, imgData.length);
					if (bmp != null)
						runOnUiThread(new Runnable() {

							@Override
							public void run() {
								RemoteMusicActivity.this.discImage.setImageBitmap(bmp);
							}

						});
				}
			} catch (Exception e) {
				Log.e("RemoteMusicActivity", "onParseMetadata: setDataSource failed due to: ", e);
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						RemoteMusicActivity.this.albumText.setText(RemoteMusicActivity.this.title);
					}
				});
			} finally {
				// Releases here only when the watchdog has not already released the retriever
				// after a timeout.
				if (this.metadataRetriever != null && !this.parseTimedOut) {
					Log.i("RemoteMusicActivity", "release MediaMetadataRetriever normally");
					try {
						this.metadataRetriever.release();
					} catch (IOException e) {
						e.printStackTrace();
					}
					this.metadataRetriever = null;
				}
			}
		} else {
			Log.i("RemoteMusicActivity", "We must use DLNA meta to get metadata");
			final String finalAlbum = album, finalArtist = artist;
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					RemoteMusicActivity.this.albumText.setText(finalAlbum);
					RemoteMusicActivity.this.artistText.setText(finalArtist);
				}
			});
			// A previously prepared album-art player is released before loadAlbumArt creates a new
			// one.
			if (this.pendingRelease) {
				releaseAlbumArtPlayer();
				this.pendingRelease = false;
			}

			loadAlbumArt(albumImage);
		}
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				RemoteMusicActivity.this.lyricView.reset();
				// When no title was given, the album text stands in for it.
				if (RemoteMusicActivity.this.title == null && RemoteMusicActivity.this.albumText.getText() != null) {
					Log.i("RemoteMusicActivity", "onParseMetadata: special case for huawei music app");
					RemoteMusicActivity.this.title = RemoteMusicActivity.this.albumText.getText().toString();
					RemoteMusicActivity.this.titleText.setText(RemoteMusicActivity.this.title);
				}

				LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) RemoteMusicActivity.this.infoView
						.getLayoutParams();
				// The info block is centered while there are no lyrics; a successful fetch moves
				// it down to make room.
				params.topMargin = 0;
				params.gravity = Gravity.CENTER;
				RemoteMusicActivity.this.infoView.setLayoutParams(params);
			}
		});
		new Thread(new Runnable() {

			@Override
			public void run() {
				// Lyrics are searched by title only, so a blank title skips the fetch.
				if (RemoteMusicActivity.this.title == null || RemoteMusicActivity.this.title.trim().equals(""))
					return;

				RemoteMusicActivity.this.lyricParser = new LyricFetcher();
				// The title is first looked up as a song id, then lyrics are fetched for that id;
				// an empty result turns lyrics off.
				String searchVal = RemoteMusicActivity.this.lyricParser.searchSongId(RemoteMusicActivity.this.title);
				String lyric = RemoteMusicActivity.this.lyricParser.fetchLyric(searchVal);
				if (lyric.equals("")) {
					RemoteMusicActivity.this.lyricsActive = false;
					return;
				}

				// Splits the fetched text into lines and parses them into the list LyricView
				// shows; the timer later maps positions to lines through the same parser.
				final List<String> parsedLyrics = RemoteMusicActivity.this.lyricParser.parseLyrics(lyric.split("\n"));
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						RemoteMusicActivity.this.lyricView.setVisibility(View.VISIBLE);
						LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) RemoteMusicActivity.this.infoView
								.getLayoutParams();
						params.setMargins(0,
								RemoteMusicActivity.this.getResources().getDimensionPixelOffset(
										R.dimen.dimen_130px), 0, 0);
						RemoteMusicActivity.this.infoView.setLayoutParams(params);
						// On the UI thread, so the list lands after the reset posted above.
						RemoteMusicActivity.this.lyricView.setLyricList(parsedLyrics);
						RemoteMusicActivity.this.lyricView.setLyricIndex(0);
						RemoteMusicActivity.this.lyricsActive = true;
					}

				});
			}

		}).start();
	}

	// Loads the album art into the disc image
	private void loadAlbumArt(String url) {
		// ImagePlayer draws into discImage, and because clear-on-reset is off the picture stays
		// after a reset.
		this.albumArtPlayer = new ImagePlayer(this);
		this.albumArtPlayer.setListener(new Player.PlayerListener() {
			@Override
			public void onPrepared(Player mp) {
				// pendingRelease becomes true only once preparation succeeds, and exitPlayer and
				// the next DLNA load release only then.
				RemoteMusicActivity.this.pendingRelease = true;
				RemoteMusicActivity.this.albumArtPlayer.start();
			}

			@Override
			public void onVideoSizeChanged(Player mp, int width, int height, int sarNum) {
			}

			@Override
			public void onError(Player mp, int framework_err, int impl_err) {
			}

			@Override
			public void onInfo(Player mp, int what, int extra) {
			}

			@Override
			public void onSeekComplete(Player mp) {
			}

			@Override
			public void onCompletion(Player mp) {
			}

			@Override
			public void onCues(List<Cue> subtitle) {
			}

		});
		this.albumArtPlayer.setImageView(this.discImage);
		this.albumArtPlayer.setClearOnReset(false);
		// If the source cannot be set or prepared, the IOException is printed and the disc keeps
		// its current image.
		try {
			this.albumArtPlayer.setDataSource(url);
			this.albumArtPlayer.prepare();
		} catch (IOException ignore) {
			ignore.printStackTrace();
		}
	}

	/**
	 * Callers check pendingRelease first, so this runs only on a player that has prepared.
	 */
	private void releaseAlbumArtPlayer() {
		this.albumArtPlayer.release();
	}
}
