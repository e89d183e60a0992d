/*
 * Builds a new square bitmap holding a circle painted from the photo and shows that in place of
 * the photo.
 */
package com.ixlevan.android.utils.ui.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.widget.ImageView;

/** A contact's or the user's photo, cut to a circle. */
public class ContactPhotoView extends ImageView {

    public ContactPhotoView(Context c, AttributeSet a) {
        super(c, a);
    }

    public void setContactPhoto(Bitmap photo) {
        // The photo must not be null. The shorter side sets the square: a 200 by 300 photo gives a
        // 200 by 200 circle.
        int side = Math.min(photo.getWidth(), photo.getHeight());
        Bitmap round = Bitmap.createBitmap(side, side, Bitmap.Config.ARGB_8888);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        // The shader samples the photo from its top-left corner, so a non-square photo contributes
        // its top or left square; CLAMP only matters beyond the photo's edges.
        paint.setShader(new BitmapShader(photo, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));
        // Anti-aliasing on the paint smooths the circle's edge; pixels outside it stay transparent
        // in the ARGB_8888 bitmap.
        new Canvas(round).drawCircle(side / 2f, side / 2f, side / 2f, paint);
        setImageBitmap(round);
    }
}
