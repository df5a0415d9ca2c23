/*
 * Hosts a WebView that shows remote pages and on-device template pages, and turns custom links
 * into app screens or system intents. The WebViewClient set up in onCreate routes each clicked
 * URL. "box:" links either start a DetailRequestTask, whose item is handled by doAction(BoxItem),
 * or open SelectionActivity; media links open VideoActivity; other links go through WebTask, which
 * probes the URL and then loads the page or the error page. next_action carries the chosen action
 * from the link to doAction, and progressDialog is shared by the link handler, the page callbacks
 * and both doAction overloads, each of which dismisses it and sets it back to null. Template files
 * are looked up in a folder named after the default locale, under the external cache when storage
 * is mounted and under the files directory otherwise.
 */
package jp.co.valralor.RocketBox;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.view.Menu;
import android.view.MenuItem;
import android.view.Window;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.Locale;

public class WebActivity extends Activity {
	protected static final String LOGTAG = "BoxApp";
	
	/**
	 * Only this prefix is tested with startsWith. The rest is split on ':' and ';', so
	 * "box:detail:42" gives ["box","detail","42"]: index 1 picks the action and index 2 holds the
	 * content id.
	 */
	private final static String SCHEME = "box:";
	/**
	 * Each of these actions needs the content item first; the matched name is stored in
	 * next_action and acted on when the item arrives in doAction.
	 */
	public final static String DETAIL_SCHEME = "detail";
	public final static String TEL_SCHEME = "tel";
	public final static String GOTOLOCATION_SCHEME = "goto_location";
	public final static String WEB_SCHEME = "web";
	public final static String COUPON_SCHEME = "coupon";
	public final static String SHARE_SCHEME = "share";
	
	/**
	 * Compared by getSuffix against the text after the last '.' of a clicked URL, to send media to
	 * VideoActivity.
	 */
	private final static String MP4 = "mp4";
	private final static String M4V = "m4v";
	private final static String MP3 = "mp3";
	private final static String M4A = "m4a";
	
	/**
	 * Static, so one flag is shared by every instance. It is set when a page starts and cleared
	 * when it finishes, and onPrepareOptionsMenu reads it to enable either Stop or Refresh.
	 */
	private static boolean onPageLoading;
	/**
	 * Each creator checks for null before building a dialog, and each dismiss also sets the field
	 * back to null, so at most one dialog is tracked at a time.
	 */
	private ProgressDialog progressDialog;
	
	/**
	 * Holds the action from the last "box:" link until doAction(BoxItem) consumes it and resets it
	 * to "".
	 */
	private String next_action = "";
	private String versionName;
	/**
	 * Last non-error URL, so Refresh can retry the real page while the error page is on screen.
	 */
	private String tmp_url = "";
	/**
	 * Load modes passed to WebTask; each one decides what WebTask loads for a given response code.
	 */
	final static int LOAD_NEW = 0;
	final static int LOAD_RE = 1;
	final static int LOAD_ERROR_RE = 2;

