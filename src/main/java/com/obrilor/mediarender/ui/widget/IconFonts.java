package com.obrilor.mediarender.ui.widget;

import android.content.Context;
import android.graphics.Typeface;

/**
 * The icon font of the player menus, loaded from the app's assets on first use.
 */
public class IconFonts {
    private static Typeface typeface;

    public static synchronized Typeface getTypeface(Context context) {
        if (typeface == null) {
            typeface = Typeface.createFromAsset(context.getApplicationContext().getAssets(), "fonts/iconfont.ttf");
        }
        return typeface;
    }
}
