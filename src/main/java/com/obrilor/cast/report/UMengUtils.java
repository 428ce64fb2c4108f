/*
 * Thin static wrappers around the UMeng analytics SDK for setup, pause and resume hooks, and named
 * events. A CastEvent is sent under its constant name.
 */
package com.obrilor.cast.report;

import android.content.Context;

import com.obrilor.cast.util.CastLog;
import com.umeng.analytics.MobclickAgent;
import com.umeng.commonsdk.statistics.common.DeviceConfig;

public class UMengUtils {

    public enum CastEvent {
        DLNAPlay, DLNAEndPlay,
        AirplayPlay, AirplayEndPlay,
        MiraCastEnd,
        StartService, StopService,
        MirrorPlay, MirrorEndPlay
    }

    public static void initAnalytics(Context context, String channel) {
        String[] devInfos = UMengUtils.getDeviceInfo(context);
        // The channel argument appears only in this log line; init itself passes nulls and the box
        // device type.
        CastLog.verbose("UPNPService", channel + " UMConfigure init. device_id:" + devInfos[0] + ", mac:" + devInfos[1]);
        com.umeng.commonsdk.UMConfigure.init(context, null, null, com.umeng.commonsdk.UMConfigure.DEVICE_TYPE_BOX, null);
    }

    /**
     * Returns a two-element array, device id then MAC; either stays null when context is null or
     * the SDK call throws, since the exception is swallowed.
     */
    public static String[] getDeviceInfo(Context context) {
        String device_id = null;
        String mac = null;
        try {
            if (context != null) {
                device_id = DeviceConfig.getDeviceIdForGeneral(context);
                mac = DeviceConfig.getMac(context);
            }
        } catch (Exception e) {
        }
        String[] devInfos = new String[2];
        devInfos[0] = device_id;
        devInfos[1] = mac;
        return devInfos;
    }

    public static void onPause(Context context) {
        CastLog.verbose("MobclickAgent.onPause");
        MobclickAgent.onPause(context);
    }

    public static void onResume(Context context) {
        CastLog.verbose("MobclickAgent.onResume");
        MobclickAgent.onResume(context);
    }

    public static void onCastEvent(Context context, CastEvent action) {
        CastLog.verbose("MobclickAgent.onEvent : " + action.toString());
        // The event id is the enum constant name, e.g. "DLNAEndPlay".
        MobclickAgent.onEvent(context, action.toString());
    }

    public static void onEvent(Context context, String action) {
        MobclickAgent.onEvent(context, action);
    }
}
