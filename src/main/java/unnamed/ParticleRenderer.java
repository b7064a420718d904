/*
 * Keeps sprite bitmaps for emitting and falling particles and turns them into GL texture names.
 * Bitmaps are loaded first on any thread; initGl then uploads them on the GL thread. Each texture
 * array lines up index for index with its bitmap array. The GLSurfaceView callbacks, the
 * simulation and the drawing are left to subclasses.
 */
package unnamed;

import android.content.Context;
import android.graphics.Bitmap;
import android.opengl.GLES10;
import android.opengl.GLSurfaceView;
import android.opengl.GLUtils;

import javax.microedition.khronos.opengles.GL10;

/**
 * Base of a particle renderer: keeps the emitting and falling particle sprites, uploads them as
 * GL textures on the GL thread (initGl), and leaves the simulation and drawing to a subclass.
 */
public abstract class ParticleRenderer implements GLSurfaceView.Renderer {
    protected final Context context;
    /**
     * The arrays start empty rather than null, so upload and subclasses can read their length
     * without a null check.
     */
    protected Bitmap[] emittingBitmaps = new Bitmap[0];
    protected Bitmap[] fallingBitmaps = new Bitmap[0];
    protected int[] emittingTextures = new int[0];
    protected int[] fallingTextures = new int[0];
    protected int surfaceWidth;
    protected int surfaceHeight;

    public ParticleRenderer(Context context) {
        this.context = context;
    }

    public void loadEmittingBitmaps(Bitmap[] bitmaps) {
        // A null argument means no sprites. Replaced bitmaps are not uploaded until initGl runs
        // again.
        emittingBitmaps = bitmaps != null ? bitmaps : new Bitmap[0];
    }

    public void loadFallingBitmaps(Bitmap[] bitmaps) {
        fallingBitmaps = bitmaps != null ? bitmaps : new Bitmap[0];
    }

    /** Uploads the loaded sprites; called on the GL thread with the context current. */
    protected void initGl(GL10 gl) {
        emittingTextures = upload(gl, emittingBitmaps);
        fallingTextures = upload(gl, fallingBitmaps);
    }

    private static int[] upload(GL10 gl, Bitmap[] bitmaps) {
        int[] names = new int[bitmaps.length];
        // With no bitmaps, glGenTextures is skipped and an empty array is returned.
        if (names.length == 0) {
            return names;
        }
        // One name is made per bitmap, so names[i] always belongs to bitmaps[i].
        gl.glGenTextures(names.length, names, 0);
        for (int i = 0; i < bitmaps.length; i++) {
            gl.glBindTexture(GL10.GL_TEXTURE_2D, names[i]);
            // Filtering is linear both ways with no mipmaps. These parameters apply to the texture
            // bound just above.
            gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER, GL10.GL_LINEAR);
            gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER, GL10.GL_LINEAR);
            // A null bitmap still gets a name and filters but no image, which keeps the indexes
            // aligned.
            if (bitmaps[i] != null) {
                // Uploads level 0 into the texture bound for this slot, using the bitmap's own
                // format.
                GLUtils.texImage2D(GLES10.GL_TEXTURE_2D, 0, bitmaps[i], 0);
            }
        }
        return names;
    }

    public abstract void onTouchDown(float x, float y);

    public abstract void onTouchMove(float x, float y);

    public abstract void onTouchUp(float x, float y);

    public abstract void cleanUp();

    public abstract void init();

    public abstract void resize(int width, int height);

    public abstract void render();

    public abstract void setParticleAccel(float x, float y);

    public abstract void setParticleEmissionRateByVolume(float volume);

    public abstract void setIsEnableFallingAnimation(boolean isEnableFallingAnimation);

    public abstract void clearAnimation();

    public abstract void setEmittingParticleTextures(int[] values, int size);

    public abstract void setFallingParticleTextures(int[] values, int size);
}
