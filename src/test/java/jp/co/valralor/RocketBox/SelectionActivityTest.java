/*
 * Drives the selection screen through each way it can be opened: a search intent, a sub-category
 * query, the around-me "map" query, and a course link followed from the home screen. Each test
 * first fixes the device location through Async.location. It then opens the activity with its
 * intent and waits through Async.waitFor for the asynchronous loading to finish. Only then does it
 * check list rows, map markers, toasts, or the requests() log of the object Async.server()
 * returns. That object is set up before every test.
 */
package jp.co.valralor.RocketBox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.SearchManager;
import android.content.Intent;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SelectionActivityTest {

	@Before
	public void server() {
		Async.server();
	}

	/**
	 * setup() carries the activity through create, start, resume and visible, so its views exist
	 * and its loading has begun before the caller reads them.
	 */
	private static SelectionActivity open(Intent intent) {
		return Robolectric.buildActivity(SelectionActivity.class, intent).setup().get();
	}

	@Test
	public void searchListsTheMatchingSpotsOrSaysNothingWasFound() {
		// Both coordinates are null, so the keyword search runs with no device location at all.
		Async.location(null, null);
		SelectionActivity found = open(new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "temple"));
		ListView list = found.findViewById(R.id.listView);
		// The list fills asynchronously, so this waits for at least one row; an assertion made
		// straight after setup would see an empty adapter.
		Async.waitFor(() -> list.getAdapter().getCount() > 0);
		assertEquals(Arrays.asList("Sensoji Temple", "Zojoji Temple"), Async.titles(list));

		// A fresh activity runs the second search, and its only visible result is a toast. So the
		// check polls the latest toast instead of a list, and uses the first activity only to read
		// the string.
		open(new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "volcano"));
		String nothing = found.getString(R.string.no_search_results);
		Async.waitFor(() -> nothing.equals(ShadowToast.getTextOfLatestToast()));
	}

	@Test
	public void subCategoryListsItsSpotsNearestFirstUnderItsName() {
		// These are the same coordinates the around-me test expects in its request; here they give
		// the origin that the rows are ordered by distance from.
		Async.location(35.681236, 139.767125);
		// A plain intent without ACTION_SEARCH. The query packs "key:value" pairs split by
		// semicolons, so this asks for sub-category 2 with the subtitle Food.
		SelectionActivity activity = open(new Intent().putExtra(SearchManager.QUERY, "sub_category:2;name:Food"));
		ListView list = activity.findViewById(R.id.listView);
		Async.waitFor(() -> list.getAdapter().getCount() > 0);
		assertEquals(Arrays.asList("Ramen Street", "Tsukiji Outer Market", "Ameyoko Market"), Async.titles(list));
		assertEquals("Food", ((TextView) activity.findViewById(R.id.subTitleText)).getText().toString());
	}

	@Test
	public void aroundMeAsksAroundTheLocationAndPutsTheSpotsOnTheMap() {
		Async.location(35.681236, 139.767125);
		// The query "map" selects the around-me mode instead of a keyword search.
		SelectionActivity activity = open(new Intent().putExtra(SearchManager.QUERY, "map"));
		GoogleMap map = Async.map(activity);
		Async.waitFor(() -> map.getMarkers().size() > 0);
		assertEquals(11, map.getMarkers().size());
		// Only the path prefix and one fragment are matched: the device coordinates, a radius of
		// 9000 and a limit of 20. Other parameters may come before that fragment.
		assertTrue(Async.server().requests().stream().anyMatch(r -> r.startsWith("GET /api/contents/list?")
				&& r.contains("&lat=35.681236&lon=139.767125&r=9000&num=20")));

		Marker ramen = map.getMarkers().stream().filter(m -> m.getTitle().equals("Ramen Street")).findFirst().get();
		// Clicking a marker's info window must start DetailActivity with that spot as the
		// serializable "data" extra; Ramen Street's id is 5.
		map.clickInfoWindow(ramen);
		Intent detail = shadowOf(activity).getNextStartedActivity();
		assertEquals(DetailActivity.class.getName(), detail.getComponent().getClassName());
		assertEquals(5, ((BoxItem) detail.getSerializableExtra("data")).id);
	}

	@Test
	public void aroundMeWithoutALocationSaysSo() {
		Async.location(null, null);
		SelectionActivity activity = open(new Intent().putExtra(SearchManager.QUERY, "map"));
		// With no location, the toast appears during setup itself, so no wait is needed, and no
		// marker is ever placed.
		assertEquals(activity.getString(R.string.no_location), ShadowToast.getTextOfLatestToast());
		assertEquals(0, Async.map(activity).getMarkers().size());
	}

	@Test
	public void courseShowsItsPageThenLoadsItsSpotsOneByOneOntoTheMap() {
		Async.location(null, null);
		Activity home = Async.home();
		// The home link has the form "box:course;page;ids", and its third field becomes the
		// course_id extra unchanged.
		Intent intent = Async.follow(home, "box:course;course.html;1,2,3");
		assertEquals("1,2,3", intent.getStringExtra("course_id"));

		SelectionActivity course = open(intent);
		WebView web = course.findViewById(R.id.webView);
		assertTrue(shadowOf(web).getLastLoadedUrl().endsWith("/template-en/course.html"));

		// This count marks where the map step's requests begin, so detail calls made earlier for
		// the home screen are left out of the check below.
		int before = Async.server().requests().size();
		// Menu item 5 switches the course screen to its map.
		shadowOf(course).clickMenuItem(5);
		GoogleMap map = Async.map(course);
		Async.waitFor(() -> map.getMarkers().size() == 3);
		List<String> titles = new ArrayList<String>();
		for (Marker marker : map.getMarkers()) titles.add(marker.getTitle());
		// Titles must come in id order 1, 2, 3, matching the order of the detail requests checked
		// next.
		assertEquals(Arrays.asList("Sensoji Temple", "Meiji Shrine", "Zojoji Temple"), titles);
		List<String> requests = new ArrayList<String>();
		for (String request : Async.server().requests().subList(before, Async.server().requests().size())) {
			if (request.startsWith("GET /api/contents/detail?")) requests.add(request);
		}
		assertEquals(3, requests.size());
		// The i-th detail request must end with content_id=i+1; for example, the first asks for
		// content_id=1, so the spots are fetched in course order.
		for (int i = 0; i < 3; i++) assertTrue(requests.get(i).endsWith("content_id=" + (i + 1)));
	}
}
