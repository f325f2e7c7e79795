// Stand-in for com.imbryk.viewPager.LoopViewPager (not served): a ViewPager that wraps its adapter with one extra page at each end and loops.
package com.imbryk.viewPager;

import android.content.Context;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

public class LoopViewPager extends ViewPager {
    private PagerAdapter adapter;

    public LoopViewPager(Context context) {
        this(context, null);
    }

    public LoopViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        addOnPageChangeListener(new SimpleOnPageChangeListener() {
            @Override
            public void onPageScrollStateChanged(int state) {
                // at rest on an extra page: jump to the real page it copies
                int count = adapter != null ? adapter.getCount() : 0;
                int item = LoopViewPager.super.getCurrentItem();
                if (state == SCROLL_STATE_IDLE && count > 1 && (item == 0 || item == count + 1)) {
                    LoopViewPager.super.setCurrentItem(toRealPosition(item, count) + 1, false);
                }
            }
        });
    }

    /** The adapter's position for a pager position: the pager's page 0 copies the last one. */
    public static int toRealPosition(int position, int count) {
        position = position - 1;
        if (position < 0) position += count;
        else position = position % count;
        return position;
    }

    @Override
    public void setAdapter(PagerAdapter adapter) {
        this.adapter = adapter;
        super.setAdapter(adapter == null ? null : new Wrapper(adapter));
        super.setCurrentItem(1, false);
    }

    @Override
    public int getCurrentItem() {
        return adapter != null && adapter.getCount() > 1 ? toRealPosition(super.getCurrentItem(), adapter.getCount())
                : super.getCurrentItem();
    }

    @Override
    public void setCurrentItem(int item, boolean smoothScroll) {
        // steps past either end land on the extra pages, which then jump round
        super.setCurrentItem(adapter != null && adapter.getCount() > 1 ? item + 1 : item, smoothScroll);
    }

    @Override
    public void setCurrentItem(int item) {
        setCurrentItem(item, true);
    }

    /** Hands the pager positions 0..count+1 on to the adapter, which maps them with toRealPosition. */
    private static final class Wrapper extends PagerAdapter {
        private final PagerAdapter real;

        Wrapper(PagerAdapter real) {
            this.real = real;
        }

        @Override
        public int getCount() {
            return real.getCount() > 1 ? real.getCount() + 2 : real.getCount();
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            return real.instantiateItem(container, position);
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            real.destroyItem(container, position, object);
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return real.isViewFromObject(view, object);
        }

        @Override
        public void startUpdate(ViewGroup container) {
            real.startUpdate(container);
        }

        @Override
        public void finishUpdate(ViewGroup container) {
            real.finishUpdate(container);
        }

        @Override
        public void setPrimaryItem(ViewGroup container, int position, Object object) {
            real.setPrimaryItem(container, position, object);
        }

        @Override
        public Parcelable saveState() {
            return real.saveState();
        }

        @Override
        public void restoreState(Parcelable state, ClassLoader loader) {
            real.restoreState(state, loader);
        }
    }
}
