/*
 * Shows a mirroring session full screen: a black container holds a SurfaceView for video, with a
 * small text overlay pinned top-right. onCreate takes the session listener and mirror size from
 * AirPlayManager and registers mirrorListener as the frame sink. surfaceCreated then builds an
 * AVPlayer on the surface and starts the session, and mirrorListener forwards each frame into that
 * player. Teardown comes from a double back press, surface loss, onDestroy, a remote stop, a
 * network loss or the SDK check. The stopped flag keeps the guarded paths from stopping the
 * session twice. onStop broadcasts a stop action and finishes, so the activity does not outlive
 * leaving the screen.
 */
package com.obrilor.airplay.sdk.funcast.player;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.obrilor.airplay.sdk.callback.MirrorListener;
import com.obrilor.airplay.sdk.callback.MirrorReverseListener;
import com.obrilor.airplay.sdk.funcast.service.AirPlayManager;
import com.obrilor.airplay.sdk.funcast.frame.MirrorAudioFrame;
import com.obrilor.airplay.sdk.funcast.frame.MirrorVideoFrame;

import java.util.Locale;

/**
 * 镜像画面视图
 */
public class MirrorActivity extends Activity implements SurfaceHolder.Callback {
	private FrameLayout container = null;
	private SurfaceView surfaceView = null;
	/**
	 * Started when the surface is ready or a new intent arrives. Stopped only through
	 * releaseSession, which also nulls it, so a second call does nothing.
	 */
	private MirrorListener session = null;
	private PowerManager.WakeLock wakeLock = null;
	private int videoWidth = 0;
	private int videoHeight = 0;
	/**
	 * Starts at 0, so the very first back press always lands in the hint branch.
	 */
	private long lastBackPressTime = 0;
	/**
	 * Exists only between surfaceCreated and stopPlayer. Frames that arrive while it is null are
	 * dropped by mirrorListener.
	 */
	private AVPlayer avPlayer = null;
	/**
	 * Never reset, so repeated disconnects show repeated toasts but schedule only one delayed
	 * finish.
	 */
	private boolean networkToastShown = false;
	/**
	 * Volatile so a write from mirrorListener.stop is seen by the checks in the lifecycle
	 * callbacks, whatever thread each runs on.
	 */
	private volatile boolean stopped = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.i("MirrorActivity", "onCreate");
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		container = new FrameLayout(this);
		container.setLayoutParams(new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));
		container.setBackgroundColor(Color.BLACK);
		surfaceView = new SurfaceView(this);
		surfaceView.setLayoutParams(new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));
		container.addView(surfaceView);
		surfaceView.getHolder().addCallback(this);
		
		TextView title;
		TextView content;
		
		// 添加技术支持
		FrameLayout flTop = new FrameLayout(this);
		FrameLayout.LayoutParams flTopLayoutParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP|Gravity.RIGHT);
		flTop.setLayoutParams(flTopLayoutParams);
		
		title = new TextView(this);
		FrameLayout.LayoutParams flTopTitleParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		flTopTitleParams.gravity = Gravity.CENTER_HORIZONTAL;
		title.setLayoutParams(flTopTitleParams);
		title.setText("技术支持");
		DisplayMetrics mDisplay = getResources().getDisplayMetrics();
		// Fifteen scaled pixels, plus 0.5 for rounding. With scaledDensity 2 this gives 30.5 px.
		title.setTextSize(TypedValue.COMPLEX_UNIT_PX, 5*3*mDisplay.scaledDensity+0.5f);
		title.setTextColor(Color.parseColor("#77FFFFFF"));
		int titleTextSize = (int)title.getTextSize();
		title.setPadding(0, 5, 0, 0);
		
		content = new TextView(this);
		ViewGroup.LayoutParams flBottomContentParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		
		content.setLayoutParams(flBottomContentParams);
		content.setText("示例品牌");
		content.setTextSize(TypedValue.COMPLEX_UNIT_PX, 20*mDisplay.scaledDensity+0.5f);
		content.setTextColor(Color.parseColor("#88FFFFFF"));
		content.setTypeface(content.getTypeface(), Typeface.BOLD);
		// Both text views sit at the top-left of flTop. The top padding of title size + 8 pushes
		// content below the title; with a 30 px title the padding is 38 px.
		content.setPadding(0, titleTextSize+5+3, 5, 0);
		flTop.addView(title);
		flTop.addView(content);
		container.addView(flTop);
		
		setContentView(container);
		// session must be read before surfaceCreated uses it. mirrorListener is installed and its
		// start broadcast sent before any surface exists.
		session = AirPlayManager.getInstance(this).getMirrorListener();
		AirPlayManager.getInstance(this).setMirrorReverseListener(mirrorListener);
		mirrorListener.start();
		// This size is handed to the AVPlayer and is also the fallback for resize broadcasts
		// without extras.
		videoWidth = AirPlayManager.getInstance(this).getMirrorWidth();
		videoHeight = AirPlayManager.getInstance(this).getMirrorHeight();
		
		// Paired with the unregisterReceiver in onDestroy.
		registerResizeReceiver();
		// Runs after the receiver is registered. On an unsupported SDK it tears down at once and
		// schedules finish through the handler.
		checkSdkVersion();
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		Log.i("MirrorActivity", "onStart");
	}
	
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		this.setIntent(intent);
		Log.d("MirrorActivity", "onNewIntent");
		// Restarts the existing session on the same instance. Once releaseSession has nulled it,
		// nothing restarts.
		if (session != null) {
			session.start();
		}
	}
	
	@Override
	protected void onRestart() {
		super.onRestart();
		Log.i("MirrorActivity", "onRestart");
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		Log.i("MirrorActivity", "onResume");
		// The wake lock is held only while resumed; onPause gives it up.
		acquireWakeLock();
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		Log.i("MirrorActivity", "onPause");
		releaseWakeLock();
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		Log.i("MirrorActivity", "onStop");
		// send stop mirror broadcast
		String mirrorStop = getPackageName() + "_funcast.intent.action.airplay.mirror_stop";
		Intent intent = new Intent(mirrorStop);
		sendBroadcast(intent);
		// Finishing from onStop means leaving the screen ends mirroring rather than pausing it.
		finish();
	}
	
	@Override
	public void finish() {
		super.finish();
		Log.i("MirrorActivity", "finish");
	}
	
	@Override
	public void onBackPressed() {
		Log.i("MirrorActivity", "onBackPressed");
		// 监听双击"返回"键退出
		if (System.currentTimeMillis() - lastBackPressTime > 3000) {
			Toast toast = null;
			String countryCode = Locale.getDefault().getCountry();
			if (countryCode.equals("CN")) {
				toast = Toast.makeText(this, "快速按两次返回键将退出",
						Toast.LENGTH_LONG);
			}else if (countryCode.equals("TW")) {
				toast = Toast.makeText(this, "快速按兩次返回鍵將退出",
						Toast.LENGTH_LONG);
			}else {
				toast = Toast.makeText(this, "Press the two time to return key to exit",
						Toast.LENGTH_LONG);
			}
			toast.setGravity(Gravity.BOTTOM, 0, 0);
			toast.show();
			Log.d("MirrorActivity", "show exit toast");
			lastBackPressTime = System.currentTimeMillis();
		} else {
			// The player is released before the session is stopped, so no frames are pushed into a
			// released player.
			stopPlayer();
			if (!stopped) {
				releaseSession();
				stopped = true;
			}
			finish();
		}
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Repeats the back-key teardown. Both helpers null their fields, so running after an
		// earlier teardown does nothing.
		stopPlayer();
		if(!stopped){
			releaseSession();
			stopped = true;
		}
		unregisterReceiver(receiver);
		Log.i("MirrorActivity", "onDestroy");
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		Log.d("MirrorActivity", "surfaceCreated");
		// After surfaceDestroyed the player is null and the session already released. A recreated
		// surface therefore gets a fresh player but no session start.
		if (avPlayer == null) {
			// The player renders onto this surface at the size read in onCreate, not the surface's
			// own size.
			avPlayer = new AVPlayer(this, surfaceView.getHolder().getSurface(), videoWidth, videoHeight);
			avPlayer.start();
		}
		if (session != null) {
			session.start();
		}
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
		Log.d("MirrorActivity", "surfaceChanged width:" + width + " ,height:" + height);
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		Log.d("MirrorActivity", "surfaceDestroyed");
		// Losing the surface ends the whole session, not just the player.
		stopPlayer();
		if(!stopped){
			releaseSession();
			stopped = true;
		}
	}
	
	private void acquireWakeLock() {
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		// The lock is created once and re-acquired only when not held, so nested acquires are
		// avoided.
		if (wakeLock == null) {
			PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
		    // SCREEN_BRIGHT_WAKE_LOCK keeps the screen on at full brightness. ON_AFTER_RELEASE
		    // resets the user-activity timer when the lock is released.
		    wakeLock = pm.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK|PowerManager.ON_AFTER_RELEASE, "MirrorActivity");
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
	
	private void releaseSession() {
		if (session != null) {
			session.stop();
			session = null;
		}
	}
	
	private void stopPlayer() {
		if (avPlayer != null) {
			avPlayer.release();
			avPlayer = null;
		}
	}
	
	/**
	 * resize画面大小
	 */
	private void resizeSurface(int width, int height) {
		int viewWidth = container.getWidth();
		int viewHeight = container.getHeight();
		Log.d("MirrorActivity", "width:" + width + " ,height:" + height + " ,view width:" + viewWidth + " ,view height:" + viewHeight);
		int newWidth = viewWidth;
		int newHeight = viewHeight;
		// Cross-multiplying compares aspect ratios without division. For a 1920x1080 container and
		// 1080x1920 video, 3686400 > 1166400, so the width becomes 1080*1080/1920 = 607 with
		// height 1080. Equal ratios keep the full container.
		if (viewWidth*height < width*viewHeight) {
			newHeight = viewWidth*height/width;
		}else if (viewWidth*height > width*viewHeight) {
			newWidth = width*viewHeight/height;
		}
		// Centring inside the black container leaves bars on the unused sides.
		surfaceView.setLayoutParams(new FrameLayout.LayoutParams(newWidth, newHeight, Gravity.CENTER));
		Log.d("MirrorActivity", "layoutWidth:" + newWidth + " ,layoutHeight:" + newHeight);
	}
	
	/**
	 * 监测网络环境
	 */
	private void checkNetwork(Context context){
		ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if(manager != null){
        	NetworkInfo networkInfo = manager.getActiveNetworkInfo();
        	// No active network, or one that is unavailable or not connected, counts as
        	// disconnected.
        	if(networkInfo == null || !networkInfo.isAvailable() || !networkInfo.isConnected()){
        		Log.d("MirrorActivity", "show network disconnect toast");
        		Toast toast = null;
        		String countryCode = Locale.getDefault().getCountry();
    			if (countryCode.equals("CN")) {
    				toast = Toast.makeText(this, "检测到网络断开，请检查网络",
    						Toast.LENGTH_LONG);
    			}else if (countryCode.equals("TW")) {
    				toast = Toast.makeText(this, "檢測到網絡斷開，請檢查網絡",
    						Toast.LENGTH_LONG);
    			}else {
    				toast = Toast.makeText(this, "The network was detected disconnected,Please check the network",
    						Toast.LENGTH_LONG);
    			}
    			toast.setGravity(Gravity.BOTTOM, 0, 0);
    			toast.show();
    			// Message 1 is handled by handler, which stops everything and finishes 3 s later.
    			if(!networkToastShown && handler != null){
    				networkToastShown = true;
    				handler.sendEmptyMessageDelayed(1, 3000);
    			}
        	}
        }
	}
	
	private void registerResizeReceiver() {
		IntentFilter filter = new IntentFilter();
		// One receiver serves both the resize action and connectivity changes.
		filter.addAction("com.obrilor.funcast.MIRROR_RESIZE");
		filter.addAction("android.net.conn.CONNECTIVITY_CHANGE");
		registerReceiver(receiver, filter);
	}
	
	/**
	 * 监测SDK版本
	 */
	private void checkSdkVersion() {
		int sdkVersion = Build.VERSION.SDK_INT;
		// Mirroring needs API 16 or later; older systems get the toast and are shut down.
		if(sdkVersion < Build.VERSION_CODES.JELLY_BEAN){
			Log.d("MirrorActivity", "sdk version:" + sdkVersion + " no support mirror");
			Toast toast = null;
			String countryCode = Locale.getDefault().getCountry();
			if (countryCode.equals("CN")) {
				toast = Toast.makeText(this, "当前系统版本太低不支持镜像功能",
						Toast.LENGTH_LONG);
			}else if (countryCode.equals("TW")) {
				toast = Toast.makeText(this, "當前系統版本太低不支持鏡像功能",
						Toast.LENGTH_LONG);
			}else {
				toast = Toast.makeText(this, "The current system version is too low to support mirroring",
						Toast.LENGTH_LONG);
			}
			toast.setGravity(Gravity.BOTTOM, 0, 0);
			toast.show();
			stopPlayer();
			releaseSession();
			if(handler != null){
				handler.sendEmptyMessageDelayed(1, 3000);
			}
		}
	}
	
	/**
	 * Video and audio frames are both ignored while there is no player.
	 */
	private MirrorReverseListener mirrorListener = new MirrorReverseListener() {
		@Override
		public void start() {
			Log.d("MirrorActivity", "start mirror");
			// Mirrors the stop broadcast in onStop, using the same package-name prefix.
			String mirrorStart = getPackageName() + "_funcast.intent.action.airplay.mirror_start";
			Intent intent = new Intent(mirrorStart);
			sendBroadcast(intent);
		}
		
		@Override
		public void onVideoFrame(MirrorVideoFrame sample) {
			if(avPlayer != null){
				avPlayer.handleVideoPacket(sample);
			}
		}
		
		@Override
		public void onAudioFrame(MirrorAudioFrame sample) {
			if(avPlayer != null){
				avPlayer.handleAudioPacket(sample);
			}
		}
		
		@Override
		public void stop() {
			Log.d("MirrorActivity", "stop mirror");
			stopPlayer();
			// Set without releasing the session, so the guarded teardown in onBackPressed,
			// onDestroy and surfaceDestroyed then skips releaseSession.
			stopped = true;
			finish();
		}
		
		@Override
		public void reset() {
			// Reset clears the decoders' state but keeps the player and its threads alive.
			if (avPlayer != null)
				avPlayer.reset();
		}
	};
	
	@SuppressLint("HandlerLeak")
	private Handler handler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			// What 1 is sent by both checkNetwork and checkSdkVersion, each with a 3000 ms delay.
			if(msg.what == 1){
				stopPlayer();
				releaseSession();
				finish();
			}
		}
	};
	
	/**
	 * 接收消息
	 */
	private BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals("com.obrilor.funcast.MIRROR_RESIZE")) {
				// A missing WIDTH or HEIGHT, or no extras at all, falls back to the size read when
				// the activity was created.
				int width = intent.getIntExtra("WIDTH", videoWidth);
				int height = intent.getIntExtra("HEIGHT", videoHeight);
				resizeSurface(width, height);
			} else if (intent.getAction().equals("android.net.conn.CONNECTIVITY_CHANGE")) {
				checkNetwork(context);
			}
		}
    };
}
