/*
 * Downloads a zipped content bundle, unpacks it into a per-language cache folder and then opens
 * the requested page or media file, or reports the outcome to a listener. onPreExecute normalizes
 * the Uri and picks the folder. doInBackground then runs a state machine over `mode` (network
 * check, Last-Modified freshness check, free-space check, cache clearing, download) until `result`
 * is true, `errorMessage` is set or the task is cancelled. Dialogs on the UI thread share `mode`,
 * `isExternal` and the directory fields with that loop; the capacity dialog's buttons move it out
 * of MODE_PAUSE. Freshness is judged against a Last-Modified value kept in SharedPreferences named
 * after the content folder and locale.
 */
package jp.co.valralor.RocketBox;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.StatFs;
import android.webkit.WebView;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.Date;
import java.util.EventListener;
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

/**
 * Params are unused. Progress values are a DIALOG_MODE constant, followed by a chunk's byte count
 * for DIALOG_MODE_UPDATE. The Boolean result says whether content is ready to show.
 */
public class ContentDownloadTask extends AsyncTask<Void, Integer, Boolean> {

	/**
	 * NORMAL opens the content and toasts errors. ONE reports to the listener, keeps the dialogs,
	 * and toasts download_failed in place of no_network. ALL reports to the listener with no
	 * dialogs and no toast, and forwards byte counts to it.
	 */
	public enum DOWNLOAD_MODE {
		DOWNLOAD_NORMAL,
		DOWNLOAD_ONE,
		DOWNLOAD_ALL
	}

	/**
	 * onProgress is only called in ALL mode; its current argument is the size of the latest chunk,
	 * not a running total. onRequestComplete gets error true when the task ends with a false
	 * result.
	 */
	public interface ContentDownloadTaskListenerInterface extends EventListener {
		public void onProgress(ContentDownloadTask task, long current, long max);

		public void onRequestComplete(ContentDownloadTask task, boolean error);
	}

	/**
	 * Dialogs and setSaveDir read the activity through this reference, while string lookups and
	 * intents go through `context`, which is the same object.
	 */
	private WeakReference<Activity> activity;
	private Context context;
	private ProgressDialog progressDialog;
	private AlertDialog alertDialog;
	private WebView webView;
	private Uri uri;
	/**
	 * Step of the doInBackground loop, written both by the worker and by dialog handlers on the UI
	 * thread.
	 */
	private int mode;
	/**
	 * Notes where a stale but usable copy was found, so MODE_CACHE_CLEAR can fall back to it when
	 * space cannot be freed.
	 */
	private int isOldCache;
	private String errorMessage;
	/**
	 * Ends the worker loop when true and becomes its return value.
	 */
	private boolean result;
	/**
	 * Preferred storage root for setSaveDir, which forces it false when external storage is not
	 * mounted.
	 */
	private boolean isExternal;
	private boolean isDirectory;
	private String preferenceName;
	/**
	 * Normalized request path; its part after contentDir is the file or folder inside the unpacked
	 * bundle.
	 */
	private File path;
	/**
	 * dir holds the unpacked bundle; the temporary zip is written to dirTmp's path plus ".zip".
	 */
	private File dir;
	private File dirTmp;
	private String contentDir;
	private String dirName;
	/**
	 * Kept as a field so the download dialog's cancel listener can abort the request in progress.
	 */
	private HttpGet get;
	private DOWNLOAD_MODE mDownloadMode = DOWNLOAD_MODE.DOWNLOAD_NORMAL;
	private ContentDownloadTaskListenerInterface mEventListener;
	/**
	 * Content length of the download response; HttpEntity gives a negative value when the length
	 * is unknown.
	 */
	private Long mMaxSize;
	private Locale locale;

	private static final int TIMEOUT = 60 * 1000;
	/**
	 * Dividing bytes by this twice gives megabytes.
	 */
	private static final float NEXTUNIT = 1024.0f;
	private static final String HTML = "html";
	private static final String HTM = "htm";
	private static final String MP4 = "mp4";
	private static final String M4V = "m4v";
	private static final String MP3 = "mp3";
	private static final String M4A = "m4a";

	private static final String HEADER_LAST_MODIFIED = "Last-Modified";

