/*
 * Shows the live camera preview under the item's frame image. The camera is opened in onResume and
 * released in onPause, while the preview surface arrives and leaves through the SurfaceHolder
 * callbacks, so preview starts from whichever of the two comes second. The shutter writes the JPEG
 * to a private file and opens the confirm screen; a RESULT_OK from that screen is passed back with
 * an id.
 */
package jp.co.valralor.RocketBox;

import android.app.Activity;
import android.content.Intent;
import android.hardware.Camera;
import android.os.Bundle;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.ImageView;

import java.io.FileOutputStream;

/**
 * ここカメラ撮影: the camera preview under the item's frame. The shutter writes the photo to
 * preview.jpg and opens CameraConfirmActivity; a saved picture returns RESULT_OK with its id.
 */
@SuppressWarnings("deprecation")
public class CameraActivity extends Activity implements SurfaceHolder.Callback, Camera.PictureCallback {
	/**
	 * Private app file, overwritten by every shot.
	 */
	private static final String PREVIEW_FILE = "preview.jpg";
	private static final int REQUEST_CONFIRM = 0;

	private Camera camera;
	private SurfaceHolder holder;
	private KokocameraItem data;
	/**
	 * Blocks a second takePicture until the current one is handled; cleared on resume and when
	 * saving fails.
	 */
	private boolean isTaking;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.camera);
		// The item extra is required: its frame URL and id are read here, in onResume and in
		// onActivityResult.
		data = (KokocameraItem) getIntent().getSerializableExtra("data");

		SurfaceView preview = (SurfaceView) findViewById(R.id.preview);
		preview.getHolder().addCallback(this);

		ImageDownloadTaskFrame frameTask = new ImageDownloadTaskFrame((ImageView) findViewById(R.id.frame), this);
		if (data.frameUrl != null && data.frameUrl.length() > 0) {
			frameTask.execute(data.frameUrl);
		}

		findViewById(R.id.btnTake).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (camera != null && !isTaking) {
					isTaking = true;
					camera.takePicture(null, null, CameraActivity.this);
				}
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
		isTaking = false;
		// Reopened on every resume because onPause releases it.
		camera = Camera.open();
		// If the surface doesn't exist yet, surfaceCreated starts the preview later.
		if (holder != null) {
			startPreview();
		}
		TrackerManager.trackingPageCamera(data.id);
	}

	@Override
	protected void onPause() {
		// Releasing here frees the camera for other apps; the null makes the shutter and
		// startPreview do nothing until the next resume.
		if (camera != null) {
			camera.stopPreview();
			camera.release();
			camera = null;
		}
		super.onPause();
	}

	public void surfaceCreated(SurfaceHolder holder) {
		this.holder = holder;
		startPreview();
	}

	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
	}

	public void surfaceDestroyed(SurfaceHolder holder) {
		// Cleared so a later resume won't attach the camera to a surface that no longer exists.
		this.holder = null;
	}

	private void startPreview() {
		if (camera == null) {
			return;
		}
		// Errors are swallowed; the preview just stays blank.
		try {
			camera.setPreviewDisplay(holder);
			camera.startPreview();
		} catch (Exception e) {
		}
	}

	public void onPictureTaken(byte[] jpeg, Camera c) {
		FileOutputStream fos = null;
		try {
			fos = openFileOutput(PREVIEW_FILE, MODE_PRIVATE);
			fos.write(jpeg);
		} catch (Exception e) {
			// On a failed write the shutter works again and no confirm screen opens.
			isTaking = false;
			return;
		} finally {
			if (fos != null) {
				try {
					fos.close();
				} catch (Exception e) {
				}
			}
		}
		Intent intent = new Intent(getApplicationContext(), CameraConfirmActivity.class);
		intent.putExtra("data", data);
		startActivityForResult(intent, REQUEST_CONFIRM);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent result) {
		super.onActivityResult(requestCode, resultCode, result);
		if (requestCode == REQUEST_CONFIRM && resultCode == RESULT_OK) {
			Intent intent = new Intent();
			// The id from the confirm screen, falling back to this item's id when it gives none.
			intent.putExtra("id", result.getIntExtra("id", data.id));
			setResult(RESULT_OK, intent);
			finish();
		}
	}
}
