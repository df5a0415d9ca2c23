/*
 * Runs the browser step of the OAuth login. onCreate builds a consumer and provider from string
 * resources and starts TwitterOauthTask, which fetches a request token and loads the authorize
 * page into the WebView. When the WebView starts loading the callback URL, the verifier from its
 * query is exchanged for an access token, the token pair is saved through TwitterManager, the
 * login flag and account name go to the default preferences, and the activity finishes. The task
 * gets this same consumer, which holds the request token the exchange needs.
 */
package jp.co.valralor.RocketBox;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.StrictMode;
import android.preference.PreferenceManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import oauth.signpost.OAuthProvider;
import oauth.signpost.commonshttp.CommonsHttpOAuthConsumer;
import oauth.signpost.commonshttp.CommonsHttpOAuthProvider;

public class TwitterOauthActivity extends Activity {
	private CommonsHttpOAuthConsumer consumer;
	private OAuthProvider provider;
	private ProgressDialog progressDialog;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);
		// Lifts the main-thread network ban above Gingerbread, because onPageStarted runs the
		// access-token exchange and getUser directly on the UI thread.
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD) {
		      StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll()
		    		  .build();
		      StrictMode.setThreadPolicy(policy);
	    }
		
		consumer = new CommonsHttpOAuthConsumer(getString(R.string.twitter_consumer_key), 
				getString(R.string.twitter_consumer_secret));
		provider = new CommonsHttpOAuthProvider(getString(R.string.twitter_request_token_url), 
				getString(R.string.twitter_access_token_url), 
				getString(R.string.twitter_authorize_url));
		
		if (progressDialog == null) {
			progressDialog = new ProgressDialog(TwitterOauthActivity.this);
			progressDialog.setMessage(getString(R.string.loading));
			progressDialog.setCanceledOnTouchOutside(false);
		}
		
		WebView webView = (WebView) findViewById(R.id.webView);
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// Each link navigation is handed to WebTask; returning true tells the WebView not
				// to load the URL itself.
				WebTask task = new WebTask(TwitterOauthActivity.this, view, url, WebActivity.LOAD_NEW);
				task.execute();
				return true;
			}
			
			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				// Matched by prefix, so the callback URL with its query string is caught as
				// loading starts and stopped before the page is fetched.
				if (url.startsWith(getString(R.string.twitter_callback_url))) {  
					view.stopLoading();  
					Uri uri = Uri.parse(url);  
					try {
						String verifier = uri.getQueryParameter("oauth_verifier");  
						provider.retrieveAccessToken(consumer, verifier);
						SharedPreferences pref = PreferenceManager
								.getDefaultSharedPreferences(getApplicationContext());
						TwitterManager.saveToken(getApplicationContext(), consumer.getToken(), 
								consumer.getTokenSecret());
				        // These writes run only after the exchange succeeds; on any exception they
				        // are skipped and the activity still finishes.
				        pref.edit().putBoolean(getString(R.string.twitter), true).commit();
				        String user = TwitterManager.getUser(getApplicationContext());
				        pref.edit().putString(getString(R.string.twitter_user), user).commit();
				        
					} catch (Exception e) {
						e.printStackTrace();
					} 
					finish();		
				} else if (progressDialog != null) {
					progressDialog.show();
				}
			}
			
			@Override
			public void onPageFinished(WebView view, String url) {
				if (progressDialog != null) {
					progressDialog.dismiss();
				}
				// The dialog is dropped after the first finished page, so later page starts show
				// no progress dialog.
				progressDialog = null;
			}
		});
		
		TwitterOauthTask task = new TwitterOauthTask(this, webView, consumer, provider, 
				getString(R.string.twitter_callback_url));
		task.execute();
	}
}
