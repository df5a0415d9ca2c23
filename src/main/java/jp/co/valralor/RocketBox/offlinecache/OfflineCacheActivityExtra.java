package jp.co.valralor.RocketBox.offlinecache;

import java.io.Serializable;

/**
 * アクティビティExtraクラス
 *
 */
public class OfflineCacheActivityExtra implements Serializable {
	/**
	 * シリアルバージョンID
	 */
	private static final long serialVersionUID = 8451678950649277473L;
	
	/** カテゴリリスト */
	private OfflineCacheCategoryArrayList mCategories;
	/** 選択中カテゴリ */
	private int mSelectedCategory = 0;
	
	/**
	 * カテゴリリストを設定します。
	 * @param categories カテゴリリスト
	 */
	public void setCategories(OfflineCacheCategoryArrayList categories) {
		// The list is kept by reference, so later changes to it show through this object.
		mCategories = categories;
	}
	
	/**
	 * カテゴリリストを取得します。
	 * @return カテゴリリスト
	 */
	public OfflineCacheCategoryArrayList getCategories() {
		return mCategories;
	}
	
	/**
	 * 選択カテゴリを設定します。
	 * @param category 選択カテゴリ
	 */
	public void setSelectedCategory(int category) {
		mSelectedCategory = category;
	}
	
	/**
	 * 選択カテゴリを取得します。
	 * @return 選択カテゴリ
	 */
	public int getSelectedCategory() {
		return mSelectedCategory;
	}
	
	/**
	 * 選択カテゴリのキャッシュリストを取得します。
	 * @return キャッシュリスト
	 */
	public OfflineCacheArrayList getSelectedCaches() {
		// These three getters need the categories set and mSelectedCategory inside the list range;
		// otherwise they throw.
		return mCategories.get(mSelectedCategory).getCaches();
	}
	
	/**
	 * 選択カテゴリの名前を取得します。
	 * @return 名前
	 */
	public String getSelectedCategoryName() {
		return mCategories.get(mSelectedCategory).getName();
	}
	
	/**
	 * 選択カテゴリのIDを取得します。
	 * @return ID
	 */
	public String getSelectedCategoryId() {
		return mCategories.get(mSelectedCategory).getId();
	}
}
