/*
 * Draws a bitmap filled into a rounded shape, scaled into the drawable's bounds by an ImageView
 * scale type. onBoundsChange and setScaleType both run updateShaderMatrix, which computes the
 * shader matrix and the filled area drawableRect and marks the shader dirty. The next draw then
 * builds a BitmapShader carrying that matrix and fills the corner shape picked by roundStyle with
 * it. wrapDrawable turns any other drawable into a bitmap through toBitmap and wraps it in this
 * class.
 */
package tv.fun.instructions.widget;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.widget.ImageView;


public class RoundImageDrawable extends Drawable {

    /**
     * Last bounds given to onBoundsChange; empty before that, so a matrix computed earlier works
     * on a zero-size box.
     */
    private final RectF boundsRect = new RectF();

    /**
     * Area actually filled by every draw path; copied from scaledRect at the end of each
     * updateShaderMatrix.
     */
    private final RectF drawableRect = new RectF();

    /**
     * Whole bitmap in its own pixel coordinates, used as the source rectangle for setRectToRect.
     */
    private final RectF bitmapRect = new RectF();

    private final Bitmap bitmap;

    private final Paint paint;

    private final int bitmapWidth;

    private final int bitmapHeight;

    private Path roundPath = new Path();

    /**
     * Eight radii, an x and a y per corner in the order top-left, top-right, bottom-right,
     * bottom-left, as Path.addRoundRect reads them; overwritten on each corner draw.
     */
    private float[] radii  = new float[8];

    private final RectF scaledRect = new RectF();

    /**
     * Nothing in this class assigns it, so every inset by half of it is zero.
     */
    private float borderWidth = 0;

    private final Matrix shaderMatrix = new Matrix();

    private ImageView.ScaleType scaleType = ImageView.ScaleType.CENTER_CROP;

    private Shader.TileMode tileModeX = Shader.TileMode.CLAMP;

    private Shader.TileMode tileModeY = Shader.TileMode.CLAMP;

    /**
     * Starts true so the first draw builds the shader.
     */
    private boolean shaderDirty = true;

    /**
     * Codes 0 to 4 are mapped in drawCorner; any other value makes draw paint nothing.
     */
    private int roundStyle;

    private int radius;

    /**
     * The bitmap must be non-null, as its size is read at once; the matrix stays unset until
     * bounds arrive.
     */
    public RoundImageDrawable(Bitmap bitmap,int roundStyle,int radius) {
        Log.d("RoundImageDrawable","RoundImageDrawable");

        this.bitmap = bitmap;
        bitmapWidth = bitmap.getWidth();
        bitmapHeight = bitmap.getHeight();
        bitmapRect.set(0, 0, bitmapWidth, bitmapHeight);
        Log.d("RoundImageDrawable","RoundImageDrawable mBitmapWidth="+bitmapWidth+",mBitmapHeight="+bitmapHeight);
        paint = new Paint();
        paint.setStyle(Paint.Style.FILL);
        paint.setAntiAlias(true);
        this.roundStyle = roundStyle;
        this.radius = radius;

    }

    public RoundImageDrawable setScaleType(ImageView.ScaleType scaleType) {
        // Null is treated as FIT_CENTER; an unchanged type returns without recomputing the matrix.
        if (scaleType == null) {
            scaleType = ImageView.ScaleType.FIT_CENTER;
        }

        if (this.scaleType != scaleType) {
            this.scaleType = scaleType;
            updateShaderMatrix();
        }

        return this;
    }

