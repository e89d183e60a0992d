/*
 * Loads the chosen picture downsampled, lets the user drag a square of fixed size over it, and on
 * save scales that square into a JPEG file. onCreate decodes the picture with load, gives it to a
 * CropView and wires the two buttons. save asks the view for the square in picture pixels and
 * passes it to crop. The view exists only when loading succeeded, and save relies on that.
 */
package com.ixlevan.android.profile;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.lorsatec.android.logging.MktLog;
import com.ixlevan.android.utils.FileUtils;
import com.ringcentralapp.android.R;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Crops the picture the user chose (the intent's data) to a square that the user moves over it,
 * and stores it as the profile photo (FileUtils.getRCProfileFileName); the result is RESULT_OK
 * when it was stored.
 */
public class CropImageActivity extends Activity {
    private static final String TAG = "[RC]CropImageActivity";
    /** The side of the stored photo at most, in pixels. */
    static final int MAX_SIDE = 512;

    private Bitmap mBitmap;
    private CropView mCropView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.crop_image_activity);
        // A missing data URI or any decode failure gives null here, which ends the activity before
        // the view or the button listeners are set up.
        mBitmap = load(getIntent().getData());
        if (mBitmap == null) {
            Toast.makeText(this, R.string.crop_image_unreadable, Toast.LENGTH_LONG).show();
            setResult(RESULT_CANCELED);
            finish();
            return;
        }
        mCropView = new CropView(this, mBitmap);
        ((ViewGroup) findViewById(R.id.crop_image_area)).addView(mCropView,
                new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        findViewById(R.id.crop_image_save).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setResult(save() ? RESULT_OK : RESULT_CANCELED);
                finish();
            }
        });
        findViewById(R.id.crop_image_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setResult(RESULT_CANCELED);
                finish();
            }
        });
    }

    /**
     * Decodes in two passes: bounds only, then pixels with a power-of-two inSampleSize. The loop
     * doubles the factor while the smaller side would still reach MAX_SIDE after one more halving.
     * For 3000x2000, 2000/2=1000 passes and 2000/4=500 stops, so the factor is 2 and about
     * 1500x1000 pixels are decoded. A picture whose smaller side is 600 keeps factor 1.
     */
    private Bitmap load(Uri uri) {
        if (uri == null) {
            return null;
        }
        InputStream in = null;
        try {
            in = getContentResolver().openInputStream(uri);
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeStream(in, null, options);
            // The bounds pass has consumed the stream, so it is closed and the URI is opened again
            // for the pixel pass.
            in.close();
            options.inSampleSize = 1;
            while (Math.min(options.outWidth, options.outHeight) / (options.inSampleSize * 2) >= MAX_SIDE) {
                options.inSampleSize *= 2;
            }
            options.inJustDecodeBounds = false;
            in = getContentResolver().openInputStream(uri);
            return BitmapFactory.decodeStream(in, null, options);
        } catch (IOException | RuntimeException e) {
            MktLog.w(TAG, "load failed: " + e);
            return null;
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    // nothing to do
                }
            }
        }
    }

    /**
     * Returns false when there is no profile path, when writing throws, or when compress reports
     * failure. The side is the smaller of the outputX and outputY extras, each defaulting to
     * MAX_SIDE, then kept within 1..MAX_SIDE: 300 and 200 give 200, a 0 gives 1, and 2000 gives
     * 512.
     */
    private boolean save() {
        String path = FileUtils.getRCProfileFileName();
        if (path == null) {
            return false;
        }
        int wanted = Math.min(getIntent().getIntExtra("outputX", MAX_SIDE), getIntent().getIntExtra("outputY", MAX_SIDE));
        Bitmap cropped = crop(mBitmap, mCropView.getCropRect(), Math.min(MAX_SIDE, Math.max(1, wanted)));
        FileOutputStream out = null;
        try {
            // The app makes its folder otherwise only when a message body loads.
            FileUtils.createNomediaFileIfNotExist();
            // FileOutputStream truncates an existing file, so any earlier photo at this path is
            // replaced.
            out = new FileOutputStream(path);
            return cropped.compress(Bitmap.CompressFormat.JPEG, 90, out);
        } catch (IOException e) {
            MktLog.w(TAG, "save failed: " + e);
            return false;
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    // nothing to do
                }
            }
        }
    }

    /** The part of the picture inside the rectangle, scaled to a square of the given side. */
    static Bitmap crop(Bitmap source, Rect rect, int side) {
        Bitmap out = Bitmap.createBitmap(side, side, Bitmap.Config.ARGB_8888);
        // The rectangle from CropView is always square, so scaling it onto this square keeps its
        // proportions. A 1000-pixel crop at side 512 is shrunk by 0.512, with bitmap filtering.
        new Canvas(out).drawBitmap(source, rect, new Rect(0, 0, side, side), new Paint(Paint.FILTER_BITMAP_FLAG));
        return out;
    }

    /** Draws the picture fitted to the view, with a square frame that follows the finger. */
    static class CropView extends View {
        private final Bitmap mBitmap;
        private final Paint mFrame = new Paint();
        private final Paint mShade = new Paint();
        /**
         * Where the picture sits, in view pixels. onDraw computes it, so it stays empty and
         * scale() returns 0 until the first draw.
         */
        private final RectF mImage = new RectF();
        /** The square in picture pixels. */
        private final Rect mCrop = new Rect();
        private float mLastX;
        private float mLastY;

        /**
         * Starts with the largest centred square: a 1500x1000 picture gives side 1000 and
         * (250,0,1250,1000). Later only offset moves it, so its side never changes.
         */
        CropView(Context context, Bitmap bitmap) {
            super(context);
            mBitmap = bitmap;
            int side = Math.min(bitmap.getWidth(), bitmap.getHeight());
            int left = (bitmap.getWidth() - side) / 2;
            int top = (bitmap.getHeight() - side) / 2;
            mCrop.set(left, top, left + side, top + side);
            mFrame.setColor(Color.WHITE);
            mFrame.setStyle(Paint.Style.STROKE);
            mFrame.setStrokeWidth(3);
            mShade.setColor(0x88000000);
        }

        Rect getCropRect() {
            return new Rect(mCrop);
        }

        private float scale() {
            return mImage.width() / mBitmap.getWidth();
        }

        @Override
        protected void onDraw(Canvas canvas) {
            // Fits the whole picture inside the view with a single factor. A 1080x1500 view and a
            // 1500x1000 picture give min(0.72, 1.5)=0.72, so a 1080x720 image is placed 390 pixels
            // down.
            float s = Math.min((float) getWidth() / mBitmap.getWidth(), (float) getHeight() / mBitmap.getHeight());
            float w = mBitmap.getWidth() * s;
            float h = mBitmap.getHeight() * s;
            mImage.set((getWidth() - w) / 2, (getHeight() - h) / 2, (getWidth() + w) / 2, (getHeight() + h) / 2);
            canvas.drawBitmap(mBitmap, null, mImage, null);
            RectF frame = new RectF(mImage.left + mCrop.left * s, mImage.top + mCrop.top * s,
                    mImage.left + mCrop.right * s, mImage.top + mCrop.bottom * s);
            // Four strips shade the picture around the frame: full width above and below it, then
            // left and right only between the frame's top and bottom, so no area is shaded twice.
            canvas.drawRect(mImage.left, mImage.top, mImage.right, frame.top, mShade);
            canvas.drawRect(mImage.left, frame.bottom, mImage.right, mImage.bottom, mShade);
            canvas.drawRect(mImage.left, frame.top, frame.left, frame.bottom, mShade);
            canvas.drawRect(frame.right, frame.top, mImage.right, frame.bottom, mShade);
            canvas.drawRect(frame, mFrame);
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            // Returning true on down is what makes the view receive the move events that follow.
            if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
                mLastX = event.getX();
                mLastY = event.getY();
                return true;
            }
            // The scale check skips moves made before the first draw, when the division below
            // would be by zero.
            if (event.getActionMasked() == MotionEvent.ACTION_MOVE && scale() > 0) {
                // Finger deltas are turned into picture pixels and rounded. Because the last
                // position is updated anyway, a move of under half a picture pixel per event is
                // lost.
                int dx = Math.round((event.getX() - mLastX) / scale());
                int dy = Math.round((event.getY() - mLastY) / scale());
                mLastX = event.getX();
                mLastY = event.getY();
                // Clamps so the square stays on the picture. With (250,0,1250,1000) in a 1500-wide
                // picture, dx is kept within -250..250 and dy within 0..0, so vertical drags do
                // nothing.
                dx = Math.max(-mCrop.left, Math.min(dx, mBitmap.getWidth() - mCrop.right));
                dy = Math.max(-mCrop.top, Math.min(dy, mBitmap.getHeight() - mCrop.bottom));
                mCrop.offset(dx, dy);
                invalidate();
                return true;
            }
            return super.onTouchEvent(event);
        }
    }
}
