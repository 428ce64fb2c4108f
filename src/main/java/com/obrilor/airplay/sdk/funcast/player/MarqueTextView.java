/*
 * TextView that always reports itself focused, so a single-line MARQUEE ellipsize keeps scrolling
 * without the view actually holding focus.
 */
package com.obrilor.airplay.sdk.funcast.player;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

public class MarqueTextView extends TextView {

    public MarqueTextView(Context context) {
        super(context);
    }
    
    public MarqueTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
    
    public MarqueTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
    
    @Override
    public boolean isFocused() {
        return true;
    }

}
