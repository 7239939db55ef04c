package com.velritix.ane.AirTWShare.util;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

/**
 * ImageView whose picture can be zoomed with two fingers (1x to 4x), dragged while zoomed, and
 * set back to fit the view with a double tap. The picture starts fitted and centred.
 */
public class TouchImageView extends ImageView {

    private static final float MIN_SCALE = 1f;
    private static final float MAX_SCALE = 4f;

    private final Matrix mMatrix = new Matrix();
    private final float[] mValues = new float[9];
    private float mScale = MIN_SCALE;
    private final PointF mLast = new PointF();
    private boolean mDragging = false;

    private ScaleGestureDetector mScaleDetector;
    private GestureDetector mGestureDetector;

    public TouchImageView(Context context) {
        super(context);
        init(context);
    }

    public TouchImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public TouchImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void init(Context context) {
        setScaleType(ScaleType.MATRIX);
        mScaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                float factor = detector.getScaleFactor();
                float newScale = Math.max(MIN_SCALE, Math.min(MAX_SCALE, mScale * factor));
                factor = newScale / mScale;
                mScale = newScale;
                mMatrix.postScale(factor, factor, detector.getFocusX(), detector.getFocusY());
                fixTranslation();
                setImageMatrix(mMatrix);
                return true;
            }
        });
        mGestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDoubleTap(MotionEvent e) {
                fitImage();
                return true;
            }
        });
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        fitImage();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        fitImage();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        mScaleDetector.onTouchEvent(event);
        mGestureDetector.onTouchEvent(event);

        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mLast.set(event.getX(), event.getY());
                mDragging = true;
                // Ask the parent (a ViewPager) to keep its hands off while the picture is zoomed.
                getParent().requestDisallowInterceptTouchEvent(mScale > MIN_SCALE);
                break;
            case MotionEvent.ACTION_MOVE:
                if (mDragging && !mScaleDetector.isInProgress() && mScale > MIN_SCALE) {
                    mMatrix.postTranslate(event.getX() - mLast.x, event.getY() - mLast.y);
                    fixTranslation();
                    setImageMatrix(mMatrix);
                }
                mLast.set(event.getX(), event.getY());
                break;
            case MotionEvent.ACTION_POINTER_UP:
                // The remaining finger becomes the drag origin, so the picture does not jump.
                int index = event.getActionIndex() == 0 ? 1 : 0;
                mLast.set(event.getX(index), event.getY(index));
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                mDragging = false;
                break;
        }
        return true;
    }

    /**
     * Fits the picture inside the view, keeping its aspect ratio, and centres it.
     */
    private void fitImage() {
        Drawable d = getDrawable();
        int vw = getWidth() - getPaddingLeft() - getPaddingRight();
        int vh = getHeight() - getPaddingTop() - getPaddingBottom();
        if (d == null || d.getIntrinsicWidth() <= 0 || d.getIntrinsicHeight() <= 0 || vw <= 0 || vh <= 0)
            return;

        float dw = d.getIntrinsicWidth();
        float dh = d.getIntrinsicHeight();
        float fit = Math.min(vw / dw, vh / dh);
        mMatrix.reset();
        mMatrix.postScale(fit, fit);
        mMatrix.postTranslate((vw - dw * fit) / 2f, (vh - dh * fit) / 2f);
        mScale = MIN_SCALE;
        setImageMatrix(mMatrix);
    }

    /**
     * Keeps the zoomed picture from being dragged away from the view's edges; a side smaller than
     * the view stays centred.
     */
    private void fixTranslation() {
        Drawable d = getDrawable();
        if (d == null)
            return;
        mMatrix.getValues(mValues);
        float scaleX = mValues[Matrix.MSCALE_X];
        float transX = mValues[Matrix.MTRANS_X];
        float transY = mValues[Matrix.MTRANS_Y];
        float imgW = d.getIntrinsicWidth() * scaleX;
        float imgH = d.getIntrinsicHeight() * scaleX;
        int vw = getWidth() - getPaddingLeft() - getPaddingRight();
        int vh = getHeight() - getPaddingTop() - getPaddingBottom();

        float dx = fixOffset(transX, vw, imgW);
        float dy = fixOffset(transY, vh, imgH);
        if (dx != 0 || dy != 0)
            mMatrix.postTranslate(dx, dy);
    }

    private static float fixOffset(float trans, float viewSize, float contentSize) {
        if (contentSize <= viewSize)
            return (viewSize - contentSize) / 2f - trans;
        float min = viewSize - contentSize;
        if (trans < min)
            return min - trans;
        if (trans > 0)
            return -trans;
        return 0;
    }
}
