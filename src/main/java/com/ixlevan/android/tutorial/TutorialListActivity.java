/*
 * Gives a ListActivity the tip hooks: tips attach to the content root, and onViewRootResume runs
 * on every resume.
 */
package com.ixlevan.android.tutorial;

import android.app.ListActivity;
import android.view.ViewGroup;

/**
 * Base of the app's screens: tutorial tips are attached to the screen's content root.
 */
public class TutorialListActivity extends ListActivity implements TutorialActivityInterface {

    @Override
    public ViewGroup getViewRootForTip() {
        return (ViewGroup) findViewById(android.R.id.content);
    }

    @Override
    public void onViewRootResume() {
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs after super.onResume, so subclasses react once resumed.
        onViewRootResume();
    }
}
