/*
 * Fetches a locale-specific HTML template bundle as a ZIP, unpacks it into a cache directory and
 * loads its index.html into the activity's WebView, all on an AsyncTask. onPreExecute builds the
 * directory and preference names from the default locale. doInBackground then compares the
 * server's Last-Modified header with the value stored in SharedPreferences, and downloads and
 * extracts again only when the dates differ or nothing is stored. index.html is then fetched on
 * its own into the same directory. With no network, a bundled asset ZIP is unpacked instead, but
 * only when the directory is missing.
 */
package jp.co.valralor.RocketBox;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Environment;
import android.util.Log;
import android.webkit.WebView;
import android.widget.Toast;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.Date;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpHead;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.impl.cookie.DateUtils;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;

/**
 * Progress values are integer arrays whose first element is a dialog mode. DOWNLOAD and UPDATE
 * also carry a byte count as the second element.
 */
public class TemplateDownloadTask extends AsyncTask<Void, Integer, Boolean> {

	/** ダイアログモード 通常 */
    private static final int DIALOG_MODE_NORMAL = 0;

    /** ダイアログモード 展開中 */
    private static final int DIALOG_MODE_EXTRACT = 1;

    /** ダイアログモード ダウンロード中 */
    private static final int DIALOG_MODE_DOWNLOAD = 2;

    /** ダイアログモード アップデート中 */
    private static final int DIALOG_MODE_UPDATE = 4;

    /** タイムアウト 60秒 */
    private static final int TIMEOUT = 60 * 1000;

    /** HTTPヘッダ最終更新日 */
    private static final String HEADER_LAST_MODIFIED = "Last-Modified";

    /** Activity */
    private WeakReference<Activity> activity;

    /** Context */
    private Context context;

    /** プログレスダイアログ */
    private ProgressDialog progressDialog;

    /** 保存先ディレクトリ */
    private static String dirName;

    /** 保存先ディレクトリ */
    private File dir;

    /** ロケール別のテンプレートディレクトリ名 */
    private static String templateDir;

    /** SharedPreferencesの名前 */
    private static String preferenceName;

    /** 展開用テンポラリディレクトリ */
    private File dirTmp;

    /** HttpGetオブジェクト */
    private HttpGet get;

    /** Locale */
    private static Locale locale;

	/** 今回取得しているデータが前回と同じデータの場合true */
	private boolean isCache = true;


	/**
	 * コンストラクタ
	 *
	 * @param activity アクティビティ
	 */
	public TemplateDownloadTask(Activity activity) {

		super();
		this.activity = new WeakReference<Activity>(activity);
		this.context = this.activity.get();

		// dirName is static, so every instance shares it and the most recently constructed task
		// decides it. Mounted external storage gives the external cache dir; otherwise the
		// internal files dir is used. The trailing slash lets names be appended directly.
		String state = Environment.getExternalStorageState();
		if (state.equalsIgnoreCase(Environment.MEDIA_MOUNTED)) {
			dirName = activity.getExternalCacheDir().toString() + "/";
		} else {
			dirName = activity.getFilesDir().toString() + "/";
		}
	}

	/* (非 Javadoc)
	 * @see android.os.AsyncTask#onPreExecute()
	 */
	@Override
	protected void onPreExecute() {

		// ロケールからディレクトリ名を取得
		this.locale = Locale.getDefault();
		// Chinese also takes the region, so language zh with country TW gives template-zh-rTW; any
		// other language uses only the language, so French gives template-fr. The same string
		// names the SharedPreferences file, so each locale keeps its own Last-Modified.
		if (locale.getLanguage().equalsIgnoreCase("zh")) {
			templateDir = "template-" + locale.getLanguage() + "-r" + locale.getCountry();
			preferenceName = "template-" + locale.getLanguage() + "-r" + locale.getCountry();
		} else {
			templateDir = "template-" + locale.getLanguage();
			preferenceName = "template-" + locale.getLanguage();
		}

		// ディレクトリ設定
		this.dir = new File(dirName + templateDir);
		// download writes the archive as a sibling file with .zip appended, for example
		// tmp/template-fr.zip, so this path itself is not created as a directory there.
		this.dirTmp = new File(dirName + "/tmp/" + templateDir);

		// Mode NORMAL opens a cancellable spinner dialog before any background work starts.
		publishProgress(DIALOG_MODE_NORMAL);
	}

