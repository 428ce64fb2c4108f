/*
 * Shows one of several fixed sets of instruction images in a pager, chosen by an integer "Index"
 * extra rather than by URLs passed in. readExtras first may swap the shared static imageUrls table
 * for another one, based on the device's channel number or a chip check. It then checks the index
 * against that table's row count and either closes the activity or turns the matching row into the
 * URL list the adapter pages through. The pager always opens on the first image, and Glide's
 * memory cache is cleared when the activity is destroyed.
 */
package tv.fun.instructions;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.KeyEvent;

import com.bumptech.glide.Glide;
import com.viewpagerindicator.CirclePageIndicator;

import java.util.Arrays;
import java.util.List;

import tv.fun.instructions.adapter.DetailPagerAdapter;
import tv.fun.instructions.adapter.FixedSpeedScroller;
import tv.fun.instructions.utils.DeviceUtils;

public class InstructionsActivity extends BaseActivity {

    CirclePageIndicator pageIndicator;

    /**
     * This list is backed by the array and has a fixed size, so add or remove calls throw
     * UnsupportedOperationException.
     */
    public static List<String> mediaTypes = Arrays.asList(new String[]{"picture", "video", "mirror"});
    /**
     * Each row is one image set, picked by index. The field is static and may be replaced in
     * readExtras, so a replacement lasts for the rest of the process and later launches see it
     * too.
     */
    public static String[][] imageUrls = {
            {"http://img.photohost.example/sdw?oid=0c58c2fe8486f6f82a38493622fa6dc0&w=0&h=0",
                    "http://img.photohost.example/sdw?oid=f3a35806cbd72c4cd22efaece35168c7&w=0&h=0",
                    "http://img.photohost.example/sdw?oid=5fd9e7f41e779e0db651d8e3d79903f1&w=0&h=0"},
            {"http://img.photohost.example/sdw?oid=b2afb87cdcc962d34b013f4ab08d3c08&w=0&h=0",
                    "http://img.photohost.example/sdw?oid=fb001b3ab0b9dded3cad74fa21bcd5fa&w=0&h=0",
                    "http://img.photohost.example/sdw?oid=da635abe5a9b11bf5729db0187a6c799&w=0&h=0",
                    "http://img.photohost.example/sdw?oid=2df5d9140e3ef956f58ed274caef996b&w=0&h=0"},
            {"http://img.photohost.example/sdw?oid=d7f9a58c39559d43a29d8b330c871b9f&w=0&h=0",
                    "http://img.photohost.example/sdw?oid=95a9967fafe77d4d9831a0009ed0c6d3&w=0&h=0",
                    "http://img.photohost.example/sdw?oid=d934323502199a290cc9f071e1c71d88&w=0&h=0"}
    };

    /**
     * Used in place of imageUrls on devices where needsChipWorkaround is true. The first two rows
     * match imageUrls, and the last row holds five images instead of three.
     */
    public static String[][] imageUrlsSecondary = {
            {"http://img.photohost.example/sdw?oid=0c58c2fe8486f6f82a38493622fa6dc0&w=0&h=0",
                    "http://img.photohost.example/sdw?oid=f3a35806cbd72c4cd22efaece35168c7&w=0&h=0",
                    "http://img.photohost.example/sdw?oid=5fd9e7f41e779e0db651d8e3d79903f1&w=0&h=0"},
            {"http://img.photohost.example/sdw?oid=b2afb87cdcc962d34b013f4ab08d3c08&w=0&h=0",
                    "http://img.photohost.example/sdw?oid=fb001b3ab0b9dded3cad74fa21bcd5fa&w=0&h=0",
                    "http://img.photohost.example/sdw?oid=da635abe5a9b11bf5729db0187a6c799&w=0&h=0",
                    "http://img.photohost.example/sdw?oid=2df5d9140e3ef956f58ed274caef996b&w=0&h=0"},
            {"http://img.photohost.example/sdw?oid=d7f9a58c39559d43a29d8b330c871b9f&w=0&h=0",
                    "http://img.photohost.example/sdw?oid=95a9967fafe77d4d9831a0009ed0c6d3&w=0&h=0",
                    "http://img.photohost.example/sdw?oid=d934323502199a290cc9f071e1c71d88&w=0&h=0",
                    "http://img.photohost.example/sdw?oid=0459ab5366cfde2effe1577b5fe04433&w=0&h=0",
                    "http://img.photohost.example/sdw?oid=f1259027c1af97194a4fc27c6ddb84e4&w=0&h=0"}
    };

