/*
 * Process-wide static store for tab styling. It holds a cache of FocusDrawable objects keyed by
 * drawable resource id, a lazily loaded icon font from the app's assets, and public fields for
 * colors and sizes that other code assigns. Both lazy getters take their Context from
 * CoverActivity.getInstance(), so the first lookup of an id, and of the font, needs that instance
 * to be present.
 */
package tv.fun.instructions.widget;

import android.content.Context;
import android.graphics.Typeface;
import android.util.SparseArray;

import tv.fun.instructions.CoverActivity;

public class TabResources {

    /**
     * One FocusDrawable per resource id, so every indicator using the same id shares one instance
     * and its padding Rect.
     */
    private static SparseArray<FocusDrawable> focusDrawableCache = new SparseArray<>();

    public static int defaultTextColor;
    public static int unselectedTextColor;
    public static int selectedTextColor;
    public static int focusPadding;
    public static int tabGap;
    public static int tabMinWidth;
    public static int tabMaxWidth;
    public static int defaultRoundRadius;

    public static FocusDrawable getFocusDrawable(int resId) {
        FocusDrawable d = focusDrawableCache.get(resId);
        if (d == null) {
            // The first lookup of an id needs the Context returned by
            // CoverActivity.getInstance().
            Context context = CoverActivity.getInstance();
            d = new FocusDrawable(context.getResources(), resId);
            focusDrawableCache.put(resId, d);
        }
        return d;
    }

    public static int getDefaultRoundRadius() {
        return defaultRoundRadius;
    }

    public static Typeface iconFont;
    public static Typeface iconTypeface;

    public static Typeface getIconTypeface() {
        if (iconFont == null) {
            Context context = CoverActivity.getInstance();
            // Loaded on the first call and kept in iconFont, so later calls return the same
            // Typeface without touching the assets again.
            iconFont = Typeface.createFromAsset(context.getAssets(), "font/iconfont.ttf");
        }
        return iconFont;
    }
}
