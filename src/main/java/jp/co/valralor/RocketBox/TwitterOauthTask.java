/*
 * Obtains an OAuth request token and the authorize URL for TwitterOauthActivity off the UI thread.
 * onPreExecute shows a progress dialog, doInBackground asks the provider for the URL, and
 * onPostExecute either loads that URL into the WebView or shows an error toast and finishes the
 * activity. The consumer passed in keeps the request token, which the activity later uses to get
 * the access token.
 */
package jp.co.valralor.RocketBox;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.webkit.WebView;
import android.widget.Toast;

import java.lang.ref.WeakReference;

import oauth.signpost.OAuthProvider;
import oauth.signpost.commonshttp.CommonsHttpOAuthConsumer;

public class TwitterOauthTask extends AsyncTask<Void, Void, String>{
	private WeakReference<TwitterOauthActivity> activity;
	private Context context;
	private CommonsHttpOAuthConsumer consumer;
	private OAuthProvider provider;
	private ProgressDialog progressDialog;
	private String callbackUrl;
	private WebView webView;
	
	public TwitterOauthTask(TwitterOauthActivity activity, WebView webView, CommonsHttpOAuthConsumer consumer, 
			OAuthProvider provider, String url) {
		this.activity = new WeakReference<TwitterOauthActivity>(activity);
		this.context = this.activity.get();
		this.webView = webView;
		this.consumer  = consumer;
		this.provider = provider;
		this.callbackUrl = url;
	}
	
	@Override
	protected void onPreExecute() {
		if (progressDialog == null) {
			progressDialog = new ProgressDialog(activity.get());
			progressDialog.setMessage(context.getString(R.string.loading));
			progressDialog.setCanceledOnTouchOutside(false);
			progressDialog.show();
		}
		
	}
	
	@Override
	protected String doInBackground(Void... arg) {
		String url = null;
		try {
        	// Returns the authorize URL carrying the request token; any exception is swallowed and
        	// leaves url null, which onPostExecute treats as failure.
        	url = provider.retrieveRequestToken(consumer, callbackUrl);
        } catch (Exception e) { }
        
        return url;
	}
	
	@Override
	protected void onPostExecute(String url) {
		if (progressDialog != null) {
			progressDialog.dismiss();
		}
		progressDialog = null;
		
		if (url != null) {
			 webView.loadUrl(url);
		} else {
			Toast.makeText(context, context.getString(R.string.error), 
					Toast.LENGTH_SHORT).show();
			activity.get().finish();
		}
	}
}
