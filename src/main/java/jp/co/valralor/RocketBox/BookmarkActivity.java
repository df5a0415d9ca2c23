/*
 * Shows the user's bookmarked items either as a list or as pins on a Google map, switching between
 * the two with title-bar buttons on older Android versions or with action-bar menu items on newer
 * ones. onResume reloads bookmark ids and items from SQLiteDatabaseManager, restores the last
 * mode, then waits once for a location fix. The fix can be the last known location, a live update,
 * or null after a 60-second timeout. onLocationChanged then feeds updateList, which sets distances
 * and sorts, and updateMap, which centres the camera and redraws markers. The items list is shared
 * by the list adapter and the marker index map. The map is created lazily by setupMap, so
 * updateMap runs only once mMap exists.
 */
package jp.co.valralor.RocketBox;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Implements LocationListener so it can receive the fixes requested in onResume; only
 * onLocationChanged does any work.
 */
public class BookmarkActivity extends FragmentActivity implements LocationListener {

	
	// モード定義
	private static final int MODE_LIST = 0;
	private static final int MODE_MAP = 1;
	
	// GoogleAnalytics用定義
	private static final int GA_BOOKMARK_MAP = 0;
	private static final int GA_BOOKMARK_LIST = 1;
	
	// メニュー定義
	private static final int MENU_DELETE = 0;
	/**
	 * These ids double as positions for menu.getItem in onPrepareOptionsMenu, so they must match
	 * the order in which onCreateOptionsMenu adds the items.
	 */
	private static final int MENU_LIST = 1;
	private static final int MENU_MAP = 2;
	
	/**
	 * Starts at a value that matches neither GA constant; setMode overwrites it before the
	 * tracking switch reads it.
	 */
	private int mGoogleAnalyticsType = -2;
	/**
	 * Set when the delete screen is launched, so the next onPause drops the saved camera instead
	 * of storing it.
	 */
	private boolean mIsDelete = false;
	/**
	 * Current mode, kept across pause and resume; onResume forces it to false when there are no
	 * bookmarks.
	 */
	private boolean mIsMap = false;

	private LinearLayout bookmarkList;
	/**
	 * markerMap stores positions in this list, so the map must be redrawn whenever the list is
	 * replaced or re-sorted, or marker taps would open the wrong item.
	 */
	private List<BoxItem> items;
	private BoxItemAdapter listAdapter;
	private ListView listView;

	private LinearLayout bookmarkMap;

	private GoogleMap mMap;
	private SupportMapFragment mapFragment;
	
	/**
	 * Maps each drawn marker to its index in items at drawing time; rebuilt on every updateMap.
	 */
	private HashMap<Marker, Integer> markerMap;
	private BitmapDescriptor iconNormal;
	private BitmapDescriptor iconBookmark;
	private BitmapDescriptor iconNaraTemple;
	private BitmapDescriptor iconNaraPark;
	private BitmapDescriptor iconNaraCar;
	private BitmapDescriptor iconNaraCultural;
	private BitmapDescriptor iconNaraEvent;
	private BitmapDescriptor iconNaraGourmet;
	private BitmapDescriptor iconNaraInformation;
	private BitmapDescriptor iconNaraToilet;
	private BitmapDescriptor iconNaraTumulus;
	private List<Integer> bookmarkId;
	/**
	 * Item whose info window was last tapped; updateMap reopens its window after a redraw, and a
	 * tap on empty map clears it.
	 */
	private BoxItem lastInfoItem;
	/**
	 * Camera saved in onPause; when set, updateMap restores it instead of fitting the bounds and
	 * skips auto-opening the first tooltip.
	 */
	private CameraPosition currentCameraPosition;

	private BitmapDescriptor iconKokocamera;
	private List<Integer> kokocameraId;
	
	/**
	 * Null means no fix yet, or the wait ended without one; distances are then shown as -1.
	 */
	private Location myLocation;
	/**
	 * Set to null after the first fix or timeout, which makes onResume skip location requests and
	 * just redraw from the stored myLocation.
	 */
	private LocationManager locationManager;
	
