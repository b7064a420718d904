/*
 * Shows the live camera image on a surface: the holder callbacks open the camera through
 * AppGlobals and start the preview when the surface is created, restart it at the new size when
 * the surface changes, and stop and release it when the surface is destroyed. The camera field is
 * null whenever no opened camera is held, and the later callbacks check it before use.
 */
package com.torvedor.talkbox.view;

import android.content.Context;
import android.hardware.Camera;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import unnamed.AppGlobals;

/**
 * Surface showing the live camera preview
 */
public class CameraPreview extends SurfaceView implements SurfaceHolder.Callback
{
    private SurfaceHolder holder;
    private Camera camera;

    public CameraPreview(Context context)
    {
        super(context);
        holder = getHolder();
        holder.addCallback(this);
        // Push buffers are the surface type the legacy Camera preview writes into; newer platform
        // versions ignore this setting.
        holder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder)
    {
        camera = AppGlobals.openCamera();

        try
        {
            camera.setPreviewDisplay(holder);
            camera.startPreview();
        }
        catch (Exception e)
        {
            // Also reached when openCamera yields null, because the NullPointerException from
            // setPreviewDisplay is caught here; camera then stays null.
            if (camera != null)
            {
                camera.release();
                camera = null;
            }
        }
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder)
    {
        if (camera != null)
        {
            camera.stopPreview();
            camera.release();
            camera = null;
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height)
    {
        // camera is null when opening it failed in surfaceCreated
        if (this.holder.getSurface() == null || camera == null)
        {
            return;
        }

        try
        {
            // The preview is stopped before its parameters change; a failure here, such as no
            // preview running yet, is ignored.
            camera.stopPreview();
        }
        catch (Exception e)
        {
        }

        try
        {
            // An unsupported size is rejected; the preview then keeps its current size.
            Camera.Parameters parameters = camera.getParameters();
            parameters.setPreviewSize(width, height);
            camera.setParameters(parameters);
        }
        catch (RuntimeException e)
        {
        }

        try
        {
            camera.setPreviewDisplay(this.holder);
            camera.startPreview();
        }
        catch (Exception e)
        {
        }
    }
}
