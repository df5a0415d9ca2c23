/*
 * Shows the detail screen for one BoxItem passed as the serialized "data" extra: it fills text
 * rows, hides rows whose fields are empty, and wires buttons for navigation, maps, dialling,
 * website and video. Bookmark state lives in SQLite through SQLiteDatabaseManager. Before
 * Honeycomb it is shown by two title-bar buttons toggled against each other; from Honeycomb on it
 * is shown by two action-bar items, rebuilt with invalidateOptionsMenu. onCreate must run first,
 * because it sets data and the buttons that onResume and the menu callbacks read. String resources
 * used as flags ("customize_for_naratabi", "custom_bookmark_string_enable") choose between screen
 * variants.
 */
package jp.co.valralor.RocketBox;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.net.URLEncoder;
import java.util.List;
import java.util.Locale;

public class DetailActivity extends Activity {
	/**
	 * Read once in onCreate and used by every handler afterwards. Its text fields are called with
	 * length() unchecked, so onCreate assumes the extra and those fields are non-null.
	 */
	private BoxItem data;
	/**
	 * Comes from the "hiddenNavigation" extra and defaults to false. When true, the navigation
	 * section is hidden whatever sensors exist.
	 */
	private boolean hiddenNavigation;
	/**
	 * Each id is also passed as the item's order in onCreateOptionsMenu. In the order-sorted menu,
	 * onPrepareOptionsMenu can then use the id as the index for getItem. Changing an id without
	 * its order breaks that lookup.
	 */
	private static final int MENU_WEBSITE = 0;
	private static final int MENU_SHARE = 1;
	private static final int MENU_COUPON = 2;
	private static final int MENU_BOOKMARK = 3;
	private static final int MENU_BOOKMARK_DONE= 4;
	/**
	 * Both buttons are only created before Honeycomb. onResume touches them only under the same
	 * version check.
	 */
	private LinearLayout btnBookmark;
	private LinearLayout btnBookmarkDone;
	
	public static String appendZWidthSpaceToString(String originStr) {
		final char[] charAry = originStr.toCharArray();
		final StringBuilder sb = new StringBuilder();
		for (final char c : charAry) {
			sb.append(c);
			// The Zero Width No-Break Space character
			sb.append('\uFEFF');
		}
		return sb.toString();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// On old platforms the custom title must be requested before setContentView. Newer ones
		// use the action bar's up button instead, which onOptionsItemSelected handles as
		// android.R.id.home.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
			requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		} else {
			ActionBar actionBar = getActionBar();
			actionBar.setDisplayHomeAsUpEnabled(true);
		}

		setContentView(R.layout.detail);

