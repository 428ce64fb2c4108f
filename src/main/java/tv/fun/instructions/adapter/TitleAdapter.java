/*
 * Feeds gallery item titles to an ItemSource consumer, translating each raw title through
 * Constants.titles and supplying no subtitles.
 */
package tv.fun.instructions.adapter;

import android.text.TextUtils;
import android.util.Log;

import java.util.List;

import tv.fun.instructions.model.GalleryItem;
import tv.fun.instructions.utils.Constants;
import tv.fun.instructions.widget.ItemSource;

public class TitleAdapter extends ItemSource {
    private List<GalleryItem> items;

    public TitleAdapter(List<GalleryItem> data) {
        this.items = data;
    }

    @Override
    public int getCount() {
        return items == null ? 0: items.size();
    }

    @Override
    public String getTitle(int index) {
        GalleryItem item = items.get(index);
        String title  = Constants.titles.get(item.getTitle());
        Log.d("UPDATE", "title = " + title);
        // A missing or empty translation falls back to the raw title, so an unlisted key is shown
        // as it is.
        return TextUtils.isEmpty(title) ? item.getTitle() : title;
    }

    @Override
    public String getSubtitle(int index) {
        return null;
    }
}
