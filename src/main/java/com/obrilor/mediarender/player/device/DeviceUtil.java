/*
 * Identifies the TV box or chip the app runs on by matching android.os.Build fields and a
 * chip-type system property, and reaches hidden platform calls through reflection. Every detector
 * is static and stateless except chipType, which is read once when the class loads. Composite
 * checks build on base ones: the 338, 960 and 920 chip checks also need the Mstar or Amlogic maker
 * match. The documented feature predicates each map one player behaviour to a single device check.
 */
package com.obrilor.mediarender.player.device;

import android.app.Instrumentation;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.PowerManager;
import android.os.SystemClock;
import android.util.Log;
import android.view.KeyEvent;


import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class DeviceUtil {

    /**
     * Read once at class load, so a property changed later is not seen. An unset key yields
     * getProperty's "unknown" fallback, which matches none of the 338, 960 or 920 prefixes; a
     * reflection failure leaves the empty string.
     */
    private static String chipType = DeviceUtil.getProperty("persist.sys.chiptype", "");

    /**
     * Compares the integer UMENG_CHANNEL meta-data of this package; a failed package lookup gives
     * -1, so that case is false.
     */
    public static boolean isChannel3172(Context context) {
        return getUmengChannel(context) == 3172;
    }
    public static boolean isMstar338Chip() {
        return isMstar() && chipType != null && chipType.startsWith("338");
    }

    public static boolean isAmlogic() {
        return Build.MANUFACTURER != null && Build.MANUFACTURER.toLowerCase().contains("amlogic");
    }

    public static boolean isAmlogic960() {
        return isAmlogic() && chipType != null && chipType.startsWith("960");
    }

    public static boolean isAmlogic920() {
        return isAmlogic() && chipType != null && chipType.startsWith("920");
    }

    public static boolean isVideoScape() {
        return Build.MANUFACTURER != null && Build.MANUFACTURER.equals("Video-scape Inc.");
    }

    public static boolean isMbx() {
        return Build.MANUFACTURER != null && Build.MANUFACTURER.equals("MBX");
    }

    public static boolean isWe20s() {
        return Build.MODEL != null && Build.MODEL.equals("we20s");
    }

    public static boolean isMstar() {
        // && binds tighter than ||, so this is true when either the manufacturer or the brand
        // contains "mstar", each null-guarded on its own side.
        return Build.MANUFACTURER != null && Build.MANUFACTURER.toLowerCase().contains("mstar") || Build.BRAND != null && Build.BRAND.toLowerCase().contains("mstar");
    }

    public static boolean isWhaley() {
        return Build.MANUFACTURER != null && Build.MANUFACTURER.toLowerCase().contains("whaley");
    }

    public static boolean isDomybox() {
        return Build.MANUFACTURER != null && Build.MANUFACTURER.toLowerCase().contains("domybox");
    }

    public static boolean isBesTvR1229() {
        return Build.MODEL != null && Build.MODEL.equals("BesTV_R1229");
    }

    public static boolean isBesTvR5315() {
        // Unlike isBesTvR1229, which checks only the model, the manufacturer must also contain
        // "bestv".
        return isBestv() && Build.MODEL != null && Build.MODEL.equals("R5315");
    }

    public static boolean isBesTvR3300() {
        return isBestv() && Build.MODEL != null && Build.MODEL.equals("R3300");
    }

    public static boolean isMagicBox1sPro() {
        return isTmall() && Build.MODEL != null && Build.MODEL.equals("MagicBox1s_Pro");
    }

    public static boolean isBaofengTv() {
        // The board is lowercased before matching but the brand is matched case-sensitively.
        return Build.BOARD != null && Build.BOARD.toLowerCase().contains("p392_2g_16g") && Build.BRAND != null && Build.BRAND.contains("BAOFENG_TV");
    }

    public static boolean isLetv() {
        return Build.BOARD != null && Build.BOARD.toLowerCase().contains("guava") && Build.BRAND != null && Build.BRAND.contains("Letv");
    }

    public static boolean isXiaomiMiTv() {
        return Build.MODEL != null && Build.MODEL.contains("MiTV") && Build.MANUFACTURER != null && Build.MANUFACTURER.contains("Xiaomi");
    }

    public static boolean is17Tv() {
        return Build.BOARD != null && Build.BOARD.contains("mt5861") && Build.MANUFACTURER != null && Build.MANUFACTURER.contains("17TV");
    }

    /**
     * True on Mstar 338 chips: VideoController then never shows the seek tip.
     */
    public static boolean isTipTextDisabledDevice() {
        return isMstar338Chip();
    }

    /**
     * True on the 1s Pro box: VideoController then shows no seek tip while the duration is 0.
     */
    public static boolean isZeroDurationTipHidden() {
        return isMagicBox1sPro();
    }

    /**
     * True on MBX boxes (isLimitedModel: on we20s): RemoteVideoMenu then offers no player switch.
     */
    public static boolean isLimitedDevice() {
        return isMbx();
    }

    public static boolean isLimitedModel() {
        return isWe20s();
    }

    /**
     * The event time passed is the current uptime. A missing method, an access failure or an
     * exception thrown inside the call is printed and swallowed, so callers get no signal that the
     * device did not wake.
     */
    public static void wakeUp(PowerManager powerManager) {
        try {
            Method method_wakeup = powerManager.getClass().getMethod("wakeUp", long.class);
            method_wakeup.invoke(powerManager, SystemClock.uptimeMillis());
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        }
    }

    /**
     * An unset key returns String.valueOf(def), which parses back to def. Any other value is true
     * only if it reads "true" ignoring case, so "1" gives false. Reflection errors are logged and
     * def is returned.
     */
    public static boolean getBooleanProperty(String key, boolean def) {
        boolean ret = def;
        try {
            Class<?> c = Class.forName("android.os.SystemProperties");
            Method get = c.getMethod("get", String.class, String.class);
            // SystemProperties.get returns a String, so parse it instead of casting
            ret = Boolean.parseBoolean((String) get.invoke(c, key, String.valueOf(def)));
        } catch (Exception e) {
            Log.e("AppCompat", "getProperty: " + e.getMessage());
        }
        return ret;
    }

    /**
     * def is returned only when reflection fails; a successful lookup of an unset key returns
     * "unknown" instead.
     */
    private static String getProperty(String key, String def) {
        String ret = def;
        try {
            Class<?> c = Class.forName("android.os.SystemProperties");
            Method get = c.getMethod("get", String.class, String.class);
            ret = (String) get.invoke(c, key, "unknown");
        } catch (Exception e) {
            Log.e("AppCompat", "getProperty: " + e.getMessage());
        }
        return ret;
    }

    /**
     * Injects a down and an up event for the B key and waits for them. Instrumentation rejects
     * this call on the main application thread, so it must run on another thread.
     */
    public static void simulateKeyPress() {
        new Instrumentation().sendKeyDownUpSync(KeyEvent.KEYCODE_B);
    }

    private static boolean isBestv() {
        return Build.MANUFACTURER != null && Build.MANUFACTURER.toLowerCase().contains("bestv");
    }

    private static boolean isTmall() {
        return Build.MANUFACTURER != null && Build.MANUFACTURER.toLowerCase().contains("tmall");
    }

    /**
     * Bundle.getInt returns 0 when UMENG_CHANNEL is absent or not an int, so only a failed package
     * lookup produces -1.
     */
    private static int getUmengChannel(Context context) {
        PackageManager packageManager = context.getPackageManager();
        ApplicationInfo appInfo;
        try {
            appInfo = packageManager.getApplicationInfo(context.getPackageName(),
                    PackageManager.GET_META_DATA);
            return appInfo.metaData.getInt("UMENG_CHANNEL");
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return -1;
    }
}
