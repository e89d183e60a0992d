package com.ixlevan.android.utils.ui;

import android.graphics.Paint;
import android.text.TextUtils;

/**
 * Fits separator-split words into a width and a maximum line count, truncating with "..." where
 * text does not fit.
 */
public class WordsDisplayAlgorithm {

    private Paint mPaint;
    private String[] mWords;
    private String mSplitSymbol;

    public WordsDisplayAlgorithm(Paint pain) {
        mPaint = pain;
    }

    public WordsDisplayAlgorithm(Paint pain, String orignalText, String symbol) {
        mPaint = pain;
        setText(orignalText, symbol);
    }

    /**
     * Empty input returns early and keeps any earlier words. The symbol is a regular expression
     * for split, so characters such as "." or "|" need escaping.
     */
    public void setText(CharSequence orignalText, String symbol) {
        if (TextUtils.isEmpty(orignalText)) {
            return;
        }
        mSplitSymbol = symbol;
        String[] words = orignalText.toString().split(mSplitSymbol);
        if (words != null && words.length > 0) {
            mWords = words;
        }
    }

    /**
     * @param realwidth     The width of the region through which text is shown.
     * @param textViewlines The max lines of the text.
     * @return String The text displayed in the region.
     */
    public String getDisplayText(float realwidth, int textViewlines) {
        // Nothing set yet yields an empty string, never null.
        if (mWords == null) {
            return "";
        }
        Paint paint = mPaint;
        int lines = 1;
        float curLineWidth = 0;
        StringBuilder displayText = new StringBuilder();
        float singleSpaceWidth = paint.measureText(" ");//measure a single space width(px)
        float ellipsisWidth = paint.measureText("...");//measure "..." width(px)

        for (int i = 0; i < mWords.length; i++) {
            String displayName = mWords[i];
            float singleWordWidth = paint.measureText(displayName);
            float totalAddWidth = singleWordWidth;
            float realLineWidth = realwidth - curLineWidth;

            if (!isNewLine(curLineWidth)) {
                // need an expand
                if (needExpand(lines, textViewlines, singleWordWidth, realLineWidth)) {
                    lines++;
                    realLineWidth = realwidth;
                    curLineWidth = 0;
                    displayText.append("\n");
                } else // don't need an expand
                {
                    displayText.append(" ");
                    realLineWidth -= singleSpaceWidth;
                    totalAddWidth += singleSpaceWidth;
                }
            }
            // if need append ellips, we need reserve a space width to append it
            if ((lastLine(lines, textViewlines) && !lastOne(i, mWords.length))
                    || isWidthExceeded(singleWordWidth, realLineWidth)) {
                realLineWidth -= ellipsisWidth;
            }

            // Whether the display name is overed the current TextView or the max lines
            if (isWidthExceeded(singleWordWidth, realLineWidth)) {
                displayText.append(getDisplaySubString(paint, displayName, realLineWidth));//get the display subString
                displayText.append("...");
                // Marking the line as full makes reachMax stop on the last line and forces a wrap
                // before the next word otherwise.
                curLineWidth = realwidth;
            } else {
                displayText.append(displayName);
                curLineWidth += totalAddWidth;
            }

            // Stops only when the last line is both reached and full; an incompletely filled last
            // line keeps taking words.
            if (reachMax(lines, textViewlines, curLineWidth, realwidth)) {
                break;
            }
        }
        return displayText.toString();
    }

    private boolean isNewLine(float curLineWidth) {
        return (curLineWidth == 0);
    }

    private boolean isWidthExceeded(float singleDisplayNameWidth, float realLineWidth) {
        return singleDisplayNameWidth > realLineWidth;
    }

    private boolean needExpand(int lines, int textViewlines, float singleDisplayNameWidth, float realLineWidth) {
        return isWidthExceeded(singleDisplayNameWidth, realLineWidth)
                && !lastLine(lines, textViewlines);
    }

    private boolean reachMax(int lines, int textViewlines, float curLineWidth, float realwidth) {
        return lines >= textViewlines && curLineWidth >= realwidth;
    }

    private boolean lastLine(int curLine, int maxline) {
        return curLine >= maxline;
    }

    private boolean lastOne(int i, int total) {
        return i >= (total - 1);
    }

    /**
     * Get the display text substring with break word through the specified width.
     *
     * @param paint          The paint that used to measure the string width
     * @param strName        The source string
     * @param remainingWidth The available width
     * @return String        The substring that satisfies the width
     */
    private String getDisplaySubString(Paint paint, String strName, float remainingWidth) {
        String tmpStr = "";
        // Check each word to get the max substring through the width
        for (int j = 1; j < strName.length(); j++) {
            tmpStr = strName.substring(0, j);
            float stringWidth = paint.measureText(tmpStr);
            // Returns the longest prefix strictly narrower than the width. If no prefix reaches
            // it, the last tried prefix drops the final character.
            if (stringWidth >= remainingWidth) {
                tmpStr = strName.substring(0, j - 1);
                return tmpStr;
            }
        }
        return tmpStr;
    }
}
