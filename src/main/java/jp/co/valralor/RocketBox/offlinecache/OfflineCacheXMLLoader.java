/*
 * Fetches the XML list of offline cache categories and parses it into categories with their
 * caches, using a copy saved on the device when there is no network. doInBackground steps through
 * states: online it goes from the network check to download to parsing, and offline from the
 * network check straight to parsing the saved file; a failing step ends the loop. The text passes
 * between steps in m_XML, and downloaded bytes in m_DownloadData, which parsing saves to a
 * locale-named private file. The listener then gets the parsed list on the UI thread, or null
 * after a failure.
 */
package jp.co.valralor.RocketBox.offlinecache;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.util.Xml;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.EventListener;
import java.util.Locale;

import jp.co.valralor.RocketBox.R;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Offlineキャッシュローダークラス
 *
 */
public class OfflineCacheXMLLoader extends AsyncTask<String, Integer, Integer> 
{
	/**
	 * ステート
	 */
	protected enum OfflineCacheXMLLoaderState {
		/** ネットワーク接続確認 */
		STATE_NETWORK_CHECK,
		/** XMLダウンロード */
		STATE_LOAD_XML,
		/** XML読み込み */
		STATE_READ_XML,
	}

	/** カテゴリ */
	private static final String TAG_CATEGORY = "category";
	/** キャッシュ */
	private static final String TAG_CACHE = "cache";
	/** 名前 */
	private static final String ATTR_CATEGORY_NAME = "name";
	/** ID */
	private static final String ATTR_CATEGORY_ID = "id";
	/** 名前 */
	private static final String ATTR_CACHE_NAME = "name";
	/** URL */
	private static final String ATTR_CACHE_URL = "url";
	/** ID */
	private static final String ATTR_CACHE_ID = "id";
	/** Offlieキャッシュローカル用ファイル名 */
	private static final String OFFLINE_CACHE_XML_NAME = "offline_cache";
	
	/** イベントリスナ */
	private OfflineCacheXMLLoaderListenerInterface m_EventListener;
	/** ローカルXML */
	private String m_XML;
	/** 完了フラグ */
	private boolean m_IsComplete;
	/** コンテキスト */
	private Context m_Context;
	/** 現在のステート */
	protected OfflineCacheXMLLoaderState m_State = OfflineCacheXMLLoaderState.STATE_NETWORK_CHECK;
	/** キャッシュデータ */
	private OfflineCacheCategoryArrayList m_CacheData;
	/** ダウンロードURL */
	private String m_XMLURL;
	/** ダウンロードデータ */
	private byte[] m_DownloadData;
	
	/**
	 * Offlineキャッシュローダーリスナーインターフェース
	 *
	 */
	public interface OfflineCacheXMLLoaderListenerInterface extends EventListener {
		/**
		 * リクエストが完了したときのイベントです。
		 * @param loader Offlineキャッシュローダー
		 * @param result Offlineキャッシュカテゴリ
		 */
		public void onRequestComplete(OfflineCacheXMLLoader loader, OfflineCacheCategoryArrayList result);
	}

	/**
	 * タスクを開始します。
	 * @param context コンテキスト
	 * @param listener イベントリスナ
	 */
	public void start(Context context, OfflineCacheXMLLoaderListenerInterface listener)
	{
		// The URL comes from a string resource and reaches doInBackground as its only parameter.
		// Context and listener are stored first because the worker thread uses them.
		m_Context = context;
		m_EventListener = listener;
		execute(context.getString(R.string.offlinecache_xml_url));
	}
	
	/**
	 * タスク実行前です。
	 */
    @Override
    protected void onPreExecute() {
    	// These resets decide the outcome. A failed step leaves m_CacheData null. A null
    	// m_DownloadData tells parseXML that the text came from the saved file, so it is not
    	// written back.
    	m_State = OfflineCacheXMLLoaderState.STATE_NETWORK_CHECK;
    	m_IsComplete = false;
    	m_CacheData = null;
    	m_DownloadData = null;
    }
    
    /**
     * タスク本体です。
     */
	@Override
	protected Integer doInBackground(String... params) {
		m_XMLURL = params[0];
		// Each pass runs the step for the current state, and the steps move m_State forward
		// themselves. A false result stops the loop with m_CacheData still null, and cancellation
		// is checked before every step.
		while (!isCancelled() && !m_IsComplete) {
			switch (m_State) {
			case STATE_NETWORK_CHECK:
				// ネットワークチェック
				if (!networkCheck()) {
					m_IsComplete = true;
				}
				break;
			case STATE_LOAD_XML:
				// XMLダウンロード
				if (!loadXML()) {
					m_IsComplete = true;
				}
				break;
			case STATE_READ_XML:
				// XML解析
				parseXML();
				// Parsing always ends the loop. On failure m_CacheData is left null.
				m_IsComplete = true;
				break;
			}
		}
		
		// The outcome travels in m_CacheData, not in this value.
		return 0;
	}

