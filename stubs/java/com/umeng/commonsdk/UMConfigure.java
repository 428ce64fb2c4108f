package com.umeng.commonsdk;

import android.content.Context;
import android.util.Log;

/** Stand-in for the analytics service's set-up call, which can't be had here: it only logs. */
public class UMConfigure {

    public static final int DEVICE_TYPE_BOX = 2;

    public static void init(Context context, String appKey, String channel, int deviceType, String pushSecret) {
        Log.i("UMConfigure", "init deviceType=" + deviceType);
    }
}
