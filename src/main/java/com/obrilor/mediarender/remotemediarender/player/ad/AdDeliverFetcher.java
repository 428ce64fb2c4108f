/*
 * Fetches the ad delivery JSON through the ad SDK on a one-shot worker thread and stores the
 * chosen ad's fields. requestDeliver posts one task, and doFetchDeliver reads base url, VIP flag
 * and timeout from the saved config and calls AdSdk.fetchDeliver. parseDeliver then picks the
 * first delivery object whose ap is ftv_cscr, copies the first object of its ad_list into the
 * property and saves it with saveDeliver. The callback gets onSuccess only when AdID and MatId are
 * both set afterwards, and onFailure otherwise. Callbacks run on this worker thread, which quits
 * after the task.
 */
package com.obrilor.mediarender.remotemediarender.player.ad;

import android.content.Context;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import com.obrilor.mediarender.utils.MessageThread;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tv.fun.ad.AdSdk;

class AdDeliverFetcher implements MessageThread.MessageHandler{
	private final MessageThread worker;
	private final Context context;
	private static enum TaskId {FetchDeliver};
	
	interface DeliverCallback {
		void onSuccess();
		void onFailure();
	}
	
	AdDeliverFetcher(Context context) {
		this.context = context;
		this.worker = new MessageThread("AdDeliverFetcherThread");
	}
	
	/**
	 * A missing field keeps its loaded value. Only adId and matId are required: JSONObject.getString
	 * throws on a missing one, which ends parsing.
	 */
	private void parseAdItem(JSONObject ad, AdProperty property) {
		try {
			String material = ad.optString("material", null);
			if (material != null) {
				if (!TextUtils.isEmpty(material)){
					material = material.substring(material.lastIndexOf('/')+1, material.length());  
				}
				property.setValue(AdProperty.Attr.Material, material);
				property.setValue(AdProperty.Attr.AdFilePath, "/data/video/" + material);
			}
			
			String startDate = ad.optString("startDate", null);
			if (startDate != null) {
				property.setValue(AdProperty.Attr.StartDate, startDate);
			}
			
			String endDate = ad.optString("endDate", null);
			if (endDate != null) {
				property.setValue(AdProperty.Attr.EndDate, endDate);
			}
			
			String time = ad.optString("time", null);
			if (time != null) {
				property.setValue(AdProperty.Attr.Time, time);
			}
			
			String desc = ad.optString("des", null);
			if (desc != null) {
				property.setValue(AdProperty.Attr.Desc, desc);
			}
			// 曝光地址
			String monitor = ad.optString("monitor", null);
			if (monitor != null) {
				property.setValue(AdProperty.Attr.Monitor, monitor);
			}
			
			String adId = ad.getString("adId");
			if (adId != null) {
				property.setValue(AdProperty.Attr.AdID, adId);
			}
			
			String matId = ad.getString("matId");
			if (matId != null) {
				property.setValue(AdProperty.Attr.MatId, matId);
			}
		} catch (JSONException je) {
		}
	}
	
	/**
	 * True only when the object has an ap string equal to ftv_cscr in any letter case; a missing
	 * ap makes getString throw and gives false.
	 */
	private boolean isFtvCscr(JSONObject deliver) {
		if (deliver == null){
			return false;
		}
		
		try {
			String ap = deliver.getString("ap");
			if (ap != null) {
				if (ap.equalsIgnoreCase("ftv_cscr")) {
					return true;
				}
			}
		} catch (JSONException je) {
		}
		return false;
	}
	
	private void parseAdList(JSONObject deliver, AdProperty property) {
		try{
			Object adList = deliver.get("ad_list");
			if (adList instanceof JSONArray) {
				JSONArray itemArray = (JSONArray)adList;
				// Only the first JSON object in the array is parsed; non-object entries before it
				// are skipped.
				for (int n=0; n<itemArray.length(); ++n) {
					if (itemArray.get(n) instanceof JSONObject) {
						parseAdItem((JSONObject) itemArray.get(n), property);
						break;
					}
				}
			}
		}catch (JSONException je) {
			
		}
	}
	
	private void parseDeliver(String deliverStr, AdProperty property, DeliverCallback callback) {
		try {
			JSONArray deliverArray = new JSONArray(deliverStr);
			for (int i=0; i<deliverArray.length(); ++i) {
				Object item = deliverArray.get(i);
				if (item instanceof JSONObject) {
					JSONObject adItem = (JSONObject)item;
					if (isFtvCscr(adItem)) {
						parseAdList(adItem, property);
						break;
					}
				}
			}
		} catch (JSONException je) {
			Log.e("DLNAAdService", "parse deliver encounter:" + je);
			if (callback != null) {
				callback.onFailure();
			}
			return;
		}
		
		// Also reached when no entry matched, leaving the property as loadConfig filled it;
		// success then rests only on AdID and MatId values already in it.
		Log.d("DLNAAdService", "updated deliver:" + property.generateLogString(false));
		property.saveDeliver(context);
		String adId = property.getValue(AdProperty.Attr.AdID);
		String materialId = property.getValue(AdProperty.Attr.MatId);
		if (callback != null) {
			if (adId != null && materialId != null) {
				callback.onSuccess();
			} else {
				callback.onFailure();
			}
		}
	}
	
	private void doFetchDeliver(DeliverCallback callback) {
		Log.v("DLNAAdService", "onFetchDeliver");
		AdProperty property = new AdProperty();
		property.loadConfig(context);
		String baseUrl = property.getValue(AdProperty.Attr.BaseUrl);
		String isVip = property.getValue(AdProperty.Attr.IsVip);
		if (baseUrl != null &&
			baseUrl.length() > 0) {
			long start = System.currentTimeMillis();
			AdSdk.setBaseUrl(baseUrl);
			AdSdk.setIsVip(isVip);
			String deliverStr = AdSdk.fetchDeliver(context, context.getPackageName());
			if (deliverStr == null) {
				Log.w("DLNAAdService", "retrive deliver failed");
				if (callback != null) {
					callback.onFailure();
				}
				return;
			}
			long n = System.currentTimeMillis();
			int cost = (int)(n - start);
			// Only logs when the fetch took longer than the configured TimeOut, read as
			// milliseconds; the result is still parsed.
			if (cost > Integer.parseInt(property.getValue(AdProperty.Attr.TimeOut))) {
				Log.w("DLNAAdService", "retrive deliver timeout. cost " + cost + " ms");
			}
			parseDeliver(deliverStr, property, callback);
		}else {
			Log.w("DLNAAdService", "ad config is not ready");
			if (callback != null) {
				callback.onFailure();
			}
		}
	}
	
	void requestDeliver(DeliverCallback callback) {
		Message message = Message.obtain();
		message.what = TaskId.FetchDeliver.ordinal();
		// The callback rides in obj and may be null; each path checks before calling it.
		message.obj = callback;
		worker.sendMessage(message, this);
	}

	@Override
	public void handleMessage(Message message) {
		TaskId id = TaskId.values()[message.what];
		switch (id) {
		case FetchDeliver:
			doFetchDeliver((DeliverCallback)message.obj);
			// The worker quits after one task; AdPlayerHandler builds a fresh fetcher for each
			// request.
			worker.quit();
			break;
		}
	}
}
