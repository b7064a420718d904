/*
 * Records camera video with sound to a file while showing a live preview on a SurfaceView. The
 * surface callbacks own the camera: surfaceCreated opens it, surfaceChanged (re)starts the
 * preview, and surfaceDestroyed stops and releases it along with the recorder. The record button
 * unlocks the camera and configures a fresh MediaRecorder, and the stop button stops it. The
 * camera field is set only in surfaceCreated, so recording needs the surface to exist first.
 */
package com.torvedor.talkbox;

import android.hardware.Camera;
import android.media.CamcorderProfile;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import java.io.IOException;

public class VideoRecordingTestActivity extends TalkBoxActivity implements Camera.AutoFocusCallback,SurfaceHolder.Callback {

    private Camera camera;
    private MediaRecorder mediaRecorder;
    private SurfaceView previewSurfaceView;
    private SurfaceHolder surfaceHolder;
    /**
     * True from startPreview in surfaceChanged until surfaceDestroyed; surfaceChanged uses it to
     * stop a running preview before reconfiguring.
     */
    private boolean previewing = false;
    private boolean frameCallbackPending = false;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		this.setContentView((R.layout.video_record));

        previewSurfaceView = (SurfaceView) findViewById(R.id.mainSurfaceView);
        surfaceHolder = previewSurfaceView.getHolder();

        surfaceHolder.addCallback(this);
        // The push-buffer type is what camera preview surfaces needed on older Android versions;
        // newer versions ignore it.
        surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);

        // Initial recorder so the surface callbacks have an object to reset or release;
        // surfaceCreated and each recording replace it.
        mediaRecorder = new MediaRecorder();

        Button recordBtn = (Button) findViewById(R.id.videoRecordBtn);
        recordBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                    // On failure the recorder is reset and the camera locked again so the preview
                    // keeps its hold on it, since startRecording unlocks it as its first step.
                    if (!startRecording()) {
                        mediaRecorder.reset();
                        camera.lock();
                        Toast.makeText(VideoRecordingTestActivity.this, "Recording could not start",
                                Toast.LENGTH_SHORT).show();
                    }
            }
        });

        Button stopBtn = (Button) findViewById(R.id.videoStopBtn);
        stopBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                stopRecording();
            }
        });
	}
	
	@Override
	public void onResume() {
		super.onResume();
	}
	
	@Override
	public void onPause() {
		super.onPause();
	}
	

	/**
	 * The camera is unlocked so MediaRecorder can take it over. A fresh recorder replaces the old
	 * one, so configuration starts from the initial state whatever surfaceChanged or a previous
	 * recording left behind.
	 */
	public boolean startRecording() {

        try {
            this.camera.unlock();
            mediaRecorder.release();
            mediaRecorder = new MediaRecorder();
            mediaRecorder.setCamera(this.camera);
            // MediaRecorder needs the sources set before the profile, and the profile (output
            // format and encoders) set before the output file and size; prepare must come last
            // before start.
            mediaRecorder.setAudioSource(MediaRecorder.AudioSource.CAMCORDER);
            mediaRecorder.setVideoSource(MediaRecorder.VideoSource.CAMERA);
            mediaRecorder.setProfile(CamcorderProfile
                    .get(CamcorderProfile.QUALITY_HIGH));
            mediaRecorder.setOutputFile("/sdcard/videocapture_example.mp4");
            mediaRecorder.setVideoFrameRate(30);
            // The video size follows the on-screen preview surface and overrides the size from the
            // QUALITY_HIGH profile.
            mediaRecorder.setVideoSize(previewSurfaceView.getWidth(),
                    previewSurfaceView.getHeight());
            mediaRecorder.setPreviewDisplay(surfaceHolder.getSurface());
            // Recording stops by itself after 50 seconds or 5,000,000 bytes, whichever comes
            // first.
            mediaRecorder.setMaxDuration(50000);
            mediaRecorder.setMaxFileSize(5000000);
            mediaRecorder.prepare();

            mediaRecorder.start();

        } catch (IllegalStateException e) {
            // Only these two exceptions become false; other runtime exceptions from the recorder
            // propagate to the click handler.
            return false;
        } catch (IOException e) {
            return false;
        }
        return true;
    }

    public void stopRecording() {

        Log.e("", "Begin StopChange");

        try {
            // stop throws IllegalStateException when no recording is running, which is caught and
            // logged. The recorder is not reset here because the next startRecording releases and
            // replaces it anyway.
            mediaRecorder.stop();
        } catch (IllegalStateException e) {
            Log.e("", "Recorder was not recording");
        }
    }
	
	@Override
	public void onAutoFocus(boolean success, Camera camera){
	}
	
	@Override
	public void surfaceCreated(SurfaceHolder holder) {
        Log.e("", "Begin surfaceDestroy");
        // Camera.open with no argument opens the first back-facing camera; the initial recorder is
        // swapped for a new one.
        camera = Camera.open();
        mediaRecorder.release();
        mediaRecorder = new MediaRecorder();
	}

    @Override
	public void surfaceDestroyed(SurfaceHolder holder) {
        // The preview is stopped before the camera is released. The recorder is reset and released
        // too, so both must be created again by a later surfaceCreated.
        camera.stopPreview();
        previewing = false;
        camera.release();
        mediaRecorder.reset();
        mediaRecorder.release();
	}

	@Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {

        Log.e("", "Begin SurfaceChange");
        // The recorder is reset and prepared with only the preview display set. Failures are only
        // printed, because startRecording rebuilds the recorder anyway.
        mediaRecorder.reset();
        mediaRecorder.setPreviewDisplay(surfaceHolder.getSurface());
        try {
            mediaRecorder.prepare();
        } catch (IllegalStateException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        // A running preview must be stopped before the parameters and the display surface change.
        if (previewing) {
            camera.stopPreview();
        }

        // Set camera parameters
        Camera.Parameters paraSize = camera.getParameters();

        // The parameters are read and written back unchanged.
        camera.setParameters(paraSize);

        // Start camera preview

        try {
            camera.setPreviewDisplay(holder);
        } catch (IOException e) {
            e.printStackTrace();
        }

        // Every preview frame goes to previewCallback, which logs it.
        camera.setPreviewCallback(previewCallback);

        camera.startPreview();
        previewing = true;

    }
	
	/**
	 * Logs each frame and clears frameCallbackPending if it is set; the frame bytes are not used.
	 */
	Camera.PreviewCallback previewCallback = new Camera.PreviewCallback() {
		
		@Override
		public void onPreviewFrame(byte[] data, Camera camera) {
			Log.e("", "onPreviewFrame pass");
			if(frameCallbackPending){
				frameCallbackPending = false;
			}
		}
	};

	
}
