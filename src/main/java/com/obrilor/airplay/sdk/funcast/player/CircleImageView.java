/*
 * Draws the ImageView's bitmap clipped to a circle. onMeasure stores the measured size and a
 * radius of half the shorter side. onDraw then fills a circle of that radius, centred in the view,
 * with a BitmapShader built from the current bitmap. The shader is scaled uniformly so the bitmap
 * covers the whole view. When there is no drawable, or it is not a BitmapDrawable, drawing falls
 * back to the normal ImageView path.
 */
package com.obrilor.airplay.sdk.funcast.player;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * 自定义圆形ImageView，可以直接当组件在xml中使用
 */
public class CircleImageView extends ImageView {
    private Paint paint;
    private Matrix matrix;
    private float viewWidth;
    private float viewHeight;
    private float radius;

    public CircleImageView(Context context) {
        super(context);
        paint = new Paint();
        paint.setAntiAlias(true);
        matrix = new Matrix();
    }

    public CircleImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint = new Paint();
        paint.setAntiAlias(true);
        matrix = new Matrix();
    }

    public CircleImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        paint = new Paint();
        paint.setAntiAlias(true);
        matrix = new Matrix();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        viewWidth = getMeasuredWidth();
        viewHeight = getMeasuredHeight();
        // The radius comes from the shorter side so the circle fits; a 400x300 measure gives a
        // radius of 150.
        radius = Math.min(viewWidth, viewHeight) / 2;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        Drawable drawable = getDrawable();
        if (drawable == null) {
            super.onDraw(canvas);
        } else {
            if (drawable instanceof BitmapDrawable) {
                // The shader is rebuilt on every draw, so a newly set bitmap or a new view size is
                // picked up without extra state.
                BitmapShader bitmapShader = createBitmapShader((BitmapDrawable) drawable);
                paint.setShader(bitmapShader);
                canvas.drawCircle(viewWidth / 2, viewHeight / 2, radius,
                        paint);
            } else {
                super.onDraw(canvas);
            }
        }
    }

    private BitmapShader createBitmapShader(BitmapDrawable drawable) {
        Bitmap bitmap = drawable.getBitmap();
        // CLAMP would stretch edge pixels past the bitmap. With the covering scale below, the
        // circle always lies inside the scaled bitmap.
        BitmapShader bitmapShader = new BitmapShader(bitmap,
                Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
        // calculate scale
        float xScale = viewWidth / bitmap.getWidth();
        float yScale = viewHeight / bitmap.getHeight();
        // The larger factor makes the bitmap cover both dimensions. For a 400x400 view and a
        // 200x100 bitmap, xScale is 2 and yScale is 4, so scale is 4 and the bitmap becomes
        // 800x400. It is anchored at the top-left, so the extra width falls outside the circle.
        float scale = Math.max(xScale, yScale);
        // scale proportionally
        matrix.setScale(scale, scale);
        bitmapShader.setLocalMatrix(matrix);
        return bitmapShader;
    }
}
