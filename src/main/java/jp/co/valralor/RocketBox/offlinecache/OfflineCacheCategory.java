package jp.co.valralor.RocketBox.offlinecache;

import java.io.Serializable;

/**
 * Offlineキャッシュカテゴリクラス
 *
 */
public class OfflineCacheCategory implements Serializable {
	
	/**
	 * The constructor always creates m_Caches, so getCaches never returns null; ID and name stay
	 * null until set.
	 */
	private static final long serialVersionUID = -1823398695426770611L;
	
	/** ID */
	private String m_Id;
	/** 名前 */
	private String m_Name;
	/** キャッシュ */
	OfflineCacheArrayList m_Caches;
	
	/**
	 * コンストラクタ
	 */
	public OfflineCacheCategory()
	{
		// 作成
		m_Caches = new OfflineCacheArrayList();
	}

	/**
	 * 名前を取得します。
	 * @return 名前
	 */
	public String getName() {
		return m_Name;
	}
	
	/**
	 * IDを取得します。
	 * @return ID
	 */
	public String getId() {
		return m_Id;
	}
	
	/**
	 * IDを設定します。
	 * @param id ID
	 */
	public void setId(String id) {
		this.m_Id = id;
	}
	
	/**
	 * 名前を設定します。
	 * @param name 名前
	 */
	public void setName(String name) {
		this.m_Name = name;
	}

	/**
	 * キャッシュを追加します。
	 * @param id ID
	 * @param name 名前
	 * @param url URL
	 */
	public void addCache(String id, String name, String url) {
		OfflineCache cache = new OfflineCache(id, name, url);
		// Caches are appended in call order; duplicate IDs are not checked.
		m_Caches.add(cache);
	}

	/**
	 * キャッシュ数を取得します。
	 * @return キャッシュ数
	 */
	public int getCacheCount() {
		return m_Caches.size();
	}

	/**
	 * キャッシュテーブルを取得します。
	 * @return キャッシュテーブル
	 */
	public OfflineCacheArrayList getCaches() {
		// The live list is returned, so changes made through it change this category.
		return m_Caches;
	}
}
