/*
 * Runs CameraConfirmActivity.savePicture on a background thread behind a saving dialog. Back on
 * the main thread, it either calls savePictureComplete or shows an error toast.
 */
package jp.co.valralor.RocketBox;

import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.widget.Toast;

import java.lang.ref.WeakReference;

public class CameraSaveTask extends AsyncTask<Bitmap, Void, Boolean> {
	private WeakReference<CameraConfirmActivity> activity;
	private Context context;
	private ProgressDialog progressDialog;
	
	public CameraSaveTask(CameraConfirmActivity activity) {
		this.activity = new WeakReference<CameraConfirmActivity>(activity);
		this.context = activity;
	}
	
	@Override
	protected void onPreExecute() {
		if (progressDialog == null) {
			progressDialog = new ProgressDialog(activity.get());
			progressDialog.setMessage(context.getString(R.string.saving));
			progressDialog.setCanceledOnTouchOutside(false);
			progressDialog.show();
		}
	}
	
	@Override
	protected Boolean doInBackground(Bitmap... arg) {
		// The activity must still be alive here; the bitmap passed to execute arrives as the first
		// argument.
		return activity.get().savePicture(arg[0]);
	}
	
	@Override
	protected void onPostExecute(Boolean result) {
		if (progressDialog != null) {
			progressDialog.dismiss();
		}
		progressDialog = null;
	
		// A false result leaves the screen open, and because the activity's isWaiting is already
		// set, the save button stays inactive.
		if (result) {
			activity.get().savePictureComplete();
		} else {
			Toast.makeText(context, context.getString(R.string.error),
					Toast.LENGTH_SHORT).show();
		}
	}
}
