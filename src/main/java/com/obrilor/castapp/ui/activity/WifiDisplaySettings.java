/*
 * Switches the system wireless display setting by writing 1 or 0 to the global key
 * "wifi_display_on".
 */
package com.obrilor.castapp.ui.activity;

import android.content.ContentResolver;
import android.content.Context;
import android.os.Build;
import android.provider.Settings;

public class WifiDisplaySettings {

    /**
     * Turns Wifi Display on/off.
     *
     * @param enable Should we enable Wifi Display
     */
    static void setWifiDisplay(final Context context, boolean enable) {
        writeSetting(context.getContentResolver(), "wifi_display_on", enable ? 1 : 0);
    }

    private static void writeSetting(ContentResolver cr, String key, int value) {
        // Settings.Global exists only from API 17, so older releases skip the write. Any exception
        // is printed and swallowed, so callers get no signal of failure.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            try {
                Settings.Global.putInt(cr, key, value);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
