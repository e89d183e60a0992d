/*
 * The Delete button is never a child view. enterRemoveMode measures and lays it out against the
 * swiped row, dispatchDraw paints it over the list at mDeleteRect, and onTouchEvent hit-tests that
 * rectangle itself. mRemovePosition is the only remove-mode state. mSwallowGesture marks a gesture
 * the list has taken over, so ListView never sees its later events.
 */
package com.ixlevan.android.utils.ui.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.Button;
import android.widget.ListView;

import com.ringcentralapp.android.R;

/**
 * List whose rows can be deleted by a sideways swipe, where the list allows it (setRemoveable).
 * The swipe puts the list in remove mode: a Delete button shows at the right of that row. A tap
 * on it asks the DelConfirmListener when one is set (which answers with afterDeleteConfirm or
 * cancelRemoveMode), or removes the row at once through the RemoveListener. Any other touch in
 * remove mode only leaves remove mode.
 */
public class RCMListView extends ListView {

    public interface DelConfirmListener {
        void onDelConfirm(View item, int pos);
    }

    public interface RemoveListener {
        void remove(int pos);
    }

    /**
     * The minimum sideways distance in pixels before a move counts as a swipe.
     */
    private final int mTouchSlop;
    private final Button mDeleteButton;
    /**
     * The button's bounds in list coordinates, fixed when remove mode is entered.
     */
    private final Rect mDeleteRect = new Rect();
    private boolean mRemoveable;
    /**
     * INVALID_POSITION means the list is not in remove mode.
     */
    private int mRemovePosition = INVALID_POSITION;
    private RemoveListener mRemoveListener;
    private DelConfirmListener mDelConfirmListener;
    private View.OnTouchListener mOutSideTouchListener;

    private float mDownX;
    private float mDownY;
    /**
     * The position under the finger at the down. INVALID_POSITION when the down missed every row,
     * and then no swipe can start.
     */
    private int mDownPosition = INVALID_POSITION;
    /**
     * Set when the current gesture is handled as remove-mode input, and cleared on each new down.
     */
    private boolean mSwallowGesture;

    public RCMListView(Context c, AttributeSet a) {
        super(c, a);
        mTouchSlop = ViewConfiguration.get(c).getScaledTouchSlop();
        mDeleteButton = new Button(c);
        mDeleteButton.setText(R.string.delete);
    }

    public void setRemoveable(boolean removeable) {
        mRemoveable = removeable;
        // Turning removal off also takes away any Delete button already shown.
        if (!removeable) {
            cancelRemoveMode(false);
        }
    }

    public void setRemoveListener(RemoveListener listener) {
        mRemoveListener = listener;
    }

    public void setDelConfirmListener(DelConfirmListener listener) {
        mDelConfirmListener = listener;
    }

    /** Sees every touch first; a touch it consumes goes no further. */
    public void setOutSideTouchListener(View.OnTouchListener listener) {
        mOutSideTouchListener = listener;
    }

    public void setComfirmFocused(boolean focused) {
        mDeleteButton.setFocusable(focused);
        if (focused) {
            mDeleteButton.requestFocus();
        }
    }

    public boolean isRemoveMode() {
        return mRemovePosition != INVALID_POSITION;
    }

    public int getRemovePosition() {
        return mRemovePosition;
    }