	/**
	 * Values of `mode`; MODE_PAUSE makes the loop cycle with no work until a dialog handler sets
	 * another mode or the task is cancelled.
	 */
	private static final int MODE_PAUSE = -1;
	private static final int MODE_NETWORK_CHECK = 0;
	private static final int MODE_CACHE_CHECK = 1;
	private static final int MODE_STORAGE_CHECK = 2;
	private static final int MODE_CACHE_CLEAR = 3;
	private static final int MODE_DOWNLOAD = 4;

	private static final int OLD_CACHE_NOT = 0;
	private static final int OLD_CACHE_EXTERNAL = 1;
	private static final int OLD_CACHE_INTERNAL = 2;

	/**
	 * First publishProgress value, choosing which dialog onProgressUpdate shows.
	 */
	private static final int DIALOG_MODE_NORMAL = 0;
	private static final int DIALOG_MODE_CLEAR = 1;
	private static final int DIALOG_MODE_DOWNLOAD = 2;
	private static final int DIALOG_MODE_DELETE = 3;
	private static final int DIALOG_MODE_UPDATE = 4;

	/**
	 * NORMAL mode; a non-null web view receives page URLs, otherwise WebActivity is started.
	 */
	public ContentDownloadTask(Activity activity, WebView web, Uri uri) {
		this.activity = new WeakReference<Activity>(activity);

		context = activity;
		webView = web;
		this.uri = uri;
	}

	/**
	 * onPostExecute calls the listener without a null check whenever mode is not NORMAL, so it
	 * must be set for ONE and ALL.
	 */
	public ContentDownloadTask(DOWNLOAD_MODE mode, Activity activity, Uri uri, ContentDownloadTaskListenerInterface listener) {
		mDownloadMode = mode;
		mEventListener = listener;
		this.activity = new WeakReference<Activity>(activity);
		context = activity;
		webView = null;
		this.uri = uri;
	}

