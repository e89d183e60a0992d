/*
 * Stand-in for the SwipeBackLayout library (me.imid.swipebacklayout.lib), which no package
 * registry serves: a small working replacement with what the app calls. It wraps an activity's
 * content; dragging the content from the left edge to the right and letting go past a third of
 * the width (or flinging it) closes the activity. Views that the app adds to it besides the
 * content stay hidden behind it.
 */
package me.imid.swipebacklayout.lib;

import android.app.Activity;
import android.content.Context;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class SwipeBackLayout extends FrameLayout {
    public static final int EDGE_LEFT = 1;
    public static final int EDGE_RIGHT = 2;
    public static final int EDGE_TOP = 4;
    public static final int EDGE_BOTTOM = 8;
    public static final int EDGE_ALL = EDGE_LEFT | EDGE_RIGHT | EDGE_BOTTOM;

    private static final float SCROLL_THRESHOLD = 1f / 3f;

    private Activity mActivity;
    private View mContentView;
    private boolean mEnable = true;
    private int mEdgeFlags = EDGE_LEFT;
    private final int mEdgeSize;
    private final int mTouchSlop;
    private final int mMinFlingVelocity;
    private float mDownX;
    private float mDownY;
    private boolean mTracking;
    private boolean mVertical;
    private boolean mDragging;
    private VelocityTracker mVelocityTracker;

    public SwipeBackLayout(Context context) {
        super(context);
        float density = context.getResources().getDisplayMetrics().density;
        mEdgeSize = (int) (20 * density + 0.5f);
        ViewConfiguration vc = ViewConfiguration.get(context);
        mTouchSlop = vc.getScaledTouchSlop();
        mMinFlingVelocity = vc.getScaledMinimumFlingVelocity() * 8;
    }

    /** Moves the activity's content into this layout, which takes its place in the window. */
    public void attachToActivity(Activity activity) {
        mActivity = activity;
        ViewGroup decor = (ViewGroup) activity.getWindow().getDecorView();
        View decorChild = decor.getChildAt(0);
        if (decorChild == null || decorChild == this) {
            return;
        }
        decor.removeView(decorChild);
        addView(decorChild, 0);
        setContentView(decorChild);
        decor.addView(this);
    }

    public void setContentView(View view) {
        mContentView = view;
        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).setVisibility(getChildAt(i) == view ? VISIBLE : INVISIBLE);
        }
    }

    public void setEnableGesture(boolean enable) {
        mEnable = enable;
    }

    public void setEdgeTrackingEnabled(int edgeFlags) {
        mEdgeFlags = edgeFlags;
    }

    public void setEdgeSize(int size) {
        // the edge size follows the screen density
    }

    /** Closes the activity as if its content had been swiped away. */
    public void scrollToFinishActivity() {
        // The content jumps off screen at once and the activity finishes with no transition, where
        // the library first slides the content out with an animation.
        View content = mContentView != null ? mContentView : (getChildCount() > 0 ? getChildAt(0) : null);
        if (content != null) {
            if ((mEdgeFlags & EDGE_TOP) != 0 && (mEdgeFlags & EDGE_LEFT) == 0) {
                content.setTranslationY(getHeight());
            } else {
                content.setTranslationX(getWidth());
            }
        }
        if (mActivity != null && !mActivity.isFinishing()) {
            mActivity.finish();
            mActivity.overridePendingTransition(0, 0);
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Only the left and top edges start a drag in this stub; EDGE_RIGHT and EDGE_BOTTOM, which
        // the library also swipes from, are stored but never followed, so EDGE_ALL behaves like
        // EDGE_LEFT here.
        if (!mEnable || (mEdgeFlags & (EDGE_LEFT | EDGE_TOP)) == 0) {
            return super.onInterceptTouchEvent(ev);
        }
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mDownX = ev.getX();
                mDownY = ev.getY();
                mVertical = (mEdgeFlags & EDGE_TOP) != 0 && mDownY <= mEdgeSize;
                mTracking = mVertical || ((mEdgeFlags & EDGE_LEFT) != 0 && mDownX <= mEdgeSize);
                mDragging = false;
                break;
            case MotionEvent.ACTION_MOVE:
                float along = mVertical ? ev.getY() - mDownY : ev.getX() - mDownX;
                float across = mVertical ? ev.getX() - mDownX : ev.getY() - mDownY;
                if (mTracking && along > mTouchSlop && Math.abs(along) > Math.abs(across)) {
                    mDragging = true;
                    startVelocity(ev);
                    return true;
                }
                break;
            default:
                mTracking = false;
                break;
        }
        return super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (!mDragging) {
            return super.onTouchEvent(ev);
        }
        View content = mContentView != null ? mContentView : getChildAt(0);
        if (mVelocityTracker != null) {
            mVelocityTracker.addMovement(ev);
        }
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_MOVE:
                // Only the content moves in this stub; the library also draws an edge shadow and
                // dims what lies behind while dragging.
                if (content != null) {
                    if (mVertical) {
                        content.setTranslationY(Math.max(0, ev.getY() - mDownY));
                    } else {
                        content.setTranslationX(Math.max(0, ev.getX() - mDownX));
                    }
                }
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                float moved = mVertical ? ev.getY() - mDownY : ev.getX() - mDownX;
                float size = mVertical ? getHeight() : getWidth();
                float velocity = 0;
                if (mVelocityTracker != null) {
                    mVelocityTracker.computeCurrentVelocity(1000);
                    velocity = mVertical ? mVelocityTracker.getYVelocity() : mVelocityTracker.getXVelocity();
                    mVelocityTracker.recycle();
                    mVelocityTracker = null;
                }
                mDragging = false;
                mTracking = false;
                boolean finish = ev.getActionMasked() == MotionEvent.ACTION_UP
                        && (moved > size * SCROLL_THRESHOLD || velocity > mMinFlingVelocity);
                if (finish) {
                    scrollToFinishActivity();
                } else if (content != null) {
                    content.setTranslationX(0);
                    content.setTranslationY(0);
                }
                return true;
            default:
                return true;
        }
    }

    private void startVelocity(MotionEvent ev) {
        if (mVelocityTracker == null) {
            mVelocityTracker = VelocityTracker.obtain();
        }
        mVelocityTracker.addMovement(ev);
    }
}
