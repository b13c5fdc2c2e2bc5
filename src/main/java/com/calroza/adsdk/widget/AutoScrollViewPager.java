/*
 * ViewPager that moves forward one page every interval milliseconds. A Runnable reposts itself on
 * the view's message queue and wraps from the last page to the first.
 */
package com.calroza.adsdk.widget;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;

/**
 * 按间隔自动翻页的 ViewPager，到最后一页后回到第一页
 */
public class AutoScrollViewPager extends ViewPager {
    private long interval;

    private final Runnable scrollTask = new Runnable() {
        @Override
        public void run() {
            PagerAdapter adapter = getAdapter();
            if (adapter != null && adapter.getCount() > 1) {
                // For example, with 3 pages, page 2 goes to (2 + 1) % 3 = 0.
                setCurrentItem((getCurrentItem() + 1) % adapter.getCount());
            }
            // Reposts even with 0 or 1 page, so scrolling starts once more pages appear.
            postDelayed(this, interval);
        }
    };

    public AutoScrollViewPager(Context context) {
        super(context);
    }

    /**
     * 设置翻页间隔（毫秒），并从现在开始自动翻页
     */
    public void setInterval(long interval) {
        this.interval = interval;
        // Removes any pending task so repeated calls never run two loops; an interval of 0 or less
        // only stops scrolling.
        removeCallbacks(scrollTask);
        if (interval > 0) {
            postDelayed(scrollTask, interval);
        }
    }

    public void stopAutoScroll() {
        // Scrolling stays stopped until setInterval is called again.
        removeCallbacks(scrollTask);
    }
}
