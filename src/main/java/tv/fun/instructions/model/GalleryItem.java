/*
 * Holds one gallery entry: a raw title key that TitleAdapter translates, and a list of image paths
 * whose first entry GalleryPagerAdapter shows as the cover.
 */
package tv.fun.instructions.model;

import java.util.List;

public class GalleryItem {
    private String title;
    private List<String> paths;

    public GalleryItem() {

    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public List<String> getPaths() {
        return paths;
    }

    public void setPaths(List<String> paths) {
        this.paths = paths;
    }
}