	/* (非 Javadoc)
	 * @see android.os.AsyncTask#doInBackground(Params[])
	 */
	@Override
	protected Boolean doInBackground(Void... arg) {

		// result stays true on the cached path unless the index.html fetch fails.
		Boolean result = true;
    	DefaultHttpClient client = null;
    	HttpEntity entity = null;

		try {

			ConnectivityManager cm = (ConnectivityManager)this.context.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo info = cm.getActiveNetworkInfo();

			// Without an active connection, control goes to the asset branch.
			if (info != null && info.isConnected()) {

				// HttpHead リクエスト
				// テンプレートURL ネットワーク接続あり
				String url = this.context.getString(R.string.template_url);

				try {

					client = getThreadSafeClient();
	    			HttpHead head = new HttpHead(url);
	    			HttpResponse headRes = client.execute(head);
	    			entity = headRes.getEntity();

	    			Header lastModHeader = headRes.getFirstHeader(HEADER_LAST_MODIFIED);
	    			// If the response has no Last-Modified header, isCache keeps its initial true,
	    			// so no GET follows and the existing directory is reused.
	    			if (lastModHeader != null) {

	    				// 現在取得しようとしているキャッシュの最終更新日
	    				Date date = DateUtils.parseDate(lastModHeader.getValue());
	    				SharedPreferences preferences = this.context.getSharedPreferences(preferenceName, Context.MODE_PRIVATE);
	    				// 前回キャッシュの最終更新日
	    				String lastModValue = preferences.getString(HEADER_LAST_MODIFIED, null);

	    				// プリファレンスに値あり　かつ　ディレクトリにファイル存在 ⇒ キャッシュフラグtrue
	    				if (lastModValue != null && this.dir.exists()) {
		    				Date lastModDate = DateUtils.parseDate(lastModValue);

		    				// Any difference, newer or older, forces a download; only equal dates
		    				// keep the cache.
		    				if (date.compareTo(lastModDate) != 0) { // 更新あり
		    					this.isCache = false;
		    				}
		    			} else {
		    				this.isCache = false;
		    			}
	    			}

	    			if (!this.isCache) {

		    			// HttpGet リクエスト
						client.getConnectionManager().shutdown();
						client = getThreadSafeClient();
		    			this.get = new HttpGet(url);
		    			HttpResponse res = client.execute(get);
		    			entity = res.getEntity();

		    			StatusLine status = res.getStatusLine();
		    			boolean extracted = false;

		    			// The content length is narrowed to int for the dialog maximum. An unknown
		    			// length gives -1.
		    			int max = (int)res.getEntity().getContentLength();
		    			publishProgress(DIALOG_MODE_DOWNLOAD, max);

		    			if (status.getStatusCode() == HttpStatus.SC_OK){

		    				InputStream in = res.getEntity().getContent();

		    				// When the task is already cancelled, download is skipped and result
		    				// stays true; in is closed either way before result is checked.
		    				if (!isCancelled() && !download(in)) {
		    					result = false;
		    				}
		    				if (in != null){
		    					in.close();
		    				}

		    				if (!result) {
			    				return false;
			    			}

		    				// The old template is deleted only after the new archive is fully
		    				// saved, so a failed download keeps the previous files.
		    				if (this.dir.exists()) {
		    					deleteDir(this.dir);
		    				}
		    				this.dir.mkdirs();

		    				// Switching to EXTRACT replaces the horizontal dialog with one the
		    				// user cannot cancel.
		    				publishProgress(DIALOG_MODE_EXTRACT);

		    				if (isCancelled()) {
		    					return false;
		    				}

		    				// This is the same path download wrote to: dirTmp plus .zip.
		    				File fBase = new File(dirTmp.getPath() + ".zip");
		    				FileInputStream fis = new FileInputStream(fBase);
		    				extracted = unzip(fis);
		        			if (fis != null) {
		        				fis.close();
		        			}

		        			if (isCancelled()) {
		    					return false;
		    				}

		        			// The unzip result is not checked here, so the archive is removed
		        			// whether or not extraction succeeded.
		        			if (fBase.exists()) {
		        				fBase.delete();
		        			}
	    				}

	    				// The date is saved only after an extraction that succeeded. Cancelling, a
	    				// failed download, another status or a failed unzip leaves it, so the next run
	    				// still sees an update.
	    				lastModHeader = res.getFirstHeader(HEADER_LAST_MODIFIED);
		    			if (lastModHeader != null && extracted) {
		    				SharedPreferences preferences = this.context.getSharedPreferences(preferenceName, Context.MODE_PRIVATE);
		    				SharedPreferences.Editor editor = preferences.edit();
		    				editor.putString(HEADER_LAST_MODIFIED, lastModHeader.getValue());
		    				editor.commit();
		    			}
	    			}

				} catch (Exception e) {
					// Any failure during HEAD or GET returns false. The outer finally still
					// releases the entity and client, and onPostExecute then shows the no-network
					// toast.
					return false;
				}

				// インデックスURLからindex.htmlを取得する
				// テンプレートURL ネットワーク接続あり
				url = this.context.getString(R.string.template_index_url);
				InputStream is = null;
				FileOutputStream fos = null;
				byte[] bytes = null;

				try {

					// index.html is fetched online even on a cache hit, and it overwrites any
					// index.html that came from the archive. A status other than 200 writes
					// nothing and leaves result true.
					client.getConnectionManager().shutdown();
					client = getThreadSafeClient();
	    			this.get = new HttpGet(url);
	    			HttpResponse res = client.execute(this.get);
	    			entity = res.getEntity();

	    			StatusLine status = res.getStatusLine();

	    			if (status.getStatusCode() == HttpStatus.SC_OK){

	    				File fBase = new File(dir, "index.html");
	    				// The whole body is buffered in memory first and then copied in 1 KB
	    				// chunks.
	    				bytes = EntityUtils.toByteArray(res.getEntity());
	    				is = new ByteArrayInputStream(bytes);
	    				fos = new FileOutputStream(fBase);

	    				byte[] buf = new byte[1024];
	    				int len = 0;
	    				while ((len = is.read(buf)) != -1){
	    					fos.write(buf, 0, len);
	    				}

	    			}
				} catch (Exception e) {
					// A failure here reports false but leaves the extracted template files in
					// place.
					result = false;
				} finally {
					if(fos != null){
						try{
							fos.close();
						}catch(Exception e){}
					}
					if(is != null){
						try{
							is.close();
						}catch(Exception e){}
					}
				}

			} else {

				// ネットワーク接続なし ⇒アセットのデータを解凍する
				if (!this.dir.exists()) {

					// Offline with the directory already present, result stays true and the cached
					// template is shown.
					AssetManager manager = this.context.getResources().getAssets();
					InputStream is = null;

					try {
						// ロケールからファイル名を取得してzipを解凍する
						String fileName = "";
						// If opening the locale asset throws, template.zip is tried instead. A
						// false return from unzip does not trigger that fallback.
						try {
							if (locale.getLanguage().equalsIgnoreCase("zh")) {
								fileName = "template-" + locale.getLanguage() + "-r" + locale.getCountry() +  ".zip";
							} else {
								fileName = "template-" + locale.getLanguage() + ".zip";
							}
			    			is = manager.open(fileName);
			    			this.dir.mkdirs();
			    			result = unzip(is);
						} catch (Exception e) {
							try {
								fileName = "template.zip";
								is = manager.open(fileName);
				    			this.dir.mkdirs();
				    			result = unzip(is);
							} catch (Exception e2) {
								result = false;
								e2.printStackTrace();
								Log.e("BoxApp", e2.toString());
							}
						}

	        		} finally {
	        			try {
	        				if (is != null) {
	        					is.close();
	        				}
	        	        } catch (Exception ignored) {
	        	        }
	        		}
				}

				// The offline branch returns here, so the cancel cleanup below only follows the
				// online path, though the finally block still runs.
				return result;
			}

		} catch (Exception e) {
        	// いったん何もしない
        } finally {
			// This runs on every exit from the try, including the early returns.
			if (entity != null){
				try {
					entity.consumeContent();
				} catch (Exception ignored) {}
			}
			if (client != null){
				client.getConnectionManager().shutdown();
			}
		}

		// When the task is cancelled online, a fresh download also removes the partly built
		// template directory, while a cached one is kept.
		if (isCancelled()) {
    		if (!this.isCache) {
    			deleteDir(dir);
    		}
    		deleteDir(dirTmp);
    	}

		return result;
	}

