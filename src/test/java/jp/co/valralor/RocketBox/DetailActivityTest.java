/*
 * Robolectric tests of the spot detail screen, opened from a home-page detail link as the app
 * opens it. They cover which texts are shown or hidden, the map intent from the address button in
 * a locale with a decimal comma, the add and remove bookmark menu entries, and the share entry,
 * which fetches a short URL before opening the share screen. openDetail is shared with
 * BookmarkTest.
 */
package jp.co.valralor.RocketBox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DetailActivityTest {

	/** Opens the spot's detail from a home-page link, as the app does. */
	static Activity openDetail(int id) {
		Async.server();
		Activity home = Async.home();
		// Follows the detail link and waits for the intent that the home screen starts once the
		// spot has been fetched.
		Intent intent = Async.follow(home, "box:detail;" + id);
		return Robolectric.buildActivity(DetailActivity.class, intent).setup().get();
	}

	@Test
	public void showsTheTextsHidesTheEmptyOnesAndOpensTheAddressOnAMap() {
		Activity detail = openDetail(5);
		assertEquals("Ramen Street", ((TextView) detail.findViewById(R.id.subTitleText)).getText().toString());
		assertEquals("Eight ramen shops", ((TextView) detail.findViewById(R.id.catchyCopy)).getText().toString());
		// A zero-width no-break space may sit inside the text, so it is removed before matching.
		assertTrue(((TextView) detail.findViewById(R.id.businessHours)).getText().toString().replace("\uFEFF", "").contains("10:30-23:00"));
		// An empty entrance fee is hidden while the phone section shows.
		assertEquals(View.GONE, detail.findViewById(R.id.entranceFee).getVisibility());
		assertEquals(View.VISIBLE, detail.findViewById(R.id.sectionTel).getVisibility());

		detail.findViewById(R.id.btnAddress).performClick();
		Intent map = shadowOf(detail).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, map.getAction());
		// A geo URI with the spot's latitude and longitude, followed by a label in parentheses.
		assertTrue(map.getDataString(), map.getDataString().startsWith("geo:0,0?q=35.680596,139.768234("));
	}

	@Test
	public void theAddressGoesToTheMapWithPointsInACommaLocale() {
		Activity detail = openDetail(5);
		Locale locale = Locale.getDefault();
		// The German locale writes decimals with a comma; the URI must still use points. The old
		// default is restored in finally so later tests are unaffected.
		Locale.setDefault(Locale.GERMANY);
		try {
			detail.findViewById(R.id.btnAddress).performClick();
		} finally {
			Locale.setDefault(locale);
		}
		String map = shadowOf(detail).getNextStartedActivity().getDataString();
		assertTrue(map, map.startsWith("geo:0,0?q=35.680596,139.768234("));
	}

	@Test
	public void bookmarkMenuAddsAndRemovesTheBookmark() {
		Activity detail = openDetail(1);
		// Menu item 3 adds the bookmark and item 4 removes it.
		shadowOf(detail).clickMenuItem(3);
		assertEquals(1, SQLiteDatabaseManager.selectBookmark(detail).size());
		assertEquals("Sensoji Temple", SQLiteDatabaseManager.selectBookmark(detail).get(0).title);
		shadowOf(detail).clickMenuItem(4);
		assertTrue(SQLiteDatabaseManager.selectBookmarkId(detail).isEmpty());
	}

	@Test
	public void shareMenuShortensTheSpotUrlAndOpensTheShareScreen() {
		Activity detail = openDetail(1);
		// Menu item 1 shares; the short URL is fetched in the background, so the test waits for
		// the share screen to start.
		shadowOf(detail).clickMenuItem(1);
		Intent[] started = new Intent[1];
		Async.waitFor(() -> (started[0] = shadowOf(detail).getNextStartedActivity()) != null);
		Intent share = started[0];
		assertEquals(ShareActivity.class.getName(), share.getComponent().getClassName());
		assertEquals("Sensoji Temple", share.getStringExtra("title"));
		assertEquals(1, share.getIntExtra("id", 0));
		assertEquals("http://127.0.0.1:8765/site/content/show-details/id/1", share.getStringExtra("url"));
		// The short URL carries the shortening service's prefix.
		assertTrue(share.getStringExtra("shortUrl"), share.getStringExtra("shortUrl").startsWith("http://bit.ly/"));
		assertEquals("http://127.0.0.1:8765/images/thumb1.png", share.getStringExtra("thumbnailUrl"));
		assertFalse(Async.server().requests().isEmpty());
	}
}
