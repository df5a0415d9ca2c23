/*
 * Builds the two preload cache paths when it is created, then removes them recursively on a
 * background thread while a modal progress dialog shows. The external path is only included when
 * external storage is mounted. The dialog is created before the work starts and dismissed when it
 * finishes.
 */
package jp.co.valralor.RocketBox;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Environment;

import java.io.File;
import java.lang.ref.WeakReference;

/**
 * 全キャッシュ削除: deletes the preload cache under the external cache and the files directories
 * in the background, with a progress dialog while it works.
 */
public class CacheDeleteTask extends AsyncTask<Void, Void, Boolean> {

	/**
	 * Held weakly so a running task doesn't keep the screen in memory.
	 */
	private WeakReference<Activity> activity;
	private File[] dirs;
	private ProgressDialog progressDialog;

	public CacheDeleteTask(Activity activity) {
		this.activity = new WeakReference<Activity>(activity);
		String preload = activity.getString(R.string.preload);
		File external = null;
		// Without mounted external storage the first entry stays null and doInBackground skips it.
		if (Environment.getExternalStorageState().equalsIgnoreCase(Environment.MEDIA_MOUNTED)) {
			// The preload string is appended straight onto the path, so it supplies its own
			// leading separator.
			external = new File(activity.getExternalCacheDir().getPath() + preload);
		}
		dirs = new File[] { external, new File(activity.getFilesDir().getPath() + preload) };
	}

	@Override
	protected void onPreExecute() {
		progressDialog = new ProgressDialog(activity.get());
		progressDialog.setMessage(activity.get().getString(R.string.cache_processed));
		progressDialog.setCanceledOnTouchOutside(false);
		// Neither a touch outside nor back closes the dialog while files are being removed.
		progressDialog.setCancelable(false);
		progressDialog.show();
	}

	@Override
	protected Boolean doInBackground(Void... params) {
		boolean result = true;
		for (File dir : dirs) {
			if (dir != null && dir.exists()) {
				// &= keeps the result false once any directory fails to delete.
				result &= deleteDir(dir);
			}
		}
		return result;
	}

	@Override
	protected void onPostExecute(Boolean result) {
		if (progressDialog != null) {
			progressDialog.dismiss();
		}
		progressDialog = null;
	}

	private boolean deleteDir(File file) {
		// listFiles gives null for a plain file, which then just gets deleted. Children are
		// removed depth first, and only the top delete's result is returned; it fails if any child
		// was left behind.
		File[] children = file.listFiles();
		if (children != null) {
			for (File child : children) {
				deleteDir(child);
			}
		}
		return file.delete();
	}
}