    /* (非 Javadoc)
     * @see android.os.AsyncTask#onProgressUpdate(Progress[])
     */
    @Override
    protected void onProgressUpdate(Integer ... values) {

    	int mode = values[0];

    	// Every mode except UPDATE dismisses the current dialog, so each phase gets a new dialog.
    	// UPDATE only advances the existing bar.
    	if (values[0] != DIALOG_MODE_UPDATE) {
    		if (this.progressDialog != null) {
    			if (this.progressDialog.isShowing()) {
    				this.progressDialog.dismiss();
    			}
    			this.progressDialog = null;
    		}
    	}

    	// The old dialog is still dismissed above, but no new one is built once the task is
    	// cancelled.
    	if (isCancelled()) {
    		return;
    	}

    	switch (mode) {
    	case DIALOG_MODE_EXTRACT:
    		if (this.progressDialog == null) {
	    		this.progressDialog = new ProgressDialog(this.activity.get());
				this.progressDialog.setMessage(this.context.getString(R.string.loading));
				this.progressDialog.setCanceledOnTouchOutside(false);
				this.progressDialog.setCancelable(false);
				if (!this.progressDialog.isShowing()) {
					this.progressDialog.show();
				}
    		}
    		break;
    	case DIALOG_MODE_DOWNLOAD:
    		if (this.progressDialog == null) {
	    		// The maximum is set only when a new dialog is built here. Since the previous
	    		// dialog was just dismissed, that is the usual case.
	    		int len = values[1];
	    		this.progressDialog = new ProgressDialog(this.activity.get());
	    		this.progressDialog.setMessage(this.context.getString(R.string.loading));
				this.progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
				this.progressDialog.setMax(len);
				this.progressDialog.setCanceledOnTouchOutside(false);
				// Aborting the in-flight GET ends its blocking read, and cancel(true) also
				// interrupts the worker thread.
				this.progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

					public void onCancel(DialogInterface dialog) {
						if (get != null) {
		        			get.abort();
		        		}
						TemplateDownloadTask.this.cancel(true);
					}
					});
				if (!this.progressDialog.isShowing()) {
					this.progressDialog.show();
				}
    		}
    		break;
    	case DIALOG_MODE_UPDATE:
    		if (this.progressDialog != null) {
	    		int len = values[1];
	    		// Adds the chunk size to the current progress: progress 2048 plus a 1024-byte
	    		// chunk gives 3072.
	    		this.progressDialog.setProgress(this.progressDialog.getProgress() + len);
    		}
    		break;
    	case DIALOG_MODE_NORMAL:
    		if (this.progressDialog == null) {
	    		this.progressDialog = new ProgressDialog(this.activity.get());
				this.progressDialog.setMessage(this.context.getString(R.string.loading));
				this.progressDialog.setCanceledOnTouchOutside(false);
				// This is the same listener as the download dialog's. During the HEAD request get
				// is still null, so only cancel(true) runs.
				this.progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

					public void onCancel(DialogInterface dialog) {
						if (get != null) {
		        			get.abort();
		        		}
						TemplateDownloadTask.this.cancel(true);
					}
					});
				if (!this.progressDialog.isShowing()) {
					this.progressDialog.show();
				}
    		}
    		break;
    	default:
    		break;
    	}
    }

    /* (非 Javadoc)
     * @see android.os.AsyncTask#onCancelled()
     */
    @Override
    protected void onCancelled() {

    	// This routes the platform's no-argument callback into the shared handler.
    	handleOnCancelled(null);
    }

    /* (非 Javadoc)
     * @see android.os.AsyncTask#onCancelled(java.lang.Object)
     */
    @Override
    protected void onCancelled(Boolean result) {

    	// Because this override does not call super, onCancelled() is not also invoked from here,
    	// so the handler runs once.
    	handleOnCancelled(result);
    }

    private void handleOnCancelled(Boolean result) {

    	if (this.progressDialog != null) {
			if (this.progressDialog.isShowing()) {
				this.progressDialog.dismiss();
			}
			this.progressDialog = null;
		}


    	// This matches the cleanup at the end of doInBackground. deleteDir simply returns false
    	// when the path is already gone.
    	if (!this.isCache) {
    		deleteDir(dir);
    	}
    	deleteDir(dirTmp);

		// Any cancellation closes the activity instead of showing a template.
		this.activity.get().finish();
    }

	/*
	 * (非 Javadoc)
	 *
	 * @see android.os.AsyncTask#onPostExecute(java.lang.Object)
	 */
	@Override
	protected void onPostExecute(Boolean result){

		// This runs only when the task was not cancelled.
		if (this.progressDialog != null) {
			this.progressDialog.dismiss();
		}
		this.progressDialog = null;

		// Webview 初期化
		if(result){
			WebView web = (WebView)this.activity.get().findViewById(R.id.webView);
			web.loadUrl("file://" + dir.toString() + "/index.html");
			TrackerManager.trackingTemplateja("file://" + dir.toString() + "/index.html");
			if(this.activity.get() instanceof MainActivity){
				((MainActivity)this.activity.get()).setUrl("file://" + dir.toString() + "/index.html");
			}
		}else{
			// Any false result, including a failed offline asset extraction, shows the no-network
			// message.
			Toast.makeText(this.context, this.context.getString(R.string.no_network), Toast.LENGTH_SHORT).show();
		}
	}

	private boolean download(InputStream is) {

		// Streams the body into dirTmp plus .zip, replacing any old file, and posts each chunk
		// size as an UPDATE. It returns false only on IOException; a cancellation stops the loop
		// and returns true with a partial file, which the caller's isCancelled check catches
		// before unzipping.
		boolean result = true;
		File file = new File(dirTmp.getParent(), dirTmp.getName() + ".zip");
		FileOutputStream fos = null;

		if (file.exists()) {
			file.delete();
		}

		file.getParentFile().mkdirs();

		try {

			fos = new FileOutputStream(file);
			byte[] buf = new byte[1024];
			int len = -1;
			// read runs before the cancel check, so one more chunk can be read after cancellation
			// and is then dropped.
			while((len = is.read(buf)) != -1 && !isCancelled()){
				publishProgress(DIALOG_MODE_UPDATE, len);
				fos.write(buf, 0, len);
			}

		} catch (IOException e) {
			result = false;
		} finally {
			try {
				if (fos != null)
					fos.close();
			} catch (Exception ignored) {
			}
		}

		return result;
	}

	/**
	 * Zipファイルを解凍する.
	 *
	 * @param in
	 *            解凍対象のZIPファイルの入力ストリーム
	 */
	private boolean unzip(InputStream in) {

		// Extracts every entry under dir and returns false on the first failure; entries already
		// written stay on disk.
		ZipInputStream zis = null;
		FileOutputStream fos = null;
		boolean result = true;

		try {

			zis = new ZipInputStream(in);
			ZipEntry ze = null;

			while((ze = zis.getNextEntry()) != null){

				File file = new File(dir, ze.getName());
				String dirPath = dir.getCanonicalPath();
				String filePath = file.getCanonicalPath();
				// Canonical paths keep each entry inside dir: an entry named ../x resolves outside
				// it and aborts the whole extraction with false.
				if (!filePath.equals(dirPath) && !filePath.startsWith(dirPath + File.separator)) {
					throw new IOException("Invalid zip entry: " + ze.getName());
				}

				if (!ze.isDirectory()){

					// Parent directories are created because an archive can list files without
					// their directory entries.
					file.getParentFile().mkdirs();
					fos = new FileOutputStream(file);
					byte[] buf = new byte[1024];
					int len = -1;
					while((len = zis.read(buf)) != -1){
						fos.write(buf, 0, len);
					}

					fos.close();

				} else {
					file.mkdirs();
				}
				
				
			}

		} catch (Exception e) {
			result = false;
		} finally {
			try {
				if (fos != null)
					fos.close();
			} catch (Exception ignored) {
			}
			try {
				if (zis != null) {
					zis.close();
				}
			} catch (Exception ignored) {
			}
		}

		return result;
	}

	/**
	 * ディレクトリの中のファイル、ディレクトリを再帰的に削除する.
	 *
	 * @param dir 削除するディレクトリ
	 */
	private boolean deleteDir(File dir) {

		// Works depth-first, removing children before the directory itself, because File.delete
		// fails on a non-empty directory. It returns false when the path does not exist, and only
		// the top-level delete result is returned.
		boolean result = false;

		if (dir.exists()) {

			if (dir.isDirectory()) {
				for (File file : dir.listFiles()) {
					deleteDir(file);
				}
			}
			result = dir.delete();
		}

		return result;
	}

	public static DefaultHttpClient getThreadSafeClient() {

		// A plain client is built only to obtain default params and its scheme registry. It is
		// then replaced by a client with a thread-safe connection manager and 60-second connect
		// and read timeouts.
		DefaultHttpClient client = new DefaultHttpClient();
		ClientConnectionManager mgr = client.getConnectionManager();
		HttpParams params = client.getParams();
		HttpConnectionParams.setConnectionTimeout(params, TIMEOUT);
		HttpConnectionParams.setSoTimeout(params, TIMEOUT);
		client = new DefaultHttpClient(new ThreadSafeClientConnManager(params,
				mgr.getSchemeRegistry()), params);

		return client;
	}
}
