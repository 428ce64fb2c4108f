package com.obrilor.mediarender.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * A focusable text tab of the player menu.
 */
public class TabFocusedTextView extends TextView {

    public TabFocusedTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setFocusable(true);
    }
}
