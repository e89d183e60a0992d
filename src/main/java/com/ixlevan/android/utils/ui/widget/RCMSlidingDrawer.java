/*
 * Slides the content child with setTranslationX between 0 (closed) and menuWidth (open). The menu
 * view is visible only while open or dragging. onInterceptTouchEvent records the down and watches
 * moves, so children keep their taps. Once checkDragStart accepts a drag, the rest of the gesture
 * comes to onTouchEvent, which follows the finger and settles the state on release. Touches do
 * nothing until setContent has been called.
 */
package com.ixlevan.android.utils.ui.widget;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import java.util.ArrayList;

/**
 * The main screens' drawer: the content slides right to uncover the menu behind it. Item 0 is the
 * open menu, item 1 the content. A sideways drag on the content (not on an ignored view, such as a
 * search bar) moves it; on release it opens when dragged past a third of the menu's width. Each
 * change is told to the screen when it is an OnOpenOrCloseMenuListener (0 open, 1 closed).
 */
public class RCMSlidingDrawer extends FrameLayout {

    public interface OnOpenOrCloseMenuListener {
        void onShowOrHideMenu(int openOrClose);
    }

    /**
     * The open width as a share of the drawer's width. For example, 1000 px gives 800 px, and a
     * release opens past 266.67 px.
     */
    private static final float MENU_WIDTH_PART = 0.8f;

    private View mContent;
    private View mBehind;
    /**
     * 0 is open and 1 is closed. The drawer starts closed.
     */
    private int mCurrentItem = 1;
    private final ArrayList<View> mIgnoredViews = new ArrayList<View>();
    private final int mTouchSlop;
    private float mDownX;
    private float mDownY;
    private float mStartOffset;
    private boolean mDragging;
    private boolean mIgnoreGesture;

    public RCMSlidingDrawer(Context c) {
        this(c, null);
    }

    public RCMSlidingDrawer(Context c, AttributeSet a) {
        super(c, a);
        mTouchSlop = ViewConfiguration.get(c).getScaledTouchSlop();
    }

    public void setContent(View content) {
        // A view that already has a parent cannot be added, so it is removed from that parent
        // first.
        if (content.getParent() != this) {
            if (content.getParent() instanceof ViewGroup) {
                ((ViewGroup) content.getParent()).removeView(content);
            }
            addView(content, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        }
        mContent = content;
        // Puts new content at the current state's offset. Before layout getWidth is 0, so an open
        // state gets offset 0 until it is set again.
        applyOffset(mCurrentItem == 0 ? menuWidth() : 0);
    }

    public void setCustomViewBehind(View behind) {
        mBehind = behind;
    }

    public void addIgnoredView(View view) {
        if (!mIgnoredViews.contains(view)) {
            mIgnoredViews.add(view);
        }
    }

    public boolean isMenuOpen() {
        return mCurrentItem == 0;
    }

    public int getCurrentItem() {
        return mCurrentItem;
    }

    public void setCurrentItem(int item) {
        setCurrentItem(item, false);
    }

    public void setCurrentItem(int item, boolean smoothScroll) {
        // Any value other than 0 counts as closed.
        int target = item == 0 ? 0 : 1;
        applyOffset(target == 0 ? menuWidth() : 0);
        if (mBehind != null) {
            mBehind.setVisibility(target == 0 ? View.VISIBLE : View.INVISIBLE);
        }
        // The listener hears only real changes, not repeated calls with the same item.
        if (target != mCurrentItem) {
            mCurrentItem = target;
            if (getContext() instanceof OnOpenOrCloseMenuListener) {
                ((OnOpenOrCloseMenuListener) getContext()).onShowOrHideMenu(target);
            }
        }
    }

    private int menuWidth() {
        // This is 0 before layout.
        return (int) (getWidth() * MENU_WIDTH_PART);
    }

    private void applyOffset(float offset) {
        if (mContent != null) {
            // Clamped so the content never goes left of 0 or past the open width, however far the
            // finger goes.
            mContent.setTranslationX(Math.max(0, Math.min(offset, menuWidth())));
        }
    }

    private boolean isOnIgnoredView(MotionEvent ev) {
        // Raw touch coordinates are compared with each shown ignored view's global visible rect.
        Rect rect = new Rect();
        for (View view : mIgnoredViews) {
            if (view.isShown() && view.getGlobalVisibleRect(rect)
                    && rect.contains((int) ev.getRawX(), (int) ev.getRawY())) {
                return true;
            }
        }
        return false;
    }

    private void startGesture(MotionEvent ev) {
        mDownX = ev.getX();
        mDownY = ev.getY();
        // Starting from the current translation lets a drag begun while open move from menuWidth.
        mStartOffset = mContent.getTranslationX();
        mDragging = false;
        // Decided once at the down, so a gesture that starts on an ignored view never drags.
        mIgnoreGesture = isOnIgnoredView(ev);
    }

    /** Whether the finger has moved far enough sideways, off an ignored view, to drag. */
    private boolean checkDragStart(MotionEvent ev) {
        float dx = ev.getX() - mDownX;
        // Sideways here means past the slop and wider than tall. For example, with slop 16, dx 40
        // and dy 30 start a drag. Once set, mDragging stays true until release.
        if (!mIgnoreGesture && Math.abs(dx) > mTouchSlop && Math.abs(dx) > Math.abs(ev.getY() - mDownY)) {
            mDragging = true;
            // The menu shows as soon as the content starts to slide.
            if (mBehind != null) {
                mBehind.setVisibility(View.VISIBLE);
            }
        }
        return mDragging;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (mContent == null) {
            return false;
        }
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                startGesture(ev);
                // The down always goes on to the children.
                return false;
            case MotionEvent.ACTION_MOVE:
                // Returning true steals the gesture. The children get a cancel, and later events
                // go to onTouchEvent.
                return checkDragStart(ev);
            default:
                return false;
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (mContent == null) {
            return super.onTouchEvent(ev);
        }
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // No child took the touch: the drawer keeps the gesture in case it becomes a drag.
                startGesture(ev);
                return true;
            case MotionEvent.ACTION_MOVE:
                if (mDragging || checkDragStart(ev)) {
                    // For example, open at 800 with the finger moved 300 left gives 500.
                    applyOffset(mStartOffset + ev.getX() - mDownX);
                }
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (mDragging) {
                    mDragging = false;
                    // Past a third of the menu width opens, otherwise it closes, so 500 > 266.67
                    // stays open. A tap with no drag leaves the state alone.
                    setCurrentItem(mContent.getTranslationX() > menuWidth() / 3f ? 0 : 1, true);
                }
                return true;
            default:
                // Every event is claimed so that the rest of the gesture keeps arriving here.
                return true;
        }
    }
}
