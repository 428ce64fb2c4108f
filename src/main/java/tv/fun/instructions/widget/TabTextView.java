/*
 * TextView that can take focus and draws an optional indicator on top of its normal content. The
 * indicator comes from the Indicator_focus XML attribute and is wrapped in a FocusDrawable.
 */
package tv.fun.instructions.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.TextView;

import tv.fun.instructions.AppResources;

public class TabTextView extends TextView {
    private FocusDrawable indicator;

    public TabTextView(Context context) {
        // With no attributes, no indicator is created, so the only difference from a plain
        // TextView is that it can take focus.
        this(context, null);
    }

    public TabTextView(Context context, AttributeSet attrs) {
        super(context, attrs);

        if (attrs != null) {
            TypedArray arr = context.obtainStyledAttributes(attrs, AppResources.Styleable.Indicator);
            Drawable drawable = arr.getDrawable(AppResources.Styleable.Indicator_focus);
            if (drawable != null) {
                indicator = new FocusDrawable(drawable);
            }
            arr.recycle();
        }

        setFocusable(true);
    }

    @Override
    public void draw(Canvas canvas) {
        // The indicator is drawn after the text, so it appears over it.
        super.draw(canvas);

        if (indicator != null) {
            indicator.draw(canvas, this);
        }
    }


}
