/*
 * Shows content items from a remote list service, either as a distance-sorted list or as map
 * markers, or, in course mode, as a local HTML page in a WebView plus a map built from one detail
 * request per item. onCreate picks the request URL from the intent: a free-word search, a
 * sub-category, or a nearby map. onResume starts waiting for a location, and onLocationChanged
 * runs on a fix, after a 60-second timer, or when no provider is enabled; it adds coordinates in
 * nearby mode and starts SelectionRequestTask. updateBoxItems takes a new item list and redraws
 * both views, while setMode switches the visible panel and picks the analytics page type. doAction
 * takes a loaded item and, depending on the shared next_action field, either chains the next
 * course load or performs the action a WebView link asked for.
 */
package jp.co.valralor.RocketBox;

import android.app.ProgressDialog;
import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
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
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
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

import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class SelectionActivity extends FragmentActivity implements LocationListener {
	protected static final String LOGTAG = "BoxApp";

	/**
	 * Analytics page types, chosen in setMode and reported in the switch at the end of setMode.
	 */
	private static final int GA_VICINITY_MAP = 0;
	private static final int GA_VICINITY_SEARCH_MAP = 1;
	private static final int GA_SEARCH_LIST = 2;
	private static final int GA_SEARCH_MAP = 3;
	private static final int GA_CATEGORY_LIST = 4;
	private static final int GA_CATEGORY_MAP = 5;
	private static final int GA_COURSE_MAP = 6;
	private static final int GA_COURSE_VIEW = 7;

	/**
	 * Static, so it is shared by every instance; it holds the sub-category id parsed from the
	 * query and is reported for category pages.
	 */
	private static int nID;

	/**
	 * Starts at -2, which matches no GA_ constant, so the tracking switch in setMode does nothing
	 * until a type has been chosen.
	 */
	private int mGoogleAnalyticsType = -2;
	private boolean mIsSearch = false;
	private boolean mIsMap = false;
	private String mKeyword = "";

	private TextView subTitle;
	private ListView listView;
	private LinearLayout selectionList;
	private LinearLayout selectionMap;
	private LinearLayout btnSearch;
	private LinearLayout btnList;
	private LinearLayout btnMap;
	private GoogleMap mMap;
	private ProgressDialog progressDialog;
	private List<BoxItem> items;
	private BoxItemAdapter listAdapter;
	private BitmapDescriptor iconNormal;
	private BitmapDescriptor iconBookmark;
	private BitmapDescriptor iconKokocamera;
	private BitmapDescriptor iconNaraTemple;	
	private BitmapDescriptor iconNaraPark;	
	private BitmapDescriptor iconNaraTumulus;	
	private BitmapDescriptor iconNaraCultural;
	private BitmapDescriptor iconNaraEvent;
	private BitmapDescriptor iconNaraInformation;
	private BitmapDescriptor iconNaraToilet;
	private BitmapDescriptor iconNaraGourmet;
	private BitmapDescriptor iconNaraCar;
	/**
	 * Item whose info window was last tapped; updateMap reopens that marker's window after a
	 * redraw, and a map tap clears it.
	 */
	private BoxItem lastInfoItem;
	private List<Integer> bookmarkId;
	private List<Integer> kokocameraId;
	private Location myLocation;
	/**
	 * Maps each marker to its index in items; it is rebuilt by updateMap and read by the
	 * info-window click listener.
	 */
	private HashMap<Marker, Integer> markerMap;
	private LocationManager locationManager;
	private Handler locationTimeoutHandler;
	/**
	 * One-shot 60-second wait for a location fix; it is cancelled by onLocationChanged or onPause.
	 */
	private Timer locationTimeout;
	/**
	 * Request URL for the item list; in nearby mode it stays incomplete until coordinates are
	 * appended, and it becomes null if no location arrives.
	 */
	private String url;
	/**
	 * True only for the nearby "map" query: the request then needs coordinates, the subtitle shows
	 * a count, and the map fits all items.
	 */
	private boolean isWithLocation;

	public final static String GOTOLOCATION_SCHEME = "goto_location";
	public final static String TEL_SCHEME = "tel";
	public final static String DETAIL_SCHEME = "detail";
	public final static String WEB_SCHEME = "web";
	public final static String COUPON_SCHEME = "coupon";
	public final static String SHARE_SCHEME = "share";	

	private WebView webView = null;
	private String versionName;
	private static final String SCHEME = "box:";	
	/**
	 * Pending action for the next doAction call: "course" during course loading, a box: action
	 * name after a WebView link, or empty.
	 */
	private String next_action = "";

	private static final int MENU_BOOKMARK = 0;
	private static final int MENU_KOKOCAMERA = 1;
	private static final int MENU_PREFERENCE = 2;
	private static final int MENU_SEARCH = 3;
	private static final int MENU_LIST = 4;
	private static final int MENU_MAP = 5;	

	private static final int MODE_LIST = 0;
	private static final int MODE_MAP = 1;

	/**
	 * Course mode is set only when the "query" extra equals "course"; it replaces the list with a
	 * WebView and builds the map from "course_id".
	 */
	private boolean mIsCourseMode = false;
	private String courseHtml = null;
	/**
	 * Items loaded so far for the course map; null means the course map has not been loaded, or
	 * its loading was abandoned.
	 */
	private ArrayList<BoxItem> contentsList;
	/**
	 * Content ids still to fetch, in course order; the head is always the id currently being
	 * requested.
	 */
	private ArrayList<Integer> courseLoadList; 

	private SupportMapFragment mapFragment;
	/**
	 * Camera saved in onPause; while set, updateMap restores it instead of fitting bounds or
	 * opening the first item's info window.
	 */
	private CameraPosition currentCameraPosition;

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
			requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		} else {
			getActionBar().setDisplayHomeAsUpEnabled(true);
		}

		setContentView(R.layout.selection);

		subTitle = (TextView)findViewById(R.id.subTitleText);	
		// If the "query" extra is absent, equals() throws on null and the catch leaves course mode
		// off.
		try {
			if(getIntent().getStringExtra("query").equals("course")) {
				mIsCourseMode = true;
			}
		} catch(Exception e) {
		}
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
			//カスタムタイトル
			getWindow().setFeatureInt(
					Window.FEATURE_CUSTOM_TITLE, R.layout.title);
			LinearLayout title = (LinearLayout) findViewById(R.id.title);
			TitleRightLayout titleRight = new TitleRightLayout(this);
			title.addView(titleRight);

			//検索
			btnSearch = titleRight.addButton(R.drawable.title_icon_search, new View.OnClickListener() {
				public void onClick(View v) {
					onSearchRequested();
				}
			});
			//リスト
			btnList = titleRight.addButton(R.drawable.title_icon_list, new View.OnClickListener() {
				public void onClick(View v) {
					setMode(MODE_LIST);				
				}
			});
			//マップ
			btnMap = titleRight.addButton(R.drawable.title_icon_map, new View.OnClickListener() {
				public void onClick(View v) {
					setMode(MODE_MAP);				
				}
			});   		
		}

		items = new ArrayList<BoxItem>();
		selectionList = (LinearLayout)findViewById(R.id.selectionList);
		listAdapter = new BoxItemAdapter(getApplicationContext(), R.layout.box_item_row);
		listView = (ListView)findViewById(R.id.listView);
		listView.setAdapter(listAdapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapter, View list, int position, long id) {
				Intent intent = new Intent(getApplicationContext(), DetailActivity.class);
				BoxItem item = (BoxItem) adapter.getItemAtPosition(position);
				intent.putExtra("data", item);
				startActivity(intent);
			}
		});
		selectionMap = (LinearLayout)findViewById(R.id.selectionMap);

		//マーカー用アイコン初期化
		iconNormal = BitmapDescriptorFactory.fromResource(R.drawable.map_pin_normal);
		iconBookmark = BitmapDescriptorFactory.fromResource(R.drawable.map_pin_bookmark);
		iconKokocamera = BitmapDescriptorFactory.fromResource(R.drawable.map_pin_kokocamera);

		// The extra pin icons load only when this flag is "1"; updateMap uses them only under the
		// same flag, so they are never read while null.
		if(getString(R.string.customize_for_naratabi).equals("1")){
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

		isWithLocation = false;
		mIsMap = false;		

		Intent intent = getIntent();
		Bundle extras = intent.getExtras();

		if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
			mKeyword = intent.getStringExtra(SearchManager.QUERY);
			subTitle.setText(R.string.search_results);
			// Free-word search URL; the keyword is URL-encoded, and preview mode adds "&pe=off".
			url = getString(R.string.rocketbox_free_word_url) + "?" +
					"media_key=" + getString(R.string.rocketbox_media_key) + "&" +
					"category_id=" + getString(R.string.rocketbox_category_id) + "&" +
					"keyword=" + URLEncoder.encode(mKeyword);
			if(getString(R.string.rocketbox_contents_preview_mode).equals("1")) {
				url += "&pe=off";
			}
			mIsSearch = true;
		} else {

			mIsSearch = false;
			if (extras != null) {
				String query = extras.getString(SearchManager.QUERY);
				if (query != null) {
					// The expected form is "sub_category:<id>;name:<url-encoded name>"; for
					// example, "sub_category:12;name:Temples" gives id "12", the subtitle
					// "Temples" and nID 12.
					if (query.startsWith("sub_category:")) {
						// サブカテゴリ
						String[] arr = query.split(";", 2);
						String subCategoryId = arr[0].substring("sub_category:".length());
						if (arr[1].startsWith("name:")) {
							String category = arr[1].substring("name:".length());
							try {
								// A decode failure leaves the raw encoded name as the subtitle.
								category = URLDecoder.decode(category, "UTF-8");
							} catch (Exception e) {
							}
							subTitle.setText(category);
						}
						url = getString(R.string.rocketbox_contents_list_url) + "?" +
								"media_key=" + getString(R.string.rocketbox_media_key) + "&" +
								"sub_category_id=" + subCategoryId;
						if(getString(R.string.rocketbox_contents_preview_mode).equals("1")) {
							url += "&pe=off";
						}
						nID = Integer.valueOf(subCategoryId);
					} else if (query.equals("map")) {
						// 地図
						url = getString(R.string.rocketbox_contents_list_url) + "?" + 
								"media_key=" + getString(R.string.rocketbox_media_key) + "&" +
								"category_id=" + getString(R.string.rocketbox_category_id);
						if(getString(R.string.rocketbox_contents_preview_mode).equals("1")) {
							url += "&pe=off";
						}

						// No coordinates are added here; onLocationChanged appends lat/lon before
						// the request is sent.
						isWithLocation = true;
						mIsMap = true;
						Log.i("nara", url);
					} else if (query.equals("course")) {
						//nothing
					}
				}
			}
		}
		// Only course mode sets up the WebView, so webView stays null in every other mode, and
		// setMode checks for that.
		if(mIsCourseMode) {
			initWebView();
		} else {
			//Webviewで表示しない
			WebView web = (WebView) findViewById(R.id.webView);
			web.setVisibility(View.INVISIBLE);
		}

		// The request for every non-course mode is started from onLocationChanged, so a last known
		// location here sends it immediately. Because onLocationChanged also nulls
		// locationManager, onResume will then skip the location wait.
		myLocation = null;
		// Acquire a reference to the system Location Manager
		locationManager = (LocationManager)this.getSystemService(Context.LOCATION_SERVICE);
		if (locationManager != null) {
			Location lastKnownLocation = BestLocationManager.getLastKnownLocation(locationManager);
			if (lastKnownLocation != null)
				this.onLocationChanged(lastKnownLocation);
		}
	}

	/**
	 * 地図表示用の初期化
	 */
	private void setupMap() {
		// The map is set up lazily on the first switch to map mode and only once; later redraws go
		// through updateMap.
		if (mMap == null) {
			FragmentManager fm = this.getSupportFragmentManager();
			mapFragment = (SupportMapFragment)fm.findFragmentById(R.id.mapView2);
			mMap = mapFragment.getMap();


			mMap.setMyLocationEnabled(true);
			mMap.setOnInfoWindowClickListener(new GoogleMap.OnInfoWindowClickListener() {
				@Override
				public void onInfoWindowClick(Marker marker) {
					// The marker's stored index points into items, so this holds only while
					// markerMap was built from the current items list.
					BoxItem item = items.get(markerMap.get(marker));
					lastInfoItem = item;
					Intent intent = new Intent(getApplicationContext(), DetailActivity.class);
					intent.putExtra("data",item);
					startActivity(intent);
				}
			});

			mMap.setOnMapClickListener(new GoogleMap.OnMapClickListener() {
				public void onMapClick(LatLng point) {
					lastInfoItem = null;
				}
			});

			// getInfoWindow supplies the whole window, so the contents callback returns null and
			// the map never uses it.
			mMap.setInfoWindowAdapter(new GoogleMap.InfoWindowAdapter() {
				@Override
				public View getInfoContents(Marker marker) {
					return null;
				}

				@Override
				public View getInfoWindow(Marker marker) {
					// Getting view from the layout file info_window
					View v = getLayoutInflater().inflate(R.layout.info_window, null);
					TextView title = (TextView)v.findViewById(R.id.item_title);
					TextView subTitle = (TextView)v.findViewById(R.id.item_snippet);
					title.setText(marker.getTitle());
					// Only bookmarked items get a snippet; otherwise the second line is hidden.
					if (marker.getSnippet() != null) {
						subTitle.setText(marker.getSnippet());
					} else {
						subTitle.setVisibility(View.GONE);
					}
					// Returning the view containing InfoWindow contents
					return v;
				}
			});
			updateMap();
		}
	}

	@Override
	public void onNewIntent(Intent intent) {
		// A new search while the activity is running sends the request right away, without waiting
		// for a location.
		if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
			mIsSearch = true;
			mKeyword = intent.getStringExtra(SearchManager.QUERY);
			subTitle.setText(R.string.search_results);
			url = getString(R.string.rocketbox_free_word_url) + "?" +
					"media_key=" + getString(R.string.rocketbox_media_key) + "&" +
					"category_id=" + getString(R.string.rocketbox_category_id) + "&" +
					"keyword=" + URLEncoder.encode(mKeyword);
			if(getString(R.string.rocketbox_contents_preview_mode).equals("1")) {
				url += "&pe=off";
			}

			SelectionRequestTask task = new SelectionRequestTask(this);
			task.execute(url);
		} else {
			mIsSearch = false;
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Restores whichever panel was last shown, which also re-sends analytics tracking on every
		// resume.
		if(mIsMap) {
			setMode(MODE_MAP);
		} else {
			setMode(MODE_LIST);
		}
		// The wait runs only when no location is known and the manager has not yet been released
		// by onLocationChanged.
		if (locationManager != null && myLocation == null) {
			// 位置情報取得
			if (progressDialog == null && !mIsCourseMode) {
				progressDialog = new ProgressDialog(this);
				progressDialog.setMessage(getString(R.string.searching));
				progressDialog.setCanceledOnTouchOutside(false);
				progressDialog.show();
			}
			// The Handler is created on the main thread, and the Timer runs on a background daemon
			// thread, so the timeout posts back to deliver onLocationChanged(null) on the UI
			// thread after 60 s.
			locationTimeoutHandler = new Handler();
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
			}, 60 * 1000);

			// Updates are requested every 10000 ms or 10 m from each enabled provider; the first
			// callback from either one ends the wait, because onLocationChanged removes all
			// updates.
			if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) || locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
				if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER))
					locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 10000, 10, this);
				if (locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER))
					locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 10000, 10, this);
			} else {
				// With neither provider enabled, the activity proceeds at once without a location.
				onLocationChanged((Location) null);
			}
		}
		// Bookmark and kokocamera ids are reloaded on every resume, so list rows and marker icons
		// follow the database.
		bookmarkId = SQLiteDatabaseManager.selectBookmarkId(getApplicationContext());
		// When kokocamera is disabled, an empty list makes every indexOf lookup in updateMap miss.
		kokocameraId = getString(R.string.rocketbox_kokocamera_enable).equals("1") ? SQLiteDatabaseManager.selectKokocameraId(getApplicationContext()) : new ArrayList<Integer>(); 

		listAdapter.setBookmarkId(bookmarkId);
		updateList();
		if (mMap != null) updateMap();
	}

	@Override
	protected void onPause() {
		if (locationManager != null) {
			// 位置情報更新リスナー解除
			locationManager.removeUpdates(this);
		}
		// onResume starts the wait for a fix again, with a new timer.
		if (locationTimeout != null) {
			locationTimeout.cancel();
			locationTimeout = null;
		}
		// The camera is saved only when a location and items exist, which is the case where
		// updateMap would otherwise refit the view.
		if (myLocation != null && items.size() > 0) {
			if (mMap != null) {
				currentCameraPosition = mMap.getCameraPosition(); 
			}
		}
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		// 完全終了時にキャッシュをクリアする
		ImageDownloadTask.clearCache();
		super.onDestroy();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		MenuItem listitem;
		MenuItem mapitem;
		MenuItem item = menu.add(0, MENU_BOOKMARK, MENU_BOOKMARK, R.string.bookmark);
		item.setIcon(R.drawable.menu_icon_bookmark);
		if (getResources().getString(R.string.rocketbox_kokocamera_enable).equals("1")) {
			item = menu.add(0, MENU_KOKOCAMERA, MENU_KOKOCAMERA, R.string.kokocamera);
			item.setIcon(R.drawable.menu_icon_kokocamera);
		}

		item = menu.add(0, MENU_PREFERENCE, MENU_PREFERENCE, R.string.preference);
		item.setIcon(R.drawable.menu_icon_preference);
		// On Honeycomb and later, search, list and map are action bar items; older versions use
		// the custom title buttons built in onCreate.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			item = menu.add(0, MENU_SEARCH, MENU_SEARCH, R.string.search_label);
			item.setIcon(R.drawable.title_icon_search);
			item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
			listitem = menu.add(0, MENU_LIST, MENU_LIST, "List");
			listitem.setIcon(R.drawable.title_icon_list);
			listitem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
			mapitem = menu.add(0,MENU_MAP, MENU_MAP, "Map");
			mapitem.setIcon(R.drawable.title_icon_map);
			mapitem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		}
		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);
		// The guard matters because findItem would return null before Honeycomb, where these items
		// are never added.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			if(mIsMap) {
				menu.findItem(MENU_MAP).setVisible(false);
				menu.findItem(MENU_SEARCH).setVisible(false);
				// The nearby map offers no list; other maps can switch back to the list.
				if(isWithLocation) {
					menu.findItem(MENU_LIST).setVisible(false);
				} else {
					menu.findItem(MENU_LIST).setVisible(true);
				}
			} else {
				menu.findItem(MENU_MAP).setVisible(true);
				menu.findItem(MENU_LIST).setVisible(false);
				if(mIsCourseMode) {
					menu.findItem(MENU_SEARCH).setVisible(false);
				}
			}	
		}
		return true;
	}	

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		super.onOptionsItemSelected(item);
		switch (item.getItemId()) {
		case MENU_BOOKMARK:
			startActivity(new Intent(getApplicationContext(), BookmarkActivity.class));
			break;
		case MENU_KOKOCAMERA:
			startActivity(new Intent(getApplicationContext(), KokocameraActivity.class));
			break;
		case MENU_PREFERENCE:
			startActivity(new Intent(getApplicationContext(), PreferenceActivityEx.class));
			break;
		case MENU_SEARCH:
			onSearchRequested();
			break;
		case MENU_LIST:
			setMode(MODE_LIST);
			break;
		case MENU_MAP:
			setMode(MODE_MAP);
			break;
		// The action bar's up button simply closes this screen.
		case android.R.id.home:
            finish();
            break;
          
		}
		return true;
	}

	@Override
	public void onLocationChanged(Location location) {
		// Cancelling first keeps the timer from calling this a second time after a real fix.
		if (locationTimeout != null) {
			locationTimeout.cancel();
			locationTimeout = null;
		}

		Log.i("nara", "onLocationChanged " + location);
		if (locationManager != null)
			locationManager.removeUpdates(this);
		// Nulling the manager makes location handling one-shot: onResume will not wait again, and
		// onPause skips removeUpdates.
		locationManager = null;

		if (progressDialog != null) progressDialog.dismiss();
		progressDialog = null;

		myLocation = location;
		if (myLocation == null && !mIsCourseMode) {
			Toast.makeText(this, getString(R.string.no_location), Toast.LENGTH_SHORT).show();
		}
		// In nearby mode, for example, ".../list?media_key=K&category_id=5" becomes
		// "...&lat=34.68&lon=135.83&r=9000&num=N", with N taken from rocketbox_around_items.
		if (isWithLocation) {
			if (myLocation != null) {
				url += "&lat=" + myLocation.getLatitude() + "&lon=" + myLocation.getLongitude() +
						"&r=" + 9000 + "&num=" + getString(R.string.rocketbox_around_items);
			} else {
				// Without a location, the nearby request is dropped rather than sent without
				// coordinates.
				url = null;
			}
		}

		// Other modes send their URL unchanged whether or not a location arrived; course mode
		// never set url, so nothing is sent.
		if (url != null) {
			SelectionRequestTask task = new SelectionRequestTask(this);
			task.execute(url);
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

	public void updateBoxItems(List<BoxItem> items) {
		this.items = items;
		// The subtitle shows the item count, formatted from the around_location string.
		if (isWithLocation) {
			subTitle.setText(String.format(getString(R.string.around_location), items.size()));
		}
		updateList();
		if (mMap != null) updateMap();
		
		// The subtitle text is used to detect search mode; the nearby subtitle replaces it, so an
		// empty nearby result shows no toast.
		if(subTitle.getText().toString().equals(getString(R.string.search_results))) {
			if(this.items.size()==0) {
				Toast.makeText(this, getString(R.string.no_search_results), Toast.LENGTH_SHORT).show();
			}
		}
	}

	private void updateList() {
		// With a location, each item's distance in metres comes from distanceBetween's result[0],
		// and the list is then sorted by BoxItem's natural ordering.
		if (myLocation != null) {
			for (BoxItem item : items) {
				float result[] = {0, 0, 0};
				Location.distanceBetween(myLocation.getLatitude(), myLocation.getLongitude(), item.latitude, item.longitude, result);
				item.distance = (int)result[0];
			}
			Collections.sort(items);
		} else {
			for (BoxItem item : items) {
				// A distance of -1 marks items whose distance is unknown.
				item.distance = -1;
			}
		}
		// The adapter is emptied and refilled from items, so its rows follow the items order.
		listAdapter.clear();
		for (BoxItem item : items) {
			listAdapter.add(item);
		}

		listView.invalidateViews();
	}

	private void updateMap() {
		// The centre is chosen in this order: the first item (the nearest one after updateList has
		// sorted), then the user's location, then the default coordinates from resources.
		double lat = 0.0;
		double lon = 0.0;
		if   (items.size() > 0) {
			BoxItem baseItem = items.get(0);
			lat = baseItem.latitude;
			lon = baseItem.longitude;
		} else if (myLocation != null) {
			lat = myLocation.getLatitude();
			lon = myLocation.getLongitude();
		} else {
			lat = Double.valueOf(getString(R.string.mapview_default_latitude));
			lon = Double.valueOf(getString(R.string.mapview_default_longitude));
		}
		Log.i("nara", "updateMap item(" + items.size() + ") myLocation=" + myLocation);

		CameraUpdate update = CameraUpdateFactory.newCameraPosition( 
				new CameraPosition.Builder().target(new LatLng(lat,lon)).build());  
		mMap.moveCamera(update); 

		// Half-width of the view in degrees, 0.01 by default. In nearby or course mode it becomes
		// the largest latitude or longitude offset of any item from the centre, never less than
		// 0.01. Example: centre 34.68,135.80 with items at 34.70,135.80 and 34.68,135.85 gives
		// offsets of 0.02 and 0.05, so 0.05 is used.
		double aroundLatLng = 0.01f;
		if (isWithLocation || mIsCourseMode) {
			double maxLat = 0, maxLong = 0;
			for (BoxItem item : items) {
				double temp;
				temp = Math.abs(lat - item.latitude);
				if (temp > maxLat) {
					maxLat = temp;
				}
				temp = Math.abs(lon - item.longitude);
				if (temp > maxLong) {
					maxLong = temp;
				}
			}

			if (maxLat > maxLong) {
				aroundLatLng = maxLat;
			} else {
				aroundLatLng = maxLong;
			}
			aroundLatLng = aroundLatLng < 0.01f ? 0.01f : aroundLatLng;
		}
		// A positive fixed_map_zoom resource overrides all fitting, and nearby mode uses its own
		// fixed zoom value.
		if (getResources().getInteger(R.integer.fixed_map_zoom) > 0) { 
			if(isWithLocation) {
				mMap.moveCamera(CameraUpdateFactory.zoomTo(getResources().getInteger(R.integer.fixed_around_map_zoom)));
			} else {
				mMap.moveCamera(CameraUpdateFactory.zoomTo(getResources().getInteger(R.integer.fixed_map_zoom)));
			}
		}  else if (currentCameraPosition != null) {
			mMap.moveCamera(CameraUpdateFactory.newCameraPosition(currentCameraPosition));
		} else {
			LatLngBounds.Builder builder = new LatLngBounds.Builder();
			builder.include(new LatLng(lat - aroundLatLng, lon - aroundLatLng));
			builder.include(new LatLng(lat + aroundLatLng, lon + aroundLatLng));
			final LatLngBounds bounds = builder.build();
			// newLatLngBounds with padding needs the map to have a size, so the bounds are applied
			// on the first camera change; the listener then removes itself so it runs only once.
			mMap.setOnCameraChangeListener(new GoogleMap.OnCameraChangeListener() {
				@Override
				public void onCameraChange(CameraPosition cameraPosition) {
					mMap.moveCamera(CameraUpdateFactory.newLatLngBounds(bounds, 50));
					mMap.setOnCameraChangeListener(null);
				}
			});
		}

		// The first item's info window opens automatically only when no saved camera is being
		// restored.
		int firstId = 0;
		if (items.size() > 0 && currentCameraPosition == null) firstId = items.get(0).id;

		// All markers are removed and markerMap is rebuilt, so stale markers never map to indices
		// in the new list.
		mMap.clear();
		if (markerMap == null)
			markerMap = new HashMap<Marker, Integer>();
		else
			markerMap.clear();

		Integer nItem = 0;
		Marker marker;
		for (BoxItem item : items) {
			if(getString(R.string.customize_for_naratabi).equals("1")){
				// Sub-category ids 1 to 101 all get the event pin, and ids 200 to 207 get their
				// own pins; anything else gets the normal pin.
				if(item.subCategoryId > 0 && item.subCategoryId <= 101) { //イベント
					marker = addMarkerItem(item, iconNaraEvent, mMap);
				} else {
					switch(item.subCategoryId) {
					case 200: // 寺
						marker = addMarkerItem(item, iconNaraTemple, mMap);
						break;
					case 201: // 史跡公園
						marker = addMarkerItem(item, iconNaraCultural, mMap);
						break;
					case 202: // 奈良公園
						marker = addMarkerItem(item, iconNaraPark, mMap);
						break;
					case 203: // 古墳
						marker = addMarkerItem(item, iconNaraTumulus, mMap);
						break;
					case 204: // 案内
						marker = addMarkerItem(item, iconNaraInformation, mMap);
						break;
					case 205: // トイレ
						marker = addMarkerItem(item, iconNaraToilet, mMap);
						break;
					case 206: // 車+P
						marker = addMarkerItem(item, iconNaraCar, mMap);
						break;
					case 207: // グルメ
						marker = addMarkerItem(item, iconNaraGourmet, mMap);
						break;
					default:
						marker = addMarkerItem(item, iconNormal, mMap);
						break;
					}
				}
			} else {
				// A kokocamera item takes precedence over a bookmark; only the bookmark pin
				// carries the bookmark_done snippet.
				if (kokocameraId.indexOf(item.id) != -1) {
					marker = addMarkerItem(item, iconKokocamera, mMap);
				} else if (bookmarkId.indexOf(item.id) != -1) {
					marker = addMarkerItem(item, iconBookmark, mMap, getApplicationContext().getString(R.string.bookmark_done));
				} else {
					marker = addMarkerItem(item, iconNormal, mMap);
				}
			}

			// nItem counts in step with the for-each loop, so it equals the item's index in items.
			markerMap.put(marker, nItem);
			if (item.id == firstId && currentCameraPosition == null) {
				marker.showInfoWindow();
			} else if (lastInfoItem != null && lastInfoItem.id == item.id) {
				marker.showInfoWindow();
			}

			nItem++;
		}
	}

	private void setMode(int nMode) {

		Log.i("nara", "setMode " + nMode + ",course " + mIsCourseMode); 
		// Every call resets next_action to "course", so the next doAction treats its data as a
		// course item unless a WebView link overwrites the action first.
		next_action = "course";
		// The first course map request loads items instead of showing the map. For example,
		// course_id "101,205,37" queues [101,205,37] and fetches 101; doAction fetches the rest in
		// order and then calls setMode(MODE_MAP) again, and with contentsList now set the call
		// falls through to show the map.
		if(nMode == MODE_MAP && mIsCourseMode) {
			setupMap();
			if (contentsList == null) {
				if (progressDialog == null) {
					progressDialog = new ProgressDialog(this);
					progressDialog.setMessage(getString(R.string.loading));
					progressDialog.setCanceledOnTouchOutside(false);
					progressDialog.show();
				}
				contentsList = new ArrayList<BoxItem>();
				courseLoadList = new ArrayList<Integer>();
				String course_id = getIntent().getStringExtra("course_id");
				Log.i("nara", course_id);
				String[] ary= course_id.split(",");

				for (int i=0; i<ary.length; i++){
					courseLoadList.add(Integer.parseInt(ary[i]));
				}
				int content_id = courseLoadList.get(0);
				String url = getString(R.string.rocketbox_content_detail_url) + "?" +
						"media_key=" + getString(R.string.rocketbox_media_key) + "&" +
						"content_id=" + String.valueOf(content_id);

				if (url != null) {
					DetailRequestTask task = new DetailRequestTask(this,false);
					task.execute(url);
				}
				// Returning here keeps the list visible until loading finishes.
				return;
			}
		}

		if (nMode == MODE_LIST) {
			mIsMap = false;
			// In course mode the "list" is the WebView page, and initWebView has set webView in
			// onCreate.
			if (mIsCourseMode) {
				selectionList.setVisibility(View.GONE);
				selectionMap.setVisibility(View.GONE);
				webView.setVisibility(View.VISIBLE);
				if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
					btnList.setVisibility(View.GONE);
					btnMap.setVisibility(View.VISIBLE);
					btnSearch.setVisibility(View.GONE);
				}
			} else {
				selectionList.setVisibility(View.VISIBLE);
				selectionMap.setVisibility(View.INVISIBLE);
				if (webView != null) {
					webView.setVisibility(View.INVISIBLE);
				}
				if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
					btnList.setVisibility(View.GONE);
					btnMap.setVisibility(View.VISIBLE);
					btnSearch.setVisibility(View.VISIBLE);
				}
			}
			// Once the nearby map type is set, it is never replaced, so the nearby screen always
			// reports as the nearby map.
			if(mGoogleAnalyticsType != GA_VICINITY_MAP){
				if (mIsSearch) {
					setGoogleAnalyticsType(GA_SEARCH_LIST);
				} else if(mIsCourseMode) {
					setGoogleAnalyticsType(GA_COURSE_VIEW);
				} else {
					setGoogleAnalyticsType(GA_CATEGORY_LIST);
				}
			}
		} else if (nMode == MODE_MAP) {
			setupMap();

			mIsMap = true;
			// isset keeps the nearby search type from being overwritten by the generic search map
			// type below.
			boolean isset = false;
			selectionList.setVisibility(View.INVISIBLE);
			selectionMap.setVisibility(View.VISIBLE);
			if (webView != null) {
				webView.setVisibility(View.INVISIBLE);
			}
			
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
				btnSearch.setVisibility(View.GONE);
			}
		
			if (isWithLocation) {
				if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) 	btnList.setVisibility(View.GONE);
				if (mIsSearch) {
					isset = true;
					setGoogleAnalyticsType(GA_VICINITY_SEARCH_MAP);
				} else {
					setGoogleAnalyticsType(GA_VICINITY_MAP);
				}
			} else {
				if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) 	btnList.setVisibility(View.VISIBLE);	
			}
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) 	{
				btnMap.setVisibility(View.GONE);
			}
			if(mGoogleAnalyticsType != GA_VICINITY_MAP && ! isset){
				if (mIsSearch) {
					setGoogleAnalyticsType(GA_SEARCH_MAP);
				} else if(mIsCourseMode) {
					setGoogleAnalyticsType(GA_COURSE_MAP);
				} else {
					setGoogleAnalyticsType(GA_CATEGORY_MAP);
				}
			}
		}
		// invalidateOptionsMenu makes onPrepareOptionsMenu re-run, so the action bar items match
		// the new mode.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			invalidateOptionsMenu();
		}

		// Tracking runs on every setMode call, including the one from each onResume; the nearby
		// search type reports nothing.
		switch (mGoogleAnalyticsType) {
		case GA_VICINITY_MAP:
			TrackerManager.trackingPageVicinity_map();		
			break;
		case GA_VICINITY_SEARCH_MAP:
			break;
		case GA_SEARCH_LIST:
			TrackerManager.trackingPageSearchList(mKeyword);
			break;
		case GA_SEARCH_MAP:
			TrackerManager.trackingPageSearchMap(mKeyword);
			break;
		case GA_CATEGORY_LIST:
			TrackerManager.trackingPageCategoryList(nID);
			break;
		case GA_CATEGORY_MAP:
			TrackerManager.trackingPageCategoryMap(nID);
			break;
		case GA_COURSE_MAP:
			Log.i("nara", "coursemap ga " + courseHtml);
			// With no file: page loaded, courseHtml is null, and the concatenation turns it into
			// "null/map".
			TrackerManager.trackingTemplateja(courseHtml + "/map");
			break;

		case GA_COURSE_VIEW:
			TrackerManager.trackingTemplateja(courseHtml);
			break;

		}

	}

	private void initWebView() {

		PackageManager pm = getPackageManager();
		try {
			// The version name feeds the user agent; if the lookup fails, versionName stays null
			// and the format prints "null".
			PackageInfo packageInfo = pm.getPackageInfo(getPackageName(), PackageManager.GET_ACTIVITIES);
			versionName = packageInfo.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		WebView web = (WebView) findViewById(R.id.webView);
		// When an override is configured, the user agent becomes "Mozilla/5.0 (Linux; Android
		// <release>) <override>/<versionName>".
		if (getString(R.string.rocketbox_override_user_agent) != null && getString(R.string.rocketbox_override_user_agent).length() > 0) {
			web.getSettings().setUserAgentString(String.format("Mozilla/5.0 (Linux; Android %s) %s/%s",
					Build.VERSION.RELEASE,
					getString(R.string.rocketbox_override_user_agent),
					versionName));
		}
		web.getSettings().setJavaScriptEnabled(true);
		web.getSettings().setDatabaseEnabled(true);
		web.getSettings().setPluginState(WebSettings.PluginState.ON);

		// HTML5 database storage goes in the app's private "database" directory.
		String databasePath = this.getApplicationContext().getDir("database", Context.MODE_PRIVATE).getPath();
		web.getSettings().setDatabasePath(databasePath);
		web.getSettings().setLoadWithOverviewMode(true);
		web.getSettings().setUseWideViewPort(true);
		web.setVerticalScrollbarOverlay(true);
		web.clearCache(true);

		final SelectionActivity activity = this;
		web.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView webView, String url) {
				// Links of the form box:action;data are split on ':' and ';'; for example,
				// "box:tel;123" gives ["box","tel","123"]. The action is saved in next_action and
				// content 123 is fetched; doAction then performs the action with the loaded item.
				if (url.startsWith(SCHEME)) {
					String[] sp_str = url.split("[:;]");
					// box:course links are accepted but do nothing.
					if(sp_str[1].equals("course")) {
					} else if(sp_str[1].equals(DETAIL_SCHEME) 
							|| sp_str[1].equals(TEL_SCHEME) 
							|| sp_str[1].equals(GOTOLOCATION_SCHEME)
							|| sp_str[1].equals(WEB_SCHEME)
							|| sp_str[1].equals(COUPON_SCHEME)
							|| sp_str[1].equals(SHARE_SCHEME)) {
						//box:action;data
						next_action = sp_str[1];
						int content_id = Integer.parseInt(sp_str[2]);
						String detailUrl = getString(R.string.rocketbox_content_detail_url) + "?" +
								"media_key=" + getString(R.string.rocketbox_media_key) + "&" +
								"content_id=" + String.valueOf(content_id);
						if (detailUrl != null) {
							DetailRequestTask task = new DetailRequestTask(activity);
							task.execute(detailUrl);
						}
					}
				} else if (url.startsWith("external-browser:")) {
					// Every occurrence of the "external-browser:" prefix is removed, and the rest
					// opens in an external app through ACTION_VIEW.
					final String targetUrl = url.replaceAll("external-browser:", "");
					final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(targetUrl));
					startActivity(intent);
					TrackerManager.trackingPageEBrowserInfo(targetUrl);
				}
				// Returning true for every URL means the WebView never navigates by itself; links
				// other than these two forms are ignored.
				return true;
			}

			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				super.onPageStarted(view,url,favicon);
				Log.i("nara","onPageStarted");

				// The dialog is shared with the location and course-loading code, so a new one is
				// made only when none is showing.
				if (progressDialog == null) {
					progressDialog = new ProgressDialog(SelectionActivity.this);
					progressDialog.setMessage(getString(R.string.loading));
					progressDialog.setCanceledOnTouchOutside(false);
					progressDialog.show();
				}

			}

			@Override
			public void onPageFinished(WebView view,String url) {
				super.onPageFinished(view,url);
				Log.i("nara","onPageFinished");
				if(progressDialog != null)  progressDialog.dismiss();

				progressDialog=null;
				TextView subTitle = (TextView)findViewById(R.id.subTitleText);
				// The page title becomes the screen subtitle once loading completes.
				subTitle.setText(view.getTitle());

			}});

		web.getSettings().setBuiltInZoomControls(true);
		Bundle extras = getIntent().getExtras();

		if (extras != null) {
			String url = extras.getString("url");
			Log.i("nara", String.valueOf(url));
			if (url != null) {
				// Only file: URLs from the "url" extra are loaded, and that URL is kept in
				// courseHtml as the page name for tracking.
				if (url.startsWith("file:")) {

					web.loadUrl(url);
					courseHtml = url;

				}
			}
		}

		// webView is assigned only here, so its null checks elsewhere tell whether course mode set
		// it up.
		webView = web;
	}

	public void doAction(BoxItem data) {
		Log.i("nara", "doAction " + next_action);

		// A null result while course loading is in progress abandons the load; clearing
		// contentsList lets the next switch to map mode start over. In other states a null result
		// is ignored and next_action is kept.
		if (data == null) {
			if(next_action.equals("course")) {
				if (progressDialog != null) progressDialog.dismiss();
				progressDialog = null;
				courseLoadList = null;
				contentsList = null;
				next_action = "";
			}
		} else {
			if(next_action.equals("course")) {
				// The head of the queue is the id just requested, so removing it keeps
				// contentsList in course order.
				courseLoadList.remove(0);
				Log.i("nara","doaction " + data.toString() + ",nokori  " + courseLoadList.size()); 
				contentsList.add(data);
				// When the queue is empty, the items are drawn and setMode shows the map; setMode
				// sets next_action back to "course", so it is cleared after that call.
				if (courseLoadList.size() == 0 ) {
					updateBoxItems(contentsList);
					setMode(MODE_MAP);
					if (progressDialog != null) progressDialog.dismiss();
					progressDialog = null;
					next_action = "";
				} else {
					int content_id = courseLoadList.get(0);
					String detailUrl = getString(R.string.rocketbox_content_detail_url) + "?" +
							"media_key=" + getString(R.string.rocketbox_media_key) + "&" +
							"content_id=" + String.valueOf(content_id);
					if (detailUrl != null) {
						DetailRequestTask task = new DetailRequestTask(this,false);
						task.execute(detailUrl);
					}
				}
			} else {
				// Non-course actions come from WebView box: links; each one needs the loaded
				// item's data and shows a toast when that field is empty.
				if (next_action.equals(DETAIL_SCHEME)) {
					Intent intent = new Intent(getApplicationContext(), DetailActivity.class);
					intent.putExtra("data", data);
					startActivity(intent);
				} else if (next_action.equals(TEL_SCHEME)) {
					if (data.tel.length() > 0) {
						Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + data.tel));
						startActivity(intent);
					} else {
						Toast.makeText(this.getBaseContext(), getString(R.string.webview_action_tel_empty_message), Toast.LENGTH_SHORT).show();
					}
				} else if (next_action.equals(GOTOLOCATION_SCHEME)) {
					Intent intent = new Intent(getApplicationContext(), NavigationActivity.class);
					intent.putExtra("data", data);
					startActivity(intent);
				} else if (next_action.equals(WEB_SCHEME)) {
					if (data.pcUrl.length() > 0) {
						startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(data.pcUrl)));
					} else {
						Toast.makeText(this.getBaseContext(), getString(R.string.webview_action_web_empty_message), Toast.LENGTH_SHORT).show();
					}
				} else if (next_action.equals(COUPON_SCHEME)) {
					if (data.extraUrl.length() > 0) {
						startActivity(new Intent(getApplicationContext(), CouponActivity.class).putExtra("url", data.extraUrl));
					} else {
						Toast.makeText(this.getBaseContext(), getString(R.string.webview_action_coupon_empty_message), Toast.LENGTH_SHORT).show();
					}
				} else if (next_action.equals(SHARE_SCHEME)) {
					if (data.title.length() > 0) {
						Intent i =  new Intent(getApplicationContext(),ShareActivity.class);
						i.putExtra("title",data.title);
						// general_siteのURL指定がある場合はIDとサムネイルURLも渡す
						if(getString(R.string.rocketbox_general_site_url) != null
								&& getString(R.string.rocketbox_general_site_url).length() > 0) {
							i.putExtra("id",data.id);
							i.putExtra("thumbnailUrl",data.thumbnailLarge);
						}
						startActivity(i);
					} else {
						Toast.makeText(this.getBaseContext(), getString(R.string.webview_action_share_empty_message), Toast.LENGTH_SHORT).show();
					}

				}
				// The action is cleared after one use, so a later result cannot repeat it.
				next_action = "";

			}
		}
	}

	/**
	 * An anchor of 0.5,0.5 centres the pin icon on the item's coordinates; a null snippet makes
	 * the info window hide its second line.
	 */
	public  Marker addMarkerItem(BoxItem item, BitmapDescriptor icon, GoogleMap map, String snippet) {
		Marker marker = mMap.addMarker(new MarkerOptions()
		.anchor(0.5f, 0.5f)
		.position(new LatLng(item.latitude, item.longitude))
		.title(item.title)
		.snippet(snippet)
		.icon(icon));
		return marker;
	}

	public Marker addMarkerItem(BoxItem item, BitmapDescriptor icon, GoogleMap map) {
		return addMarkerItem(item, icon, map, null);
	}

	/**
	 * This only records the type; the matching tracking call happens at the end of setMode.
	 */
	private void setGoogleAnalyticsType(int type){
		mGoogleAnalyticsType = type;

	}
}
