/*
 * Opens the camera in onCreate and matches its picture size to the width and height extras. It
 * attaches the preview once the surface exists and writes the captured JPEG bytes to the
 * EXTRA_OUTPUT Uri before finishing. The camera stays held from onCreate until onDestroy releases
 * it.
 */
package net.fendalin.viadev.android.activity;

import android.app.Activity;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import java.io.IOException;
import java.io.OutputStream;

import net.fendalin.viadev.R;

/**
 * Shows the camera preview and a capture button; the picture is written to EXTRA_OUTPUT. The
 * extras width and height, when they name one of the camera's picture sizes, set its size.
 */
public class CustomCameraActivity extends Activity implements SurfaceHolder.Callback,
		Camera.PictureCallback {

	private static final String LOG_TAG = "CustomCamera";

	private Camera camera;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.camera);
		camera = Camera.open();
		Camera.Parameters parameters = camera.getParameters();
		String width = getIntent().getStringExtra("width");
		String height = getIntent().getStringExtra("height");
		// The extras are compared as strings with each supported size, so "640" and "480" match
		// only a size of exactly 640x480; when nothing matches or an extra is missing, the camera
		// keeps its default picture size.
		for (Camera.Size size : parameters.getSupportedPictureSizes()) {
			if (String.valueOf(size.width).equals(width) && String.valueOf(size.height).equals(height)) {
				parameters.setPictureSize(size.width, size.height);
				camera.setParameters(parameters);
			}
		}
		((SurfaceView) findViewById(R.id.preview)).getHolder().addCallback(this);
		findViewById(R.id.capture).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Only the third callback, the JPEG one, is given, so onPictureTaken receives
				// compressed bytes; the shutter and raw callbacks are null.
				camera.takePicture(null, null, CustomCameraActivity.this);
			}
		});
	}

	public void onPictureTaken(byte[] data, Camera camera) {
		Uri output = getIntent().getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		// RESULT_OK is set only after the write and close both succeed; on IOException the result
		// stays at RESULT_CANCELED, and finish runs in both cases.
		try {
			OutputStream os = getContentResolver().openOutputStream(output);
			os.write(data);
			os.close();
			setResult(RESULT_OK);
		} catch (IOException e) {
			Log.e(LOG_TAG, "Could not write the picture", e);
		}
		finish();
	}

	public void surfaceCreated(SurfaceHolder holder) {
		try {
			// The preview needs an existing surface, so it is attached here when the surface is
			// created rather than in onCreate.
			camera.setPreviewDisplay(holder);
			camera.startPreview();
		} catch (IOException e) {
			Log.e(LOG_TAG, "Could not start the preview", e);
		}
	}

	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
	}

	public void surfaceDestroyed(SurfaceHolder holder) {
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Releasing here lets other apps open the camera once this screen is gone.
		camera.release();
	}
}
