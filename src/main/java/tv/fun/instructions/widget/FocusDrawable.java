/*
 * Paints a focus highlight drawable around a view, pushed outward by the drawable's own padding so
 * that the frame sits outside the view's bounds. The padding is read once at construction. For a
 * DrawableContainer it is refreshed from the child currently shown just before each draw. A
 * stateful drawable receives the view's drawable state and is always drawn, so its states decide
 * the look. A stateless drawable is drawn only when the view is both enabled and focused.
 */
package tv.fun.instructions.widget;

import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.DrawableContainer;
import android.util.StateSet;
import android.view.View;

public class FocusDrawable {

    /**
     * A stateless drawable is drawn only when the view's state includes both enabled and focused;
     * any other states in the view's set don't prevent a match.
     */
    private static final int[] focusStateSet = new int[] {
            android.R.attr.state_enabled, android.R.attr.state_focused,
    };

    private final Drawable drawable;
    /**
     * Shared Rect that getPadding returns directly, so callers also see the values drawFocus later
     * writes into it.
     */
    private final Rect padding;

    public FocusDrawable(Drawable drawable) {
        this.drawable = drawable;
        this.padding = new Rect();
        drawable.getPadding(padding);
    }

    public FocusDrawable(Resources resources, int focusDrawableId) {
        this(resources.getDrawable(focusDrawableId));
    }

    public Rect getPadding() {
        return padding;
    }

    public void draw(Canvas canvas, View view) {
        if (drawable.isStateful()) {
            drawable.setState(view.getDrawableState());
            drawFocus(canvas, view);
        } else if (StateSet.stateSetMatches(focusStateSet, view.getDrawableState())) {
            drawFocus(canvas, view);
        }
    }

    private void drawFocus(Canvas canvas, View view) {
        Drawable target = drawable;
        if (drawable instanceof DrawableContainer) {
            target = ((DrawableContainer) drawable).getCurrent();
            if (target != null) {
                target.getPadding(padding);
            }
        }
        if (target != null) {
            // Example: padding of 10 left and top and 12 right and bottom on a 200x80 view gives
            // bounds (-10,-10)-(212,92) in the view's own coordinates, so the frame overflows the
            // view on every side.
            target.setBounds(-padding.left, -padding.top, padding.right + view.getWidth(), padding.bottom + view.getHeight());
            target.draw(canvas);
        }
    }
}
