/*
 * Scans QR codes from the camera preview. onResume opens the camera and starts the preview with
 * this class as the frame callback, and surfaceCreated attaches the preview surface if the camera
 * is open. Each frame is decoded until one succeeds; the callback is then removed so no later
 * frame is handled. onPause stops and releases the camera, and surface callbacks outside
 * resume/pause see it as null.
 */
package com.zxing.activity;

import java.io.IOException;

import android.app.Activity;
import android.content.Intent;
import android.hardware.Camera;
import android.os.Bundle;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.melbetec.ipcui.R;

/**
 * QR-code scanner: decodes the camera's preview frames until one holds a code, then returns its
 * text as the extra "result" with RESULT_OK. Cancel finishes without a result.
 */
@SuppressWarnings("deprecation")
public class CaptureActivity extends Activity implements SurfaceHolder.Callback, Camera.PreviewCallback {
	/**
	 * One reader is reused for every frame.
	 */
	private final QRCodeReader reader = new QRCodeReader();
	private Camera camera;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.capture);
		((SurfaceView) findViewById(R.id.preview_view)).getHolder().addCallback(this);
		findViewById(R.id.btn_cancel_scan).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Finishing without setResult returns RESULT_CANCELED.
				finish();
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
		camera = Camera.open();
		// The callback is set before the preview starts, so every frame is delivered.
		camera.setPreviewCallback(this);
		camera.startPreview();
	}

	@Override
	protected void onPause() {
		super.onPause();
		// The callback is removed before release, so no frame reaches a released camera.
		camera.setPreviewCallback(null);
		camera.stopPreview();
		camera.release();
		// null marks the camera as released for surfaceCreated.
		camera = null;
	}

	/**
	 * The preview is already running; its surface may be set once afterwards.
	 */
	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		if (camera == null)
			return;
		try {
			camera.setPreviewDisplay(holder);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
	}

	/**
	 * Reads the frame's Y plane (the first width*height bytes of NV21) as the luminance image.
	 */
	@Override
	public void onPreviewFrame(byte[] data, Camera camera) {
		// The preview size is read on every frame, not cached.
		Camera.Size size = camera.getParameters().getPreviewSize();
		// The crop is the whole frame, and false means the image is not mirrored horizontally.
		PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(data, size.width, size.height,
				0, 0, size.width, size.height, false);
		try {
			String text = reader.decode(new BinaryBitmap(new HybridBinarizer(source))).getText();
			// Removing the callback stops later frames from decoding again and finishing a second
			// time.
			camera.setPreviewCallback(null);
			setResult(RESULT_OK, new Intent().putExtra("result", text));
			finish();
		} catch (ReaderException e) {
			// no code in this frame: wait for the next one
		}
	}
}
