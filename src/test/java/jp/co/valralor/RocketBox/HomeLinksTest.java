/*
 * Robolectric tests of how the home screen's WebView routes each kind of link. box: links name an
 * action and a spot id, and the app fetches the spot before opening the detail, coupon, phone or
 * share step; other box: links become a list query; external-browser: opens a viewer intent; video
 * files go to VideoActivity and other http pages to WebActivity. Each test starts the server and a
 * fresh home screen, whose WebView is used to follow the links.
 */
package jp.co.valralor.RocketBox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.webkit.WebView;

import java.lang.reflect.Field;
import java.lang.ref.WeakReference;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class HomeLinksTest {
	private Activity activity;
	private WebView web;

	@Before
	public void startHome() {
		Async.server();
		activity = Async.home();
		web = activity.findViewById(R.id.webView);
	}

	@Test
	public void detailLinkFetchesTheSpotAndOpensItsDetail() {
		Intent intent = Async.follow(activity, "box:detail;1");
		assertEquals(DetailActivity.class.getName(), intent.getComponent().getClassName());
		BoxItem item = (BoxItem) intent.getSerializableExtra("data");
		assertEquals(1, item.id);
		assertEquals("Sensoji Temple", item.title);
	}

	@Test
	public void telLinkOfASpotWithoutPhoneShowsItsToast() {
		// Spot 11 has no phone number; the toast comes after the fetch, so the test waits for it.
		shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "box:tel;11");
		String message = activity.getString(R.string.webview_action_tel_empty_message);
		Async.waitFor(() -> message.equals(ShadowToast.getTextOfLatestToast()));
	}

	@Test
	public void couponLinkOpensTheCouponPageOfTheSpot() {
		Intent intent = Async.follow(activity, "box:coupon;1");
		assertEquals(CouponActivity.class.getName(), intent.getComponent().getClassName());
		assertEquals("http://127.0.0.1:8765/coupon/1.html", intent.getStringExtra("url"));
	}

	@Test
	public void otherLinksOpenListsBrowserVideoAndPages() {
		// A box: link that isn't one of the named actions opens the list screen, with the text
		// after the prefix as its query.
		Intent list = Async.follow(activity, "box:sub_category:1;name:Temples");
		assertEquals(SelectionActivity.class.getName(), list.getComponent().getClassName());
		assertEquals("sub_category:1;name:Temples", list.getStringExtra("query"));

		// The rest of the link after external-browser: becomes the data of an ACTION_VIEW intent.
		Intent browser = Async.follow(activity, "external-browser:http://127.0.0.1:8765/about.html");
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		assertEquals("http://127.0.0.1:8765/about.html", browser.getDataString());

		// An .mp4 URL opens the video screen rather than a page.
		Intent video = Async.follow(activity, "http://127.0.0.1:8765/video/tower.mp4");
		assertEquals(VideoActivity.class.getName(), video.getComponent().getClassName());
		assertEquals("http://127.0.0.1:8765/video/tower.mp4", video.getStringExtra("url"));

		Intent page = Async.follow(activity, "http://127.0.0.1:8765/about.html");
		assertEquals(WebActivity.class.getName(), page.getComponent().getClassName());
		assertEquals("http://127.0.0.1:8765/about.html", page.getStringExtra("url"));

		// A bare host with no path still opens a page.
		Intent root = Async.follow(activity, "http://127.0.0.1:8765");
		assertEquals(WebActivity.class.getName(), root.getComponent().getClassName());
	}

	@Test
	public void aShareLinkOfAMissingSpotClosesItsLoadingDialog() {
		// Spot 999 doesn't exist: the loading dialog shows at once, and the failure shows the
		// no-network toast and closes the dialog.
		shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "box:share;999");
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		String message = activity.getString(R.string.no_network);
		Async.waitFor(() -> message.equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(ShadowDialog.getLatestDialog().isShowing());

		Activity page = Robolectric.buildActivity(WebActivity.class,
				new Intent().putExtra("url", "http://127.0.0.1:8765/about.html")).setup().get();
		WebView pageWeb = page.findViewById(R.id.webView);
		// Cleared so the wait below sees the toast from this screen, not the earlier one.
		ShadowToast.reset();
		shadowOf(pageWeb).getWebViewClient().shouldOverrideUrlLoading(pageWeb, "box:share;999");
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		Async.waitFor(() -> message.equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
	}

	@Test
	public void aDetailThatArrivesAfterItsScreenWasCollectedIsDropped() throws Exception {
		DetailRequestTask task = new DetailRequestTask((WebActivity) Robolectric.buildActivity(WebActivity.class,
				new Intent().putExtra("url", "http://127.0.0.1:8765/about.html")).setup().get());
		Field screen = DetailRequestTask.class.getDeclaredField("activity");
		screen.setAccessible(true);
		((WeakReference<?>) screen.get(task)).clear();
		task.execute(activity.getString(R.string.rocketbox_content_detail_url) + "?content_id=2");
		// Passes when the task reaches FINISHED without throwing on the main looper.
		Async.waitFor(() -> task.getStatus() == AsyncTask.Status.FINISHED);
	}

	@Test
	public void webActivityRoutesADetailLinkTheSameWay() {
		Activity page = Robolectric.buildActivity(WebActivity.class,
				new Intent().putExtra("url", "http://127.0.0.1:8765/about.html")).setup().get();
		// The page screen routes a detail link exactly as the home screen does.
		Intent intent = Async.follow(page, "box:detail;2");
		assertNotNull(intent);
		assertEquals(DetailActivity.class.getName(), intent.getComponent().getClassName());
		assertEquals("Meiji Shrine", ((BoxItem) intent.getSerializableExtra("data")).title);
	}
}
