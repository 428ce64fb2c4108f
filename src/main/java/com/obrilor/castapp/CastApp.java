/*
 * Sets up the process when the app starts: shared helpers, the cast controller, the upgrade
 * checker, activity tracking, the init service and a periodic job. A started-activity counter
 * drives Miracast, which starts when the first activity starts and stops when the last one stops,
 * but only if the chip check in onCreate allowed it. Weak references to created activities let
 * low-memory handling finish them while the app is in the background. Any uncaught exception
 * schedules the init service to start again in five seconds and then kills the process.
 */
package com.obrilor.castapp;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.PendingIntent;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Process;

import com.obrilor.cast.util.CastLog;
import com.obrilor.castapp.service.CastInitService;
import com.obrilor.castapp.service.JobSchedulerService;
import com.obrilor.castapp.ui.activity.MiracastHandler;
import com.obrilor.castsdk.api.CastControl;
import com.obrilor.castsdk.api.CastFactory;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import tv.fun.appupgrade.AppUpgrader;

@SuppressLint("NewApi")
public class CastApp extends Application {

	private static CastApp instance;

	private CastControl castControl;
	private boolean serviceStarted = false;
	/**
	 * Fixed in onCreate from AppHelper.isChipTypeSupported; startMiracast and stopMiracast do
	 * nothing when it is false.
	 */
	private boolean miracastEnabled = false;
	/**
	 * Number of started but not yet stopped activities; 0 means the app is in the background.
	 */
	private int activityCount = 0;

	/**
	 * Weak references, so an activity missed here is not kept alive. Entries are added on create,
	 * dropped on destroy and cleared in clearActivities.
	 */
	private List<WeakReference<Activity>> activityRefs = new ArrayList<>();
	public static CastApp getInstance() {
		return instance;
	}

	public CastControl getCastControl() {
		return castControl;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		CastLog.verbose("CastApp", "CastApp onCreate");
		// Must run first, because isChipTypeSupported, checkUpgrade and scheduleJob all read the
		// channel that init stores.
		AppHelper.init(this);

		instance = this;
		castControl = CastFactory.create(this);

		miracastEnabled = AppHelper.isChipTypeSupported();

		checkUpgrade();
		registerLifecycleCallbacks();
		startInitService();
		scheduleJob();

		// Replaces the default handler for every thread in the process, so uncaught errors end in
		// restartService and killProcess instead of the prior handler.
		Thread.setDefaultUncaughtExceptionHandler(uncaughtHandler);
	}

	private void registerLifecycleCallbacks() {
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH)
			return;

		registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {

			@Override
			public void onActivityStopped(Activity activity) {
				CastLog.debug("onActivityStopped");
				activityCount--;

				// The log text says the app has entered the background; this fires when the count
				// goes from 1 to 0.
				if (activityCount == 0) {
					CastLog.debug("onActivityStopped: 应用进入后台");
					stopMiracast();
				}
			}

			@Override
			public void onActivityStarted(Activity activity) {
				CastLog.debug("onActivityStarted");
				// Checked before the increment, so Miracast starts only on the change from 0 to 1;
				// the log says the app has entered the foreground.
				if (activityCount == 0) {
					CastLog.debug("onActivityStarted: 应用进入前台");
					startMiracast();
				}
				activityCount++;
			}

			@Override
			public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
				CastLog.debug("onActivitySaveInstanceState");
			}

			@Override
			public void onActivityResumed(Activity activity) {
				CastLog.debug("onActivityResumed");
			}

			@Override
			public void onActivityPaused(Activity activity) {
				CastLog.debug("onActivityPaused");
			}

			@Override
			public void onActivityDestroyed(Activity activity) {
				CastLog.debug("onActivityDestroyed");
				try {
					Iterator<WeakReference<Activity>> iter = activityRefs.iterator();
					while (iter.hasNext()) {
						WeakReference<Activity> activityRef = iter.next();
						if (activity != null && activity == activityRef.get()) {
							iter.remove();
							CastLog.debug(TAG, "onActivityDestroyed remove from list");
						}
					}
				} catch (Exception e) {
					CastLog.error(TAG, "onActivityDestroyed exception:" + e);
					e.printStackTrace();
				}
			}

