/*
 * Runs ad playback as a process-wide singleton whose state changes on its own MessageThread.
 * setDataSource starts a session: startPlaying marks it active, then startDeliverFetch checks
 * canPlayAd and asks a new AdDeliverFetcher, whose callbacks post the result back here. On success
 * playAdFile validates the stored ad, records the start time and plays it if an AdPlayer is set; a
 * player arriving later starts it instead. notifyMediaReady begins one-second checks until the
 * ad's time has passed. stopAd stops the player, reports to the monitor and notifies the listener.
 */
package com.obrilor.mediarender.remotemediarender.player.ad;

import android.content.Context;
import android.os.Message;
import android.util.Log;

import com.obrilor.mediarender.remotemediarender.player.AdPlayer;
import com.obrilor.mediarender.utils.MessageThread;

import tv.fun.ad.AdSdk;

public class AdPlayerHandler implements AdDeliverFetcher.DeliverCallback, MessageThread.MessageHandler {
	/**
	 * Created on the first getInstance call; the context of that first call is kept for all later
	 * ones.
	 */
	private static AdPlayerHandler instance = null;
	public interface AdStopListener {
		void onAdStop();
	}
	
	private final MessageThread worker;
	private final Context context;
	private AdPlayer adPlayer = null;
	private boolean canPlay = false;
	/**
	 * Zero means no ad has started in this session. applyAdPlayer uses it to decide whether to
	 * start playback at once, and stopAd resets it.
	 */
	private long adStartTime = 0;
	private AdMonitor monitor = null;
	/**
	 * True from startPlaying until stopAd. It blocks a second session and makes a late AdPlayer be
	 * stopped instead of kept.
	 */
	private boolean active = false;
	private AdStopListener stopListener = null;
	
	private static enum TaskId {
		FetchDeliver,
		PlayAd,
		StopAd,
		CheckAdExpire,
		RegisterListener,
		NotifyFetchDeliverResult,
		NotifySetAdDPlayer,
		NotifySetDataSource,
		NotifyMediaIsReady,
	};
	
	private AdPlayerHandler(Context context) {
		this.context = context;
		worker = new MessageThread("AdPlayerThread");
	}
	
	public static AdPlayerHandler getInstance(Context context) {
		if (instance == null) {
			instance = new AdPlayerHandler(context);
		}
		return instance;
	}
	
	private void notifyDeliverResult(boolean result) {
		Message message = Message.obtain();
		message.what = TaskId.NotifyFetchDeliverResult.ordinal();
		message.arg1 = result ? 1 : 0;
		worker.sendMessage(message, this);
	}
	
	private void applyAdPlayer(AdPlayer adPlayer) {
		if (!active) {
			Log.v("DLNAAdService", "Ad is not playing while received ad player");
			if (adPlayer != null) {
				adPlayer.stop();
			}
		} else {
			this.adPlayer = adPlayer;
			if (adStartTime > 0) {
				Log.v("DLNAAdService", "received ad player. start play ad");
				AdProperty property = new AdProperty();
				property.loadFromPref(context);
				playAd(property.getValue(AdProperty.Attr.AdFilePath));
			} else {
				Log.v("DLNAAdService", "received ad player. wait until ad is ready");
			}
		}
	}
	
	private void applyStopListener(AdStopListener stopListener) {
		this.stopListener = stopListener;
	}
	
	private void requestDeliver(String url) {
		Message message = Message.obtain();
		message.what = TaskId.FetchDeliver.ordinal();
		message.obj = url;
		worker.sendMessage(message, this);
	}
	
	/**
	 * On failure, reports download-failure code "21" with empty ad and material ids.
	 */
	private void onDeliverResult(boolean success) {
		if (success) {
			playAdFile();
		} else {
			Log.w("DLNAAdService", "ad file doesn't exist");
			AdSdk.reportError(context, "", "", AdHelper.getDeliverType(), AdHelper.deliverErrorCode(AdHelper.DeliverError.DeliverDownloadFailed));
			stopAd();
		}
	}
	
	private void startDeliverFetch(String url) {
		canPlay = AdHelper.canPlayAd(context, url);
		if (!canPlay) {
			// stop play ad
			Log.v("DLNAAdService", "stop play ad");
			stopAd();
		} else {
			AdDeliverFetcher fetcher = new AdDeliverFetcher(context);
			// The fetcher calls onSuccess or onFailure on its own thread; those only post a
			// message, so the result is handled here on the worker.
			fetcher.requestDeliver(this);
		}
	}
	
	private void playAd(String file) {
		Log.v("DLNAAdService", "play ad:" + file);
		adPlayer.play(file);
		AdProperty property = new AdProperty();
		property.loadFromPref(context);
		String url = property.getValue(AdProperty.Attr.Monitor);
		if (url != null && url.length() > 0) {
			// A monitor is created only when a Monitor url is stored; stopAd reports its duration
			// and releases it.
			monitor = AdMonitor.create(url);
			monitor.init(context);
			monitor.reportStart(context);
		}
	}
	
	private void scheduleExpireCheck() {
		Message message = Message.obtain();
		message.what = TaskId.CheckAdExpire.ordinal();
		worker.sendMessageDelayed(message, this, 1000);
	}
	
	private void startPlaying(String dataSource) {
		if (active) {
			Log.w("DLNAAdService", "ad is already in playing. ignore");
			return;
		}
		
		// A null data source leaves the handler inactive and does nothing.
		if (dataSource != null) {
			active = true;
			requestDeliver(dataSource);
		}
	}
	
