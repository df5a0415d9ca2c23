/*
 * Stores an OAuth access token pair in a private preferences file and uses it to make signed
 * calls: reading the account's display name, posting a status, and uploading a bitmap to an image
 * host before posting a status that links to it. Each network method builds a new OAuth consumer
 * from the app's consumer key and secret and reads the token pair through loadToken, so saveToken
 * must have run first for the calls to carry user credentials. Failures are logged and returned as
 * an empty string or false rather than thrown.
 */
package jp.co.valralor.RocketBox;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.util.Log;
import android.util.Xml;

import java.io.ByteArrayOutputStream;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import oauth.signpost.commonshttp.CommonsHttpOAuthConsumer;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;

public class TwitterManager {
	
	/**
	 * Preferences file name shared by saveToken, loadToken and clearToken.
	 */
	private static final String PREFERENCE_NAME = "twitter";
	private static final String TOKEN = "token";
	private static final String TOKEN_SECRET = "token_secret";
	private static final String VERIFY_CREDENTIALS_URL = "https://api.twitter.com/1.1/account/verify_credentials.json";
	private static final String STATUS_UPDATE_URL = "https://api.twitter.com/1.1/statuses/update.json";
	private static final String TWITPIC_UPLOAD_URL = "https://api.twitpic.com/2/upload.xml";
	
	/**
	 * Writes both values in one edit and returns whether commit reached storage; commit runs
	 * synchronously on the calling thread.
	 */
	public static boolean saveToken(Context c, String token, String tokenSecret) {
		SharedPreferences.Editor editor = c.getSharedPreferences(PREFERENCE_NAME, 
				Context.MODE_PRIVATE).edit();
		editor.putString(TOKEN, token);
		editor.putString(TOKEN_SECRET, tokenSecret);
		return editor.commit();
	}
	
