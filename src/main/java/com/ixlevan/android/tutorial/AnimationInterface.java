/*
 * Declares a fade-in animation contract whose callback reports when the animation starts.
 */
package com.ixlevan.android.tutorial;

import android.view.View;

interface AnimationInterface {

    public void fadeIn(View target, long duration, AnimationStartListener allback);

    public interface AnimationStartListener {
       public void onAnimationStart();
    }
}
