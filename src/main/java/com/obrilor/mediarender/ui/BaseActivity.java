/*
 * Base screen for the renderer. On create it makes sure analytics are initialized, turns
 * system-dialog-close broadcasts into an onHomeKeyPressed hook, and on devices where
 * DeviceUtil.isChannel3172 holds it wakes the screen and simulates a key press. Resume and pause
 * each send a stats event on a new thread, tagged with the app version name and the channel read
 * from manifest metadata. The receiver is registered in onCreate and unregistered in onDestroy.
 */
package com.obrilor.mediarender.ui;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.PowerManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.WindowManager;

import com.obrilor.cast.report.statistics.StatsReporter;
import com.obrilor.mediarender.analytics.UMengUtils;
import com.obrilor.mediarender.player.device.DeviceUtil;

/**
 * homekey catcher
 */
public class BaseActivity extends Activity {
    /**
     * Non-null from onCreate until onDestroy; the null checks keep registration and unregistration
     * to one each.
     */
    private HomeKeyReceiver homeKeyReceiver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Guarded so analytics set up once and not on every activity creation.
        if (!UMengUtils.isInitialized()) {
            UMengUtils.init(this, "[castsdk]");
        }

        if (homeKeyReceiver == null) {
            homeKeyReceiver = new HomeKeyReceiver();
            IntentFilter intentFilter = new IntentFilter(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
            registerReceiver(homeKeyReceiver, intentFilter);
        }

        // The screen wake runs on the main thread before the key press is sent from a separate
        // thread.
        wakeUpScreen();

        //异步的
        new Thread(new Runnable() {
            @Override
            public void run() {
                simulateKeyPress();
            }
        }).start();

    }

    @Override
    protected void onResume() {
        super.onResume();
        UMengUtils.onResume(this);
	    // Fires on every resume, so one visit can report several start events.
	    reportStartVideo();
    }

    @Override
    protected void onPause() {
        super.onPause();
        UMengUtils.onPause(this);

	    reportStopVideo();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (homeKeyReceiver != null) {
            unregisterReceiver(homeKeyReceiver);
            homeKeyReceiver = null;
        }
    }

    /**
     * Does nothing by default; subclasses override it. It is called from onReceive on the main
     * thread.
     */
    protected void onHomeKeyPressed() {

    }

    private class HomeKeyReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            Log.i("BaseActivity", "onReceive: action: " + action);

            if (action.equals(Intent.ACTION_CLOSE_SYSTEM_DIALOGS)) {
                String reason = intent.getStringExtra("reason");
                Log.i("BaseActivity", "reason: " + reason);

                // Any other reason, or a missing one, is ignored.
                if ("homekey".equals(reason)
                        || "recentapps".equals(reason)) { //都视为是按了home键
                    Log.i("BaseActivity", "homekey");
                    onHomeKeyPressed();
                }
            }
        }
    }

    protected void keepScreenOn() {
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    protected void allowScreenOff() {
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    /**
     * Only on devices where DeviceUtil.isChannel3172 holds; it wakes when the screen is off, or
     * always when the boolean system property is true (default false).
     */
    private void wakeUpScreen() {
        if (DeviceUtil.isChannel3172(this)) {
            PowerManager powerManager = (PowerManager) this.getSystemService(Context.POWER_SERVICE);
            boolean isScreenControllFixed = DeviceUtil.getBooleanProperty("funtv.backlight.inv.off", false);
            if (!powerManager.isScreenOn() || isScreenControllFixed) {
                Log.i("BaseActivity", "Screen is off. wake up now");
                DeviceUtil.wakeUp(powerManager);
            }
        }
    }

    private void simulateKeyPress() {
        if (DeviceUtil.isChannel3172(this)) {
            DeviceUtil.simulateKeyPress();
        }
    }

	/**
	 * Reports click_type 3 on resume; reportStopVideo sends 4. Any exception is printed and
	 * dropped so reporting cannot crash the activity.
	 */
	private void reportStartVideo() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {

					ContentValues values = new ContentValues();
					values.put("app_ver", getVersionName());
					values.put("channel", getChannelId());
					values.put("click_type", 3);
					values.put("status", 1);
					StatsReporter.report(BaseActivity.this, "fun_ott", "castscreen_click", values);
					Log.i("TVOrangeCast", "CastReporter:reportStartVideo: " + values.toString());
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}).start();
	}

	private void reportStopVideo() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {

					ContentValues values = new ContentValues();
					values.put("app_ver", getVersionName());
					values.put("channel", getChannelId());
					values.put("click_type", 4);
					values.put("status", 1);
					StatsReporter.report(BaseActivity.this, "fun_ott", "castscreen_click", values);
					Log.i("TVOrangeCast", "CastReporter:reportStopVideo: " + values.toString());
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}).start();
	}

	/**
	 * Returns "" when the version name is empty and "versionUnknown" when the lookup throws.
	 */
	private String getVersionName() {
		String versionName = "";
		try {
			PackageInfo packageInfo = getPackageManager()
					.getPackageInfo(getPackageName(), 0);
			if (packageInfo != null) {
				if (!TextUtils.isEmpty(packageInfo.versionName)) {
					versionName = packageInfo.versionName;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			versionName = "versionUnknown";
		}

		return versionName;
	}

	/**
	 * Bundle.getInt returns 0 for a missing key, so absent UMENG_CHANNEL metadata yields "0"; ""
	 * means no metadata or an unknown package.
	 */
	public String getChannelId() {
		String channel = "";
		try {
			final PackageManager packageManager = getPackageManager();
			if (packageManager != null) {
				ApplicationInfo appInfo = packageManager
						.getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA);
				if (appInfo != null && appInfo.metaData != null) {
					channel = String.valueOf(appInfo.metaData.getInt("UMENG_CHANNEL"));
				}
			}
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return channel;
	}
}
