/*
 * Lists the asset names under a folder; an IOException yields null, so callers must check for
 * null.
 */
package tv.fun.instructions.utils;

import android.content.Context;

import java.io.IOException;

public class AssetUtils {

    public static String[] listAssets(Context context, String folder) {
        try {
            return context.getAssets().list(folder);
        } catch (IOException e) {
            return null;
        }
    }
}
