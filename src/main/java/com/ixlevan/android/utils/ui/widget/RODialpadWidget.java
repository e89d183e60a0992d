/*
 * Stacks its children in one full-width column. onMeasure asks for the first child's natural size
 * times the row count; onLayout divides the height into rowCount + 1 equal slots. The second child
 * gets two slots plus the rounding remainder, and every other child gets one slot.
 */
package com.ixlevan.android.utils.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

// Dialpad widget arranges its children in a single column; the row count is any.
public class RODialpadWidget extends ViewGroup {

    /**
     * Fixed at one column and zero padding; the view's own padding attributes are not read.
     */
    private final int mColumns = 1;
    private int mPaddingTop = 0;
    private int mPaddingLeft = 0;
    private int mPaddingRight = 0;
    private int mPaddingBottom = 0;

    public RODialpadWidget(Context context) {
        super(context);
    }

    public RODialpadWidget(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public RODialpadWidget(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int buttonTop = mPaddingTop;
        int rowCount = getRows();
        // Worked example: height 503 with 4 children gives 503 / 5 = 100 per slot and a difference
        // of 3. Row 1 is then 203 px high, and the rows span 0–100, 100–303, 303–403 and 403–503.
        int buttonHeight = (getHeight() - mPaddingBottom - mPaddingTop) / (rowCount + 1);
        int buttonWidth = (getWidth() - mPaddingLeft - mPaddingRight) / mColumns;
        int bHeight = buttonHeight;
        int bWidth = buttonWidth;
        int difference = getHeight() - (rowCount + 1) * buttonHeight;
        for (int row = 0; row < rowCount; row++) {
            int left = mPaddingLeft;
            bHeight = buttonHeight;
            // The second row takes a double height plus the leftover space
            if (row == 1) {
                bHeight = buttonHeight + buttonHeight + difference;
            }
            for (int col = 0; col < mColumns; col++) {
                int child = col + row*mColumns;
                // Stops on a partial last row; with one column every row has its child.
                if (child >= getChildCount()) break;
                getChildAt(child).layout(left, buttonTop, left+bWidth, buttonTop+bHeight);
                left += bWidth;
            }
            buttonTop+=bHeight;
        }
    }

    private int getRows() {
        // Ceiling division; with one column it equals the child count.
        return (getChildCount()+mColumns-1)/mColumns;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = mPaddingLeft+mPaddingRight;
        int height = mPaddingTop+mPaddingBottom;
        // The first child's size stands in for every row. The widget expects at least one child
        // here.
        View c = getChildAt(0);
        c.measure(MeasureSpec.UNSPECIFIED, MeasureSpec.UNSPECIFIED);
        for (int i=1;i<getChildCount();i++ ) {
            View c1 = getChildAt(i);
            c1.measure(MeasureSpec.UNSPECIFIED, MeasureSpec.UNSPECIFIED);
        }
        height += c.getMeasuredHeight() * getRows();
        // resolveSize fits the wish to the parent's spec: 320 px requested under an exact 500 px
        // spec becomes 500, and under an at-most 300 px spec becomes 300.
        height = resolveSize(height, heightMeasureSpec);
        width += c.getMeasuredWidth() * mColumns;
        width = resolveSize(width, widthMeasureSpec);

        setMeasuredDimension(width, height);
    }
}
