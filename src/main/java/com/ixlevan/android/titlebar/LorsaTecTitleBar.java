/*
 * The constructor inflates the bar's layout and finds its parts. It then sets the starting title,
 * buttons and photo from the TitleBar attributes, showing the photo only when no left content was
 * given. The public setters later switch the left slot between the photo, the text button and the
 * image. Every side button reports through the same onClick to the registered HeaderClickListener.
 */
package com.ixlevan.android.titlebar;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ringcentralapp.android.R;

/**
 * The title bar of the main screens (fragments): the user's photo or a back image on the left,
 * or a left text button; the title; a right text button or a right image button. Taps on the side
 * buttons go to a HeaderClickListener. Layouts set the TitleBar attributes.
 */
public class LorsaTecTitleBar extends RelativeLayout implements View.OnClickListener {

    /**
     * The left callback covers both the left text button and the left image, and the right one
     * covers both right buttons.
     */
    public interface HeaderClickListener {
        void onLeftButtonClicked();

        void onRightButtonClicked();
    }

    protected final TextView mTitle;
    protected final Button mLeftButton;
    protected final ImageButton mLeftImage;
    protected final Button mRightButton;
    protected final ImageButton mRightImage;
    protected final View mPhoto;
    /**
     * Captured in the constructor, before anything changes the padding.
     */
    private final float mDefaultBottomPadding;
    private HeaderClickListener mListener;
    private String mScreenName;

    public LorsaTecTitleBar(Context c, AttributeSet a) {
        super(c, a);
        // Inflating with this as the root adds the layout's views as children, so the findViewById
        // calls below find them.
        inflate(c, R.layout.rc_title_bar, this);
        mTitle = (TextView) findViewById(R.id.title);
        mLeftButton = (Button) findViewById(R.id.btnTopLeft);
        mLeftImage = (ImageButton) findViewById(R.id.btnTopLeftImage);
        mRightButton = (Button) findViewById(R.id.btnTopRight);
        mRightImage = (ImageButton) findViewById(R.id.btnTopRightImage);
        mPhoto = findViewById(R.id.layout_photo);
        mDefaultBottomPadding = getPaddingBottom();
        // This view handles the clicks of all four side buttons and passes them on in onClick.
        mLeftButton.setOnClickListener(this);
        mLeftImage.setOnClickListener(this);
        mRightButton.setOnClickListener(this);
        mRightImage.setOnClickListener(this);

        // The attributes are read by raw index, so 0 to 5 must match each attribute's position in
        // the TitleBar styleable array.
        TypedArray t = c.obtainStyledAttributes(a, com.ixlevan.android.R.styleable.TitleBar);
        String title = t.getString(0);
        String left = t.getString(1);
        String right = t.getString(2);
        Drawable leftImage = t.getDrawable(3);
        Drawable rightImage = t.getDrawable(4);
        // When the layout does not set the attribute, showsProfileByDefault decides, so a subclass
        // can change the default.
        boolean showProfile = t.getBoolean(5, showsProfileByDefault());
        // TypedArray must be recycled after use, and every value is read before this line.
        t.recycle();
        if (title != null) {
            mTitle.setText(title);
        }
        // A button or image is shown only when its attribute is given; otherwise it keeps the
        // visibility from rc_title_bar.
        if (left != null) {
            mLeftButton.setText(left);
            mLeftButton.setVisibility(View.VISIBLE);
        }
        if (right != null) {
            mRightButton.setText(right);
            mRightButton.setVisibility(View.VISIBLE);
        }
        if (leftImage != null) {
            mLeftImage.setImageDrawable(leftImage);
            mLeftImage.setVisibility(View.VISIBLE);
        }
        if (rightImage != null) {
            mRightImage.setImageDrawable(rightImage);
            mRightImage.setVisibility(View.VISIBLE);
        }
        // Example: with showProfile true but a left text or left image given, the photo stays
        // GONE. Only the left content matters, not the right.
        mPhoto.setVisibility(showProfile && left == null && leftImage == null ? View.VISIBLE : View.GONE);
    }

    /** Whether the photo shows when the layout does not say; the main screens' bar shows it. */
    protected boolean showsProfileByDefault() {
        return false;
    }

    public void setButtonsClickCallback(HeaderClickListener listener) {
        mListener = listener;
    }

    @Override
    public void onClick(View v) {
        // Without a listener, taps on the side buttons do nothing.
        if (mListener == null) {
            return;
        }
        if (v == mLeftButton || v == mLeftImage) {
            mListener.onLeftButtonClicked();
        } else if (v == mRightButton || v == mRightImage) {
            mListener.onRightButtonClicked();
        }
    }

    /** The name of the screen that shows this bar, as told to accessibility services. */
    public void setCurrentScreenName(String name) {
        mScreenName = name;
        // The name is stored and also set as the content description.
        setContentDescription(name);
    }

    public String getCurrentScreenName() {
        return mScreenName;
    }

    public void setText(int resId) {
        mTitle.setText(resId);
    }

    public void setTitleVisibility(int visibility) {
        mTitle.setVisibility(visibility);
    }

    /** A left text button takes the place of the photo. */
    public void setLeftText(int resId) {
        mLeftButton.setText(resId);
        mLeftButton.setVisibility(View.VISIBLE);
        mLeftImage.setVisibility(View.GONE);
        mPhoto.setVisibility(View.GONE);
    }

    /** The back image takes the place of the photo and of the left text button. */
    public void setLeftImageVisible() {
        // Only visibility changes here; the image is whatever the layout or the attribute set.
        mLeftImage.setVisibility(View.VISIBLE);
        mLeftButton.setVisibility(View.GONE);
        mPhoto.setVisibility(View.GONE);
    }

    /** The photo takes the left place back from the left buttons. */
    public void showProfile() {
        mLeftButton.setVisibility(View.GONE);
        mLeftImage.setVisibility(View.GONE);
        mPhoto.setVisibility(View.VISIBLE);
    }

    /**
     * Only the photo is hidden; neither left button is shown in its place.
     */
    public void hideProfile() {
        mPhoto.setVisibility(View.GONE);
    }

    public void setRightText(int resId) {
        // Only the label changes; setRightVisibility shows or hides the button.
        mRightButton.setText(resId);
    }

    public void setRightVisibility(int visibility) {
        mRightButton.setVisibility(visibility);
    }

    public void setRightBtnEnabled(boolean enabled) {
        mRightButton.setEnabled(enabled);
    }

    public void setRightImageRes(int resId) {
        // Only the image changes; setRightImageVisibility shows or hides it.
        mRightImage.setImageResource(resId);
    }

    public void setRightImageVisibility(int visibility) {
        mRightImage.setVisibility(visibility);
    }

    public void setRightImageBtnEnabled(boolean enabled) {
        mRightImage.setEnabled(enabled);
    }

    /** The bottom padding the bar was made with, for screens that change its background. */
    public float getDefaultBottomPadding() {
        return mDefaultBottomPadding;
    }
}
