/*
 * A ProgressBar that resizes layers of a LayerDrawable progress drawable by hand before the normal
 * drawing. The main bar layer's right edge is set to the current fraction of the full width, and
 * an interim covering layer either takes that width itself or sits one pixel inside the bar.
 * setProgress invalidates so each change is redrawn with new bounds.
 */
package com.ixlevan.android.cloud.storage.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.util.AttributeSet;
import android.widget.ProgressBar;

import com.ringcentralapp.android.R;

public class CloudStorageProgressBar extends ProgressBar {

    public CloudStorageProgressBar(final Context context) {

        super(context);
    }

    public CloudStorageProgressBar(final Context context,
                                   final AttributeSet attibutes) {

        super(context, attibutes);
    }

    public CloudStorageProgressBar(final Context context,
                                   final AttributeSet attibutes, final int defStyle) {

        super(context, attibutes, defStyle);
    }

    @Override
    protected synchronized void onDraw(Canvas canvas) {
        Drawable d = getProgressDrawable();

        // Only a LayerDrawable is adjusted; any other drawable, or none, is drawn unchanged by
        // super.onDraw.
        if ((d != null) && (d instanceof LayerDrawable)) {
            float progressPercent;
            // A max of zero or less gives a fraction of 0 instead of dividing by it.
            if (getMax() > 0) {
                progressPercent = (float) getProgress() / (float) getMax();
            } else {
                progressPercent = 0;
            }

            LayerDrawable ld = (LayerDrawable) d;

            Drawable barDraw = ld
                    .findDrawableByLayerId(R.id.cloud_storage_file_loading_progress_item);

            int width = (ld.getBounds().right - ld.getBounds().left);

            if (barDraw != null) {
                Rect rect = barDraw.copyBounds();
                // Rounds to the nearest pixel: width 200 at progress 37 of 100 gives 200 × 0.37 +
                // 0.5 = 74.5, so the right edge is left + 74.
                rect.right = rect.left + (int) ((width * progressPercent) + 0.5f);
                barDraw.setBounds(rect);
            }

            Drawable coveringDraw = ld
                    .findDrawableByLayerId(R.id.cloud_storage_file_loading_progress_interim_item);

            if (coveringDraw != null) {
                if (barDraw == null) {
                    // Without a bar layer, the covering layer takes the progress width itself.
                    Rect rect = coveringDraw.getBounds();
                    rect.right = rect.left + (int) ((width * progressPercent) + 0.5f);
                    coveringDraw.setBounds(rect);
                } else {
                    Rect rect = barDraw.copyBounds();
                    // Insets the covering layer one pixel each side of the bar, e.g. bar 0..74
                    // gives 1..73; an edge moves only while the rectangle stays valid.
                    rect.left = (rect.left + 1 <= rect.right) ? (rect.left + 1)
                            : rect.left;
                    rect.right = (rect.right > 0) ? (rect.right - 1) : rect.right;
                    coveringDraw.setBounds(rect);
                }
            }
        }

        super.onDraw(canvas);
    }

    @Override
    public synchronized void setProgress(final int progress) {

        super.setProgress(progress);
        // Forces onDraw to run again so the layer bounds follow the new value.
        invalidate();
    }

}
