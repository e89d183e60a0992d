/*
 * Marks a RelativeLayout as a tip target by implementing TutorialTargetViewInterface. It adds no
 * behavior and can be inflated from XML.
 */
package com.ixlevan.android.tutorial.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

import com.ixlevan.android.tutorial.TutorialTargetViewInterface;

/** A RelativeLayout that a tutorial tip can point at (its views extend it). */
public class TutorialRelativeLayout extends RelativeLayout implements TutorialTargetViewInterface {

    public TutorialRelativeLayout(Context c, AttributeSet a) {
        super(c, a);
    }
}
