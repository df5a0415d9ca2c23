/*
 * Stores a Facebook session's access token and expiry in a private SharedPreferences file and
 * later loads them back into a Facebook object. restore reports whether the loaded session is
 * valid, and clear wipes both values.
 */
package jp.co.valralor.RocketBox;

import android.content.Context;
import android.content.SharedPreferences;

import com.facebook.android.Facebook;

public class FacebookSession {
	private static final String PREFERENCE_NAME = "facebook";    
	private static final String TOKEN = "token";    
	private static final String EXPIRES = "expires";  

	public static boolean save(Facebook facebook, Context context) {    
		SharedPreferences.Editor editor = context.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE).edit();
		editor.putString(TOKEN, facebook.getAccessToken());        
		editor.putLong(EXPIRES, facebook.getAccessExpires());        
		// commit writes synchronously and returns whether the write succeeded.
		return editor.commit();    
	}    
	public static boolean restore(Facebook facebook, Context context) {
		SharedPreferences preferences = context.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);
		facebook.setAccessToken(preferences.getString(TOKEN, null));        
		// A missing token gives null and a missing expiry 0, so restore after clear returns
		// whatever isSessionValid decides for those values.
		facebook.setAccessExpires(preferences.getLong(EXPIRES, 0));        
		return facebook.isSessionValid();    
	}    
	public static boolean clear(Context context) {
		SharedPreferences.Editor editor = context.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE).edit();  
		editor.clear();        
		return editor.commit();    
	}
}
