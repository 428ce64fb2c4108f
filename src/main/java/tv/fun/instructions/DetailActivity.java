/*
 * Shows a horizontally paged set of items whose URLs and starting position come from the launching
 * Intent. onCreate inflates the layout, binds the pager and its circle indicator, reads the
 * extras, then builds the adapter. readExtras must run before setUpPager because the adapter and
 * the initial page are built from the fields it fills. Page scroll animation is stretched to one
 * second through a replacement scroller.
 */
package tv.fun.instructions;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.KeyEvent;

import com.viewpagerindicator.CirclePageIndicator;

import java.util.List;

import tv.fun.instructions.adapter.DetailPagerAdapter;
import tv.fun.instructions.adapter.FixedSpeedScroller;
import tv.fun.instructions.utils.Constants;

public class DetailActivity extends BaseActivity {

    private ViewPager viewPager;
    private DetailPagerAdapter adapter;
    CirclePageIndicator pageIndicator;
    private int index;

    private List<String> urls;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(AppResources.LayoutRes.activity_detail);

        findViews();
        readExtras();
        setUpPager();
    }

    private void findViews() {
        viewPager = (ViewPager) findViewById(AppResources.IdRes.detail_viewpager);
        pageIndicator = (CirclePageIndicator) findViewById(AppResources.IdRes.detail_indicator);
        FixedSpeedScroller scroll = new FixedSpeedScroller(this);
        scroll.setDuration(1000);// slow down page scrolling
        // The scroller is swapped in here, before setUpPager attaches the adapter, so page changes
        // made after this point use the longer duration.
        scroll.replaceScroller(viewPager);
    }

    private void setUpPager(){
        adapter = new DetailPagerAdapter(this, urls);
        viewPager.setAdapter(adapter);
        viewPager.setCurrentItem(index);
        // The indicator gets the same start position as the pager, so its highlighted dot matches
        // the first page shown.
        pageIndicator.setViewPager(viewPager, index);
    }

    private void readExtras(){
        Intent intent = getIntent();
        // A missing index defaults to page 0. The URL list extra has no default, so urls is null
        // when the extra is absent.
        index = intent.getIntExtra(Constants.EXTRA_INDEX, 0);
        urls = intent.getStringArrayListExtra(Constants.EXTRA_URLS);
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
        // Logs every key event that passes through, then hands it to the default dispatch, so key
        // handling itself is unchanged.
        Log.d("keytrace", "response key = " + keyLogEnabled);
        return super.dispatchKeyEvent(event);
    }
}
