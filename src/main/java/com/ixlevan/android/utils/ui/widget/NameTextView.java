/*
 * Recomputes its text whenever the name list or the view's width changes. fit measures the joined
 * names with the view's own paint and, when they overflow, adds names one at a time until the next
 * one plus the count of those left out would not fit. A width of zero or less, as before layout,
 * shows every name, and onSizeChanged fits again once a real width is known.
 */
package com.ixlevan.android.utils.ui.widget;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * One line of recipient names: as many whole names as fit the width, comma-separated, then "+N"
 * for the names left out. The first name is always shown, cut short if it alone is too long.
 */
public class NameTextView extends TextView {

    private ArrayList<String> mNames = new ArrayList<String>();

    public NameTextView(Context c, AttributeSet a) {
        super(c, a);
        setSingleLine(true);
        setEllipsize(TextUtils.TruncateAt.END);
    }

    public void setNameList(ArrayList<String> names) {
        // A copy, so later changes to the caller's list do not change what is fitted. A null list
        // becomes empty.
        mNames = names == null ? new ArrayList<String>() : new ArrayList<String>(names);
        fit(getWidth() - getPaddingLeft() - getPaddingRight());
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Only a real width change refits, and an empty list has nothing to fit.
        if (w != oldw && !mNames.isEmpty()) {
            fit(w - getPaddingLeft() - getPaddingRight());
        }
    }

    private void fit(int available) {
        String all = TextUtils.join(", ", mNames);
        // With a single name there is nothing to count away, so it is set whole and the END
        // ellipsize cuts it.
        if (available <= 0 || getPaint().measureText(all) <= available || mNames.size() < 2) {
            setText(all);
            return;
        }
        StringBuilder shown = new StringBuilder(mNames.get(0));
        int count = 1;
        while (count < mNames.size()) {
            String next = shown + ", " + mNames.get(count);
            // Counts the names still left out if this one is added.
            String rest = " +" + (mNames.size() - count - 1);
            // The last name needs no suffix. Example with ["Ann","Bob","Cy"] too wide: at count 1,
            // "Ann, Bob +1" is measured and Bob is added if it fits. At count 2 Cy is the last
            // name, so "Ann, Bob, Cy" is measured alone, and if it overflows the text becomes
            // "Ann, Bob +1".
            if (getPaint().measureText(count + 1 == mNames.size() ? next : next + rest) > available) {
                break;
            }
            shown.append(", ").append(mNames.get(count));
            count++;
        }
        if (count < mNames.size()) {
            // count is the number of names shown, so the suffix counts all the rest.
            shown.append(" +").append(mNames.size() - count);
        }
        setText(shown);
    }
}
