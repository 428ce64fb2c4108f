package com.obrilor.castapp.ui.activity;

import android.os.Bundle;
import android.os.Handler;

import com.obrilor.castapp.R;

/**
 * Opened by EntryActivity on every create. Shows the splash layout for two seconds and finishes,
 * leaving the home screen.
 */
public class SplashActivity extends BaseActivity {

	private final Handler handler = new Handler();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_splash);
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				finish();
			}
		}, 2000);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		handler.removeCallbacksAndMessages(null);
	}
}
