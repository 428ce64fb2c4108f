/*
 * Supplies a ViewPager with one cover page per gallery item, showing the item's first path as the
 * image and its path count in a corner mark. Pages are inflated on demand, tagged with that first
 * path, and reused when a child with the same tag already exists; destroyItem cancels the image
 * load and removes the page. setPrimaryItem records the pager and the current page so that
 * setChildrenSelected can mark every other page as selected or not.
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
import tv.fun.instructions.model.GalleryItem;
import tv.fun.instructions.widget.FunCornerMark;

public class GalleryPagerAdapter extends PagerAdapter {
    private View primaryView;
    private ViewGroup parent;
    private Context context;
    private List<GalleryItem> items;

    public GalleryPagerAdapter(Context context, List<GalleryItem> data) {
        this.context = context;
        this.items = data;
    }

    @Override
    public int getCount() {
        return items == null ? 0 : items.size();
    }

    @Override
    public Object instantiateItem(ViewGroup viewGroup, int i) {

        GalleryItem item = items.get(i);
        // The first path is both the image URL and the view tag, so each item needs a non-empty
        // path list.
        String url = item.getPaths().get(0);
        Log.d("pager", "path = " + url);
        View itemView = viewGroup.findViewWithTag(url);
        if (itemView == null) {
            LayoutInflater inflater = LayoutInflater.from(context);
            itemView = inflater.inflate(AppResources.LayoutRes.gallery_view, viewGroup, false);
            itemView.setTag(url);
            viewGroup.addView(itemView);
        }
        ImageView imageView = (ImageView) itemView.findViewById(AppResources.IdRes.gallery_view);
        FunCornerMark corner = (FunCornerMark) itemView.findViewById(AppResources.IdRes.corner_mark);
        List<String> paths = item.getPaths();
        if (paths != null) {
            // For example, an item with three paths shows "3" in the corner mark.
            corner.setText(Integer.toString(paths.size()));
        }
        ImageLoader.getInstance().load(imageView, url);

        return itemView;
    }

    @Override
    public void destroyItem(ViewGroup viewGroup, int i, Object object) {
        View itemView = (View) object;
        View imageView = itemView.findViewById(AppResources.IdRes.gallery_view);
        Glide.clear(imageView);

        viewGroup.removeView(itemView);
    }

    /**
     * setPrimaryItem will be called after instantiateItem.
     */
    @Override
    public void setPrimaryItem(ViewGroup container, int position, Object object) {
        this.parent = container;
        // The cast requires the page layout's root to be a ViewGroup.
        this.primaryView = (ViewGroup) object;
    }


    /**
     * Setup each children item's selected status, except the primary item.
     * @param selected the selected state to apply
     */
    public void setChildrenSelected(boolean selected) {
        // parent is set only by setPrimaryItem, so this must not be called before the pager has
        // chosen a primary item.
        int childCount = parent.getChildCount();
        for (int i = 0; i < childCount; i ++) {
            View child = parent.getChildAt(i);
            if (child == primaryView) {
                continue;
            }
            parent.getChildAt(i).setSelected(selected);
        }
    }

    public View getPrimaryView() {
        return primaryView;
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }
}
