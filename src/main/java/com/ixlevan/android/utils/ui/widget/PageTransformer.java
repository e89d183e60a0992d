/*
 * Callback that adjusts a page view for a float position.
 */
package com.ixlevan.android.utils.ui.widget;

public interface PageTransformer {
    void transformPage(android.view.View page, float position);
}
