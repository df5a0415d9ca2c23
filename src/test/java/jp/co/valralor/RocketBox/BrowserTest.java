/*
 * Robolectric tests of the screens that show web content. VideoActivity picks a stream per network
 * type or plays a file, copying one from the private folder first; WebActivity shows its error
 * page for a missing page and fetches again on refresh; a root file link maps to the templates
 * folder; the coupon screen loads its page. Each test first starts the local content server that
 * every URL here points to.
 */
package jp.co.valralor.RocketBox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.webkit.WebView;
import android.widget.VideoView;

import java.io.File;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

@RunWith(RobolectricTestRunner.class)
public class BrowserTest {

	@Before
	public void server() {
		// Starts the server, or returns it if an earlier test already started it.
		Async.server();
	}

	/**
	 * Makes the given connection type the active, connected network that VideoActivity reads.
	 */
	private static void network(int type) {
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0,
				true, NetworkInfo.State.CONNECTED));
	}

	private static String video(Intent intent) {
		Activity activity = Robolectric.buildActivity(VideoActivity.class, intent).setup().get();
		VideoView view = activity.findViewById(R.id.videoView);
		// Streams are set as a URI and local files as a path, so whichever was set is returned.
		return shadowOf(view).getVideoURIString() != null ? shadowOf(view).getVideoURIString() : shadowOf(view).getVideoPath();
	}

	@Test
	public void videoStreamsByNetworkTypeAndPlaysALocalFileFromItsPath() {
		String url = "http://127.0.0.1:8765/video/tower.mp4";
		network(ConnectivityManager.TYPE_WIFI);
		// The same URL gets "/wifi" appended on Wi-Fi and "/3g" on mobile data.
		assertEquals(url + "/wifi", video(new Intent().putExtra("url", url).putExtra("id", 7)));
		network(ConnectivityManager.TYPE_MOBILE);
		assertEquals(url + "/3g", video(new Intent().putExtra("url", url).putExtra("id", 7)));
		// A plain file path with id -1 is played as it is.
		assertEquals("/sdcard/walk.mp3", video(new Intent().putExtra("file", "/sdcard/walk.mp3").putExtra("id", -1)));
	}

	@Test
	public void aFileOfThePrivateFolderPlaysFromAPrivateCopy() throws Exception {
		File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), "walk.mp4");
		Files.write(file.toPath(), new byte[] { 1, 2, 3 });
		assertEquals(new File(file.getParentFile(), "tmp_walk.mp4").getPath(),
				video(new Intent().putExtra("file", "file://" + file.getPath()).putExtra("id", -1)));
	}

	@Test
	public void browserShowsTheErrorPageForAMissingPageAndRefreshAsksAgain() {
		String missing = "http://127.0.0.1:8765/missing.html";
		Activity page = Robolectric.buildActivity(WebActivity.class, new Intent().putExtra("url", missing)).setup().get();
		WebView web = page.findViewById(R.id.webView);
		String error = page.getString(R.string.error_url);
		// A page the server doesn't have is replaced by the error page.
		Async.waitFor(() -> error.equals(shadowOf(web).getLastLoadedUrl()));

		// Counts the GETs of the missing page so far, so the refresh can be shown to ask the
		// server once more.
		long asked = Async.server().requests().stream().filter(r -> r.equals("GET /missing.html")).count();
		// Menu item 3 refreshes: one new request, and the error page again.
		shadowOf(page).clickMenuItem(3);
		Async.waitFor(() -> Async.server().requests().stream().filter(r -> r.equals("GET /missing.html")).count() == asked + 1);
		assertEquals(error, shadowOf(web).getLastLoadedUrl());

		Activity about = Robolectric.buildActivity(WebActivity.class,
				new Intent().putExtra("url", "http://127.0.0.1:8765/about.html")).setup().get();
		WebView aboutWeb = about.findViewById(R.id.webView);
		// A page that exists loads under its own URL, not the error page.
		Async.waitFor(() -> "http://127.0.0.1:8765/about.html".equals(shadowOf(aboutWeb).getLastLoadedUrl()));
	}

	@Test
	public void aRootFileLinkOpensTheTemplatesCopyOfThePage() {
		// The home screen is started before the page screen is opened.
		Async.home();
		Activity page = Robolectric.buildActivity(WebActivity.class,
				new Intent().putExtra("url", "http://127.0.0.1:8765/about.html")).setup().get();
		WebView web = page.findViewById(R.id.webView);
		shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "file:///course.html");
		String url = shadowOf(web).getLastLoadedUrl();
		assertTrue(url, url.endsWith("/template-en/course.html"));
	}

	@Test
	public void couponShowsTheCouponPageOfTheSpot() {
		Activity coupon = Robolectric.buildActivity(CouponActivity.class,
				new Intent().putExtra("url", "http://127.0.0.1:8765/coupon/1.html").putExtra("id", 1)).setup().get();
		WebView web = coupon.findViewById(R.id.webView);
		Async.waitFor(() -> "http://127.0.0.1:8765/coupon/1.html".equals(shadowOf(web).getLastLoadedUrl()));
	}
}
