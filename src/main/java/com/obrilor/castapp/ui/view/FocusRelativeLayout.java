/*
 * A RelativeLayout that shows a full-size overlay painted with the focusDrawable attribute while
 * it is focused, and hides the overlay otherwise. The layout registers itself as its own focus
 * listener. Any other listener passed to setOnFocusChangeListener is stored and called after the
 * overlay updates, so callers still receive focus events. Focus also drives the selected state,
 * and releasing a right key can be routed to a separate click listener.
 */
package com.obrilor.castapp.ui.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;
import android.widget.RelativeLayout;

import com.obrilor.castapp.R;

public class FocusRelativeLayout extends RelativeLayout implements View.OnFocusChangeListener {
    private final View focusOverlay;
    private final Drawable focusDrawable;
    private OnFocusChangeListener focusListener = null;
    private OnClickListener clickListener = null;

    /**
     * 如果需要设置当前控件的onFocusChangeListener，则使用方法setOnFocusChangeListener设置。
     *
     * @param context
     * @param attrs
     */
    public FocusRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);

        focusOverlay = new View(context);
        // The overlay is added in the constructor, before any inflated children, and matches the
        // parent so it covers the whole layout.
        addView(focusOverlay, new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT
                , LayoutParams.MATCH_PARENT));

        TypedArray typedArray = getContext().obtainStyledAttributes(attrs, R.styleable.FocusRelativeLayout);
        focusDrawable = typedArray.getDrawable(R.styleable.FocusRelativeLayout_focusDrawable);
        typedArray.recycle();

        // setBackground exists from API 16. Older versions fall back to setBackgroundDrawable.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            focusOverlay.setBackground(focusDrawable);
        } else {
            focusOverlay.setBackgroundDrawable(focusDrawable);
        }

        // Sets the starting visibility; the overlay stays hidden unless the view is already
        // focused.
        if (isFocused()) {
            focusOverlay.setVisibility(VISIBLE);
        } else {
            focusOverlay.setVisibility(GONE);
        }

        // Passing this reaches the override below, which hands it to super. Any other listener is
        // only stored.
        setOnFocusChangeListener(this);
    }

    /**
     * 设置按右键时的点击处理方法，如果设置了该处理方法，则本控件收到右键抬起时调用它并返回true。具体参考 {@link #onKeyUp(int, KeyEvent)}方法。
     *
     * @param l 右键的处理方法
     */
    public void setRightAccessClickListener(OnClickListener l) {
        clickListener = l;
    }

    /**
     * 设置焦点改变的事件处理程序，如果处理事件的是FocusRelativeLayout本身，那么调用父类方法，否则保存下来，在焦点改变时调用
     * @param l
     */
    @Override
    public void setOnFocusChangeListener(OnFocusChangeListener l) {
        if (l == this) {
            super.setOnFocusChangeListener(l);
        } else {
            focusListener = l;
        }
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        // Only the layout's own focus changes toggle the overlay.
        if (v == this) {
            focusOverlay.setVisibility(hasFocus ? VISIBLE : GONE);
        }

        if (focusListener != null) {
            focusListener.onFocusChange(v, hasFocus);
        }

        // The selected state follows focus and is passed down to the children, so selector
        // drawables in them can react.
        setSelected(hasFocus);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_DPAD_RIGHT:
            // CTRL_RIGHT is treated the same as D-pad right.
            case KeyEvent.KEYCODE_CTRL_RIGHT : {
                if (clickListener != null) {
                    clickListener.onClick(this);

                    // Consumes the key release only when a listener is set. Otherwise the key goes
                    // on to the normal handling.
                    return true;
                }
                break;
            }
            default:
        }
        return super.onKeyUp(keyCode, event);
    }
}
