/*
 * Wraps any PagerAdapter in RCInnerPagerAdapter, which reports two more pages than the real
 * adapter. With n real pages, inner index 0 maps to real page n-1, inner n+1 maps to real page 0,
 * and inner k maps to real k-1. Callers use real indices: getCurrentItem and setCurrentItem
 * convert them, except while arrowScroll runs, when the pager's own inner indices pass through
 * unchanged. Destroyed pages may be kept in a cache keyed by inner index, and instantiateItem
 * hands them back instead of building new ones. Touch scrolling can be switched off, and two page
 * transformers are defined.
 */
package com.ixlevan.android.utils.ui.widget;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Parcelable;
import android.support.v4.app.Fragment;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.ringcentralapp.android.R;

/**
 * ViewPager that wraps its adapter with one extra page on each side and
 * caches destroyed pages according to a caching strategy.
 */
public class RCViewPager extends ViewPager {

    /**
     * When false, touch events are neither intercepted nor handled, so swipes do nothing;
     * setCurrentItem still changes pages.
     */
    private boolean mScrollEnable = true;

    private RCInnerPagerAdapter mInnerAdapter;
    /**
     * Copied into each new inner adapter by setAdapterIner; the default caches every destroyed
     * page.
     */
    private int mCachingStrategy = RCInnerPagerAdapter.STRATEGY_ALL;
    private int mPageTransformer = 0;
    private int mInitPosition = 0;
    /**
     * True only while arrowScroll runs, telling setCurrentItem that the index is already an inner
     * one.
     */
    private boolean mInnerPaging = false;

    public RCViewPager(Context context) {
        super(context);
        initData();
    }

