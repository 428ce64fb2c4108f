/*
 * Glide bitmap target that sets the ImageView's scale type for each load stage. Loaded bitmaps are
 * shown center-cropped. Placeholder, error and cleared drawables are shown with CENTER_INSIDE, so
 * they are never cropped. The debugTag argument is accepted but not used.
 */
package tv.fun.instructions.widget;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.widget.ImageView;

import com.bumptech.glide.request.target.BitmapImageViewTarget;

public class TvTarget extends BitmapImageViewTarget {

    public TvTarget(ImageView view) {
        this(view, null);
    }

    public TvTarget(ImageView view, String debugTag) {
        super(view);
    }

    @Override
    protected void setResource(Bitmap bitmap) {
        // Stops any animation on the view, and sets the scale type before the bitmap is handed to
        // the view.
        view.clearAnimation();
        view.setScaleType(ImageView.ScaleType.CENTER_CROP);
        super.setResource(bitmap);
    }

    @Override
    public void onLoadFailed(Exception exception, Drawable drawable) {
        view.clearAnimation();
        view.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        Log.d("--TvTarget--", "onLoadFailed");
        super.onLoadFailed(exception, drawable);
    }

    @Override
    public void onLoadStarted(Drawable drawable) {
        view.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        Log.d("--TvTarget--", "onLoadStarted");
        super.onLoadStarted(drawable);
    }

    @Override
    public void onLoadCleared(Drawable drawable) {
        view.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        super.onLoadCleared(drawable);
    }
}
