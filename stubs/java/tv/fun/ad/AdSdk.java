package tv.fun.ad;

import android.content.Context;

/**
 * Stand-in for the ad SDK (the ad service is not rebuilt): it serves no ad config, so the config
 * fetch finds no base URL.
 */
public class AdSdk {

    public static void init(Context context) {
    }

    public static String getBaseUrl() {
        return null;
    }

    public static int getTimeout() {
        return 0;
    }

    public static String getIsVip() {
        return null;
    }
}
