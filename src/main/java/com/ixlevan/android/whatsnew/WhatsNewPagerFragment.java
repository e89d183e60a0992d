/*
 * Builds one pager page showing a single image whose resource id the pager adapter passes in the
 * fragment arguments. A missing layout or missing arguments raise an exception instead of
 * producing an empty page.
 */
package com.ixlevan.android.whatsnew;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.ixlevan.android.utils.ui.ActivityUtils;
import com.ringcentralapp.android.R;

/** Each fragment in ViewPager is responsible for drawing single screen and setting event listeners
 * (the last implemented in activity)*/
public class WhatsNewPagerFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.whats_new_pager_fragment, container, false);
        if (rootView == null){
            throw new NullPointerException("whats_new_pager_fragment layout can't be inflated");
        }

        // the image of the screen is passed in the fragment arguments
        if (getArguments() == null){
            throw new IllegalArgumentException("can't start WhatsNewPagerFragment fragment without parameters");
        }

        int imgResId = getArguments().getInt("com.ringcentralapp.android.intent.extra.WHATS_NEW_FRAGMENT_IMAGE_RES_ID");

        ImageView imgView = (ImageView) rootView.findViewById(R.id.whats_new_fragment_image);
        // On tablets the image is scaled to fit the page; on other devices it is centred at its
        // own size without scaling.
        if (ActivityUtils.isTablet()) {
            imgView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        } else {
            imgView.setScaleType(ImageView.ScaleType.CENTER);
        }

        if (imgResId != 0){
            imgView.setImageResource(imgResId);
        }

        // An id of 0, which getInt also returns when the key is absent, hides the image and leaves
        // the page blank.
        imgView.setVisibility(imgResId == 0 ? View.GONE : View.VISIBLE);

        return rootView;
    }
}
