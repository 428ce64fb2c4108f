/*
 * Small view that draws a short text, such as a count, near its center, using a color and size
 * taken from XML attributes. onMeasure records the measured size that onDraw uses, and setText
 * stores the text and triggers a redraw.
 */
package tv.fun.instructions.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import tv.fun.instructions.AppResources;

public class FunCornerMark extends View {

    private int measuredWidth = -1;
    private int measuredHeight = -1;
    private int cornerRadius;
    private int textColor;
    private int textSize;
    private Paint paint;
    private String text;


    public FunCornerMark(Context context) {
        this(context, null);
    }

    public FunCornerMark(Context context, AttributeSet attrs) {
        this(context, attrs, -1);
    }

    public FunCornerMark(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        if (attrs != null) {
            TypedArray ta = context.obtainStyledAttributes(attrs, AppResources.Styleable.CornerMark);

            if (ta != null) {
                // A missing radius reads as -1, which onMeasure replaces with the smaller side.
                this.cornerRadius = ta.getDimensionPixelSize(AppResources.Styleable.CornerMark_cornetradius, -1);
                this.textColor = ta.getColor(AppResources.Styleable.CornerMark_textcolor, -1);
                this.textSize = ta.getDimensionPixelSize(AppResources.Styleable.CornerMark_textsize, -1);

                ta.recycle();
            }
        }

        // The paint is built after the attributes are read, so it picks up their color and size.
        initPaint();
    }

    private void initPaint() {
        paint = new Paint();
        paint.setColor(textColor);
        paint.setAntiAlias(true);
        paint.setTextSize(textSize);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        measuredHeight = getMeasuredHeight();
        measuredWidth = getMeasuredWidth();
        if (cornerRadius == -1) {
            // For example, a 30 by 20 view gets a radius of 20.
            cornerRadius = Math.min(measuredHeight, measuredWidth);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        if (text != null) {
            int count = text.length();
            // Shifts the text left by half the text size for each character after the first, and
            // uses the vertical center as the baseline; for width 40, text size 20 and "12", x =
            // 20 - 20 / 2 = 10.
            canvas.drawText(text, measuredWidth / 2 - (count - 1) * textSize / 2, measuredHeight / 2, paint);
        }
    }

    public void setText(String text) {
        this.text = text;
        invalidate();
    }
}
