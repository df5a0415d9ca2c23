package jp.co.valralor.RocketBox.offlinecache;

import java.util.ArrayList;

/**
 * Offlineキャッシュカテゴリリストクラス
 *
 */
public class OfflineCacheCategoryArrayList extends ArrayList<OfflineCacheCategory> {

	/**
	 * シリアルバージョンID
	 */
	private static final long serialVersionUID = 1L;
}