			@Override
			public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
				CastLog.debug("onActivityCreated");
				try {
					boolean isRegistered = false;
					Iterator<WeakReference<Activity>> iter = activityRefs.iterator();
					while (iter.hasNext()) {
						WeakReference<Activity> activityRef = iter.next();
						// Compared by identity, so the same activity is listed only once.
						if (activity == activityRef.get()) {
							isRegistered = true;
							break;
						}
					}

					if (!isRegistered) {
						activityRefs.add(new WeakReference<Activity>(activity));
					}
				} catch (Exception e) {
					CastLog.error(TAG, "onActivityCreated exception:" + e);
					e.printStackTrace();
				}
			}
		});
	}

	private void startMiracast() {
		CastLog.debug("startMiracast " + miracastEnabled);
		if (miracastEnabled) {
			MiracastHandler.getInstance().init(this);
			MiracastHandler.getInstance().setWifiDisplayEnabled(this, true);
			MiracastHandler.getInstance().setDeviceName(AppHelper.getDeviceName());
		}
	}

	private void stopMiracast() {
		CastLog.debug("stopMiracast " + miracastEnabled);
		if (miracastEnabled) {
			MiracastHandler.getInstance().stopDisplay();
			MiracastHandler.getInstance().deinit();
			MiracastHandler.getInstance().destroy();
		}
	}

	private void checkUpgrade() {
		try {
			AppUpgrader.getInstance().init(new AppUpgrader.Builder(this)
					.setAppName(getString(R.string.app_name))
					.setAppType(20)
					.setChannel(AppHelper.getChannel())
					.setUrl("https://upgrade.example/ottauth-service/app/outgoing/update/index").build());
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private Thread.UncaughtExceptionHandler uncaughtHandler = new Thread.UncaughtExceptionHandler() {

		@Override
		public void uncaughtException(Thread thread, Throwable ex) {
			CastLog.debug("uncaughtException ex : " + ex.getMessage());
			ex.printStackTrace();
			restartService();
			Process.killProcess(Process.myPid());
		}
	};
	private void restartService() {
		CastLog.debug("restartService");
		AlarmManager alarmService = (AlarmManager) getSystemService(ALARM_SERVICE);
		final Intent intent = new Intent(this, CastInitService.class);
		intent.setAction("com.obrilor.castapp.action.INIT_SERVICE");

		// Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent, so repeated crashes
		// replace the pending alarm instead of stacking new ones.
		int flags = PendingIntent.FLAG_UPDATE_CURRENT;
		PendingIntent pendingIntent = PendingIntent.getService(this, 0, intent, flags);
		long triggerAtTime = System.currentTimeMillis() + 5 * 1000;
		// RTC_WAKEUP fires five seconds from now even if the device is asleep, after killProcess
		// has ended this process.
		alarmService.set(AlarmManager.RTC_WAKEUP, triggerAtTime, pendingIntent);
	}

	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	public void scheduleJob() {
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
			return;

		if (AppHelper.isSpecialChannel())
			return;

		CastLog.debug("scheduleJob");
		// With job id 0, scheduling again replaces the earlier job. The job runs only while the
		// device is charging and idle, on any network, and it persists across reboots.
		JobInfo.Builder builder = new JobInfo.Builder(0, new ComponentName(this, JobSchedulerService.class));
		builder.setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY);
		builder.setPersisted(true);
		builder.setRequiresCharging(true);
		builder.setRequiresDeviceIdle(true);
		builder.setPeriodic(60*1000);

		JobInfo jobInfo = builder.build();
		JobScheduler jobScheduler = (JobScheduler) getSystemService(JOB_SCHEDULER_SERVICE);
		jobScheduler.schedule(jobInfo);
	}

	public void startInitService() {
		CastLog.debug("initCasetService isInitServiceRunning = " + serviceStarted);
		// The flag lives only in this object, so the service is started at most once per process.
		if (serviceStarted)
			return;

		serviceStarted = true;
		startService(new Intent(this, CastInitService.class));
	}

	public void scheduleUpgradeCheck() {
		// AppUpgrader must already be set up by checkUpgrade; the check runs three seconds later
		// on the main thread.
		messageHandler.sendMessageDelayed(messageHandler.obtainMessage(MSG_UPGRADE_CHECK), 3*1000);
	}

	@Override
	public void onTrimMemory(int level) {
		CastLog.debug(TAG, "onTrimMemory level:" + level);
		super.onTrimMemory(level);
	}

	@Override
	public void onLowMemory() {
		CastLog.debug(TAG, "onLowMemory");
		super.onLowMemory();
		// Started activities are left alone, so clearing happens only while the app is in the
		// background.
		if (activityCount > 0) {
			CastLog.debug(TAG, "onLowMemory CastApp isForeground, return...");
			return;
		}

		clearActivities();
	}

	private void clearActivities() {
		CastLog.debug(TAG, "onLowMemory start clear");
		try {
			Iterator<WeakReference<Activity>> iter = activityRefs.iterator();
			while (iter.hasNext()) {
				WeakReference<Activity> activityRef = iter.next();
				Activity ac = activityRef.get();
				// Live activities that are not already finishing are finished, and every entry is
				// removed either way, so the list ends empty.
				if (ac != null && !ac.isFinishing()) {
					CastLog.debug(TAG, "onLowMemory finish :" + ac);
					ac.finish();
					iter.remove();
				} else {
					iter.remove();
				}
			}

			messageHandler.postDelayed(new Runnable() {
				@Override
				public void run() {
					System.gc();
				}
			},2 * 1000);
		} catch (Exception e) {
			CastLog.error(TAG, "onLowMemory Exception:" + e);
			e.printStackTrace();
		}
		CastLog.debug(TAG, "onLowMemory end clear");
	}

	/**
	 * Bound to the main looper, so handleMessage and the delayed gc run on the main thread
	 * whatever thread posts them.
	 */
	private Handler messageHandler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if (msg.what == MSG_UPGRADE_CHECK) {
				// The log says upgrade info is being fetched at startup for the given channel.
				CastLog.verbose(TAG, "应用启动时，为渠道：" + AppHelper.getChannel() + " 主动获取升级信息");
				AppUpgrader.getInstance().startUpgrade(false, null, null);
			}
		}
	};

	private final static int MSG_UPGRADE_CHECK = 1000;
	private static final String TAG = "CastApp";
}
