/*
 * Settings screen that loads the preference layout, shows linked account names as summaries, and
 * links or unlinks Twitter, Facebook and Weibo when their check boxes change. Checking a box
 * starts that service's sign-in: a separate activity for Twitter, and SDK dialogs for Facebook and
 * Weibo. The listener then returns false, so the box stays unchecked until a result arrives.
 * Unchecking clears the stored session and name and returns true. Twitter and Facebook results
 * come back through onActivityResult, and the dialog listeners handle the rest; each sets the box
 * and summary from the shared preferences they write.
 */
package jp.co.valralor.RocketBox;

import android.app.ActionBar;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.StrictMode;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.MenuItem;
import android.view.Window;

import com.facebook.android.DialogError;
import com.facebook.android.Facebook;
import com.facebook.android.FacebookError;
import com.weibo.net.Weibo;
import com.weibo.net.WeiboDialogListener;
import com.weibo.net.WeiboException;
import com.weibo.net.WeiboParameters;

import org.json.JSONObject;

public class PreferenceActivityEx extends PreferenceActivity {

	/**
	 * Parameter names sent with both Weibo API requests in WeiboLoginDialogListener; KEY_UID is
	 * also the field read from the first response.
	 */
	private static final String KEY_SOURCE = "source";
	private static final String KEY_TOKEN = "access_token";
	private static final String KEY_UID = "uid";

	/**
	 * キャッシュ削除済み
	 */
	private boolean isCacheDelete;
	/**
	 * Looked up in onCreate; the change listeners, onActivityResult and the dialog listeners set
	 * their checked state and summary text.
	 */
	private CheckBoxPreference facebookPreference;
	private CheckBoxPreference twitterPreference;
	private CheckBoxPreference weiboPreference;
	private Preference aboutPreference;
	/**
	 * Request code for the Twitter sign-in activity, matched again in onActivityResult.
	 */
	private static final int REQUEST_TWITTER_OAUTH = 0;
	private Facebook facebook;
	private Weibo weibo;
	private SharedPreferences pref;
	/**
	 * True only while a Facebook sign-in started from the check box is pending, so
	 * onActivityResult forwards results to the SDK only then.
	 */
	private boolean isFacebookAuth;
	private boolean isWeiboAuth;

	@Override
	@SuppressWarnings("deprecation")
	public void onCreate(Bundle savedInstanceState) {

		// Before Honeycomb the custom title feature is requested before super.onCreate, which sets
		// the content view; later versions show an Up arrow on the action bar instead.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB)
			requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		else {
			ActionBar actionBar = getActionBar();
			actionBar.setDisplayHomeAsUpEnabled(true);
		}

		super.onCreate(savedInstanceState);

		// Above Gingerbread all thread-policy checks on this thread are lifted, so the synchronous
		// network requests made in the sign-in listeners are not rejected.
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD) {
			StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
			StrictMode.setThreadPolicy(policy);
		}

