/*
 * Static caches for app resources, read through the CastApp instance. Dimension pixel sizes are
 * keyed by resource id, and the icon typeface is loaded once from assets. Both are filled on first
 * request and kept for the life of the process.
 */
package com.obrilor.castapp.ui.view;

import android.graphics.Typeface;
import android.util.SparseArray;

import com.obrilor.castapp.CastApp;

public class ResourceUtils {
    private static SparseArray<Object> objectCache = new SparseArray<Object>();
    private static SparseArray<Integer> dimensionCache = new SparseArray<Integer>();

    public static int getDimensionPixelSize(int id) {
        // A null value means this id has not been looked up yet, so the first lookup reads the
        // resource and caches it.
        Integer value = dimensionCache.get(id);
        if (value == null) {
            value = CastApp.getInstance().getResources().getDimensionPixelSize(id);
            dimensionCache.put(id, value);
        }

        return value;
    }

    public static Typeface iconTypeface;
    public static int defaultValue;

    public static Typeface getIconTypeface() {
        if (iconTypeface == null) {
            // Created on the first call and reused after that.
            iconTypeface = Typeface.createFromAsset(CastApp.getInstance().getAssets(), "fonts/iconfont.ttf");
        }

        return iconTypeface;
    }
}
