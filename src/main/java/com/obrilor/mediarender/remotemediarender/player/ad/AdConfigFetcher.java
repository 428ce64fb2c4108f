/*
 * Loads the ad SDK's base url, timeout and VIP flag into an AdProperty and saves them with
 * saveConfig, on a private MessageThread. startFetch posts an immediate fetch. A fetch that finds
 * no base url reposts itself 5 s later, so it retries until a url appears or stopFetch clears the
 * pending fetch. After one success the fetched flag is set and the worker thread quits.
 */
package com.obrilor.mediarender.remotemediarender.player.ad;

import android.content.Context;
import android.os.Message;
import android.util.Log;

import com.obrilor.mediarender.utils.MessageThread;

import tv.fun.ad.AdSdk;

public class AdConfigFetcher implements MessageThread.MessageHandler{
	private final MessageThread worker;
	private final Context context;
	private AdProperty property = new AdProperty();
	/**
	 * Set only on the worker thread after a successful save; a fetch already queued when it turns
	 * true returns early.
	 */
	private boolean fetched = false;
	
	private static enum TaskId {FetchConfig, StopFetchConfig};
	
	public AdConfigFetcher(Context context) {
		this.context = context;
		this.worker = new MessageThread("AdConfigFetcherThread");
	}
	
	private void scheduleFetch(long delay) {
		// fetch config after the given delay in ms
		Message message = Message.obtain();
		message.what = TaskId.FetchConfig.ordinal();
		worker.sendMessageDelayed(message, this, delay);
	}
	
	private void doFetchConfig() {
		Log.v("DLNAAdService", "onFetchConfig");
		// Drops any other queued fetch first, so repeated startFetch calls, or a retry plus a
		// fresh start, leave one pending fetch at a time.
		worker.removeMessages(TaskId.FetchConfig.ordinal(), this);
		
		if (fetched) {
			Log.v("DLNAAdService", "ad config is already fetched. Do nothing");
			return;
		}
		
		AdSdk.init(context);
		String baseUrl 	= AdSdk.getBaseUrl();
		int 	timeout = AdSdk.getTimeout();
		String isVip 	= AdSdk.getIsVip();
		if (baseUrl != null &&
				baseUrl.length() > 0) {
			property.setValue(AdProperty.Attr.BaseUrl, baseUrl);
			property.setValue(AdProperty.Attr.TimeOut, timeout+"");
			property.setValue(AdProperty.Attr.IsVip, isVip);
			property.saveConfig(context);
			Log.v("DLNAAdService", "ad config:" + property);
			fetched = true;
			// NOTICE: once fetched, the ad config won't be fetched any more
			worker.quit();
		} else {
			Log.w("DLNAAdService", "fetch config failed. will fetch again in 5000 ms");
			scheduleFetch(5000L);
		}
	}

	private void doStopFetch() {
		Log.v("DLNAAdService", "stop fetch ad config");
		worker.removeMessages(TaskId.FetchConfig.ordinal(), this);
	}
	
	public void startFetch() {
		scheduleFetch(0);
	}
	
	public void stopFetch() {
		Message message = Message.obtain();
		message.what = TaskId.StopFetchConfig.ordinal();
		worker.sendMessage(message, this);
	}

	@Override
	public void handleMessage(Message message) {
		TaskId id = TaskId.values()[message.what];
		switch (id) {
		case FetchConfig:
			doFetchConfig();
			break;
		case StopFetchConfig:
			doStopFetch();
			break;
		}
	}

}