    /**
     * Fills scaledRect with the area the image should cover and shaderMatrix with the mapping from
     * bitmap pixels onto it, per scale type.
     */
    private void updateShaderMatrix() {
        //Set scale and translation
        Log.d("RoundImageDrawable","updateShaderMatrix mScaleType="+scaleType);
        float scale;
        float dx;
        float dy;

        switch (scaleType) {
            // No scaling; the offset is rounded to whole pixels, e.g. a 60x40 bitmap in 100x100
            // bounds gets (20.5, 30.5) truncated to (20, 30). The filled area is the whole bounds,
            // so CLAMP tiling repeats the bitmap's edge pixels into the gap.
            case CENTER:
                // Center bitmap in view, no scaling.
                scaledRect.set(boundsRect);
                scaledRect.inset(borderWidth / 2, borderWidth / 2);
                shaderMatrix.reset();
                shaderMatrix.setTranslate((int) ((scaledRect.width() - bitmapWidth) * 0.5f + 0.5f),
                        (int) ((scaledRect.height() - bitmapHeight) * 0.5f + 0.5f));
                break;
            case CENTER_CROP:
                scaledRect.set(boundsRect);
                scaledRect.inset(borderWidth / 2, borderWidth / 2);
                shaderMatrix.reset();

                dx = 0;
                dy = 0;

                // Scales so the bitmap covers the box on both axes and centers the overflow, e.g.
                // 400x200 into 100x100: 40000 > 20000, so scale = 100 / 200 = 0.5, giving 200x100
                // and dx = (100 - 200) * 0.5 = -50, cropping 50 px from each side.
                if (bitmapWidth * scaledRect.height() > scaledRect.width() * bitmapHeight) {
                    scale = scaledRect.height() / (float) bitmapHeight;
                    dx = (scaledRect.width() - bitmapWidth * scale) * 0.5f;
                } else {
                    scale = scaledRect.width() / (float) bitmapWidth;
                    dy = (scaledRect.height() - bitmapHeight * scale) * 0.5f;
                }

                shaderMatrix.setScale(scale, scale);
                shaderMatrix.postTranslate((int) (dx + 0.5f), (int) (dy + 0.5f));
                break;
            case CENTER_INSIDE:
                shaderMatrix.reset();

                // Shrinks only when the bitmap is larger than the bounds, e.g. 300x150 into
                // 100x100 gives scale min(0.333, 0.667), a 100x50 image, and dy = (100 - 50) * 0.5
                // + 0.5 = 25.5, truncated to 25.
                if (bitmapWidth <= boundsRect.width() && bitmapHeight <= boundsRect.height()) {
                    scale = 1.0f;
                } else {
                    scale = Math.min(boundsRect.width() / (float) bitmapWidth,
                            boundsRect.height() / (float) bitmapHeight);
                }

                dx = (int) ((boundsRect.width() - bitmapWidth * scale) * 0.5f + 0.5f);
                dy = (int) ((boundsRect.height() - bitmapHeight * scale) * 0.5f + 0.5f);

                shaderMatrix.setScale(scale, scale);
                shaderMatrix.postTranslate(dx, dy);
                // The filled area is the placed bitmap, not the bounds, so rounded corners follow
                // the visible image.
                scaledRect.set(bitmapRect);
                shaderMatrix.mapRect(scaledRect);
                scaledRect.inset(borderWidth / 2, borderWidth / 2);
                // Replaces the scale and translate above with a direct mapping onto the inset
                // area, so the shader fits it exactly.
                shaderMatrix.setRectToRect(bitmapRect, scaledRect, Matrix.ScaleToFit.FILL);
                break;
            case FIT_CENTER:
                // Places the bitmap by aspect-preserving fit with the given alignment, takes the
                // placed area as the fill area, then remaps the bitmap onto it after the inset.
                scaledRect.set(bitmapRect);
                shaderMatrix.setRectToRect(bitmapRect, boundsRect, Matrix.ScaleToFit.CENTER);
                shaderMatrix.mapRect(scaledRect);
                scaledRect.inset(borderWidth / 2, borderWidth / 2);
                shaderMatrix.setRectToRect(bitmapRect, scaledRect, Matrix.ScaleToFit.FILL);
                break;
            case FIT_END:
                scaledRect.set(bitmapRect);
                shaderMatrix.setRectToRect(bitmapRect, boundsRect, Matrix.ScaleToFit.END);
                shaderMatrix.mapRect(scaledRect);
                scaledRect.inset(borderWidth / 2, borderWidth / 2);
                shaderMatrix.setRectToRect(bitmapRect, scaledRect, Matrix.ScaleToFit.FILL);
                break;
            case FIT_START:
                scaledRect.set(bitmapRect);
                shaderMatrix.setRectToRect(bitmapRect, boundsRect, Matrix.ScaleToFit.START);
                shaderMatrix.mapRect(scaledRect);
                scaledRect.inset(borderWidth / 2, borderWidth / 2);
                shaderMatrix.setRectToRect(bitmapRect, scaledRect, Matrix.ScaleToFit.FILL);
                break;
            case FIT_XY:
                // Stretches the bitmap over the bounds without keeping its aspect ratio.
                scaledRect.set(boundsRect);
                scaledRect.inset(borderWidth / 2, borderWidth / 2);
                shaderMatrix.reset();
                shaderMatrix.setRectToRect(bitmapRect, scaledRect, Matrix.ScaleToFit.FILL);
                break;
            // Other types leave scaledRect and the matrix as the last call left them; on first use
            // that is an empty rect, so nothing gets drawn.
            default:
                break;
        }

        drawableRect.set(scaledRect);
        // the shader takes the new matrix at the next draw
        shaderDirty = true;
        Log.d("RoundImageDrawable","updateShaderMatrix mDrawableRect:"+drawableRect.toString());
    }

    @Override
    protected void onBoundsChange(Rect bounds) {
        super.onBoundsChange(bounds);
        Log.d("RoundImageDrawable","onBoundsChange bounds:"+bounds.toString());
        // The first bounds change is what gives the matrix a real size to work with.
        boundsRect.set(bounds);

        updateShaderMatrix();
    }

    /**
     * The shader is built on the first draw, and again after the matrix changes.
     */
    @Override
    public void draw(Canvas canvas) {
        Log.d("RoundImageDrawable","draw");
        // setAlpha and setColorFilter only change the paint, so they reuse the existing shader
        // without rebuilding it.
        if (shaderDirty) {
            Log.d("RoundImageDrawable","draw RebuildShader");
            //Rebuild Shader
            BitmapShader shader = new BitmapShader(bitmap, tileModeX, tileModeY);

            if (tileModeX == Shader.TileMode.CLAMP && tileModeY == Shader.TileMode.CLAMP) {
                shader.setLocalMatrix(shaderMatrix);
            }

            paint.setShader(shader);
            shaderDirty = false;
        }

        //Render Rounded Image
        drawCorner(canvas);
    }

