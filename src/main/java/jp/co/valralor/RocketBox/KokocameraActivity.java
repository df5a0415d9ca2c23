/*
 * Shows frame items near the user and pictures already taken, either as two CoverFlow strips
 * switched by a radio group or as markers on a Google map, with title buttons or action bar items
 * to switch between list and map. On creation it loads taken pictures through
 * SQLiteDatabaseManager and waits once for a location, from the last known location, the GPS or
 * network providers, or a 60-second timeout. onLocationChanged then starts a
 * KokocameraRequestTask, and updateKokocameraItems filters the returned frames by distance and
 * refreshes the list and map. Choosing a selected frame opens CameraActivity, choosing a picture
 * opens KokocameraPictureActivity, and onActivityResult reloads the pictures afterwards. The
 * static flags bFrameFlag and bListFlag and the field mGoogleAnalyticsType track the shown tab and
 * view, so onResume reports the matching page through TrackerManager, while isOninit keeps the
 * handlers from reporting it a second time.
 */
package jp.co.valralor.RocketBox;

import android.annotation.SuppressLint;
import android.app.ActionBar;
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
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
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
import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class KokocameraActivity extends FragmentActivity implements LocationListener {
    /**
     * currentMode holds one of these three values; MODE_NOMAP keeps the list panel but hides both
     * switching controls, so the map can never be opened in that mode.
     */
    private static final int MODE_LIST = 0;
    private static final int MODE_MAP = 1;
    private static final int MODE_NOMAP = 2;
    private int currentMode;

    /**
     * Page kind that onResume reports; every tab or view change updates it, so returning from
     * another activity reports the page the user left, and the default GA_FRAME_LIST matches the
     * starting state of frame tab in list view.
     */
    private static final int GA_FRAME_MAP = 0;
    private static final int GA_FRAME_LIST = 1;
    private static final int GA_PHOTO_MAP = 2;
    private static final int GA_PHOTO_LIST = 3;
    private int mGoogleAnalyticsType = GA_FRAME_LIST;

    /**
     * Static, so they outlive this instance for as long as the process lives; bFrameFlag is true
     * while the frame tab is checked and bListFlag while the list view is shown, and the handlers
     * combine the two to pick one of the four page kinds.
     */
    private static boolean bFrameFlag = true;
    private static boolean bListFlag = true;

    private GoogleMap mMap;
    private SupportMapFragment mapFragment;
    private LinearLayout btnList;
    private LinearLayout btnMap;
    /**
     * Saved in onPause; while set, updateMap restores this view instead of fitting the camera to
     * the items, and it opens no info window for the first item.
     */
    private CameraPosition currentCameraPosition;
    private LinearLayout kokocameraList;
    private LinearLayout kokocameraMap;
    private CoverFlow frameList;
    private CoverFlow takedPicture;
    /**
     * updateKokocameraItems replaces frameListItems with a new list object, so updateList builds a
     * new adapter instead of notifying the old one; takedPictureItems is reloaded from the
     * database in onCreate and onActivityResult and turned into an empty list when the load
     * returns null.
     */
    private List<KokocameraItem> frameListItems;
    private List<KokocameraItem> takedPictureItems;
    private KokocameraItemAdapter frameListAdapter;
    private KokocameraItemAdapter takedPictureAdapter;
    private RadioGroup radioGroup;
    /**
     * Request codes passed to startActivityForResult and tested in onActivityResult to tell a new
     * picture from a returning picture view.
     */
    private static final int REQUEST_FRAME = 0;
    private static final int REQUEST_TAKED = 1;
    private List<KokocameraItem> items;
    /**
     * Ids of bookmarked items and of items with taken pictures, reloaded on each onResume;
     * updateMap checks membership in them to choose marker icons.
     */
    private List<Integer> bookmarkId;
    private List<Integer> kokocameraId;
    /**
     * Item ids for the two action bar items added in onCreateOptionsMenu and switched on in
     * onOptionsItemSelected.
     */
    private static final int MENU_LIST = 0;
    private static final int MENU_MAP = 1;
    /**
     * onLocationChanged sets this to null after the first fix or timeout, which makes the location
     * wait one-shot: later onResume calls skip the dialog, the timer and the provider requests.
     */
    private LocationManager locationManager;
    private Location myLocation;
    private ProgressDialog progressDialog;
    private Handler locationTimeoutHandler;
    private Timer locationTimeout;
    private TextView coverFlowTitle;
    /**
     * True while onCreate, onActivityResult or onResume run; the click, menu and tab handlers skip
     * their TrackerManager calls then, because onResume reports the current page once by itself.
     */
    private boolean isOninit = false;
    private LinearLayout shareLayout;
    private ImageView twitterMark;
    private ImageView facebookMark;
    private ImageView weiboMark;
    private boolean isOnActivityResult = true;

    /**
     * Maps each marker on the map to the index of its item in the list shown when updateMap built
     * it, so an info-window click can find the item; it is cleared and refilled together with the
     * markers.
     */
    private HashMap<Marker, Integer> markerMap;
    /**
     * Item whose info window was last clicked; updateMap opens that marker's window again after
     * rebuilding the markers, and a tap on the map itself clears it.
     */
    private KokocameraItem lastInfoItem;

    /**
     * Marker icons built once in onCreate; the iconNara ones are only loaded when
     * customize_for_naratabi is "1" and stay null otherwise, and updateMap only uses them under
     * that same check.
     */
    private BitmapDescriptor iconNormal;
    private BitmapDescriptor iconBookmark;
    private BitmapDescriptor iconKokocamera;
    private BitmapDescriptor iconNaraTemple;
    private BitmapDescriptor iconNaraPark;
    private BitmapDescriptor iconNaraCar;
    private BitmapDescriptor iconNaraCultural;
    private BitmapDescriptor iconNaraEvent;
    private BitmapDescriptor iconNaraGourmet;
    private BitmapDescriptor iconNaraInformation;
    private BitmapDescriptor iconNaraToilet;
    private BitmapDescriptor iconNaraTumulus;

    /**
     * Static; set by updateKokocameraItems when no frame lies within range, so switching back to
     * the frame tab repeats the empty message only after a result has arrived.
     */
    private static boolean noFrame = false;

    @SuppressLint("NewApi")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Marks creation so handlers fired during setup report nothing; onResume reports the page
        // afterwards and clears the flag at its end.
        isOninit = true;
        // Before Honeycomb the custom title feature must be requested before setContentView and
        // filled in after it, which is why the version check appears twice around that call; newer
        // versions use the action bar with an up arrow instead.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
            requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
        } else {
            ActionBar actionBar = getActionBar();
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
        setContentView(R.layout.kokocamera);
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
            getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.title);
            LinearLayout title = (LinearLayout) findViewById(R.id.title);
            TitleRightLayout titleRight = new TitleRightLayout(this);
            title.addView(titleRight);
            // These title buttons do the same as the action bar items in onOptionsItemSelected:
            // switch the view, report the new page kind chosen by bFrameFlag unless isOninit is
            // set, and record the view in bListFlag. setMode shows only the button leading to the
            // other view.
            btnList = titleRight.addButton(R.drawable.title_icon_list,
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            setMode(MODE_LIST);
                            if(!isOninit)
                            {
                                if (bFrameFlag) {
                                	TrackerManager.trackingPageCamera_frameList();
                                    mGoogleAnalyticsType = GA_FRAME_LIST;
                                } else {
                                	TrackerManager.trackingPageCamera_photoList();
                                    mGoogleAnalyticsType = GA_PHOTO_LIST;
                                }
                            }
                            bListFlag = true;
                        }
                    });
            btnMap = titleRight.addButton(R.drawable.title_icon_map,
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            setMode(MODE_MAP);
                            if(!isOninit)
                            {
                                if (bFrameFlag) {
                                	TrackerManager.trackingPageCamera_frameMap();
                                    mGoogleAnalyticsType = GA_FRAME_MAP;
                                } else {
                                	TrackerManager.trackingPageCamera_photoMap();
                                    mGoogleAnalyticsType = GA_PHOTO_MAP;
                                }
                            }
                            bListFlag = false;
                        }
                    });
        }
        TextView subTitle = (TextView) findViewById(R.id.subTitleText);
        subTitle.setText(R.string.kokocamera);

        kokocameraList = (LinearLayout) findViewById(R.id.kokocameraList);
        coverFlowTitle = (TextView) findViewById(R.id.coverFlowTitle);
        shareLayout = (LinearLayout) findViewById(R.id.shareLayout);
        twitterMark = (ImageView) findViewById(R.id.twitterMark);
        facebookMark = (ImageView) findViewById(R.id.facebookMark);
        // When weibo_use is "1" a third share mark is added after a spacer that copies the layout
        // params of intervalView, so it lines up with the other two; otherwise weiboMark stays
        // null and the selection handler skips it.
        if (getString(R.string.weibo_use).matches("1")) {
            weiboMark = new ImageView(getApplicationContext());
            weiboMark.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
            weiboMark.setImageResource(R.drawable.share_weibo_off);
            View intervalView = new View(getApplicationContext());
            intervalView.setLayoutParams(findViewById(R.id.intervalView).getLayoutParams());
            shareLayout.addView(intervalView);
            shareLayout.addView(weiboMark);
        } else {
            weiboMark = null;
        }

        // Starts empty; frames arrive only after the location wait and the request have finished,
        // through updateKokocameraItems.
        frameListItems = new ArrayList<KokocameraItem>();
        frameListAdapter = new KokocameraItemAdapterFrame(this, frameListItems);
        frameList = (CoverFlow) findViewById(R.id.frameList);
        frameList.setAdapter(frameListAdapter);
        frameList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View v,
                                    int position, long id) {
                // Only a click on the item that is already selected opens the camera; a click on
                // any other item does nothing in this handler.
                if (id == frameList.getSelectedItemId()) {
                    Intent intent = new Intent(getApplicationContext(),
                            CameraActivity.class);
                    intent.putExtra("data",
                            frameListItems.get(position));
                    startActivityForResult(intent, REQUEST_FRAME);
                }
            }
        });
        frameList.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // position indexes frameListItems, which must be the list behind the current
                // adapter; updateList keeps the two matched by building a new adapter whenever the
                // list is replaced.
                coverFlowTitle.setText(frameListItems.get(position).getFrameTitle());
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        // A null result from the database becomes an empty list, so later size checks and adapters
        // never see null.
        takedPictureItems = SQLiteDatabaseManager
                .selectKokocamera(getApplicationContext());
        if (takedPictureItems == null) {
            takedPictureItems = new ArrayList<KokocameraItem>();
        }
        takedPictureAdapter = new KokocameraItemAdapterTaked(this,
                takedPictureItems);
        takedPicture = (CoverFlow) findViewById(R.id.takedPicture);
        takedPicture.setAdapter(takedPictureAdapter);
        takedPicture.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View v,
                                    int position, long id) {
                if (id == takedPicture.getSelectedItemId()) {
                    Intent intent = new Intent(getApplicationContext(),
                            KokocameraPictureActivity.class);
                    intent.putExtra("data",
                            takedPictureItems.get(position));
                    startActivityForResult(intent, REQUEST_TAKED);
                }
            }
        });
        takedPicture.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                KokocameraItem item = takedPictureItems.get(position);
                coverFlowTitle.setText(item.getFrameTitle());
                // Each share mark shows its on or off image according to the flags of the selected
                // picture.
                twitterMark.setImageResource(item.isTwitter ? R.drawable.share_twitter_on : R.drawable.share_twitter_off);
                facebookMark.setImageResource(item.isFacebook ? R.drawable.share_facebook_on : R.drawable.share_facebook_off);
                if (weiboMark != null) {
                    weiboMark.setImageResource(item.isWeibo ? R.drawable.share_weibo_on : R.drawable.share_weibo_off);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        kokocameraMap = (LinearLayout) findViewById(R.id.kokocameraMap);

        iconNormal = BitmapDescriptorFactory.fromResource(R.drawable.map_pin_normal);
        iconBookmark = BitmapDescriptorFactory.fromResource(R.drawable.map_pin_bookmark);
        iconKokocamera = BitmapDescriptorFactory.fromResource(R.drawable.map_pin_kokocamera);
        if (getString(R.string.customize_for_naratabi).equals("1")) {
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

        // When rocketbox_kokocamera_activation_disable is "1" the activity stays in MODE_NOMAP;
        // otherwise it starts in the list view.
        if (getString(R.string.rocketbox_kokocamera_activation_disable)
                .equals("1")) {
            setMode(MODE_NOMAP);
        } else {
            setMode(MODE_LIST);
        }

        radioGroup = (RadioGroup) findViewById(R.id.radioGroup);
        radioGroup
                .setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                    public void onCheckedChanged(RadioGroup group,
                                                 int checkedId) {
                        // Shows one strip and hides the other, and always sets
                        // mGoogleAnalyticsType from bListFlag, but reports the page only outside
                        // creation, a result or a resume. The title then follows the selected item
                        // of the strip now shown.
                        if (checkedId == R.id.radioFrameList) {
                            frameList.setVisibility(View.VISIBLE);
                            takedPicture.setVisibility(View.GONE);

                            if (bListFlag){
                                mGoogleAnalyticsType = GA_FRAME_LIST;
                            }
                            else{
                                mGoogleAnalyticsType = GA_FRAME_MAP;
                            }

                            if(!isOninit)
                            {
                                if (bListFlag) {
                                    TrackerManager.trackingPageCamera_frameList();
                                    mGoogleAnalyticsType = GA_FRAME_LIST;
                                } else {
                                    TrackerManager.trackingPageCamera_frameMap();
                                    mGoogleAnalyticsType = GA_FRAME_MAP;
                                }
                            }

                            bFrameFlag = true;
                            if (frameListItems.size() > 0) {
                                // getSelectedItemPosition is used as an index only when the list
                                // is non-empty.
                                coverFlowTitle.setText(frameListItems.get(frameList.getSelectedItemPosition()).getFrameTitle());
                            } else {
                                coverFlowTitle.setText("");
                                // The empty-frames message appears only once updateKokocameraItems
                                // has found no frame, so the first tab check in onCreate stays
                                // quiet.
                                if (noFrame)
                                    Toast.makeText(KokocameraActivity.this, getString(R.string.kokocamera_take_empty_message), Toast.LENGTH_SHORT).show();
                            }
                            // Share marks describe taken pictures only, so they are hidden on the
                            // frame tab.
                            shareLayout.setVisibility(View.INVISIBLE);
                        } else if (checkedId == R.id.radioTakedPicture) {
                            frameList.setVisibility(View.GONE);
                            takedPicture.setVisibility(View.VISIBLE);

                            if (bListFlag){
                                mGoogleAnalyticsType = GA_PHOTO_LIST;
                            }
                            else{
                                mGoogleAnalyticsType = GA_PHOTO_MAP;
                            }

                            if(!isOninit)
                            {
                                if (bListFlag) {
                                    TrackerManager.trackingPageCamera_photoList();
                                    mGoogleAnalyticsType = GA_PHOTO_LIST;
                                } else {
                                    TrackerManager.trackingPageCamera_photoMap();
                                    mGoogleAnalyticsType = GA_PHOTO_MAP;
                                }
                            }
                            bFrameFlag = false;

                            // On the pictures tab an empty list always shows its message, unlike
                            // the frame tab.
                            if (takedPictureItems.size() > 0) {
                                coverFlowTitle.setText(takedPictureItems.get(takedPicture.getSelectedItemPosition()).getFrameTitle());
                                shareLayout.setVisibility(View.VISIBLE);
                            } else {
                                coverFlowTitle.setText("");
                                shareLayout.setVisibility(View.INVISIBLE);
                                Toast.makeText(KokocameraActivity.this, getString(R.string.kokocamera_taked_enpty_message), Toast.LENGTH_SHORT).show();
                            }
                        }
                        // Rebuilds the markers for the newly checked list once the map exists;
                        // before setupMap has run mMap is null and this is skipped.
                        if (mMap != null) {
                            updateMap();
                        }
                    }
                });

        // Cleared before the first tab check, so a value left by an earlier instance cannot show
        // the empty message.
        noFrame = false;
        // bListFlag is static too; this instance starts in the list, as setMode above shows.
        bListFlag = true;
        radioGroup.check(R.id.radioFrameList);

        myLocation = null;
        locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        if (locationManager != null) {
            Location lastLoc = BestLocationManager
                    .getLastKnownLocation(locationManager);
            // A last known location is handled at once, which also sets locationManager to null,
            // so onResume then shows no searching dialog.
            if (lastLoc != null) {
                onLocationChanged(lastLoc);
            }
        }
    }

    /*
     * onResume
     *
     * @see android.app.Activity#onResume()
     */
    @Override
    protected void onResume() {
        super.onResume();
        isOninit = true;

        // Reports the page the user left, or the one set in onCreate or onActivityResult; the
        // handlers stayed quiet during those because isOninit was true.
        switch (mGoogleAnalyticsType) {
            case GA_FRAME_MAP:
                TrackerManager.trackingPageCamera_frameMap();
                break;
            case GA_FRAME_LIST:
                TrackerManager.trackingPageCamera_frameList();
                break;
            case GA_PHOTO_MAP:
                TrackerManager.trackingPageCamera_photoMap();
                break;
            case GA_PHOTO_LIST:
                TrackerManager.trackingPageCamera_photoList();
                break;
        }

        // Waits for a location only while the manager is still set and no location is known. The
        // dialog is created once; the 60000 ms timer fires on the Timer's own thread, so it posts
        // through a Handler made here on the main thread and calls onLocationChanged(null) there.
        if (locationManager != null && myLocation == null) {
            if (progressDialog == null) {
                progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.searching));
                progressDialog.setCanceledOnTouchOutside(false);
                progressDialog.show();
            }
            locationTimeoutHandler = new Handler();
            locationTimeout = new Timer(true);
            locationTimeout.schedule(new TimerTask() {
                public void run() {
                    locationTimeoutHandler.post(new Runnable() {
                        public void run() {
                            onLocationChanged((Location) null);
                        }
                    });
                }
            }, 60000);

            // With neither GPS nor network enabled the wait ends at once with a null location;
            // otherwise each enabled provider reports at most every 10000 ms and 10 m of movement,
            // and the first report ends the wait.
            if (!locationManager
                    .isProviderEnabled(LocationManager.GPS_PROVIDER)
                    && !locationManager
                    .isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
                onLocationChanged((Location) null);
            } else {
                if (locationManager
                        .isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                    locationManager.requestLocationUpdates(
                            LocationManager.GPS_PROVIDER, 10000, 10, this);
                }
                if (locationManager
                        .isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
                    locationManager.requestLocationUpdates(
                            LocationManager.NETWORK_PROVIDER, 10000, 10, this);
                }
            }
        }
        // Reloaded on each resume because bookmarks and pictures can change while other activities
        // are shown; updateMap reads both lists for marker icons.
        bookmarkId = SQLiteDatabaseManager
                .selectBookmarkId(getApplicationContext());
        kokocameraId = SQLiteDatabaseManager
                .selectKokocameraId(getApplicationContext());
        updateList();
        if (mMap != null) {
            updateMap();
        }
        // Handler reports are allowed again from here.
        isOninit = false;
        isOnActivityResult = false;
    }

    /*
     * onPause
     *
     * @see android.app.Activity#onPause()
     */
    @Override
    protected void onPause() {
        // Location updates stop while the activity is paused.
        if (locationManager != null) {
            locationManager.removeUpdates(this);
        }
        // onResume starts the wait for a fix again, with a new timer.
        if (locationTimeout != null) {
            locationTimeout.cancel();
            locationTimeout = null;
        }
        // The saved camera lets updateMap restore the user's view on resume instead of fitting it
        // to the items again.
        if (mMap != null) {
            currentCameraPosition = mMap.getCameraPosition();

        }
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // Clears the static image caches of ImageDownloadTask and KokocameraItemAdapterTaked when
        // the activity ends.
        ImageDownloadTask.clearCache();
        KokocameraItemAdapterTaked.clearCache();
        super.onDestroy();
    }

    /*
     * onCreateOptionsMenu
     *
     * @see android.app.Activity#onCreateOptionsMenu(android.view.Menu)
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        // Items are added in the order List, Map, so onPrepareOptionsMenu can address them as
        // getItem(0) and getItem(1); older versions use the title buttons instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            MenuItem listItem = menu.add(0, MENU_LIST, 0, "List").setIcon(R.drawable.title_icon_list);
            listItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            MenuItem mapItem = menu.add(0, MENU_MAP, 1, "Map").setIcon(R.drawable.title_icon_map);
            mapItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        }
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            // Only the item for the other view is shown: list mode shows Map, map mode shows List,
            // and MODE_NOMAP hides both. setMode calls invalidateOptionsMenu, so this runs after
            // every mode change.
            if (currentMode == MODE_LIST) {
                menu.getItem(0).setVisible(false);
                menu.getItem(1).setVisible(true);
            } else if (currentMode == MODE_MAP) {
                menu.getItem(0).setVisible(true);
                menu.getItem(1).setVisible(false);
            } else {
                menu.getItem(0).setVisible(false);
                menu.getItem(1).setVisible(false);
            }
        }
        return true;
    }

    /*
     * onOptionsItemSelected
     *
     * @see android.app.Activity#onOptionsItemSelected(android.view.MenuItem)
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        super.onOptionsItemSelected(item);
        // Same steps as the title buttons built in onCreate; the home arrow finishes the activity.
        // Always returns true, whether or not the item was handled.
        switch (item.getItemId()) {
            case MENU_LIST:
                setMode(MODE_LIST);
                if (!isOninit) {
                    if (bFrameFlag) {
                        TrackerManager.trackingPageCamera_frameList();
                        mGoogleAnalyticsType = GA_FRAME_LIST;
                    } else {
                        TrackerManager.trackingPageCamera_photoList();
                        mGoogleAnalyticsType = GA_PHOTO_LIST;
                    }
                }
                bListFlag = true;
                break;
            case MENU_MAP:
                setMode(MODE_MAP);
                if (!isOninit) {
                    if (bFrameFlag) {
                        TrackerManager.trackingPageCamera_frameMap();
                        mGoogleAnalyticsType = GA_FRAME_MAP;
                    } else {
                        TrackerManager.trackingPageCamera_photoMap();
                        mGoogleAnalyticsType = GA_PHOTO_MAP;
                    }
                }
                bListFlag = false;
                break;
            case android.R.id.home:
                finish();
                break;
            default:
                break;
        }
        return true;
    }

    /*
     * onActivityResult
     *
     * @see
     * android.app.Activity#onActivityResult(int, int, android.content.Intent)
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode != RESULT_OK) {
            isOnActivityResult = true;
        }
        Log.d("KokocameraActivity", "onActivityResult");
        // Set before radioGroup.check so the tab handler does not report; onResume, which follows
        // a result, reports mGoogleAnalyticsType instead.
        isOninit = true;
        if (resultCode == RESULT_OK) {
            if (requestCode == REQUEST_FRAME) {
                // A frame result is expected to carry the new picture's "id" extra; getInt returns
                // 0 when it is absent, and then only an item with id 0 would be selected.
                Bundle bundle = data.getExtras();
                int id = bundle.getInt("id");

                // Reloads the pictures so the new one is included, and gives the strip a new
                // adapter over the new list.
                takedPictureItems = SQLiteDatabaseManager
                        .selectKokocamera(getApplicationContext());
                if (takedPictureItems == null) {
                    takedPictureItems = new ArrayList<KokocameraItem>();
                }
                takedPictureAdapter = new KokocameraItemAdapterTaked(this,
                        takedPictureItems);
                takedPicture.setAdapter(takedPictureAdapter);
                takedPicture.invalidate();
                if (getString(R.string.rocketbox_kokocamera_activation_disable).equals("1")) {
                    setMode(MODE_NOMAP);
                } else {
                    setMode(MODE_LIST);
                    // Switches to the picture list; in MODE_NOMAP these fields are left alone and
                    // the tab handler sets mGoogleAnalyticsType from bListFlag.
                    mGoogleAnalyticsType = GA_PHOTO_LIST;
                    bFrameFlag = false;
                    bListFlag = true;
                }
                radioGroup.check(R.id.radioTakedPicture);

                // Linear search for the new picture's id; if none matches, the strip keeps
                // whatever selection the new adapter gave it.
                int count = takedPictureItems.size();
                int position;
                for (position = 0; position < count; position++) {
                    if (takedPictureItems.get(position).id == id) {
                        takedPicture.setSelection(position);
                        break;
                    }
                }

                Toast.makeText(this,
                        getString(R.string.kokocamera_complete),
                        Toast.LENGTH_SHORT).show();
            } else if (requestCode == REQUEST_TAKED) {
                // After KokocameraPictureActivity returns OK the list is reloaded and the delete
                // message shown, so a removed picture disappears from the strip.
                takedPictureItems = SQLiteDatabaseManager
                        .selectKokocamera(getApplicationContext());
                if (takedPictureItems == null) {
                    takedPictureItems = new ArrayList<KokocameraItem>();
                }
                takedPictureAdapter = new KokocameraItemAdapterTaked(this,
                        takedPictureItems);
                takedPicture.setAdapter(takedPictureAdapter);
                takedPicture.invalidate();

                setMode(MODE_LIST);
                bListFlag = true;
                mGoogleAnalyticsType = GA_PHOTO_LIST;

                radioGroup.check(R.id.radioTakedPicture);

                // An empty list leaves no selected item to take the title or share marks from, so
                // both are cleared here.
                if (takedPictureItems.size() == 0){
                    coverFlowTitle.setText("");
                    shareLayout.setVisibility(View.INVISIBLE);
                }

                Toast.makeText(this,
                        getString(R.string.kokocamera_delete_message),
                        Toast.LENGTH_SHORT).show();
            }
        }
    }

    /*
     * onLocationChanged
     *
     * @see
     * android.location.LocationListener#onLocationChanged(android.location.Location
     * )
     */
    @Override
    public void onLocationChanged(Location location) {
        // Called by a provider, by the timeout or onResume with null, or by onCreate with a last
        // known location. Each call ends the wait: timer, updates, manager and dialog are all
        // dropped, so further reports are not requested.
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

        // Stays null after a timeout or with no provider, and updateKokocameraItems and updateMap
        // then fall back accordingly.
        myLocation = location;

        // When rocketbox_category_id is "77" the request lists the category with a fixed
        // sub_category_id and no position, so it is sent even with a null location.
        if (getString(R.string.rocketbox_category_id).equals("77")) {
            // receive kokocamera
            KokocameraRequestTask task = new KokocameraRequestTask(this);
            String url = getString(R.string.rocketbox_contents_list_url)
                    + "?media_key="
                    + getString(R.string.rocketbox_media_key)
                    + "&category_id="
                    + getString(R.string.rocketbox_category_id)
                    + "&sub_category_id=713";
            // rocketbox_contents_preview_mode "1" adds pe=off to either request.
            if (getString(R.string.rocketbox_contents_preview_mode).equals("1")) {
                url += "&pe=off";
            }
            task.execute(url);
        }else{
            // Otherwise the request needs a position; without one only the no_location message is
            // shown.
            if (myLocation != null) {
                KokocameraRequestTask task = new KokocameraRequestTask(this);
                // search radius in degrees (about 0.009 degrees per km), doubled
                String url = getString(R.string.rocketbox_contents_list_url)
                        + "?media_key="
                        + getString(R.string.rocketbox_media_key)
                        + "&category_id="
                        + getString(R.string.rocketbox_category_id)
                        + "&lat=" + myLocation.getLatitude() + "&lon="
                        + myLocation.getLongitude()
                        + "&r="
                        + (Double.parseDouble(getString(R.string.rocketbox_kokocamera_m))
                        / 1000.0 * 0.009 * 2.0);
                if (getString(R.string.rocketbox_contents_preview_mode).equals(
                        "1")) {
                    url += "&pe=off";
                }
                task.execute(url);
            } else {
                Toast.makeText(this, getString(R.string.no_location),
                        Toast.LENGTH_SHORT).show();
            }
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

    /**
     * Keeps the listed frames that lie within rocketbox_kokocamera_m meters of myLocation; without
     * a location the kept list is empty. The result replaces frameListItems before the list and
     * map are rebuilt. For example, with a scope of 500, an item 500.9 m away is truncated to 500
     * and kept, while one 501.2 m away becomes 501 and is dropped.
     */
    public void updateKokocameraItems(List<KokocameraItem> items) {
        List<KokocameraItem> resultItems = new ArrayList<KokocameraItem>();

        int distanceScope = Integer
                .valueOf(getString(R.string.rocketbox_kokocamera_m));
        if (myLocation != null) {
            for (KokocameraItem item : items) {
                // distanceBetween writes the distance in meters into results[0]; the other two
                // slots receive bearings, which are unused here.
                float[] results = {0, 0, 0};
                Location.distanceBetween(myLocation.getLatitude(),
                        myLocation.getLongitude(), item.latitude,
                        item.longitude, results);
                int distance = (int) results[0];
                if (distance <= distanceScope) {
                    resultItems.add(item);
                }
            }
        }

        frameListItems = resultItems;

        updateList();
        if (mMap != null) {
            updateMap();
        }
        // noFrame records the empty result so later switches back to the frame tab repeat the
        // message.
        if (resultItems.size() == 0) {
            noFrame = true;
            Toast.makeText(this, getString(R.string.kokocamera_take_empty_message),
                    Toast.LENGTH_SHORT).show();
        } else {
            noFrame = false;
        }

        // open the camera directly for the frame passed in by navigation
        Bundle extras = getIntent().getExtras();
        // A "navigation" extra of 0, or a missing one since getInt then returns 0, means no frame
        // to open; otherwise the first frame with that id is selected and the camera opened for
        // it.
        if (extras != null) {
            int navigation = extras.getInt("navigation");
            if (navigation != 0) {
                int count = frameListItems.size();
                int position;
                for (position = 0; position < count; position++) {
                    if (navigation == frameListItems.get(position).id) {
                        frameList.setSelection(position);
                        Intent intent = new Intent(getApplicationContext(), CameraActivity.class);
                        intent.putExtra("data", frameListItems.get(position));
                        startActivityForResult(intent, REQUEST_FRAME);
                        break;
                    }
                }
            }
        }
    }

    /**
     * Builds a new adapter because frameListItems may now be a different list object from the one
     * the old adapter holds.
     */
    public void updateList() {
        frameListAdapter = new KokocameraItemAdapterFrame(this,
                frameListItems);
        frameList.setAdapter(frameListAdapter);
    }

    /**
     * Rebuilds the markers for the checked tab and positions the camera. The center is the first
     * item, else the user's location, else the default coordinates read from resources.
     */
    private void updateMap() {

        List<KokocameraItem> items = new ArrayList<KokocameraItem>();
        if (radioGroup.getCheckedRadioButtonId() == R.id.radioFrameList) {
            items = frameListItems;
        } else if (radioGroup.getCheckedRadioButtonId() == R.id.radioTakedPicture) {
            items = takedPictureItems;
        }

        double lat;
        double lon;
        if (items.size() > 0) {
            KokocameraItem item = items.get(0);
            lat = item.latitude;
            lon = item.longitude;
        } else {
            if (myLocation != null) {
                lat = myLocation.getLatitude();
                lon = myLocation.getLongitude();
            } else {
                lat = Double.valueOf(getString(R.string.mapview_default_latitude));
                lon = Double.valueOf(getString(R.string.mapview_default_longitude));
            }
        }

        CameraPosition cameraPosition = new CameraPosition.Builder().target(
                new LatLng(lat, lon)).build();
        CameraUpdate cameraUpdate = CameraUpdateFactory
                .newCameraPosition(cameraPosition);
        mMap.moveCamera(cameraUpdate);

        // The larger of the widest latitude and longitude offsets from the center sets a square
        // box, at least 0.01 degrees each way. For example, center 35.000, 135.000 plus an item at
        // 35.003, 135.020 gives latRange 0.003 and lonRange 0.020, so the box spans 34.980 to
        // 35.020 and 134.980 to 135.020; a single item gives 0.01.
        double standardRange = 0;
        double latRange = 0;
        double lonRange = 0;

        // widest offset of any item from the center
        for (KokocameraItem item : items) {
            double latDiff = Math.abs(lat - item.latitude);
            if (latDiff > latRange) {
                latRange = latDiff;
            }

            double lonDiff = Math.abs(lon - item.longitude);
            if (lonDiff > lonRange) {
                lonRange = lonDiff;
            }
        }

        if (latRange > lonRange) {
            standardRange = latRange;
        } else {
            standardRange = lonRange;
        }
        if (standardRange < 0.01f) {
            standardRange = 0.01f;
        }

        LatLngBounds.Builder boundsBuilder;
        final LatLngBounds bounds;
        // Without a saved camera, the box is applied in a camera-change listener that the
        // moveCamera above triggers, with 50 pixels of padding; the listener removes itself after
        // one call so the user's own moves are not snapped back. With a saved camera, the view
        // from onPause is restored.
        if (currentCameraPosition == null) {
            boundsBuilder = new LatLngBounds.Builder();
            boundsBuilder.include(new LatLng(lat - standardRange, lon
                    - standardRange))
                    .include(new LatLng(lat + standardRange, lon
                            + standardRange));

            bounds = boundsBuilder.build();

            // fit the bounds once the map has been laid out
            mMap.setOnCameraChangeListener(new GoogleMap.OnCameraChangeListener() {

                @Override
                public void onCameraChange(CameraPosition cameraPosition) {
                    mMap.moveCamera(CameraUpdateFactory.newLatLngBounds(bounds,
                            50));
                    mMap.setOnCameraChangeListener(null);
                }
            });
        } else {
            mMap.moveCamera(CameraUpdateFactory
                    .newCameraPosition(currentCameraPosition));
        }

        // lastId selects the first item's info window for opening, only on a fresh fit; with a
        // saved camera it stays 0.
        int lastId = 0;
        if (items.size() > 0 && currentCameraPosition == null) {
            KokocameraItem item = items.get(0);
            lastId = item.id;
        }

        // Old markers are removed before new ones are added, so markerMap is emptied as well and
        // the indexes restart at 0 in list order.
        mMap.clear();

        Marker marker;
        if (markerMap == null) {
            markerMap = new HashMap<Marker, Integer>();
        } else {
            markerMap.clear();
        }

        Integer num = 0;
        for (KokocameraItem item : items) {
            // With customize_for_naratabi set to "1", subCategoryId 1 to 101 gets the event icon,
            // 200 to 207 each get their own icon, and anything else the normal pin. Otherwise a
            // taken-picture id wins over a bookmark, and only bookmark markers carry a snippet,
            // the bookmark_done text.
            if (getString(R.string.customize_for_naratabi).equals("1")) {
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
                if (kokocameraId.indexOf(item.id) != -1) {
                    marker = addMarkerItem(item, iconKokocamera, mMap);
                } else if (bookmarkId.indexOf(item.id) != -1) {
                    marker = addMarkerItem(item, iconBookmark, mMap, getApplicationContext().getString(R.string.bookmark_done));
                } else {
                    marker = addMarkerItem(item, iconNormal, mMap);
                }
            }

            // The stored index is the item's position in items, which is frameListItems or
            // takedPictureItems; the info-window click reads it back from the list checked at that
            // moment.
            markerMap.put(marker, num);

            // show the info window of the first item, or of the last one opened
            if (item.id == lastId && currentCameraPosition == null) {
                marker.showInfoWindow();
            } else {
                if ((lastInfoItem != null) && (lastInfoItem.id == item.id)) {
                    marker.showInfoWindow();
                }
            }
            num++;
        }
    }

    /**
     * Records the mode and toggles the list and map panels; MODE_MAP creates the map first through
     * setupMap. Before Honeycomb the title buttons show only the way to the other view, or none in
     * MODE_NOMAP; later versions rebuild the action bar menu through onPrepareOptionsMenu instead.
     */
    private void setMode(int mode) {
        currentMode = mode;
        if (mode == MODE_LIST) {
            kokocameraList.setVisibility(View.VISIBLE);
            kokocameraMap.setVisibility(View.GONE);
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
                btnList.setVisibility(View.GONE);
                btnMap.setVisibility(View.VISIBLE);
            }
        } else if (mode == MODE_MAP) {
            setupMap();
            kokocameraList.setVisibility(View.GONE);
            kokocameraMap.setVisibility(View.VISIBLE);
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
                btnList.setVisibility(View.VISIBLE);
                btnMap.setVisibility(View.GONE);
            }
        } else if (mode == MODE_NOMAP) {
            kokocameraList.setVisibility(View.VISIBLE);
            kokocameraMap.setVisibility(View.GONE);
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
                btnList.setVisibility(View.GONE);
                btnMap.setVisibility(View.GONE);
            }
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            invalidateOptionsMenu();
        }
    }

    /**
     * Exposes the checked tab id to code holding this activity.
     */
    public int getCheckedRadioButtonId() {
        return radioGroup.getCheckedRadioButtonId();
    }

    /**
     * The 0.5, 0.5 anchor centers the icon on the item's position; the marker is titled with
     * item.title, and a null snippet makes the info window hide its second line.
     */
    public Marker addMarkerItem(KokocameraItem item, BitmapDescriptor icon, GoogleMap map, String snippet) {
        return mMap.addMarker(new MarkerOptions()
                .anchor(0.5f, 0.5f)
                .position(new LatLng(item.latitude, item.longitude))
                .title(item.title)
                .snippet(snippet)
                .icon(icon));
    }

    /**
     * Overload for markers without a snippet.
     */
    public Marker addMarkerItem(KokocameraItem item, BitmapDescriptor icon, GoogleMap map) {
        return addMarkerItem(item, icon, map, null);
    }

    /**
     * The body runs only while mMap is null, so the listeners are set once and later calls do
     * nothing. The map comes from the fragment R.id.mapView2 through getMap, with the my-location
     * layer enabled.
     */
    private void setupMap() {
        if (mMap == null) {
            FragmentManager fragmentManager = getSupportFragmentManager();
            mapFragment = (SupportMapFragment) fragmentManager.findFragmentById(R.id.mapView2);
            mMap = mapFragment.getMap();

            mMap.setMyLocationEnabled(true);

            mMap.setOnInfoWindowClickListener(new GoogleMap.OnInfoWindowClickListener() {
                @Override
                public void onInfoWindowClick(Marker marker) {
                    List<KokocameraItem> items = new ArrayList<KokocameraItem>();
                    Intent intent = null;
                    // The checked tab decides both the list the marker index refers to and the
                    // activity to open; the request code follows that list, so a returning picture
                    // view is handled as REQUEST_TAKED.
                    if (radioGroup.getCheckedRadioButtonId() == R.id.radioFrameList) {
                        items = frameListItems;
                        intent = new Intent(KokocameraActivity.this.getApplicationContext(), CameraActivity.class);
                    } else if (radioGroup.getCheckedRadioButtonId() == R.id.radioTakedPicture) {
                        items = takedPictureItems;
                        intent = new Intent(KokocameraActivity.this.getApplicationContext(), KokocameraPictureActivity.class);
                    }
                    KokocameraItem item = items.get(markerMap.get(marker));
                    // Remembered so updateMap opens this marker's window again after the user
                    // returns.
                    lastInfoItem = item;
                    if (intent != null) {
                        intent.putExtra("data", item);
                        startActivityForResult(intent, items == takedPictureItems ? REQUEST_TAKED : REQUEST_FRAME);
                    }
                }
            });

            mMap.setOnMapClickListener(new GoogleMap.OnMapClickListener() {
                @Override
                public void onMapClick(LatLng latLng) {
                    // A tap on the map forgets the last opened item, so the next rebuild opens no
                    // window for it.
                    lastInfoItem = null;
                }
            });

            mMap.setInfoWindowAdapter(new GoogleMap.InfoWindowAdapter() {

                @Override
                public View getInfoWindow(Marker marker) {
                    // Returning a view from getInfoWindow replaces the whole window, so
                    // getInfoContents is not consulted and returns null.
                    View v = getLayoutInflater().inflate(R.layout.info_window, null);
                    TextView title = (TextView) v.findViewById(R.id.item_title);
                    TextView subTitle = (TextView) v.findViewById(R.id.item_snippet);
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

            // Fills the map right after creating it; later refreshes come from onResume, tab
            // changes and new results.
            updateMap();
        }
    }
}