		// Installing the custom title layout has to follow super.onCreate, once the window has its
		// content.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB)
			getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.title);
		addPreferencesFromResource(R.xml.pref);
		this.pref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

		// The about entry's title is the about_this format string filled with the full app name.
		this.aboutPreference = findPreference(getString(R.string.about));
		this.aboutPreference.setTitle(String.format(getString(R.string.about_this),
			getString(R.string.full_app_name)));

		// One client, built from the app id, is used for authorize, logout, authorizeCallback and
		// the profile request.
		facebook = new Facebook(getString(R.string.facebook_app_id));
		this.isFacebookAuth = false;
		this.twitterPreference = (CheckBoxPreference) findPreference(getString(R.string.twitter));
		// The box shares its key with this stored flag, so the summary shows the saved user name
		// when linked and the not-set text otherwise.
		boolean isTwitter = pref.getBoolean(getString(R.string.twitter), false);
		if (isTwitter) {
			twitterPreference.setSummary(pref.getString(getString(R.string.twitter_user), ""));
		} else {
			twitterPreference.setSummary(getString(R.string.unsetting));
		}
		twitterPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				boolean result = false;
				// Returning false here keeps the box unchecked; onActivityResult checks it once
				// the sign-in activity reports back.
				if (Boolean.TRUE.equals(newValue)) {
					final Intent intent = new Intent(getApplicationContext(), TwitterOauthActivity.class);
					PreferenceActivityEx.this.startActivityForResult(intent, REQUEST_TWITTER_OAUTH);
					TrackerManager.trackingPageSettingsTwitter_login();
				} else {
					// Unlinking removes the token and blanks the stored name before allowing the
					// box to uncheck.
					TwitterManager.clearToken(getApplicationContext());
					PreferenceManager.getDefaultSharedPreferences(getApplicationContext())
						.edit().putString(getString(R.string.twitter_user), "").commit();
					preference.setSummary(getString(R.string.unsetting));
					result = true;
				}
				return result;
			}
		});

		this.facebookPreference = (CheckBoxPreference) findPreference(getString(R.string.facebook));
		boolean isFacebook = pref.getBoolean(getString(R.string.facebook), false);
		if (isFacebook) {
			facebookPreference.setSummary(pref.getString(getString(R.string.facebook_user), ""));
		} else {
			facebookPreference.setSummary(getString(R.string.unsetting));
		}
		facebookPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				boolean result = false;
				if (Boolean.TRUE.equals(newValue)) {
					// Marks the Facebook sign-in as pending so onActivityResult hands the SDK its
					// result.
					PreferenceActivityEx.this.isFacebookAuth = true;
					// Asks for the publish_stream permission; LoginDialogListener checks the box
					// if the session becomes valid.
					facebook.authorize(PreferenceActivityEx.this, new String[]{"publish_stream"},
						new LoginDialogListener());
					TrackerManager.trackingPageSettingsFacebook_login();
				} else {
					PreferenceActivityEx.this.isFacebookAuth = false;
					// If logout throws, false is returned, so the box stays checked and the stored
					// session is kept.
					try {
						facebook.logout(getApplicationContext());
					} catch (Exception e) {
						return result;
					}

					FacebookSession.clear(getApplicationContext());
					preference.setSummary(getString(R.string.unsetting));
					result = true;
				}
				return result;
			}
		});

		this.weiboPreference = (CheckBoxPreference) findPreference(getString(R.string.weibo));
		// Weibo is set up only when the weibo_use resource is exactly "1"; otherwise its check box
		// is removed from the screen's first category.
		if (getString(R.string.weibo_use).matches("1")) {
			// The shared instance is configured with consumer key, secret and redirect URL before
			// any authorize call.
			weibo = Weibo.getInstance();
			weibo.setupConsumerConfig(getString(R.string.weibo_consumer_key),
				getString(R.string.weibo_consumer_secret));
			weibo.setRedirectUrl(getString(R.string.weibo_callback_url));
			this.isWeiboAuth = false;
			boolean isWeibo = pref.getBoolean(getString(R.string.weibo), false);
			if (isWeibo) {
				weiboPreference.setSummary(pref.getString(getString(R.string.weibo_user), ""));
			} else {
				weiboPreference.setSummary(getString(R.string.unsetting));
			}
			weiboPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
				@Override
				public boolean onPreferenceChange(Preference preference, Object newValue) {
					boolean result = false;
					if (Boolean.TRUE.equals(newValue)) {
						// The change is refused here too; WeiboLoginDialogListener checks the box
						// after a valid session.
						PreferenceActivityEx.this.isWeiboAuth = true;
						weibo.authorize(PreferenceActivityEx.this, new WeiboLoginDialogListener());
						TrackerManager.trackingPageSettingsWeibo_login();
					} else {
						PreferenceActivityEx.this.isWeiboAuth = false;
						// Unlinking clears the saved session and the stored user name.
						WeiboSession.clear(getApplicationContext());
						pref.edit().putString(getString(R.string.weibo_user), "").commit();
						preference.setSummary(getString(R.string.unsetting));
						result = true;
					}
					return result;
				}
			});
		} else {
			// The removal relies on the Weibo box being a child of the screen's first category.
			PreferenceCategory pCategory = (PreferenceCategory) getPreferenceScreen().getPreference(0);
			pCategory.removePreference(weiboPreference);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Records a settings page view on every resume, including returns from the sign-in
		// screens.
		TrackerManager.trackingPageSettings();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Returns true for any item, so every selection counts as handled; only Up does anything,
		// finishing this screen.
		super.onOptionsItemSelected(item);
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			break;
		default:
			/*
			 * 上記以外（範疇外）の場合は何もせずtrueを返す
			 */
			break;
		}
		return true;
	}


	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// The stored twitter flag decides the outcome. If set, the box is checked and the saved
		// name shown; otherwise the token and name are cleared and the box unchecked, whatever
		// resultCode says.
		if (requestCode == REQUEST_TWITTER_OAUTH) {
			boolean isTwitter = pref.getBoolean(getString(R.string.twitter), false);
			if (isTwitter) {
				twitterPreference.setChecked(true);
				twitterPreference.setSummary(pref.getString(getString(R.string.twitter_user), ""));
			} else {
				TwitterManager.clearToken(getApplicationContext());
				PreferenceManager.getDefaultSharedPreferences(getApplicationContext())
					.edit().putString(getString(R.string.twitter_user), "").commit();
				twitterPreference.setChecked(false);
				twitterPreference.setSummary(getString(R.string.unsetting));
			}
		}
		// Results for other request codes, such as Twitter's, also arrive here, so the SDK is only
		// called during a Facebook sign-in.
		if (this.isFacebookAuth) {
			facebook.authorizeCallback(requestCode, resultCode, data);
		}
	}

	@Override
	public void onBackPressed() {
		// When isCacheDelete is set, Back reopens MainActivity with FLAG_ACTIVITY_CLEAR_TOP,
		// removing activities above it, instead of the default behaviour.
		if (this.isCacheDelete) {
			final Intent intent = new Intent(getApplicationContext(), MainActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			PreferenceActivityEx.this.startActivity(intent);
		} else {
			super.onBackPressed();
		}
	}

	/**
	 * Completes a Facebook sign-in. Only onComplete acts; on error or cancel the box stays as the
	 * change listener left it.
	 */
	private class LoginDialogListener implements Facebook.DialogListener {
		@Override
		public void onComplete(Bundle values) {
			// With a valid session, the session is saved, the box checked, and the account name
			// fetched from the "me" request and stored.
			if (facebook.isSessionValid()) {
				FacebookSession.save(facebook, getApplicationContext());
				facebookPreference.setChecked(true);
				try {
					// If the request or JSON parsing fails, the name write is skipped and the
					// summary shows whatever name was stored before, or an empty string.
					JSONObject json = new JSONObject(facebook.request("me"));
					final String facebookUser = json.getString("name");
					pref.edit().putString(getString(R.string.facebook_user), facebookUser).commit();
				} catch (Exception e) {
				}
				facebookPreference.setSummary(pref.getString(getString(R.string.facebook_user), ""));
			} else {
				// An invalid session after completion is treated as unlinked: session, name and
				// box are all reset.
				FacebookSession.clear(getApplicationContext());
				facebookPreference.setChecked(false);
				pref.edit().putString(getString(R.string.facebook_user), "").commit();
				facebookPreference.setSummary(getString(R.string.unsetting));
			}
		}

		/**
		 * Errors and cancellation leave the box unchecked, since the change listener returned
		 * false.
		 */
		@Override
		public void onFacebookError(FacebookError error) {}

		@Override
		public void onError(DialogError e) {}

		@Override
		public void onCancel() {}
	}

	/**
	 * Completes a Weibo sign-in, mirroring LoginDialogListener but looking the user name up in two
	 * requests.
	 */
	private class WeiboLoginDialogListener implements WeiboDialogListener {

		@Override
		public void onComplete(Bundle values) {
			if (weibo.isSessionValid()) {
				WeiboSession.save(weibo, getApplicationContext());
				weiboPreference.setChecked(true);
				// The same parameters serve both GET requests. The first carries source and
				// access_token to fetch the uid; the uid is then added for the user lookup, whose
				// "name" is stored.
				WeiboParameters param = new WeiboParameters();
				param.add(KEY_SOURCE, Weibo.getAppKey());
				param.add(KEY_TOKEN, values.getString("access_token"));
				try {
					JSONObject json = new JSONObject(weibo.request(getApplicationContext(),
						getString(R.string.weibo_get_uid_url), param, "GET",
						weibo.getAccessToken()));
					String uid = json.getString(KEY_UID);
					param.add(KEY_UID, uid);
					json = new JSONObject(weibo.request(getApplicationContext(),
						getString(R.string.weibo_users_show_url), param, "GET",
						weibo.getAccessToken()));
					String name = json.getString("name");
					pref.edit().putString(getString(R.string.weibo_user), name).commit();
				} catch (Exception e) {
					// Any failure in either request is only logged; the summary then shows the
					// previously stored name or an empty string.
					Log.e("WeiboLoginDialogListener", e.toString());
				}
				weiboPreference.setSummary(pref.getString(getString(R.string.weibo_user), ""));
			} else {
				WeiboSession.clear(getApplicationContext());
				weiboPreference.setChecked(false);
				pref.edit().putString(getString(R.string.weibo_user), "").commit();
				weiboPreference.setSummary(getString(R.string.unsetting));
			}
		}

		/**
		 * Error, exception and cancel callbacks do nothing, leaving the box unchecked.
		 */
		@Override
		public void onError(com.weibo.net.DialogError e) {}

		@Override
		public void onWeiboException(WeiboException e) {}

		@Override
		public void onCancel() {}

	}
}
