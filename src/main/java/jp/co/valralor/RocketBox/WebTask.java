/*
 * Sends one GET to a URL before the WebView shows it, then chooses what the WebView loads from the
 * status code and the load mode set by WebActivity. doInBackground returns the response code, or 0
 * when any exception occurs, such as a one-second connect timeout. onPostExecute runs on the UI
 * thread and treats any code below 400, including 0, as success.
 */
package jp.co.valralor.RocketBox;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.webkit.WebView;

import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;

public class WebTask extends AsyncTask<Void, Void, Integer> {

	/**
	 * The activity is read only in the constructor, to obtain the application context that later
	 * supplies the error-page URL.
	 */
	private WeakReference<Activity> m_activity;
	private Context m_context;
	private WebView m_web;
	private String m_url;
	private int m_loadflag;
	
	//コンストラクタ
	public WebTask(Activity activity, WebView web, String url, int loadflag) {
		m_activity = new WeakReference<Activity>(activity);
		m_context = m_activity.get().getApplicationContext();
		m_web = web;
		m_url = url;
		m_loadflag = loadflag;
	}

	@Override
	protected void onPreExecute() {
	}
	

	@Override
	protected Integer doInBackground(Void... arg) {
		HttpURLConnection myConnection = null;

		int code = 0;
		try {
			URL myUrl = new URL(m_url);
			myConnection = (HttpURLConnection) myUrl
					.openConnection();
			myConnection.setRequestMethod("GET");
			myConnection.setConnectTimeout(1000);
			myConnection.connect();
			code = myConnection.getResponseCode();
		} catch (Exception e) {
		} finally {
			if (myConnection != null) {
				myConnection.disconnect();
			}
		}
		return code;
	}

	@Override
	protected void onPostExecute(Integer code) {
		// 0: 新規読み込み, 1: 再読み込み, 2: エラー画面からの再読み込み
		switch (m_loadflag) {
		case WebActivity.LOAD_NEW:
			if (code < HttpURLConnection.HTTP_BAD_REQUEST) {
				m_web.loadUrl(m_url);
			} else {
				m_web.loadUrl(m_context.getString(R.string.error_url));
			}
			break;

		// On failure, a file: page reloads its own URL instead of showing the error page.
		case WebActivity.LOAD_RE:
			if(code < HttpURLConnection.HTTP_BAD_REQUEST){
				m_web.reload();
			}else{
				if(m_web.getUrl().startsWith("file:")){
					m_web.loadUrl(m_web.getUrl());
				} else {
					m_web.loadUrl(m_context.getString(R.string.error_url));	
				}
			}
			break;
		// Same as LOAD_NEW; m_url is the saved tmp_url being retried.
		case WebActivity.LOAD_ERROR_RE:
			if (code < HttpURLConnection.HTTP_BAD_REQUEST) {
				m_web.loadUrl(m_url);
			} else {
				m_web.loadUrl(m_context.getString(R.string.error_url));
			}
			break;
		}
	}
}
