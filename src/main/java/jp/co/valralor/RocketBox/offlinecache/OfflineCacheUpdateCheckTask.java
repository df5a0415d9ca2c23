/*
 * Asks the server for each cache's headers with an HTTP HEAD request to learn its size and whether
 * the copy on the device is out of date. Each OfflineCache is updated in place: the server
 * Last-Modified is compared with a stored or file date to set its update flag, and Content-Length
 * sets its download size. The first failure ends the whole run. onPostExecute passes the outcome
 * to the listener as an error flag.
 */
package jp.co.valralor.RocketBox.offlinecache;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;

import java.io.IOException;
import java.util.Date;
import java.util.EventListener;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpHead;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.cookie.DateParseException;
import org.apache.http.impl.cookie.DateUtils;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

/**
 * Offlineキャッシュ更新タスククラス
 *
 */
public class OfflineCacheUpdateCheckTask extends AsyncTask<String, Integer, Boolean> {
	/** ヘッダ Content-Length */
    private static final String HEADER_CONTENT_LENGTH = "Content-Length";
    /** ヘッダ Last-Modified */
    private static final String HEADER_LAST_MODIFIED = "Last-Modified";
	/** イベントリスナ */
	private OfflineCacheUpdateCheckTaskListenerInterface mEventListener = null;
	/** コンテキスト */
	private Context mContext;
	/** キャッシュリスト */
	private OfflineCacheArrayList mCaches;
	
	/**
	 * Offlineキャッシュ更新タスクリスナーインターフェース
	 *
	 */
	public interface OfflineCacheUpdateCheckTaskListenerInterface extends EventListener {
		/**
		 * ファイルをチェックしたときのイベントです。
		 * @param task Offlineキャッシュ更新タスクオブジェクト
		 * @param cache キャッシュリスト
		 */
		public void onCacheCheckComplete(OfflineCacheUpdateCheckTask task, OfflineCache cache);
		/**
		 * タスク完了時イベントです。
		 * @param task Offlineキャッシュ更新タスクオブジェクト
		 * @param isError エラーフラグ
		 */
		public void onTaskComplete(OfflineCacheUpdateCheckTask task, boolean isError);
	}
	
	/**
	 * タスクを開始します。
	 * @param context コンテキスト
	 * @param caches キャッシュリスト
	 * @param listener イベントリスナ
	 */
	public void start(Context context, OfflineCacheArrayList caches, OfflineCacheUpdateCheckTaskListenerInterface listener)
	{
		// Fields are set before execute because the worker thread reads them. The list is shared
		// with the caller, who sees the flags and sizes change.
		mCaches = caches;
		mContext = context;
		mEventListener = listener;
		execute("");
	}

	/**
	 * キャッシュリストを取得します。
	 * @return キャッシュリスト
	 */
	public OfflineCacheArrayList getCaches() {
		return mCaches;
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
		for (OfflineCache cache : mCaches) {
			// A nonzero size means this cache was already checked, so no request is sent for it
			// again.
			if (cache.getDownloadSize() != 0) {
				//　ダウンロードサイズがすでにわかっている場合は飛ばす
				continue;
			}
			// 取得するURL
			String url = cache.getDownloadURL(mContext);
			
			// リクエストヘッダ
		    HttpHead request = new HttpHead(url);

		    // HTTPクライアント
            DefaultHttpClient httpClient = new DefaultHttpClient();
            // タイムアウトの設定
            HttpParams httpParams = httpClient.getParams();
            // Both the connect wait and the wait between reads are capped at 60,000 ms.
            HttpConnectionParams.setConnectionTimeout(httpParams, 60 * 1000);
            HttpConnectionParams.setSoTimeout(httpParams, 60 * 1000);
            HttpResponse response = null;
            try {
            	// リクエストする
				response = httpClient.execute(request);
			} catch (ClientProtocolException e) {
				// Any network failure ends the whole run, so the caches after this one stay
				// unchecked.
				return false;
			} catch (IOException e) {
				return false;
			} finally {
				// A HEAD answer has no body, so the headers read below need no connection.
				httpClient.getConnectionManager().shutdown();
			}

			// ヘッダ Last-Modified取得
			Header header = response.getFirstHeader(HEADER_LAST_MODIFIED);
			// ヘッダ Content-Length取得
			Header contentLengthHeader = response.getFirstHeader(HEADER_CONTENT_LENGTH);
			// Both headers are required. A response missing either one also ends the run.
			if (header == null || contentLengthHeader == null) {
				return false;
			}
			Date date;
			try {
				date = DateUtils.parseDate(header.getValue());
			} catch (DateParseException e) {
				return false;
			}

			// キャッシュのLast-Modified比較
			SharedPreferences pref = mContext.getSharedPreferences(cache.getPreferenceName(mContext), Context.MODE_PRIVATE);
			// The stored date is read under the Last-Modified key from a preference file whose
			// name is built from the cache path and locale.
			String cacheLastModified = pref.getString(HEADER_LAST_MODIFIED, null);
			Date cacheDate = null;
			// Without a stored date, the save directory's modification time is used.
			// File.lastModified gives 0 for a missing directory, so the date becomes the 1970
			// epoch and any later server date sets the update flag.
			if (cacheLastModified == null) {
				long timestamp = cache.getSaveDirectory(mContext).lastModified();
				cacheDate = new Date(timestamp);
			} else {
				try {
					cacheDate = DateUtils.parseDate(cacheLastModified);
				} catch (DateParseException e) {
				}
			}
			// If the stored text could not be parsed, cacheDate stays null and the update flag
			// keeps its earlier value.
			if (cacheDate != null) {
	    		// Equal dates count as up to date. A server date one second after the cached date
	    		// gives true, and the same second gives false.
	    		if (date.compareTo(cacheDate) <= 0) {
	    			cache.setIsUpdate(false);
	    		} else {
	    			cache.setIsUpdate(true);
	    		}
	    	}
			// The size is set even when no dates were compared, which also marks the cache as
			// checked for later runs.
			cache.setDownloadSize(Long.parseLong(contentLengthHeader.getValue()));
			if (mEventListener != null) {
				mEventListener.onCacheCheckComplete(this, cache);
			}
			// Cancellation is checked after each cache, so the current check and its callback
			// finish first.
			if (isCancelled()) {
				return false;
			}
		}
		
		return true;
	}
	
	@Override
	protected void onPostExecute(Boolean result) {
		if (mEventListener != null) {
			// The listener takes an error flag, so the result is inverted: true from
			// doInBackground arrives as false.
			mEventListener.onTaskComplete(this, !result);
		}
	}
}
