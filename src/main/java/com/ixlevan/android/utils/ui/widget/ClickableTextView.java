/*
 * Shows a single line of text cut to a fixed width and, when the text does not fit, a clickable
 * dots label after it; clicking the dots expands the text to up to ten lines. The width is the
 * screen width minus three dots-label widths, and it can be narrowed once through setWidth. After
 * the dots are clicked, setText calls are ignored until setDotsGone rebuilds the child views and
 * clears the click and width flags.
 */
package com.ixlevan.android.utils.ui.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.Paint;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixlevan.android.R;
import com.ixlevan.android.RCMConstants;

public class ClickableTextView extends LinearLayout {

    /**
     * Used as a pixel size, because both text views are sized with COMPLEX_UNIT_PX.
     */
    private static int DEFAULT_TEXT_SIZE = 16; // 16px;
    private static int DEFAULT_TEXT_COLOR = Color.BLACK;
    private int mTextColor = DEFAULT_TEXT_COLOR;
    private float mTextSizePixel = DEFAULT_TEXT_SIZE;
    private String mOriText = "";
    private String mContent;
    private boolean mExpanded = false;
    private TextView mDots;
    private TextView mText;
    private View mRoot;
    private int mTextWidth = 0;
    private String mTextStyle = "";
    private boolean mIsSetWidth = false;
    private boolean mIsClicked = false;

    public ClickableTextView(Context context) {
        super(context);
        init(context);
    }

    public ClickableTextView(Context context, AttributeSet attr) {
        super(context, attr);
        // Attributes are read before init runs, since init applies the size, color and style to
        // the child views; only indexes present in the XML are visited.
        TypedArray ta = context.obtainStyledAttributes(attr,
                R.styleable.ClickableTextView, 0, 0);
        int n = ta.getIndexCount();
        for (int i = 0; i < n; ++i) {
            int num = ta.getIndex(i);
            switch (num) {
                case 2: // text size
                    mTextSizePixel = ta.getDimension(num, DEFAULT_TEXT_SIZE);
                    break;
                case 3: // text color
                    mTextColor = ta.getColor(num, DEFAULT_TEXT_COLOR);
                    break;
                case 1: // text style
                    mTextStyle = ta.getString(1);
                    break;
                default:
                    break;
            }
        }
        ta.recycle();
        init(context);
    }

    public void setDotsGone(Context context) {
        // init inflates the layout only while mRoot is null, so this call reuses the views, but it
        // recomputes mTextWidth from the screen width, which undoes an earlier setWidth; clearing
        // mIsSetWidth lets setWidth apply again.
        init(context);
        mIsSetWidth = false;
        mIsClicked = false;
    }

    private void init(Context context) {
        if (null == mRoot) {
            mRoot = inflate(context, com.ringcentralapp.android.R.layout.customtext, this);
        }
        mRoot.setFocusable(true);
        mRoot.setFocusableInTouchMode(true);
        mDots = (TextView) findViewById(com.ringcentralapp.android.R.id.mainDots);
        mDots.setVisibility(GONE);
        // Size must be set before getDotsWidth below measures the dots text, since that
        // measurement uses this paint.
        mDots.setTextSize(TypedValue.COMPLEX_UNIT_PX, mTextSizePixel);
        mDots.setTextColor(mTextColor);
        mDots.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG );

        mDots.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                if (!mExpanded) {
                    onDotsClicked();
                }
            }
        });

        mText = (TextView) findViewById(com.ringcentralapp.android.R.id.mainText);
        if ("bold".equals(mTextStyle)) {
            mText.getPaint().setFakeBoldText(true);
        }
        mText.setTextSize(TypedValue.COMPLEX_UNIT_PX, mTextSizePixel);
        mText.setTextColor(mTextColor);
        mTextWidth = RCMConstants.screenWidth - getDotsWidth() * 3;
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(mTextWidth, LayoutParams.WRAP_CONTENT);
        mText.setSingleLine(true);

        mText.setLayoutParams(lp);
    }

    public void setWidth(int setLeft) {
        if (!mIsSetWidth) {
            mIsSetWidth = true;
            // Only the first call subtracts, so repeated calls with the same offset do not keep
            // shrinking the text.
            mTextWidth -= setLeft;
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(mTextWidth, LayoutParams.WRAP_CONTENT);
            mText.setSingleLine(true);
            mText.setLayoutParams(lp);
        }
    }

    private int getDotsWidth() {
        TextPaint mPaint;
        mPaint = mDots.getPaint();
        return (int) mPaint.measureText(mDots.getText().toString());
    }

    public void setText(String text) {
        if (!mIsClicked) {
            if (null == text)
                text = "";
            mContent = text;
            mExpanded = false;
            mOriText = text;
            mText.setText(mContent);

            this.mText.measure(this.getMeasuredWidth(), this.getMeasuredHeight());

            this.mDots.setVisibility(View.GONE);
            String newText = getTruncText(mContent, mText);
            // breakText counts the characters that fit in mTextWidth; for example, if 20 of 30
            // characters fit, 20 < 30, so the dots are shown and the text is replaced by its first
            // 20 characters. Empty text gives 0 against 0 and shows no dots.
            if (newText.length() < this.mText.length()) {

                this.mDots.setVisibility(View.VISIBLE);
                this.mText.measure(this.getMeasuredWidth(), this.getMeasuredHeight());
                newText = getTruncText(mContent, mText);

                this.mText.setText(newText);
            }
        }
    }

    private void onDotsClicked() {
        mIsClicked = true;
        // INVISIBLE rather than GONE keeps the dots' space in the layout while the text switches
        // to full width and multiple lines.
        this.mDots.setVisibility(View.INVISIBLE);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        this.mText.setSingleLine(false);
        this.mText.setMaxLines(10);
        this.mText.setLayoutParams(lp);
        this.mText.setText(mContent);
        mExpanded = true;
    }

    private String getTruncText(String text, TextView v) {
        String ret = "";
        Paint pt = v.getPaint();
        int maxChars = pt.breakText(text, true, mTextWidth, null);
        ret = text.substring(0, maxChars);

        return ret;
    }
}