	/**
	 * タスク完了時です。
	 */
	@Override
	protected void onPostExecute(Integer result) {
		// AsyncTask calls this only when the task was not cancelled, so a cancelled load never
		// reaches the listener.
		sendEventListener(m_CacheData);
	}

	/**
	 * ネットワークチェック
	 * @return true: 次のステートへ進める
	 */
	protected boolean networkCheck() {
		// ネットワーク接続確認
		ConnectivityManager cm = (ConnectivityManager) m_Context.getSystemService(Context.CONNECTIVITY_SERVICE);
		// getActiveNetworkInfo returns null when no network is active, and that counts as offline.
		NetworkInfo ni = cm.getActiveNetworkInfo();
		if (ni != null && ni.isConnected()) {
			// インターネットに接続している
			m_State = OfflineCacheXMLLoaderState.STATE_LOAD_XML;
		} else {
			// Offlineキャッシュのxmlを読み込む
			try {
				// Offline, the XML saved for the current locale is read instead. If none was ever
				// saved, the step fails and the listener gets null.
				FileInputStream fileInput = m_Context.openFileInput(getXMLPath());
				// バッファを取得
		        BufferedReader br = new BufferedReader(new InputStreamReader(fileInput));
		        // Lines are joined without separators, so the parser gets the file's text with its
		        // line breaks removed.
		        m_XML = "";
		        for (;;) {
		        	String line = br.readLine();
		        	// nullが返ってきたらEOF
		        	if (line == null) break;
		            // 読み込んだ文字列を連結
		        	m_XML += line;
		        }
		        br.close();
		        fileInput.close();
			} catch (FileNotFoundException e) {
				return false;
			} catch (IOException e) {
				return false;
			}
			// Offline text skips the download and goes straight to parsing.
			m_State = OfflineCacheXMLLoaderState.STATE_READ_XML;
		}
		return true;
	}
	
