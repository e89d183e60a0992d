/*
 * Gives a support Fragment the tip hooks: tips attach to the fragment's own view, and
 * onViewRootResume runs on every resume.
 */
package com.ixlevan.android.tutorial;

import android.support.v4.app.Fragment;
import android.view.ViewGroup;

/**
 * Base of the main screen's fragments: tutorial tips are attached to the fragment's view.
 */
public class TutorialFragment extends Fragment implements TutorialActivityInterface {

    @Override
    public ViewGroup getViewRootForTip() {
        // Null before the view is created, after it is destroyed, or when the view is not a
        // ViewGroup.
        return getView() instanceof ViewGroup ? (ViewGroup) getView() : null;
    }

    @Override
    public void onViewRootResume() {
    }

    @Override
    public void onResume() {
        super.onResume();
        onViewRootResume();
    }
}
