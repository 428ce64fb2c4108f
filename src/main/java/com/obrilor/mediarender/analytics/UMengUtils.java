/*
 * Wraps the UMeng analytics SDK. init logs the device id and MAC from getDeviceInfo, then
 * configures UMConfigure for a box-type device, and onPause/onResume pass lifecycle events to
 * MobclickAgent with a log line. The only state is a static flag that init sets.
 */
package com.obrilor.mediarender.analytics;

import android.content.Context;
import android.util.Log;

import com.umeng.analytics.MobclickAgent;
import com.umeng.commonsdk.UMConfigure;
import com.umeng.commonsdk.statistics.common.DeviceConfig;

public class UMengUtils {

    private static boolean isInitialized = false;

    public static boolean isInitialized() {
        return isInitialized;
    }

    public static void init(Context context, String from) {
        if (!isInitialized()) {
            isInitialized = true;
        }
        String[] ids = getDeviceInfo(context);
        Log.v("UMengUtils", from + " UMConfigure init. device_id:" + ids[0] + ", mac:" + ids[1]);
        // Runs on every init call, whether or not the flag was already set; app key, channel and
        // push secret are all passed as null.
        UMConfigure.init(context, null, null, UMConfigure.DEVICE_TYPE_BOX, null);
    }

    /**
     * 设备id和设备mac地址
     */
    public static String[] getDeviceInfo(Context context) {
        // A slot stays null when context is null or a lookup throws, so init may log null values.
        String[] ret = new String[2];
        if(context != null) {
            try {
                ret[0] = DeviceConfig.getDeviceIdForGeneral(context);
                ret[1] = DeviceConfig.getMac(context);
            }catch (Exception e){
            }
        }
        return ret;
    }

    public static void onPause(Context context) {
        MobclickAgent.onPause(context);
        Log.v("UMengUtils","report: onPause");
    }

    public static void onResume(Context context) {
        MobclickAgent.onResume(context);
        Log.v("UMengUtils","report: onResume");
    }
}
