/*
 * Shows one string in an inner TextView, cutting it to fit the available width and adding a dots
 * marker the user can tap to reveal the whole string. Callers push text through setText, which
 * clears the cached width, marks the state for recalculation and then runs calculator. calculator
 * also runs from the inner view's onSizeChanged, because before the first measure pass the parent
 * width is zero and nothing can be computed. The outer fields hold the shared state: the text, the
 * cached width, whether the text is cut and whether the user has expanded it. Once expanded, later
 * recalculations keep the full text until setText brings new text or clearSetting resets it.
 */
package com.ixlevan.android.utils.ui.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.Paint;
import android.text.Html;
import android.text.Spanned;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lorsatec.android.logging.MktLog;
import com.ixlevan.android.R;

/**
 * A TextView which can auto show full context if it is clicked, otherwise auto
 * hide the extra content.
 */
public final class ExpandableTextView extends LinearLayout {
    private static String TAG = "ExpandableTextView";
    private static int DEFAULT_TEXT_SIZE = 16;
    private static int DEFAULT_TEXT_COLOR = Color.BLACK;

    /**
     * Never null after intSubView, because setText stores an empty string for null.
     */
    private String mText;
    private float mTextWidth = 0;
    private String mDotsText;
    private float mDotsTextWidth = 0;
    /**
     * True only while the shown text is cut with the dots marker; the touch handler expands the
     * text only in that state.
     */
    private boolean mLinesable;
    /**
     * Content width used by the last calculation; zero forces a new calculation on the next call,
     * because any positive measured width differs from it.
     */
    private int mMaxWidth = 0;

    private int mTextColor = DEFAULT_TEXT_COLOR;
    /**
     * Applied with COMPLEX_UNIT_PX, so the value is in pixels and the default means 16 px, not 16
     * sp.
     */
    private float mTextSizePixel = DEFAULT_TEXT_SIZE;
    private String mTextStyle = "";
    private InnerTextView mInnerTextView;

    /**
     * Width of the tap zone at the right edge, as a multiple of the dots width: with dots 20 px
     * wide and a view 300 px wide, an up event with x between 260 and 300 expands the text.
     */
    private float mAreaRatio = 2.0f;
    /**
     * Set by a tap on the dots; while it is true, calculator shows the full text whatever the
     * width.
     */
    private boolean mIsClicked = false;
    /**
     * Forces calculator to run even when the width is unchanged; setText sets it and calculator
     * clears it.
     */
    private boolean mRestable = true;
    /**
     * -1 means no max-lines attribute was given, which leaves the TextView default.
     */
    private int mMaxLines = -1;

    // Initially -1 is set to gravity attribute
    private int mGravity = -1;

    /**
     * Auto hide the extra text and show an elipsize indicator which is clickable
     * to expand to the full text.
     */
    private class InnerTextView extends TextView {
        public InnerTextView(Context context, AttributeSet attrs) {
            super(context, attrs);
        }

        public InnerTextView(Context context) {
            super(context);
        }

        /**
         * Caculate how many letters in text view can be shown, all extra text
         * should be hide.
         */
        public void calculator() {
            if (mText == null) {
                return;
            }

            // Uses the outer layout's measured width, which is zero before the first measure pass;
            // the later onSizeChanged call tries again.
            int parentMaxWidth = ExpandableTextView.this.getMeasuredWidth();
            if (parentMaxWidth == 0) {
                MktLog.i(TAG, "textview does not onSizeChage");
                return;
            }
            int parentLeftPadding = ExpandableTextView.this.getPaddingLeft();
            int parentRightPadding = ExpandableTextView.this.getPaddingRight();
            int maxWidth = parentMaxWidth - parentLeftPadding
                    - parentRightPadding;
            // Skips the work when the width is unchanged and no new text is pending, since the
            // shown text would come out the same.
            if (!(mMaxWidth != maxWidth || mRestable)) {
                return;
            }

            mRestable = false;
            mMaxWidth = maxWidth;
            Paint paint = this.getPaint();

            mTextWidth = paint.measureText(mText);
            // The full text is shown when it fits or when the user has already expanded it.
            if (mTextWidth <= maxWidth || mIsClicked) {
                mLinesable = false;
                setText(mText);
                if (!isLayoutRequested()) {
                    requestLayout();
                }
            } else {
                mLinesable = true;

                // Per-character widths let the loop find the longest prefix that still leaves room
                // for the dots.
                float[] widths = new float[mText.length()];
                paint.getTextWidths(mText, widths);

                // Caculate how many letters can be displayed in the given width
                if (mDotsTextWidth == 0) {
                    // Measured once, on the first cut, and reused by later calls and by the touch
                    // handler's tap zone.
                    mDotsTextWidth = paint.measureText(mDotsText);
                }

                // Adds widths while the running sum is below the room left after the dots, then
                // keeps one character fewer than the index where it stopped. With a 100 px width,
                // 10 px dots and 8 px characters, the sum is 88 at index 11 and 96 at index 12, so
                // count becomes 11. count stays at the length when the loop never stops early, and
                // becomes -1 when the dots alone fill the width.
                int count = 0;
                float sumWidth = 0;
                count = widths.length;
                for (int index = 0; index < widths.length; index++) {
                    if (sumWidth < maxWidth
                            - mDotsTextWidth) {
                        sumWidth += widths[index];
                    } else {
                        count = index - 1;
                        break;
                    }
                }

                // Set the substring
                if (count == widths.length || count == -1) {
                    // Reached when no cut point was found or the dots leave no room; the full text
                    // is shown instead of a cut one.
                    setText(mText);
                    if (!isLayoutRequested()) {
                        requestLayout();
                    }
                } else {
                    // Keeps the first count characters and appends the dots text.
                    Spanned cutDotsText = Html.fromHtml("<u>" + mDotsText
                            + "</u>");
                    this.setText(mText.substring(0, count) + cutDotsText);

                    if (!isLayoutRequested()) {
                        requestLayout();
                    }
                }
            }
        }

