package com.obrilor.mediarender.remotemediarender.ad;

/**
 * The ad feature switch. The ad service is not part of this build, so ads are off: nothing fetches
 * ad config, shows the ad view or plays ads.
 */
public class AdFeatureSwitch {

    public static boolean isAdSupported() {
        return false;
    }

    public static boolean isAdEnabled() {
        return false;
    }

    /** Hands the ad player the key it waits for before an ad; with ads off there is none. */
    public static void simulateKeyB() {
    }

    public static void release() {
    }
}
