package unnamed;

import android.graphics.Bitmap;
import android.graphics.Matrix;

/** A bitmap with the rotation (degrees, a multiple of 90) it is to be shown and sent with. */
public class RotatedBitmap {
    private Bitmap bitmap;
    private int rotation;

    public RotatedBitmap(Bitmap bitmap, int rotation) {
        this.bitmap = bitmap;
        this.rotation = rotation % 360;
    }

    public Bitmap getBitmap() {
        return bitmap;
    }

    public void setBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    public int getRotation() {
        return rotation;
    }

    public void setRotation(int rotation) {
        this.rotation = rotation % 360;
    }

    public boolean isOrientationChanged() {
        return (rotation / 90) % 2 != 0;
    }

    /** Width as shown, after the rotation. */
    public int getWidth() {
        return isOrientationChanged() ? bitmap.getHeight() : bitmap.getWidth();
    }

    public int getHeight() {
        return isOrientationChanged() ? bitmap.getWidth() : bitmap.getHeight();
    }

    /** Rotates about the bitmap's centre and moves the result back to the origin. */
    public Matrix getRotateMatrix() {
        Matrix matrix = new Matrix();
        if (bitmap != null && rotation != 0) {
            matrix.preTranslate(-bitmap.getWidth() / 2f, -bitmap.getHeight() / 2f);
            matrix.postRotate(rotation);
            matrix.postTranslate(getWidth() / 2f, getHeight() / 2f);
        }
        return matrix;
    }

    public void recycle() {
        if (bitmap != null) {
            bitmap.recycle();
            bitmap = null;
        }
    }
}
