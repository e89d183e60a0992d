/*
 * Adds typed access to the header's children by looking each one up by id in mView on every call;
 * nothing is cached, so a call always sees the current child. The constructor reads two extra
 * HeaderBar attributes after the base class has built the header, and it finds the optional slide
 * view once. The menu button's unread receiver must be registered and unregistered on the same
 * activity, in that order, through the two observer methods.
 */
package com.ixlevan.android.utils.ui.widget;

import android.app.Activity;
import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.ringcentralapp.android.R;

/**
 * The header bar of the app's screens: title, text or image buttons on each side, the menu button
 * with its unread indicator, and the send-progress strip of the reply screens (all from
 * RingOutBasHeaderViewBase). Layouts set the HeaderBar attributes; headerBackground gives the
 * bar's background and headerShowSlide shows the slide handle under it.
 */
public class HeaderViewBase extends RingOutBasHeaderViewBase {

    private View mSlide;

    public HeaderViewBase(Context c, AttributeSet attrs) {
        super(c, attrs);
        // Index 6 holds a background resource and index 7 the slide flag; a missing background (0)
        // keeps the base class's background.
        TypedArray a = c.obtainStyledAttributes(attrs, com.ixlevan.android.R.styleable.HeaderBar);
        int background = a.getResourceId(6, 0);
        boolean showSlide = a.getBoolean(7, false);
        a.recycle();
        if (background != 0) {
            setHeaderBackgroundResource(background);
        }
        // The layout may have no slide view, so mSlide can be null, and setSlideVisibility checks
        // for that.
        mSlide = mView.findViewById(R.id.slide);
        setSlideVisibility(showSlide ? View.VISIBLE : View.GONE);
    }

    /**
     * Each accessor casts the view found by its id, so a layout where that id is a different view
     * type throws ClassCastException.
     */
    private Button rightButton() {
        return (Button) mView.findViewById(R.id.btnTopRight);
    }

    private ImageButton leftImageButton() {
        return (ImageButton) mView.findViewById(R.id.btnTopLeftImage);
    }

    public ImageButton getRightImageButton() {
        return (ImageButton) mView.findViewById(R.id.btnTopRightImage);
    }

    private TopMenuButton menuButton() {
        return (TopMenuButton) mView.findViewById(R.id.menu_button);
    }

    public boolean isRightVisible() {
        return rightButton().getVisibility() == View.VISIBLE;
    }

    public boolean isRighImageBtnEnabled() {
        return getRightImageButton().isEnabled();
    }

    /** The reply screens send with the right button: both its text and image forms follow. */
    public void setRightEnabledForVoipReplyMessage(boolean isEnabled) {
        // Both forms are set, so the send state stays the same whichever of the two the screen
        // shows.
        rightButton().setEnabled(isEnabled);
        getRightImageButton().setEnabled(isEnabled);
    }

    public void setLeftImageEnabled(boolean isEnabled) {
        leftImageButton().setEnabled(isEnabled);
    }

    /** Shows the left image button with this picture in place of the left text button. */
    public void setLeftImageRes(int resId) {
        ImageButton left = leftImageButton();
        left.setImageResource(resId);
        // The text button is removed from layout (GONE) so the image button takes its place
        // without leaving a gap.
        mView.findViewById(R.id.btnTopLeft).setVisibility(View.GONE);
        left.setVisibility(View.VISIBLE);
        // Clicks go to this header's own click handling, as for its other buttons.
        left.setOnClickListener(this);
    }

    public void setLeftImageResScaleType() {
        leftImageButton().setScaleType(ImageView.ScaleType.CENTER_INSIDE);
    }

    public void setHeaderBackgroundResource(int resId) {
        mView.setBackgroundResource(resId);
    }

    public void setSlideVisibility(int visibility) {
        if (mSlide != null) {
            mSlide.setVisibility(visibility);
        }
    }

    /** The reset-password title is long: it is drawn at four fifths of the header's text size. */
    public void setRestPasswordTitleTextSize() {
        TextView title = (TextView) mView.findViewById(R.id.title);
        // getTextSize is in pixels, so the new size is set in pixels too; each call scales the
        // current size, so 20 px becomes 16 px, and a second call gives 12.8 px.
        title.setTextSize(TypedValue.COMPLEX_UNIT_PX, title.getTextSize() * 0.8f);
    }

    /** Sets the header's title and gives the screen the same title. */
    public void setNameText(String name, Activity activity) {
        setNameText(name);
        // The activity title is what accessibility services and the recent-apps list show, so it
        // matches the header.
        activity.setTitle(name);
    }

    public void registerTopMenuObserver(Activity activity) {
        // Delegates to TopMenuButton, which keeps the menu's unread indicator current while the
        // activity is registered.
        menuButton().registerUnreadIndicatorReceiver(activity);
    }

    public void unregisterTopMenuObserver(Activity activity) {
        menuButton().unregisterUnreadIndicatorReceiver(activity);
    }
}