	private LinearLayout btnList;
	private LinearLayout btnMap;
	
	/**
	 * Fires the 60-second fallback; cancelled by any onLocationChanged call and by onPause.
	 */
	private Timer locationTimeout;
	private Handler locationTimeoutHandler;
	private ProgressDialog progressDialog;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// タイトルバー
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
			requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		} else {
			getActionBar().setDisplayHomeAsUpEnabled(true);
		}
		// setContentView sits between the two version checks because the custom title must be
		// requested before content is set, while setFeatureInt and the title lookup must follow
		// it.
		setContentView(R.layout.bookmark);
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
			getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.title);
			LinearLayout title = (LinearLayout) findViewById(R.id.title);
			TitleRightLayout titleRight = new TitleRightLayout(this);
			title.addView(titleRight);
			// btnList and btnMap exist only on pre-Honeycomb devices; setMode touches them only
			// under the same version check.
			btnList = titleRight.addButton(R.drawable.title_icon_list, new View.OnClickListener() {
				public void onClick(View v) {
					setMode(MODE_LIST);
				}
			});
			btnMap = titleRight.addButton(R.drawable.title_icon_map, new View.OnClickListener() {
				public void onClick(View v) {
					setMode(MODE_MAP);
				}
			});
		}
	    TextView subTitle = (TextView) findViewById(R.id.subTitleText);
	    subTitle.setText(R.string.bookmark);
		
		// リスト
		bookmarkList = (LinearLayout) findViewById(R.id.bookmarkList);
		listAdapter = new BoxItemAdapter(getApplicationContext(), R.layout.box_item_row);
		listView = (ListView) findViewById(R.id.listView);
		listView.setAdapter(listAdapter);
		// Tapping a row opens DetailActivity with the tapped BoxItem passed as the "data" extra.
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Intent intent = new Intent(getApplicationContext(), DetailActivity.class);
				BoxItem item = (BoxItem) parent.getItemAtPosition(position);
				intent.putExtra("data", item);
				startActivity(intent);
			}
		});
		// 地図
		bookmarkMap = (LinearLayout) findViewById(R.id.bookmarkMap);
		iconNormal = BitmapDescriptorFactory.fromResource(R.drawable.map_pin_normal);
		iconBookmark = BitmapDescriptorFactory.fromResource(R.drawable.map_pin_bookmark);
		iconKokocamera = BitmapDescriptorFactory.fromResource(R.drawable.map_pin_kokocamera);
		// Customize
		if (getString(R.string.customize_for_naratabi).equals("1")) {
			// The themed pins are loaded only when the customize flag is "1", and updateMap reads
			// them only under the same check.
			iconNaraTemple = BitmapDescriptorFactory.fromResource(R.drawable.map_pin_nara_temple);
			iconNaraPark = BitmapDescriptorFactory.fromResource(R.drawable.map_pin_nara_park);
			iconNaraCar = BitmapDescriptorFactory.fromResource(R.drawable.map_pin_nara_car);
			iconNaraCultural = BitmapDescriptorFactory.fromResource(R.drawable.map_pin_nara_cultural);
			iconNaraEvent = BitmapDescriptorFactory.fromResource(R.drawable.map_pin_nara_event);
			iconNaraGourmet = BitmapDescriptorFactory.fromResource(R.drawable.map_pin_nara_gourmet);
			iconNaraInformation = BitmapDescriptorFactory.fromResource(R.drawable.map_pin_nara_information);
			iconNaraToilet = BitmapDescriptorFactory.fromResource(R.drawable.map_pin_nara_toilet);
			iconNaraTumulus = BitmapDescriptorFactory.fromResource(R.drawable.map_pin_nara_tumulus);
		}
		
		// 非表示ボタン
		View actionArea = findViewById(R.id.actionArea);
		actionArea.setVisibility(View.GONE);
		
		// 現在地
		myLocation = null;
		locationManager = (LocationManager)getSystemService(Context.LOCATION_SERVICE);
	}

	@Override
	protected void onResume() {
		super.onResume();
		
		// データ取得 (ブックマーク)
		bookmarkId = SQLiteDatabaseManager.selectBookmarkId(getApplicationContext());
		
		// データ取得 (ここカメ)
		if (getString(R.string.rocketbox_kokocamera_enable).equals("1")) {
			// When the feature is off, an empty list makes every indexOf lookup in updateMap
			// return -1, so no item gets the camera pin.
			kokocameraId = SQLiteDatabaseManager.selectKokocameraId(getApplicationContext());
		} else {
			kokocameraId = new ArrayList<Integer>();
		}

		// データ取得 (ブックマーク一覧)
		items = SQLiteDatabaseManager.selectBookmark(getApplicationContext());
		// A null result is treated as a query failure: the list becomes empty and an error toast
		// is shown. An empty result forces list mode, because the map has nothing to show.
		if (items != null) {
			if (items.size() == 0) {
				mIsMap = false;
				Toast.makeText(this, getString(R.string.bookmark_empty_message), Toast.LENGTH_SHORT).show();
			}
		} else {
			items = new ArrayList<BoxItem>();
			Toast.makeText(this, getString(R.string.error), Toast.LENGTH_SHORT).show();
		}

		// Default display
		if (mIsMap) {
			// On the first switch to the map, setupMap creates the map and draws the markers at
			// once, before any location is known.
			setMode(MODE_MAP);
		} else {
			setMode(MODE_LIST);
		}

		// 現在地
		if (locationManager != null) {
			// Only asks for a location while none is stored; after the first result
			// locationManager is null and the else branch below runs instead.
			if (myLocation == null) {
				// 直前位置情報が存在すれば代用する
				Location location = BestLocationManager.getLastKnownLocation(locationManager);
				// A cached last position ends the wait immediately, with no dialog and no timer.
				if (location != null) {
					onLocationChanged(location);
				} else {
					// プログレスダイアログ表示
					if (progressDialog == null) {
						// The dialog is reused if it already exists, so repeated resumes during
						// one wait don't stack dialogs.
						progressDialog = new ProgressDialog(this);
						progressDialog.setMessage(getString(R.string.searching));
						progressDialog.show();
					}
					// タイムアウトタイマーセット
					locationTimeoutHandler = new Handler();
					// A daemon timer fires after 60000 ms, that is 60 seconds. It posts to a
					// Handler created on this UI thread, so the null fallback runs on the UI
					// thread like a real fix.
					locationTimeout = new Timer(true);
					locationTimeout.schedule(new TimerTask() {
						@Override
						public void run() {
							locationTimeoutHandler.post(new Runnable() {
								@Override
								public void run() {
									onLocationChanged((Location) null);
								}
							});
						}
					}, 60000L);
					// プロバイダが有効であれば位置情報取得開始
					if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) || locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
						// Both providers may be registered, each with a 10000 ms interval and 10 m
						// distance. The first fix from either one ends the wait, because
						// onLocationChanged unregisters this listener from all providers.
						if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
							locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 10000L, 10.0f, this);
						}
						if (locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
							locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 10000L, 10.0f, this);
						}
					} else {
						// With no provider enabled, the screen proceeds at once without distances.
						onLocationChanged((Location) null);
					}
				}
			}
		} else {
			// Location tracking already finished earlier; redraw the freshly loaded items using
			// the stored myLocation.
			updateList();
			if (mMap != null) {
				updateMap();
			}
		}
		
		// お気に入りリストの更新
		listAdapter.setBookmarkId(SQLiteDatabaseManager.selectBookmarkId(getApplicationContext()));
		// The adapter gets its own copy of the bookmark ids so rows can mark bookmarked entries.
		listView.invalidateViews();
		
		// Force to redraw action bar
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
		    invalidateOptionsMenu();
		}
	}
	
	private void updateMap() {
		// The centre is the first item when there is one, else the current fix, else the default
		// coordinates from string resources. After updateList has sorted by distance, the first
		// item is the nearest.
		double centerLatitude;
		double centerLongitude;
		// データがなければ現在地を指すか、デフォルト位置を指す
		if (items.size() > 0) {
			BoxItem item = items.get(0);
			centerLatitude = item.latitude;
			centerLongitude = item.longitude;
		} else if (myLocation != null) {
			centerLatitude = myLocation.getLatitude();
			centerLongitude = myLocation.getLongitude();
		} else {
			// Default Latitude / Longitude
			centerLatitude = Double.valueOf(getString(R.string.mapview_default_latitude));
			centerLongitude = Double.valueOf(getString(R.string.mapview_default_longitude));
		}
		Log.i("nara", "updateMap item(" + items.size() + ") myLocation=" + myLocation);
		CameraUpdate camera = CameraUpdateFactory.newCameraPosition(new CameraPosition.Builder()
				.target(new LatLng(centerLatitude, centerLongitude)).build());
		// Centres immediately; the zoom set below may be a fixed zoom, a saved camera or a
		// one-shot bounds fit.
		mMap.moveCamera(camera);
		// マーカー表示範囲算出して拡大する
		double movement = 0;
		double movementLatitude = 0;
		double movementLongitude = 0;
		Iterator<BoxItem> iterator = items.iterator();
		while (iterator.hasNext()) {
			BoxItem item = iterator.next();
			// Finds the largest latitude and longitude distance of any item from the centre. For
			// example, centre (34.68, 135.80) and another item at (34.70, 135.83) give 0.02 and
			// 0.03, so movement is 0.03 and the box spans ±0.03 degrees.
			movement = Math.abs(centerLatitude - item.latitude);
			if (movement > movementLatitude) {
				movementLatitude = movement;
			}
			movement = Math.abs(centerLongitude - item.longitude);
			if (movement > movementLongitude) {
				movementLongitude = movement;
			}
		}
		movement = (movementLatitude > movementLongitude) ? movementLatitude : movementLongitude;
		// Keeps a box at least ±0.01 degrees wide, so a single item, or items all at the centre,
		// don't fit to a zero-size area.
		if (movement < 0.01f) {
			movement = 0.01f;
		}
		// A positive fixed_map_zoom resource overrides both the saved camera and the bounds fit.
		if (getResources().getInteger(R.integer.fixed_map_zoom) > 0) {
			mMap.moveCamera(CameraUpdateFactory.zoomTo(getResources().getInteger(R.integer.fixed_map_zoom)));
		} else if (currentCameraPosition != null) {
			mMap.moveCamera(CameraUpdateFactory.newCameraPosition(currentCameraPosition));
		} else {
			// The bounds fit is applied on the next camera change with 50 px padding. The listener
			// then removes itself so later user pans aren't overridden.
			final LatLngBounds bounds = new LatLngBounds.Builder().
					include(new LatLng(centerLatitude - movement, centerLongitude - movement)).
					include(new LatLng(centerLatitude + movement, centerLongitude + movement)).build();
			// 次のカメラ変更時に一度だけ表示範囲を適用する
			mMap.setOnCameraChangeListener(new GoogleMap.OnCameraChangeListener() {
				@Override
				public void onCameraChange(CameraPosition position) {
					mMap.moveCamera(CameraUpdateFactory.newLatLngBounds(bounds, 50));
					mMap.setOnCameraChangeListener(null);
				}
			});
		}
		// Open first tooltip if latest position is not set.
		int openTooltipId = 0;
		// Id 0 stays unmatched when there are no items or a saved camera exists, so no tooltip is
		// auto-opened.
		if (items.size() > 0 && currentCameraPosition == null) {
			openTooltipId = items.get(0).id;
		}
		// Clear markers
		mMap.clear();
		// Markers are cleared from the map together with the index map, keeping both in step.
		if (markerMap == null) {
			markerMap = new HashMap<Marker, Integer>();
		} else {
			markerMap.clear();
		}
		// Running index that matches each item's position in items, which the info-window click
		// handler uses as a lookup key.
		Integer nItem = 0;
		iterator = items.iterator();
		while (iterator.hasNext()) {
			Marker marker;
			BoxItem item = iterator.next();
			if (getString(R.string.customize_for_naratabi).equals("1")) {
				// In the themed mode, subcategories 1 to 101 get the event pin and 200 to 207 get
				// their own pins; all others get the normal pin. Bookmark and camera pins are not
				// used in this mode.
				if (item.subCategoryId > 0 && item.subCategoryId <= 101) {
					marker = addMarkerItem(item, iconNaraEvent, mMap);
				} else {
					switch (item.subCategoryId) {
					case 200:
						marker = addMarkerItem(item, iconNaraTemple, mMap);
						break;
					case 201:
						marker = addMarkerItem(item, iconNaraCultural, mMap);
						break;
					case 202:
						marker = addMarkerItem(item, iconNaraPark, mMap);
						break;
					case 203:
						marker = addMarkerItem(item, iconNaraTumulus, mMap);
						break;
					case 204:
						marker = addMarkerItem(item, iconNaraInformation, mMap);
						break;
					case 205:
						marker = addMarkerItem(item, iconNaraToilet, mMap);
						break;
					case 206:
						marker = addMarkerItem(item, iconNaraCar, mMap);
						break;
					case 207:
						marker = addMarkerItem(item, iconNaraGourmet, mMap);
						break;
					default:
						marker = addMarkerItem(item, iconNormal, mMap);
						break;
					}
				}
			} else {
				// The camera pin takes precedence over the bookmark pin, and only bookmark pins
				// carry a snippet text.
				if (kokocameraId.indexOf(item.id) != -1) {
					marker = addMarkerItem(item, iconKokocamera, mMap);
				} else if (bookmarkId.indexOf(item.id) != -1) {
					marker = addMarkerItem(item, iconBookmark, mMap, getApplicationContext().getString(R.string.bookmark_done));
				} else {
					marker = addMarkerItem(item, iconNormal, mMap);
				}
			}
			markerMap.put(marker, nItem);
			// The auto-opened first tooltip wins; otherwise the last tapped item's window is
			// reopened.
			if (item.id == openTooltipId && currentCameraPosition == null) {
				marker.showInfoWindow();
			} else {
				if (lastInfoItem != null && lastInfoItem.id == item.id) {
					marker.showInfoWindow();
				}
			}
			nItem++;
		}

	}

	private void setMode(int mode) {
		if (mode == MODE_LIST) {
			mIsMap = false;
			bookmarkList.setVisibility(View.VISIBLE);
			bookmarkMap.setVisibility(View.GONE);
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
				btnList.setVisibility(View.GONE);
				// The map button is offered only when there are items to place.
				if (items != null && items.size() > 0) {
					btnMap.setVisibility(View.VISIBLE);
				} else {
					btnMap.setVisibility(View.GONE);
				}
			}
			setGoogleAnalyticsType(GA_BOOKMARK_LIST);
		} else if (mode == MODE_MAP) {
			// setupMap runs before the map is made visible and only builds the map the first time.
			setupMap();
			mIsMap = true;
			bookmarkList.setVisibility(View.GONE);
			bookmarkMap.setVisibility(View.VISIBLE);
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
				btnList.setVisibility(View.VISIBLE);
				btnMap.setVisibility(View.GONE);
			}
			setGoogleAnalyticsType(GA_BOOKMARK_MAP);
		}
		// Force to redraw action bar
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			invalidateOptionsMenu();
		}
		// Reports the page view for the mode just set; an unknown mode leaves the previous type,
		// so that page is reported again.
		switch (mGoogleAnalyticsType) {
		case GA_BOOKMARK_MAP:
			//GoogleAnalytics
			TrackerManager.trackingPageBookmarkMap();
			break;
		case GA_BOOKMARK_LIST:
			//GoogleAnalytics
			TrackerManager.trackingPageBookmarkList();
			break;
		}
	}

	@Override
	protected void onPause() {
		if (locationManager != null) {
			// Stops location delivery while paused.
			locationManager.removeUpdates(this);
		}
		// onResume starts the wait for a fix again, with a new timer.
		if (locationTimeout != null) {
			locationTimeout.cancel();
			locationTimeout = null;
		}
		// After launching delete, the saved camera is dropped once so the map refits to the
		// remaining items.
		if (mIsDelete) {
			currentCameraPosition = null;
			mIsDelete = false;
		} else {
			if (mMap != null) {
				// Keeps the user's camera so the next redraw restores the same view.
				currentCameraPosition = mMap.getCameraPosition();
			}
		}
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		// Clears the image cache held by ImageDownloadTask when this screen is destroyed.
		ImageDownloadTask.clearCache();
		super.onDestroy();
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// RESULT_OK from the delete screen means items were removed. The list and map are rebuilt
		// from a fresh query, and onResume reloads them again afterward.
		if (resultCode == RESULT_OK) {
			// データ取得 (ブックマーク一覧)
			Toast.makeText(this, getString(R.string.bookmark_delete_message), Toast.LENGTH_SHORT).show();
			items = SQLiteDatabaseManager.selectBookmark(getApplicationContext());
			if (items != null) {
				updateList();
				if (mMap != null) {
					updateMap();
				}
			} else {
				Toast.makeText(this, getString(R.string.error), Toast.LENGTH_SHORT).show();
			}
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		// Delete is always added first, at index 0; onPrepareOptionsMenu hides it when the list is
		// empty.
		menu.add(0, MENU_DELETE, 0, R.string.delete)
		.setIcon(R.drawable.menu_icon_delete);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			// List/Map menu
			MenuItem listItem = menu.add(0, MENU_LIST, 1, "List").setIcon(R.drawable.title_icon_list);
			listItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
			MenuItem mapItem = menu.add(0, MENU_MAP, 2, "Map").setIcon(R.drawable.title_icon_map);
			mapItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		}
		return true;
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);
		// Set List/Map menu visibility
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			// With items, only the button that leads away from the current mode is shown; with
			// none, both are hidden.
			if (items != null && items.size() > 0) {
				if (mIsMap) {
					menu.getItem(MENU_MAP).setVisible(false);
					menu.getItem(MENU_LIST).setVisible(true);
				} else {
					menu.getItem(MENU_MAP).setVisible(true);
					menu.getItem(MENU_LIST).setVisible(false);
				}
			} else {
				menu.getItem(MENU_MAP).setVisible(false);
				menu.getItem(MENU_LIST).setVisible(false);
			}
		}
		// Check delete menu enable
		if (items == null || items.size() == 0) {
			menu.getItem(MENU_DELETE).setVisible(false);
		}
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		super.onOptionsItemSelected(item);
		switch (item.getItemId()) {
		// The action-bar Up arrow simply closes this screen.
		case android.R.id.home:
			finish();
			break;
		case MENU_DELETE:
			// Flags the coming onPause to forget the camera, so the map refits to the remaining
			// items.
			mIsDelete = true;
			Intent intent = new Intent(getApplicationContext(), BookmarkDeleteActivity.class);
			// The position is passed only when a fix exists; otherwise the delete screen gets no
			// coordinates.
			if (myLocation != null) {
				intent.putExtra("latitude", myLocation.getLatitude());
				intent.putExtra("longitude", myLocation.getLongitude());
			}
			startActivityForResult(intent, 0);
			break;
		case MENU_LIST:
			setMode(MODE_LIST);
			break;
		case MENU_MAP:
			setMode(MODE_MAP);
			break;
		}
		return true;
	}
	
	// 位置情報ゲット
	@Override
	public void onLocationChanged(Location location) {
		// One-shot handler: any call, including the null one from the timeout or from the
		// no-provider path, cancels the timer, unregisters, drops the manager and closes the
		// dialog.
		if (locationTimeout != null) {
	    	locationTimeout.cancel();
	    	locationTimeout = null;
		}
		if (locationManager != null) {
			locationManager.removeUpdates(this);
		}
		locationManager = null;
		if (progressDialog != null) {
			progressDialog.dismiss();
		}
		progressDialog = null;
		myLocation = location;
		// Update list
		updateList();
		if (mMap != null) {
			updateMap();
		}
	}

	@Override
	public void onProviderDisabled(String provider) {
	}
	
	@Override
	public void onProviderEnabled(String provider) {
	}
	
	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
	}

	private void updateList() {
		// Check My Location
		if (myLocation != null) {
			// Distances are straight-line metres from Location.distanceBetween, truncated to int;
			// the list is then sorted by BoxItem's own ordering.
			Iterator<BoxItem> iterator = items.iterator();
			while (iterator.hasNext()) {
				BoxItem item = iterator.next();
				float[] results = { 0, 0, 0 };
				Location.distanceBetween(myLocation.getLatitude(), myLocation.getLongitude(), item.latitude, item.longitude, results);
				item.distance = (int) results[0];
			}
			Collections.sort(items);
		} else {
			Iterator<BoxItem> iterator = items.iterator();
			while (iterator.hasNext()) {
				BoxItem item = iterator.next();
				// -1 marks a distance as unknown when there is no fix.
				item.distance = -1;
			}
		}
		// The adapter is refilled from items so its order matches the sort.
		listAdapter.clear();
		for (BoxItem item : items) {
			listAdapter.add(item);
		}
		listView.invalidateViews();
	}
	
	//GoogleAnalytics用
	private void setGoogleAnalyticsType(int type) {
		mGoogleAnalyticsType = type;
	}

	/**
	 * Draws on the mMap field. The 0.5 anchor centres the icon on the point, and a null snippet
	 * makes the info window hide its subtitle line.
	 */
	public Marker addMarkerItem(BoxItem item, BitmapDescriptor iconBitmap, GoogleMap map, String snippet) {
		return mMap.addMarker(new MarkerOptions()
			.anchor(0.5f, 0.5f)
			.position(new LatLng(item.latitude, item.longitude))
			.title(item.title)
			.snippet(snippet)
			.icon(iconBitmap));
	}

	/**
	 * Adds a marker with no snippet text.
	 */
	public Marker addMarkerItem(BoxItem item, BitmapDescriptor iconBitmap, GoogleMap map) {
		return addMarkerItem(item, iconBitmap, map, null);
	}
	
	private void setupMap() {
		if (mMap == null) {
			final FragmentManager manager = getSupportFragmentManager();
			mapFragment = (SupportMapFragment) manager.findFragmentById(R.id.mapView2);
			// The map comes from the fragment in the layout, and the built-in my-location layer is
			// switched on.
			mMap = mapFragment.getMap();
			mMap.setMyLocationEnabled(true);
			mMap.setOnInfoWindowClickListener(new GoogleMap.OnInfoWindowClickListener() {
				@Override
				public void onInfoWindowClick(Marker marker) {
					// Looks up the tapped marker's position in items and remembers that item so
					// its window reopens after returning.
					BoxItem item = items.get(markerMap.get(marker));
					lastInfoItem = item;
					Intent intent = new Intent(getApplicationContext(), DetailActivity.class);
					intent.putExtra("data", item);
					startActivity(intent);
				}
			});
			mMap.setOnMapClickListener(new GoogleMap.OnMapClickListener() {
				@Override
				public void onMapClick(LatLng point) {
					lastInfoItem = null;
				}
			});

			// getInfoWindow returns a full custom view, so getInfoContents is not needed and
			// returns null.
			mMap.setInfoWindowAdapter(new GoogleMap.InfoWindowAdapter() {
				@Override
				public View getInfoWindow(Marker marker) {
					final View v = getLayoutInflater().inflate(R.layout.info_window, null);
					final TextView title = (TextView)v.findViewById(R.id.item_title);
					final TextView subTitle = (TextView)v.findViewById(R.id.item_snippet);
					title.setText(marker.getTitle());
					if (marker.getSnippet() != null) {
						subTitle.setText(marker.getSnippet());
					} else {
						subTitle.setVisibility(View.GONE);
					}
					return v;
				}
				
				@Override
				public View getInfoContents(Marker marker) {
					return null;
				}
			});
			// First drawing of markers as soon as the map exists.
			updateMap();
		}
	}
	
}
