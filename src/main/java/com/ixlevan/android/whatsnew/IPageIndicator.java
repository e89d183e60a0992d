package com.ixlevan.android.whatsnew;

import android.support.v4.view.ViewPager;

/**
 * Helper interface to support viewpager-like widgets.
 */
public interface IPageIndicator extends ViewPager.OnPageChangeListener {
}
