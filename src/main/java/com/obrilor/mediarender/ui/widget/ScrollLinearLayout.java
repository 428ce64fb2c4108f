package com.obrilor.mediarender.ui.widget;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import java.util.ArrayList;

/**
 * A column of menu options that remembers its selected option: focus entering the column from
 * outside lands on that option.
 */
public class ScrollLinearLayout extends LinearLayout {
    private View selectedChild;

    public ScrollLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setChildSelected(View child) {
        selectedChild = child;
    }

    /**
     * Shows the column with its selected option in view.
     */
    public void showSelection() {
        setVisibility(VISIBLE);
        if (selectedChild != null) {
            selectedChild.requestRectangleOnScreen(new Rect(0, 0, selectedChild.getWidth(), selectedChild.getHeight()));
        }
    }

    @Override
    public void addFocusables(ArrayList<View> views, int direction, int focusableMode) {
        if (selectedChild != null && selectedChild.getParent() == this && !hasFocus()
                && selectedChild.getVisibility() == VISIBLE) {
            views.add(selectedChild);
        } else {
            super.addFocusables(views, direction, focusableMode);
        }
    }
}
