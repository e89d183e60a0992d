/*
 * Gives a FragmentActivity the tip hooks: tips attach to the content root, and onViewRootResume
 * runs after each resume. isTipShowing lets screens ask whether a tip covers them.
 */
package com.ixlevan.android.tutorial;

import android.support.v4.app.FragmentActivity;
import android.view.ViewGroup;

/**
 * Base of the app's screens: tutorial tips are attached to the screen's content root.
 */
public class TutorialFragmentActivity extends FragmentActivity implements TutorialActivityInterface {

    @Override
    public ViewGroup getViewRootForTip() {
        // The content root is looked up by android.R.id.content on each call, not cached.
        return (ViewGroup) findViewById(android.R.id.content);
    }

    @Override
    public void onViewRootResume() {
    }

    /** A tutorial tip is over the screen; this build attaches none. */
    public boolean isTipShowing() {
        return false;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs after super.onResume, so subclasses react once the activity is resumed.
        onViewRootResume();
    }
}
