/*
 * Horizontal scrolling row of text tabs for D-pad navigation, filled either from an ItemSource or
 * from a ViewPager's adapter. populateTabs inflates one tab per item into an inner TvLinearLayout,
 * tags each title view with its index and clamps selectedIndex; setCurrentItem then marks the
 * selected child and posts a centering scroll. When focus lands on a tab, that tab is selected,
 * either directly or by paging the ViewPager, whose onPageSelected callback leads back into
 * setCurrentItem. Key handling steps between neighbors itself. When focus leaves the row, the
 * inner layout is armed so that the next entry from outside lands on the selected tab rather than
 * the nearest one.
 */
package tv.fun.instructions.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Rect;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

import tv.fun.instructions.AppResources;

/**
 * This widget implements the dynamic tab indicator that can be used to page
 * between a set of tabs.
 */
public class TvTabIndicator extends HorizontalScrollView implements ViewPager.OnPageChangeListener,
        View.OnFocusChangeListener {

    private static final String TAG = "TvTabIndicator";

    private LayoutInflater inflater;
    private TvTabIndicator.TvLinearLayout tabLayout;
    private ItemSource adapter;
    private ViewPager viewPager;
    /**
     * Asked with the direction when left or right runs past either end of the row, or when a focus
     * search finds no target; a true answer, or no listener at all, consumes the key.
     */
    private Callbacks.OnFilterListener boundaryListener;
    /**
     * Told the direction when focus moves from a tab to a view that is not a tab.
     */
    private Callbacks.OnChangeListener focusLostListener;
    private ViewPager.OnPageChangeListener pageChangeListener;
    private TabSelectListener itemSelectedListener;
    /**
     * Logical focus flag kept by hand instead of derived from the view tree; hasFocus returns it,
     * and setCurrentItem moves real focus to the selected tab only while it is true.
     */
    private boolean focused = false;
    private FocusDrawable focusDrawable;
    /**
     * Pending centering scroll, kept so that a newer selection can cancel the older scroll before
     * it runs.
     */
    private Runnable scrollRunnable;
    private int tabTextSize;
    private int innerLeftPadding;
    private int innerTopPadding;
    private int innerRightPadding;
    private int innerBottomPadding;
    private int innerMargin;

    /**
     * Stays -1 until an adapter or pager supplies an index; populateTabs clamps it into the valid
     * range.
     */
    private int selectedIndex = -1;

    public TvTabIndicator(Context context) {
        this(context, null);
    }

    public TvTabIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
        inflater = LayoutInflater.from(context);

        // Without attributes every size stays 0, so tabs get no inner padding, no right margin and
        // keep the text size from their layout.
        if (attrs != null) {
            TypedArray typedArray = context.obtainStyledAttributes(attrs, AppResources.Styleable.Indicator);
            tabTextSize = typedArray.getDimensionPixelSize(AppResources.Styleable.Indicator_textSize, 0);
            innerLeftPadding = typedArray.getDimensionPixelSize(AppResources.Styleable.Indicator_innerLeftPadding, 0);
            innerTopPadding = typedArray.getDimensionPixelSize(AppResources.Styleable.Indicator_innerTopPadding, 0);
            innerRightPadding = typedArray.getDimensionPixelSize(AppResources.Styleable.Indicator_innerRightPadding, 0);
            innerBottomPadding = typedArray.getDimensionPixelSize(AppResources.Styleable.Indicator_innerBottomPadding, 0);
            innerMargin = typedArray.getDimensionPixelSize(AppResources.Styleable.Indicator_innerMargin, 0);
            typedArray.recycle();
        }

        Log.d(TAG, "TvTabIndicator " +
                "mLeftPadding:" + innerLeftPadding +
                ",mTopPadding:" + innerTopPadding +
                ",mRightPadding:" + innerRightPadding +
                ",mBottomPadding:" + innerBottomPadding);

        setHorizontalScrollBarEnabled(false);
        setClipChildren(false);
        // Edges fade where the row extends past the visible area.
        setFadingEdgeLength(getResources().getDimensionPixelSize(AppResources.DimenRes.dimen_100px));
        setHorizontalFadingEdgeEnabled(true);

        focusDrawable = TabResources.getFocusDrawable(AppResources.DrawableRes.indicator_focus);
        Rect padding = focusDrawable.getPadding();

        tabLayout = new TvLinearLayout(context);
        tabLayout.setOrientation(LinearLayout.HORIZONTAL);
        // Runs onTabGainFocus when focus enters through the armed TvLinearLayout.requestFocus.
        tabLayout.setOnFocusGainListener(new Callbacks.OnSelectListener() {
            @Override
            public void onSelected(int direction) {
                onTabGainFocus();
            }
        });

        // The row is padded by the focus drawable's padding, which leaves room around the outer
        // tabs for a frame of that size.
        tabLayout.setPadding(padding.left, padding.top, padding.right, padding.bottom);

        // WRAP_CONTENT width lets the row grow wider than the scroll view, which is what makes it
        // scrollable.
        addView(tabLayout, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    public void setOnItemSelectedListener(TabSelectListener itemSelectedListener) {
        this.itemSelectedListener = itemSelectedListener;
    }

    public void setAdapter(ItemSource adapter) {
        setAdapter(adapter, 0);
    }

    /**
     * A null or empty adapter is ignored and the old tabs stay. An out-of-range index leaves
     * selectedIndex unchanged, and populateTabs clamps it later.
     */
    public void setAdapter(ItemSource adapter, int selectedTabIndex) {
        if (adapter == null || adapter.getCount() <= 0) {
            return;
        }
        if (selectedTabIndex >= 0 && selectedTabIndex < adapter.getCount()) {
            this.selectedIndex = selectedTabIndex;
        }
        this.adapter = adapter;
        populateTabs();
    }

    public void setViewPager(ViewPager pager) {
        setViewPager(pager, 0);
    }

    /**
     * Rebinding the same pager does nothing. The indicator becomes the pager's page change
     * listener and forwards every event to pageChangeListener, so callers register through
     * setOnPageChangeListener instead of on the pager.
     */
    public void setViewPager(ViewPager pager, int selectedTabIndex) {
        if (pager == null)
            return;
        if (this.viewPager == pager) {
            return;
        }
        pager.setOnPageChangeListener(null);
        final PagerAdapter pagerAdapter = pager.getAdapter();
        if (pagerAdapter == null) {
            throw new IllegalStateException("ViewPager does not have adapter instance.");
        }

        this.viewPager = pager;

        // Wraps the PagerAdapter: titles come from getPageTitle, and subtitles are always null, so
        // pager-backed tabs show plain text.
        adapter = new ItemSource() {
            @Override
            public String getTitle(int idx) {
                final CharSequence title;
                title = pagerAdapter.getPageTitle(idx);
                return title != null ? title.toString() : null;
            }

            @Override
            public int getCount() {
                return pagerAdapter.getCount();
            }

            @Override
            public String getSubtitle(int idx) {
                return null;
            }
        };
        // The index is stored as given. The pager is moved while it has no listener, so no
        // onPageSelected reaches this indicator for that move, and populateTabs clamps
        // selectedIndex afterwards.
        this.selectedIndex = selectedTabIndex;
        this.viewPager.setCurrentItem(selectedTabIndex);
        pager.setOnPageChangeListener(this);
        populateTabs();
    }

    public int getSelectedTabIndex() {
        return this.selectedIndex;
    }

    public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
        pageChangeListener = listener;
    }

    public void setOnTriggerBoundaryListener(Callbacks.OnFilterListener listener) {
        boundaryListener = listener;
    }

    public void setOnFocusLostListener(Callbacks.OnChangeListener listener) {
        focusLostListener = listener;
    }

    public void setOnFocusGainListener(Callbacks.OnSelectListener listener) {
        // Replaces the listener set in the constructor, so onTabGainFocus no longer runs on entry
        // through the inner layout.
        tabLayout.setOnFocusGainListener(listener);
    }

    /**
     * Needs adapter to be set; it clears the row and rebuilds every tab, then reapplies the
     * clamped selection.
     */
    public void populateTabs() {
        tabLayout.removeAllViews();

        final int count = adapter.getCount();
        String title;
        for (int i = 0; i < count; i++) {
            title = adapter.getTitle(i);
            if (title == null) {
                title = "";
            }

            Log.d(TAG, "title = " + title);

            addTab(i, title, adapter.getSubtitle(i));
        }
        // An index at or above count becomes count - 1, and a negative index becomes 0.
        if (selectedIndex >= count) {
            selectedIndex = count - 1;
        } else if (selectedIndex < 0) {
            selectedIndex = 0;
        }
        setCurrentItem(selectedIndex);
        requestLayout();
    }

    /**
     * 焦点直接跳到当前的tab，而不触发onFocusChange
     *
     * @param idx tab index
     */
    public void setCurrentItem(int idx) {
        // Example: idx 2 with 4 tabs selects child 2 and deselects 0, 1 and 3; an idx with no
        // child deselects every tab and schedules no scroll.
        Log.d(TAG, "setCurrentItem idx=" + idx);
        selectedIndex = idx;
        final int cnt = tabLayout.getChildCount();
        for (int i = 0; i < cnt; i++) {
            final View child = tabLayout.getChildAt(i);
            final boolean isSelected = i == idx;
            child.setSelected(isSelected);
            if (isSelected) {
                // Real focus is moved only while the row is logically focused, so a selection
                // coming from the pager does not pull focus into the row.
                if (focused) {
                    child.requestFocus();
                }
                scrollToTab(idx);
            }
        }
    }

    private void scrollToTab(int idx) {
        final View tab = tabLayout.getChildAt(idx);
        if (scrollRunnable != null)
            removeCallbacks(scrollRunnable);
        // Posted so that the tab's left edge and width are read after layout. Example: a tab at
        // left 600, 200 wide, in a 1000-wide view gives 600 - (1000 - 200) / 2 = 200, which
        // centers it.
        scrollRunnable = new Runnable() {
            @Override
            public void run() {
                int scrollPos = tab.getLeft() - (getWidth() - tab.getWidth()) / 2;
                smoothScrollTo(scrollPos, 0);
                scrollRunnable = null;
            }
        };
        post(scrollRunnable);
    }

    private void addTab(int idx, String title, String subtitle) {
        // Inflated without attaching and then appended, so child i is always tab i.
        final View tabView = inflater.inflate(AppResources.LayoutRes.layout_home_indicator, tabLayout, false);
        final TabTextView textView = (TabTextView) tabView.findViewById(AppResources.IdRes.tab_title);
        textView.setPadding(innerLeftPadding, innerTopPadding, innerRightPadding, innerBottomPadding);
        // The title view's layout params must be MarginLayoutParams; the right margin spaces
        // neighboring tabs apart.
        ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) textView.getLayoutParams();
        layoutParams.setMargins(0, 0, innerMargin, 0);
        textView.setLayoutParams(layoutParams);
        if (tabTextSize > 0)
            textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, tabTextSize);
        textView.setOnFocusChangeListener(this);
        // onFocusChange reads this index tag, and dispatchKeyEvent uses it to tell tabs from other
        // views.
        textView.setTag(AppResources.IntegerRes.tv_tab_index, idx);

        if (TextUtils.isEmpty(subtitle)) {
            textView.setText(title);
        } else {
            // The subtitle comes first, then a space, then the title, and only the subtitle's
            // characters use the icon font. Example: a 1-char subtitle with title "Home" gives a
            // 6-char string with the span over [0,1).
            SpannableString ss = new SpannableString(subtitle + " " + title);
            ss.setSpan(new TvTypefaceSpan(TabResources.getIconTypeface()), 0, subtitle.length(),
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            textView.setText(ss);
        }

        tabLayout.addView(tabView);
    }

    public TabTextView getTabTextView(int idx) {
        final View tabView = tabLayout.getChildAt(idx);
        // Returns null when no tab exists at idx.
        return tabView != null ? (TabTextView) tabView.findViewById(AppResources.IdRes.tab_title) : null;
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        // Only tab title views register this listener, and each one carries its index tag.
        final int tabIdx = (Integer) (v.getTag(AppResources.IntegerRes.tv_tab_index));
        Log.d(TAG, "onFocusChange index=" + tabIdx + ", hasFocus=" + hasFocus);
        Log.d(TAG, "mSelectedTabIndex = " + selectedIndex);
        if (!hasFocus)
            return;
        int prePosition = selectedIndex;
        // Focusing the tab that is already selected does nothing. With a pager, the selection goes
        // through viewPager.setCurrentItem and comes back through onPageSelected, and the listener
        // receives the old and new indexes in either case.
        if (tabIdx != selectedIndex) {
            if (viewPager == null) {
                setCurrentItem(tabIdx);
            } else {
                viewPager.setCurrentItem(tabIdx);
            }
            if (itemSelectedListener != null) {
                itemSelectedListener.onItemSelected(v, prePosition, tabIdx);
            }
        }
    }

    /**
     * Marks the row logically focused and moves real focus to the selected tab, if that tab
     * exists.
     */
    private void onTabGainFocus() {
        Log.d(TAG, "gainFocus mSelectedTabIndex=" + selectedIndex);
        focused = true;
        View v = tabLayout.getChildAt(selectedIndex);
        if (v != null) {
            v.requestFocus();
        }
    }

    /**
     * Clears the logical flag and arms the inner layout, so the next focus search from outside
     * treats the whole row as a single target.
     */
    public void resetTabFocus() {
        focused = false;
        tabLayout.armChildFocus();
    }

    public void setFocus(boolean focus) {
        this.focused = focus;
    }

    /**
     * Reports the logical flag, not whether a descendant actually holds focus.
     */
    @Override
    public boolean hasFocus() {
        return focused;
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent ev) {
        // Only ACTION_DOWN is handled here; other actions pass straight to the default dispatch.
        if (ev.getAction() != KeyEvent.ACTION_DOWN) {
            return super.dispatchKeyEvent(ev);
        }

        Log.d(TAG, "dispatchKeyEvent keycode=" + ev.getKeyCode());

        int dir = 0;
        switch (ev.getKeyCode()) {
            case KeyEvent.KEYCODE_DPAD_LEFT:
                dir = View.FOCUS_LEFT;
                break;
            case KeyEvent.KEYCODE_DPAD_RIGHT:
                dir = View.FOCUS_RIGHT;
                break;
            case KeyEvent.KEYCODE_DPAD_UP:
                dir = View.FOCUS_UP;
                break;
            case KeyEvent.KEYCODE_DPAD_DOWN:
                dir = View.FOCUS_DOWN;
                break;
        }

        // Left and right step from selectedIndex rather than from the focused view; focusing the
        // neighbor then selects it through onFocusChange.
        if (dir == View.FOCUS_LEFT) {
            if (selectedIndex <= 0) {
                // At the first tab, a missing listener consumes the key; a listener that returns
                // false lets the event fall through to the general focus search below.
                if (boundaryListener != null ? boundaryListener.accept(dir) : true) {
                    return true;
                }
            } else {
                TabTextView t = getTabTextView(selectedIndex - 1);
                if (t != null) {
                    t.requestFocus();
                    return true;
                }
            }
        } else if (dir == View.FOCUS_RIGHT) {
            if (selectedIndex >= tabLayout.getChildCount() - 1) {
                if (boundaryListener != null ? boundaryListener.accept(dir) : true) {
                    return true;
                }
            } else {
                TabTextView t = getTabTextView(selectedIndex + 1);
                if (t != null) {
                    t.requestFocus();
                    return true;
                }
            }
        }

        View focus = findFocus();
        Log.d(TAG, "dispatchKeyEvent findFocus:" + focus);

        // For up and down, or when no neighbor was found, the normal focus search decides. No
        // target counts as a boundary. A target that is not a tagged TextView means focus is
        // leaving the row, so the row is reset and armed and focusLostListener is told the
        // direction before the default dispatch moves focus.
        if (dir > 0 && focus != null) {
            View next = focus.focusSearch(dir);
            Log.d(TAG, "dispatchKeyEvent focusSearch=" + next);
            if (next == null) {
                if (boundaryListener != null ? boundaryListener.accept(dir) : true) {
                    return true;
                }
            } else if (next != null
                    && (!(next instanceof TextView)
                    || next.getTag(AppResources.IntegerRes.tv_tab_index) == null)) {
                resetTabFocus();
                if (focusLostListener != null) {
                    focusLostListener.onChanged(dir);
                }
            }
        }

        return super.dispatchKeyEvent(ev);
    }

    @Override
    public void onPageScrollStateChanged(int state) {
        if (pageChangeListener != null) {
            pageChangeListener.onPageScrollStateChanged(state);
        }
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        if (pageChangeListener != null) {
            pageChangeListener.onPageScrolled(position, positionOffset, positionOffsetPixels);
        }
    }

    @Override
    public void onPageSelected(int position) {
        // Keeps the tab selection in step with the pager before forwarding the event.
        setCurrentItem(position);
        if (pageChangeListener != null) {
            pageChangeListener.onPageSelected(position);
        }
    }

    /**
     * Arms the inner layout without changing the logical focus flag.
     */
    public void armTabFocus() {
        tabLayout.armChildFocus();
    }

    /**
     * Row container that, while armed, offers itself as a single focusable; on receiving focus it
     * passes focus to the selected tab and disarms.
     */
    public static class TvLinearLayout extends LinearLayout {
        private Callbacks.OnSelectListener focusGainListener;
        private boolean childFocusMarked = false;

        public TvLinearLayout(Context context) {
            this(context, null);
        }

        public TvLinearLayout(Context context, AttributeSet attrs) {
            super(context, attrs);
            setClipChildren(false);
            setClipToPadding(false);
        }

        public void setOnFocusGainListener(Callbacks.OnSelectListener listener) {
            focusGainListener = listener;
        }

        public void armChildFocus() {
            childFocusMarked = true;
        }

        @Override
        public void addFocusables(ArrayList<View> views, int direction, int focusableMode) {
            Log.d(TAG, "TvLinearLayout addFocusables mMarkChildFocus=" + childFocusMarked);
            // While armed the row adds only itself, so a focus search from outside picks the row
            // rather than the nearest tab; a null list adds nothing.
            if (childFocusMarked) {
                if (views == null) {
                    return;
                }
                views.add(this);
            } else {
                super.addFocusables(views, direction, focusableMode);
            }
        }

        @Override
        public boolean requestFocus(int direction, Rect previouslyFocusedRect) {
            Log.d(TAG, "TvLinearLayout requestFocus");
            // The parent must be a TvTabIndicator. The flag is cleared only after the selected
            // child is focused and the listener is called, and true is returned even when no child
            // exists at that index.
            if (childFocusMarked) {
                TvTabIndicator t = (TvTabIndicator) getParent();
                t.setFocus(true);
                int index = t.getSelectedTabIndex();
                Log.d(TAG, "requestFocus -!-!- index = " + index);
                View v = this.getChildAt(index);
                if (v != null) {
                    v.requestFocus();
                }
                if (focusGainListener != null) {
                    focusGainListener.onSelected(direction);
                }
                childFocusMarked = false;
                return true;
            } else {
                return super.requestFocus(direction, previouslyFocusedRect);
            }
        }
    }
}
