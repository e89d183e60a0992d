// Plain stand-in for the Radaee PDF library's page view (a renderer; not served; see README,
// stubs/): it lays the document's pages out one below the other, scaled to the window's width,
// scrolls them by touch and draws each visible page as a plain white sheet with its number.
package com.radaee.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.MotionEvent;

import com.radaee.pdf.Document;

public abstract class PDFView {
    public static class PDFPos {
        public int pageno;
        public float x;
        /** Distance from the bottom of the page, in pixels. */
        public float y;
    }

    public interface PDFViewListener {
        void OnPDFPosChanged(PDFPos pos);

        boolean OnPDFDoubleTapped(float x, float y);

        boolean OnPDFSingleTapped(float x, float y);

        void OnPDFLongPressed(float x, float y);

        void OnPDFShowPressed(float x, float y);

        void OnPDFSelectEnd();

        void OnPDFFound(boolean found);

        void OnPDFInvalidate(boolean post);

        void OnPDFPageDisplayed(Canvas canvas, PDFVPage page);

        void OnPDFSelecting(Canvas canvas, int[] rect1, int[] rect2);
    }

    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Document mDoc;
    private PDFViewListener mListener;
    private PDFVPage[] mPages = new PDFVPage[0];
    private int mGap;
    private int mBackColor;
    private int mWinW;
    private int mWinH;
    private float mScale;
    private float mMinScale;
    private float mY;
    private float mLastTouchY;

    protected PDFView(Context context) {
    }

    public void vOpen(Document doc, int gap, int backColor, PDFViewListener listener) {
        mDoc = doc;
        mGap = gap;
        mBackColor = backColor;
        mListener = listener;
        mPages = new PDFVPage[doc.GetPageCount()];
        for (int i = 0; i < mPages.length; i++) {
            mPages[i] = new PDFVPage(i);
        }
        layout();
    }

    public void vClose() {
        mDoc = null;
        mListener = null;
        mPages = new PDFVPage[0];
    }

    public void vResize(int w, int h) {
        mWinW = w;
        mWinH = h;
        float widest = 1;
        for (int i = 0; i < mPages.length; i++) {
            widest = Math.max(widest, mDoc.GetPageWidth(i));
        }
        mMinScale = (w - 2f * mGap) / widest;
        mScale = Math.max(mScale, mMinScale);
        layout();
    }

    private void layout() {
        int y = mGap;
        for (int i = 0; i < mPages.length; i++) {
            PDFVPage page = mPages[i];
            page.mWidth = (int) (mDoc.GetPageWidth(i) * mScale);
            page.mHeight = (int) (mDoc.GetPageHeight(i) * mScale);
            page.mX = Math.max(mGap, (mWinW - page.mWidth) / 2);
            page.mY = y;
            y += page.mHeight + mGap;
        }
        scrollTo(mY);
    }

    private void scrollTo(float y) {
        float bottom = mPages.length == 0 ? 0 : mPages[mPages.length - 1].mY + mPages[mPages.length - 1].mHeight + mGap;
        mY = Math.max(0, Math.min(y, bottom - mWinH));
    }

    public int vGetWinW() {
        return mWinW;
    }

    public int vGetWinH() {
        return mWinH;
    }

    public float vGetY() {
        return mY;
    }

    public float vGetScale() {
        return mScale;
    }

    public float vGetMinScale() {
        return mMinScale;
    }

    /**
     * The x and y arguments are ignored in this stub, so the zoom is not kept about that point as
     * in the Radaee view; the pages are only rescaled and the scroll offset clamped to the new
     * height.
     */
    public void vSetScale(float scale, float x, float y) {
        mScale = Math.max(scale, mMinScale);
        layout();
        invalidate();
    }

    public PDFVPage vGetPage(int pageno) {
        return pageno >= 0 && pageno < mPages.length ? mPages[pageno] : null;
    }

    public PDFPos vGetPos(int x, int y) {
        PDFPos pos = new PDFPos();
        float docY = mY + y;
        for (PDFVPage page : mPages) {
            if (page.mY <= docY) {
                pos.pageno = page.mPageNo;
            }
        }
        PDFVPage page = vGetPage(pos.pageno);
        if (page != null) {
            pos.x = (x - page.mX) / mScale;
            pos.y = page.mY + page.mHeight - docY;
        }
        return pos;
    }

    public void vSetPos(PDFPos pos, int x, int y) {
        PDFVPage page = pos == null ? null : vGetPage(pos.pageno);
        if (page != null) {
            scrollTo(page.mY + page.mHeight - pos.y - y);
            if (mListener != null) {
                mListener.OnPDFPosChanged(vGetPos(0, 0));
            }
            invalidate();
        }
    }

    /**
     * Only a vertical drag is followed in this stub: taps, long presses, flings and pinches call
     * no listener method, where the Radaee view reports them through OnPDFSingleTapped,
     * OnPDFDoubleTapped and OnPDFLongPressed.
     */
    public boolean vTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mLastTouchY = event.getY();
                return true;
            case MotionEvent.ACTION_MOVE:
                scrollTo(mY - (event.getY() - mLastTouchY));
                mLastTouchY = event.getY();
                if (mListener != null) {
                    mListener.OnPDFPosChanged(vGetPos(0, 0));
                }
                invalidate();
                return true;
            default:
                return false;
        }
    }

    /**
     * Empty in this stub, since it starts no fling or zoom; the Radaee view advances its scroll
     * animation from this call.
     */
    public void vComputeScroll() {
    }

    public void vDraw(Canvas canvas) {
        canvas.drawColor(mBackColor);
        mPaint.setTextSize(Math.max(12, 24 * mScale));
        for (PDFVPage page : mPages) {
            float top = page.mY - mY;
            if (top + page.mHeight < 0 || top > mWinH) {
                continue;
            }
            mPaint.setColor(Color.WHITE);
            canvas.drawRect(page.mX, top, page.mX + page.mWidth, top + page.mHeight, mPaint);
            mPaint.setColor(Color.DKGRAY);
            canvas.drawText(String.valueOf(page.mPageNo + 1), page.mX + page.mWidth / 2f, top + page.mHeight / 2f, mPaint);
            if (mListener != null) {
                mListener.OnPDFPageDisplayed(canvas, page);
            }
        }
    }

    private void invalidate() {
        if (mListener != null) {
            mListener.OnPDFInvalidate(false);
        }
    }
}
