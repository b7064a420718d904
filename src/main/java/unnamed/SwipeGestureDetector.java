package unnamed;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;

/** Detects flings on a screen and hands them to a SimpleGestureListener. */
public class SwipeGestureDetector {

    /** Listener with empty defaults; a screen overrides onFling. */
    public static class SimpleGestureListener extends GestureDetector.SimpleOnGestureListener {
    }

    private final GestureDetector detector;

    public SwipeGestureDetector(Context context, SimpleGestureListener listener) {
        detector = new GestureDetector(context, listener);
    }

    public boolean onTouchEvent(MotionEvent event) {
        return detector.onTouchEvent(event);
    }
}
