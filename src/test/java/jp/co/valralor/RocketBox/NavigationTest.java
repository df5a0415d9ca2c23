/*
 * Tests the walk-to-a-spot screen: its title, address and distance meter, the compass-driven
 * arrow, the single arrival alert and where that alert leads. It also covers the rules
 * BestLocationManager uses to pick and replace fixes. The compass sensor added before each test
 * feeds orientation events to NavigationActivity. navigate sets the first fix and opens the screen
 * from a home-page link, and moveTo then advances main-looper time and injects later GPS fixes, so
 * the meter and alerts can be read after each step.
 */
package jp.co.valralor.RocketBox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSensor;

@RunWith(RobolectricTestRunner.class)
public class NavigationTest {
	/**
	 * Orientation sensor registered with the shadow SensorManager in device();
	 * meterArrowAndOneArrivalAlert sends its events through it.
	 */
	private Sensor compass;

	@Before
	public void device() {
		Async.server();
		SensorManager sensors = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
		// A TYPE_ORIENTATION event carries the heading in degrees as its first value, which the
		// arrow test sets to 90.
		compass = ShadowSensor.newInstance(Sensor.TYPE_ORIENTATION);
		shadowOf(sensors).addSensor(compass);
	}

	private static Location fix(String provider, double lat, double lon, float accuracy, long time) {
		Location fix = new Location(provider);
		fix.setLatitude(lat);
		fix.setLongitude(lon);
		fix.setAccuracy(accuracy);
		fix.setTime(time);
		return fix;
	}

	/** Navigation to the spot, from a home-page link, with the device's first fix at the point. */
	private static Activity navigate(int id, double lat, double lon) {
		Async.location(lat, lon);
		Activity home = Async.home();
		// The home page resolves the box:goto_location link, followed by the spot id, into the
		// intent that starts NavigationActivity.
		Intent intent = Async.follow(home, "box:goto_location;" + id);
		return Robolectric.buildActivity(NavigationActivity.class, intent).setup().get();
	}

	private static void moveTo(double lat, double lon) {
		LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
		// The app asks for a fix at most every 10 s.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
		Location fix = fix(LocationManager.GPS_PROVIDER, lat, lon, 10, System.currentTimeMillis());
		// The fix carries both the wall-clock time and the elapsed-realtime clock with 10 m
		// accuracy, so it is newer and at least as accurate as the previous one.
		fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
		shadowOf(lm).simulateLocation(fix);
		// Idling afterwards runs the listener and the UI updates queued on the main thread before
		// the caller reads the meter.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void detailOffersNavigationWithACompass() {
		Activity detail = DetailActivityTest.openDetail(7);
		assertEquals(View.VISIBLE, detail.findViewById(R.id.sectionNavigation).getVisibility());
		detail.findViewById(R.id.btnNavigation).performClick();
		Intent intent = shadowOf(detail).getNextStartedActivity();
		assertEquals(NavigationActivity.class.getName(), intent.getComponent().getClassName());
	}

	@Test
	public void meterArrowAndOneArrivalAlert() {
		Activity navigation = navigate(7, 35.667581, 139.745433);
		assertEquals("Tokyo Tower", ((TextView) navigation.findViewById(R.id.navigationTitle)).getText().toString());
		assertTrue(((TextView) navigation.findViewById(R.id.navigationAddress)).getText().toString().startsWith("4-2-8 Shibakoen"));
		NavigationMeterView meter = navigation.findViewById(R.id.navigationMeter);
		// The start point is about 1000 m from Tokyo Tower, and the meter's goal must match that
		// within 10 m.
		int goal = meter.getGoal();
		assertTrue(String.valueOf(goal), goal > 990 && goal < 1010);

		SensorManager sensors = (SensorManager) navigation.getSystemService(Context.SENSOR_SERVICE);
		// A heading of 90° must turn the arrow to 180 − 90 = 90°. The angle is read from the image
		// matrix as atan2(sin, cos) and compared modulo 360 within 2°.
		shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(compass, new float[] { 90, 0, 0 }).build());
		ImageView arrow = navigation.findViewById(R.id.arrow);
		Async.waitFor(() -> {
			float[] m = new float[9];
			arrow.getImageMatrix().getValues(m);
			double angle = Math.toDegrees(Math.atan2(m[3], m[0]));
			return Math.abs(Math.IEEEremainder(angle - (180 - 90), 360)) < 2;
		});

		AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
		navigation.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
		// 0.0045° south of the start is about 500 m, so the meter's current value is near 500 and
		// no new alert dialog appears yet.
		moveTo(35.663081, 139.745433);
		int current = meter.getCurrent();
		assertTrue(String.valueOf(current), current > 490 && current < 510);
		assertSame(before, ShadowAlertDialog.getLatestAlertDialog());

