// Stand-in for the Facebook SDK's Facebook client (a sign-in service, not rebuilt here): login
// completes at once with a session; a request answers from what it was sent and keeps each post.
package com.facebook.android;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

public class Facebook {
	public interface DialogListener {
		void onComplete(Bundle values);
		void onFacebookError(FacebookError e);
		void onError(DialogError e);
		void onCancel();
	}

	/** The name the signed-in account answers with. */
	public static String userName = "Facebook User";
	private static final List<Bundle> posts = new ArrayList<Bundle>();

	private final String appId;
	private String accessToken;
	private long accessExpires;

	public Facebook(String appId) {
		this.appId = appId;
	}

	public void authorize(Activity activity, String[] permissions, DialogListener listener) {
		accessToken = appId + "-" + System.currentTimeMillis();
		accessExpires = System.currentTimeMillis() + 24L * 60 * 60 * 1000;
		Bundle values = new Bundle();
		values.putString("access_token", accessToken);
		values.putString("expires_in", String.valueOf(24 * 60 * 60));
		listener.onComplete(values);
	}

	public void authorizeCallback(int requestCode, int resultCode, Intent data) {
	}

	public String logout(Context context) {
		accessToken = null;
		accessExpires = 0;
		return "true";
	}

	public boolean isSessionValid() {
		return accessToken != null && (accessExpires == 0 || System.currentTimeMillis() < accessExpires);
	}

	public String getAccessToken() {
		return accessToken;
	}

	public long getAccessExpires() {
		return accessExpires;
	}

	public void setAccessToken(String token) {
		accessToken = token;
	}

	public void setAccessExpires(long time) {
		accessExpires = time;
	}

	public String request(String graphPath) throws FacebookError, JSONException {
		return request(graphPath, new Bundle(), "GET");
	}

	/** "me" answers the account; a POST is kept as a post and answers its id. */
	public String request(String graphPath, Bundle parameters, String httpMethod) throws FacebookError, JSONException {
		if (!isSessionValid()) throw new FacebookError("no valid session");
		JSONObject json = new JSONObject();
		if ("POST".equals(httpMethod)) {
			Bundle post = new Bundle(parameters);
			post.putString("path", graphPath);
			synchronized (posts) {
				posts.add(post);
				json.put("id", String.valueOf(posts.size()));
			}
		} else if ("me".equals(graphPath)) {
			json.put("id", String.valueOf(Math.abs(accessToken.hashCode())));
			json.put("name", userName);
		} else {
			throw new FacebookError("unknown path " + graphPath);
		}
		return json.toString();
	}

	/** The posts made so far, each with its parameters and "path". */
	public static List<Bundle> getPosts() {
		synchronized (posts) {
			return new ArrayList<Bundle>(posts);
		}
	}
}
