/*
 * Tests links to preload packs followed from the home page. The pack zip is downloaded once,
 * unpacked under preload/<pack>-en and opened in WebActivity as a file URL, and later visits reuse
 * it online and offline. A failing unzip, or a missing pack while offline, ends in the no-network
 * toast. zipDownloads counts the GET requests for a pack's zip recorded by the server, so the
 * tests can tell whether a visit downloaded it again.
 */
package jp.co.valralor.RocketBox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.webkit.WebView;

import java.io.File;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PreloadTest {
	private static final String PACK = "http://127.0.0.1:8765/preload/asakusa/index.html";
	private Activity home;

	@Before
	public void startHome() {
		Async.server();
		home = Async.home();
		// Registers enough free space in the files directory for the pack to be saved.
		ShadowStatFs.registerStats(home.getFilesDir(), 100000, 100000, 100000);
	}

	private long zipDownloads(String pack) {
		return Async.server().requests().stream().filter(r -> r.equals("GET /preload/" + pack + ".zip")).count();
	}

	@Test
	public void preloadLinkDownloadsThePackOnceAndOpensItsPageOnlineAndOffline() {
		long before = zipDownloads("asakusa");
		Intent page = Async.follow(home, PACK);
		assertEquals(WebActivity.class.getName(), page.getComponent().getClassName());
		String url = page.getStringExtra("url");
		assertTrue(url, url.endsWith("/preload/asakusa-en/index.html"));
		assertTrue(new File(url.substring("file://".length())).exists());
		long downloaded = zipDownloads("asakusa");
		assertTrue(downloaded > before);

		// A second visit online opens the same file URL without another zip GET.
		assertEquals(url, Async.follow(home, PACK).getStringExtra("url"));
		assertEquals(downloaded, zipDownloads("asakusa"));

		ConnectivityManager cm = (ConnectivityManager) home.getSystemService(Context.CONNECTIVITY_SERVICE);
		// With no active network, the unpacked pack is still opened from disk.
		shadowOf(cm).setActiveNetworkInfo(null);
		assertEquals(url, Async.follow(home, PACK).getStringExtra("url"));
	}

	@Test
	public void aPackThatFailsToUnzipIsNotKeptNorDated() {
		WebView web = home.findViewById(R.id.webView);
		// Clears earlier intents, so a null next intent proves the broken pack opened nothing.
		shadowOf(home).clearNextStartedActivities();
		// The link is passed straight to the WebView client, as a tap on the page would be.
		shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "http://127.0.0.1:8765/preload/broken/index.html");
		String message = home.getString(R.string.no_network);
		Async.waitFor(() -> message.equals(ShadowToast.getTextOfLatestToast()));
		assertNull(shadowOf(home).getNextStartedActivity());
		// Last-Modified is kept per pack in preferences named _preload_<pack>-en; none is stored
		// when unpacking fails.
		assertNull(home.getSharedPreferences("_preload_broken-en", Context.MODE_PRIVATE).getString("Last-Modified", null));
	}

	@Test
	public void offlineWithoutThePackSaysThereIsNoNetwork() {
		ConnectivityManager cm = (ConnectivityManager) home.getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setActiveNetworkInfo(null);
		WebView web = home.findViewById(R.id.webView);
		shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "http://127.0.0.1:8765/preload/tower/index.html");
		String message = home.getString(R.string.no_network);
		Async.waitFor(() -> message.equals(ShadowToast.getTextOfLatestToast()));
		// Offline with nothing on disk, no pack directory is created.
		assertFalse(new File(home.getFilesDir(), "preload/tower-en").exists());
	}
}
