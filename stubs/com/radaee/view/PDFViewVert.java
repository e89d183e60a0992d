// Plain stand-in for the Radaee PDF library's vertical page view (a renderer; not served; see
// README, stubs/).
package com.radaee.view;

import android.content.Context;

public class PDFViewVert extends PDFView {
    public PDFViewVert(Context context) {
        super(context);
    }
}
