/*
 * Shows the main screen with the current network and device name. onCreate launches SplashActivity
 * over it. onResume shows the splash again only when splashPending is set, then refreshes both
 * labels, asks the application to schedule an upgrade check and registers a connectivity receiver,
 * which onPause removes. Each connectivity broadcast reads the network type again and redraws the
 * icon and label.
 */
package com.obrilor.castapp.ui.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.widget.ImageView;
import android.widget.TextView;

import com.obrilor.cast.util.CastLog;
import com.obrilor.castapp.AppHelper;
import com.obrilor.castapp.CastApp;
import com.obrilor.castapp.R;
import com.obrilor.castapp.util.NetworkUtils;

public class EntryActivity extends BaseActivity {

	private ImageView networkIcon;
	private TextView networkText;
	private TextView deviceNameText;

	/**
	 * When true, the next onResume shows the splash again; onResume then clears it.
	 */
	private boolean splashPending = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_entry);
		networkIcon = (ImageView) findViewById(R.id.network_icon);
		networkText = (TextView) findViewById(R.id.network_text);
		deviceNameText = (TextView) findViewById(R.id.device_name_text);
		showSplash();
		// The new EntryClickHandler is given this activity, and no reference to the handler is
		// kept here.
		new EntryClickHandler(this);
		CastLog.verbose("CastApp", "EntryActivity onCreate");
	}

	private void showSplash() {
		Intent intent = new Intent(this, SplashActivity.class);
		startActivity(intent);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		CastLog.verbose("CastApp", "EntryActivity onDestroy");
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (splashPending) {
			showSplash();
		}
		splashPending = false;
		refreshStatus();
		CastApp.getInstance().scheduleUpgradeCheck();
		// Registered here and unregistered in onPause through unregisterNetworkReceiver(); the two
		// calls must stay paired. Unregistering a receiver that is not registered throws.
		registerNetworkReceiver();
	}

	@Override
	protected void onPause() {
		super.onPause();
		unregisterNetworkReceiver();
	}

	private void refreshStatus() {
		showNetwork();
		showDeviceName();
	}

	private void showDeviceName() {
		if (deviceNameText == null) {
			return;
		}
		String name = AppHelper.getDeviceName();
		deviceNameText.setText(name);
	}

	private void showNetwork() {
		if (networkText == null) {
			return;
		}
		// Starts from the disconnected label and error icon; any type other than wifi or ethernet,
		// including mobile (0) and none (-1), keeps them. getNetworkType may report wifi as
		// ethernet when only an eth interface is up.
		String networkName = getString(R.string.network_disconnect);
		int networkIconId = R.drawable.icon_network_error;
		int networkType = NetworkUtils.getNetworkType(this);
		switch (networkType) {
		case ConnectivityManager.TYPE_WIFI:
			// The SSID comes back with its surrounding quotes removed and may be null, which
			// leaves the label empty.
			networkName = NetworkUtils.getWifiSsid(this);
			networkIconId = R.drawable.icon_network_wifi;
			break;
		case ConnectivityManager.TYPE_ETHERNET:
			networkName = getString(R.string.network_ethernet);
			networkIconId = R.drawable.icon_network_ethernet;
			break;
		}
		networkText.setText(networkName);
		networkIcon.setImageResource(networkIconId);
	}

	private void registerNetworkReceiver() {
		IntentFilter filter = new IntentFilter();
		filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
		registerReceiver(networkReceiver, filter);
	}

	private void unregisterNetworkReceiver() {
		unregisterReceiver(networkReceiver);
	}

	/**
	 * Created as a field so that onResume and onPause register and unregister the same instance.
	 */
	private BroadcastReceiver networkReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			CastLog.debug("CastApp", "action = "
					+ intent.getAction());
			showNetwork();
		}
	};

}
