package com.ixlevan.android.whatsnew;

import android.content.res.TypedArray;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

/**
 * Used to set views in ViewPagers.
 * Customised ViewPager with images pulled from drawables folder.
 */
public class WhatsNewPagerAdapter extends FragmentPagerAdapter {

    /** image resources of the screens to show */
    private final TypedArray mScreens;

    public WhatsNewPagerAdapter(FragmentManager fm, TypedArray screenResIds) {
        super(fm);

        // Requires at least one screen. The page count is always the screen count plus one.
        if (screenResIds == null || screenResIds.length() == 0) {
            throw new IllegalArgumentException("screenResIds can't be NULL or empty");
        }
        mScreens = screenResIds;
    }

    @Override
    public Fragment getItem(int position) {

        // if position is not valid - show empty fragment
        if (position <= getLastVisiblePageIndex()) {
            return instantiatePagerFragment(position);
        }

        return new WhatsNewEmptyFragment();
    }

    private Fragment instantiatePagerFragment(int position){

        Fragment fragment = new WhatsNewPagerFragment();

        Bundle args = new Bundle();
        // The fragment reads this key back. A missing resource id is passed as 0, which hides the
        // image.
        args.putInt("com.ringcentralapp.android.intent.extra.WHATS_NEW_FRAGMENT_IMAGE_RES_ID",
                getImageResIdFromIndex(position));
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public int getCount() {

        // additional last page added for handling on how user switches to last, visible page.
        // If user swipes when last visible page is shown - special empty fragment will be shown, which leads
        // to the event of closing activity.
        return mScreens.length() + 1;
    }

    private int getImageResIdFromIndex(int inx) {

        // Returns 0 when the array entry is not a resource.
        return mScreens.getResourceId(inx, 0);
    }

    public int getLastVisiblePageIndex(){
        // last page (empty) is used to determine if user swipes when last visible page is selected
        return getCount() - 2;
    }
}