	@SuppressWarnings("deprecation")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The custom title feature must be requested before setContentView and its layout set
		// after it. From Honeycomb on, the action bar's Up button is used instead.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
			requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		} else {
			getActionBar().setDisplayHomeAsUpEnabled(true);
		}
		
		setContentView(R.layout.web);
		if(Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB){
			getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE,R.layout.title);
		}

		// App Version Name Get
		PackageManager pm = getPackageManager();
		PackageInfo packageInfo;
		// If the lookup fails, versionName stays null.
		try {
			packageInfo = pm.getPackageInfo(getPackageName(),
					PackageManager.GET_ACTIVITIES);
			versionName = packageInfo.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}

		// Initialize WebView
		final WebView web = (WebView) findViewById(R.id.webView);
		
		// The user agent is replaced only when the override string is non-empty; e.g. release
		// "4.4", name "X" and version "1.2" give "Mozilla/5.0 (Linux; Android 4.4) X/1.2".
		if (getString(R.string.rocketbox_override_user_agent) != null && getString(R.string.rocketbox_override_user_agent).length() > 0) {
			String ua = String.format("Mozilla/5.0 (Linux; Android %s) %s/%s", android.os.Build.VERSION.RELEASE, getString(R.string.rocketbox_override_user_agent), versionName);
			web.getSettings().setUserAgentString(ua);
		}

		web.getSettings().setJavaScriptEnabled(true);
		web.getSettings().setDatabaseEnabled(true);
		web.getSettings().setPluginState(WebSettings.PluginState.ON);
		
		// The database folder is private to the app and is taken from the application context, so
		// it does not depend on this activity.
		Context ctx = getApplicationContext();
		String databasePath = ctx.getDir("database", Context.MODE_PRIVATE)
				.getPath();
		web.getSettings().setDatabasePath(databasePath);
		web.getSettings().setLoadWithOverviewMode(true);
		web.getSettings().setUseWideViewPort(true);
		web.setVerticalScrollbarOverlay(true);

		// ブラウザキャッシュクリア
		web.clearCache(true);

		// Except for a "course" link whose file is not found, which returns false so WebView
		// handles the URL itself, this handler returns true; pages meant to appear are loaded
		// explicitly through loadUrl or WebTask.
		web.setWebViewClient(new WebViewClient() {
			
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				boolean next = true;
				
				if(url.startsWith(SCHEME))
				{
					String[] sp_str = url.split("[:;]");
					
					if(sp_str[1].equals(DETAIL_SCHEME) || sp_str[1].equals(TEL_SCHEME) || sp_str[1].equals(GOTOLOCATION_SCHEME) || sp_str[1].equals(WEB_SCHEME) || sp_str[1].equals(COUPON_SCHEME) || sp_str[1].equals(SHARE_SCHEME))
					{
						next_action = sp_str[1];
						
						// A missing or non-numeric third part throws here, inside the WebView
						// callback.
						int content_id = Integer.parseInt(sp_str[2]);
						
						String url_base = getString(R.string.rocketbox_content_detail_url);
						String req = url_base + "?media_key=" + getString(R.string.rocketbox_media_key) + "&content_id=" + String.valueOf(content_id);
						
						if(req != null)
						{
							// The dialog is shown only when none is up already; doAction(BoxItem)
							// dismisses it once the item arrives.
							if(progressDialog == null){
								progressDialog = new ProgressDialog(WebActivity.this);
								progressDialog.setMessage(getString(R.string.loading));
								progressDialog.setCanceledOnTouchOutside(false);
								progressDialog.show();
							}
						    
							DetailRequestTask drt = new DetailRequestTask(WebActivity.this, false);
							drt.execute(req);
						}
					}
					else if(sp_str[1].equals("course"))
					{
						// E.g. "box:course:intro.html:7" splits into
						// ["box","course","intro.html","7"], so "/intro.html" is looked up in the
						// template folder and "7" is passed as the course id.
						String url_str = getFilePath("/" + sp_str[2]);
						if(url_str == null) return false;
						url_str = "file://" + url_str;
						
						Intent intent = new Intent(getApplicationContext(),SelectionActivity.class);
						intent.putExtra("query", "course");
						intent.putExtra("url", url_str);
						intent.putExtra("course_id", sp_str[3]);
						startActivity(intent);
					}
					else
					{
						// Any other "box:" action is passed on with everything after "box:", e.g.
						// "box:list;x" sends "list;x".
						Intent intent = new Intent(getApplicationContext(), SelectionActivity.class);
						intent.putExtra("query", url.substring(SCHEME.length()));
						startActivity(intent);
					}
					
					next = true;
				}else if(url.startsWith("mailto:") || url.startsWith("tel:")){
					Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
					startActivity(intent);
					next = true;
				}else if(url.startsWith("external-browser:")){
					// 外部ブラウザで開く
					String pageUrl = url.replaceAll("external-browser:", "");
					// pageUrl is the link with each "external-browser:" removed, and it opens in
					// whatever app handles that URL.
					Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(pageUrl));
					startActivity(intent);
					next = true;
					TrackerManager.trackingPageEBrowserInfo(pageUrl);
				}
				else if(Uri.parse(url).getPath().indexOf(getString(R.string.preload)) != -1)
				{
					// Kept in the task field so that onPause and onBackPressed can cancel the
					// download.
					task = new ContentDownloadTask(WebActivity.this, view, Uri.parse(url));
					task.execute();
					
					//プリロードはトラッキングする
					TrackerManager.trackingPreload(url);
					next = true;
				} 
				else if(url.startsWith("http://rbrb.jp/video/") || getSuffix(url).matches(MP4) || getSuffix(url).matches(M4V)|| getSuffix(url).matches(MP3)|| getSuffix(url).matches(M4A)){
					// The suffix test uses matches, so the whole text after the last '.' must
					// equal the suffix: "clip.mp4" matches, "clip.mp4?x=1" does not. Links with an
					// http scheme go in as "url", anything else as "file".
					Intent intent = new Intent(getApplicationContext(), VideoActivity.class);
					if(Uri.parse(url).getScheme().matches("http")){
						intent.putExtra("url", url);
					}else{
						intent.putExtra("file", url);
					}
					intent.putExtra("id", -1);
					startActivity(intent);
					next = true;
				} 
				else
				{
					// An absolute file path is tried first in the locale's template folder. If the
					// page exists there, it is loaded and the handler returns; otherwise the link
					// itself is loaded.
					if(url.startsWith("file:")){
						String pageUrl = url.replace("file://", "");
						if(pageUrl.startsWith("/")){
							//テンプレートを開くのをトラッキング
							TrackerManager.trackingTemplateja(url);	
							boolean back = backTemplate(view,pageUrl);
							if(back){
								return true;
							}
						}
						view.loadUrl(url);
					}

					// A file: URL also reaches WebTask. Its connection is not an
					// HttpURLConnection, so the caught exception leaves code 0 and WebTask loads
					// the URL. Other links are loaded only by WebTask, after its probe.
					tmp_url = url;
					WebTask wt = new WebTask(WebActivity.this, view, url, LOAD_NEW);
					wt.execute();
					next = true;
				}
				return next;
			}

			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				super.onPageStarted(view, url, favicon);
				onPageLoading = true;
				
				if(progressDialog == null){
					progressDialog = new ProgressDialog(WebActivity.this);
					progressDialog.setMessage(getString(R.string.loading));
					progressDialog.setCanceledOnTouchOutside(false);
					progressDialog.show();
				}
				// The error page is kept out of tmp_url, so Refresh retries the page that failed.
				if(!url.equals(getString(R.string.error_url))){
					tmp_url = url;
				} 
				//アプリ内に取り込まれたiBrowserをトラッキングする
				if(url.indexOf("template") == -1 && url.indexOf("preload") == -1 ){
					TrackerManager.trackingPageIBrowser(url);
				}
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view,url);
				onPageLoading = false;
				// The dialog is closed whoever opened it, whether that was a link click or page
				// start.
				if(progressDialog != null){
					progressDialog.dismiss();
				}
				progressDialog = null;
				TextView subTitleView = (TextView) findViewById(R.id.subTitleText);
				subTitleView.setText(view.getTitle());
			}				
			
		});

		// WebViewの画面制御
		web.getSettings().setBuiltInZoomControls(true);

		// URL指定方法(from extra URL indicate)
		Bundle extra = getIntent().getExtras();
		if (extra != null) {
			String targetUrl = extra.getString("url");
			// File URLs load directly, and any other URL is probed by WebTask first.
			if (targetUrl != null) {
				tmp_url = targetUrl;
				if (targetUrl.startsWith("file:")) {
					web.loadUrl(targetUrl);
				}
				else {
					WebTask wt = new WebTask(WebActivity.this, web, targetUrl, LOAD_NEW);
					wt.execute();
				}
			}
		}
		// Set after the first load is requested, so the menu offers Stop until onPageFinished
		// clears the flag.
		onPageLoading = true;
	}
	
	/**
	 * Only the most recent preload download is held here, so only that one can be cancelled.
	 */
	private ContentDownloadTask task = null;
	
	@Override
	protected void onPause() {
		super.onPause();
		
		if(task != null && task.getStatus() == AsyncTask.Status.RUNNING)
		{
			task.cancel(true);
		}
	}
	
	@Override
	public void onBackPressed() {
		WebView web = (WebView) findViewById(R.id.webView);
		// Back walks the WebView history first; the activity closes only when there is no history
		// left.
		if(web.canGoBack() ){
			web.goBack();
		}else{
			super.onBackPressed();
		}
		
		// The running download is cancelled whether the WebView went back or the activity closed.
		if(task != null && task.getStatus() == AsyncTask.Status.RUNNING)
		{
			task.cancel(true);
		}
	}

	/**
	 * Builds <base>/template-<language><pageUrl>, adding the country for Chinese (e.g.
	 * template-zh-rTW); with language ja and storage mounted this gives <external
	 * cache>/template-ja/a.html for "/a.html". The file is loaded, and true returned, only if it
	 * exists and lies inside that folder.
	 */
	private boolean backTemplate(WebView view, String pageUrl) {
		boolean ret = false;
		
		if(pageUrl != null){
			Locale locale = Locale.getDefault();
			String baseDir;
			if(Environment.getExternalStorageState().equalsIgnoreCase(Environment.MEDIA_MOUNTED)){
				baseDir = getExternalCacheDir().toString() + "/";
			} else {
				baseDir = getFilesDir().toString() + "/";
			}
			
			String lang;
			if(locale.getLanguage().equalsIgnoreCase("zh")){
				lang = "template-" + locale.getLanguage() + "-r" + locale.getCountry();
			} else {
				lang = "template-" + locale.getLanguage();
			}
			File templateDir = new File(baseDir + lang);
			baseDir = baseDir + lang + pageUrl;
			File f = new File(baseDir);
			if(f.exists() && isInsideDir(templateDir, f)){
				view.loadUrl("file://"+baseDir);
				ret = true;
			}
		}
		return ret;
	}

	/**
	 * Compares canonical paths, so ".." segments and links are resolved first; the appended
	 * separator keeps "template-ja2" from counting as inside "template-ja". An IOException counts
	 * as outside.
	 */
	private static boolean isInsideDir(File dir, File f) {
		try {
			String base = dir.getCanonicalPath() + File.separator;
			return f.getCanonicalPath().startsWith(base);
		} catch (IOException e) {
			return false;
		}
	}
	
	private String getSuffix(String url_str){
		String ret = url_str;
		if(url_str == null) return ret;
		int n;
		n = url_str.lastIndexOf(".");
		if(n != -1){
			ret = url_str.substring(n+1);
		}
		return ret;
	}

	/**
	 * Same lookup as backTemplate, but it returns the absolute path instead of loading it. It
	 * returns null when url_str is null, or when the file is missing or lies outside the template
	 * folder.
	 */
	private String getFilePath(String url_str){
		String ret = null;
		if(url_str == null) return ret;
		
		Locale locale = Locale.getDefault();
		String baseDir;
		if(Environment.getExternalStorageState().equalsIgnoreCase(Environment.MEDIA_MOUNTED)){
			baseDir = getExternalCacheDir().toString() + "/";
		} else {
			baseDir = getFilesDir().toString() + "/";
		}
		
		String lang;
		if(locale.getLanguage().equalsIgnoreCase("zh")){
			lang = "template-" + locale.getLanguage() + "-r" + locale.getCountry();
		} else {
			lang = "template-" + locale.getLanguage();
		}
		File templateDir = new File(baseDir + lang);
		baseDir = baseDir + lang + url_str;
		File f = new File(baseDir);
		if(f.exists() && isInsideDir(templateDir, f)){
			ret = baseDir;
		}

		return ret;
	}
	
	// Webページメニュー作成
	private static final int MENU_BACK = 0;
	/**
	 * Item ids used both to add the entries and to look them up in onPrepareOptionsMenu.
	 */
	private static final int MENU_FORWARD = 1;
	private static final int MENU_STOP = 2;
	private static final int MENU_REFRESH = 3;

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		boolean result = super.onCreateOptionsMenu(menu);

		// When either resource flag is "1", no items are added and false is returned, so no menu
		// is shown.
		if (getString(R.string.customize_for_naratabi).equals("1") || getString(R.string.alt_webview).equals("1")) {
			result = false;
		}
		else {
			menu.add(0, MENU_BACK, 0, R.string.back).setIcon(
					R.drawable.ic_menu_back);
			menu.add(0, MENU_FORWARD, 0, R.string.forward).setIcon(
					R.drawable.ic_menu_forward);
			menu.add(0, MENU_STOP, 0, R.string.stop).setIcon(
					R.drawable.ic_menu_stop);
			menu.add(0, MENU_REFRESH, 0, R.string.refresh).setIcon(
					R.drawable.ic_menu_refresh);
			result = true;
		}

		return result;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		super.onOptionsItemSelected(item);
		final WebView web = (WebView) findViewById(R.id.webView);
		
		// Every item returns true. Home finishes the activity.
		switch (item.getItemId()) {
		case MENU_BACK:
			web.goBack();
			break;

		case MENU_FORWARD:
			web.goForward();
			break;

		case MENU_STOP:
			web.stopLoading();
			break;

		case MENU_REFRESH:

			// On the error page tmp_url is loaded again (LOAD_ERROR_RE); otherwise WebTask probes
			// tmp_url and then reloads the current page (LOAD_RE).
			if (web.getUrl().equals(getString(R.string.error_url))) {
				WebTask wt = new WebTask(this, web, tmp_url, LOAD_ERROR_RE);
				wt.execute();
			} else {
				WebTask wt = new WebTask(this, web, tmp_url, LOAD_RE);
				wt.execute();
			}
			break;
			
		case android.R.id.home:
			finish();
			break;
		}
		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);
		
		final WebView web = (WebView) findViewById(R.id.webView);
		if (web.canGoBack()) {
			menu.findItem(MENU_BACK).setEnabled(true);
		} else {
			menu.findItem(MENU_BACK).setEnabled(false);
		}
		if (web.canGoForward()) {
			menu.findItem(MENU_FORWARD).setEnabled(true);
		} else {
			menu.findItem(MENU_FORWARD).setEnabled(false);
		}

		// Stop is enabled only while a page loads, and Refresh only while none does.
		if(onPageLoading)
		{
			menu.findItem(MENU_STOP).setEnabled(true);
			menu.findItem(MENU_REFRESH).setEnabled(false);
		} else {
			menu.findItem(MENU_STOP).setEnabled(false);
			menu.findItem(MENU_REFRESH).setEnabled(true);
		}
		
		return true;
	}
	
	/**
	 * Carries out next_action for the fetched item. A null item only closes the dialog and leaves
	 * next_action unchanged. Each action that needs a field (tel, pcUrl, extraUrl, title) shows a
	 * short toast instead when that field is empty.
	 */
	public void doAction(BoxItem data)
	{
		// A share keeps the dialog only while it goes on to shorten the URL.
		if(progressDialog != null && (!next_action.equals(SHARE_SCHEME) || data == null || data.title.length() == 0)){
			progressDialog.dismiss();
			progressDialog = null;
		}
		
		if(data != null)
		{
			if(next_action.equals(DETAIL_SCHEME))
			{
				Intent intent = new Intent(getApplicationContext(), DetailActivity.class);
				intent.putExtra("data", data);
				startActivity(intent);
			}
			else if(next_action.equals(TEL_SCHEME))
			{
				if(data.tel.length() > 0)
				{
					Intent intent = new Intent(Intent.ACTION_DIAL,
							Uri.parse("tel:".concat(data.tel)));
					startActivity(intent);
				}
				else
				{
					Toast.makeText(getBaseContext(), getString(R.string.webview_action_tel_empty_message), Toast.LENGTH_SHORT).show();
				}
			}
			else if(next_action.equals(GOTOLOCATION_SCHEME))
			{
				Intent intent = new Intent(getApplicationContext(), NavigationActivity.class);
				intent.putExtra("data", data);
				startActivity(intent);
			}
			else if(next_action.equals(WEB_SCHEME))
			{
				if(data.pcUrl.length() > 0)
				{
					Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(data.pcUrl));
					startActivity(intent);
				}
				else
				{
					Toast.makeText(getBaseContext(), getString(R.string.webview_action_web_empty_message), Toast.LENGTH_SHORT).show();
				}
			}
			else if(next_action.equals(COUPON_SCHEME))
			{
				if(data.extraUrl.length() > 0)
				{
					startActivity(new Intent(getApplicationContext(), CouponActivity.class).putExtra("url", data.extraUrl));
				}
				else
				{
					Toast.makeText(getBaseContext(), getString(R.string.webview_action_coupon_empty_message), Toast.LENGTH_SHORT).show();
				}
			}
			else if(next_action.equals(SHARE_SCHEME))
			{
				if(data.title.length() > 0)
				{
					// サイトURLがあれば短縮URLを取得してから共有画面を開く
					if (getString(R.string.rocketbox_general_site_url) != null && getString(R.string.rocketbox_general_site_url).length() > 0) {
						// E.g. a site URL ending in '/' and id 42 give
						// "<site>content/show-details/id/42". The item travels in the task's data
						// field, and the dialog stays open until doAction(String, String, BoxItem)
						// closes it.
						String url = getString(R.string.rocketbox_general_site_url) + "content/show-details/id/" + String.valueOf(data.id);
						BitlyRequestTask rt = new BitlyRequestTask(this);
						rt.data = data;
						rt.execute(url);
					}else{
						
						// With no site URL there is nothing to shorten, so the dialog kept open
						// above is closed here and sharing starts with just title and id.
						if(progressDialog != null){
							progressDialog.dismiss();
						}
						progressDialog = null;
						
						Intent i = new Intent(getApplicationContext(), ShareActivity.class);
						i.putExtra("title", data.title);
						i.putExtra("id", data.id);
						startActivity(i);
					}
				}
				else
				{
					Toast.makeText(getBaseContext(), getString(R.string.webview_action_share_empty_message), Toast.LENGTH_SHORT).show();
				}
			}
				
			// Cleared so that a later item cannot reuse this action.
			next_action = "";
		}
	}
	
	/**
	 * Completes the short-URL step of a share. The dialog is always closed, but ShareActivity
	 * opens only when shortUrl is non-null, and then data must be non-null as well.
	 */
	public void doAction(String shortUrl,String url,BoxItem data){
		if(progressDialog != null){
			progressDialog.dismiss();
		}
		progressDialog = null;
		
		if(shortUrl != null){
			Intent i = new Intent(getApplicationContext(), ShareActivity.class);
			i.putExtra("title", data.title);
			i.putExtra("id", data.id);
			i.putExtra("shortUrl", shortUrl);
			i.putExtra("url", url);
			i.putExtra("thumbnailUrl", data.thumbnailLarge);
			
			startActivity(i);
		}
	}
}