    /**
     * Used in place of imageUrls when the channel number is 3165. Its rows hold 2, 3 and 3 images,
     * with different pictures in the first two rows.
     */
    public static String[][] imageUrlsSpecial = {
            {"http://img.photohost.example/sdw?oid=0c58c2fe8486f6f82a38493622fa6dc0&w=0&h=0",
                    "http://img.photohost.example/sdw?oid=930d782ffeb595d5b60d5ef7b6c0fd77&w=0&h=0"},
            {"http://img.photohost.example/sdw?oid=4aa147277d3d3efbcbcbe834a4431aea&w=0&h=0",
                    "http://img.photohost.example/sdw?oid=28c17536968c6dd14e7e83d9a5729724&w=0&h=0",
                    "http://img.photohost.example/sdw?oid=a3d77f3f27037fbd4b9717f33b9a35f9&w=0&h=0"},
            {"http://img.photohost.example/sdw?oid=d7f9a58c39559d43a29d8b330c871b9f&w=0&h=0",
                    "http://img.photohost.example/sdw?oid=95a9967fafe77d4d9831a0009ed0c6d3&w=0&h=0",
                    "http://img.photohost.example/sdw?oid=d934323502199a290cc9f071e1c71d88&w=0&h=0"}
    };

    private ViewPager viewPager;
    private DetailPagerAdapter adapter;

    private int index;

    private List<String> urls;
    private String title = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(AppResources.LayoutRes.activity_detail);

        findViews();
        readExtras();
        setUpPager();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Glide.get returns the process-wide instance, so this also evicts images cached in memory
        // by any other screen.
        Glide.get(getApplicationContext()).clearMemory();
        if(adapter != null) {
            adapter = null;
        }
    }

    private void findViews() {
        viewPager = (ViewPager) findViewById(AppResources.IdRes.detail_viewpager);
        pageIndicator = (CirclePageIndicator) findViewById(AppResources.IdRes.detail_indicator);
        FixedSpeedScroller scroll = new FixedSpeedScroller(this);
        scroll.setDuration(1000);// slow down page scrolling
        scroll.replaceScroller(viewPager);
    }

    private void setUpPager() {
        adapter = new DetailPagerAdapter(this, urls);
        viewPager.setAdapter(adapter);
        // Unlike DetailActivity, the pager always starts at the first image. Here index picks the
        // image set, not a page.
        viewPager.setCurrentItem(0);
        pageIndicator.setViewPager(viewPager, 0);
    }

    private void readExtras() {
        Intent intent = getIntent();
        if (intent != null) {
            // The extra key is the literal "Index". Without it, or without an Intent, index keeps
            // its default of 0 and the first set is shown.
            index = intent.getIntExtra("Index", 0);
        }
        Log.i("InstructionsActivity", "index:" + index);
        Log.i("InstructionsActivity", "getChannel = " + DeviceUtils.getUmengChannel(this));
        // pick the image set for the current channel / device
        if(3165 == DeviceUtils.getUmengChannel(this)) {
            imageUrls = imageUrlsSpecial;
        } else if(DeviceUtils.needsChipWorkaround(this)) {
            imageUrls = imageUrlsSecondary;
        }

        // Every table has three rows, so only 0, 1 and 2 pass this check. For example, index 3 or
        // -1 leads to finish().
        if ((index < 0) || (index >= imageUrls.length)) {
            finish();
        } else {
            // Arrays.asList wraps the row without copying it, so the list reads straight from the
            // shared static array.
            urls = Arrays.asList(imageUrls[index]);
        }
    }

    ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.OnPageChangeListener() {
        @Override
        public void onPageSelected(int position) {

        }

        @Override
        public void onPageScrolled(int arg0, float arg1, int arg2) {

        }

        @Override
        public void onPageScrollStateChanged(int arg0) {

        }
    };

    private boolean keyLogEnabled = true;

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // This logs each dispatched key event before passing it on to the default handling.
        Log.d("keytrace", "response key = " + keyLogEnabled);
        return super.dispatchKeyEvent(event);
    }
}
