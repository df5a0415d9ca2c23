/*
 * Keeps a Weibo access token and its expiry in the private "weibo" preferences, puts them back
 * into a Weibo object, and erases them. save and clear return the result of commit.
 */
package jp.co.valralor.RocketBox;

import android.content.Context;
import android.content.SharedPreferences;

import com.weibo.net.AccessToken;
import com.weibo.net.Weibo;

public class WeiboSession {
    private static final String EXPIRES         = "expires";
    private static final String TOKEN           = "token";
    private static final String PREFERENCE_NAME = "weibo";

    public static boolean save(Weibo weibo, Context context) {
        SharedPreferences pref = context.getSharedPreferences(PREFERENCE_NAME,
                Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.putString(TOKEN, weibo.getAccessToken().getToken());
        editor.putLong(EXPIRES, weibo.getAccessToken().getExpiresIn());
        return editor.commit();
    }
	
	public static boolean restore(Weibo weibo, Context context) {
		SharedPreferences pref = context.getSharedPreferences(PREFERENCE_NAME,
                Context.MODE_PRIVATE);
        // If nothing was saved, the token string is null and the expiry 0. The result is whatever
        // isSessionValid reports for the restored token.
        AccessToken token = new AccessToken(pref.getString(TOKEN, null), context.getString(R.string.weibo_consumer_secret));
        token.setExpiresIn(pref.getLong(EXPIRES, 0));
        weibo.setAccessToken(token);
        return weibo.isSessionValid();
    }
	
	public static boolean clear(Context context) {
        SharedPreferences pref = context.getSharedPreferences(PREFERENCE_NAME,
                Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.clear();
        return editor.commit();
    }
}
