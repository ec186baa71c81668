/*
 * Shows the camera preview and decodes each frame with a single reused ZXing QRCodeReader until
 * one frame yields a code. The camera is opened in surfaceCreated, or in onResume when the surface
 * survived a pause, and freed by releaseCamera on pause, on surface destruction, on an open
 * failure and after a successful scan. The first decoded text is stored in a static field of the
 * devices or friends fragment, and PresenceActivity is brought up on top while this activity
 * finishes.
 */
package com.ixrovik.presencepro.views.devices;

import android.app.Activity;
import android.content.Intent;
import android.hardware.Camera;
import android.os.Bundle;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.ixrovik.innogy.R;
import com.ixrovik.presencepro.PresenceActivity;
import com.ixrovik.presencepro.devices.DevicesFragment;
import com.ixrovik.presencepro.devices.FriendsFragment;
import com.ixrovik.presencepro.util.Logger;

/**
 * Reads a QR code from the camera preview. A device label goes to DevicesFragment.scannedCode, a
 * friend's code (extra "Friends") to FriendsFragment.scannedEmail; the devices or friends screen
 * then opens and handles it.
 */
public class PPCameraScanActivity extends Activity implements SurfaceHolder.Callback, Camera.PreviewCallback {
	private static final String TAG = PPCameraScanActivity.class.getSimpleName();

	/**
	 * Non-null only between a successful open and releaseCamera; onResume reads null as the cue to
	 * reopen.
	 */
	private Camera camera = null;
	/**
	 * Fixed by the Friends extra in onCreate; it picks both the static field that receives the
	 * code and the position sent to PresenceActivity.
	 */
	private boolean friends = false;
	private final QRCodeReader reader = new QRCodeReader();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.camera_scan);

		// Without the extra the scan is treated as a device scan.
		friends = getIntent().getBooleanExtra("Friends", false);

		((SurfaceView) findViewById(R.id.sv_scan_preview)).getHolder().addCallback(this);
		findViewById(R.id.btn_back).setOnClickListener(clickListener);
		findViewById(R.id.btn_help).setOnClickListener(clickListener);
	}

	@Override
	protected void onPause() {
		super.onPause();
		// The camera is released on every pause so that it is not held while this screen is in the
		// background.
		releaseCamera();
	}

	@Override
	protected void onResume() {
		super.onResume();
		SurfaceHolder holder = ((SurfaceView) findViewById(R.id.sv_scan_preview)).getHolder();
		// When the surface is still valid after a pause, surfaceCreated is not called again, so it
		// is called here; the null check keeps an open camera from being opened twice.
		if (camera == null && holder.getSurface() != null && holder.getSurface().isValid()) {
			surfaceCreated(holder);
		}
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		try {
			camera = Camera.open();
			camera.setPreviewDisplay(holder);
			camera.setPreviewCallback(this);
			camera.startPreview();
		} catch (Exception e) {
			// Any exception while opening or starting the preview ends up here, and releaseCamera
			// frees a half-opened camera so that a later resume can try again.
			Logger.error(TAG, "Camera not opened: " + e.getMessage());
			releaseCamera();
		}
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		releaseCamera();
	}

	/**
	 * Each preview frame (NV21: its first width*height bytes are the luminance) is searched for a QR code.
	 */
	@Override
	public void onPreviewFrame(byte[] data, Camera cam) {
		Camera.Size size = cam.getParameters().getPreviewSize();
		// The crop is the whole frame (left 0, top 0, full width and height), and the false flag
		// leaves it unmirrored.
		PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(data, size.width, size.height, 0, 0, size.width, size.height, false);
		try {
			// decode throws a ReaderException when a frame holds no readable code, so most frames
			// end in the empty catch below.
			Result result = reader.decode(new BinaryBitmap(new HybridBinarizer(source)));
			onScanned(result.getText());
		} catch (ReaderException e) {
			// No code in this frame
		}
	}

	private void onScanned(String code) {
		Logger.debug(TAG, "Scanned " + code);
		// Released first so that no further frames reach onPreviewFrame and call onScanned a
		// second time.
		releaseCamera();
		if (friends) {
			FriendsFragment.scannedEmail = code;
		} else {
			DevicesFragment.scannedCode = code;
		}
		Intent intent = new Intent(this, PresenceActivity.class);
		intent.putExtra("position", friends ? 4 : 1);
		// With CLEAR_TOP, an existing PresenceActivity in the task is reused and the activities
		// above it are closed, rather than a new copy being stacked.
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);
		finish();
	}

	private void releaseCamera() {
		if (camera != null) {
			// The callback is cleared before the preview stops, so that no frame is delivered to a
			// released camera.
			camera.setPreviewCallback(null);
			camera.stopPreview();
			camera.release();
			// Reset to null, so repeat calls do nothing and onResume knows to open the camera
			// again.
			camera = null;
		}
	}

	OnClickListener clickListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			if (v.getId() == R.id.btn_back) {
				finish();
			} else if (v.getId() == R.id.btn_help) {
				startActivity(new Intent(PPCameraScanActivity.this, PPQrScanHelpActivity.class));
			}
		}
	};
}
