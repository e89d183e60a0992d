/*
 * Supplies a root ViewGroup for tips and a resume callback.
 */
package com.ixlevan.android.tutorial;

import android.view.ViewGroup;

public interface TutorialActivityInterface {
    public ViewGroup getViewRootForTip();

    public void onViewRootResume();
}
