/*
 * Supplies a ViewPager with one full-page image view per URL in the list. Each page is inflated
 * from the detail layout, tagged with its URL and added to the pager, and its image is requested
 * through ImageLoader; destroyItem cancels that request and removes the view. The view itself
 * serves as the page key, which is why isViewFromObject compares by identity.
 */
package tv.fun.instructions.adapter;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.bumptech.glide.Glide;

import java.util.List;

import tv.fun.instructions.AppResources;
import tv.fun.instructions.image.ImageLoader;

public class DetailPagerAdapter extends PagerAdapter {
    Context context;
    List<String> urls;

    public DetailPagerAdapter(Context context, List<String> data) {
        this.context = context;
        this.urls = data;
    }

    @Override
    public int getCount() {
        // A null list gives zero pages, so instantiateItem is not reached for it.
        return urls == null ? 0: urls.size();
    }

    @Override
    public Object instantiateItem(ViewGroup viewGroup, int i) {
        String url = urls.get(i);
        Log.d("pager detail adapter", "index = " + i + " url : " + url);
        // Reuses a child already tagged with this URL, so two positions with the same URL resolve
        // to one view.
        View itemView = viewGroup.findViewWithTag(url);
        if (itemView == null) {
            LayoutInflater inflater = LayoutInflater.from(context);
            itemView = inflater.inflate(AppResources.LayoutRes.detail_view, viewGroup, false);
            viewGroup.addView(itemView);
            itemView.setTag(url);
        }
        ImageView imageView = (ImageView) itemView.findViewById(AppResources.IdRes.detail_image);
        ImageLoader.getInstance().load(imageView, url);
        return itemView;
    }

    @Override
    public void destroyItem(ViewGroup viewGroup, int i, Object object) {
        View itemView = (View) object;
        View imageView = itemView.findViewById(AppResources.IdRes.detail_image);
        // Cancels any pending load into the image before the view leaves the pager.
        Glide.clear(imageView);
        viewGroup.removeView(itemView);
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }
}
