/*
 * On each process start, deletes the preload directory under internal files storage and every
 * sibling whose name starts with "tmp_", using a depth-first recursive delete.
 */
package jp.co.valralor.RocketBox;

import android.app.Application;

import java.io.File;

public class BaseApplication extends Application {

	@Override
	public void onCreate() {
		super.onCreate();
		// 前回DLしたファイルを削除
		File dir = new File(getFilesDir() + "/" + getString(R.string.preload));
		if (dir.exists()) {
			deleteDir(dir);
		}
		// 前回ダウンロードが失敗したフォルダは消す
		for (File tmpFile : dir.getParentFile().listFiles()) {
			if (tmpFile.getName().startsWith("tmp_")) {
				deleteDir(tmpFile);
			}
		}
	}

	/**
	 * Deletes children before their parent and stops at the first child that fails, returning
	 * false and leaving the rest in place. A file that does not exist also returns false.
	 */
	private boolean deleteDir(File file) {
		boolean result= false;
		if (file.exists()) {
			if (file.isDirectory()) {
				for (File f : file.listFiles()) {
					boolean rv = deleteDir(f);
					if (!rv) {
						return result;
					}
				}
			}
			result = file.delete();
		}
		return result;
	}
}
