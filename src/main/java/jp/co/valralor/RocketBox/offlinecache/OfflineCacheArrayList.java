/*
 * Picks from a list of offline caches the ones that still have to be fetched, returned either as a
 * new list or as a byte total. Both methods use the same test, so the total always covers exactly
 * the caches the list would hold.
 */
package jp.co.valralor.RocketBox.offlinecache;

import android.content.Context;

import java.io.File;
import java.util.ArrayList;

/**
 * Offlineキャッシュリストクラス
 *
 */
public class OfflineCacheArrayList extends ArrayList<OfflineCache> {

	/**
	 * シリアルバージョンID
	 */
	private static final long serialVersionUID = 8591972648744159006L;
	
	
	/**
	 * ダウンロードキャッシュを取得します
	 * @param context コンテキスト
	 * @return ダウンロードリスト
	 */
	public OfflineCacheArrayList getDownloadArray(Context context) {
		OfflineCacheArrayList ret = new OfflineCacheArrayList();
		// A cache is picked when its update flag is set or its locale-specific save directory does
		// not exist. One whose directory exists and whose flag is false is skipped.
		for (OfflineCache cache: this) {
			File file = cache.getSaveDirectory(context);
			// 更新があれば登録
			// ディレクトリが存在しなければダウンロードするので登録
			if (!cache.getIsUpdate() && file.exists()) {
				continue;
			}
			ret.add(cache);
		}
		return ret;
	}
	
	/**
	 * ダウンロード予定容量を取得します
	 * @param context コンテキスト
	 * @return ダウンロード予定容量
	 */
	public Long getDownloadSize(Context context) {
		Long ret = 0L;
		for (OfflineCache cache: this) {
			File file = cache.getSaveDirectory(context);
			// 更新があれば登録
			// ディレクトリが存在しなければダウンロードするので登録
			if (!cache.getIsUpdate() && file.exists()) {
				continue;
			}
			// Adds the size found by the update check. For example, two picked caches of 1,000 and
			// 2,500 bytes give 3,500.
			ret += cache.getDownloadSize();
		}
		return ret;
	}
	
}
