/*
 * Loads the saved bookmarks, measures each one's distance from the caller's latitude and longitude
 * extras when both are given, and lists them with a checkbox on each row. Row clicks toggle ids in
 * the marked list, which the adapter reads each time it redraws a row. The delete button passes
 * that list to the database, logs one tracking event per id and sets RESULT_OK only when something
 * was marked. Cancel, the up button and a delete with nothing marked all just finish, leaving the
 * default result.
 */
package jp.co.valralor.RocketBox;

import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * ブックマーク削除: lists the bookmarks with a delete mark on each row. Delete removes the marked
 * ones and returns RESULT_OK; cancel leaves without deleting. Distances are shown when the
 * caller passed its location.
 */
public class BookmarkDeleteActivity extends FragmentActivity {

	/**
	 * Bookmarks in display order; never null once onCreate has run.
	 */
	private List<BoxItem> items;
	/**
	 * Ids of the rows marked for deletion, held as boxed Integers; a second click on a row removes
	 * its id again.
	 */
	private final List<Integer> marked = new ArrayList<Integer>();
	private BoxItemAdapter listAdapter;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The action bar only exists from Honeycomb on, so the up arrow is enabled only there.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			getActionBar().setDisplayHomeAsUpEnabled(true);
		}
		setContentView(R.layout.bookmark);
		((TextView) findViewById(R.id.subTitleText)).setText(R.string.bookmark);
		// Reuses the bookmark list layout: the map is hidden and the area with the delete and
		// cancel buttons is shown instead.
		findViewById(R.id.bookmarkMap).setVisibility(View.GONE);
		findViewById(R.id.actionArea).setVisibility(View.VISIBLE);

		items = SQLiteDatabaseManager.selectBookmark(getApplicationContext());
		// The database answers null when a stored bookmark can't be read back; an empty list keeps
		// the loops below working.
		if (items == null) {
			items = new ArrayList<BoxItem>();
		}
		Bundle extras = getIntent().getExtras();
		boolean withLocation = extras != null && extras.containsKey("latitude") && extras.containsKey("longitude");
		for (BoxItem item : items) {
			// -1 means no distance, and BoxItemAdapter hides the distance text for any negative
			// value.
			item.distance = -1;
			if (withLocation) {
				float[] results = { 0, 0, 0 };
				Location.distanceBetween(extras.getDouble("latitude"), extras.getDouble("longitude"), item.latitude, item.longitude, results);
				// distanceBetween writes metres into results[0]; the cast truncates, so 1234.7 m
				// becomes 1234.
				item.distance = (int) results[0];
			}
		}
		if (withLocation) {
			// Sorted only with a location: otherwise every distance is -1 and the database order
			// is kept.
			Collections.sort(items);
		}

		listAdapter = new BoxItemAdapter(getApplicationContext(), R.layout.box_item_row) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				View view = super.getView(position, convertView, parent);
				CheckBox deleteMark = (CheckBox) view.findViewById(R.id.deleteMark);
				deleteMark.setVisibility(View.VISIBLE);
				// The checkbox state is rebuilt from marked on every redraw, because recycled rows
				// still carry the previous row's check.
				deleteMark.setChecked(marked.contains(getItem(position).id));
				return view;
			}
		};
		listAdapter.setBookmarkId(SQLiteDatabaseManager.selectBookmarkId(getApplicationContext()));
		for (BoxItem item : items) {
			listAdapter.add(item);
		}
		final ListView listView = (ListView) findViewById(R.id.listView);
		listView.setAdapter(listAdapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Boxing here makes the next line call remove(Object); with a plain int,
				// List.remove would treat the id as an index.
				Integer itemId = Integer.valueOf(((BoxItem) parent.getItemAtPosition(position)).id);
				// remove answers false when the id wasn't there, so one call both unmarks a marked
				// row and marks an unmarked one.
				if (!marked.remove(itemId)) {
					marked.add(itemId);
				}
				listAdapter.notifyDataSetChanged();
			}
		});

		findViewById(R.id.btnDelete).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// With nothing marked nothing is deleted and the result is not set, so the caller
				// sees no change.
				if (marked.size() > 0) {
					SQLiteDatabaseManager.deleteBookmark(getApplicationContext(), marked);
					for (Integer id : marked) {
						TrackerManager.trackingPageBookmarkDelete(id);
					}
					setResult(RESULT_OK);
				}
				finish();
			}
		});
		findViewById(R.id.btnCancel).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
		TrackerManager.trackingPageBookmarkEdit();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The up arrow leaves like cancel, deleting nothing.
		if (item.getItemId() == android.R.id.home) {
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
