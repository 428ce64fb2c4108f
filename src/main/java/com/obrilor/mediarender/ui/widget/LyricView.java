/*
 * Draws the lyrics as a centred column in which line i sits (i - current) line heights from the
 * vertical middle. The setters replace volatile fields and call postInvalidate, and onDraw reads
 * each field once per frame.
 */
package com.obrilor.mediarender.ui.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * Shows the lyric lines around the current one, which is drawn highlighted in the middle. The list
 * and index may be set from any thread; drawing picks them up on the next frame.
 */
public class LyricView extends View {
    private final Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint currentPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private volatile List<String> lyricList = new ArrayList<String>();
    private volatile int lyricIndex = 0;

    public LyricView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // 28 is scaled by scaledDensity, so the text follows the user's font scale.
        float textSize = 28 * getResources().getDisplayMetrics().scaledDensity;
        linePaint.setTextSize(textSize);
        linePaint.setColor(0x99FFFFFF);
        linePaint.setTextAlign(Paint.Align.CENTER);
        currentPaint.setTextSize(textSize);
        currentPaint.setColor(0xFFFF8A00);
        currentPaint.setTextAlign(Paint.Align.CENTER);
    }

    public void setLyricList(List<String> lyrics) {
        // The list is copied, so later changes to the caller's list do not reach drawing.
        lyricList = new ArrayList<String>(lyrics);
        lyricIndex = 0;
        postInvalidate();
    }

    public void setLyricIndex(int index) {
        lyricIndex = index;
        postInvalidate();
    }

    public void reset() {
        lyricList = new ArrayList<String>();
        lyricIndex = 0;
        postInvalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        List<String> lines = lyricList;
        int current = lyricIndex;
        float lineHeight = linePaint.getTextSize() * 1.8f;
        float centerY = getHeight() / 2f;
        for (int i = 0; i < lines.size(); i++) {
            float y = centerY + (i - current) * lineHeight;
            // Lines whose baseline is above the top are skipped; lines up to one line height below
            // the bottom are still drawn.
            if (y < 0 || y > getHeight() + lineHeight) {
                continue;
            }
            // An index outside the list highlights no line and only shifts the column.
            canvas.drawText(lines.get(i), getWidth() / 2f, y, i == current ? currentPaint : linePaint);
        }
    }
}
