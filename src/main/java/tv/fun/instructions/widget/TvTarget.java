package tv.fun.instructions.widget;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.widget.ImageView;

/**
 * Bitmaps are set to CENTER_CROP. Each other override sets CENTER_INSIDE. The scale type is always
 * set before delegating to super.
 */
public class TvTarget extends com.bumptech.glide.request.b.b {

    public TvTarget(ImageView view) {
        this(view, null);
    }

    /**
     * debugTag is not stored.
     */
    public TvTarget(ImageView view, String debugTag) {
        super(view);
    }

    @Override
    protected void a(Bitmap bitmap) {
        a.clearAnimation();
        a.setScaleType(ImageView.ScaleType.CENTER_CROP);
        super.a(bitmap);
    }

    @Override
    public void a(Exception exception, Drawable drawable) {
        a.clearAnimation();
        a.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        Log.d("--TvTarget--", "onLoadFailed");
        super.a(exception, drawable);
    }

    @Override
    public void a(Drawable drawable) {
        a.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        Log.d("--TvTarget--", "onLoadStarted");
        super.a(drawable);
    }

    @Override
    public void b(Drawable drawable) {
        a.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        super.b(drawable);
    }
}
