/*
 * Draws one dot per visible ViewPager page, filling the current page's dot and outlining the rest.
 * setViewPager makes this view the pager's page-change listener, which replaces whatever listener
 * the pager had before. Other code therefore listens through setOnPageChangeListener, and each
 * callback reaches it after the indicator has updated mCurrentPage, the value that onDraw reads.
 */
package com.ixlevan.android.whatsnew;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;

/**
 * A row of dots under the What's New pages, the current page's dot filled. It listens to the
 * pager and passes the page changes on to the listener set here.
 */
public class WhatsNewPagerIndicator extends View implements IPageIndicator {
    private final Paint mFill = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mStroke = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float mRadius;
    private ViewPager mViewPager;
    private ViewPager.OnPageChangeListener mListener;
    private int mCurrentPage;

    public WhatsNewPagerIndicator(Context context) {
        this(context, null);
    }

    public WhatsNewPagerIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The radius is 4 dp in pixels. At density 2 that is 8 px, which gives a stroke of about
        // 2.7 px, a view height of 32 px plus padding, and dots 24 px apart.
        mRadius = 4 * context.getResources().getDisplayMetrics().density;
        mFill.setColor(Color.DKGRAY);
        mStroke.setColor(Color.DKGRAY);
        mStroke.setStyle(Paint.Style.STROKE);
        mStroke.setStrokeWidth(mRadius / 3);
    }

    public void setViewPager(ViewPager viewPager) {
        mViewPager = viewPager;
        mViewPager.setOnPageChangeListener(this);
        mCurrentPage = viewPager.getCurrentItem();
        invalidate();
    }

    public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
        mListener = listener;
    }

    int getCurrentPage() {
        return mCurrentPage;
    }

    /** The visible pages: the adapter's last page is the blank one that closes the screen, without a dot. */
    private int getPageCount() {
        // One less than the adapter count. With no pager or no adapter it is 0, and an adapter of
        // a single page also gives 0, so nothing is drawn.
        return mViewPager == null || mViewPager.getAdapter() == null ? 0 : mViewPager.getAdapter().getCount() - 1;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int height = (int) (mRadius * 4) + getPaddingTop() + getPaddingBottom();
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
                resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int count = getPageCount();
        if (count == 0) {
            return;
        }
        float gap = mRadius * 3;
        // Centres the row on the view's width. With 3 dots, a gap of 24 and a width of 200, the
        // first dot sits at (200 - 48) / 2 = 76, then 100, then 124.
        float left = (getWidth() - (count - 1) * gap) / 2;
        float y = getHeight() / 2f;
        for (int i = 0; i < count; i++) {
            canvas.drawCircle(left + i * gap, y, mRadius, i == mCurrentPage ? mFill : mStroke);
        }
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        if (mListener != null) {
            mListener.onPageScrolled(position, positionOffset, positionOffsetPixels);
        }
    }

    @Override
    public void onPageSelected(int position) {
        // Selecting the adapter's last page gives a position with no dot, so no dot is filled
        // then.
        mCurrentPage = position;
        invalidate();
        if (mListener != null) {
            mListener.onPageSelected(position);
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {
        if (mListener != null) {
            mListener.onPageScrollStateChanged(state);
        }
    }
}
