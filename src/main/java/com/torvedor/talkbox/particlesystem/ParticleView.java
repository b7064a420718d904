/*
 * Hosts the native particle renderer in a translucent GL view that is drawn on top, and relays
 * controls to it. The constructor loads the emitting and falling bitmaps into the renderer and
 * asks for an 8-bit RGBA config with no depth or stencil buffer. It installs the renderer only
 * after that, so the bitmaps are loaded before setRenderer starts the GL thread. Setters and touch
 * events are wrapped in Runnables and passed to queueEvent, so each native call runs on the GL
 * thread between frames.
 */
package com.torvedor.talkbox.particlesystem;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.opengl.GLSurfaceView;
import android.view.MotionEvent;

import unnamed.ParticleRenderer;

public class ParticleView extends GLSurfaceView {
    private static final boolean ZORDER_ON_TOP = true;

    private ParticleRenderer renderer;

    public ParticleView(Context context, Bitmap[] emittingBitmaps, Bitmap[] fallingBitmaps) {
        super(context);
        renderer = new NativeParticleRenderer(context);
        renderer.loadEmittingBitmaps(emittingBitmaps);
        renderer.loadFallingBitmaps(fallingBitmaps);
        setEGLConfigChooser(8, 8, 8, 8, 0, 0);
        setRenderer(renderer);
        setZOrderOnTop(true);
        // The translucent surface format together with the alpha channel lets whatever is behind
        // the view show through where no particles are drawn.
        getHolder().setFormat(PixelFormat.TRANSLUCENT);
    }

    public void cleanUpRenderer() {
        // Runs directly on the calling thread rather than through queueEvent.
        renderer.cleanUp();
    }

    public void setParticleAccel(final float accelX, final float accelY) {
        queueEvent(new Runnable() {
            @Override
            public void run() {
                renderer.setParticleAccel(accelX, accelY);
            }
        });
    }

    public void setParticleEmissionRateByVolume(final float percentage) {
        queueEvent(new Runnable() {
            @Override
            public void run() {
                renderer.setParticleEmissionRateByVolume(percentage);
            }
        });
    }

    public void setIsEnableFallingAnimation(final boolean isEnableFallingAnimation) {
        queueEvent(new Runnable() {
            @Override
            public void run() {
                renderer.setIsEnableFallingAnimation(isEnableFallingAnimation);
            }
        });
    }

    @Override
    public void clearAnimation() {
        queueEvent(new Runnable() {
            @Override
            public void run() {
                renderer.clearAnimation();
            }
        });
    }

    public void dispatchTouch(MotionEvent event, final int[] offset) {
        // The coordinates are read now, before the framework can reuse the event, and shifted by
        // the offset. For example, a touch at (10, 20) with offset {100, 200} is sent as (110,
        // 220).
        final float x = event.getX() + offset[0];
        final float y = event.getY() + offset[1];
        // Only down, up and move reach the renderer; any other action, such as cancel, is dropped.
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                queueEvent(new Runnable() {
                    @Override
                    public void run() {
                        renderer.onTouchDown(x, y);
                    }
                });
                break;
            case MotionEvent.ACTION_UP:
                queueEvent(new Runnable() {
                    @Override
                    public void run() {
                        renderer.onTouchUp(x, y);
                    }
                });
                break;
            case MotionEvent.ACTION_MOVE:
                queueEvent(new Runnable() {
                    @Override
                    public void run() {
                        renderer.onTouchMove(x, y);
                    }
                });
                break;
        }
    }
}
