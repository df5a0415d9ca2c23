/*
 * Shows an about page in a WebView, either from a locally stored HTML template or from a remote
 * page fetched through WebTask. onCreate sets up the title bar for the platform level and resolves
 * a locale-specific template directory under external cache or internal files storage. It then
 * installs a WebViewClient that routes navigation and shows at most one loading dialog for http
 * page loads. The directory name and locale are static fields, so every instance overwrites the
 * same values.
 */
package jp.co.valralor.RocketBox;

import android.app.ActionBar;
import android.app.Activity;
import android.app.ProgressDialog;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.view.MenuItem;
import android.view.Window;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import java.io.File;
import java.util.Locale;

public class AboutActivity extends Activity {

	private File dir;
	private static String dirName;
	private static String templateDir;
	private static Locale locale;
	private ProgressDialog progressDialog;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Before Honeycomb there is no action bar, so the custom title feature must be requested
		// here, before setContentView. Later versions get an up arrow, which onOptionsItemSelected
		// handles.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
			this.requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		} else {
			final ActionBar actionBar = getActionBar();
			actionBar.setDisplayHomeAsUpEnabled(true);
		}

		setContentView(R.layout.web);
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
			getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.title);
		}

		TextView subTitle = (TextView) findViewById(R.id.subTitleText);
		subTitle.setText(String.format(getString(R.string.about_this), getString(R.string.full_app_name)));

		// テンプレートディレクトリのパスを決定
		if (Environment.getExternalStorageState().equalsIgnoreCase(Environment.MEDIA_MOUNTED)) {
			dirName = getExternalCacheDir().toString() + "/";
		} else {
			dirName = getFilesDir().toString() + "/";
		}
		// Only Chinese locales include the country: language zh with country TW gives
		// "template-zh-rTW", while Japanese gives just "template-ja".
		locale = Locale.getDefault();
		if (locale.getLanguage().equalsIgnoreCase("zh")) {
			templateDir = "template-" + locale.getLanguage() + "-r" + locale.getCountry();
		} else {
			templateDir = "template-" + locale.getLanguage();
		}
		dir = new File(dirName + templateDir);

		WebView web = (WebView) findViewById(R.id.webView);
		WebSettings settings = web.getSettings();
		settings.setJavaScriptEnabled(true);
		web.setVerticalScrollbarOverlay(true);

		// Returning true from shouldOverrideUrlLoading stops the WebView from loading the link
		// itself. file: URLs are loaded directly, and every other URL is handed to a WebTask with
		// LOAD_NEW.
		web.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(final WebView view, String url) {
				if (url.startsWith("file:")) {
					view.loadUrl(url);
					return true;
				}

				WebTask task = new WebTask(AboutActivity.this, view, url, WebActivity.LOAD_NEW);
				task.execute();

				return true;
			}

			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				super.onPageStarted(view, url, favicon);
				// ローディングプログレスを重複表示しない
				if (url.startsWith("http") && progressDialog == null) {
					// A dialog appears only for http or https loads and only when none is open.
					// onPageFinished dismisses it and resets the field to null so the next http
					// load can show a new one.
					progressDialog = new ProgressDialog(AboutActivity.this);
					progressDialog.setMessage(getString(R.string.loading));
					progressDialog.setCanceledOnTouchOutside(false);
					progressDialog.show();
				}
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
				if (progressDialog != null) {
					progressDialog.dismiss();
				}
				progressDialog = null;
			}
		});

		// A non-http about_url is treated as a path appended directly to the template directory,
		// so it must supply its own leading separator.
		if (!getString(R.string.about_url).startsWith("http")) {
			web.loadUrl("file://" + dir.toString() + getString(R.string.about_url));
		} else {
			WebTask task = new WebTask(this, web, getString(R.string.about_url), WebActivity.LOAD_NEW);
			task.execute();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		TrackerManager.trackingPageSettingsAbout();
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		super.onOptionsItemSelected(item);
		switch (item.getItemId()) {
			case android.R.id.home:
				finish();
				break;
		}
		// Returns true for every item, not only home.
		return true;
	}

}
