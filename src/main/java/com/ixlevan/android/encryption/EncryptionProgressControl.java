/*
 * Draws a circular progress outline that grows clockwise from the top, or a full circle in the
 * error colour once an error is flagged. Callers pass a percentage to setProgress, which raises a
 * target angle and starts a chain of ProgressRunnable steps on the view's handler. Each step moves
 * the shown angle 3.6 degrees (one percent) and redraws. Each non-error onDraw reports the drawn
 * angle to the callback that was last passed in. Paint, geometry and path are built lazily on the
 * first draw.
 */
package com.ixlevan.android.encryption;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.View;

import com.ringcentralapp.android.R;

public class EncryptionProgressControl extends View {

    /**
     * Created in the constructor, so it is bound to the Looper of the thread that builds the view;
     * every animation step is posted here.
     */
    private Handler mUiHandler;

    private PointF mCenterPoint;
    private RectF mRectangle;
    private Path mOutlinePath;
    private Paint mPaint;

    /**
     * Angle currently drawn, in degrees: 0 is empty and 360 is full, 3.6 per percent.
     */
    private float mAngle = 0;
    private float mTargetAngle = 0;

    /**
     * Volatile because setError may be called from any thread; once set it stays set and stops the
     * animation chain.
     */
    private volatile boolean mError;

    private EncryptionProgressControlCallback mCallback;

    public interface EncryptionProgressControlCallback {
        void onProgressDisplayed(float angle);
    }

    public EncryptionProgressControl(Context context) {
        super(context);
        initialize();
    }

    public EncryptionProgressControl(Context context, AttributeSet attrs) {
        super(context, attrs);
        initialize();
    }

    public EncryptionProgressControl(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initialize();
    }

    private void initialize() {
        mUiHandler = new Handler();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // Paint doubles as the "already set up" marker, so the geometry is taken from whatever
        // canvas the first draw receives.
        if (mPaint == null) {
            setupDrawing(canvas);
        }

        mOutlinePath.reset();
        if (mError) {
            drawErrorCircle();
        } else {
            drawArc();
            reportProgress();
        }
        canvas.drawPath(mOutlinePath, mPaint);
    }

    private void drawErrorCircle() {
        mPaint.setColor(getContext().getResources().getColor(R.color.encryption_progress_error));
        mOutlinePath.addCircle(mCenterPoint.x, mCenterPoint.y, mRectangle.width() / 2.0f - 2, Path.Direction.CW);
    }

    private void drawArc() {
        mPaint.setColor(getContext().getResources().getColor(R.color.encryption_progress));
        // Clamped to 2..358 degrees so the arc is never empty or a closed ring; for example 0
        // draws 2 degrees and 360 draws 358.
        float newAngle = Math.max(2.0f, Math.min(mAngle, 358f));
        mOutlinePath.arcTo(mRectangle, -90, newAngle, false);
        // Adds a short vertical tick from y 0 to y 10 near the top; its x comes from the inset
        // rectangle's width, not from the centre point.
        float pointerPosition = mRectangle.width() / 2.0f + 3.5f;
        mOutlinePath.moveTo(pointerPosition, 0);
        mOutlinePath.lineTo(pointerPosition, 10);
    }

    private void reportProgress() {
        if (mCallback != null) {
            mCallback.onProgressDisplayed(mAngle);
        }
    }

    private void setupDrawing(Canvas canvas) {
        mPaint = new Paint();

        mPaint.setAlpha(255);
        mPaint.setStrokeWidth(4.0f);
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setAntiAlias(true);

        Rect clipBounds = canvas.getClipBounds();
        mCenterPoint = new PointF(clipBounds.exactCenterX(), clipBounds.exactCenterY());

        // A 6 pixel inset keeps the 4 pixel stroke inside the clip bounds.
        final int inset = 6;
        clipBounds.inset(inset, inset);
        mRectangle = new RectF(clipBounds);
        mOutlinePath = new Path();
    }

    public void setProgress(float percents, EncryptionProgressControlCallback callback) {
        mCallback = callback;
        // 50 percent gives 180 degrees.
        final float degress = percents * 3.6f;
        // in case if progress rollback, just ignore it
        if (degress > mTargetAngle) {
            mTargetAngle = degress;
            mUiHandler.post(new ProgressRunnable());
        }
    }

    /**
     * Jumps straight to the angle and may also lower it, unlike setProgress, which ignores lower
     * values.
     */
    public void setProgressNoAnimation(float percents) {
        mTargetAngle = 3.6f * percents;
        mAngle = mTargetAngle;
        invalidate();
    }

    public void setError() {
        mError = true;
        postInvalidate();
    }

    /**
     * Moves one percent per run and reposts itself until the shown angle reaches the target or an
     * error is flagged.
     */
    private class ProgressRunnable implements Runnable {
        @Override
        public void run() {
            if (mTargetAngle > mAngle) {
                mAngle += 3.6f;
                invalidate();
                if (!mError) {
                    mUiHandler.post(new ProgressRunnable());
                }
            }
        }
    }
}