	// 播放广告文件
	private void playAdFile() {
		AdProperty property = new AdProperty();
		property.loadFromPref(context);
		String adId = property.getValue(AdProperty.Attr.AdID);
		String matId = property.getValue(AdProperty.Attr.MatId);
		if (adId == null || matId == null) {
			Log.e("DLNAAdService", "[impossible!!] ad file doesn't exist");
			stopAd();
			return;
		}
		
		String adFile = property.getValue(AdProperty.Attr.AdFilePath);
		// 准备广告文件
		if (!AdHelper.hasLocalFile(property)) {
			Log.w("DLNAAdService", "ad file doesn't exist");
			AdSdk.reportError(context, adId, matId, AdHelper.getPlayType(), AdHelper.playErrorCode(AdHelper.PlayError.AdFileNonExist));
			stopAd();
			return;
		}
		
		// ad is expired
		if (AdHelper.isAdExpired(property)) {
			Log.w("DLNAAdService", "specified ad to display is expired");
			AdSdk.reportError(context, adId, matId, AdHelper.getDeliverType(), AdHelper.deliverErrorCode(AdHelper.DeliverError.Others));
			stopAd();
			return;
		}
		
		if (!AdHelper.hasPlayTime(property)) {
			Log.w("DLNAAdService", "ad file expired");
			AdSdk.reportError(context, adId, matId, AdHelper.getPlayType(), AdHelper.playErrorCode(AdHelper.PlayError.OtherPlayingError));
			stopAd();
			return;
		}
		
		// save playing time if current ad can be played
		adStartTime = System.currentTimeMillis();
		AdHelper.savePlayingTime(adStartTime);
		
		// play ad file
		if (adPlayer != null) {
			playAd(adFile);
		}
	}
	
	private void stopAd() {
		Log.v("DLNAAdService", "onStopAd");
		if (!active) {
			Log.v("DLNAAdService", "ad already stopped. ignore stop ad");
		} else {
			active = false;
			if (adPlayer != null) {
				adPlayer.stop();
				adPlayer = null;
			}
			
			if (monitor != null) {
				// Milliseconds since playAdFile set the start time.
				int duration = (int) (System.currentTimeMillis() - adStartTime);
				monitor.reportStop(context, duration);
				monitor.release();
				monitor = null;
			}
			if (stopListener != null) {
				stopListener.onAdStop();
			}
			adStartTime = 0;
		}
	}
	
	private boolean isAdFinished() {
		long intervalTime = System.currentTimeMillis() - adStartTime;
		boolean invalid = false;
		long time = 0;
		
		try {
			AdProperty property = new AdProperty();
			property.loadFromPref(context);
			String adTime = property.getValue(AdProperty.Attr.Time);
			
			if (adTime == null || adTime.length() <= 0) {
				invalid = true;
			}
			
			// Time is in seconds; parseLong also throws on a null string, so a missing value ends
			// as invalid.
			time = Long.parseLong(adTime);
		} catch (NumberFormatException nfe) {
			invalid = true;
		}
		
		// Example: time 15 and 10 s elapsed gives 5000 ms left; an invalid time ends the ad at
		// once.
		long left = time * 1000 - intervalTime;
		if (!invalid) {
			if (left <= 0) {
				return true;
			} else {
				Log.v("DLNAAdService", left + " ms to exit ad");
				return false;
			}
		} else {
			return true;
		}
	}
	
	private void checkAdExpire() {
		if (isAdFinished()) {
			stopAd();
		}
		else {
			// Checks repeat each second. A check still queued after stopAd sees adStartTime 0 and
			// counts as finished, and its stopAd is ignored as already inactive.
			scheduleExpireCheck();
		}
	}
	
	private void onMediaReady() {
		Log.v("DLNAAdService", "onNotifyMediaIsReady");
		scheduleExpireCheck();
	}
	
	public void setAdPlayer(AdPlayer adPlayer) {
		Message message = Message.obtain();
		message.what = TaskId.NotifySetAdDPlayer.ordinal();
		message.obj = adPlayer;
		worker.sendMessage(message, this);
	}
	
	public void setStopListener(AdStopListener stopListener) {
		Message message = Message.obtain();
		message.what = TaskId.RegisterListener.ordinal();
		message.obj = stopListener;
		worker.sendMessage(message, this);
	}
	
	public void setDataSource(String dataSource) {
		Message message = Message.obtain();
		message.what = TaskId.NotifySetDataSource.ordinal();
		message.obj = dataSource;
		worker.sendMessage(message, this);
	}
	
	public boolean isAdActive() {
		// Read directly on the caller's thread, not through the worker.
		return active;
	}
	
	public void notifyMediaReady() {
		Message message = Message.obtain();
		message.what = TaskId.NotifyMediaIsReady.ordinal();
		worker.sendMessage(message, this);
	}

	@Override
	public void onSuccess() {
		notifyDeliverResult(true);
	}

	@Override
	public void onFailure() {
		notifyDeliverResult(false);
	}

	@Override
	public void handleMessage(Message message) {
		// message.what is a TaskId ordinal, so only messages built by this class may reach here.
		TaskId id = TaskId.values()[message.what];
		switch (id) {
		case FetchDeliver:
			startDeliverFetch((String)message.obj);
			break;
		case PlayAd:
			playAdFile();
			break;
		case StopAd:
			stopAd();
			break;
		case CheckAdExpire:
			checkAdExpire();
			break;
		case RegisterListener:
			applyStopListener((AdStopListener) message.obj);
			break;
		case NotifyFetchDeliverResult:
			onDeliverResult(message.arg1 == 1);
			break;
		case NotifySetAdDPlayer:
			applyAdPlayer((AdPlayer) message.obj);
			break;
		case NotifySetDataSource:
			startPlaying((String) message.obj);
			break;
		case NotifyMediaIsReady:
			onMediaReady();
			break;
		}
	}
}
