package jp.co.valralor.RocketBox.offlinecache;

import android.content.Context;
import android.net.Uri;
import android.os.Environment;

import java.io.File;
import java.io.Serializable;
import java.util.Locale;

import jp.co.valralor.RocketBox.R;

/**
 * Offlineキャッシュクラス
 *
 */
public class OfflineCache implements Serializable {
	private static final long serialVersionUID = 7362752398037982141L;
	/** ID */
	private String m_Id;
	/** 名前 */
	private String m_Name;
	/** URL */
	private String m_URL;
	/** ダウンロード容量 */
	private Long m_DownloadSize;
	/** アップデートフラグ */
	private boolean m_IsUpdate;
	
	/**
	 * コンストラクタ
	 * @param id ID
	 * @param name 名前
	 * @param url URL
	 */
	public OfflineCache(String id, String name, String url) {
		m_Id = id;
		m_Name = name;
		m_URL = url;
	}
	
	/**
	 * ダウンロードするURLを取得します。
	 * @param context コンテキスト
	 * @return ダウンロードパス
	 */
	public String getDownloadURL(Context context) {
		// The result is preload_url, then preload, then m_URL, joined with no separator, so any
		// "/" between them must already be part of those strings or of m_URL.
		return context.getString(R.string.preload_url) + context.getString(R.string.preload) + m_URL;
	}
	
	/**
	 * ダウンロードするディレクトリを取得します。
	 * @return ダウンロードするディレクトリ
	 */
	public String getDownloadDir() {
		// パスに「.」があればそこまで
		return m_URL.split("\\.")[0];
	}
	
	/**
	 * 設定名を取得します。
	 * @param context コンテキスト
	 * @return 設定名
	 */
	public String getPreferenceName(Context context) {
		// Only the first two segments of the local path are kept, "/" becomes "_", and the
		// language is appended: segments "a","b","c" with English give "_a_b-en".
		Uri uri = Uri.parse(getLocalPath(context));
		String path = "";
		if (uri.getPathSegments().size() > 1) {
			path = "/"+uri.getPathSegments().get(0)+"/"+uri.getPathSegments().get(1);
		} else {
			path = uri.getPath();
		}

		// 国、言語の取得
		Locale locale = Locale.getDefault();
		// Chinese regions get the country too, as getSaveDirectory gives them separate directories.
		return path.replace("/", "_")+"-"+locale.getLanguage()
				+ (locale.getLanguage().equalsIgnoreCase("zh") ? "-r" + locale.getCountry() : "");
	}
	
	/**
	 * 保存ディレクトリを取得します。
	 * @param context コンテキスト
	 * @return 保存ディレクトリ
	 */
	public File getSaveDirectory(Context context) {
		// 保存先を決める
		String dir;
		// The external cache directory is used only while external storage reports mounted, so the
		// same cache can resolve to a different directory when the mount state changes.
		if (Environment.getExternalStorageState().equalsIgnoreCase(Environment.MEDIA_MOUNTED)) {
			dir = context.getExternalCacheDir().toString();
		} else {
			dir = context.getFilesDir().toString();
		}
		// 国、言語の取得
		Locale locale = Locale.getDefault();
		File saveFile;
		// Chinese locales add "-r" and the country so each region gets its own directory, e.g.
		// "...map-zh-rTW"; other languages get one directory per language, e.g. "...map-en".
		if (locale.getLanguage().equalsIgnoreCase("zh")) {
			saveFile = new File(dir + context.getString(R.string.preload) + getDownloadDir() + "-" + locale.getLanguage() + "-r" + locale.getCountry());
		} else {
			saveFile = new File(dir + context.getString(R.string.preload) + getDownloadDir() + "-" + locale.getLanguage());
		}
		return saveFile;
	}

	/**
	 * ローカルのダウンロードパスを取得します。
	 * @param context コンテキスト
	 * @return ローカルのダウンロードパス
	 */
	public String getLocalPath(Context context) {
		return "file://"+context.getString(R.string.preload)+getDownloadDir()+"/";
	}

	/**
	 * ダウンロード完了された容量を取得します
	 * @param context コンテキスト
	 * @return ダウンロードされているサイズ
	 */
	public Long getSaveDirectorySize(Context context) {
		return getDirectorySize(getSaveDirectory(context));
	}
	
	/**
	 * ディレクトリのサイズを取得します
	 * @param dir ディレクトリファイル
	 * @return ディレクトリのサイズ
	 */
	private Long getDirectorySize(File dir) {
		// A path that is neither a file nor a listable directory counts as 0, because listFiles
		// returns null for it.
		Long ret;
		if (dir.isFile()) {
			ret = dir.length();
		} else {
			ret = 0L;
			File[] files = dir.listFiles();
			if (files != null) {
				for (File file: files) {
					ret += getDirectorySize(file);
				}
			}
		}
		return ret;
	}
	
	/**
	 * ダウンロードデータを削除します。
	 * @param context コンテキスト
	 */
	public void deleteSaveDirectory(Context context) {
		deleteDirectory(getSaveDirectory(context));
	}
	
	/**
	 * ダウンロードデータを削除します。
	 * @param dir ディレクトリ
	 */
	private void deleteDirectory(File dir) {
		// Children are removed before their directory because File.delete fails on a non-empty
		// directory; failed deletes are ignored.
		if (dir.isFile()) {
			dir.delete();
		} else {
			File[] files = dir.listFiles();
			if (files != null) {
				for (File file: files) {
					deleteDirectory(file);
				}
			}
			dir.delete();
		}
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
	 * 名前を取得します。
	 * @return 名前
	 */
	public String getName() {
		return m_Name;
	}
	
	/**
	 * 名前を設定します。
	 * @param name 名前
	 */
	public void setName(String name) {
		this.m_Name = name;
	}

	/**
	 * URLを取得します。
	 * @return URL
	 */
	public String getURL() {
		return m_URL;
	}

	/**
	 * URLを設定します。
	 * @param url URL
	 */
	public void setURL(String url) {
		this.m_URL = url;
	}

	/**
	 * ダウンロードサイズを取得します。
	 * @return ダウンロードサイズ
	 */
	public Long getDownloadSize() {
		return m_DownloadSize;
	}
	
	/**
	 * ダウンロードサイズを設定します。
	 * @param size ダウンロードサイズ
	 */
	public void setDownloadSize(Long size) {
		m_DownloadSize = size;
	}

	/**
	 * アップデートフラグを取得します。
	 * @return true:アップデートが必要
	 */
	public boolean getIsUpdate() {
		return m_IsUpdate;
	}
	
	/**
	 * アップデートフラグを設定します。
	 * @param isUpdate true:アップデートが必要
	 */
	public void setIsUpdate(boolean isUpdate) {
		m_IsUpdate = isUpdate;
	}
}
