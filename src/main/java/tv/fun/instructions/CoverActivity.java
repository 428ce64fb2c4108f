/*
 * Gallery screen that groups images by folder. It needs a non-empty PATH extra and takes an
 * optional Index extra. loadCategories builds one GalleryItem per non-empty subfolder of either a
 * filesystem directory or an asset folder, with image paths ordered by their leading number.
 * setupPager then binds the list to a tab indicator and a cover-flow ViewPager and keeps the two
 * in sync. Clicking the pager opens DetailActivity with the current category's paths. Up and down
 * keys are consumed, and a static field exposes the newest instance.
 */
package tv.fun.instructions;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ProgressBar;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import me.crosswall.lib.coverflow.CoverFlow;
import me.crosswall.lib.coverflow.core.PagerContainer;

import tv.fun.instructions.adapter.FixedSpeedScroller;
import tv.fun.instructions.adapter.GalleryPagerAdapter;
import tv.fun.instructions.adapter.TitleAdapter;
import tv.fun.instructions.model.GalleryItem;
import tv.fun.instructions.utils.AssetUtils;
import tv.fun.instructions.utils.Constants;
import tv.fun.instructions.widget.TabSelectListener;
import tv.fun.instructions.widget.TvTabIndicator;

public class CoverActivity extends BaseActivity {
    
    /**
     * Set to the newest instance in each onCreate. Nothing in this class clears it.
     */
    private static CoverActivity instance;
    PagerContainer pagerContainer;
    TvTabIndicator indicator;
    TitleAdapter tabAdapter;
    private ViewPager viewPager = null;
    List<GalleryItem> categories;
    /**
     * Index of the first page shown, from the Index extra. Applied after layout in setupPager.
     */
    private int initialIndex = 0; 
    private ProgressBar progressBar;
    private String path = null;
    
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        instance = this;
        
        Intent intent = getIntent();
        if (intent != null) {
            path = intent.getStringExtra("PATH");
            initialIndex = intent.getIntExtra("Index", 0);
        }

        // PATH must be non-empty. Otherwise onCreate throws before any layout is set.
        if (path == null || path.length() <=0 ){
            throw new IllegalArgumentException("path is null");
        }

        Log.i("TVInstruction", "path:" + path + ", index:" + initialIndex);

