/*
 * Plays audio-only sessions behind a now-playing screen: an asset background, a circular cover and
 * marquee title and artist lines. onCreate takes the music session from AirPlayManager and
 * installs musicListener. The listener forwards audio frames to an AudioThread and posts cover and
 * metadata updates onto the UI thread. A 1x1 translucent SurfaceView is used here only through its
 * callbacks, which start the player and, on destruction, stop the player and the session. A
 * connectivity loss shows a toast and finishes the activity 3 s later, and onStop broadcasts a
 * stop action and finishes.
 */
package com.obrilor.airplay.sdk.funcast.player;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.obrilor.airplay.sdk.callback.MusicListener;
import com.obrilor.airplay.sdk.callback.MusicReverseListener;
import com.obrilor.airplay.sdk.funcast.service.AirPlayManager;
import com.obrilor.airplay.sdk.funcast.frame.MirrorAudioFrame;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;

public class MusicActivity extends Activity implements SurfaceHolder.Callback {
	private Resources resources = null;
	private LinearLayout rootLayout = null;
	private RelativeLayout contentPanel = null;
	private RelativeLayout controlPanel = null;
	private SurfaceView surfaceView = null;
	private CircleImageView coverImage = null;
	private MarqueTextView titleView = null;
	private MarqueTextView artistView = null;
	/**
	 * Created by startMusicPlayer from onCreate or surfaceCreated; its null guard keeps it to one
	 * thread at a time. Null after stopMusicPlayer, and dispatchAudioPacket then drops frames.
	 */
	private AudioThread musicPlayer;
	private PowerManager.WakeLock wakeLock = null;
	/**
	 * Volatile so the write in musicListener.stop is seen by the checks in surfaceDestroyed and
	 * handler.
	 */
	private volatile boolean stopped = false;
	private boolean networkToastShown = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.i("MusicActivity", "onCreate");
		resources = this.getResources();
		initViews();
		setContentView(rootLayout);
		Log.i("MusicActivity", "onCreate: setContentView");
		musicSession = AirPlayManager.getInstance(this).getMusicListener();
		AirPlayManager.getInstance(this).setMusicReverseListener(
				musicListener);
		// The listener is installed before the player starts; frames arriving in between are
		// dropped by the null check in dispatchAudioPacket.
		musicListener.start();
		startMusicPlayer();
		registerNetworkReceiver();
	}

	@Override
	protected void onResume() {
		super.onResume();
		Log.i("MusicActivity", "onResume");
		acquireWakeLock();
	}

	@Override
	protected void onPause() {
		super.onPause();
		Log.i("MusicActivity", "onPause");
		releaseWakeLock();
	}

	@Override
	protected void onStop() {
		super.onStop();
		Log.i("MusicActivity", "onStop");
		String musicStop = getPackageName()
				+ "_funcast.intent.action.airplay.music_stop";
		Intent intent = new Intent(musicStop);
		sendBroadcast(intent);
		MusicActivity.this.finish();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		Log.i("MusicActivity", "onDestroy");
		// Only unregisters the receiver. Stopping the player and session happens in
		// surfaceDestroyed, musicListener.stop or handler.
		this.unregisterReceiver(networkReceiver);
	}

	/**
	 * 音樂
	 */
	private MusicListener musicSession = null;

	private MusicReverseListener musicListener = new MusicReverseListener() {

		@Override
		public void start() {
			Log.i("MusicActivity", "start music");
			String musicStart = getPackageName()
					+ "_funcast.intent.action.airplay.music_start";
			Intent intent = new Intent(musicStart);
			MusicActivity.this.sendBroadcast(intent);
		}

		// AirPlayJni passes the path of the saved cover image here.
		@Override
		public void setCoverImage(final String imagePath) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// try-with-resources closes the file. On an IOException only the trace is
					// printed and the current cover stays.
					try (InputStream imgIs = new FileInputStream(imagePath)) {
						coverImage.setImageBitmap(BitmapFactory.decodeStream(imgIs));
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			});
		}

		@Override
		public void onAudioFrame(MirrorAudioFrame sample) {
			dispatchAudioPacket(sample);
		}

		@Override
		public void stop() {
			Log.d("MusicActivity", "stop music");
			stopMusicPlayer();
			// Marks stopped without stopping musicSession, so the guarded paths afterwards skip
			// stopMusicSession.
			stopped = true;
			MusicActivity.this.finish();
		}

		// AirPlayJni passes album, artist and title; title and artist are shown.
		@Override
		public void onMetaData(String album, final String artist, final String title) {

			Log.i("MusicActivity", "recvMetaData: ");
			// Views may only be changed on the UI thread, and this callback's thread is not known
			// here.
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					titleView.setText(title);
					artistView.setText(artist);
				}
			});
		}

	};

	/**
	 * 处理音频数据
	 */
	private void dispatchAudioPacket(MirrorAudioFrame sample) {
		if (musicPlayer != null) {
			musicPlayer.enqueue(sample);
		}
	}

	/**
	 * 启动音频解码器
	 */
	private void startMusicPlayer() {
		Log.i("MusicActivity", "startMusicPlayer");
		if (musicPlayer == null) {
			musicPlayer = new AudioThread();
			musicPlayer.start();
		}
	}

	/**
	 * 停止音频解码器
	 */
	private void stopMusicPlayer() {
		Log.i("MusicActivity", "stopMusicPlayer");
		if (musicPlayer != null) {
			musicPlayer.shutdown();
			musicPlayer = null;
		}
	}

	/**
	 * 初始化布局
	 */
    private void initViews() {
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		ViewGroup.LayoutParams lpRoot = new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT);
		rootLayout = new LinearLayout(this);
		rootLayout.setLayoutParams(lpRoot);
		rootLayout.setOrientation(LinearLayout.VERTICAL);
		rootLayout.setGravity(Gravity.CENTER);
		BitmapDrawable bd = new BitmapDrawable(resources,
				loadAssetBitmap(this, "ic_music_background.png"));
		rootLayout.setBackground(bd);
		surfaceView = new SurfaceView(this);
		// A 1x1 translucent surface drawn on top is effectively invisible yet still delivers
		// surface callbacks.
		surfaceView.setLayoutParams(new ViewGroup.LayoutParams(1, 1));
		surfaceView.setZOrderOnTop(true);
		surfaceView.getHolder().setFormat(PixelFormat.TRANSLUCENT);
		rootLayout.addView(surfaceView);
		surfaceView.getHolder().addCallback(this);
		coverImage = new CircleImageView(this);
		// 400x400 px, so CircleImageView draws a circle of radius 200.
		coverImage.setLayoutParams(new LinearLayout.LayoutParams(400, 400));
		rootLayout.addView(coverImage);
		titleView = new MarqueTextView(this);
		artistView = new MarqueTextView(this);
		for (MarqueTextView textView : new MarqueTextView[]{titleView, artistView}) {
			textView.setTextColor(Color.WHITE);
			// setTextSize(float) takes sp: 40 for the title, 28 for the artist.
			textView.setTextSize(titleView == textView ? 40 : 28);
			textView.setGravity(Gravity.CENTER);
			textView.setSingleLine(true);
			// MARQUEE scrolls only on a focused or selected view; MarqueTextView's isFocused makes
			// it scroll.
			textView.setEllipsize(TextUtils.TruncateAt.MARQUEE);
			rootLayout.addView(textView);
		}
	}

	/**
	 * 从assets目录下读取图片
	 */
	private static Bitmap loadAssetBitmap(Context context, String fileName) {
		InputStream imgIs = null;
		AssetManager am = context.getAssets();
		try {
			// On failure the exception is only printed, and decoding still runs on the unopened
			// stream.
			imgIs = am.open(fileName);
		} catch (IOException e) {
			e.printStackTrace();
		}
		// 将图片数据转换成Bitmap对象
		return BitmapFactory.decodeStream(imgIs, null,
				new BitmapFactory.Options());
	}

	private void acquireWakeLock() {
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		// The lock is created once and re-acquired only when not held.
		if (wakeLock == null) {
			PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
			wakeLock = pm.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK
					| PowerManager.ON_AFTER_RELEASE, "MusicActivity");
			wakeLock.acquire();
		} else if (wakeLock != null && !wakeLock.isHeld()) {
			wakeLock.acquire();
		}
	}

	private void releaseWakeLock() {
		if (wakeLock != null && wakeLock.isHeld()) {
			wakeLock.release();
		}
		// Nulled so the next acquireWakeLock builds a fresh lock.
		wakeLock = null;
	}

	private void stopMusicSession() {
		if (musicSession != null) {
			Log.i("MusicActivity", "musicListenerStop");
			musicSession.stop();
			musicSession = null;
		}
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		Log.d("MusicActivity", "surfaceCreated");
		// Does nothing if onCreate already started the player. After a surfaceDestroyed it starts
		// a new one.
		startMusicPlayer();
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
		Log.d("MusicActivity", "surfaceChanged");
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		Log.d("MusicActivity", "surfaceDestroyed");
		stopMusicPlayer();
		// The session is stopped at most once across this path and handler.
		if (!stopped) {
			stopMusicSession();
			stopped = true;
		}
	}

	@SuppressLint("HandlerLeak")
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// What 1 comes only from checkNetwork, 3000 ms after the first disconnect.
			if (msg.what == 1) {
				stopMusicPlayer();
				if (!stopped) {
					stopMusicSession();
					stopped = true;
				}
				MusicActivity.this.finish();
			}
		}
	};

	/**
	 * 监测网络
	 */
	private void checkNetwork(Context context) {
		ConnectivityManager manager = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (manager != null) {
			NetworkInfo networkInfo = manager.getActiveNetworkInfo();
			if (networkInfo == null || !networkInfo.isAvailable()
					|| !networkInfo.isConnected()) {
				Log.d("MusicActivity", "show network disconnect toast");
				Toast toast = null;
				String countryCode = Locale.getDefault().getCountry();
				if (countryCode.equals("CN")) {
					toast = Toast.makeText(this, "检测到网络断开，请检查网络",
							Toast.LENGTH_LONG);
				} else if (countryCode.equals("TW")) {
					toast = Toast.makeText(this, "檢測到網絡斷開，請檢查網絡",
							Toast.LENGTH_LONG);
				} else {
					toast = Toast
							.makeText(
									this,
									"The network was detected disconnected,Please check the network",
									Toast.LENGTH_LONG);
				}
				toast.setGravity(Gravity.BOTTOM, 0, 0);
				toast.show();
				// The toast repeats on each disconnect, but networkToastShown allows only one
				// scheduled finish.
				if (!networkToastShown && handler != null) {
					networkToastShown = true;
					handler.sendEmptyMessageDelayed(1, 3000);
				}
			}
		}
	}

	private void registerNetworkReceiver() {
		IntentFilter filter = new IntentFilter();
		// Connectivity changes are the only broadcast this activity handles; unregistered in
		// onDestroy.
		filter.addAction("android.net.conn.CONNECTIVITY_CHANGE");
		this.registerReceiver(networkReceiver, filter);
	}

	/**
	 * 接收消息
	 */
	private BroadcastReceiver networkReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction()
					.equals("android.net.conn.CONNECTIVITY_CHANGE")) {
				checkNetwork(context);
			}
		}
	};
}
