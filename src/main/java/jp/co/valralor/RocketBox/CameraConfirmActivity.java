/*
 * Shows a captured photo for confirmation, decorates it in the background, and saves it on
 * request. onCreate reads the private file preview.jpg, shows it, and passes the item's frame and
 * overlay URLs to CameraConfirmTask, which replaces the shown image with a composite. The save
 * button sends the displayed bitmap to CameraSaveTask, which calls savePicture off the main thread
 * and then savePictureComplete.
 */
package jp.co.valralor.RocketBox;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;

public class CameraConfirmActivity extends Activity {
	private static final String PREVIEW_FILE = "preview.jpg";
	
	private ImageView preview;
	private KokocameraItem data;
	private boolean isWaiting;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.camera_confirm);

		FileInputStream fis = null;
		try {
			// An exception anywhere in this block is ignored, so the screen still opens, but
			// without a preview or a decorated image.
			fis = openFileInput(PREVIEW_FILE);
			byte[] buf = new byte[fis.available()];
			fis.read(buf);
			
			preview = (ImageView)findViewById(R.id.preview);
			preview.setImageBitmap(BitmapFactory.decodeByteArray(buf, 0, buf.length));
			
			data = (KokocameraItem)getIntent().getSerializableExtra("data");
			CameraConfirmTask task = new CameraConfirmTask(this, preview);
			task.execute(data.frameUrl, data.overlayUrl);
		} catch (Exception e) {
			// ignore
		} finally {
			if (fis != null) {
				try {
					fis.close();
				} catch (Exception e) {
				}
			}
		}
		
		isWaiting = false;
		Button btnSave = (Button)findViewById(R.id.btnSave);
		btnSave.getBackground().setAlpha(192);
		btnSave.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// isWaiting is set here and never cleared, so only the first tap starts a save.
				if (!isWaiting) {
					isWaiting = true;
					// Takes the bitmap shown at tap time: the composite once CameraConfirmTask has
					// finished, or the plain preview before that.
					Bitmap bmp = ((BitmapDrawable)preview.getDrawable()).getBitmap();
					CameraSaveTask task = new CameraSaveTask(CameraConfirmActivity.this);
					task.execute(bmp);
				}
			}
		});
		
		Button btnRetake = (Button)findViewById(R.id.btnRetake);
		btnRetake.getBackground().setAlpha(192);
		btnRetake.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				finish();
			}
		});
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		
		TrackerManager.trackingPageCamera_taked(data.id);
	}
	/**
	 * Runs on CameraSaveTask's background thread. For id 42 the JPEG goes to 42.jpg in private
	 * storage at quality 100, the share flags are cleared, and the row is updated. Any exception
	 * returns false; only after all of that is the bitmap also added to the system gallery under
	 * the item title.
	 */
	public boolean savePicture(Bitmap bmp) {
		// リフレクションの描画
		CoverFlow.createCoverImage(bmp);
		
		// 画像の保存
		String fileName = data.id + ".jpg";
		ByteArrayOutputStream bos = null;
		FileOutputStream fos = null;
		try {
			bos = new ByteArrayOutputStream();
			bmp.compress(Bitmap.CompressFormat.JPEG, 100, bos);
			fos = openFileOutput(fileName, MODE_PRIVATE);
			fos.write(bos.toByteArray());
			
			data.isFacebook = false;
			data.isTwitter = false;
			data.isWeibo = false;
			SQLiteDatabaseManager.updateKokocamera(getApplicationContext(), data);
		} catch (Exception e) {
			return false;
		} finally {		
			if (fos != null) {
				try {
					fos.close();
				} catch (Exception e) {
				}
			}
			if (bos != null) {
				try {
					bos.close();
				} catch (Exception e) {
				}
			}
		}
		
		MediaStore.Images.Media.insertImage(getContentResolver(), 
				bmp, data.title, null);
		return true;
	}
	
	/**
	 * Runs on the main thread after a successful save and returns the item id to the caller with
	 * RESULT_OK.
	 */
	public void savePictureComplete() {
		KokocameraItemAdapterTaked.clearCache();
		
		Intent intent = new Intent();
		intent.putExtra("id", data.id);
		setResult(Activity.RESULT_OK, intent);
		finish();
	}
}
