/*
 * Checks the page names each screen reports to analytics, TrackerManager's URL parsers, and how
 * spot data from the server becomes BoxItem fields. Every test starts the server, clears the
 * location and opens the home screen. detailOf follows a "box:detail;id" link from that home
 * screen and returns the BoxItem in the resulting intent's "data" extra.
 */
package jp.co.valralor.RocketBox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.SearchManager;
import android.content.Intent;
import android.widget.ListView;

import com.google.analytics.tracking.android.GoogleAnalytics;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class TrackingAndParserTest {
	private Activity home;

	@Before
	public void startHome() {
		Async.server();
		Async.location(null, null);
		home = Async.home();
	}

	private BoxItem detailOf(int id) {
		return (BoxItem) Async.follow(home, "box:detail;" + id).getSerializableExtra("data");
	}

	@Test
	public void screensReportTheirPagesToTheAnalyticsStandIn() {
		// GoogleAnalytics returns one Tracker per id, so this is the same list the screens add to;
		// the home screen's "splash" view is already in it.
		List<String> views = GoogleAnalytics.getInstance(home).getTracker(home.getString(R.string.google_analytics_id)).getViews();
		assertTrue(views.contains("splash"));
		// Only setup() runs here, with no wait, so each screen must report its page while
		// starting.
		Robolectric.buildActivity(DetailActivity.class, new Intent().putExtra("data", detailOf(7))).setup();
		Robolectric.buildActivity(SelectionActivity.class,
				new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "tower")).setup();
		Robolectric.buildActivity(SelectionActivity.class,
				new Intent().putExtra(SearchManager.QUERY, "sub_category:3;name:Sights")).setup();
		views = GoogleAnalytics.getInstance(home).getTracker(home.getString(R.string.google_analytics_id)).getViews();
		// The list is fetched again because getViews returns a copy. The expected names are
		// detail/<id>, search/list/<query> and category/list/<sub-category id>.
		assertTrue(views.toString(), views.contains("detail/7"));
		assertTrue(views.toString(), views.contains("search/list/tower"));
		assertTrue(views.toString(), views.contains("category/list/3"));

		// getDetailID reads content_id and getCategoryID reads category_id, ignoring parameters
		// after it; without the parameter both return -1.
		assertEquals(42, TrackerManager.getDetailID("detail.html?content_id=42"));
		assertEquals(-1, TrackerManager.getDetailID("detail.html"));
		assertEquals(7, TrackerManager.getCategoryID("list.html?category_id=7"));
		assertEquals(7, TrackerManager.getCategoryID("list.html?category_id=7&sub_category=3"));
		assertEquals(-1, TrackerManager.getCategoryID("list.html"));
	}

	@Test
	public void aSpotWithoutLatitudeIsLeftOutOfListsButNotOutOfDetail() {
		// Spot 12 still loads through its detail link, yet a search matching it must produce no
		// rows and the no-results toast.
		assertEquals("Wandering food cart", detailOf(12).title);
		SelectionActivity list = Robolectric.buildActivity(SelectionActivity.class,
				new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "cart")).setup().get();
		String nothing = home.getString(R.string.no_search_results);
		Async.waitFor(() -> nothing.equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(0, ((ListView) list.findViewById(R.id.listView)).getAdapter().getCount());
	}

	@Test
	public void extrasMarkFramesVideosAndSpotTitles() {
		BoxItem framed = detailOf(1);
		assertTrue(framed.isTake);
		// Spot 1 carries a frame URL and spot title but no video, while spot 3 carries a video URL
		// but no frame; both are flagged isTake.
		assertEquals("http://127.0.0.1:8765/images/frame1.png", framed.cameraUrl);
		assertEquals("Kaminarimon", framed.spotTitle);
		assertNull(framed.videoUrl);
		BoxItem video = detailOf(3);
		assertTrue(video.isTake);
		assertEquals("http://127.0.0.1:8765/video/zojoji-coco.mp4", video.videoUrl);
		assertNull(video.cameraUrl);
	}

	@Test
	public void aFailedListRequestSaysThereIsNoNetworkAndClosesTheList() {
		SelectionActivity list = Robolectric.buildActivity(SelectionActivity.class,
				new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, " ")).setup().get();
		String message = home.getString(R.string.no_network);
		Async.waitFor(() -> message.equals(ShadowToast.getTextOfLatestToast()));
		assertTrue(list.isFinishing());
	}
}