		data = (BoxItem) getIntent().getSerializableExtra("data");
		hiddenNavigation = getIntent().getBooleanExtra("hiddenNavigation", false);
		
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
			// The custom title layout can only be set after setContentView, so this second version
			// check follows it.
			getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE,
					R.layout.title);

			LinearLayout title = (LinearLayout) findViewById(R.id.title);

			TitleRightLayout titleRight = new TitleRightLayout(this);
			title.addView(titleRight);

			// custom bookmark string
			if (getString(R.string.custom_bookmark_string_enable).equals("1")) {
				btnBookmark = titleRight
						.addButton(getString(R.string.bookmark_button_text),
								getResources().getInteger(R.integer.bookmark_background_color), getResources().getInteger(R.integer.bookmark_text_color),
								new View.OnClickListener() {
									@Override
									public void onClick(View v) {
										// Bookmarking
										long result = SQLiteDatabaseManager
												.insertBookmark(
														getApplicationContext(),
														data);
										// An insert result of -1 counts as failure and leaves both
										// buttons as they were. This text-button path sends no
										// bookmark tracking event.
										if (result != -1) {
											btnBookmark.setVisibility(View.GONE);
											btnBookmarkDone.setVisibility(View.VISIBLE);
											
											//message (bookmark added)
											if (!getString(R.string.bookmark_added_message).equals("")) {
												Toast.makeText(DetailActivity.this, getResources().getString(R.string.bookmark_added_message), Toast.LENGTH_SHORT).show();
											}
										}
									}
								});
				btnBookmarkDone = titleRight.addButton(
						getString(R.string.bookmark_button_text),
						getResources().getInteger(R.integer.bookmark_done_background_color), getResources().getInteger(R.integer.bookmark_text_color),
						new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								// Debookmarking
								int result = SQLiteDatabaseManager
										.deleteBookmark(
												getApplicationContext(),
												data.id);
								// A delete count of 0 means nothing was removed, so the done
								// button stays shown.
								if (result != 0) {
									btnBookmarkDone
											.setVisibility(View.GONE);
									btnBookmark.setVisibility(View.VISIBLE);
								}
							}
						});
			} else {
				// The icon variant behaves like the text variant, but also records a bookmark
				// tracking event on success.
				btnBookmark = titleRight.addButton(
						R.drawable.title_icon_bookmark,
						new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								// Bookmarking
								long result = SQLiteDatabaseManager
										.insertBookmark(
												getApplicationContext(),
												data);
								if (result != -1) {
									btnBookmark.setVisibility(View.GONE);
									btnBookmarkDone.setVisibility(View.VISIBLE);
									
									//message (bookmark added)
									if (!getString(R.string.bookmark_added_message).equals("")) {
										Toast.makeText(DetailActivity.this, getResources().getString(R.string.bookmark_added_message), Toast.LENGTH_SHORT).show();
									}
									
									TrackerManager.trackingPageBookmarked(data.id);
								}
							}
						});
				btnBookmarkDone = titleRight.addButtonFill(
						R.drawable.title_icon_bookmark_done,
						new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								// In the naratabi variant, tapping the done icon does nothing, so
								// a bookmark cannot be removed from here.
								if (getString(R.string.customize_for_naratabi).equals("0")) {
									// Debookmarking (not for naratabi)
									int result = SQLiteDatabaseManager
											.deleteBookmark(
													getApplicationContext(),
													data.id);
									if (result != 0) {
										btnBookmarkDone
												.setVisibility(View.GONE);
										btnBookmark
												.setVisibility(View.VISIBLE);
									}
								}
							}
						});
			}
		}

		TextView subTitle = (TextView) findViewById(R.id.subTitleText);
		subTitle.setText(data.title);

		TextView catchyCopy = (TextView) findViewById(R.id.catchyCopy);
		// Each optional row follows the same rule: a non-empty field is shown, and an empty one
		// collapses the row with GONE so it takes no space.
		if (data.catchyCopy.length() > 0) {
			catchyCopy.setText(data.catchyCopy);
		} else {
			catchyCopy.setVisibility(View.GONE);
		}

		TextView outline = (TextView) findViewById(R.id.outline);
		if (data.outline.length() > 0) {
			outline.setText(appendZWidthSpaceToString(data.outline));
		} else {
			outline.setVisibility(View.GONE);
		}

		TextView itemTitle = (TextView) findViewById(R.id.itemTitle);
		if (data.title.length() > 0) {
			itemTitle.setText(appendZWidthSpaceToString(data.title));
		} else {
			itemTitle.setVisibility(View.GONE);
		}
		
		// These three rows are only ever made visible here. When the flag is not "1" or a field is
		// empty, they keep the visibility the layout gives them.
		if (getString(R.string.customize_for_naratabi).equals("1")) {
			TextView itemPlace = (TextView) findViewById(R.id.itemPlace);		
			// spotTitle is null-checked, while the other fields are length-checked.
			if (data.spotTitle != null) {
				itemPlace.setVisibility(View.VISIBLE);
				itemPlace.setText(appendZWidthSpaceToString(getString(R.string.place_).concat(data.spotTitle)));
			}
			
			TextView itemAddress = (TextView) findViewById(R.id.itemAddress);
			if (data.address.length() > 0) {
				itemAddress.setVisibility(View.VISIBLE);
				// Address, building and floor are joined with spaces, and the floor gets an "F"
				// suffix. For example, "1-2 Main", "Tower" and "3" give "1-2 Main Tower 3F". The
				// address_ label is then put in front.
				String concatAddress = data.address;
				if (data.building.length() > 0) {
					concatAddress += " "+data.building;
				}
				if (data.floor.length() > 0) {
					concatAddress += " "+data.floor+"F";
				}			
				itemAddress.setText(appendZWidthSpaceToString(getString(R.string.address_).concat(concatAddress)));
			}
			
			TextView itemTelephone = (TextView) findViewById(R.id.itemTelephone);
			if (data.tel.length() > 0) {
				itemTelephone.setVisibility(View.VISIBLE);
				itemTelephone.setText(appendZWidthSpaceToString(getString(R.string.telephone_).concat(data.tel)));
			}
		}

		TextView businessHours = (TextView) findViewById(R.id.businessHours);
		if (data.businessHours.length() > 0) {
			businessHours.setText(appendZWidthSpaceToString(getString(R.string.business_hours_).concat(data.businessHours)));
		} else {
			businessHours.setVisibility(View.GONE);
		}

		TextView closeDate = (TextView) findViewById(R.id.closeDate);
		if (data.closeDate.length() > 0) {
			closeDate.setText(appendZWidthSpaceToString(getString(R.string.close_date_).concat(data.closeDate)));
		} else {
			closeDate.setVisibility(View.GONE);
		}

		TextView entranceFee = (TextView) findViewById(R.id.entranceFee);
		if (data.entranceFee.length() > 0) {
			entranceFee.setText(appendZWidthSpaceToString(getString(R.string.entrance_fee_).concat(data.entranceFee)));
		} else {
			entranceFee.setVisibility(View.GONE);
		}

		FrameLayout sectionNavigation = (FrameLayout) findViewById(R.id.sectionNavigation);
		Button btnNavigation = (Button) findViewById(R.id.btnNavigation);
		btnNavigation.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent(getApplicationContext(), NavigationActivity.class);
				intent.putExtra("data", data);
				startActivity(intent);
			}
		});

		// HideNavigation
		SensorManager sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
		// The navigation section is hidden if there is no sensor service, if the caller asked for
		// it, or if no TYPE_ORIENTATION sensor is listed.
		if (sensorManager == null || hiddenNavigation) {
			sectionNavigation.setVisibility(View.GONE);
		} else {
			// use TYPE_ORIENTATION
			List<Sensor> sensors = sensorManager.getSensorList(Sensor.TYPE_ORIENTATION);
			// When at least one orientation sensor exists, the section keeps its layout
			// visibility.
			if (sensors != null && sensors.size() > 0) {
				// do nothing
			} else {
				sectionNavigation.setVisibility(View.GONE);
			}
		}

		FrameLayout sectionAddress = (FrameLayout) findViewById(R.id.sectionAddress);
		// The map button exists only when there is an address, even though the geo URI uses the
		// coordinates and not the address text.
		if (data.address.length() > 0) {
			Button btnAddress = (Button) findViewById(R.id.btnAddress);
			// A non-empty address_button_name resource replaces the joined address as the button
			// label.
			if (getString(R.string.address_button_name) != null
					&& getString(R.string.address_button_name).length() > 0) {
				btnAddress.setText(getString(R.string.address_button_name));
			} else {
				String concatAddress = data.address;
				if (data.building.length() > 0) {
					concatAddress += " "+data.building;
				}
				if (data.floor.length() > 0) {
					concatAddress += " "+data.floor+"F";
				}			

				btnAddress.setText(appendZWidthSpaceToString(concatAddress));
			}
			btnAddress.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// %f prints six decimals, so 34.685 becomes 34.685000, with a point in every
					// locale. The title is URL-encoded so it fits inside the parentheses as the label.
					String uri = String.format(Locale.US, "geo:0,0?q=%f,%f(%s)",
							data.latitude, data.longitude,
							URLEncoder.encode(data.title));
					Intent intent = new Intent(Intent.ACTION_VIEW, Uri
							.parse(uri));
					startActivity(intent);
					
					// Tracking runs after startActivity returns, and that is reached only if an
					// activity handled the intent.
					TrackerManager.trackingPageMap_app(data.id);
				}
			});
		} else {
			sectionAddress.setVisibility(View.GONE);
		}

		FrameLayout sectionTel = (FrameLayout) findViewById(R.id.sectionTel);
		if (data.tel.length() > 0) {
			Button btnTel = (Button) findViewById(R.id.btnTel);
			// A non-empty telephone_button_name resource replaces the raw number as the label.
			if (getString(R.string.telephone_button_name) != null
					&& getString(R.string.telephone_button_name).length() > 0) {
				btnTel.setText(getString(R.string.telephone_button_name));
			} else {
				btnTel.setText(data.tel);
			}
			btnTel.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// ACTION_DIAL opens the dialer with "tel:" followed by the number already
					// filled in, without placing the call.
					Intent intent = new Intent(Intent.ACTION_DIAL, Uri
							.parse("tel:".concat(data.tel)));
					startActivity(intent);
					
					TrackerManager.trackingPageCall(data.id);
				}
			});
		} else {
			sectionTel.setVisibility(View.GONE);
		}

		// for naratabi
		if (getString(R.string.customize_for_naratabi).equals("1")) {
			FrameLayout sectionWebsite = (FrameLayout) findViewById(R.id.sectionWebsite);
			// Only http or https URLs show this button. In the non-naratabi variant the same URL
			// is offered through the MENU_WEBSITE item instead (see onPrepareOptionsMenu).
			if (data.pcUrl.length() > 0 && (data.pcUrl.startsWith("http://") || data.pcUrl.startsWith("https://"))) {
				sectionWebsite.setVisibility(View.VISIBLE);
				Button btnWebsite = (Button) findViewById(R.id.btnWebsite);
				btnWebsite.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						// A URL ending in ".pdf" is opened through the docs viewer with the URL
						// appended as is, without encoding. Any other URL is opened directly.
						if (data.pcUrl.endsWith(".pdf")) {
							startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://docs.google.com/viewer?url="+data.pcUrl)));
						} else {
							startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(data.pcUrl)));
						}
						
						TrackerManager.trackingPageWebsite(data.id);
					}
				});
			}
		}

		
		ImageView thumbnail = (ImageView) findViewById(R.id.thumbnail);
		ImageView thumbnailOver = (ImageView) findViewById(R.id.thumbnailOver);
		ProgressBar thumbnailProgress = (ProgressBar) findViewById(R.id.progress);
		// The thumbnail gets a 16:9 box as wide as the display, using integer division. A width of
		// 720 gives a height of 405, and 1080 gives 607 (607.5 truncated).
		int displayWidth = ((WindowManager) getSystemService(WINDOW_SERVICE))
				.getDefaultDisplay().getWidth();

		thumbnail.setLayoutParams(new FrameLayout.LayoutParams(displayWidth,
				displayWidth * 9 / 16));
		// The overlay copies the thumbnail's size so it covers the image exactly.
		thumbnailOver.setLayoutParams(new FrameLayout.LayoutParams(thumbnail
				.getLayoutParams()));
		if (data.videoDataUrl.length() > 0) {
			thumbnail.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					String url = data.videoDataUrl;
					int nID = data.id;
					Intent intent = new Intent(getApplicationContext(),
							VideoActivity.class);
					intent.putExtra("url", url);
					intent.putExtra("id", nID);
					startActivity(intent);
				}
			});
		} else {
			// Without a video URL, only the local reference is cleared, so the download task gets
			// a null overlay. The overlay view itself stays in the layout.
			thumbnailOver = null;
		}

		String thumbnailUrl = data.thumbnailLarge;
		// The image is fetched only when a large-thumbnail URL exists. The task is given the image
		// view, the optional overlay and the progress bar.
		if (thumbnailUrl.length() > 0) {
			ImageDownloadTaskOver task = new ImageDownloadTaskOver(thumbnail,
					thumbnailOver, thumbnailProgress);
			task.execute(thumbnailUrl);
		}

		// for naratabi
		if (data.extraUrl.length() > 0) {
			// A toast appears if "coupon" occurs anywhere in extraUrl, whatever its scheme.
			if (data.extraUrl.indexOf("coupon") != -1) {
				Toast.makeText(this, getString(R.string.is_coupon),
						Toast.LENGTH_SHORT).show();
			}
		}
	}

	@Override
	protected void onResume() {
		super.onResume();

		// check bookmark
		List<Integer> bookmarkId = SQLiteDatabaseManager
				.selectBookmarkId(getApplicationContext());
		// indexOf returns -1 when the shown item's id is not bookmarked.
		int bookmark = bookmarkId.indexOf(Integer.valueOf(this.data.id));

		// Re-checked on every resume, so bookmark changes made on another screen show when the
		// user returns. From Honeycomb on, onPrepareOptionsMenu does this job instead.
		if (bookmark != -1) {
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
				btnBookmark.setVisibility(View.GONE);
				btnBookmarkDone.setVisibility(View.VISIBLE);
			}
		} else {
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
				btnBookmarkDone.setVisibility(View.GONE);
				btnBookmark.setVisibility(View.VISIBLE);
			}
		}
		
		// A detail-page view is tracked on every resume, including each return from a child
		// screen.
		TrackerManager.trackingPageDetail(this.data.id);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		//bookmark
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			// The bookmark pair is added only on Honeycomb and later, where invalidateOptionsMenu
			// exists. Their orders 3 and 4 match their ids.
			MenuItem bookmark = menu.add(0, MENU_BOOKMARK, 3, R.string.bookmark).setIcon(R.drawable.title_icon_bookmark);
			bookmark.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
			
			MenuItem bookmark_done = menu.add(0, MENU_BOOKMARK_DONE, 4, R.string.bookmark_done).setIcon(R.drawable.menu_icon_bookmark_done);
			bookmark_done.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		}
		
		//website
		menu.add(0, MENU_WEBSITE, 0, R.string.website).setIcon(R.drawable.menu_icon_website);
		
		//share
		menu.add(0, MENU_SHARE, 1, R.string.share).setIcon(R.drawable.menu_icon_share);
		
		// for naratabi
		menu.add(0, MENU_COUPON, 2, R.string.coupon).setIcon(R.drawable.menu_icon_coupon);
		return true; // メニューを表示する場合はtrue
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);
		
		//website
		boolean isWebsite = false;
		// Shown only when the naratabi flag is "0" and the URL is http or https. With the flag
		// set, the in-page website button is used instead.
		if (data.pcUrl.length() > 0 && getString(R.string.customize_for_naratabi).equals("0") && (data.pcUrl.startsWith("http://") || data.pcUrl.startsWith("https://"))) { // for not naratabi
			isWebsite = true;
		}
		menu.getItem(MENU_WEBSITE).setVisible(isWebsite);
				
		// for naratabi
		boolean isCoupon = false;
		// The coupon item ignores the naratabi flag and depends only on extraUrl having an http or
		// https scheme.
		if (data.extraUrl.length() > 0 && (data.extraUrl.startsWith("http://") || data.extraUrl.startsWith("https://"))) {
			isCoupon = true;
		}
		menu.getItem(MENU_COUPON).setVisible(isCoupon);
		
		//bookmark
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			// check bookmark
			List<Integer> bookmarkId = SQLiteDatabaseManager
					.selectBookmarkId(getApplicationContext());
			int bookmark = bookmarkId.indexOf(Integer.valueOf(this.data.id));
	
			if (bookmark != -1) {
				menu.getItem(MENU_BOOKMARK).setVisible(false);					
				menu.getItem(MENU_BOOKMARK_DONE).setVisible(true);					
			} else {
				menu.getItem(MENU_BOOKMARK).setVisible(true);					
				menu.getItem(MENU_BOOKMARK_DONE).setVisible(false);					
			}
		}
		
		return true;
	}

	/* メニューが選択された時のイベント */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The superclass result is ignored, and the method always returns true, including for ids
		// it does not handle.
		super.onOptionsItemSelected(item);
		switch (item.getItemId()) {
		case MENU_WEBSITE:
			if (data.pcUrl.endsWith(".pdf")) {
				startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://docs.google.com/viewer?url="+data.pcUrl)));
			} else {
				startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(data.pcUrl)));
			}
			
			TrackerManager.trackingPageWebsite(data.id);
			break;
		case MENU_SHARE:
			// check short url
			if (getString(R.string.rocketbox_general_site_url) != null && getString(R.string.rocketbox_general_site_url).length() > 0) {
				// create long url
				String url = getString(R.string.rocketbox_general_site_url)+"content/show-details/id/"+String.valueOf(data.id);
				// do task
				BitlyRequestTask task = new BitlyRequestTask(this);
				task.execute(url);
			} else {
				// call share activity
				Intent i = new Intent(getApplicationContext(),
						ShareActivity.class);
				i.putExtra("title", data.title);
				i.putExtra("id", data.id);
				startActivity(i);
			}
			break;
		case MENU_COUPON:
			// for naratabi
			Intent i = new Intent(getApplicationContext(),
					CouponActivity.class);
			i.putExtra("url", data.extraUrl);
			i.putExtra("id", data.id);
			startActivity(i);
			break;
		// The menu is rebuilt even when the insert fails. onPrepareOptionsMenu then re-reads the
		// table, so the items always match stored state.
		case MENU_BOOKMARK:
			// Bookmarking
			long result = SQLiteDatabaseManager.insertBookmark(
					getApplicationContext(), data);
			if (result != -1) {
				//message (bookmark added)
				if (!getString(R.string.bookmark_added_message).equals("")) {
					Toast.makeText(DetailActivity.this, getResources().getString(R.string.bookmark_added_message), Toast.LENGTH_SHORT).show();
				}
				
				TrackerManager.trackingPageBookmarked(data.id);
			}
			//update menu
			invalidateOptionsMenu();
			break;
		case MENU_BOOKMARK_DONE:
			// Debookmarking (not for naratabi)
			if (getString(R.string.customize_for_naratabi).equals("0")) {
				SQLiteDatabaseManager.deleteBookmark(getApplicationContext(),
						data.id);
				//update menu
				invalidateOptionsMenu();
			}
			break;
		// Home is the last case, so no break is needed.
		case android.R.id.home:
			finish();
		}
		return true;
	}

	/**
	 * Starts ShareActivity with the same title and id as the direct share path, plus a short URL,
	 * a long URL and the large-thumbnail URL.
	 */
	public void doAction(String shortUrl, String url) {
		// call share activity
		Intent i = new Intent(getApplicationContext(), ShareActivity.class);
		i.putExtra("title", data.title);
		i.putExtra("id", data.id);
		i.putExtra("shortUrl", shortUrl);
		i.putExtra("url", url);
		i.putExtra("thumbnailUrl", data.thumbnailLarge);
		startActivity(i);
	}
}
