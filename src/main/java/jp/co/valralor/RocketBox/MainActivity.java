/*
 * Runs the home screen: a WebView whose link clicks are caught and sent to other activities, plus
 * title-bar buttons (before Honeycomb) or action-bar items and an options menu. onCreate sets up
 * the WebView and starts the template download. A "box:" link saves its action in next_action and
 * starts a content request with this activity; doAction(BoxItem) then acts on the fetched item
 * according to next_action. A share can chain a URL-shortening request that ends in
 * doAction(String, String, BoxItem). progressDialog is shared by these paths and by the offline
 * cache loader; onPause and onBackPressed cancel the running tasks.
 */
package jp.co.valralor.RocketBox;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.io.File;
import java.util.Locale;

import jp.co.valralor.RocketBox.offlinecache.OfflineCacheActivityExtra;
import jp.co.valralor.RocketBox.offlinecache.OfflineCacheCategoryArrayList;
import jp.co.valralor.RocketBox.offlinecache.OfflineCacheXMLLoader;

public class MainActivity extends Activity {

	// ツールバーメニュー用定数
	private static final int MENU_BOOKMARK = 0;
	/**
	 * These ids are also passed as the order argument of menu.add, so changing a value moves the
	 * item as well as changing its case in onOptionsItemSelected.
	 */
	private static final int MENU_KOKOCAMERA = 1;
	private static final int MENU_PREFERENCE = 2;
	private static final int MENU_OFFLINECACHE = 3;
	private static final int MENU_SEARCH = 4;
	private static final int MENU_MAP = 5;
	
	/**
	 * Links with this prefix are split on ':' and ';', so "box:detail;12" gives ["box", "detail",
	 * "12"]: the action is element 1 and the argument element 2.
	 */
	private static final String SCHEME = "box:";
	/**
	 * Compared with element 1 of the split link; these six actions fetch content details before
	 * anything else happens.
	 */
	public static final String DETAIL_SCHEME = "detail";
	public static final String TEL_SCHEME = "tel";
	public static final String GOTOLOCATION_SCHEME = "goto_location";
	public static final String WEB_SCHEME = "web";
	public static final String COUPON_SCHEME = "coupon";
	public static final String SHARE_SCHEME = "share";
	
	// 動画・音声ファイルの拡張子
	private static final String M4V = "m4v";
	/**
	 * getSuffix results are compared with String.matches, so these are regular expressions; being
	 * plain letters, they match only the exact extension.
	 */
	private static final String MP3 = "mp3";
	private static final String M4A = "m4a";
	private static final String MP4 = "mp4";

	/**
	 * Shared by the content request, the share chain and the offline cache loader; each creates it
	 * only when it is null, so a second request while one is loading reuses the open dialog.
	 */
	private ProgressDialog progressDialog;

	/**
	 * Set before a content request starts, read by doAction(BoxItem) when the item arrives, and
	 * reset to "" only when that item is non-null.
	 */
	private String next_action = "";

	// プリロードコンテンツのダウンロードタスク
	private ContentDownloadTask task = null;

	// オフラインキャッシュの読み込み
	private OfflineCacheXMLLoader mOfflineCacheTask = null;

	/**
	 * Stays null if the package lookup fails, and then the user agent below ends in "/null".
	 */
	private String versionName;
	
	/**
	 * Empty until setUrl is called; onResume logs a page view only when this is non-empty.
	 */
	private String mUrl = "";
	
	public void setUrl(String url) {
		this.mUrl = url;
	}
	
	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Tracking開始
		TrackerManager.trackingStart(getApplicationContext());
		// トラッカーにログ送信
		TrackerManager.trackingPageSplash();
		
