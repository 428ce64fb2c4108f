package me.crosswall.lib.coverflow.core;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * Stand-in for the cover-flow library's PagerContainer: a FrameLayout holding the ViewPager as its
 * first child that does not clip its children, so the side pages show beside the centre one.
 */
public class PagerContainer extends FrameLayout {

    public PagerContainer(Context context, AttributeSet attrs) {
        super(context, attrs);
        setClipChildren(false);
    }
}
