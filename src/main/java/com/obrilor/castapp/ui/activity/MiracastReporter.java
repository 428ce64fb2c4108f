/*
 * Listens to mirroring session events and sends one statistics event per session when the peer
 * disconnects. A connecting event marks a session as started, and the first displaying event
 * stamps the start time and marks success. A disconnect stamps the end time, reports, then resets
 * all state for the next session. The report goes both to StatsReporter and as a UMeng cast event.
 */
package com.obrilor.castapp.ui.activity;

import android.content.ContentValues;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;

import com.obrilor.cast.miracast.service.CastListener;
import com.obrilor.cast.report.UMengUtils;
import com.obrilor.cast.report.statistics.StatsReporter;
import com.obrilor.cast.util.CastLog;

public class MiracastReporter implements CastListener {
    private final static String TAG = "WidiScreenCastReporter";
    private final Context context;
    private long startTime = 0;
    private long endTime = 0;
    private CastStatus status = CastStatus.Failure;
    private boolean connecting = false;
    /**
     * Shared by all instances and read from manifest metadata only while it is still 0.
     */
    private static int channel;

    MiracastReporter(Context context) {
        this.context = context;
        // readChannel returns -1 when the package lookup fails, which is nonzero and so is not
        // retried. A missing metadata key gives 0 and is read again by the next instance.
        if (MiracastReporter.channel == 0) {
            MiracastReporter.channel = readChannel(context);
        }
    }


    @Override
    public void onPeerConnecting() {
        CastLog.info(TAG, "onPeerConnecting");
        connecting = true;
    }

    @Override
    public void onPeerConnected() {

    }

    @Override
    public void onPeerDisconnected() {
        CastLog.info(TAG, "onPeerDisconnected");
        // A disconnect without a prior connecting event is not reported, only reset.
        if (connecting) {
            if (startTime > 0) {
                endTime = System.currentTimeMillis();
            }
            reportEnd();
        }
        reset();
    }

    @Override
    public void onDisposed() {

    }

    @Override
    public void onPeerDisplaying() {
        CastLog.info(TAG, "onPeerDisplaying");
        // Only the first displaying event sets the start, so repeats within one session do not
        // shorten the measured time.
        if (startTime == 0) {
            startTime = System.currentTimeMillis();
        }
        status = CastStatus.Success;
    }

    @Override
    public String getName() {
        return TAG;
    }

    private void reportEnd() {
        if (context == null) {
            return;
        }
        ContentValues args = new ContentValues();
        long duration = 0;
        // Duration is reported only when both stamps exist. For example, a start of 10000 and an
        // end of 25000 give 15000 ms, while a session that never displayed reports 0.
        if (endTime > 0 && startTime > 0) {
            duration = endTime - startTime;
        }
        args.put("opera_way", "3");
        args.put("opera_time", duration + "");
        args.put("opera_id", "2");
        args.put("protocal_id", "MIRACAST");
        // 1 means an active, connected Wi-Fi network; anything else, including no network at all,
        // is 2.
        args.put("net_type", isWifiConnected(context) ? 1 : 2);
        args.put("brand", android.os.Build.BRAND);
        args.put("board", android.os.Build.BOARD);
        args.put("wifi_display", 1);
        args.put("report", "end");
        args.put("channel", MiracastReporter.channel);
        args.put("status", statusCode(status) + "");
        // A session that never reached displaying keeps Failure, so it is sent with status 2 and
        // an error text.
        if (status == CastStatus.Failure) {
            args.put("err", "miracast mirror failed");
        }
        CastLog.info(TAG, "report:" + args.toString());
        StatsReporter.report(context, "fun_ott", "cast_screen", args);

        UMengUtils.onCastEvent(context, UMengUtils.CastEvent.MiraCastEnd);
    }

    private boolean isWifiConnected(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();
        return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
    }

    private static int readChannel(Context context) {
        int channel = -1;
        PackageManager pm = context.getPackageManager();
        ApplicationInfo appInfo = null;
        try {
            appInfo = pm.getApplicationInfo(context
                    .getPackageName(), PackageManager.GET_META_DATA);
            channel = appInfo.metaData.getInt("UMENG_CHANNEL");
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        return channel;
    }

    private void reset() {
        startTime = endTime = 0;
        status = CastStatus.Failure;
        connecting = false;
    }

    /**
     * Success maps to 1; Failure and any other value map to 2.
     */
    private static int statusCode(CastStatus status) {
        switch (status) {
            case Success:
                return 1;
            case Failure:
            default:
                return 2;
        }
    }

    private enum CastStatus {
        Success,
        Failure
    }
}