	/**
	 * XMLをダウンロード
	 * @return true:取得成功
	 */
	private boolean loadXML()
	{
		URL url;
		try {
			// URL設定
			url = new URL(m_XMLURL);
		} catch (MalformedURLException e) {
			return false;
		}
		
		HttpURLConnection urlConnection;
		try {
			// HTTPのコネクション取得
			urlConnection = (HttpURLConnection)url.openConnection();
		} catch (IOException e) {
			return false;
		}

		// キャッシュ設定をオフにする
		urlConnection.setUseCaches(false);
		// A status of 400 or above, or any exception while connecting, fails the download after
		// the connection is closed.
		try {
			// リクエストメソッド設定
			urlConnection.setRequestMethod("GET");
			// コネクション確立
			urlConnection.connect();
			// レスポンスコード取得
			// 400以上ならエラーにする
	        if (urlConnection.getResponseCode() >= HttpURLConnection.HTTP_BAD_REQUEST) {
	            urlConnection.disconnect();
	            return false;
	        }
		} catch (Exception e) {
			urlConnection.disconnect();
			return false;	
		}

		// バッファを作成
        byte[] readByteArray = new byte[8192];
        // The body is read in 8,192-byte chunks and held whole in memory before it is decoded.
        int readByteLength = 0;
        int totalReadByteLength = 0;
        InputStream inStream = null;
        DataInputStream dataInStream = null;
        ByteArrayOutputStream byteOutputStream = new ByteArrayOutputStream();
        try {
            // コネクションから読み込み用ストリームを取得
        	inStream = urlConnection.getInputStream();
            // 読み込み用DataStreamを取得
        	dataInStream = new DataInputStream(inStream);
            for (;;) {
                // ストリームから読み込み
                readByteLength = dataInStream.read(readByteArray);
                if (readByteLength == -1) {
                    break;
                }
                // メモリに書き込み
                byteOutputStream.write(readByteArray, 0, readByteLength);
                totalReadByteLength += readByteLength;
                
                // 途中で止められた
                if (isCancelled()) {
                	// A cancel during the read stops at once. The finally block still closes the
                	// streams and the connection.
                	return false;
                }
            }
        } catch (IOException e) {
            return false;
        }
        finally {
        	// 開放
            if (dataInStream != null) {
                try {
                	dataInStream.close();
                }
                catch (IOException e) {
                }
            }
            if (inStream != null) {
                try {
                	inStream.close();
                }
                catch (IOException e) {
                }
            }
        	// The connection is released on every path, including the early returns inside the
        	// loop.
        	urlConnection.disconnect();
        }
		
        // 取得したデータとる
        m_DownloadData = byteOutputStream.toByteArray();
		// The bytes are decoded as UTF-8 whatever the response declares.
		try {
			// xmlを文字列に
			m_XML = new String(m_DownloadData, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			return false;
		}
		// m_DownloadData stays set, which tells parseXML to save these bytes locally.
		m_State = OfflineCacheXMLLoaderState.STATE_READ_XML;
		
		return true;
	}
	
	/**
	 * XMLの解析
	 * @return true: 成功
	 */
	private boolean parseXML()
	{
		// A category collects caches while it is open and is added to the result at its closing
		// tag.
		OfflineCacheCategoryArrayList cacheData = new OfflineCacheCategoryArrayList();
		OfflineCacheCategory category = null;
		// pullパーサ作成
		XmlPullParser xpp = Xml.newPullParser();
		try {
			// xml設定
			xpp.setInput(new StringReader(m_XML));
			int eventType = xpp.getEventType();
			// テキスト終わり
			while (eventType != XmlPullParser.END_DOCUMENT) {
				String tagname = null;
				switch (eventType) {
				case XmlPullParser.START_TAG:
					tagname = xpp.getName();
					// Tag and attribute names are compared ignoring case. Each category tag starts
					// a new object, and a missing attribute leaves its name or ID null.
					if(tagname.equalsIgnoreCase(TAG_CATEGORY)) {
						// カテゴリー読み込み
						category = new OfflineCacheCategory();
						if (xpp.getAttributeCount() >= 1) {
							for (int i = 0; i < xpp.getAttributeCount(); i++) {
								String attribName = xpp.getAttributeName(i);
								if (attribName.equalsIgnoreCase(ATTR_CATEGORY_NAME)) {
									// カテゴリ名の読み込み
									category.setName(xpp.getAttributeValue(i));
								} else if (attribName.equalsIgnoreCase(ATTR_CATEGORY_ID)) {
									// カテゴリIDの読み込み
									category.setId(xpp.getAttributeValue(i));
								}
							}
						}
					} else if (tagname.equalsIgnoreCase(TAG_CACHE)) {
						// Missing cache attributes default to empty strings instead of null.
						String name = "";
						String url = "";
						String id = "";
						// キャッシュ読み込み
						if (xpp.getAttributeCount() >= 2) {
							// A cache tag with fewer than two attributes is skipped entirely. With
							// only name and url, the ID stays empty.
							for (int i = 0; i < xpp.getAttributeCount(); i++) {
								String attribName = xpp.getAttributeName(i);
								if (attribName.equalsIgnoreCase(ATTR_CACHE_NAME)) {
									// キャッシュ名の読み込み
									name = xpp.getAttributeValue(i);
								} else if (attribName.equalsIgnoreCase(ATTR_CACHE_URL)) {
									// キャッシュURLの読み込み
									url = xpp.getAttributeValue(i);
								} else if (attribName.equalsIgnoreCase(ATTR_CACHE_ID)) {
									// キャッシュIDの読み込み
									id = xpp.getAttributeValue(i);
								}
							}
							// Cache tags before any category are dropped. Because the variable is
							// not cleared at a closing tag, later caches join the last category
							// until a new one opens.
							if (category != null) {
								// カテゴリにキャッシュ登録
								category.addCache(id, name, url);
							}
						}
					}
					break;
				case XmlPullParser.END_TAG:
					// 終了タグ
					tagname = xpp.getName();
					// The category is added once per closing tag.
					if(tagname.equalsIgnoreCase(TAG_CATEGORY)){
						// カテゴリ登録
						cacheData.add(category);
					}
					break;
				}
				// 次の行を読む
				eventType = xpp.next();
			}
		} catch (XmlPullParserException e) {
			// A parse error returns before m_CacheData is set, so the listener gets null and the
			// downloaded bytes are not saved.
			return false;
		} catch (IOException e) {
			return false;
		}
		
		// Only downloaded data is saved, and only after it parsed fully. A failed write is
		// ignored, and the parsed result is still delivered.
		if (m_DownloadData != null) {
			try {
				// ファイル書き込み
				FileOutputStream fos;
				fos = m_Context.openFileOutput(getXMLPath(), Context.MODE_PRIVATE);
				fos.write(m_DownloadData);
				fos.close();
			} catch (Exception e) {
				// ignore
			}
		}
		// キャッシュデータ設定
		m_CacheData = cacheData;
		
		return true;
	}

	/**
	 * イベントリスナを呼び出します。
	 * @param result  取得したデータ
	 */
	private void sendEventListener(OfflineCacheCategoryArrayList result)
	{
		// Runs on the UI thread from onPostExecute. result is null when any step failed.
		if (m_EventListener != null) {
			m_EventListener.onRequestComplete(this, result);
		}
		m_IsComplete = true;
	}
	
	/**
	 * Offlineキャッシュ登録用XMLファイルのパスを取得します。
	 * @return ファイルパス
	 */
	private String getXMLPath()
	{
		// 国、言語の取得
		Locale locale = Locale.getDefault();
		String countryRegion;
		// Chinese locales also carry the region, as the cache save directories do. For example, ja
		// gives offline_cache_ja.xml, and zh with TW gives offline_cache_zh-rTW.xml.
		if (locale.getLanguage().equalsIgnoreCase("zh")) {
			countryRegion = locale.getLanguage() + "-r" + locale.getCountry();
		} else {
			countryRegion = locale.getLanguage();
		}
		return OFFLINE_CACHE_XML_NAME + "_" + countryRegion + ".xml";
	}
}
