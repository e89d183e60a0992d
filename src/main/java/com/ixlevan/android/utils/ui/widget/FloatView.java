/*
 * Builds a draggable floating window that shows the conference display code and a close button,
 * positioned through the window manager rather than a parent layout. The constructor fills the
 * window parameters obtained from the application object, restores the last saved position and
 * inflates the content. Touch handling moves the window as the finger drags, through
 * updateViewPosition, and on release saves the on-screen position so the next instance opens in
 * the same place. Close hands removal to the application object.
 */
package com.ixlevan.android.utils.ui.widget;

import android.content.Context;
import android.graphics.Rect;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ixlevan.android.IxleVanApp;
import com.ixlevan.android.encryption.InMemoryPreferences;
import com.ixlevan.android.utils.FloatingPreferenceManager;
import com.ringcentralapp.android.R;

public class FloatView extends RelativeLayout {
    private float mTouchX;
    private float mTouchY;
    private float x;
    private float y;
    private WindowManager windowManager = (WindowManager) getContext()
            .getApplicationContext().getSystemService("window");
    /**
     * Parameters come from the application object, are changed in the constructor and are passed
     * to updateViewLayout on each move.
     */
    private WindowManager.LayoutParams windowManagerParams = ((IxleVanApp) getContext()
            .getApplicationContext()).getWindowParams();
    private RelativeLayout mBtnClose;
    private TextView mFloatingCode;

    private FloatingPreferenceManager mPreferenceManager = null;

    public FloatView(final Context context) {
        super(context);
        setBackgroundResource(R.drawable.bg_floating_view);
        mPreferenceManager = new FloatingPreferenceManager(getContext());
        windowManagerParams.flags = 40;
        windowManagerParams.type = 2002;
        // Top-left gravity makes x and y plain offsets from the screen's top-left corner, matching
        // the values saved on release.
        windowManagerParams.gravity = Gravity.TOP | Gravity.LEFT;
        windowManagerParams.format = 1;
        windowManagerParams.x = (int) mPreferenceManager.getFloatX();
        windowManagerParams.y = (int) mPreferenceManager.getFloatY();
        windowManagerParams.width = WindowManager.LayoutParams.WRAP_CONTENT;
        windowManagerParams.height = WindowManager.LayoutParams.WRAP_CONTENT;

        View layout = inflate(context, R.layout.float_layout, null);

        mFloatingCode = (TextView) layout.findViewById(R.id.floating_code);
        InMemoryPreferences preferences = new InMemoryPreferences(context);
        String displayCode = preferences.getConferenceDisplayCode();
        // Longer codes get smaller text: more than 15 characters uses the small size, 10 to 15 the
        // medium size, and 9 or fewer keeps the layout size. A null code leaves the text unset.
        if(displayCode != null) {
            if(displayCode.length() > 15) {
                mFloatingCode
                        .setTextSize(TypedValue.COMPLEX_UNIT_PX,
                                getResources().getDimension(
                                        R.dimen.fcc_participate_number_text_size_small));
            } else if (displayCode.length() > 9) {
                mFloatingCode
                        .setTextSize(TypedValue.COMPLEX_UNIT_PX,
                                getResources().getDimension(
                                        R.dimen.fcc_participate_number_text_size_medium));
            }
            mFloatingCode.setText(displayCode);
        }

        mBtnClose = (RelativeLayout) layout
                .findViewById(R.id.floating_close_layout);
        // Close does not remove the view itself; it asks the application object to remove it.
        mBtnClose.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                ((IxleVanApp) context.getApplicationContext())
                        .removeView();
            }
        });
        addView(layout);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Raw y is shifted up by the status bar height, which is the top of the visible frame, so
        // it matches window coordinates below the bar.
        Rect frame = new Rect();
        getWindowVisibleDisplayFrame(frame);
        int statusBarHeight = frame.top;
        this.x = event.getRawX();
        this.y = event.getRawY() - statusBarHeight;

        DisplayMetrics dm = getContext().getResources().getDisplayMetrics();
        int screenWidth = dm.widthPixels;

        switch (event.getAction()) {
        case MotionEvent.ACTION_DOWN:
            // Offset of the finger inside the view, subtracted on each move so the view does not
            // jump to put its corner under the finger.
            this.mTouchX = event.getX();
            this.mTouchY = event.getY();
            break;
        case MotionEvent.ACTION_MOVE:
            // Moves only while the finger is more than 35 px from both side edges of the screen.
            if (this.x > 35.0F && screenWidth - this.x > 35.0F) {
                updateViewPosition();
            }
            break;
        case MotionEvent.ACTION_UP:
            // The resting screen position is saved for the next FloatView constructor to read.
            int[] location = new int[2];
            getLocationOnScreen(location);
            mPreferenceManager.setFloatX(location[0]);
            mPreferenceManager.setFloatY(location[1]);
            this.mTouchY = 0.0F;
            this.mTouchX = 0.0F;
            break;
        default:
            break;
        }
        // Consuming every event is what lets the move and up events reach this view.
        return true;
    }

    private void updateViewPosition() {
        // Example: a raw x of 200 with the finger 30 px into the view gives a window x of 170.
        this.windowManagerParams.x = ((int) (this.x - this.mTouchX));
        this.windowManagerParams.y = ((int) (this.y - this.mTouchY));
        this.windowManager.updateViewLayout(this, this.windowManagerParams);
    }
}
