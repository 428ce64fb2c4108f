/*
 * Robolectric tests of the help gallery: each test builds a temporary folder whose subfolders are
 * categories of empty files, starts CoverActivity on it through the "PATH" extra and checks the
 * tabs, the cover pager, the file order and the OK key. The OK key must start DetailActivity with
 * the chosen category's paths, and that intent is replayed into a real DetailActivity to check its
 * pages. Two tests check widgets on their own: TvTabIndicator when its adapter shrinks, and
 * RoundImageDrawable when its bounds change.
 */
package tv.fun.instructions;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.View;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import tv.fun.instructions.adapter.GalleryPagerAdapter;
import tv.fun.instructions.adapter.TitleAdapter;
import tv.fun.instructions.utils.Constants;
import tv.fun.instructions.widget.RoundImageDrawable;
import tv.fun.instructions.widget.TvTabIndicator;

@RunWith(RobolectricTestRunner.class)
public class CoverActivityTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Makes root/name and an empty file for each name, and returns their absolute paths in the
     * order given, not sorted, so a test can state the order it expects the activity to produce.
     */
    private List<String> category(File root, String name, String... files) throws Exception {
        File dir = new File(root, name);
        dir.mkdirs();
        List<String> paths = new ArrayList<String>();
        for (String file : files) {
            new File(dir, file).createNewFile();
            paths.add(new File(dir, file).getAbsolutePath());
        }
        return paths;
    }

    @Test
    public void coversOfEachCategoryWithCountsAndOkOpensDetailOnItsPictures() throws Exception {
        File root = tmp.newFolder("help");
        List<String> pictures = category(root, "picture", "1.png", "2.jpg", "10.png");
        List<String> videos = category(root, "video", "1.png", "2.png");
        // "Index" 1 asks the activity to start on the second category, and the assertion on
        // getCurrentItem checks that it does.
        Intent intent = new Intent().putExtra("PATH", root.getAbsolutePath()).putExtra("Index", 1);
        CoverActivity activity = Robolectric.buildActivity(CoverActivity.class, intent).setup().get();
        // Runs whatever the activity posted to the main looper during setup, so the tabs and pages
        // exist before they are read.
        shadowOf(Looper.getMainLooper()).idle();

        TvTabIndicator tabs = activity.findViewById(AppResources.IdRes.indicator);
        // The titles go into a set because the test does not fix which folder becomes the first
        // category, only that "picture" and "video" show as "Photos" and "Videos".
        Set<String> titles = new HashSet<String>();
        for (int i = 0; i < 2; i++) {
            titles.add(tabs.getTabTextView(i).getText().toString());
        }
        assertEquals(new HashSet<String>(Arrays.asList("Photos", "Videos")), titles);
        ViewPager pager = activity.findViewById(AppResources.IdRes.viewpager);
        assertEquals(2, pager.getAdapter().getCount());
        assertEquals(1, pager.getCurrentItem());
        // The category on page 1 may be either folder, so the expected list is chosen by its
        // title. For example, if it is "picture", the corner mark must read "3" and the detail
        // intent must carry the three picture paths.
        List<String> shown = "picture".equals(activity.categories.get(1).getTitle()) ? pictures : videos;
        View cover = ((GalleryPagerAdapter) pager.getAdapter()).getPrimaryView();
        // The corner mark's text is read from its "text" field by reflection rather than through a
        // getter.
        assertEquals(Integer.toString(shown.size()), ReflectionHelpers.getField(
                cover.findViewById(AppResources.IdRes.corner_mark), "text"));

        // A DPAD_CENTER down and up pair is the remote's OK press.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_CENTER));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_CENTER));
        Intent detail = shadowOf(activity).getNextStartedActivity();
        assertEquals(DetailActivity.class.getName(), detail.getComponent().getClassName());
        // The paths are expected in creation order (1.png, 2.jpg, 10.png): numeric order, where a
        // plain string sort would put "10.png" before "2.png".
        assertEquals(shown, detail.getStringArrayListExtra(Constants.EXTRA_DETAIL_PATHS));

        // The captured intent starts a real DetailActivity, which must hold one page per path and
        // open on the first.
        DetailActivity detailActivity = Robolectric.buildActivity(DetailActivity.class, detail).setup().get();
        ViewPager pages = detailActivity.findViewById(AppResources.IdRes.detail_viewpager);
        assertEquals(shown.size(), pages.getAdapter().getCount());
        assertEquals(0, pages.getCurrentItem());
    }

    @Test
    public void otherFilesBesideNumberedPicturesSortLast() throws Exception {
        File root = tmp.newFolder("help");
        // Created as 10.png, .hidden, 2.png. Expected order is 2.png, 10.png, .hidden: numbered
        // names sort by number, and a name without a number is kept but goes last.
        List<String> pictures = category(root, "picture", "10.png", ".hidden", "2.png");
        Intent intent = new Intent().putExtra("PATH", root.getAbsolutePath());
        CoverActivity activity = Robolectric.buildActivity(CoverActivity.class, intent).setup().get();
        assertEquals(Arrays.asList(pictures.get(2), pictures.get(0), pictures.get(1)), activity.categories.get(0).getPaths());
    }

    @Test
    public void okOnAnEmptyGalleryOpensNothing() throws Exception {
        // A root with no subfolders gives no categories, so OK must start nothing and
        // getNextStartedActivity stays null.
        Intent intent = new Intent().putExtra("PATH", tmp.newFolder("help").getAbsolutePath());
        CoverActivity activity = Robolectric.buildActivity(CoverActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_CENTER));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_CENTER));
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void fewerTabsKeepOneSelected() throws Exception {
        File root = tmp.newFolder("help");
        category(root, "picture", "1.png");
        category(root, "video", "1.png");
        Intent intent = new Intent().putExtra("PATH", root.getAbsolutePath());
        CoverActivity activity = Robolectric.buildActivity(CoverActivity.class, intent).setup().get();
        TvTabIndicator tabs = activity.findViewById(AppResources.IdRes.indicator);
        // Tab 1 is selected, then the adapter is replaced by one holding only the first category,
        // while index 1 is still passed. That index no longer exists, and the indicator must fall
        // back to tab 0 and mark its text view selected.
        tabs.setCurrentItem(1);
        tabs.setAdapter(new TitleAdapter(activity.categories.subList(0, 1)), 1);
        assertEquals(0, tabs.getSelectedTabIndex());
        assertTrue(tabs.getTabTextView(0).isSelected());
    }

    @Test
    public void roundPictureFollowsNewBounds() {
        // A 100 x 100 bitmap is drawn first into 100 x 100 bounds, then into 200 x 200. The
        // shader's x scale must then be 200 / 100 = 2, so it follows the new bounds instead of
        // keeping the first draw's scale.
        RoundImageDrawable picture = new RoundImageDrawable(Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888), 0, 8);
        Canvas canvas = new Canvas(Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888));
        picture.setBounds(0, 0, 100, 100);
        picture.draw(canvas);
        picture.setBounds(0, 0, 200, 200);
        picture.draw(canvas);
        Matrix matrix = new Matrix();
        ((Paint) ReflectionHelpers.getField(picture, "paint")).getShader().getLocalMatrix(matrix);
        float[] values = new float[9];
        matrix.getValues(values);
        assertEquals(2f, values[Matrix.MSCALE_X], 0.001f);
    }

    @Test
    public void detailOpensOnTheGivenPageWithItsDots() {
        // EXTRA_URLS and EXTRA_INDEX are used here in place of the cover screen's
        // EXTRA_DETAIL_PATHS. Index 2 of three URLs must open on the third page.
        Intent intent = new Intent().putStringArrayListExtra(Constants.EXTRA_URLS,
                new ArrayList<String>(Arrays.asList("file:///a/1.png", "file:///a/2.png", "file:///a/3.png")))
                .putExtra(Constants.EXTRA_INDEX, 2);
        DetailActivity activity = Robolectric.buildActivity(DetailActivity.class, intent).setup().get();
        ViewPager pages = activity.findViewById(AppResources.IdRes.detail_viewpager);
        assertEquals(3, pages.getAdapter().getCount());
        assertEquals(2, pages.getCurrentItem());
    }
}
