/*
 * Covers the settings screen: linking and unlinking Twitter, Facebook and Weibo through their
 * check-box preferences, and the about entry that opens a web page. Twitter linking runs the real
 * sign-in activity and talks to the server over HTTP. Facebook and Weibo linking completes through
 * those SDK classes, whose static userName the summaries must show. ShareTest reuses
 * signInToTwitter to link Twitter from the share screen.
 */
package jp.co.valralor.RocketBox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.webkit.WebView;

import com.facebook.android.Facebook;
import com.weibo.net.Weibo;

import java.net.HttpURLConnection;
import java.net.URL;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

	@Before
	public void server() {
		Async.server();
	}

	/** Runs the Twitter sign-in screen: request token, the authorize page, its callback, access token. */
	static TwitterOauthActivity signInToTwitter(Intent intent) throws Exception {
		// setup() starts the sign-in, which loads the authorize page into the web view once the
		// request token is back; the wait polls until that URL is set.
		TwitterOauthActivity oauth = Robolectric.buildActivity(TwitterOauthActivity.class, intent).setup().get();
		WebView web = oauth.findViewById(R.id.webView);
		Async.waitFor(() -> shadowOf(web).getLastLoadedUrl() != null);
		// Redirects are turned off, so the Location header holds the callback URL the authorize
		// page would send the browser to.
		HttpURLConnection page = (HttpURLConnection) new URL(shadowOf(web).getLastLoadedUrl()).openConnection();
		page.setInstanceFollowRedirects(false);
		String callback = page.getHeaderField("Location");
		// The message argument shows the actual header whenever it does not begin with the
		// configured callback URL.
		assertTrue(callback, callback.startsWith(oauth.getString(R.string.twitter_callback_url)));
		// Passing the callback to the web view client as a page start lets the activity exchange
		// it for an access token; the activity must be finishing afterwards.
		shadowOf(web).getWebViewClient().onPageStarted(web, callback, null);
		assertTrue(oauth.isFinishing());
		return oauth;
	}

	/**
	 * Calls the preference's own change listener as a click would, and ticks the box only when the
	 * listener returns true, just as Android applies an accepted change.
	 */
	private static void change(Preference preference, boolean checked) {
		if (preference.getOnPreferenceChangeListener().onPreferenceChange(preference, checked)) {
			((CheckBoxPreference) preference).setChecked(checked);
		}
	}

	@SuppressWarnings("deprecation")
	@Test
	public void linksAndUnlinksTwitterFacebookAndWeibo() throws Exception {
		PreferenceActivityEx settings = Robolectric.buildActivity(PreferenceActivityEx.class).setup().get();
		Preference twitter = settings.findPreference(settings.getString(R.string.twitter));
		assertEquals(settings.getString(R.string.unsetting), twitter.getSummary());

		// Ticking Twitter must start the sign-in activity for a result instead of linking at once.
		change(twitter, true);
		ShadowActivity.IntentForResult signIn = shadowOf(settings).getNextStartedActivityForResult();
		assertEquals(TwitterOauthActivity.class.getName(), signIn.intent.getComponent().getClassName());
		signInToTwitter(signIn.intent);
		// The result comes back as RESULT_CANCELED with no data. The asserts below still require a
		// ticked box, a summary starting with the account name, and a stored token.
		shadowOf(settings).receiveResult(signIn.intent, Activity.RESULT_CANCELED, null);
		assertTrue(((CheckBoxPreference) twitter).isChecked());
		assertTrue(twitter.getSummary().toString(), twitter.getSummary().toString().startsWith("walker"));
		assertTrue(TwitterManager.loadToken(settings)[0] != null);

		// Unticking clears the stored token, so slot 0 of loadToken's array reads null.
		change(twitter, false);
		assertNull(TwitterManager.loadToken(settings)[0]);
		assertEquals(settings.getString(R.string.unsetting), twitter.getSummary());

		Preference facebook = settings.findPreference(settings.getString(R.string.facebook));
		change(facebook, true);
		// Facebook.authorize calls onComplete at once, so the summary shows Facebook.userName
		// right after the change.
		assertEquals(Facebook.userName, facebook.getSummary());
		change(facebook, false);
		assertEquals(settings.getString(R.string.unsetting), facebook.getSummary());
		// Restoring into a fresh client must fail once unlinked, which shows no session was left
		// saved.
		assertFalse(FacebookSession.restore(new Facebook(settings.getString(R.string.facebook_app_id)), settings));

		Preference weibo = settings.findPreference(settings.getString(R.string.weibo));
		change(weibo, true);
		assertEquals(Weibo.userName, weibo.getSummary());
		// While Weibo is linked, its key in the default shared preferences reads true.
		assertTrue(PreferenceManager.getDefaultSharedPreferences(settings).getBoolean(settings.getString(R.string.weibo), false));
		change(weibo, false);
		assertEquals(settings.getString(R.string.unsetting), weibo.getSummary());
		assertFalse(WeiboSession.restore(Weibo.getInstance(), settings));
		// The stored Weibo user name is gone after unlinking. Because the default is "", this
		// check cannot tell a removed key from an emptied one.
		assertEquals("", PreferenceManager.getDefaultSharedPreferences(settings).getString(settings.getString(R.string.weibo_user), ""));
	}

	@SuppressWarnings("deprecation")
	@Test
	public void aboutShowsTheAboutPage() {
		PreferenceActivityEx settings = Robolectric.buildActivity(PreferenceActivityEx.class).setup().get();
		// The about preference carries an explicit intent for AboutActivity, which is read here
		// without clicking.
		Intent intent = settings.findPreference(settings.getString(R.string.about)).getIntent();
		assertEquals(AboutActivity.class.getName(), intent.getComponent().getClassName());
		AboutActivity about = Robolectric.buildActivity(AboutActivity.class, intent).setup().get();
		WebView web = about.findViewById(R.id.webView);
		// The page may load after setup, so this polls until the web view's last URL equals the
		// about_url string.
		Async.waitFor(() -> about.getString(R.string.about_url).equals(shadowOf(web).getLastLoadedUrl()));
	}
}
