/*
 * Draws a status label made of a coloured dot followed by its text, and sizes its own width to fit
 * that text. setState picks the dot colour and asks for a redraw. Each onDraw works out the width
 * from the current text and calls setWidth when it has changed. It then paints the dot centred at
 * x=22 and the text starting at x=38, both centred vertically.
 */
package com.obrilor.castapp.ui.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.TextView;

import com.obrilor.cast.util.CastLog;

/**
 * 形状：
 * -·--*
 * -圆点中心距离左边框：22px。
 * -点的直径：16px。
 * -文字起始位置：38px。
 * -控件宽度：38px + 文字占的宽度 + 14px(右边框距离)。
 */
public class CastStatusTextView extends TextView {
    private static final String TAG = "CastStatusTextView";

    private static final int successColor = Color.argb(255,0x12,0xdc,0x4b);
    private static final int errorColor = Color.argb(255,0xfa,0x03,0x2c);

    /**
     * -1 means the width has not been read yet. The first onDraw seeds it from getWidth(), so a
     * layout width that already fits skips setWidth.
     */
    private int cachedWidth = -1;
    // 2 表示错误状态
    private int state = 2;

    private Paint dotPaint = null;

    public CastStatusTextView(Context context, AttributeSet attrs) {
        super(context, attrs);

        // 强制设置字体大小和颜色
        Paint textPaint = getPaint();
        textPaint.setTextSize(getTextSize());
        textPaint.setColor(getCurrentTextColor());

        dotPaint = new Paint();
        dotPaint.setAntiAlias(true);
    }

    /** 2 for the error state, any other value for success; the dot is redrawn in its colour. */
    public void setState(int state) {
        this.state = state;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        CastLog.info(TAG, "onDraw");
        if (cachedWidth == -1) {
            cachedWidth = getWidth();
        }
        // For example, text measuring 100px gives 38 + 100 + 14 = 152px.
        int measuredWidth = 38 + measureTextWidth() + 14;
        if (measuredWidth != cachedWidth) {
            cachedWidth = measuredWidth;
            // setWidth requests a new layout and redraw. Comparing against cachedWidth stops this
            // from repeating once the widths agree.
            setWidth(measuredWidth);
        }

        drawDot(canvas, 22);
        drawText(canvas, 38);
    }

    /**
     * 测量文字的宽度
     *
     * @return measured width
     */
    private int measureTextWidth() {
        return (int) getPaint().measureText(getText().toString());
    }

    /**
     * 绘制文字
     *
     * @param canvas
     * @param x      在canvas上的开始坐标x
     */
    private void drawText(Canvas canvas, float x) {
        Paint paint = getPaint();
        // getHeight() / 2 is integer division. With height 40 and text size 20 the baseline is 20
        // + 10 - 1 = 29.
        float y = getHeight() / 2 + paint.getTextSize() / 2f - 1; // 垂直居中，向上偏移一个像素

        canvas.drawText(getText().toString(), x, y, paint);
    }

    private void drawDot(Canvas canvas, float x) {
        dotPaint.setColor(state == 2 ? errorColor : successColor);
        // Radius 8 gives the 16px diameter, centred vertically.
        canvas.drawCircle(x, getHeight() / 2, 8, dotPaint);
    }
}