    public RCViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        initData();
    }

    /**
     * Last known screen orientation.
     */
    private int mCurrentOrig = 0;

    @Override
    protected void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (mCurrentOrig != newConfig.orientation) {
            mCurrentOrig = newConfig.orientation;
        }
    }

    private void initData() {
        mCurrentOrig = getResources().getConfiguration().orientation;
    }

    public void setPageTransformer(int aniTransformer) {
    }

    public void setScrollEnable(boolean state) {
        mScrollEnable = state;
    }

    /**
     * Set the initial page position.
     */
    public void setInitPosition(int initPosition) {
        // Must be called before setAdapter; the value is stored first, then IllegalStateException
        // is thrown if a wrapper with a real adapter already exists.
        mInitPosition = initPosition;

        if (isInitAdapter()) {
            throw new IllegalStateException("Please call this api before calling setAdapter()");
        }
    }

    private void parameterValidation() {
        if (!isInitAdapter()) {
            throw new IllegalStateException("ViewPager does not have adapter instance.");
        }
    }

    private boolean isInitAdapter() {
        // Needs both the wrapper and its real adapter, so a wrapped null adapter still counts as
        // no adapter.
        return mInnerAdapter != null && mInnerAdapter.getRealAdapter() != null;
    }

    @Override
    public void setAdapter(PagerAdapter adapter) {
        setAdapterIner(adapter);
    }

    protected void setAdapterIner(PagerAdapter adapter) {
        // Each call builds a new wrapper with an empty cache, so pages cached for an earlier
        // adapter are not reused.
        mInnerAdapter = new RCInnerPagerAdapter(adapter);
        mInnerAdapter.setCachingStrategy(mCachingStrategy);

        // On tablets, rotation support makes setPrimaryItem bring the primary fragment's view to
        // the front and stretch the container.
        boolean isTablet = getResources().getBoolean(R.bool.isTablet);
        if (isTablet) {
            mInnerAdapter.setSupportRotation(true);
        }

        super.setAdapter(mInnerAdapter);
    }

    @Override
    public PagerAdapter getAdapter() {
        // Throws IllegalStateException before any adapter is set, and otherwise returns the
        // caller's adapter rather than the wrapper.
        parameterValidation();
        return mInnerAdapter.getRealAdapter();
    }

    @Override
    public int getCurrentItem() {
        parameterValidation();
        // E.g. with 3 real pages, inner index 0 reports 2, inner 2 reports 1 and inner 4 reports
        // 0.
        return mInnerAdapter.toRealPosition(super.getCurrentItem());
    }

    @Override
    public void setCurrentItem(int item, boolean smoothScroll) {
        parameterValidation();
        // Real index n maps to inner index n+1; the pager's own paging already passes inner indices.
        int realItem = mInnerPaging ? item : mInnerAdapter.toInnerPosition(item);
        super.setCurrentItem(realItem, smoothScroll);
    }

    @Override
    public void setCurrentItem(int item) {
        // Compares real indices and skips the call when the pager is already there; a real change
        // always scrolls smoothly.
        if (getCurrentItem() != item) {
            setCurrentItem(item, true);
        }
    }

    @Override
    public boolean arrowScroll(int direction) {
        // The previous flag is restored in finally, so it is reset even if scrolling throws and
        // nested calls keep the outer value.
        boolean previous = mInnerPaging;
        mInnerPaging = true;
        try {
            return super.arrowScroll(direction);
        } finally {
            mInnerPaging = previous;
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        return !mScrollEnable ? false : super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        return !mScrollEnable ? false : super.onTouchEvent(ev);
    }

    /**
     * Sits between the pager and the real adapter, shifting positions by one and caching pages
     * according to the strategy; startUpdate, finishUpdate, isViewFromObject, saveState and
     * restoreState are forwarded unchanged.
     */
    private static class RCInnerPagerAdapter extends PagerAdapter {

        /**
         * Caching strategy: all pages
         */
        public static final int STRATEGY_ALL = 1;

        /**
         * Caching strategy: caching first page/last page only
         */
        public static final int STRATEGY_EDGE = 2;

        /**
         * Caching strategy: No caching
         */
        public static final int STRATEGY_NON = 0;

        private PagerAdapter mAdapter = null;
        private int mCachingStrategy = STRATEGY_ALL;

        private boolean mSupportRotation = false;

        // Caching items.
        private SparseArray<CachingItem> mCachingItems = new SparseArray<CachingItem>();

        public RCInnerPagerAdapter(PagerAdapter adapter) {
            mAdapter = adapter;
        }

        private void setCachingStrategy(int strategy) {
            mCachingStrategy = strategy;
        }

        /**
         * If support rotation.
         * 
         * @param support
         */
        private void setSupportRotation(boolean support) {
            mSupportRotation = support;
        }

        @Override
        public void notifyDataSetChanged() {
            // Clears the cache first so pages built from old data are not handed back, then
            // notifies the real adapter and this wrapper.
            resetData();
            mAdapter.notifyDataSetChanged();
            super.notifyDataSetChanged();
        }

        int toRealPosition(int position) {
            // In the inner range 0 to n+1, only n+1 is above the real count n, and it maps to real
            // 0; position 0 gives -1, which maps to the last real page.
            if (position > getRealCount()) {
                position = 0;
            } else {
                position = position - getRealFirstPosition();
                if (position < 0) {
                    position = getRealCount() - 1;
                }
            }

            return position;
        }

        public int toInnerPosition(int realPosition) {
            // Always adds 1, so real 0 becomes inner 1 and real n-1 becomes inner n.
            int position = realPosition + getRealFirstPosition();
            return position;
        }

        public void resetData() {
            if (mCachingItems != null) {
                mCachingItems.clear();
            } else {
                mCachingItems = new SparseArray<CachingItem>();
            }
        }

        private int getRealFirstPosition() {
            return 1;
        }

        private int getRealLastPosition() {
            // E.g. 4 real pages give first 1 and last 4, the inner positions of real pages 0 and
            // 3.
            return getRealFirstPosition() + getRealCount() - 1;
        }

        @Override
        public int getCount() {
            // size + (2 fakes pages)
            return mAdapter.getCount() + 2;
        }

        public int getRealCount() {
            return mAdapter.getCount();
        }

        public PagerAdapter getRealAdapter() {
            return mAdapter;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            Object obj = null;

            int realPosition = toRealPosition(position);

            switch (mCachingStrategy) {
            case STRATEGY_ALL:
            case STRATEGY_EDGE:
                // Under ALL or EDGE, a cached object for this inner position is returned as is; an
                // entry with a null object is removed and a new page is built.
                CachingItem cachingItem = mCachingItems.get(position);

                if (cachingItem != null) {
                    obj = cachingItem.mObject;
                    if (obj == null) {
                        mCachingItems.remove(position);
                    }
                }
                break;
            case STRATEGY_NON:
                break;
            default:
                break;
            }

            // With no cached object, the real adapter builds the page at the mapped real position.
            if (obj == null) {
                obj = mAdapter.instantiateItem(container, realPosition);
            }
            return obj;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            int realFirstPos = getRealFirstPosition();
            int realLastPos = getRealLastPosition();

            int realPosition = toRealPosition(position);

            boolean destroy = false;

            switch (mCachingStrategy) {
            case STRATEGY_ALL:
                // Under ALL, every page is cached and the real adapter's destroyItem is not
                // called, so the page stays alive for reuse.
                destroy = true;
                if (mCachingItems.get(position) == null) {
                    mCachingItems.put(position, new CachingItem(container, realPosition, object));
                }
                break;
            case STRATEGY_EDGE:
                // Under EDGE, only inner positions 1 and n are cached; e.g. with 5 real pages,
                // inner 1 and 5 are kept, while inner 3 goes to the real adapter's destroyItem.
                if (position == realFirstPos || position == realLastPos) {
                    destroy = true;
                    if (mCachingItems.get(position) == null) {
                        mCachingItems.put(position, new CachingItem(container, realPosition,
                                object));
                    }
                }
                break;
            case STRATEGY_NON:
                destroy = false;
                break;

            default:
                break;
            }

            // Pages not kept in the cache, which includes every page under NON, are destroyed by
            // the real adapter at their real position.
            if (!destroy) {
                mAdapter.destroyItem(container, realPosition, object);
            }
        }

        @Override
        public void finishUpdate(ViewGroup container) {
            mAdapter.finishUpdate(container);
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return mAdapter.isViewFromObject(view, object);
        }

        @Override
        public void restoreState(Parcelable bundle, ClassLoader classLoader) {
            mAdapter.restoreState(bundle, classLoader);
        }

        @Override
        public Parcelable saveState() {
            return mAdapter.saveState();
        }

        @Override
        public void startUpdate(ViewGroup container) {
            mAdapter.startUpdate(container);
        }

        @Override
        public void setPrimaryItem(ViewGroup container, int position, Object object) {
            if (mSupportRotation) {
                // Raising the primary fragment's root view puts it above neighbouring pages in the
                // container's drawing order.
                if (object != null && object instanceof Fragment) {
                    Fragment fragment = (Fragment) object;
                    View fragmentRootView = fragment.getView();
                    if (fragmentRootView != null) {
                        fragmentRootView.bringToFront();
                    }
                }

                // Forces the pager container to fill its parent each time a primary item is set;
                // the call is then forwarded to the real adapter in every case.
                ViewGroup.LayoutParams lp = container.getLayoutParams();
                lp.height = LayoutParams.MATCH_PARENT;
                lp.width = LayoutParams.MATCH_PARENT;
                container.setLayoutParams(lp);
            }

            mAdapter.setPrimaryItem(container, position, object);
        }

        /**
         * CachingItem utility class.
         */
        static class CachingItem {

            ViewGroup mContainer;
            int mPosition;
            Object mObject;

            public CachingItem(ViewGroup container, int position, Object object) {
                this.mContainer = container;
                this.mPosition = position;
                this.mObject = object;
            }
        }
    }

    /**
     * Shrinks pages to no less than 85% size and fades them toward 50% alpha as they leave the
     * centre, and hides pages more than one page away.
     */
    public class ZoomOutPageTransformer implements PageTransformer {
        private static final float MIN_SCALE = 0.85f;
        private static final float MIN_ALPHA = 0.5f;

        @Override
        public void transformPage(View view, float position) {
            int pageWidth = view.getWidth();
            int pageHeight = view.getHeight();

            if (position < -1) { // [-Infinity,-1)
                // This page is way off-screen to the left.
                view.setAlpha(0f);
            } else if (position <= 1) { // [-1,1]
                // Modify the default slide transition to shrink the page as
                // well
                float scaleFactor = Math.max(MIN_SCALE, 1 - Math.abs(position));
                // E.g. at position 0.1 the scale is 0.9, the margins are 5% of the page size, and
                // alpha is 0.5 + (0.05 / 0.15) * 0.5, about 0.67; from position 0.15 outward,
                // scale stays 0.85 and alpha stays 0.5.
                float vertMargin = pageHeight * (1 - scaleFactor) / 2;
                float horzMargin = pageWidth * (1 - scaleFactor) / 2;
                if (position < 0) {
                    // Shifting by the horizontal margin minus half the vertical one pulls the
                    // shrunken page back toward the centre.
                    view.setTranslationX(horzMargin - vertMargin / 2);
                } else {
                    view.setTranslationX(-horzMargin + vertMargin / 2);
                }

                // Scale the page down (between MIN_SCALE and 1)
                view.setScaleX(scaleFactor);
                view.setScaleY(scaleFactor);

                // Fade the page relative to its size.
                view.setAlpha(MIN_ALPHA + (scaleFactor - MIN_SCALE)
                        / (1 - MIN_SCALE) * (1 - MIN_ALPHA));

            } else { // (1,+Infinity]
                // This page is way off-screen to the right.
                view.setAlpha(0f);
            }
        }
    }

    /**
     * Leaves a page moving to the left at normal size, while a page to the right is held in place,
     * shrinks toward 75% and fades out.
     */
    public class DepthPageTransformer implements PageTransformer {
        private static final float MIN_SCALE = 0.75f;

        @Override
        public void transformPage(View view, float position) {
            int pageWidth = view.getWidth();

            if (position < -1) { // [-Infinity,-1)
                // This page is way off-screen to the left.
                view.setAlpha(0f);

            } else if (position <= 0) { // [-1,0]
                // Use the default slide transition when moving to the left page
                view.setAlpha(1f);
                view.setTranslationX(0);
                view.setScaleX(1);
                view.setScaleY(1);

            } else if (position <= 1) { // (0,1]
                // Fade the page out.
                view.setAlpha(1 - position);

                // Counteract the default slide transition
                view.setTranslationX(pageWidth * -position);

                // Scale the page down (between MIN_SCALE and 1)
                float scaleFactor = MIN_SCALE + (1 - MIN_SCALE) * (1 - Math.abs(position));
                view.setScaleX(scaleFactor);
                view.setScaleY(scaleFactor);

            } else { // (1,+Infinity]
                // This page is way off-screen to the right.
                view.setAlpha(0);
            }
        }
    }
}
