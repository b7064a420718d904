/*
 * Connects a GLSurfaceView renderer to a native particle engine loaded from the particlesystem_jni
 * library. The GL callbacks forward into native methods, and so do the touch, acceleration, volume
 * and animation controls. On surface creation the GL context is set up first, then the emitting
 * and falling texture arrays are handed over, and then init runs. Size changes are stored and
 * passed to resize, and every frame calls render.
 */
package com.torvedor.talkbox.particlesystem;

import android.content.Context;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

import unnamed.AppGlobals;
import unnamed.ParticleRenderer;

public class NativeParticleRenderer extends ParticleRenderer {
    public NativeParticleRenderer(Context context) {
        super(context);
    }

    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
        initGl(gl);
        // The texture arrays, inherited from the base renderer, reach native code before init,
        // each passed with its own length as the count.
        setEmittingParticleTextures(emittingTextures, emittingTextures.length);
        setFallingParticleTextures(fallingTextures, fallingTextures.length);
        init();
    }

    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height) {
        // The size is kept in the inherited fields as well as sent to native code.
        this.surfaceWidth = width;
        this.surfaceHeight = height;
        resize(width, height);
    }

    @Override
    public void onDrawFrame(GL10 gl) {
        render();
    }

    public static float getScreenDensity() {
        return AppGlobals.density;
    }

    static {
        // Loads the library when the class is initialized, so it is in place before any native
        // method runs; without it every native call fails with UnsatisfiedLinkError.
        System.loadLibrary("particlesystem_jni");
    }

    @Override
    public native void onTouchDown(float x, float y);
    @Override
    public native void onTouchMove(float x, float y);
    @Override
    public native void onTouchUp(float x, float y);
    @Override
    public native void cleanUp();
    @Override
    public native void init();
    @Override
    public native void resize(int width, int height);
    @Override
    public native void render();
    @Override
    public native void setParticleAccel(float x, float y);
    @Override
    public native void setParticleEmissionRateByVolume(float volume);
    @Override
    public native void setIsEnableFallingAnimation(boolean isEnableFallingAnimation);
    @Override
    public native void clearAnimation();
    @Override
    public native void setEmittingParticleTextures(int[] values, int size);
    @Override
    public native void setFallingParticleTextures(int[] values, int size);
}
