/*
 * Deletes the save directories of a list of caches on a background thread, telling an optional
 * listener after each deletion and again when the run ends. start stores the list, context and
 * listener before execute, because doInBackground reads them. As with any AsyncTask, each instance
 * can be started only once.
 */
package jp.co.valralor.RocketBox.offlinecache;

import android.content.Context;
import android.os.AsyncTask;

import java.util.EventListener;

/**
 * Offlineキャッシュ削除タスククラス
 *
 */
public class OfflineCacheDeleteTask extends AsyncTask<String, Integer, Boolean> {
	/** イベントリスナ */
	private OfflineCacheDeleteTaskListenerInterface mEventListener = null;
	/** コンテキスト */
	private Context mContext;
	/** 削除キャッシュリスト */
	private OfflineCacheArrayList mDeleteCaches;
	
	
	/**
	 * Offlineキャッシュ削除タスクリスナーインターフェース
	 *
	 */
	public interface OfflineCacheDeleteTaskListenerInterface extends EventListener {
		/**
		 * キャッシュを削除したときのイベントです。
		 * @param task Offlineキャッシュ削除タスクオブジェクト
		 * @param cache 削除したキャッシュ
		 */
		public void onCacheDeleteComplete(OfflineCacheDeleteTask task, OfflineCache cache);
		/**
		 * タスク完了時イベントです。
		 * @param task Offlineキャッシュ削除タスクオブジェクト
		 * @param result 処理結果
		 */
		public void onTaskComplete(OfflineCacheDeleteTask task, boolean result);
	}
	
	/**
	 * タスクを開始します。
	 * @param context コンテキスト
	 * @param caches 削除キャッシュリスト
	 * @param listener イベントリスナ
	 */
	public void start(Context context, OfflineCacheArrayList caches, OfflineCacheDeleteTaskListenerInterface listener)
	{
		mDeleteCaches = caches;
		mContext = context;
		mEventListener = listener;
		execute("");
	}

	/**
	 * タスク実行前です。
	 */
    @Override
    protected void onPreExecute() {
    }
    
    /**
     * タスク本体です。
     */
	@Override
	protected Boolean doInBackground(String... params) {
		// Caches are deleted in list order, and the per-cache callback runs on the worker thread,
		// not the UI thread.
		for (OfflineCache cache : mDeleteCaches) {
			cache.deleteSaveDirectory(mContext);
			if (mEventListener != null) {
				mEventListener.onCacheDeleteComplete(this, cache);
			}

			// Cancellation is checked only after a deletion and its callback finish, so the
			// current directory is always removed before the task stops.
			if (isCancelled()) {
				return false;
			}
		}
		
		return true;
	}
	
	/**
	 * AsyncTask calls this on the UI thread, and only when the task was not cancelled.
	 */
	@Override
	protected void onPostExecute(Boolean result) {
		if (mEventListener != null) {
			mEventListener.onTaskComplete(this, result);
		}
	}
}