		// A further 0.0044° south, about 990 m from the start, triggers the arrival alert; the
		// next fix, about 10 m further on, must not raise a second one.
		moveTo(35.658681, 139.745433);
		AlertDialog arrived = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(navigation.getString(R.string.navigation_alert_message), shadowOf(arrived).getMessage().toString());
		moveTo(35.658591, 139.745433);
		assertSame(arrived, ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void arrivalLeadsToTheKokocameraOrTheVideo() {
		// Spot 1 offers the framed camera on arrival; the positive button starts
		// KokocameraActivity with the spot id in the navigation extra.
		Activity toFrame = navigate(1, 35.7200, 139.796655);
		moveTo(35.714765, 139.796655);
		AlertDialog frame = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(toFrame.getString(R.string.navigation_alert_message_with_kokocamera), shadowOf(frame).getMessage().toString());
		frame.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Async.waitFor(() -> shadowOf(toFrame).peekNextStartedActivity() != null);
		Intent kokocamera = shadowOf(toFrame).getNextStartedActivity();
		assertEquals(KokocameraActivity.class.getName(), kokocamera.getComponent().getClassName());
		assertEquals(1, kokocamera.getIntExtra("navigation", 0));

		// Spot 3 has a video, so arrival offers it, and the positive button starts an activity
		// whose url extra is the video address.
		Activity toVideo = navigate(3, 35.6620, 139.748310);
		moveTo(35.657486, 139.748310);
		AlertDialog video = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(toVideo.getString(R.string.navigation_alert_message_with_kokovideo), shadowOf(video).getMessage().toString());
		video.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Async.waitFor(() -> shadowOf(toVideo).peekNextStartedActivity() != null);
		assertEquals("http://127.0.0.1:8765/video/zojoji-coco.mp4", shadowOf(toVideo).getNextStartedActivity().getStringExtra("url"));

		// A BoxItem passed directly in the data extra with an empty videoUrl gets the plain
		// arrival message, even though isTake is true.
		BoxItem noVideo = new BoxItem();
		noVideo.latitude = 35.657486;
		noVideo.longitude = 139.748310;
		noVideo.isTake = true;
		noVideo.videoUrl = "";
		Async.location(35.6620, 139.748310);
		Activity plain = Robolectric.buildActivity(NavigationActivity.class, new Intent().putExtra("data", noVideo)).setup().get();
		moveTo(35.657486, 139.748310);
		assertEquals(plain.getString(R.string.navigation_alert_message),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
	}

	@Test
	public void bestLocationRules() {
		long now = System.currentTimeMillis();
		LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
		// A 1 s old GPS fix at 20 m accuracy wins over a 5 s old network fix at 500 m.
		Location gps = fix(LocationManager.GPS_PROVIDER, 35.0, 139.0, 20, now - 1000);
		Location network = fix(LocationManager.NETWORK_PROVIDER, 35.1, 139.1, 500, now - 5000);
		shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, gps);
		shadowOf(lm).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, network);
		assertSame(gps, BestLocationManager.getLastKnownLocation(lm));
		// Aging the GPS fix to 3 minutes makes the network fix win. An accuracy of 1500 m likewise
		// rules GPS out, and once the network fix is at 6000 m neither is returned.
		gps.setTime(now - 3 * 60 * 1000);
		assertSame(network, BestLocationManager.getLastKnownLocation(lm));
		gps.setTime(now);
		gps.setAccuracy(1500);
		assertSame(network, BestLocationManager.getLastKnownLocation(lm));
		network.setAccuracy(6000);
		assertNull(BestLocationManager.getLastKnownLocation(lm));

		Location current = fix(LocationManager.GPS_PROVIDER, 35.0, 139.0, 50, now);
		// A null new fix never replaces the current one, while any fix replaces a null current
		// one.
		assertFalse(BestLocationManager.isUpdateLocation(current, null));
		assertTrue(BestLocationManager.isUpdateLocation(null, current));
		// Against a 50 m GPS fix, a fix 3 minutes newer wins despite 900 m accuracy, a more
		// accurate fix wins, and a less accurate fix from the same provider wins. A less accurate
		// fix from another provider at the same time does not.
		assertTrue(BestLocationManager.isUpdateLocation(current, fix(LocationManager.NETWORK_PROVIDER, 35, 139, 900, now + 3 * 60 * 1000)));
		assertTrue(BestLocationManager.isUpdateLocation(current, fix(LocationManager.NETWORK_PROVIDER, 35, 139, 10, now)));
		assertTrue(BestLocationManager.isUpdateLocation(current, fix(LocationManager.GPS_PROVIDER, 35, 139, 900, now)));
		assertFalse(BestLocationManager.isUpdateLocation(current, fix(LocationManager.NETWORK_PROVIDER, 35, 139, 900, now)));
	}
}
