package com.ixlevan.android.tutorial.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

import com.ixlevan.android.tutorial.TutorialTargetViewInterface;

/**
 * A layout that a tutorial tip can point at.
 */
public class TutorialRelativeLayout extends RelativeLayout implements TutorialTargetViewInterface {

    public TutorialRelativeLayout(Context context) {
        super(context);
    }

    public TutorialRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TutorialRelativeLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
}
