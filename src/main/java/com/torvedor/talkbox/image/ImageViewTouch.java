/*
 * Every touch goes to a ScaleGestureDetector first. Each scale step zooms the parent's suppMatrix
 * around the focus point between the fingers, then re-centres. While a pinch is in progress, the
 * parent's double-tap and drag handling is skipped.
 */
package com.torvedor.talkbox.image;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;

/** ImageViewTouch_v7 with pinch zoom (ScaleGestureDetector, Android 2.2 and later). */
public class ImageViewTouch extends ImageViewTouch_v7 {
    private final ScaleGestureDetector scaleDetector;

    public ImageViewTouch(Context context) {
        this(context, null);
    }

    public ImageViewTouch(Context context, AttributeSet attrs) {
        super(context, attrs);
        scaleDetector = new ScaleGestureDetector(context,
            new ScaleGestureDetector.SimpleOnScaleGestureListener() {
                @Override
                public boolean onScale(ScaleGestureDetector detector) {
                    // zoomBy clamps the result to between 1 and MAX_ZOOM. A pinch that would
                    // shrink the image below its fitted size therefore stops at the fit.
                    zoomBy(detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY());
                    center();
                    return true;
                }
            });
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The detector must see every event, even the ones the parent handles, so it can track the
        // pointers.
        scaleDetector.onTouchEvent(event);
        // The || short-circuits: super.onTouchEvent runs only when no pinch is in progress.
        return scaleDetector.isInProgress() || super.onTouchEvent(event);
    }
}
