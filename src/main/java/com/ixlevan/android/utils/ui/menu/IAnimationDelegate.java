package com.ixlevan.android.utils.ui.menu;

public interface IAnimationDelegate {
    public void onAnimationStart(boolean isOpen);

    // onAnimationEnd is invoked when the bottom animation is completed
    public void onAnimationEnd(int openMenuItemIndex, boolean isOpen, boolean isVisible);

    public void onBottomPopMenuChanged(int newOpenItemIndex);
}
