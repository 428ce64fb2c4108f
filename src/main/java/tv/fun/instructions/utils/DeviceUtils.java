/*
 * Decides whether the chip workaround applies by combining three device facts: an integer channel
 * read from the app's manifest meta-data, the build brand, and the chip type system property.
 */
package tv.fun.instructions.utils;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;

public class DeviceUtils {
    private static String cachedChipType;
    private static String cachedBrand;
    private static String cachedChannel;

    public static int getUmengChannel(Context context) {
        try {
            ApplicationInfo appInfo = context.getPackageManager()
                    .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            if (appInfo == null) {
                return 0;
            }
            return appInfo.metaData.getInt("UMENG_CHANNEL");
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        // A failed lookup leaves the channel at 0, which never equals the special channel.
        return 0;
    }

    public static boolean isSpecialChannel(Context context) {
        int channel = getUmengChannel(context);

        return (channel == 3172);
    }

    public static boolean isMstarBrand() {
        // The brand is lowercased first, so any letter case matches.
        return Build.BRAND != null && Build.BRAND.toLowerCase().equals("mstar");
    }

    public static boolean needsChipWorkaround(Context context) {
        if (isSpecialChannel(context) && isMstarBrand()) {
            String chipType = SystemProperties.getSystemProperty(context, "persist.sys.chiptype");
			// Returns true only for the special channel on the matching brand when the chip type
			// is neither "338" nor "358", compared ignoring case; a null chip type also counts as
			// neither.
			if (!"338".equalsIgnoreCase(chipType) && !"358".equalsIgnoreCase(chipType)) {
                return true;
            }
        }
        return false;
    }
}
