/*
 * Shows a full-screen live camera preview on a SurfaceView. The surface callbacks alone manage the
 * camera: it is opened when the surface is created, given the supported preview size closest to
 * the surface and started each time the surface changes, and stopped and released when the surface
 * is destroyed.
 */
package com.torvedor.talkbox;

import android.graphics.PixelFormat;
import android.hardware.Camera;
import android.os.Bundle;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.Window;
import android.view.WindowManager;

import java.io.IOException;

public class CameraActivity extends TalkBoxActivity implements SurfaceHolder.Callback {

	private SurfaceView surfaceView;
	private SurfaceHolder surfaceHolder;
	private Camera camera;
	private boolean previewing;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (receiverRegistered) {
			getWindow().setFormat(PixelFormat.TRANSPARENT);
			// Window features must be requested before setContentView.
			requestWindowFeature(Window.FEATURE_NO_TITLE);
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
					WindowManager.LayoutParams.FLAG_FULLSCREEN);
			setContentView(R.layout.camera_layout);
			surfaceView = (SurfaceView) findViewById(R.id.surface_camera);
			surfaceHolder = surfaceView.getHolder();
			surfaceHolder.addCallback(this);
			surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
		}
	}
	

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		camera = Camera.open();
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
		// A running preview is stopped before its size is changed and restarted below.
		if (previewing) {
			camera.stopPreview();
		}
		Camera.Parameters param = camera.getParameters();
		Camera.Size size = choosePreviewSize(param, width, height);
		param.setPreviewSize(size.width, size.height);
		camera.setParameters(param);
		try {
			camera.setPreviewDisplay(holder);
		} catch (IOException ioe) {
			ioe.printStackTrace();
		}
		camera.startPreview();
		previewing = true;
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		camera.stopPreview();
		previewing = false;
		camera.release();
	}

	private Camera.Size choosePreviewSize(Camera.Parameters param, int width, int height) {
		Camera.Size best = null;
		for (Camera.Size size : param.getSupportedPreviewSizes()) {
			// The score is the sum of the width and height differences, and the strict comparison
			// keeps the earlier size on a tie. Example: for an 800x480 surface, 640x480 scores 160
			// and 800x600 scores 120, so 800x600 wins. An empty list returns null.
			if (best == null || Math.abs(size.width - width) + Math.abs(size.height - height)
					< Math.abs(best.width - width) + Math.abs(best.height - height)) {
				best = size;
			}
		}
		return best;
	}

}
