/*
 * Guides the user toward a box's coordinates with a rotating arrow and a progress meter. onCreate
 * reads the box item from the intent, fills the title and address, picks an orientation sensor,
 * and takes the last known location as the first fix; without one it waits up to 60 seconds behind
 * a progress dialog. onLocationChanged handles both the first fix (null meaning none arrived) and
 * later updates: it recomputes distance and bearing, feeds the meter view and shows the arrival
 * dialog once the distance falls within the alert range. Sensor events store the azimuth, and a
 * timer started in onResume eases the arrow toward bearing minus azimuth; onPause stops the timer,
 * sensor and location updates.
 */
package jp.co.valralor.RocketBox;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import tw.com.dortelix.japanwalker.BuildConfig;

//ナビゲーション表示画面
//以下の3つのSDKクラスを継承
//LocationListener：位置情報の取得
//SensorEventListener：センサーの変化検知
//Activity：画面管理
public class NavigationActivity
	extends Activity
	implements LocationListener, SensorEventListener
{
	//画面オブジェクト
	private NavigationMeterView meterView;	//ナビゲーションバー
	/**
	 * Turned by rotateArrow through its image matrix, pivoting on the bitmap center found in
	 * onCreate.
	 */
	private ImageView arrow;				//進むべき方向の矢印アイコン
	
	private ProgressDialog progressDialog;
	
	private BoxItem data;				//宝箱情報
	private Location myLocation;		//現在地情報
	
	/**
	 * Distance at the first fix, used as the meter's full length; progress is goal minus the
	 * latest distance.
	 */
	private int goal;					//目的地までの距離
	private int distance;				//現在地と目的地の距離
	
	/**
	 * Compared against distance from Location.distanceBetween, so it is effectively in meters.
	 */
	private int alertScope;				//アラートが適用される範囲
	
	/**
	 * Initial bearing in degrees from Location.distanceBetween, toward the box.
	 */
	private double bearing;				//目的地の方位角
	/**
	 * Device heading from the orientation sensor's first value; it stays 0 when no such sensor
	 * exists.
	 */
	private double azimuth;				//方位角
	

	/**
	 * Static, but every onCreate reloads these flags from resources.
	 */
	private static boolean kokocameraEnable;				//ここカメラ有効化
	private static boolean kokocameraActivationDisable;		//ここカメラ一括OFF
	
	private static boolean kokovideoEnable;					//ここムービー有効化
	private static boolean kokovideoActivationDisable;		//ここムービー一括OFF
	
	/**
	 * Keeps the arrival dialog to a single showing per activity instance.
	 */
	private boolean usedAlert;			//アラート表示済み
	
	private Handler orientationHandler;    //方向の監視
	private Timer   orientationTimer;
	
	private Handler locationTimeoutHandler;    //位置情報取得のタイムアウト
	private Timer   locationTimeout;
	
	
	private LocationManager locationManager;
	
	private SensorManager sensorManager;
	private Sensor orientationSensor;
	
	//矢印画像の中心X座標、Y座標
	private int arrowCenterX;
	private int arrowCenterY;
	
	// 矢印の傾き
	private double arrowDegrees;
	
	
	//起動時メソッド
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		
		// Before Honeycomb the custom title must be requested before setContentView; later
		// versions use the action bar's up button, handled in onOptionsItemSelected.
		if(Build.VERSION.SDK_INT<Build.VERSION_CODES.HONEYCOMB) {
			requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		}else{
			ActionBar actionBar = getActionBar();
			actionBar.setDisplayHomeAsUpEnabled(true);
		}
		
		setContentView(R.layout.navigation);
		
		
		if(Build.VERSION.SDK_INT<Build.VERSION_CODES.HONEYCOMB) {
			// The custom title layout can only be set after setContentView.
			getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.title);
		}
		
		
		//遷移元から宝箱データを取得
		data = (BoxItem)getIntent().getSerializableExtra("data");
		
		arrow = (ImageView) findViewById(R.id.arrow);
		arrowDegrees = 0;
		
		//矢印画像の中心X座標、Y座標を取得
		BitmapDrawable bd = (BitmapDrawable)arrow.getDrawable();
		Bitmap bmp = bd.getBitmap();
		
		// Half the bitmap size gives the pivot for every later rotation.
		arrowCenterX = (bmp.getWidth()/2);
		arrowCenterY = (bmp.getHeight()/2);

		//メニューバーに宝箱名表示
		TextView navigationTitle = (TextView) findViewById(R.id.navigationTitle);
		navigationTitle.setText(data.title);
		
		//ナビゲーション画面上部に住所表示
		TextView address = (TextView) findViewById(R.id.navigationAddress);

		// Address is shown only when non-empty; building and floor are appended when present, e.g.
		// floor "3" adds " 3F".
		if(data.address.length() > 0) {
			String addressLabel = data.address;
			
			if(data.building.length() > 0) {
				addressLabel += " " + data.building;
			}

			if(data.floor.length() > 0) {
				addressLabel += " " + data.floor + "F";
			}

			address.setText(addressLabel);
		}

		// メーター表示
		meterView = (NavigationMeterView) findViewById(R.id.navigationMeter);
		
		//アラートに反応する範囲を取得
		String range = getString(R.string.rocketbox_kokocamera_navigation_m);
		// The resource must hold a plain integer, or parseInt throws NumberFormatException.
		alertScope = Integer.parseInt(range);

		//アラート表示済みフラグの初期化
		usedAlert = false;
		
		// Each flag is true only when its resource string is exactly "1".
		kokocameraEnable = getResources().getString(R.string.rocketbox_kokocamera_enable).equals("1");
		kokocameraActivationDisable = getResources().getString(R.string.rocketbox_kokocamera_activation_disable).equals("1");
		
		kokovideoEnable = getResources().getString(R.string.rocketbox_kokovideo_enable).equals("1");
		kokovideoActivationDisable = getResources().getString(R.string.rocketbox_kokovideo_activation_disable).equals("1");
		
		bearing = 0;
		azimuth = 0;
		
		//センサー有効化
		sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
		if(sensorManager != null)
		{
			List<Sensor> list = sensorManager.getSensorList(Sensor.TYPE_ORIENTATION);
			if((list != null) && (list.size() > 0))
			{
				// The first orientation sensor is used; without one the arrow points along the raw
				// bearing.
				orientationSensor = list.get(0);
			}
		}
		
		//位置情報を取得
		myLocation = null;
		locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
		if(locationManager != null) {
			// A cached fix is fed through onLocationChanged so it follows the same first-fix path
			// as a live update.
			Location location = BestLocationManager.getLastKnownLocation(locationManager);
			
			//最後の位置情報が取得できた場合
			if(location != null) {
				//更新
				onLocationChanged(location);
				
			//最後の位置情報を取得できない場合
			} else {
				
				//GPSもしくは通信経由で現在位置を取得
				if(locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) ||
						locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
					
					if(progressDialog == null) {
						progressDialog = new ProgressDialog(this);
						progressDialog.setMessage(getString(R.string.searching));
						progressDialog.setCanceledOnTouchOutside(false);
						progressDialog.show();
					}
					
					//検索のタイムアウトを設定 / 60秒後に処理
					locationTimeoutHandler = new Handler();
					// The timer runs on its own thread, so it posts through a Handler made on the
					// main thread; the null location then reports failure on the UI thread. A real
					// first fix cancels this timer in onLocationChanged.
					locationTimeout = new Timer(true);
					locationTimeout.schedule(
						new TimerTask()
						{ @Override
							public void run()
							{
								//タイムアウト処理(60秒)
								locationTimeoutHandler.post(
									new Runnable()
									{ @Override
										public void run() {

											//無反応を停止
											onLocationChanged((Location) null);
										}
									}
								);
							}
						}, 60000
					);
					
				} 
				//GPSや通信が切られている場合
				else {
					//無反応を停止
					onLocationChanged((Location) null);
				}
			}
		}
	}
	
	//画面再開時
	@Override
	protected void onResume() {
		super.onResume();
		TrackerManager.trackingPageNavi(data.id);
		
		//GPSもしくは通信経由で定期的に現在位置を受信する
		if(locationManager != null) {
			//GPSが有効、もしくは通信経由でデータを取得できる場合
			if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
				// At most every 10 seconds and 1 meter; both providers may be registered at once,
				// and onLocationChanged filters their updates with isUpdateLocation.
				locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 10000, 1, this);			
			} 
			
			if(locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
				locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 10000, 1, this);
			} 
		}
		
		if(orientationSensor != null)
		{
			// The listener set here is removed in onPause, so registration matches the visible
			// period.
			sensorManager.registerListener(this, orientationSensor, SensorManager.SENSOR_DELAY_GAME);
		}
		
		//矢印表示の更新間隔(60fps)
		// The task keeps its own handler, as onPause clears the field while a tick may be running.
		final Handler handler = orientationHandler = new Handler();
		// A 16 ms period gives about 60 redraws a second, the first after 16 ms.
		orientationTimer = new Timer(true);
		orientationTimer.schedule(
			new TimerTask()
			{ @Override
				public void run()
				{
					handler.post(
						new Runnable() {
							
							public void run() {
								// 0 ~ 360 まで
								double degree = bearing - azimuth;
								if(degree < 0) {
									degree += 360;
								}
								if(degree > 360) {
									degree -= 360;
								}

								// 矢印の移動速度
								double step = degree - arrowDegrees;
								if(step < -180.0f) {
									step += 360;
								}
								if(180.0f < step) {
									step -= 360;
								}
								arrowDegrees += step * 0.1;

								// Keeps the arrow angle in [0, 360).
								if(arrowDegrees < 0) {
									arrowDegrees += 360.0;
								}
								if(arrowDegrees >= 360.0) {
									arrowDegrees -= 360.0;
								}

								// 矢印の回転
								rotateArrow(arrowDegrees);

							}
						}
					);
				}
			}, 16, 16				
		);

	}
	
	@Override
	protected void onDestroy() {
		// A search that has not ended yet is stopped with the screen.
		if(locationTimeout != null) {
			locationTimeout.cancel();
			locationTimeout = null;
		}
		super.onDestroy();
	}
	
	//画面が隠れた場合、リソースを解放
	@Override
	protected void onPause() {
		
		if(orientationTimer != null)
		{
			// Cancelled here and recreated in each onResume, so only one ticker runs; ticks
			// already posted still run through their own captured handler.
			orientationTimer.cancel();
			orientationTimer = null;
			orientationHandler = null;
		}
		
		if(orientationSensor != null)
		{
			// Removes this listener from every sensor it was registered for.
			sensorManager.unregisterListener(this);
		}
		
		if(locationManager != null) {
			//更新しない
			locationManager.removeUpdates(this);
		}
		
		super.onPause();
	}
	
	// タッチイベント
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		
		// In a debug build any touch widens the alert range, so the next accepted location update
		// shows the arrival alert if it has not been shown yet.
		if (BuildConfig.DEBUG && event.getAction() == MotionEvent.ACTION_DOWN) {
			//アラート範囲を非常に大きな値に設定
			alertScope = 100000000;
		}

		return super.onTouchEvent(event);
	}
	
	
	//位置情報取得イベント
	@Override
	public void onLocationChanged(Location location) {
		
		//----------------------------------------------------
		// 初回の位置情報。取得できなかった場合は、エラーメッセージを表示
		//----------------------------------------------------
		if(myLocation == null)
		{
			//検索のタイムアウトを解除
			if(locationTimeout != null) {
				// Reached by the first call of any source: cached fix, live update or the
				// timeout's null.
				locationTimeout.cancel();
				locationTimeout = null;
			}
			
			if(progressDialog != null) {
				progressDialog.dismiss();
			}
			progressDialog = null;
			
			myLocation = location;
			
			// 現在地、目的地からの距離・方角の計算
			if(myLocation != null) {
				float[] results = {0, 0, 0};
				
				Location.distanceBetween(myLocation.getLatitude(), myLocation.getLongitude(),
						data.latitude, data.longitude, results);
					
				// E.g. 1500 m away makes goal and distance 1500, so the meter starts at 0.
				distance = goal = (int)results[0];
				bearing = results[1];
				
				// メーター表示初期化
				meterView.setGoal(goal);
			} else {
				
				//位置情報の更新を停止
				if(locationManager != null)
				{
					locationManager.removeUpdates(this);
				}
				// With the manager nulled, onResume and onPause skip location work and the arrow
				// never rotates.
				locationManager = null;
				
				Toast.makeText(this, getString(R.string.no_location), Toast.LENGTH_SHORT).show();
				
				return;
			}
			
		//----------------------------------------------------
		// 位置情報を取得した
		//----------------------------------------------------
		} else {
			
			//最新の位置情報か調べる
			if (BestLocationManager.isUpdateLocation(myLocation, location)) 
			{
				myLocation = location;
			} 
			else 
			{
				return;
			}
			
			// 距離・角度の再計算
			float[] results = {0, 0, 0};
			
			Location.distanceBetween(myLocation.getLatitude(), myLocation.getLongitude(),
					data.latitude, data.longitude, results);
				
			distance = (int)results[0];
			bearing = results[1];
			
			// E.g. goal 1500 and distance 400 give progress 1100; moving farther than the start
			// would go negative and is clamped to 0.
			int current = goal - distance;
			if(current < 0) {
				current = 0;
			}
			
			//メーター表示
			meterView.setCurrent(current);
		
			// アラート範囲内になったら、アラートダイアログを表示
			if((!usedAlert) && (distance <= alertScope)) {
			
				usedAlert = true;
				
				AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);

				// Non-short-circuit & on booleans gives the same result as &&; the camera also
				// needs the box's isTake flag.
				boolean kokocameraActive = data.isTake & kokocameraEnable & !kokocameraActivationDisable;
				boolean kokovideoActive = kokovideoEnable & !kokovideoActivationDisable;
				// An option is offered only with a non-null, non-empty URL.
				boolean kokovideoOffered = kokovideoActive && data.videoUrl != null && !data.videoUrl.equals("");
				boolean kokocameraOffered = kokocameraActive && data.cameraUrl != null && !data.cameraUrl.equals("");

				//ここカメラ・ここムービーが無効、もしくはURLが取得できない場合
				if(!kokocameraOffered && !kokovideoOffered) {
					TrackerManager.trackingPageArrived(data.id);

					// タイトル
					alertDialog.setTitle(R.string.navigation_alert_title);

					// メッセージ
					alertDialog.setMessage(getString(R.string.navigation_alert_message));

					// ボタンイベント
					alertDialog.setPositiveButton(
							getString(R.string.ok),
							new DialogInterface.OnClickListener()
							{
								public void onClick(
										DialogInterface dialog,
										int which) {
									finish();
								}
							});

				} else {
					
					TrackerManager.trackingPageArrived(data.id);

					// タイトル
					alertDialog.setTitle(R.string.navigation_alert_title);

					// 低画質、高画質遷移画面
					if (kokovideoOffered) {
						if (!data.videoUrl.equals("")) {

							// メッセージ
							alertDialog.setMessage(getString(R.string.navigation_alert_message_with_kokovideo));

							// ボタンイベント
							alertDialog.setPositiveButton(
									getString(R.string.navigation_alert_ok_with_kokovideo),
									new DialogInterface.OnClickListener() {
										public void onClick(
												DialogInterface dialog,
												int which) {
											// The video screen gets the URL and box id; this
											// screen stays behind it.
											Intent intent = new Intent(
													getApplicationContext(),
													VideoActivity.class);
											intent.putExtra("url", data.videoUrl);
											intent.putExtra("id", data.id);
											startActivity(intent);
										}
									});
							
							//アラートが表示されたときの「CANSEL」ボタンイベント
							alertDialog.setNegativeButton(
									getString(R.string.navigation_alert_cancel_with_kokovideo),
									new DialogInterface.OnClickListener()
									{
										public void onClick(DialogInterface dialog, int which)
										{
											finish();
										}
									}
							);
							
						}
					} else {
						// 単一映像時はここカメラ画面
						if (data.cameraUrl != null) {
							if (!data.cameraUrl.equals("")) {

								// メッセージ
								alertDialog.setMessage(getString(R.string.navigation_alert_message_with_kokocamera));

								// ボタンイベント
								alertDialog.setPositiveButton(
										getString(R.string.ok),
										new DialogInterface.OnClickListener() {
											public void onClick(
													DialogInterface dialog,
													int which) {
												// The camera screen receives the box id under the
												// "navigation" key.
												Intent intent = new Intent(
														getApplicationContext(),
														KokocameraActivity.class);
												intent.putExtra("navigation",data.id);
												startActivity(intent);
											}
										});

								//アラートが表示されたときの「CANSEL」ボタンイベント
								alertDialog.setNegativeButton(
										getString(R.string.cancel),
										new DialogInterface.OnClickListener()
										{
											public void onClick(DialogInterface dialog, int which)
											{
												finish();
											}
										}
								);								
							}
						}
					}
				}

				// アラート生成
				alertDialog.create();
				alertDialog.show();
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
	
	@Override
	public void onSensorChanged(SensorEvent event) {
		// Only the orientation sensor's first value is kept; the ticker reads it.
		if(event.sensor == orientationSensor)
		{
			azimuth = event.values[0];
		}
	}
	
	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
	}
	
	// アクションボタン イベント処理
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		super.onOptionsItemSelected(item);
		switch (item.getItemId()) {
		// The action bar's up button closes the screen; every item returns true as handled.
		case android.R.id.home: // 上の階層へ戻る
			finish();
			break;
		}
		return true;
	}
	
	// 進むべき方向を向く矢印を表示します
	private void rotateArrow(double degree) {
		
		//現在地を取得済みの場合のみ回転させる
		if(myLocation != null) {
			// Before a location exists the arrow keeps its default orientation.
			Matrix mat = new Matrix();
			mat.postRotate((float)degree, arrowCenterX, arrowCenterY);
			arrow.setImageMatrix(mat);
		}
	}
	
}
