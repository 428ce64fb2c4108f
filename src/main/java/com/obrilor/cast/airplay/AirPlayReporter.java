/*
 * Sends one cast-screen statistics record plus a begin or end analytics event for an AirPlay
 * session. report fills a ContentValues row from its arguments, the Wi-Fi state and device build
 * fields, then hands it to StatsReporter. getChannel reads the channel once from the app's
 * manifest metadata and keeps it in a static cache.
 */
package com.obrilor.cast.airplay;

import android.content.ContentValues;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.text.TextUtils;

import com.obrilor.cast.report.UMengUtils;
import com.obrilor.cast.report.statistics.StatsReporter;
import com.obrilor.cast.util.CastLog;

public class AirPlayReporter  {

    /**
     * Zero means not yet read, so a channel that really is 0 is looked up again on every report.
     */
    private static int cachedChannel=0;
    
	public static void report(final Context context,final String operaId,final String protocolId,final String screenType,final String operaTime,final String status,final String err,final boolean isStart){
		if(context==null){
			return;
		}
		ContentValues values = new ContentValues();
		values.put("opera_way", "3");
		values.put("opera_time", operaTime);
		values.put("opera_id", operaId);
		values.put("protocal_id", protocolId);
		values.put("screen_type", screenType);
		values.put("status", status);
		// 1 when the active network is a connected Wi-Fi network, 2 for any other network or for
		// no active network.
		values.put("net_type", isWifiConnected(context)?1:2);
		values.put("brand", Build.BRAND);
    	values.put("board", Build.BOARD);
		if(isStart){
			values.put("report", "begin");
		}else{
			values.put("report", "end");
		}
		
		values.put("channel", getChannel(context));

		values.put("player", "");

        // The err column is left out when err is null or empty.
        if(!TextUtils.isEmpty(err)){
            values.put("err", err);
        }

		StatsReporter.report(context, "fun_ott", "cast_screen", values);
        // isStart picks the MirrorPlay or MirrorEndPlay event, matching the begin or end value put
        // in the report column.
        if (isStart){
        	UMengUtils.onCastEvent(context, UMengUtils.CastEvent.MirrorPlay);
        }
        else{
        	UMengUtils.onCastEvent(context, UMengUtils.CastEvent.MirrorEndPlay);
        }
		CastLog.debug("CastReporter","fun statistic report:" + values.toString());
	}
	
    private static int getChannel(Context context){
        if (cachedChannel != 0){
            return cachedChannel;
        }
        
        ApplicationInfo appInfo = null;
        PackageManager packageManager = context.getPackageManager();
        try {
            appInfo = packageManager.getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            // The -1 result is not cached, so the lookup is tried again on the next report.
            return -1;
        }
 
        cachedChannel = appInfo.metaData.getInt("UMENG_CHANNEL");

        return cachedChannel;
    }

    private static boolean isWifiConnected(Context context){
    	ConnectivityManager   manager =  (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
    	NetworkInfo info =  manager.getActiveNetworkInfo();
    	if (info != null &&
    	       info.isConnected() &&
    	       info.getType() == ConnectivityManager.TYPE_WIFI) {
    		return true;
    	}
    	return false;
    }
}
