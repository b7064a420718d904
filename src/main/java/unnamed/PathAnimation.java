package unnamed;

import android.graphics.Matrix;
import android.graphics.Path;
import android.graphics.PathMeasure;
import android.view.animation.Animation;
import android.view.animation.Interpolator;
import android.view.animation.Transformation;

/**
 * Moves a view along a path, from one distance on it to another. The path's matrix at the current
 * distance (PathMeasure flags say position and/or tangent) is followed by the post matrix, which
 * takes off the view's resting offset.
 */
public class PathAnimation extends Animation {
    private final PathMeasure measure;
    private final float fromDistance;
    private final float toDistance;
    private final int flags;
    private final Matrix post;

    public PathAnimation(Path path, float fromDistance, float toDistance, int flags, Matrix post,
        Interpolator interpolator) {
        this.measure = new PathMeasure(path, false);
        this.fromDistance = fromDistance;
        this.toDistance = toDistance;
        this.flags = flags;
        this.post = post;
        if (interpolator != null) {
            setInterpolator(interpolator);
        }
        setFillAfter(true);
    }

    @Override
    protected void applyTransformation(float interpolatedTime, Transformation t) {
        Matrix matrix = t.getMatrix();
        measure.getMatrix(fromDistance + (toDistance - fromDistance) * interpolatedTime, matrix,
            flags);
        if (post != null) {
            matrix.postConcat(post);
        }
    }
}
