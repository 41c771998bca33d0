/*
 * Builds one equal-width text tab per adapter page inside a horizontally scrolling bar. Pages and
 * tabs stay in step in both directions: a tab's click listener sets the pager's current item, and
 * pageListener, registered on the pager, passes scroll fractions to TabStrip.moveIndicator and
 * selections to selectTab. TabStrip keeps the indicator's position and offset and draws the line
 * in onDraw. setViewPager detaches the listener from any previous pager before attaching it to the
 * new one.
 */
package com.sollatia.picnic;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Tab bar for a ViewPager: one tab per page, titled with the adapter's page title. A tap on a
 * tab shows its page, and a line under the tabs follows the pager.
 */
public class SlidingTabLayout extends HorizontalScrollView {

    /**
     * The only child of this scroll view. It holds the tab views in page order.
     */
    private final TabStrip tabStrip;
    private ViewPager viewPager;

    /**
     * onPageScrolled moves the line continuously while dragging. onPageSelected dims the other
     * tabs and scrolls the chosen one into view.
     */
    private final ViewPager.OnPageChangeListener pageListener = new ViewPager.OnPageChangeListener() {
        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            tabStrip.moveIndicator(position, positionOffset);
        }

        @Override
        public void onPageSelected(int position) {
            selectTab(position);
        }

        @Override
        public void onPageScrollStateChanged(int state) {
        }
    };

    public SlidingTabLayout(Context context) {
        this(context, null);
    }

    public SlidingTabLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Together with setFillViewport, the strip stretches to at least the view's width.
        setHorizontalScrollBarEnabled(false);
        // Lets the tabs share the whole width.
        setFillViewport(true);
        // Only applies the primary colour when the layout gave no background.
        if (getBackground() == null)
            setBackgroundColor(ContextCompat.getColor(context, R.color.colorPrimary));

        tabStrip = new TabStrip(context);
        addView(tabStrip, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
    }

    /**
     * Builds the tabs anew from the pager's adapter, so it can be called again after a new
     * adapter has been set.
     */
    public void setViewPager(ViewPager viewPager) {
        // Old tabs go first, so repeated calls never leave duplicate tabs.
        tabStrip.removeAllViews();
        // Unhooks the old pager so it no longer moves this bar's indicator.
        if (this.viewPager != null)
            this.viewPager.removeOnPageChangeListener(pageListener);

        this.viewPager = viewPager;
        // With no pager or adapter the bar stays empty and no listener is added.
        if (viewPager == null || viewPager.getAdapter() == null)
            return;

        viewPager.addOnPageChangeListener(pageListener);

        PagerAdapter adapter = viewPager.getAdapter();
        // Each tab is given width 0 and weight 1, so the tabs split the strip evenly.
        for (int i = 0; i < adapter.getCount(); i++) {
            TextView tab = new TextView(getContext());
            tab.setText(adapter.getPageTitle(i));
            tab.setGravity(Gravity.CENTER);
            tab.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
            tab.setTypeface(Typeface.DEFAULT_BOLD);
            tab.setAllCaps(true);
            tab.setTextColor(Color.WHITE);
            // 16 dp of padding on every side, converted to pixels for the current screen density.
            int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16,
                    getResources().getDisplayMetrics());
            tab.setPadding(padding, padding, padding, padding);

            // A final copy of i for the listener. The click reads the viewPager field when it
            // happens, so it uses the pager current at that moment.
            final int position = i;
            tab.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    SlidingTabLayout.this.viewPager.setCurrentItem(position);
                }
            });
            tabStrip.addView(tab, new LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT, 1f));
        }

        // Marks the pager's current page, since no selection event has fired yet.
        selectTab(viewPager.getCurrentItem());
    }

    /**
     * The chosen tab gets full opacity and the selected state, and the others get 0.7 alpha. The
     * line snaps under it with offset 0. A position with no tab leaves the scroll where it is.
     */
    private void selectTab(int position) {
        for (int i = 0; i < tabStrip.getChildCount(); i++) {
            View tab = tabStrip.getChildAt(i);
            tab.setSelected(i == position);
            tab.setAlpha(i == position ? 1f : 0.7f);
        }
        tabStrip.moveIndicator(position, 0f);

        View selected = tabStrip.getChildAt(position);
        if (selected != null)
            smoothScrollTo(selected.getLeft(), 0);
    }

    /**
     * The row of tabs, with the line under the current one.
     */
    private static class TabStrip extends LinearLayout {

        private final Paint indicatorPaint = new Paint();
        private final int indicatorHeight;
        private int position;
        private float offset;

        TabStrip(Context context) {
            super(context);
            setOrientation(HORIZONTAL);
            // LinearLayout skips onDraw by default, and the line is drawn there.
            setWillNotDraw(false);
            indicatorPaint.setColor(Color.WHITE);
            // The line is 3 dp high, in pixels.
            indicatorHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 3,
                    getResources().getDisplayMetrics());
        }

        /**
         * Stores where the line should be and asks for a redraw. Nothing is drawn until onDraw
         * runs.
         */
        void moveIndicator(int position, float offset) {
            this.position = position;
            this.offset = offset;
            invalidate();
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            View tab = getChildAt(position);
            if (tab == null)
                return;

            float left = tab.getLeft();
            float right = tab.getRight();
            View next = getChildAt(position + 1);
            // Between two pages the line slides from one tab to the next.
            if (offset > 0f && next != null) {
                // Linear blend of the two tabs' edges. For example, with offset 0.25, a left edge
                // of 0 and the next tab's left edge at 200, the line starts at 50.
                left = offset * next.getLeft() + (1f - offset) * left;
                right = offset * next.getRight() + (1f - offset) * right;
            }
            // The line fills the bottom indicatorHeight pixels of the strip.
            canvas.drawRect(left, getHeight() - indicatorHeight, right, getHeight(), indicatorPaint);
        }
    }
}
