/*
 * Scroller that ignores the duration a caller asks for and runs every scroll for a fixed time: one
 * second unless setDuration changes it. replaceScroller swaps it into a ViewPager by writing the
 * pager's private mScroller field through reflection.
 */
package tv.fun.instructions.adapter;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.widget.Scroller;

import java.lang.reflect.Field;

public class FixedSpeedScroller extends Scroller {
    private int duration = 1 * 1000;

    public FixedSpeedScroller(Context context) {
        super(context);
    }

    public void setDuration(int duration) {
        this.duration = duration;
    }

    @Override
    public void startScroll(int startX, int startY, int dx, int dy, int duration) {
        super.startScroll(startX, startY, dx, dy, this.duration);
    }

    @Override
    public void startScroll(int startX, int startY, int dx, int dy) {
        super.startScroll(startX, startY, dx, dy, this.duration);
    }

    public void replaceScroller(ViewPager pager) {
        try {
            Field field = ViewPager.class.getDeclaredField("mScroller");
            field.setAccessible(true);
            field.set(pager, this);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
