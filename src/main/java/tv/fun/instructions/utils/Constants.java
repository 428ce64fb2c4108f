package tv.fun.instructions.utils;

import java.util.HashMap;
import java.util.Map;

public class Constants {

    /**
     * CoverActivity puts a category's paths under this key and DetailActivity reads them back as
     * its urls, so both names hold the same key.
     */
    public static final String EXTRA_DETAIL_PATHS = "Paths";
    public static final String EXTRA_URLS = EXTRA_DETAIL_PATHS;
    public static final String EXTRA_INDEX = "Index";

    /**
     * Tab title for a category folder name; a folder not listed shows its own name.
     */
    public static final Map<String, String> titles = new HashMap<String, String>();

    static {
        titles.put("picture", "Photos");
        titles.put("video", "Videos");
        titles.put("mirror", "Screen mirroring");
    }
}
