package com.ixlevan.android.whatsnew;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.ringcentralapp.android.R;

/** Empty fragment to support case when user swipes on the last page of the ViewPager.
 * It's just empty and nearly invisible, so we can detect the swipe. */
public class WhatsNewEmptyFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Inflated so that a page exists past the last screen. Selecting it closes the activity.
        return inflater.inflate(R.layout.whats_new_empty_fragment, container, false);
    }
}