    @Override
    public int getIntrinsicWidth() {
        return bitmapWidth;
    }

    @Override
    public int getIntrinsicHeight() {
        return bitmapHeight;
    }

    @Override
    public void setAlpha(int alpha) {
        paint.setAlpha(alpha);
        invalidateSelf();
    }

    @Override
    public void setColorFilter(ColorFilter cf) {
        paint.setColorFilter(cf);
        invalidateSelf();
    }

    @Override
    public int getOpacity() {
        // Pixels outside the rounded shape are left transparent, so the result can't be reported
        // as opaque.
        return PixelFormat.TRANSLUCENT;
    }

    private void drawCorner(Canvas canvas) {
        Log.d("RoundImageDrawable","drawCorner mRoundStyle="+roundStyle);
        // Picks which corners get radius; the rest stay square.
        switch (roundStyle){
            case 0: // all corners
                drawRoundRect(canvas);
                break;
            case 1: // both top corners
                drawTopCorners(canvas);
                break;
            case 2: // top-left corner
                drawTopLeftCorner(canvas);
                break;
            case 3: // both bottom corners
                drawBottomCorners(canvas);
                break;
            case 4: // top-right corner
                drawTopRightCorner(canvas);
                break;
            default:
                break;
        }
    }

    private void drawTopCorners(Canvas canvas) {
        // Indices 0 to 3 are the x and y radii of the top-left and top-right corners.
        for(int i=0;i<radii.length;i++){
            if(i<4){
                radii[i] = radius;
            } else {
                radii[i] = 0;
            }
        }
        roundPath.reset();
        roundPath.addRoundRect(drawableRect, radii, Path.Direction.CW);
        canvas.drawPath(roundPath, paint);
    }

    private void drawTopLeftCorner(Canvas canvas) {
        for (int i=0; i<radii.length; i++) {
            // Only the top-left x and y radii.
            if (i < 2) { // top-Left
                radii[i] = radius;
            } else {
                radii[i] = 0;
            }
        }
        roundPath.reset();
        roundPath.addRoundRect(drawableRect, radii, Path.Direction.CW);
        canvas.drawPath(roundPath, paint);
    }

    private void drawTopRightCorner(Canvas canvas) {
        for (int i=0; i<radii.length; i++) {
            // Only indices 2 and 3, the top-right corner's radii.
            if (i > 1 && i < 4) { // top-right
                radii[i] = radius;
            }else {
                radii[i] = 0;
            }
        }
        roundPath.reset();
        roundPath.addRoundRect(drawableRect, radii, Path.Direction.CW);
        canvas.drawPath(roundPath, paint);
    }

    private void drawBottomCorners(Canvas canvas) {
        for(int i=0;i<radii.length;i++){
            // Indices 4 to 7 are the bottom-right and bottom-left radii.
            if(i<4){
                radii[i] = 0;
            } else {
                radii[i] = radius;
            }
        }
        roundPath.reset();
        roundPath.addRoundRect(drawableRect, radii, Path.Direction.CW);
        canvas.drawPath(roundPath, paint);
    }

    private void drawRoundRect(Canvas canvas) {
        // All four corners share one radius, so no path is built.
        canvas.drawRoundRect(drawableRect, radius, radius, paint);
    }

    /**
     * 将drawable封装为圆角drawable
     */
    public static Drawable wrapDrawable(final Drawable drawable, int roundStyle, int radius) {
        // A drawable that is already a RoundImageDrawable is returned as is, ignoring the given
        // style and radius.
        if (drawable == null) {
            return null;
        } else if (drawable instanceof RoundImageDrawable) {
            return drawable;
        } else {
            final Bitmap b = toBitmap(drawable);

            if (b != null) {
                return new RoundImageDrawable(b,roundStyle,radius);
            }
        }

        // Reached only when toBitmap returns null; the original drawable comes back unrounded.
        return drawable;
    }

    /**
     * Convert a drawable to an bitmap.
     */
    public static Bitmap toBitmap(Drawable drawable) {
        // A BitmapDrawable yields the bitmap it holds, with no rendering.
        if (drawable instanceof BitmapDrawable) {
            return ((BitmapDrawable) drawable).getBitmap();
        }

        // Drawables without an intrinsic size report -1, so a 2-pixel floor keeps createBitmap
        // valid, e.g. -1 by -1 becomes a 2x2 bitmap.
        final int width = Math.max(drawable.getIntrinsicWidth(), 2);
        final int height = Math.max(drawable.getIntrinsicHeight(), 2);
        Bitmap result = null;

        try {
            result = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            final Canvas canvas = new Canvas(result);
            // This resets the bounds of the passed drawable itself.
            drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
            drawable.draw(canvas);
        } catch (Exception e) {
            e.printStackTrace();
            Log.w("RoundImageDrawable", "Failed to create bitmap from drawable!");
            result = null;
        }

        return result;
    }

}
