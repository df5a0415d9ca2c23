/*
 * Robolectric tests of the bookmark list, its delete screen and the database rules behind them.
 * Bookmarks are created the way a user creates them, through the detail screen's menu, and a GPS
 * fix is simulated so distances and sort order can be checked. The delete test carries the list
 * screen's intent into BookmarkDeleteActivity and feeds the result back by hand.
 */
package jp.co.valralor.RocketBox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import com.google.android.gms.maps.GoogleMap;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class BookmarkTest {

	/** Bookmarks the spots from their detail screens. */
	private static void bookmark(int... ids) {
		// Menu item 3 is the detail screen's add-bookmark entry, as DetailActivityTest checks.
		for (int id : ids) shadowOf(DetailActivityTest.openDetail(id)).clickMenuItem(3);
	}

	private static ListView list(Activity activity) {
		return activity.findViewById(R.id.listView);
	}

	@Test
	public void listsTheBookmarksNearestFirstAndShowsThemOnTheMap() {
		// Bookmarked in the order 7, 5, 1, yet listed by distance from the simulated fix, so the
		// assertion checks sorting rather than insertion order.
		bookmark(7, 5, 1);
		Async.location(35.681236, 139.767125);
		BookmarkActivity activity = Robolectric.buildActivity(BookmarkActivity.class).setup().get();
		assertEquals(Arrays.asList("Ramen Street", "Tokyo Tower", "Sensoji Temple"), Async.titles(list(activity)));

		// Menu item 2 shows the map; clicking the second marker's info window opens that spot's
		// detail.
		shadowOf(activity).clickMenuItem(2);
		GoogleMap map = Async.map(activity);
		assertEquals(3, map.getMarkers().size());
		map.clickInfoWindow(map.getMarkers().get(1));
		Intent detail = shadowOf(activity).getNextStartedActivity();
		assertEquals(DetailActivity.class.getName(), detail.getComponent().getClassName());
		assertEquals("Tokyo Tower", ((BoxItem) detail.getSerializableExtra("data")).title);
	}

	@Test
	public void withoutLocationNoDistanceAndWithoutBookmarksTheEmptyMessage() {
		// With both providers off there is no location, so distances stay -1.
		Async.location(null, null);
		BookmarkActivity empty = Robolectric.buildActivity(BookmarkActivity.class).setup().get();
		assertEquals(empty.getString(R.string.bookmark_empty_message), ShadowToast.getTextOfLatestToast());
		assertEquals(0, list(empty).getAdapter().getCount());
		android.view.Menu menu = shadowOf(empty).getOptionsMenu();
		// With no bookmarks, menu items 0 and 2 are both hidden.
		assertFalse(menu.findItem(0).isVisible() || menu.findItem(2).isVisible());

		bookmark(4);
		BookmarkActivity one = Robolectric.buildActivity(BookmarkActivity.class).setup().get();
		View row = list(one).getAdapter().getView(0, null, list(one));
		// No location, so the row hides its distance text.
		assertEquals(View.GONE, row.findViewById(R.id.listItemDistance).getVisibility());
	}

	@Test
	public void deletesExactlyTheMarkedBookmarks() {
		bookmark(1, 2, 3);
		Async.location(35.681236, 139.767125);
		BookmarkActivity activity = Robolectric.buildActivity(BookmarkActivity.class).setup().get();
		// Menu item 0 opens the delete screen for a result; its intent is reused for both delete
		// screens below.
		shadowOf(activity).clickMenuItem(0);
		Intent intent = shadowOf(activity).getNextStartedActivityForResult().intent;
		assertEquals(BookmarkDeleteActivity.class.getName(), intent.getComponent().getClassName());

		BookmarkDeleteActivity cancel = Robolectric.buildActivity(BookmarkDeleteActivity.class, intent).setup().get();
		// performItemClick accepts a null view because the click handler reads the item from the
		// list, not the row.
		list(cancel).performItemClick(null, 0, 0);
		cancel.findViewById(R.id.btnCancel).performClick();
		// Cancel after marking a row deletes nothing: all three remain.
		assertEquals(3, SQLiteDatabaseManager.selectBookmarkId(activity).size());

		BookmarkDeleteActivity delete = Robolectric.buildActivity(BookmarkDeleteActivity.class, intent).setup().get();
		list(delete).performItemClick(null, 0, 0);
		// The list is sorted nearest first, so rows 0 and 2 are the nearest and farthest, leaving
		// only the middle one.
		list(delete).performItemClick(null, 2, 2);
		delete.findViewById(R.id.btnDelete).performClick();
		assertEquals(Activity.RESULT_OK, shadowOf(delete).getResultCode());
		// The result is handed back by hand; the list screen then shows its deleted toast and
		// reloads.
		shadowOf(activity).receiveResult(intent, Activity.RESULT_OK, null);
		assertEquals(activity.getString(R.string.bookmark_delete_message), ShadowToast.getTextOfLatestToast());
		assertEquals(Arrays.asList("Sensoji Temple"), Async.titles(list(activity)));
	}

	@Test
	public void databaseRules() {
		android.content.Context context = RuntimeEnvironment.getApplication();
		BoxItem item = new BoxItem();
		item.id = 42;
		assertEquals(42, SQLiteDatabaseManager.insertBookmark(context, item));
		// A second insert of the same id returns -1.
		assertEquals(-1, SQLiteDatabaseManager.insertBookmark(context, item));

		ContentValues broken = new ContentValues();
		broken.put("id", 43);
		broken.put("data", new byte[] { 1, 2, 3 });
		// A row written directly, whose data can't be read back as an item, makes selectBookmark
		// answer null for the whole table.
		new SQLiteOpenHelperEx(context).getWritableDatabase().insert("bookmark", null, broken);
		assertNull(SQLiteDatabaseManager.selectBookmark(context));

		KokocameraItem picture = new KokocameraItem();
		picture.id = 7;
		SQLiteDatabaseManager.updateKokocamera(context, picture);
		picture.isTwitter = true;
		// Two updates with the same id leave one row, and the second returns 1 and stores the
		// changed flag.
		assertEquals(1, SQLiteDatabaseManager.updateKokocamera(context, picture));
		assertEquals(1, SQLiteDatabaseManager.selectKokocamera(context).size());
		assertEquals(true, SQLiteDatabaseManager.selectKokocamera(context).get(0).isTwitter);
	}
}