	/**
	 * Returns a two-element array with the token first and the secret second; an element is null
	 * when no value has been saved under its key.
	 */
	public static String[] loadToken(Context c) {
		SharedPreferences pref = c.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);
		return new String[] { pref.getString(TOKEN, null), pref.getString(TOKEN_SECRET, null) };
	}
	
	/**
	 * Clears every entry in the file, not just the two token keys, and returns the commit result.
	 */
	public static boolean clearToken(Context c) {
		SharedPreferences.Editor editor = c.getSharedPreferences(PREFERENCE_NAME, 
				Context.MODE_PRIVATE).edit();
		editor.clear();
		return editor.commit();
	}
	
	/**
	 * Sends a signed GET to the credential-check endpoint and returns the account's "name" field.
	 * A non-200 status or any exception gives an empty string, so callers cannot tell a blank name
	 * from a failure.
	 */
	public static String getUser(Context c) {

        try {
            HttpGet request = new HttpGet(VERIFY_CREDENTIALS_URL);
            CommonsHttpOAuthConsumer consumer = new 
            		CommonsHttpOAuthConsumer(c.getString(R.string.twitter_consumer_key), 
            				c.getString(R.string.twitter_consumer_secret));
            String[] token = TwitterManager.loadToken(c);
            consumer.setTokenWithSecret(token[0], token[1]);
            // Signing adds the OAuth Authorization header to the request in place, using the
            // consumer key pair and the stored token pair.
            consumer.sign(request);
            DefaultHttpClient client = new DefaultHttpClient();
            HttpResponse response = client.execute(request);

            if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
                byte[] bytes = EntityUtils.toByteArray(response.getEntity());
                JSONObject json = new JSONObject(new String(bytes, "UTF-8"));
                return json.getString("name");
            }
        } catch (Exception e) {
            Log.e("TwitterManager", e.toString());
        }

        return "";
    }
	
	/**
	 * Posts the text as a form-encoded "status" field and returns true only on HTTP 200. The
	 * connection manager is shut down in finally, so it is released on success, failure and
	 * exception alike.
	 */
	public static boolean updateStatus(Context c, final String status) {

        DefaultHttpClient client = new DefaultHttpClient();
        try {
            HttpPost request = new HttpPost(STATUS_UPDATE_URL);
            List<NameValuePair> params = new ArrayList<NameValuePair>();
            params.add(new BasicNameValuePair("status", status));
            // OAuth 1.0 signatures cover form-encoded body parameters, so the entity is set before
            // sign is called below.
            request.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));
            // Turns off the Expect: 100-continue handshake so the body is sent together with the
            // headers.
            request.getParams().setBooleanParameter("http.protocol.expect-continue", false);

            CommonsHttpOAuthConsumer consumer = new 
            		CommonsHttpOAuthConsumer(c.getString(R.string.twitter_consumer_key), 
            				c.getString(R.string.twitter_consumer_secret));
            String[] token = TwitterManager.loadToken(c);
            consumer.setTokenWithSecret(token[0], token[1]);
            consumer.sign(request);
            HttpResponse response = client.execute(request);

            if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
                return true;
            }
        } catch (Exception e) {
            Log.e("TwitterManager", e.toString());
        } finally {
            client.getConnectionManager().shutdown();
        }

        return false;
    }
	
	/**
	 * Uploads the bitmap as PNG with the message, reads the image link from the XML reply and,
	 * when one is found, posts message, a space, that link and url as a status. Returns false on a
	 * non-200 reply, on a reply with no url element or on any exception; otherwise it returns the
	 * result of updateStatus.
	 */
	public static boolean postTwitpic(Context c, Bitmap bmp, String message, String url) {
		
		try {
			// This GET is never sent; it is signed only to produce an Authorization header for the
			// credential-check URL, which the upload host is given so it can verify the user
			// against that URL.
			HttpGet request = new HttpGet(VERIFY_CREDENTIALS_URL);
            CommonsHttpOAuthConsumer consumer = new 
            		CommonsHttpOAuthConsumer(c.getString(R.string.twitter_consumer_key), 
            				c.getString(R.string.twitter_consumer_secret));
            String[] token = TwitterManager.loadToken(c);
            consumer.setTokenWithSecret(token[0], token[1]);
            consumer.sign(request);
            // Splits the header on spaces and drops every token containing "OAuth", so the scheme
            // word is replaced by the realm prefix while the signed pairs stay; e.g. OAuth
            // oauth_nonce="x", oauth_token="y" becomes the realm prefix followed by
            // oauth_nonce="x", oauth_token="y" and a trailing space.
            String[] array = request.getHeaders("Authorization")[0].getValue().split(" ");
            StringBuilder sb = new StringBuilder();
            
            sb.append("OAuth realm=\"http://api.twitter.com/\", ");
            for (String string : array) {
				if (!string.contains("OAuth")) {
					sb.append(string);
					sb.append(' ');
				}
			}
            String credentials = sb.toString();
			
            HttpPost post = new HttpPost(TWITPIC_UPLOAD_URL);
            post.addHeader("X-Verify-Credentials-Authorization", credentials);
            post.addHeader("X-Auth-Service-Provider", VERIFY_CREDENTIALS_URL);
            // The boundary is the literal word boundary, so each part below opens with --boundary
            // and the body closes with --boundary--.
            post.addHeader("Content-Type", "multipart/form-data; boundary=boundary");
            post.getParams().setBooleanParameter("http.protocol.expect-continue", false);
            
            ByteArrayOutputStream os = new ByteArrayOutputStream();
            StringBuilder strBuilder = new StringBuilder();
            
            // Three parts follow: the upload API key, the message text and the image; the text
            // headers are encoded as UTF-8 before the PNG bytes are appended to the same stream.
            strBuilder.append("--" + "boundary" + "\r\n");
            strBuilder.append("Content-Disposition: form-data; name=\"key\"" + "\r\n\r\n");
            strBuilder.append(c.getString(R.string.twitpic_api_key) + "\r\n");
            
            strBuilder.append("--" + "boundary" + "\r\n");
            strBuilder.append("Content-Disposition: form-data; name=\"message\"" + "\r\n\r\n");
            strBuilder.append(message + "\r\n");
            
            strBuilder.append("--" + "boundary" + "\r\n");
            strBuilder.append("Content-Disposition: form-data; name=\"media\"" + "; ");
            strBuilder.append("filename=\"media\"\r\n");
            strBuilder.append("Content-Type: image/png" + "\r\n\r\n");
            os.write(strBuilder.toString().getBytes("UTF-8"));
            
            // PNG is lossless, so the quality argument 60 does not change the bytes written.
            bmp.compress(Bitmap.CompressFormat.PNG, 60, os);
            
            os.write(("\r\n--" + "boundary" + "--\r\n").getBytes("UTF-8"));
            
            post.setEntity(new ByteArrayEntity(os.toByteArray()));
            post.getParams().setBooleanParameter("http.protocol.expect-continue", false);
            DefaultHttpClient httpClient = new DefaultHttpClient();
            
            HttpParams httpParameters = httpClient.getParams();
            // Both the connect and the read timeout are 180 * 1000 = 180000 ms, three minutes.
            int CONNECTION_TIMEOUT_MS = 180 * 1000;
            int SO_TIMEOUT_MS = 180 * 1000;
            HttpConnectionParams.setConnectionTimeout(httpParameters, CONNECTION_TIMEOUT_MS);
            HttpConnectionParams.setSoTimeout(httpParameters, SO_TIMEOUT_MS);
            
            HttpResponse response = httpClient.execute(post);
    		
            if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
            	byte[] bytes = EntityUtils.toByteArray(response.getEntity());
            	String xml = new String(bytes, "UTF-8");
            	String imageUrl = null;
                XmlPullParser parser = Xml.newPullParser();
                parser.setInput(new StringReader(xml));
                int event = parser.getEventType();
    			
    			// Walks every parse event and keeps the text of an element named url in any letter
    			// case; a later match overwrites an earlier one.
    			while (event != XmlPullParser.END_DOCUMENT) {
    				switch (event) {
    				case XmlPullParser.START_TAG:
    					String name = parser.getName();
    					if (name.equalsIgnoreCase("url")) {
    						imageUrl = parser.nextText();
    					}
    					break;
    				}
    				event = parser.next();
    			}
    			
    			if (imageUrl != null) {
    				// Example: message "hi", image link L and url "#tag" give the status "hi
    				// L#tag", with no separator between L and url.
    				return TwitterManager.updateStatus(c, message + " " + imageUrl + url);
    			}
			}
		} catch (Exception e) {
			Log.e("TwitterManager", e.toString());
		}
		
		return false;
	}
}