    /** Shows the Delete button on the row at {@code position}. */
    public void enterRemoveMode(int position) {
        // A row scrolled out of view gives null, and then nothing happens.
        View row = getChildAt(position - getFirstVisiblePosition());
        if (!mRemoveable || row == null) {
            return;
        }
        mRemovePosition = position;
        // The height is exactly the row's height and the width is unspecified, so the button takes
        // the natural width of its text.
        mDeleteButton.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
                MeasureSpec.makeMeasureSpec(row.getHeight(), MeasureSpec.EXACTLY));
        int w = mDeleteButton.getMeasuredWidth();
        // Right-aligned inside the right padding, with the row's top and bottom. For example, list
        // width 720, no padding and a 160-wide button give left 560 and right 720.
        mDeleteRect.set(getWidth() - getPaddingRight() - w, row.getTop(), getWidth() - getPaddingRight(),
                row.getBottom());
        // Laid out at the origin because dispatchDraw translates the canvas to mDeleteRect before
        // drawing it.
        mDeleteButton.layout(0, 0, mDeleteRect.width(), mDeleteRect.height());
        invalidate();
    }

    public void cancelRemoveMode(boolean animate) {
        if (isRemoveMode()) {
            mRemovePosition = INVALID_POSITION;
            invalidate();
        }
    }

    /** The deletion was confirmed: the row goes and remove mode ends. */
    public void afterDeleteConfirm(int pos) {
        // Remove mode ends before the listener runs, so the button is not left painted at a
        // position another row may fill after the removal.
        cancelRemoveMode(false);
        if (mRemoveListener != null) {
            mRemoveListener.remove(pos);
        }
    }

    private void onDeleteClicked() {
        int pos = mRemovePosition;
        // row is null when that position has scrolled out of view.
        View row = getChildAt(pos - getFirstVisiblePosition());
        if (mDelConfirmListener != null) {
            // Remove mode stays on while the listener asks. It has to end it with
            // afterDeleteConfirm or cancelRemoveMode.
            mDelConfirmListener.onDelConfirm(row, pos);
        } else {
            afterDeleteConfirm(pos);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // The outside listener runs before anything else, even in remove mode.
        if (mOutSideTouchListener != null && mOutSideTouchListener.onTouch(this, ev)) {
            return true;
        }
        int action = ev.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN) {
            mDownX = ev.getX();
            mDownY = ev.getY();
            mDownPosition = pointToPosition((int) mDownX, (int) mDownY);
            mSwallowGesture = false;
            // In remove mode every down is taken. Outside the button it ends remove mode, and on
            // the button it waits for the up.
            if (isRemoveMode()) {
                mSwallowGesture = true;
                if (!mDeleteRect.contains((int) mDownX, (int) mDownY)) {
                    cancelRemoveMode(true);
                }
                return true;
            }
        }
        // A swallowed gesture never reaches ListView, so no item click or scroll follows from it.
        if (mSwallowGesture) {
            // A delete counts only when the finger lifts inside the button while remove mode is
            // still on.
            if (action == MotionEvent.ACTION_UP && isRemoveMode()
                    && mDeleteRect.contains((int) ev.getX(), (int) ev.getY())) {
                onDeleteClicked();
            }
            return true;
        }
        if (action == MotionEvent.ACTION_MOVE && mRemoveable && mDownPosition != INVALID_POSITION) {
            float dx = Math.abs(ev.getX() - mDownX);
            float dy = Math.abs(ev.getY() - mDownY);
            // Past the slop and more than twice as wide as tall. With slop 16, dx 30 and dy 10
            // give 30 > 16 and 30 > 20, which is a swipe. dx 30 and dy 20 fail 30 > 40, so
            // ListView scrolls.
            if (dx > mTouchSlop && dx > dy * 2) {
                enterRemoveMode(mDownPosition);
                mSwallowGesture = true;
                // ListView already saw the earlier events, so a synthetic cancel makes it drop its
                // pressed state and any scroll it began.
                MotionEvent cancel = MotionEvent.obtain(ev);
                cancel.setAction(MotionEvent.ACTION_CANCEL);
                super.onTouchEvent(cancel);
                cancel.recycle();
                return true;
            }
        }
        return super.onTouchEvent(ev);
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        // Drawn after the children so that the button sits above the row.
        super.dispatchDraw(canvas);
        if (isRemoveMode()) {
            canvas.save();
            canvas.translate(mDeleteRect.left, mDeleteRect.top);
            mDeleteButton.draw(canvas);
            canvas.restore();
        }
    }
}
