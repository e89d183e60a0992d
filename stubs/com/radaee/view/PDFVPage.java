// Plain stand-in for the Radaee PDF library's laid-out page (a renderer; not served; see README,
// stubs/): where a page stands in the view, in pixels.
package com.radaee.view;

public class PDFVPage {
    final int mPageNo;
    int mX;
    int mY;
    int mWidth;
    int mHeight;

    PDFVPage(int pageNo) {
        mPageNo = pageNo;
    }

    public int GetPageNo() {
        return mPageNo;
    }

    public int GetX() {
        return mX;
    }

    public int GetY() {
        return mY;
    }

    public int GetWidth() {
        return mWidth;
    }

    public int GetHeight() {
        return mHeight;
    }
}
