/*
 * Horizontal scrolling strip that fills a LinearLayout with one equally weighted TextView per
 * adapter page. It draws an indicator bar along its bottom and thin dividers between the tabs.
 * setViewPager must come first: it builds the tabs and installs the inner listener, which stores
 * the scroll position, offset and state, redraws, and forwards each event to an optional delegate.
 * onDraw reads that stored state to place the indicator, and tapping a tab moves the pager.
 */
package com.galvidex.android.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.evvalin.utils.DIPConvertor;

/**
 * Row of tabs, one per page title of the pager's adapter. Tapping a tab selects its page; a line
 * under the tabs follows the pager, and thin dividers separate the tabs.
 */
public class PagerSlidingTabStrip extends HorizontalScrollView {
    private LinearLayout tabsContainer;
    private ViewPager pager;
    private ViewPager.OnPageChangeListener delegatePageListener;

    private int textColor = 0xFF666666;
    private Paint indicatorPaint = new Paint();
    private Paint dividerPaint = new Paint();

    // Position and offset of the last scroll event; used while the pager is not idle.
    private int currentPosition = 0;
    private float currentOffset = 0f;
    private int scrollState = ViewPager.SCROLL_STATE_IDLE;

    public PagerSlidingTabStrip(Context context, AttributeSet attrs) {
        super(context, attrs);
        // When the tabs are narrower than the strip, fill viewport stretches the row to the full
        // width so the weights share all of it.
        setFillViewport(true);
        // A scroll view skips its own drawing by default; without this, onDraw would not run and
        // neither the indicator nor the dividers would appear.
        setWillNotDraw(false);
        setHorizontalScrollBarEnabled(false);

        tabsContainer = new LinearLayout(context);
        tabsContainer.setOrientation(LinearLayout.HORIZONTAL);
        tabsContainer.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        addView(tabsContainer);

        indicatorPaint.setColor(0xFF666666);
        dividerPaint.setColor(0x1A000000);
        dividerPaint.setStrokeWidth(DIPConvertor.dptopx(1));
    }

    /**
     * Builds the tabs from the pager's adapter and listens to the pager's page changes, handing
     * each one on to the listener given by setOnPageChangeListener.
     */
    public void setViewPager(ViewPager pager) {
        this.pager = pager;
        // This replaces any listener already on the pager, so other code must register through
        // setOnPageChangeListener to keep hearing page events.
        pager.setOnPageChangeListener(new PageListener());

        tabsContainer.removeAllViews();
        int count = pager.getAdapter().getCount();
        for (int i = 0; i < count; i++) {
            // Copied into a final local so each click listener keeps its own index.
            final int position = i;
            TextView tab = new TextView(getContext());
            tab.setText(pager.getAdapter().getPageTitle(i));
            tab.setGravity(Gravity.CENTER);
            tab.setSingleLine();
            tab.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
            tab.setTextColor(textColor);
            tab.setPadding(DIPConvertor.dptopx(12), 0, DIPConvertor.dptopx(12), 0);
            tab.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    PagerSlidingTabStrip.this.pager.setCurrentItem(position);
                }
            });
            // Width 0 with weight 1 gives every tab an equal share of the row, whatever its title
            // length.
            tabsContainer.addView(tab, new LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT, 1f));
        }
        // Keeps the stored position in step with the pager for the first draw; an offset of 0
        // means no slide is under way.
        currentPosition = pager.getCurrentItem();
        currentOffset = 0f;
        invalidate();
    }

    public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
        delegatePageListener = listener;
    }

    public void setTextColor(int color) {
        textColor = color;
        // Applies to the tabs already built; tabs built later by setViewPager use the stored
        // color.
        for (int i = 0; i < tabsContainer.getChildCount(); i++) {
            ((TextView) tabsContainer.getChildAt(i)).setTextColor(color);
        }
    }

    public void setIndicatorColorResource(int resId) {
        indicatorPaint.setColor(getResources().getColor(resId));
        invalidate();
    }

    public void setDividerColorResource(int resId) {
        dividerPaint.setColor(getResources().getColor(resId));
        invalidate();
    }

    /**
     * Marks the tab at position as selected (bold text); the others go back to normal.
     */
    public void setSelectedTab(int position) {
        for (int i = 0; i < tabsContainer.getChildCount(); i++) {
            TextView tab = (TextView) tabsContainer.getChildAt(i);
            tab.setSelected(i == position);
            tab.setTypeface(null, i == position ? Typeface.BOLD : Typeface.NORMAL);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int count = tabsContainer.getChildCount();
        // There are no tabs until setViewPager has run, so this return also keeps pager from being
        // read while it is still null.
        if (count == 0)
            return;
        int height = getHeight();

        // While the pager is idle the indicator sits under its current page; while it scrolls,
        // it slides between the tab being left and the next one.
        int position = scrollState == ViewPager.SCROLL_STATE_IDLE ? pager.getCurrentItem() : currentPosition;
        float offset = scrollState == ViewPager.SCROLL_STATE_IDLE ? 0f : currentOffset;
        View tab = tabsContainer.getChildAt(position);
        float left = tab.getLeft();
        float right = tab.getRight();
        // Each edge moves toward the next tab by the scroll offset. With a tab from 0 to 100 and
        // the next from 100 to 220, offset 0.5 gives left 50 and right 160. The last tab has no
        // next tab, so it is never shifted.
        if (offset > 0f && position < count - 1) {
            View next = tabsContainer.getChildAt(position + 1);
            left = left + (next.getLeft() - left) * offset;
            right = right + (next.getRight() - right) * offset;
        }
        canvas.drawRect(left, height - DIPConvertor.dptopx(3), right, height, indicatorPaint);

        int padding = DIPConvertor.dptopx(12);
        // Draws count - 1 dividers, one at the right edge of each tab except the last, inset by
        // dptopx(12) at top and bottom.
        for (int i = 0; i < count - 1; i++) {
            float x = tabsContainer.getChildAt(i).getRight();
            canvas.drawLine(x, padding, x, height - padding, dividerPaint);
        }
    }

    private class PageListener implements ViewPager.OnPageChangeListener {
        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            currentPosition = position;
            currentOffset = positionOffset;
            invalidate();
            if (delegatePageListener != null)
                delegatePageListener.onPageScrolled(position, positionOffset, positionOffsetPixels);
        }

        @Override
        public void onPageSelected(int position) {
            // This only redraws; the bold selected style changes only through setSelectedTab.
            invalidate();
            if (delegatePageListener != null)
                delegatePageListener.onPageSelected(position);
        }

        @Override
        public void onPageScrollStateChanged(int state) {
            // When the state returns to idle, onDraw switches from the stored position and offset
            // to the pager's current item.
            scrollState = state;
            invalidate();
            if (delegatePageListener != null)
                delegatePageListener.onPageScrollStateChanged(state);
        }
    }
}
