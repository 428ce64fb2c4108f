/*
 * Test screen that drives the remote renderer from broadcasts instead of a real cast sender.
 * onCreate shows a plain white view, takes the shared RemoteRenderControl with no listener and
 * registers a receiver for the dlna.url action; onDestroy unregisters it. The renderer is assigned
 * before the receiver is registered, so the receiver never finds it null.
 */
package com.obrilor.mediarender.remotemediarender.ui;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.widget.ImageView;

import com.obrilor.mediarender.remote.DefaultRemoteRender;
import com.obrilor.mediarender.remote.RemoteRenderControl;

public class TestActivity extends Activity {

	private RemoteRenderControl remoteRender;
		
	private void registerUrlReceiver() {
		IntentFilter filter = new IntentFilter();
		filter.addAction("dlna.url");
		this.registerReceiver(receiver, filter);
	}

	private void unregisterUrlReceiver() {
		this.unregisterReceiver(receiver);
	}

	/**
	 * Created with the activity, before onCreate registers it. A url extra sets the source, with
	 * the url also stored under URL in a bundle, and starts playback. A param extra of play, pause
	 * or stop is applied after that, so one intent can carry both; other param values are ignored.
	 */
	private BroadcastReceiver receiver = new BroadcastReceiver() {
		
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			Log.v("TestActivity", "action:" + action);
			if (action.equals("dlna.url")) {
				String url = intent.getStringExtra("url");
				if (url != null) {
					Log.v("TestActivity", "received " + url);
					Bundle data = new Bundle();
					data.putString("URL", url);
					remoteRender.setDataSource(url, data);
					remoteRender.play();
				}

				String param = intent.getStringExtra("param");
				if (param != null) {
					Log.v("TestActivity", "received " + param);
					if (param.equals("play")) {
						remoteRender.play();
					} else if (param.equals("pause")) {
						remoteRender.pause();
					} else if (param.equals("stop")) {
						remoteRender.stop(true);
					}
				}
			}
		}
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ImageView image = new ImageView(this);
		image.setBackgroundColor(Color.WHITE);
		setContentView(image);
		Log.v("TestActivity", "onCreate");
		remoteRender = DefaultRemoteRender.getInstance(this);
		remoteRender.setListener(null);
		registerUrlReceiver();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		Log.v("TestActivity", "onDestroy");
		unregisterUrlReceiver();
	}
}
