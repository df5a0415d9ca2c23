// Stand-in for the Weibo SDK's Weibo client (a sign-in service, not rebuilt here): login
// completes at once with a session; a request answers from what it was sent and keeps each post.
package com.weibo.net;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

public class Weibo {
	/** The name the signed-in account answers with. */
	public static String userName = "Weibo User";
	private static final List<WeiboParameters> posts = new ArrayList<WeiboParameters>();
	private static Weibo instance;
	private static String appKey;

	private String appSecret;
	private String redirectUrl;
	private AccessToken accessToken;

	public static synchronized Weibo getInstance() {
		if (instance == null) instance = new Weibo();
		return instance;
	}

	public static String getAppKey() {
		return appKey;
	}

	public void setupConsumerConfig(String consumerKey, String consumerSecret) {
		appKey = consumerKey;
		appSecret = consumerSecret;
	}

	public void setRedirectUrl(String url) {
		redirectUrl = url;
	}

	public void authorize(Activity activity, WeiboDialogListener listener) {
		AccessToken token = new AccessToken(appKey + "-" + System.currentTimeMillis(), appSecret);
		token.setExpiresIn(System.currentTimeMillis() + 24L * 60 * 60 * 1000);
		accessToken = token;
		Bundle values = new Bundle();
		values.putString("access_token", token.getToken());
		values.putString("expires_in", String.valueOf(24 * 60 * 60));
		values.putString("redirect_url", redirectUrl);
		listener.onComplete(values);
	}

	public AccessToken getAccessToken() {
		return accessToken;
	}

	public void setAccessToken(AccessToken token) {
		accessToken = token;
	}

	public boolean isSessionValid() {
		return accessToken != null && accessToken.getToken() != null
				&& (accessToken.getExpiresIn() == 0 || System.currentTimeMillis() < accessToken.getExpiresIn());
	}

	/**
	 * Needs the session's token in "access_token". A "status" is kept as a post and answers its id;
	 * a "uid" answers that user; otherwise the token's own uid.
	 */
	public String request(Context context, String url, WeiboParameters params, String httpMethod, AccessToken token)
			throws WeiboException {
		if (!isSessionValid() || !accessToken.getToken().equals(params.getValue("access_token"))) {
			throw new WeiboException("invalid access token");
		}
		try {
			JSONObject json = new JSONObject();
			String uid = String.valueOf(Math.abs(accessToken.getToken().hashCode()));
			if (params.getValue("status") != null) {
				synchronized (posts) {
					posts.add(params);
					json.put("id", posts.size());
				}
			} else if (params.getValue("uid") != null) {
				json.put("id", params.getValue("uid"));
				json.put("name", userName);
			} else {
				json.put("uid", uid);
			}
			return json.toString();
		} catch (JSONException e) {
			throw new WeiboException(e.toString());
		}
	}

	/** The posts made so far. */
	public static List<WeiboParameters> getPosts() {
		synchronized (posts) {
			return new ArrayList<WeiboParameters>(posts);
		}
	}
}
