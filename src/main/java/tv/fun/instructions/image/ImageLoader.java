/*
 * Process-wide loader that sends every image request through Glide as a bitmap, with a
 * placeholder, no animation and low priority, and delivers it into a TvTarget wrapping the view.
 */
package tv.fun.instructions.image;

import android.content.Context;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.Priority;

import tv.fun.instructions.AppResources;
import tv.fun.instructions.widget.TvTarget;

/**
 * Use Glide to load images
 */
public class ImageLoader {

    private ImageLoader() {

    }

    public static ImageLoader getInstance() {
        return InstanceHolder.instance;
    }

    public void load(ImageView imageView, String url) {
        // The application context keeps the request from being tied to the lifecycle of the view's
        // activity.
        Context context = imageView.getContext().getApplicationContext();
        Glide.with(context)
                .load(url)
                .asBitmap()
                .placeholder(AppResources.DrawableRes.holder)
                .dontAnimate()
                .priority(Priority.LOW)
                .into(new TvTarget(imageView));
    }

    private static class InstanceHolder {
        /**
         * Created when InstanceHolder is first used, which happens on the first getInstance call.
         */
        private static ImageLoader instance = new ImageLoader();
    }
}