	@Override
	protected void onPreExecute() {
		mode = MODE_NETWORK_CHECK;
		result = false;
		// locale must be set first, because uriParse and setSaveDir both read it.
		locale = Locale.getDefault();
		// With segments a/preload/abc-en/index.html, an English locale and the preload resource
		// naming the preload segment, this yields /preload/abc/index.html and contentDir becomes
		// /preload/abc.
		uri = uriParse(uri);
		path = new File(uri.getPath());
		contentDir = getZipPathSegments(uri);
		// "/preload/abc" with language "zh" and country TW gives "_preload_abc-zh-rTW", so each zh
		// region has its own preference file, as it has its own folder.
		preferenceName = contentDir.replace("/", "_") + "-" + locale.getLanguage()
				+ (locale.getLanguage().equalsIgnoreCase("zh") ? "-r" + locale.getCountry() : "");
		errorMessage = null;
		isOldCache = OLD_CACHE_NOT;
		// Starts from external storage; setSaveDir falls back to internal files when it is not
		// mounted.
		isExternal = true;

		setSaveDir();

		// A last segment with no dot is treated as a folder, whose index page is looked up later.
		isDirectory = path.getName().lastIndexOf(".") == -1;

		// ALL mode runs silently; the listener is its only feedback.
		if (mDownloadMode != DOWNLOAD_MODE.DOWNLOAD_ALL) {	
			if (progressDialog == null) {
				progressDialog = new ProgressDialog(activity.get());
				progressDialog.setMessage(context.getString(R.string.loading));
				progressDialog.setCanceledOnTouchOutside(false);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					public void onCancel(DialogInterface dialog) {
						// Cancelling the dialog cancels the task with interruption, which stops
						// the worker loop.
						cancel(true);
					}
				});
				if (!progressDialog.isShowing()) {
					progressDialog.show();
				}

			}
		}
	}

	@Override
	protected Boolean doInBackground(Void... params) {
		DefaultHttpClient client = null;
		InputStream is = null;
		get = null;
		HttpEntity entity = null;

		try {
			// For contentDir /preload/abc this is the preload_url resource followed by
			// /preload/abc.zip.
			final String contentUrl = context.getString(R.string.preload_url) + contentDir + ".zip";

			while (!isCancelled() && errorMessage == null && !result) {

				switch (mode) {
				case MODE_PAUSE:// 処理の停止
					break;
				// Offline, an existing folder is shown as it is; with no folder the task fails.
				// The finally block still runs on this early return.
				case MODE_NETWORK_CHECK:// ネットワークチェック
					ConnectivityManager cm = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
					NetworkInfo networkInfo = cm.getActiveNetworkInfo();
					if (networkInfo != null && networkInfo.isConnected()) {
						mode = MODE_CACHE_CHECK;
					} else {
						if(!dir.exists()){
							result = false;
							errorMessage = context.getString(R.string.no_network);
						}else{
							result = true;
						}
						return result;
					}
					break;
				// A HEAD request reads the server's Last-Modified. A stale or missing external
				// copy makes the loop repeat this step on internal storage, and from there it
				// moves to MODE_STORAGE_CHECK with external storage preferred again.
				case MODE_CACHE_CHECK:// HEADのリクエストで前回更新の取得
					if (client != null) {
						client.getConnectionManager().shutdown();
					}
					client = getThreadSafeClient();
					HttpHead head = new HttpHead(contentUrl);
					HttpResponse headRes = client.execute(head);
					entity = headRes.getEntity();
					Header header = headRes.getFirstHeader(HEADER_LAST_MODIFIED);
					if (header != null) {
						if (dir.exists()) {
							// The internal check never overwrites an external mark, so the
							// fallback prefers the external copy.
							if (isExternal) {
								isOldCache = OLD_CACHE_EXTERNAL;
							} else {
								if (isOldCache != OLD_CACHE_EXTERNAL) {
									isOldCache = OLD_CACHE_INTERNAL;
								}
							}
							Date date = DateUtils.parseDate(header.getValue());
							SharedPreferences pref = context.getSharedPreferences(preferenceName, Context.MODE_PRIVATE);
							String cacheLastModified = pref.getString(HEADER_LAST_MODIFIED, null);
							Date cacheDate;
							// Without a stored header the folder's modification time is used;
							// onPostExecute sets it to the current time after each success.
							if (cacheLastModified == null) {
								long timestamp = dir.lastModified();
								cacheDate = new Date(timestamp);
							} else {
								cacheDate = DateUtils.parseDate(cacheLastModified);
							}
							// A server date equal to or older than the cached date means the copy
							// is current, so it is shown with no download.
							if (cacheDate != null && date.compareTo(cacheDate) <= 0) {
								result = true;
								break;
							}
						}
						if (!result) {
							if (isExternal) {
								mode = MODE_CACHE_CHECK;
								isExternal = false;
								setSaveDir();
							} else {
								mode = MODE_STORAGE_CHECK;
								isExternal = true;
								setSaveDir();

							}
							break;
						}
					} else {
						result = false;
						errorMessage = context.getString(R.string.no_network);
						break;
					}
					break;
				// A full GET is sent only to read Content-Length. Twice that length, in megabytes,
				// must be free to hold both the zip and its unpacked files.
				case MODE_STORAGE_CHECK:// 容量チェック
					StatFs statFs = new StatFs(dirName);
					if (client != null) {
						client.getConnectionManager().shutdown();
					}
					client = getThreadSafeClient();
					get = new HttpGet(contentUrl);
					HttpResponse res = client.execute(get);
					entity = res.getEntity();
					StatusLine status = res.getStatusLine();
					double blockSize = (statFs.getBlockSize()) / (NEXTUNIT * NEXTUNIT);
					double freeSize = blockSize * statFs.getAvailableBlocks();

					if (status.getStatusCode() == HttpStatus.SC_OK) {
						// A 30 MB zip needs more than 60 MB free. An unknown length of -1 gives a
						// negative need, so the check passes.
						double getSize = ((res.getEntity().getContentLength()) * 2) / (NEXTUNIT * NEXTUNIT);
						if (freeSize <= getSize) {
							// External storage short of space asks the user through a dialog and
							// pauses; internal storage goes straight to clearing old content.
							if (isExternal) {// 内蔵に落ちないようにそのままに
								mode = MODE_PAUSE;
								publishProgress(DIALOG_MODE_CLEAR);
							} else {
								mode = MODE_CACHE_CLEAR;
								publishProgress(DIALOG_MODE_DELETE);
							}
						} else {
							mode = MODE_DOWNLOAD;
							publishProgress(DIALOG_MODE_DOWNLOAD);
						}
					} else {
						result = false;
						errorMessage = context.getString(R.string.no_network);
						break;
					}
					break;
				// Frees space by deleting the oldest entries in the preload folder under the
				// current root. If that fails on external storage, internal storage is tried. On
				// internal storage the stale copy noted by isOldCache is shown, switching back to
				// the external root if needed, and only without one does the task fail with
				// not_capacity.
				case MODE_CACHE_CLEAR:// 古いキャッシュを削除して容量の確保
					if (client != null) {
						client.getConnectionManager().shutdown();
					}
					client = getThreadSafeClient();
					get = new HttpGet(contentUrl);
					res = client.execute(get);
					entity = res.getEntity();

					status = res.getStatusLine();
					if (status.getStatusCode() == HttpStatus.SC_OK) {
						double getSize = ((res.getEntity().getContentLength()) * 2) / (NEXTUNIT * NEXTUNIT);
						if (checkCapacity(getSize, new File(dirName + context.getString(R.string.preload)))) {
							mode = MODE_DOWNLOAD;
							publishProgress(DIALOG_MODE_DOWNLOAD);
						} else if (isExternal) {
							mode = MODE_STORAGE_CHECK;
							isExternal = false;
							setSaveDir();
						} else {
							switch (isOldCache) {
							case OLD_CACHE_EXTERNAL:
								result = true;
								isExternal = true;
								setSaveDir();
								break;
							case OLD_CACHE_INTERNAL:
								result = true;
								break;
							default:
								result = false;
								errorMessage = context.getString(R.string.not_capacity);
								break;
							}
						}
					} else {
						result = false;
						errorMessage = context.getString(R.string.no_network);
					}
					break;
				// Unlike the earlier GET, which was only used for its length, this request streams
				// the body into the temporary zip.
				case MODE_DOWNLOAD:// ダウンロード
					if (client != null) {
						client.getConnectionManager().shutdown();
					}
					client = getThreadSafeClient();
					get = new HttpGet(contentUrl);
					res = client.execute(get);
					entity = res.getEntity();

					status = res.getStatusLine();
					mMaxSize = res.getEntity().getContentLength();
					if (status.getStatusCode() == HttpStatus.SC_OK) {
						is = res.getEntity().getContent();
						// download returns true when cancelled mid-stream, so cancellation is
						// checked separately below.
						if (!isCancelled() && !download(is)) {
							if (is != null) {
								is.close();
							}
							result = false;
							errorMessage = context.getString(R.string.no_network);
							break;
						}
						if (isCancelled()) {
							client.getConnectionManager().shutdown();
							break;
						}
						// The zip is read back from disk and unpacked into dir; unzip deletes any
						// existing dir first.
						File zipFile = new File(dirTmp.getPath() + ".zip");
						InputStream fis = new FileInputStream(zipFile);
						boolean unzipped = true;
						if (!isCancelled()) {
							unzipped = unzip(fis);
						}
						if (fis != null) {
							fis.close();
						}
						// The zip is removed whether or not unpacking succeeded.
						if (zipFile.exists()) {
							zipFile.delete();
						}
						// A failed unpack stores no date, and onPostExecute removes the folder.
						if (!unzipped) {
							result = false;
							errorMessage = context.getString(R.string.no_network);
							break;
						}
						// Storing the server date lets the next MODE_CACHE_CHECK compare against
						// it, so a folder-time change no longer decides freshness.
						header = res.getFirstHeader(HEADER_LAST_MODIFIED);

						if (header != null && !isCancelled()) {
							SharedPreferences.Editor ed = context.getSharedPreferences(preferenceName, Context.MODE_PRIVATE).edit();
							ed.putString(HEADER_LAST_MODIFIED, header.getValue());
							ed.commit();

							Date d = DateUtils.parseDate(header.getValue());
							dir.setLastModified(d.getTime());
						}
						result = true;
					} else {
						result = false;
						errorMessage = context.getString(R.string.no_network);
						break;
					}
					break;
				}
			}
		} catch (IOException e) {
			if (dir.exists()) {
				result = true;
			} else {
				result = false;
				errorMessage = context.getString(R.string.no_network);
			}
		} catch (Exception e) {
			result = false;
			errorMessage = context.getString(R.string.no_network);
		} finally {
			// Consuming the entity releases the connection before the manager shuts down.
			if (entity != null) {
				try {
					entity.consumeContent();
				} catch (Exception e) {
				}
			}
			if (client != null) {
				client.getConnectionManager().shutdown();
			}
		}
		// A cancel during the download step removes the partly written folder.
		if (isCancelled() && mode == MODE_DOWNLOAD) {
			deleteDir(dir);
			deleteDir(dirTmp);
		}
		return result;
	}

	/**
	 * Runs only for tasks that were not cancelled; cancellation goes through handleOnCancelled
	 * instead.
	 */
	@Override
	protected void onPostExecute(Boolean result) {
		if (progressDialog != null) {
			if (progressDialog.isShowing()) {
				progressDialog.dismiss();
			}
			progressDialog = null;
		}
		if (alertDialog != null) {
			if (alertDialog.isShowing()) {
				alertDialog.dismiss();
			}
			alertDialog = null;
		}
		if (result) {
			Date date = new Date();
			// Stamps the folder with the current time, which MODE_CACHE_CHECK falls back to when
			// no Last-Modified is stored.
			dir.setLastModified(date.getTime());
			if (mDownloadMode != DOWNLOAD_MODE.DOWNLOAD_NORMAL) {
				mEventListener.onRequestComplete(this, false);
			} else {
				if (isDirectory) {
					// A folder request opens its first .html or .htm file, or the folder itself
					// when none is found.
					String url = "file://" + getDefaultIndex(new File(dir.toString() + "/" + path.getPath().replace(contentDir, "") + "/"));
					if (webView != null) {
						webView.loadUrl(url);
					} else {
						Intent intent = new Intent(context, WebActivity.class);
						intent.putExtra("url", url);
						intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						context.startActivity(intent);
					}
				} else {
					String url = "file://" + dir.getPath() + path.getPath().replace(contentDir, "");
					String suffix = getSuffix(path.getName());
					// matches needs the whole suffix to equal the lowercase pattern, so .HTML does
					// not match. A suffix outside these lists opens nothing.
					if (suffix.matches(HTML) || suffix.matches(HTM)) {
						if (webView != null) {
							webView.loadUrl(url);
						} else {
							Intent intent = new Intent(context, WebActivity.class);
							intent.putExtra("url", url);
							intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							context.startActivity(intent);
						}
					} else if (suffix.matches(MP4) || suffix.matches(M4V) || suffix.matches(MP3) || suffix.matches(M4A)) {
						Intent intent = new Intent(context, VideoActivity.class);
						intent.putExtra("file", url);
						intent.putExtra("id", -1);
						intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						context.startActivity(intent);
					}
				}
			}
		} else {
			// A failure during the download step leaves no partial folder behind.
			if (mode == MODE_DOWNLOAD) {
				deleteDir(dir);
			}
			if (mDownloadMode != DOWNLOAD_MODE.DOWNLOAD_NORMAL) {
				mEventListener.onRequestComplete(this, true);
			}
			if (mDownloadMode == DOWNLOAD_MODE.DOWNLOAD_ONE) {
				// errorMessage is set on every false result that reaches here: the loop only ends
				// on success, on an error or on cancellation, and a cancelled task never reaches
				// onPostExecute.
				if (errorMessage.equals(context.getString(R.string.no_network))) {
					errorMessage = context.getString(R.string.download_failed);
				}
			} else if (mDownloadMode == DOWNLOAD_MODE.DOWNLOAD_ALL) {
				return;
			}
			Toast.makeText(context, errorMessage, Toast.LENGTH_SHORT).show();
		}
	}

	@Override
	protected void onProgressUpdate(Integer... values) {
		// Every mode except DIALOG_MODE_UPDATE replaces the progress dialog. Every call, including
		// an update, dismisses the alert.
		int dialogMode = values[0];
		if (values[0] != DIALOG_MODE_UPDATE && progressDialog != null) {
			if (progressDialog.isShowing()) {
				progressDialog.dismiss();
			}
			progressDialog = null;
		}
		if (alertDialog != null) {
			if (alertDialog.isShowing()) {
				alertDialog.dismiss();
			}
			alertDialog = null;
		}
		if (!isCancelled()) {
			switch (dialogMode) {
			case DIALOG_MODE_NORMAL:
				if (mDownloadMode != DOWNLOAD_MODE.DOWNLOAD_ALL) {	
					if (progressDialog == null) {
						progressDialog = new ProgressDialog(activity.get());
						progressDialog.setMessage(context.getString(R.string.loading));
						progressDialog.setCanceledOnTouchOutside(false);
						progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
							public void onCancel(DialogInterface dialog) {
								cancel(true);
							}
						});
						if (!progressDialog.isShowing()) {
							progressDialog.show();
						}
					}
				}
				break;
			case DIALOG_MODE_CLEAR:
				if (alertDialog == null) {
					alertDialog = new AlertDialog.Builder(activity.get()).setMessage(context.getString(R.string.capacity_shortage))
							.setPositiveButton(context.getString(R.string.ok), new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {
									mode = MODE_CACHE_CLEAR;
									publishProgress(DIALOG_MODE_DELETE);
								}
							}).setNegativeButton(context.getString(R.string.cancel), new DialogInterface.OnClickListener() {
								// Declining the clean-up switches to internal storage and repeats
								// the space check there.
								public void onClick(DialogInterface dialog, int which) {
									mode = MODE_STORAGE_CHECK;
									isExternal = false;
									setSaveDir();
									publishProgress(DIALOG_MODE_NORMAL);
								}
							}).setOnCancelListener(new DialogInterface.OnCancelListener() {
								public void onCancel(DialogInterface dialog) {
									cancel(true);
								}
							}).create();
					if (!alertDialog.isShowing()) {
						alertDialog.show();
					}
				}
				break;
			case DIALOG_MODE_DOWNLOAD:
				if (mDownloadMode != DOWNLOAD_MODE.DOWNLOAD_ALL) {
					if (progressDialog == null) {
						progressDialog = new ProgressDialog(activity.get());
						progressDialog.setMessage(context.getString(R.string.loading));
						progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
						// Starts at zero; each update sets the maximum to mMaxSize and adds the
						// chunk size to the progress.
						progressDialog.setMax(0);
						progressDialog.setCanceledOnTouchOutside(false);
						progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
							public void onCancel(DialogInterface dialog) {
								// Aborting the request unblocks the worker's read of the network
								// stream.
								get.abort();
								cancel(true);
							}
						});
						if (!progressDialog.isShowing()) {
							progressDialog.show();
						}
					}
				}
				break;
			case DIALOG_MODE_DELETE:
				if (mDownloadMode != DOWNLOAD_MODE.DOWNLOAD_ALL) {	
					if (progressDialog == null) {
						progressDialog = new ProgressDialog(activity.get());
						progressDialog.setMessage(context.getString(R.string.cache_processed));
						// Deletion cannot be cancelled, so the cache is never left half cleared by
						// the user.
						progressDialog.setCancelable(false);
						if (!progressDialog.isShowing()) {
							progressDialog.show();
						}
					}
				}
				break;
			case DIALOG_MODE_UPDATE:
				if (progressDialog != null) {
					int len = values[1];
					if (mDownloadMode != DOWNLOAD_MODE.DOWNLOAD_ALL) {
						progressDialog.setMax(mMaxSize.intValue());
					}
					progressDialog.setProgress(progressDialog.getProgress() + len);
				}
				// In ALL mode there is no dialog, so the listener receives the chunk size and the
				// total length.
				if (mDownloadMode == DOWNLOAD_MODE.DOWNLOAD_ALL) {	
					int len = values[1];
					if (mEventListener != null) {
						mEventListener.onProgress(this, len, mMaxSize);
					}
				}
				break;
			}
		}
	}

	@Override
	protected void onCancelled() {
		handleOnCancelled(null);
		return;
	}

	/**
	 * Both overloads route to one handler; its super.onCancelled() call reaches the base
	 * no-argument version, not the override, so the handler does not run twice.
	 */
	@Override
	protected void onCancelled(Boolean result) {
		handleOnCancelled(result);
		return;
	}

	private void handleOnCancelled(Boolean result) {
		if (progressDialog != null) {
			if (progressDialog.isShowing()) {
				progressDialog.dismiss();
			}
			progressDialog = null;
		}
		if (alertDialog != null) {
			if (alertDialog.isShowing()) {
				alertDialog.dismiss();
			}
			alertDialog = null;
		}
		// Removes a partly downloaded folder. doInBackground may already have done this, and
		// deleteDir on a missing file only returns false.
		if (mode == MODE_DOWNLOAD) {
			deleteDir(dir);
			deleteDir(dirTmp);
		}
		super.onCancelled();
	}

	/**
	 * Picks the external cache when it is mounted and preferred, otherwise internal files. The
	 * folder name adds the language, plus -r and the country for zh: for example
	 * root/preload/abc-en and root/tmp//preload/abc-en, where File collapses the double slash.
	 */
	private void setSaveDir() {
		if (Environment.getExternalStorageState().equalsIgnoreCase(Environment.MEDIA_MOUNTED) && isExternal) {
			isExternal = true;
			dirName = activity.get().getExternalCacheDir().toString();
		} else {
			isExternal = false;
			dirName = activity.get().getFilesDir().toString();
		}
		if( locale.getLanguage().equalsIgnoreCase("zh")){
			dir = new File(dirName + contentDir + "-" + locale.getLanguage() + "-r" + locale.getCountry());
			dirTmp = new File(dirName + "/tmp/" + contentDir + "-" + locale.getLanguage() + "-r" + locale.getCountry());
		} else {
			dir = new File(dirName + contentDir + "-" + locale.getLanguage());
			dirTmp = new File(dirName + "/tmp/" + contentDir + "-" + locale.getLanguage());
		}
	}

	/**
	 * Streams into dirTmp's path plus ".zip" in 1 KB chunks, deleting any earlier zip and creating
	 * parent folders first. A chunk's length is published before it is written. Returns false only
	 * on an I/O error; cancellation stops early and still returns true.
	 */
	private boolean download(InputStream is) {
		File file = new File(dirTmp.getParent(), dirTmp.getName() + ".zip");
		FileOutputStream fos = null;

		if (file.exists()) {
			file.delete();
		}

		File parent = file.getParentFile();
		parent.mkdirs();

		try {
			fos = new FileOutputStream(file);
			byte[] buf = new byte[1024];
			while (true) {
				int len = is.read(buf);
				if (len == -1 || isCancelled()) {
					break;
				}
				publishProgress(DIALOG_MODE_UPDATE, len);
				fos.write(buf, 0, len);
			}
		} catch (IOException e) {
			return false;
		} finally {
			if (fos != null) {
				try {
					fos.close();
				} catch (Exception e) {
				}
			}
		}
		return true;
	}

	/**
	 * Replaces dir with the zip's contents. The old folder is deleted before anything is read, so
	 * a failed unpack leaves no usable copy.
	 */
	private boolean unzip(InputStream is) {
		ZipInputStream zis = null;
		FileOutputStream fos = null;

		boolean result = true;

		if (dir.exists()) {
			deleteDir(dir);
		}

		dir.mkdirs();

		try {
			zis = new ZipInputStream(is);
			ZipEntry ze;
			String basePath = dir.getCanonicalPath() + File.separator;

			while ((ze = zis.getNextEntry()) != null) {
				File file = new File(dir, ze.getName());
				if (isCancelled()) {
					break;
				}
				// Each entry's resolved path must start with dir's canonical path plus a
				// separator; a name such as ../x throws and fails the unpack.
				if (!file.getCanonicalPath().startsWith(basePath)) {
					throw new IOException("Entry is outside of the target dir: " + ze.getName());
				}

				if (ze.isDirectory() == false) {
					fos = new FileOutputStream(file);
					byte[] buf = new byte[1024];
					while (true) {
						int len = zis.read(buf);
						if (len == -1 || isCancelled()) {
							break;
						}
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
			if (fos != null) {
				try {
					fos.close();
				} catch (Exception e) {
				}
			}
			if (zis != null) {
				try {
					zis.close();
				} catch (Exception e) {
				}
			}
		}
		return result;
	}

	/**
	 * Fails at once when free space plus the preload folder's size cannot cover the need. With 10
	 * MB free, a 20 MB folder and a 40 MB need, it returns false without deleting anything. With a
	 * 50 MB folder it goes on to delete.
	 */
	private boolean checkCapacity(double newSize, File checkDir) {
		StatFs statFs = new StatFs(dirName);
		double blockSize = (long)statFs.getBlockSize() / (NEXTUNIT * NEXTUNIT);
		double freeSize = blockSize * (long)statFs.getAvailableBlocks();
		double checkDirSize = getDirSize(checkDir) / (NEXTUNIT * NEXTUNIT);

		if (freeSize + checkDirSize <= newSize) {
			return false;
		}
		return deleteOldFile(newSize, checkDir);
	}

	/**
	 * Deletes the entry with the oldest modification time and re-checks through checkCapacity,
	 * repeating until enough space is free or the folder is empty. The oldest entry may be any
	 * content folder. A checkDir that is a plain file is deleted and the result of that delete is
	 * returned.
	 */
	private boolean deleteOldFile(double newSize, File checkDir) {
		StatFs statFs = new StatFs(dirName);
		double blockSize = (long)statFs.getBlockSize() / (NEXTUNIT * NEXTUNIT);
		double freeSize = blockSize * (long)statFs.getAvailableBlocks();

		if (freeSize > newSize) {
			return true;
		}
		boolean result = false;
		File file = null;
		if (checkDir.exists()) {
			if (checkDir.isDirectory()) {
				for (File f : checkDir.listFiles()) {
					if (f.exists()) {
						if (file == null) {
							file = f;
						} else if (file.lastModified() > f.lastModified()) {
							file = f;
						}
					}
				}
				if (file == null) {
					return false;
				} else {
					deleteDir(file);
					return checkCapacity(newSize, checkDir);
				}
			} else {
				return deleteDir(checkDir);
			}
		}
		return result;
	}

	/**
	 * Returns the text after the last dot ("a.tar.gz" gives "gz"), or the whole name when there is
	 * no dot.
	 */
	private String getSuffix(final String fileName) {
		if (fileName == null) {
			return null;
		}
		int n = fileName.lastIndexOf(".");
		if (n != -1) {
			return fileName.substring(n + 1);
		}
		return fileName;
	}

	/**
	 * Keeps the first two segments, so /preload/abc/x/y gives /preload/abc. A path with a single
	 * segment is returned whole.
	 */
	private String getZipPathSegments(Uri uri) {
		return uri != null ? uri.getPathSegments().size() > 1 ? "/" + uri.getPathSegments().get(0) + "/" + uri.getPathSegments().get(1) : uri.getPath() : null;
	}

	/**
	 * The first .html or .htm file in listing order wins. listFiles gives no defined order, so a
	 * folder with several candidates may open any of them.
	 */
	private String getDefaultIndex(File dir) {
		if (dir == null) {
			return null;
		}
		if (dir.exists() && dir.isDirectory()) {
			for (File f : dir.listFiles()) {
				if (f.isFile()) {
					String suffix = getSuffix(f.getName());
					if (suffix.matches(HTML) || suffix.matches(HTM)) {
						return f.getPath();
					}
				}
			}
		}

		return dir.getPath();
	}

	/**
	 * Deletes depth-first. Returns whether the top item itself was deleted, or false when it does
	 * not exist.
	 */
	private boolean deleteDir(File file) {
		boolean result = false;
		if (file.exists()) {
			if (file.isDirectory()) {
				for (File f : file.listFiles()) {
					deleteDir(f);
				}
			}
			return file.delete();
		}
		return result;
	}

	/**
	 * Total size in bytes of all files below the given path, or 0 when it does not exist.
	 */
	private long getDirSize(File file) {
		long size = 0;
		if (file.exists()) {
			if (file.isDirectory()) {
				for (File f : file.listFiles()) {
					size += getDirSize(f);
				}
			} else {
				size += file.length();
			}
		}
		return size;
	}

	/**
	 * Drops every segment before the preload segment, which is matched as a regex against the
	 * preload resource with its slashes removed. The locale suffix (-en, or -zh-rTW for zh) is
	 * removed from each kept segment. Without a preload segment the path is empty.
	 */
	private Uri uriParse(Uri uri) {
		String parsePath = "";
		boolean found = false;
		String localeCode = locale.getLanguage();
		if (locale.getLanguage().equalsIgnoreCase("zh")) {
			localeCode = "zh-r" + locale.getCountry();
		}
		for (int i = 0; i < uri.getPathSegments().size(); i++) {
			if (uri.getPathSegments().get(i).matches(context.getString(R.string.preload).replace("/", ""))) {
				found = true;
			}
			if (found) {
				parsePath += "/" + uri.getPathSegments().get(i).replace("-" + localeCode, "");
			}
		}
		return Uri.parse(parsePath);
	}


	/**
	 * Builds a client with 60-second connect and read timeouts on a thread-safe connection manager
	 * that reuses the first client's scheme registry. Callers shut each client down when done.
	 */
	public static DefaultHttpClient getThreadSafeClient() {
		DefaultHttpClient client = new DefaultHttpClient();
		ClientConnectionManager mgr = client.getConnectionManager();
		HttpParams params = client.getParams();
		HttpConnectionParams.setConnectionTimeout(params, TIMEOUT);
		HttpConnectionParams.setSoTimeout(params, TIMEOUT);
		client = new DefaultHttpClient(new ThreadSafeClientConnManager(params, mgr.getSchemeRegistry()), params);
		return client;
	}

}
