/*
 * Serves as the base for the app's screens: it follows cast connection broadcasts and filters
 * remote-control keys. A receiver registered on resume turns key interception on for DISPLAYING
 * and off for DISCONNECTED, shows a centered progress view on CONNECTING, and injects a key press
 * on CONNECTED. While interception is on, the directional and enter keys are swallowed and Back
 * shows an exit toast instead of leaving. A weakly held handler resets the toast flag and the
 * left/right throttle after delays, and the screen stays on while the activity is resumed.
 */
package com.obrilor.castapp.ui.activity;

import android.app.Activity;
import android.app.Instrumentation;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.Toast;

import com.obrilor.cast.util.CastLog;
import com.obrilor.cast.report.UMengUtils;
import com.obrilor.castapp.R;

import java.lang.ref.WeakReference;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

public class BaseActivity extends Activity {

	/**
	 * Stays true while the exit toast is up and is cleared by the handler 2000 ms later, so Back
	 * can show the toast again.
	 */
	private boolean exitToastShown = false;
	private boolean keyAllowed = true;
	private boolean interceptKeyEvent = false;

	/**
	 * A single worker sends injected key events off the main thread one at a time, because
	 * sendKeyDownUpSync refuses to run on the main thread.
	 */
	private Executor executor = Executors.newSingleThreadExecutor();
	private ActivityHandler handler;
	/**
	 * Set when a pause happens with the screen off; the receiver then stays registered, and the
	 * next onResume skips registering it again.
	 */
	private boolean wasSleeping = false;
	private BroadcastReceiver connectionReceiver;
	ViewGroup contentRoot;
	View progressView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		contentRoot = (ViewGroup) findViewById(android.R.id.content);
		initProgressView();
		handler = new ActivityHandler(this);
	}

	@Override
	protected void onResume() {
		CastLog.debug("BaseActivity", "sleep : " + wasSleeping);
		// Pairs with onPause: a pause with the screen off left the receiver registered, and
		// registering again would overwrite the field and lose the old reference.
		if (!wasSleeping) {
			registerConnectionReceiver();
		}
		wasSleeping = false;
		super.onResume();
		UMengUtils.onResume(this);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	}

	@Override
	protected void onPause() {
		CastLog.debug("BaseActivity", "onPause--" + wasSleeping);
		// Only a pause with the screen on resets interception and drops the receiver, so cast
		// broadcasts keep arriving while the device sleeps.
		if (isScreenOn()) {
			interceptKeyEvent = false;
			unregisterConnectionReceiver();
		} else {
			wasSleeping = true;
			CastLog.error("BaseActivity",
					"onpause but in sleep so not send broadcast");
		}
		super.onPause();
		UMengUtils.onPause(this);
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		contentRoot = null;
		progressView = null;
		handler = null;
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		int action = event.getAction();
		int keycode = event.getKeyCode();
		// Both down and up events for the intercepted keys are swallowed while a cast is
		// displaying, before any logging or throttling.
		if (interceptKeyEvent && isInterceptKey(keycode)) {
			CastLog.debug("BaseActivity", "Intercept specify keyEvent");
			return true;
		}
		CastLog.debug("BaseActivity", "dispatchKeyEvent bInterceptKeyEvent = "
				+ interceptKeyEvent);
		CastLog.debug("BaseActivity", "dispatchKeyEvent action = " + action);
		CastLog.debug("BaseActivity", "dispatchKeyEvent keycode = " + keycode);
		// A Back down event while displaying only shows the toast; Back is not an intercepted key,
		// so its up event still reaches super.
		if (interceptKeyEvent && (action == KeyEvent.ACTION_DOWN)
				&& (keycode == KeyEvent.KEYCODE_BACK)) {
			showExitToast();
			return true;
		}
		// Example: a left press at 0 ms sets keyAllowed to false and queues the reset, a right
		// press at 300 ms is consumed, and a press after 500 ms passes again. Up events are never
		// throttled.
		if ((action == KeyEvent.ACTION_DOWN) && ((keycode == KeyEvent.KEYCODE_DPAD_LEFT)
				|| (event.getKeyCode() == KeyEvent.KEYCODE_DPAD_RIGHT))) {
			if (!keyAllowed) {
				return true;
			} else {
				keyAllowed = false;
				handler.sendEmptyMessageDelayed(WHAT_ALLOW_KEY, 500);
			}
		}
		return super.dispatchKeyEvent(event);
	}

	private void showExitToast() {
		if (!exitToastShown) {
			exitToastShown = true;
			Toast.makeText(this, getString(R.string.back_exit_miracast),
					Toast.LENGTH_SHORT).show();
			handler.sendEmptyMessageDelayed(WHAT_EXITTOSHOWN, 2000);
		}
	}

	private void breakScreenSaver() {
		CastLog.debug("BaseActivity", "breakScreenSaverIfNeeded");
		executor.execute(new Runnable() {
			@Override
			public void run() {
				// Injects a B key press; this call blocks the worker thread until the event is
				// delivered.
				new Instrumentation()
						.sendKeyDownUpSync(KeyEvent.KEYCODE_B);
			}
		});
	}

	private void registerConnectionReceiver() {
		// Overwrites the field, so the previous receiver must already be unregistered through
		// unregisterConnectionReceiver.
		connectionReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				String action = intent.getAction();
				CastLog.debug("BaseActivity", "action  : " + action);
				// Action comparisons ignore case; CONNECTING also calls checkScreenOn, which only
				// logs when the screen is off.
				if (action
						.equalsIgnoreCase("android.intent.action.DISPLAYING")) {
					interceptKeyEvent = true;
					hideProgress();
				} else if (action
						.equalsIgnoreCase("android.intent.action.DISCONNECTED")) {
					interceptKeyEvent = false;
					hideProgress();
				} else if (action
						.equalsIgnoreCase("android.intent.action.CONNECTING")) {
					checkScreenOn();
					showProgress();
				} else if (action
						.equalsIgnoreCase("android.intent.action.CONNECTED")) {
					breakScreenSaver();
				}
			}
		};
		IntentFilter filter = new IntentFilter();
		filter.addAction("android.intent.action.CONNECTED");
		filter.addAction("android.intent.action.CONNECTING");
		filter.addAction("android.intent.action.DISCONNECTED");
		filter.addAction("android.intent.action.DISPLAYING");
		registerReceiver(connectionReceiver, filter);
	}

	private void unregisterConnectionReceiver() {
		if (connectionReceiver != null) {
			unregisterReceiver(connectionReceiver);
			connectionReceiver = null;
		}
	}

	private void checkScreenOn() {
		PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
		if (!pm.isScreenOn()) {
			CastLog.info("BaseActivity", "Screen is off. wake up now");
		}
	}

	private boolean isScreenOn() {
		PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
		return pm.isScreenOn();
	}

	private void initProgressView() {
		// contentRoot is passed only to resolve layout params, and the view is not attached;
		// showProgress attaches it.
		progressView = LayoutInflater.from(this).inflate(
				R.layout.layout_progress, contentRoot, false);
		FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER);
		progressView.setLayoutParams(layoutParams);
	}

	private void showProgress() {
		// Removing the view first keeps a second CONNECTING from adding it twice, which would
		// throw because the view would already have a parent.
		contentRoot.removeView(progressView);
		contentRoot.addView(progressView);
		CastLog.debug("BaseActivity", "showProgress");
	}

	private void hideProgress() {
		contentRoot.removeView(progressView);
	}

	/**
	 * Message codes for ActivityHandler: 1000 clears exitToastShown and 37 re-enables the
	 * left/right keys.
	 */
	private final static int WHAT_EXITTOSHOWN = 1000;
	private final static int WHAT_ALLOW_KEY = 37;

	/**
	 * The handler is static and holds the activity weakly, so pending delayed messages do not keep
	 * a destroyed activity alive; messages that arrive after the activity is collected are
	 * dropped.
	 */
	private static class ActivityHandler extends Handler {
		
		WeakReference<BaseActivity> activityRef;

		public ActivityHandler(BaseActivity activity) {
			activityRef = new WeakReference<BaseActivity>(activity);
		}

		@Override
		public void handleMessage(Message msg) {
			if (activityRef == null) {
				return;
			}
			final BaseActivity activity = activityRef.get();
			if (activity == null) {
				return;
			}
			switch (msg.what) {
			case WHAT_ALLOW_KEY:
				activity.keyAllowed = true;
				break;
			case WHAT_EXITTOSHOWN:
				activity.exitToastShown = false;
				break;
			}
		}
	}

	private boolean isInterceptKey(int keyCode) {
		boolean isIntercept = false;
		if (keyCode == KeyEvent.KEYCODE_ENTER
				|| keyCode == KeyEvent.KEYCODE_DPAD_CENTER
				|| keyCode == KeyEvent.KEYCODE_DPAD_DOWN
				|| keyCode == KeyEvent.KEYCODE_DPAD_LEFT
				|| keyCode == KeyEvent.KEYCODE_DPAD_RIGHT
				|| keyCode == KeyEvent.KEYCODE_DPAD_UP) {
			isIntercept = true;
		}
		return isIntercept;
	}
}
