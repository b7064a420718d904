/*
 * The drawn transform is baseMatrix (rotation, fit scale and centring) followed by suppMatrix (the
 * user's zoom and pan). getImageViewMatrix joins them into displayMatrix, which is pushed to the
 * view after each change. fitBase rebuilds the base on every layout and every bitmap change.
 * Gestures change only suppMatrix and then call center to clamp it.
 */
package com.torvedor.talkbox.image;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.widget.ImageView;

import unnamed.RotatedBitmap;

/**
 * Zoomable image view for systems without multi-touch scaling: the bitmap (with its rotation) is
 * fitted into the view, a double tap zooms in or back, and a drag moves a zoomed image.
 * ImageViewTouch adds pinch zoom on top of this.
 */
public class ImageViewTouch_v7 extends ImageView {
    /**
     * Caps suppMatrix's scale, so the largest size is four times the fitted size.
     */
    protected static final float MAX_ZOOM = 4.0f;

    protected final RotatedBitmap displayBitmap = new RotatedBitmap(null, 0);
    protected final Matrix baseMatrix = new Matrix();
    protected final Matrix suppMatrix = new Matrix();
    /**
     * getImageViewMatrix returns this same instance each time, so a caller must not hold it across
     * calls.
     */
    private final Matrix displayMatrix = new Matrix();
    private final GestureDetector gestureDetector;

    public ImageViewTouch_v7(Context context) {
        this(context, null);
    }

    public ImageViewTouch_v7(Context context, AttributeSet attrs) {
        super(context, attrs);
        // MATRIX makes the view draw through setImageMatrix.
        setScaleType(ScaleType.MATRIX);
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                return true;
            }

            @Override
            public boolean onDoubleTap(MotionEvent e) {
                // A double tap toggles the zoom. A zoomed image goes back to the fit, and a fitted
                // one doubles around the tap point, from scale 1 to 2.
                if (getScale() > 1.0f) {
                    suppMatrix.reset();
                } else {
                    zoomBy(2.0f, e.getX(), e.getY());
                }
                center();
                return true;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float dx, float dy) {
                if (getScale() > 1.0f) {
                    // dx and dy are the distance scrolled since the last event. They are negated
                    // so the image follows the finger. Drags at scale 1 are ignored.
                    suppMatrix.postTranslate(-dx, -dy);
                    center();
                }
                return true;
            }
        });
    }

    public void setImageBitmapReset(Bitmap bitmap, boolean reset) {
        setImageBitmapReset(bitmap, 0, reset);
    }

    /** Shows the bitmap turned by rotation degrees; reset also drops the zoom. */
    public void setImageBitmapReset(Bitmap bitmap, int rotation, boolean reset) {
        super.setImageBitmap(bitmap);
        displayBitmap.setBitmap(bitmap);
        displayBitmap.setRotation(rotation);
        // Without reset, the new image keeps the previous zoom and pan.
        if (reset) {
            suppMatrix.reset();
        }
        fitBase();
        setImageMatrix(getImageViewMatrix());
    }

    public RotatedBitmap getDisplayBitmap() {
        return displayBitmap;
    }

    /** Drops the image, leaving the bitmap to its owner. */
    public void clear() {
        super.setImageBitmap(null);
        displayBitmap.setBitmap(null);
    }

    /** Drops the image and frees the bitmap. */
    public void dispose() {
        // The bitmap is taken before clear, because clear nulls it.
        Bitmap bitmap = displayBitmap.getBitmap();
        clear();
        if (bitmap != null && !bitmap.isRecycled()) {
            bitmap.recycle();
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // A size change refits the base. Before the first layout the width is 0, so fitBase leaves
        // the base as identity.
        fitBase();
        setImageMatrix(getImageViewMatrix());
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return gestureDetector.onTouchEvent(event) || super.onTouchEvent(event);
    }

    protected float getScale() {
        // suppMatrix only ever gets uniform scales and translations, so its X scale is the zoom,
        // and 1.0 means fitted.
        float[] values = new float[9];
        suppMatrix.getValues(values);
        return values[Matrix.MSCALE_X];
    }

    protected void zoomBy(float factor, float x, float y) {
        // For example, at scale 3 a factor of 2 would give 6, so the factor becomes 4/3 and the
        // scale ends at 4. At scale 1, a factor of 0.5 becomes 1.
        float scale = getScale() * factor;
        if (scale > MAX_ZOOM) {
            factor = MAX_ZOOM / getScale();
        } else if (scale < 1.0f) {
            factor = 1.0f / getScale();
        }
        suppMatrix.postScale(factor, factor, x, y);
    }

    /** Keeps the image on screen: centred where smaller than the view, edge to edge otherwise. */
    protected void center() {
        if (displayBitmap.getBitmap() == null) {
            return;
        }
        // Maps the bitmap's own bounds through the full matrix to get its rectangle on screen.
        RectF rect = new RectF(0, 0, displayBitmap.getBitmap().getWidth(),
            displayBitmap.getBitmap().getHeight());
        getImageViewMatrix().mapRect(rect);
        float dx = shift(rect.left, rect.right, getWidth());
        float dy = shift(rect.top, rect.bottom, getHeight());
        suppMatrix.postTranslate(dx, dy);
        setImageMatrix(getImageViewMatrix());
    }

    private static float shift(float start, float end, int size) {
        // With size 1000 and an image from 100 to 700 (600 wide), the shift is 200 - 100 = 100. A
        // wider image starting at 50 gets -50. One spanning -700 to 900 gets 100, so its edge
        // meets the view's edge.
        if (end - start < size) {
            return (size - (end - start)) / 2 - start;
        }
        if (start > 0) {
            return -start;
        }
        return end < size ? size - end : 0;
    }

    private void fitBase() {
        baseMatrix.reset();
        Bitmap bitmap = displayBitmap.getBitmap();
        if (bitmap == null || getWidth() == 0 || getHeight() == 0) {
            return;
        }
        // Takes the smaller of the width and height ratios, capped at 3. For example, a 1080x1920
        // view with a 540x960 bitmap gives 2, and a 100x100 bitmap gives 3 instead of 10.8.
        float scale = Math.min(Math.min((float) getWidth() / displayBitmap.getWidth(),
            (float) getHeight() / displayBitmap.getHeight()), 3.0f);
        // The steps run in order: rotate, then scale, then translate the scaled size to the
        // middle.
        baseMatrix.postConcat(displayBitmap.getRotateMatrix());
        baseMatrix.postScale(scale, scale);
        baseMatrix.postTranslate((getWidth() - displayBitmap.getWidth() * scale) / 2,
            (getHeight() - displayBitmap.getHeight() * scale) / 2);
    }

    protected Matrix getImageViewMatrix() {
        displayMatrix.set(baseMatrix);
        // suppMatrix applies after the base, so zoom focus points and drag offsets are in screen
        // pixels.
        displayMatrix.postConcat(suppMatrix);
        return displayMatrix;
    }
}