        setContentView(AppResources.LayoutRes.activity_cover);
        initViews();
        // Must run before setupPager, which hands categories to both adapters. The progress bar is
        // hidden once both have finished on the main thread.
        loadCategories(path);
        setupPager();
        progressBar.setVisibility(View.GONE);
    }
    
  private void initViews() {
    indicator = (TvTabIndicator) findViewById(AppResources.IdRes.indicator);

    Log.i("TVInstruction", "mIndicator = " + indicator);
    pagerContainer = (PagerContainer) findViewById(AppResources.IdRes.pager_container);
    viewPager = (ViewPager) findViewById(AppResources.IdRes.viewpager);
    progressBar = (ProgressBar) findViewById(AppResources.IdRes.pager_progress);
  }
    private void loadCategories(String path) {
        categories = new ArrayList<GalleryItem>();
        // On any early return, categories stays an empty list rather than null, so setupPager and
        // the click handler can still use it.
        if (path == null || path.length() <= 0 ) return;
        // A leading slash means a filesystem directory. Anything else is treated as a folder under
        // the app's assets.
        if (path.startsWith("/")) {
            File fileDir = new File(path);
            // listFiles returns null when the path is not a readable directory, which leaves no
            // categories. Its order is not sorted, and categories keep that order.
            File [] files1 = fileDir.listFiles();
            if (files1 == null) {
                return;
            }
            for (File category: files1) {
                Log.d("TVInstruction", "category = " + category);
                // Plain files at this level give null from listFiles and are skipped, so only
                // subdirectories become categories.
                File[] items = category.listFiles();
                if (items == null){
                    continue;
                }
                GalleryItem item = new GalleryItem();
                List<String> pathList = new ArrayList<String>();
                for (File file:items) {
                    pathList.add(file.getAbsolutePath());
                }
                // File names sort by the integer before their first dot, for example 3.png before
                // 10.png; names without one, such as hidden files, sort last.
                Collections.sort(pathList, new FileNameComparator());
                item.setTitle(category.getName());
                item.setPaths(pathList);
                // An empty subfolder produces no category.
                if (pathList != null && pathList.size() > 0){
                    categories.add(item);
                }
            }
        } else {
            String[] categoryNames = AssetUtils.listAssets(this, path);
            if (categoryNames == null || categoryNames.length <= 0) return;
            for (String c: categoryNames) {
                Log.d("TVInstruction", "category = " + c);
               String realPath = path + "/" + c;
               String[] fileNames = AssetUtils.listAssets(this, realPath);
               // A null or empty listing skips the entry.
               if (fileNames == null || fileNames.length <= 0) {
                   continue;
               }
               GalleryItem item = new GalleryItem();
               List<String> pathList = new ArrayList<String>();
               for (String name: fileNames) {
                   pathList.add("file:///android_asset/" + realPath + "/" + name);
               }
               Collections.sort(pathList, new FileNameComparator());
               item.setTitle(c);
               item.setPaths(pathList);
               if (pathList != null && pathList.size() > 0) {
                   categories.add(item);
               }
            }
        }
    }
    
    private void setupPager(){
        // Both adapters get the same list, so tab i and page i refer to the same category.
        tabAdapter = new TitleAdapter(categories);
        indicator.setAdapter(tabAdapter);
        Log.d("TVInstruction", "mItems size : " + categories.size());

        final GalleryPagerAdapter galleryAdapter = new GalleryPagerAdapter(
                this, categories);
        viewPager.setAdapter(galleryAdapter);
        viewPager.setClipChildren(false);
        // Pager focus toggles the selected state of the current page view.
        viewPager.setOnFocusChangeListener(new View.OnFocusChangeListener() {

            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                View primary = galleryAdapter.getPrimaryView();
                if (primary != null) {
                    primary.setSelected(hasFocus);
                }
            }
        });
        
        FixedSpeedScroller fixedSpeedScroller = new FixedSpeedScroller(this);
        fixedSpeedScroller.setDuration(1000);
        fixedSpeedScroller.replaceScroller(viewPager);
        
        
        new CoverFlow.Builder().with(viewPager).scale(0.1f).pagerMargin(200.0f).spaceSize(0.0f).build();
        
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageScrollStateChanged(int state) {

            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // Tabs and pages stay in sync both ways: a page change moves the tab here, and a
                // tab selection sets the page below.
                indicator.setCurrentItem(position);
                if (viewPager.hasFocus()) {
                    // Only while the pager has focus, all pages are deselected and then the new
                    // primary page is selected.
                    galleryAdapter.setChildrenSelected(false);
                    galleryAdapter.getPrimaryView().setSelected(true);
                }
            }

        });
        indicator.setOnItemSelectedListener(new TabSelectListener() {
            @Override
            public void onItemSelected(View itemView, int oldPosition,
                    int position) {
               viewPager.setCurrentItem(position);
            }
        });
        viewPager.setOnClickListener(detailClickListener);
        
        // Posted so it runs after the views are laid out. ViewPager clamps an Index past the last
        // page to the last page.
        indicator.post(new Runnable() {

            @Override
            public void run() {
                indicator.armTabFocus();
                viewPager.setCurrentItem(initialIndex);
                viewPager.requestFocus();
            }
        });
       
    }
    // remote key: up/down are consumed
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Reached only for keys that BaseActivity.dispatchKeyEvent let through and that no focused
        // view handled.
        if( keyCode == KeyEvent.KEYCODE_DPAD_UP
                || keyCode == KeyEvent.KEYCODE_DPAD_DOWN ) {
            Log.v("TVInstruction", "consume onKeyDown code " + keyCode);
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {

        // Logs every key-up, although only up and down are consumed.
        Log.v("TVInstruction", "consume onKeyUp code " + keyCode);
        if( keyCode == KeyEvent.KEYCODE_DPAD_UP
                || keyCode == KeyEvent.KEYCODE_DPAD_DOWN  ) {
             return true;
        }
        return super.onKeyUp(keyCode, event);
    }
    
    View.OnClickListener detailClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Covers an empty category list, where getCurrentItem is 0 and 0 >= 0 returns.
            int index = viewPager.getCurrentItem();
            if (index >= categories.size()) {
                return;
            }
            GalleryItem galleryItem = categories.get(index);
            Intent intent = new Intent(CoverActivity.this, DetailActivity.class);
            // The cast needs getPaths to return an ArrayList. loadCategories always passes
            // ArrayList instances to setPaths.
            intent.putStringArrayListExtra(Constants.EXTRA_DETAIL_PATHS, (ArrayList<String>)galleryItem.getPaths());
            startActivity(intent);
        }
    };
    
    // orders paths by the number before the first dot of the file name
    private class FileNameComparator implements Comparator {

        /**
         * loadCategories passes only path Strings here.
         */
        @Override
        public int compare(Object first, Object second) {
            return compareNames((String)first, (String)second);
        }

        /**
         * Ties, such as 1.png and 1.jpg or two names without a number, return 0, and
         * Collections.sort keeps their listing order because it is stable.
         */
        public int compareNames(String path, String path2) {
            File file1 = new File(path);
            File file2 = new File(path2);
            String sfile1 = file1.getName();
            String sfile2 = file2.getName();
            // Splits on a literal dot. A name with no dot is its own first part, so "12" gives 12.
            String[] afile1Split = sfile1.split("\\.");
            String[] afile2Split = sfile2.split("\\.");
            // Compares numbers, not text: "10.png" gives 10 and "9.jpg" gives 9, so 9 comes first.
            // A name without a number, such as ".hidden", counts as the largest.
            Integer ifile1Split = afile1Split[0].matches("\\d+") ? Integer.valueOf(afile1Split[0]) : Integer.MAX_VALUE;
            // A digit run beyond int range, such as 99999999999, makes Integer.valueOf throw
            // NumberFormatException.
            Integer ifile2Split = afile2Split[0].matches("\\d+") ? Integer.valueOf(afile2Split[0]) : Integer.MAX_VALUE;
            
            // The < and > operators unbox both Integers, so the numeric values are compared. Two
            // MAX_VALUE names count as equal.
            if (ifile1Split > ifile2Split) {
                return 1;
            } else if (ifile1Split < ifile2Split) {
                return -1;
            } else {
                return 0;
            }
        }
        
    }
    /**
     * Returns the last created instance, or null before any onCreate.
     */
    public static CoverActivity getInstance() {
        return instance;
    }
}