		// A custom title has to be requested before setContentView. On Honeycomb and later these
		// title buttons are not built, and onCreateOptionsMenu adds the same actions as action-bar
		// items.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
			requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		}
		setContentView(R.layout.main);

		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
	        // タイトルバーを差し替え
			getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.title);
			
			LinearLayout title = (LinearLayout)findViewById(R.id.title);
			TitleRightLayout titleRight = new TitleRightLayout(MainActivity.this);
			title.addView(titleRight);
			// オフラインキャッシュ表示
			if(getString(R.string.is_cache_enable).equals("1") && getString(R.string.offlinecache_xml_url).length() != 0) {
				// Added only when the cache flag is "1" and the XML URL is non-empty, the same
				// test onCreateOptionsMenu uses.
				titleRight.addButton(R.drawable.title_icon_cache, new View.OnClickListener() {
					public void onClick(View v) {
						offlineCacheRequest();
					}
				});
			}
			titleRight.addButton(R.drawable.title_icon_search, new View.OnClickListener() {
				public void onClick(View v) {
					onSearchRequested();
				}
			});

			titleRight.addButton(R.drawable.title_icon_map, new View.OnClickListener() {
				public void onClick(View v) {
					Intent intent = new Intent(getApplicationContext(), SelectionActivity.class);
					intent.putExtra("query", "map");
					startActivity(intent);
				}
			});
		}

		// バージョン取得
		PackageManager packageManager = getPackageManager();
		try {
			PackageInfo packageInfo = packageManager.getPackageInfo(
					getPackageName(), PackageManager.GET_ACTIVITIES);
			versionName = packageInfo.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}

		WebView browser = (WebView) findViewById(R.id.webView);

		// UserAgentの偽装
		if(getString(R.string.rocketbox_override_user_agent)  != null && getString(R.string.rocketbox_override_user_agent).length() > 0) {
			// With release "4.4", resource value "App" and version "1.2", this gives "Mozilla/5.0
			// (Linux; Android 4.4) App/1.2".
			browser.getSettings().setUserAgentString(String.format("Mozilla/5.0 (Linux; Android %s) %s/%s", Build.VERSION.RELEASE, getString(R.string.rocketbox_override_user_agent), versionName));				
		}
		
		// WebViewのズームを無効
		browser.getSettings().setSupportZoom(false);

		// WebViewでJavaScriptを有効にする
		browser.getSettings().setJavaScriptEnabled(true);

		// データベースとプラグインを有効にする
		browser.getSettings().setDatabaseEnabled(true);
		browser.getSettings().setPluginState(WebSettings.PluginState.ON);

		// Mode 0 is Context.MODE_PRIVATE; getDir creates the directory if it does not exist.
		String dbPath = this.getApplicationContext().getDir("database", 0)
				.getPath();
		browser.getSettings().setDatabasePath(dbPath);
		browser.setVerticalScrollbarOverlay(true);
		// Clears the WebView cache, disk files included, each time the activity is created.
		browser.clearCache(true);

		// Held in a final local so the anonymous client can give it to ProgressDialog as its
		// context.
		final Activity activity = this;
		
		browser.setWebViewClient(new WebViewClient() {

			// Returning true keeps the WebView from loading the URL itself. Every branch returns
			// true except a course link whose file is missing, which returns false so the WebView
			// loads it.
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				Log.i("RocketBox", url);
				if (url.startsWith(SCHEME)) {
					// Element 2 is read without a length check, so a link with no argument throws
					// ArrayIndexOutOfBoundsException, and for the six fetch actions a non-numeric
					// argument throws NumberFormatException.
					String sp_str[] = url.split("[:;]");
					Log.i("RocketBox", sp_str[1]);
					if (sp_str[1].equals(DETAIL_SCHEME)
							|| sp_str[1].equals(TEL_SCHEME)
							|| sp_str[1].equals(GOTOLOCATION_SCHEME)
							|| sp_str[1].equals(WEB_SCHEME)
							|| sp_str[1].equals(COUPON_SCHEME)
							|| sp_str[1].equals(SHARE_SCHEME)) {
						// Stored before the request starts so that doAction(BoxItem) knows what to
						// do with the item that comes back.
						next_action = sp_str[1];

						int content_id = Integer.parseInt(sp_str[2]);
						String destinationUrl = getString(R.string.rocketbox_content_detail_url) + "?media_key=" + getString(R.string.rocketbox_media_key) + "&content_id="
								+ String.valueOf(content_id);
						Log.i("RocketBox", "box " + destinationUrl);
						if (progressDialog == null) {
							progressDialog = new ProgressDialog(activity);
							progressDialog.setMessage(getString(R.string.loading));
							progressDialog.setCanceledOnTouchOutside(false);
							progressDialog.show();
						}
						if (destinationUrl != null) {
							// コンテンツ詳細を別スレッドで取得
							ContentRequestTask task = new ContentRequestTask(MainActivity.this);
							task.execute(destinationUrl);
						}
					} else if (sp_str[1].equals("course")) {
						// テンプレート内部を参照
						String tmp = "/"+ sp_str[2];
						tmp = getFilePath(tmp);
						if(tmp == null) {
							// ファイルが存在しない時には何もしない
							return false;
						}
						tmp = "file://" + tmp;
						Intent intent = new Intent(getApplicationContext(), SelectionActivity.class);
						intent.putExtra("query", "course");
						intent.putExtra("url", tmp);
						intent.putExtra("course_id", sp_str[3]);
						startActivity(intent);
					} else {
						// それ以外はSelectionActivityに値を投げる
						Intent intent = new Intent(getApplicationContext(), SelectionActivity.class);
						// Passes everything after "box:", so "box:map" sends the query "map".
						intent.putExtra("query", url.substring(SCHEME.length()));
						startActivity(intent);
					}
					return true;
				} else if (url.startsWith("mailto:") || url.startsWith("tel:")) {
					Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
					startActivity(intent);
					return true;
				} else if (url.startsWith("external-browser:")) {
					// 独自フォーマットとして扱う
						
					String targetUrl = url.replaceAll("external-browser:", "");
					// replaceAll removes every copy of the prefix; the prefix has no regex
					// metacharacters, so it is matched literally. The URL that remains opens in an
					// external app.
					Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(targetUrl));
					startActivity(intent);
					// Tracking画面表示
					TrackerManager.trackingPageEBrowserInfo(targetUrl);
					
					return true;
				} else {

					Uri uri = Uri.parse(url);
					// The first path segment is compared against the preload resource with every
					// '/' removed, and matches() treats that text as a regular expression, e.g. a
					// resource "/pre/" accepts the segment "pre". A site root has no segment.
					if (uri.getPathSegments().size() > 0 && uri.getPathSegments().get(0).matches(getString(R.string.preload).replace("/", ""))) {
						// Keeps only the latest preload task in the field, and that task is the
						// one onPause and onBackPressed cancel.
						task = new ContentDownloadTask(MainActivity.this,null,uri);
						task.execute();
						// トラッカーにログ送信
						TrackerManager.trackingPreload(url);
						return true;
					} else {
						// 動画フォルダまたは拡張子で動画・音声を判定
						String suffix = getSuffix(url);
						if(url.startsWith("http://media.example/video/") 
								|| suffix.matches(MP4) 
								|| suffix.matches(M4V) 
								|| suffix.matches(MP3) 
								|| suffix.matches(M4A)){
							Intent intent = new Intent(getApplicationContext(), VideoActivity.class);
							// Only the exact scheme "http" goes in the "url" extra; https, file
							// and all other schemes are passed as "file".
							if(Uri.parse(url).getScheme().matches("http")) {
								intent.putExtra("url", url);
							} else {
								intent.putExtra("file", url);
							}
							// -1 is the id passed to VideoActivity with a link opened from the web
							// page.
							intent.putExtra("id", -1);
							startActivity(intent);
						} else {
							
							// 除外にも当てはまらなければ単純にページ遷移
							// トラッカーにログ送信
							TrackerManager.trackingTemplateja(url);
							Intent intent = new Intent(getApplicationContext(),WebActivity.class);
							intent.putExtra("url", url);
							startActivity(intent);
						}
						
						return true;
					}
				}
			}
		});

		// ホームコンテンツ取得
		TemplateDownloadTask task = new TemplateDownloadTask(this); 
		// This local variable hides the task field, so the template download is not cancelled by
		// onPause or onBackPressed.
		task.execute();
	}

	@Override
	protected void onResume() {
		// Logs the current page again on every resume once setUrl has been called.
		super.onResume();
		// Tracking
		if(!"".equals(mUrl)) {
			// トラッカーにログ送信
			TrackerManager.trackingTemplateja(mUrl);
		}
	}

	@Override
	protected void onPause() {
		super.onPause();

		// taskを停止
		if (task != null) {
			// Only a RUNNING task is cancelled; a PENDING or FINISHED one is left alone.
			// cancel(true) may interrupt its worker thread.
			if (task.getStatus() == AsyncTask.Status.RUNNING) {
				task.cancel(true);
			}
		}
		// Also drops the loader reference, so a later offlineCacheRequest starts a new loader.
		cancelOfflineCacheTask();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		// Tracking終了
		TrackerManager.trackingEnd();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);

		MenuItem item;
		// The title-bar buttons exist only on older versions, so on Honeycomb and later the cache,
		// map and search actions are shown always in the action bar.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			// cacheが空文字でなければキャッシュアイコンを追加
			if (getString(R.string.is_cache_enable).equals("1")
					&& getString(R.string.offlinecache_xml_url).length() != 0) {
				item = menu.add(Menu.NONE, MENU_OFFLINECACHE, MENU_OFFLINECACHE, "キャッシュ");
				item.setIcon(R.drawable.title_icon_cache);
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
			}
			item = menu.add(Menu.NONE, MENU_MAP, MENU_MAP, R.string.map);
			item.setIcon(R.drawable.title_icon_map);
			item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
			item = menu.add(Menu.NONE, MENU_SEARCH, MENU_SEARCH, R.string.search_label);
			item.setIcon(R.drawable.title_icon_search);
			item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		}

		item = menu.add(Menu.NONE, MENU_BOOKMARK, MENU_BOOKMARK, R.string.bookmark);
		item.setIcon(R.drawable.menu_icon_bookmark);
		
		// The camera item is added only when the enable flag resource is exactly "1".
		if (getResources().getString(R.string.rocketbox_kokocamera_enable).equals(
				"1")) {
			item = menu.add(Menu.NONE, MENU_KOKOCAMERA, MENU_KOKOCAMERA, R.string.kokocamera);
			item.setIcon(R.drawable.menu_icon_kokocamera);
		}
		item = menu.add(Menu.NONE, MENU_PREFERENCE, MENU_PREFERENCE, R.string.preference);
		item.setIcon(R.drawable.menu_icon_preference);
		

		// Returning true makes the menu show.
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		super.onOptionsItemSelected(item);

		// Ids without a case are ignored, and the method still returns true.
		switch (item.getItemId()) {
		case MENU_KOKOCAMERA:
			startActivity(new Intent(getApplicationContext(), KokocameraActivity.class));
			break;
		case MENU_PREFERENCE:
			startActivity(new Intent(getApplicationContext(), PreferenceActivityEx.class));
			break;
		case MENU_SEARCH:
			onSearchRequested();
			break;
		case MENU_MAP:
			{
				Intent intent = new Intent(getApplicationContext(), SelectionActivity.class);
				intent.putExtra("query", "map");
				startActivity(intent);
			}
			break;
		case MENU_OFFLINECACHE:
			offlineCacheRequest();
			break;
		case MENU_BOOKMARK:
			startActivity(new Intent(getApplicationContext(), BookmarkActivity.class));
			break;
		}//switch

		return true;
	}

	@Override
	public void onBackPressed() {

		// 端末の戻るボタンが押されたらタスクを停止

		// taskを停止
		if (task != null) {
			if (task.getStatus() == AsyncTask.Status.RUNNING) {
				task.cancel(true);
			}
		}
		cancelOfflineCacheTask();

		// プログラムが終了する際にダウンロードしたファイルを削除する
		File directory = new File(getFilesDir() + "/"
				+ getString(R.string.preload));

		// The preload directory is under getFilesDir(); deleting it removes every downloaded
		// preload file before the activity closes.
		if (directory.exists()) {
			deleteDir(directory);
		}
		// プログラムが終了する際に不完全なダウンロードファイルを削除する
		File[] tmpFiles = directory.getParentFile().listFiles();
		for (File tmpFile : tmpFiles) {
			if (tmpFile.getName().startsWith("tmp_")) {
				deleteDir(tmpFile);
			}
		}
		// Called after the cleanup, so the activity finishes only once the files are gone.
		super.onBackPressed();
	}

	public void doAction(BoxItem data) {
		if (progressDialog != null) {
			// For share, the dialog stays open when the action continues with a URL-shortening
			// request, and doAction(String, String, BoxItem) dismisses it when that result arrives.
			if(!next_action.equals(SHARE_SCHEME) || data == null || data.title.length() == 0
					|| getString(R.string.rocketbox_general_site_url).length() == 0) {
				progressDialog.dismiss();
				progressDialog = null;
			}
		}

		// When the item is null, only the dialog is closed, and next_action keeps its value until
		// the next box: link replaces it.
		if (data != null) {
			if (next_action.equals(DETAIL_SCHEME)) {
				Intent intent = new Intent(getApplicationContext(), DetailActivity.class);
				intent.putExtra("data", data);
				startActivity(intent);
			} else if (next_action.equals(TEL_SCHEME)) {
				if (data.tel.length() > 0) {
					// ACTION_DIAL opens the dialer with the number filled in but does not place
					// the call.
					Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:".concat(data.tel)));
					startActivity(intent);
				} else {
					Toast.makeText(getBaseContext(),
							getString(R.string.webview_action_tel_empty_message),
							Toast.LENGTH_SHORT).show();
				}
			} else if (next_action.equals(GOTOLOCATION_SCHEME)) {
				Intent intent = new Intent(getApplicationContext(), NavigationActivity.class);
				intent.putExtra("data", data);
				startActivity(intent);
			} else if (next_action.equals(WEB_SCHEME)) {
				if (data.pcUrl.length() > 0) {
					Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(data.pcUrl));
					startActivity(intent);
				}else {
					Toast.makeText(getBaseContext(),
							getString(R.string.webview_action_web_empty_message),
							Toast.LENGTH_SHORT).show();
				}
			} else if (next_action.equals(COUPON_SCHEME)) {
				if (data.extraUrl.length() > 0) {
					Intent intent = new Intent(getApplicationContext(), CouponActivity.class);
					intent.putExtra("url", data.extraUrl);
					startActivity(intent);
				} else {
					Toast.makeText(getBaseContext(),
							getString(R.string.webview_action_coupon_empty_message),
							Toast.LENGTH_SHORT).show();
				}
			} else if (next_action.equals(SHARE_SCHEME)) {
				if (data.title.length() > 0) {
					// share筋に分岐
					if(getString(R.string.rocketbox_general_site_url) != null && getString(R.string.rocketbox_general_site_url).length() > 0) {
						// 一般サイトの詳細ページURLを短縮してから共有する
						String slugUrl = getString(R.string.rocketbox_general_site_url);
						// The site URL is used as it stands, so it must end in '/': for site value
						// "S/" and id 42 this gives "S/content/show-details/id/42".
						slugUrl = slugUrl + "content/show-details/id/" + String.valueOf(data.id);
						BitlyRequestTask task = new BitlyRequestTask(this);
						// The item goes with the task so the shortening result can fill in the
						// ShareActivity extras.
						task.data = data;
						task.execute(slugUrl);
					} else {
						Intent i = new Intent(getApplicationContext(), ShareActivity.class);
						i.putExtra("title", data.title);
						i.putExtra("id", data.id);
						startActivity(i);
					}
				} else {
					Toast.makeText(getBaseContext(),
							getString(R.string.webview_action_share_empty_message),
							Toast.LENGTH_SHORT).show();
				}
			}

			// Reset so that a later item with no new link does not repeat this action.
			next_action = "";
		}
	}

	/**
	 * Ends a share that began with shortening: the dialog is always closed and nulled. If shortUrl
	 * is null nothing opens, and data has to be non-null whenever shortUrl is.
	 */
	public void doAction(String shortUrl, String url, BoxItem data) {
		if (progressDialog != null) {
			progressDialog.dismiss();
		}
		progressDialog = null;
		if (shortUrl != null) {
			Intent i = new Intent(getApplicationContext(), ShareActivity.class);
			i.putExtra("title", data.title);
			i.putExtra("id", data.id);
			i.putExtra("shortUrl", shortUrl);
			i.putExtra("url", url);
			i.putExtra("thumbnailUrl", data.thumbnailLarge);
			startActivity(i);
		}
	}

	/**
	 * ファイルの拡張子を取得するメソッド
	 * 
	 * @param fname フルパスのファイル名
	 * @return 拡張子
	 */
	private String getSuffix(String fname) {
		// "clip.mp4" gives "mp4", "clip" gives "clip" unchanged, and null gives null.
		if (fname == null) {
			return null;
		}
		int point = fname.lastIndexOf(".");
		if (point != -1) {
			return fname.substring(point + 1);
		}
		return fname;
	}

	/**
	 * Deletes depth first: the children go before the directory itself. It returns false at the
	 * first child that fails, leaving the rest in place, and also returns false for a file that
	 * does not exist.
	 */
	private boolean deleteDir(File dir) {
		boolean ret = false;
		if (dir.exists()) {
			if (dir.isDirectory()) {
				for (File file : dir.listFiles()) {
					if (!deleteDir(file)) {
						return ret;
					}
				}
			}
			ret = dir.delete();
		}
		return ret;
	}

	/**
	 * ローカルストレージに保存されたコンテンツのパスを返す
	 * 
	 * @param url ファイルのパス
	 * @return ローカルストレージ上の対象ファイルのパス
	 */
	private String getFilePath(String url) {

		// 現在の言語のテンプレートディレクトリを参照する
		if (url == null) {
			return null;
		}
		// The base is the external cache directory when storage is mounted, otherwise internal
		// files. Chinese adds the region, so zh/TW gives "template-zh-rTW" plus the path, while
		// English gives "template-en". The result is null if the file is missing.
		Locale locale = Locale.getDefault();

		String dir = "";

		String storageState = Environment.getExternalStorageState();
		if (storageState.equalsIgnoreCase(Environment.MEDIA_MOUNTED)) {
			dir = getExternalCacheDir().toString() + "/";
		} else {
			dir = getFilesDir().toString() + "/";
		}
		if (locale.getLanguage().equalsIgnoreCase("zh")) {
			dir += "template-" + locale.getLanguage() +"-r"+locale.getCountry() + url;
		} else {
			dir += "template-" + locale.getLanguage() + url;
		}

		// ファイルの実在チェック
		File file = new File(dir);
		if (!file.exists()) {
			return null;
		}
		return dir;
	}
	
	// ********************************************************************************************************
	// オフラインキャッシュ取得関係
	// ********************************************************************************************************
	private OfflineCacheXMLLoader.OfflineCacheXMLLoaderListenerInterface mOfflineCacheXmlLoaderListener = 
			new OfflineCacheXMLLoader.OfflineCacheXMLLoaderListenerInterface() {
			
			// Called when the loader finishes: it closes the shared dialog, then shows a failure
			// toast for a null result or opens the category list with the result wrapped in an
			// OfflineCacheActivityExtra.
			@Override
			public void onRequestComplete(OfflineCacheXMLLoader sender,
					OfflineCacheCategoryArrayList result) {
				if (progressDialog != null) {
					progressDialog.dismiss();
					progressDialog = null;
				}

				// データが取得できなかった
				if(result == null) {
					Toast.makeText(getApplicationContext(),
							getString(R.string.download_failed), Toast.LENGTH_SHORT).show();
				} else {
					Intent intent = new Intent(getApplicationContext(), OfflineCacheCategoryList.class);
					OfflineCacheActivityExtra offlineCacheActivityExtra = new OfflineCacheActivityExtra();
					offlineCacheActivityExtra.setCategories(result);
					intent.putExtra("offlinecache",offlineCacheActivityExtra);
					startActivity(intent);
				}
				
			}
		};
		
	/**
	 * Starts the loader before showing the dialog, and replaces any earlier loader reference
	 * without cancelling that loader.
	 */
	private void offlineCacheRequest() {
		mOfflineCacheTask = new OfflineCacheXMLLoader();
		mOfflineCacheTask.start(this, mOfflineCacheXmlLoaderListener);

		if (progressDialog == null) {
			progressDialog = new ProgressDialog(this);
			progressDialog.setMessage(getString(R.string.loading));
			progressDialog.setCanceledOnTouchOutside(false);
			progressDialog.show();
		}
	}
	
	/**
	 * Cancels the loader only while it is RUNNING, but always drops the reference.
	 */
	private void cancelOfflineCacheTask() {
		if (mOfflineCacheTask != null) {
			if (mOfflineCacheTask.getStatus() == AsyncTask.Status.RUNNING) {
				mOfflineCacheTask.cancel(true);
			}
			mOfflineCacheTask = null;
		}
	}
}//class