        /**
         * Once the layout has changed, minor adjust the text, in particular,
         * recalculate the elipsize indicator location.
         */
        @Override
        protected void onSizeChanged(int w, int h, int oldw, int oldh) {
            // Runs before the superclass call and reads the outer layout's width rather than w, so
            // the cached-width check decides whether anything changes.
            calculator();

            super.onSizeChanged(w, h, oldw, oldh);
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            int inputCode = event.getAction();
            switch (inputCode) {
            case MotionEvent.ACTION_UP:
                // Expands only on an up event inside the right-edge tap zone while the text is
                // cut; setting mIsClicked stops later size changes from cutting the text again.
                if (mLinesable
                        && event.getX() > getWidth() - mAreaRatio
                        * mDotsTextWidth && event.getX() < getWidth()) {
                    mLinesable = false;
                    mIsClicked = true;
                    this.setText(mText);
                }
                break;
            default:
                break;
            }
            // Returns true for every event so this view keeps receiving the touch stream through
            // to the up event.
            return true;
        }
    }

    public ExpandableTextView(Context context, AttributeSet attrs) {
        super(context, attrs);

        // Attribute indexes 1 to 5 map to style, size, color, max lines and gravity, and any other
        // index is ignored. They must be read before intSubView, which applies them.
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.ClickableTextView, 0, 0);
        int indexCount = a.getIndexCount();
        for ( int i = 0; i < indexCount; i++ ) {
            int attr = a.getIndex( i );
            switch ( attr ) {
            case 1:
                mTextStyle = a.getString(attr);
                break;
            case 2:
                mTextSizePixel = a.getDimension( attr, DEFAULT_TEXT_SIZE);
                break;
            case 3:
                mTextColor = a.getColor( attr, DEFAULT_TEXT_COLOR );
                break;
            case 4:
                mMaxLines = a.getInt(attr, -1);
                break;
            case 5:
                mGravity = a.getInt(attr, -1);
                break;
            default:
                break;
            }
        }
        a.recycle();
        intSubView();
    }

    /**
     * Without attributes, every setting keeps its default.
     */
    public ExpandableTextView(Context context) {
        super(context);
        intSubView();
    }

    /**
     * Do some initialization, such as, create view.
     */
    private void intSubView() {
        mText = "";
        mIsClicked = false;
        mDotsText = getContext().getResources().getString(
                com.ringcentralapp.android.R.string.expandable_text_dots);
        mInnerTextView = new InnerTextView(getContext());
        // Gravity values 0, 1 and 2 select left, center and right; any other value leaves the
        // TextView default.
        if(mGravity != -1) {
            switch (mGravity) {
            case 0:
                mInnerTextView.setGravity(Gravity.LEFT);
                break;
            case 1:
                mInnerTextView.setGravity(Gravity.CENTER);
                break;
            case 2:
                mInnerTextView.setGravity(Gravity.RIGHT);
                break;
            }
        }
        mInnerTextView.setText(mText);
        // Only the exact string bold turns on fake bold; any other style value is ignored.
        if("bold".equals(mTextStyle)) {
            mInnerTextView.getPaint().setFakeBoldText(true);
        }
        mInnerTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, mTextSizePixel);
        mInnerTextView.setTextColor(mTextColor);
        if(mMaxLines != -1) {
            mInnerTextView.setMaxLines(mMaxLines);
        }
        this.addView(mInnerTextView);
        // Layout params exist only after addView, which supplies defaults; they are then changed
        // so the inner view fills the width and wraps its height.
        ViewGroup.LayoutParams params = mInnerTextView.getLayoutParams();
        params.width = ViewGroup.LayoutParams.MATCH_PARENT;
        params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
    }

    /**
     * Reset the text view when the parent layout has changed.
     */
    public void clearSetting() {
        // Does not recalculate by itself; the next calculator run, such as on a size change, sees
        // the zero width, recomputes and cuts the text again.
        mMaxWidth = 0;
        mIsClicked = false;
    }

    /**
     * Must call this method to push text to the subview.
     *
     * @param text string
     */
    public void setText(String text) {
        // Recalculates when the text changes or is not expanded, so passing the same text while
        // expanded keeps it expanded, and new text collapses it again.
        if (mText == null || !mText.equals(text) || !mIsClicked) {
            mMaxWidth = 0;
            mIsClicked = false;
            mText = (text == null) ? "" : text;
            mRestable = true;
            mInnerTextView.calculator();
        }
    }
}
