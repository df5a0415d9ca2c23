/*
 * Shortens a long URL through the bit.ly v3 shorten API on a background thread and hands the short
 * form back to the activity that started the task. Each constructor fills exactly one of four weak
 * activity references. onPreExecute may show a cancellable progress dialog, doInBackground calls
 * the static shorten, and onPostExecute calls doAction on whichever referenced activity is still
 * alive. An empty result marks failure and produces a no_network toast. The static shorten and
 * expand perform blocking HTTP requests and can also be called directly.
 */
package jp.co.valralor.RocketBox;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.AsyncTask;
import android.widget.Toast;

import java.io.IOException;
import java.lang.ref.WeakReference;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class BitlyRequestTask extends AsyncTask<String, Integer, String> {
	private WeakReference<MainActivity> mainActivity;
	private WeakReference<DetailActivity> detailActivity;
	private WeakReference<KokocameraPictureActivity> kokocameraPictureActivity;
	/**
	 * Not set here; whatever value the caller assigns is passed unchanged to the WebActivity and
	 * MainActivity doAction calls.
	 */
	public BoxItem data;
	private WeakReference<WebActivity> webActivity;
	private static final String USERNAME = "YOUR_BITLY_LOGIN";
	private static final String API_KEY = "YOUR_BITLY_API_KEY";
	private Context context;
	private String url;
	private ProgressDialog progressDialog;
	/**
	 * Static so the dialog's cancel listener can abort the request in flight. It is shared by all
	 * instances and holds the request of whichever shorten call ran last.
	 */
	private static HttpUriRequest httpGet;

	public BitlyRequestTask(DetailActivity activity) {
		this.detailActivity = new WeakReference<DetailActivity>(activity);
		// context is the same activity, so unlike the weak reference it holds that activity
		// strongly for the task's lifetime. It is used for strings and the failure toast.
		this.context = this.detailActivity.get();
	}

	public BitlyRequestTask(WebActivity activity) {
		this.webActivity = new WeakReference<WebActivity>(activity);
		this.context = this.webActivity.get();
	}

	public BitlyRequestTask(MainActivity activity) {
		this.mainActivity = new WeakReference<MainActivity>(activity);
		this.context = this.mainActivity.get();
	}

	public BitlyRequestTask(KokocameraPictureActivity activity) {
		this.kokocameraPictureActivity = new WeakReference<KokocameraPictureActivity>(activity);
		this.context = this.kokocameraPictureActivity.get();
	}

	@Override
	protected void onPreExecute() {
		if (progressDialog == null) {
			Activity activity = null;
			// Only DetailActivity and KokocameraPictureActivity get a progress dialog; tasks
			// started from WebActivity or MainActivity run without one.
			if (detailActivity != null) {
				activity = detailActivity.get();
			}
			if (kokocameraPictureActivity != null) {
				activity = kokocameraPictureActivity.get();
			}

			if (activity != null) {
				progressDialog = new ProgressDialog(activity);
				progressDialog.setMessage(context.getString(R.string.loading));
				progressDialog.setCanceledOnTouchOutside(false);
				// Cancelling aborts the HTTP request and cancels the task, so AsyncTask skips
				// onPostExecute and no doAction call or toast follows.
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						if (httpGet != null) {
							httpGet.abort();
						}
						cancel(true);
					}
				});
				progressDialog.show();
			}
		}
	}

	@Override
	protected String doInBackground(String... params) {
		// パラメータの長いURLを短縮。短縮できなければ空文字を返却
		url = params[0];
		// The original URL is kept in the url field so onPostExecute can pass it along with the
		// short form. params must hold at least one element.
		return shorten(url);
	}

	public static String shorten(String longUrl) {
		String result = "";

		Uri.Builder uriBuilder = new Uri.Builder();
		uriBuilder.path("http://api.bit.ly/v3/shorten");
		uriBuilder.appendQueryParameter("login", USERNAME);
		uriBuilder.appendQueryParameter("apiKey", API_KEY);
		// パスに日本語を含む場合など文字列のエンコードが必要
		uriBuilder.appendQueryParameter("longUrl", Uri.encode(longUrl));
		uriBuilder.appendQueryParameter("format", "json");

		// longUrl was already encoded by Uri.encode, and appendQueryParameter escapes it again.
		// Decoding the whole string removes one layer, so "a b" becomes "a%20b", then "a%2520b",
		// then "a%20b" in the request sent. The decode also undoes any escaping the builder
		// applied to the path string.
		String url = Uri.decode(uriBuilder.build().toString());

		HttpClient client = new DefaultHttpClient();
		try {
			httpGet = new HttpGet(url);
			HttpResponse res = client.execute(httpGet);

			// Only a 200 response whose JSON has a "data" object yields a result, taken from its
			// "url" field. Any other status, a missing object, an IOException or a JSONException
			// leaves the empty string.
			if (res.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
				String json = EntityUtils.toString(res.getEntity());
				JSONObject jsonData = new JSONObject(json);
				if (jsonData != null) {
					JSONObject jsonResults = jsonData.optJSONObject("data");
					if (jsonResults != null) {
						result = jsonResults.optString("url");
					}
				}
			}
		} catch (IOException e) {
		} catch (JSONException e) {
		} finally {
			// The connection manager is shut down on every path, including failures.
			client.getConnectionManager().shutdown();
		}
		return result;
	}

	public static String expand(String shortURL) {
		String result = "";

		Uri.Builder uriBuilder = new Uri.Builder();
		uriBuilder.path("http://api.bit.ly/v3/expand");
		uriBuilder.appendQueryParameter("shortUrl", Uri.encode(shortURL));
		uriBuilder.appendQueryParameter("login", USERNAME);
		uriBuilder.appendQueryParameter("apiKey", API_KEY);
		// With format txt the whole body of a 200 response is returned unparsed. Any other status
		// or an IOException gives the empty string.
		uriBuilder.appendQueryParameter("format", "txt");

		String url = Uri.decode(uriBuilder.build().toString());

		try {
			// The request is a local variable, not the static field, so the progress dialog's
			// cancel cannot abort an expand call.
			HttpUriRequest httpGet = new HttpGet(url);
			HttpClient client = new DefaultHttpClient();
			HttpResponse res = client.execute(httpGet);

			if (res.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
				result = EntityUtils.toString(res.getEntity());
			}
		} catch (IOException e) {
		}
		return result;
	}

	@Override
	protected void onPostExecute(String result) {
		// 成功、失敗に限らず終了
		if (progressDialog != null) {
			progressDialog.dismiss();
		}
		progressDialog = null;

		// A null or empty result counts as failure. On success, DetailActivity and
		// KokocameraPictureActivity receive the short and original URLs, and WebActivity and
		// MainActivity also receive data.
		if (result != null && result.length() > 0) {
			if (detailActivity != null && detailActivity.get() != null) {
				this.detailActivity.get().doAction(result, url);
			}
			if (webActivity != null && webActivity.get() != null) {
				this.webActivity.get().doAction(result, url, data);
			}
			if (mainActivity != null && mainActivity.get() != null) {
				this.mainActivity.get().doAction(result, url, data);
			}
			if (kokocameraPictureActivity != null && kokocameraPictureActivity.get() != null) {
				this.kokocameraPictureActivity.get().doAction(result, url);
			}
		}
		else {
			// エラーにより短縮不可
			if (webActivity != null && webActivity.get() != null) {
				// On failure only WebActivity and MainActivity get a doAction call, with all-null
				// arguments; the toast shows for every caller.
				this.webActivity.get().doAction(null, null, null);
			}
			if (mainActivity != null && mainActivity.get() != null) {
				this.mainActivity.get().doAction(null, null, null);
			}

			Toast.makeText(context, context.getString(R.string.no_network), Toast.LENGTH_SHORT).show();
		}
	}
}
