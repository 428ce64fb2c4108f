package com.umeng.analytics;

import android.content.Context;
import android.util.Log;

/**
 * Stand-in for the analytics service's agent, which can't be had here: it sends nothing and only
 * logs each call under the tag "MobclickAgent".
 */
public class MobclickAgent {

    public static void onResume(Context context) {
        Log.i("MobclickAgent", "onResume " + context.getClass().getName());
    }

    public static void onPause(Context context) {
        Log.i("MobclickAgent", "onPause " + context.getClass().getName());
    }

    public static void onEvent(Context context, String eventId) {
        Log.i("MobclickAgent", "onEvent " + eventId);
    }
}
