/*
 * Drives the framed-photo feature across its screens under Robolectric. It covers the spot list
 * near a location, taking a photo through the camera and confirm screens, the list of taken
 * photos, and opening, sharing and deleting a photo from that list or from the map. Each test sets
 * the device location through Async before building KokocameraActivity, since the frames offered
 * depend on the fix at creation. takeAndSave builds each screen from the intent the previous one
 * started and hands results back by hand, confirm to camera to KokocameraActivity, so the later
 * tests start from one saved photo with id 1.
 */
package jp.co.valralor.RocketBox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class KokocameraTest {
	private static final double SENSOJI_LAT = 35.7145;
	private static final double SENSOJI_LON = 139.7965;

	/**
	 * Runs before every test so the screens' network calls have Async.server to answer them.
	 */
	@Before
	public void server() {
		Async.server();
	}

	/**
	 * setup() takes the activity through create, start and resume, so its location lookup and list
	 * loading have begun when it is returned.
	 */
	private static KokocameraActivity kokocamera() {
		KokocameraActivity activity = Robolectric.buildActivity(KokocameraActivity.class).setup().get();
		return activity;
	}

	/** Takes a framed photo of the spot near Sensoji and saves it, as the screens join. */
	private static KokocameraActivity takeAndSave() throws Exception {
		// The location is set before the activity is built, so the frame list is filtered around
		// this point; at this spot exactly one frame is expected.
		Async.location(SENSOJI_LAT, SENSOJI_LON);
		KokocameraActivity kokocamera = kokocamera();
		Gallery frames = kokocamera.findViewById(R.id.frameList);
		// The adapter is filled asynchronously; clicking before the count reaches 1 would find no
		// view at position 0.
		Async.waitFor(() -> frames.getAdapter() != null && frames.getAdapter().getCount() == 1);
		frames.performItemClick(frames.getAdapter().getView(0, null, frames), 0, frames.getSelectedItemId());
		// The frame click must start CameraActivity for a result; this intent is reused both to
		// build the camera screen and to address the result sent back later.
		ShadowActivity.IntentForResult toCamera = shadowOf(kokocamera).getNextStartedActivityForResult();
		assertEquals(CameraActivity.class.getName(), toCamera.intent.getComponent().getClassName());

		CameraActivity camera = Robolectric.buildActivity(CameraActivity.class, toCamera.intent).setup().get();
		camera.findViewById(R.id.btnTake).performClick();
		ShadowActivity.IntentForResult toConfirm = shadowOf(camera).getNextStartedActivityForResult();
		assertEquals(CameraConfirmActivity.class.getName(), toConfirm.intent.getComponent().getClassName());
		// Taking a picture writes preview.jpg into the files directory before the confirm screen,
		// which reads that file, is started.
		assertTrue(new File(camera.getFilesDir(), "preview.jpg").exists());
		// Robolectric's camera hands over no image bytes: put the photo a camera would have taken.
		Bitmap photo = Bitmap.createBitmap(120, 160, Bitmap.Config.ARGB_8888);
		photo.eraseColor(0xff336699);
		// Overwrites preview.jpg with a 120 by 160 JPEG at quality 90, so the confirm screen has a
		// decodable image.
		FileOutputStream out = new FileOutputStream(new File(camera.getFilesDir(), "preview.jpg"));
		photo.compress(Bitmap.CompressFormat.JPEG, 90, out);
		out.close();

		CameraConfirmActivity confirm = Robolectric.buildActivity(CameraConfirmActivity.class, toConfirm.intent).setup().get();
		// Save is pressed only after the latest dialog has closed; this relies on some dialog
		// having been shown already, since getLatestDialog has nothing to return otherwise.
		Async.waitFor(() -> !ShadowAlertDialog.getLatestDialog().isShowing());
		confirm.findViewById(R.id.btnSave).performClick();
		Async.waitFor(() -> confirm.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(confirm).getResultCode());
		// The first saved photo is named 1.jpg, matching id 1 of the database row checked in
		// aFramedPhotoIsTakenSavedAndListed.
		assertTrue(new File(confirm.getFilesDir(), "1.jpg").exists());

		// Robolectric does not route results between separately built activities, so each finished
		// screen's result code and intent are delivered to its caller by hand, innermost first;
		// the camera reports RESULT_OK only after it receives the confirm result.
		shadowOf(camera).receiveResult(toConfirm.intent, Activity.RESULT_OK, shadowOf(confirm).getResultIntent());
		assertEquals(Activity.RESULT_OK, shadowOf(camera).getResultCode());
		shadowOf(kokocamera).receiveResult(toCamera.intent, Activity.RESULT_OK, shadowOf(camera).getResultIntent());
		return kokocamera;
	}

	@Test
	public void framesNearTheLocationInTheCoverFlowAndOnTheMap() {
		Async.location(SENSOJI_LAT, SENSOJI_LON);
		KokocameraActivity activity = kokocamera();
		Gallery frames = activity.findViewById(R.id.frameList);
		// With the location at Sensoji exactly one frame is listed, and its title is shown under
		// the cover flow.
		Async.waitFor(() -> frames.getAdapter() != null && frames.getAdapter().getCount() == 1);
		assertEquals("Kaminarimon frame", ((TextView) activity.findViewById(R.id.coverFlowTitle)).getText().toString());
		// Menu item 1 switches to the map, where the same spot appears as the first marker.
		shadowOf(activity).clickMenuItem(1);
		assertEquals("Sensoji Temple", Async.map(activity).getMarkers().get(0).getTitle());

		// Selecting the taken-pictures tab before any photo is saved shows the empty-list toast
		// instead of a list.
		activity.<android.widget.RadioGroup>findViewById(R.id.radioGroup).check(R.id.radioTakedPicture);
		assertEquals(activity.getString(R.string.kokocamera_taked_enpty_message), ShadowToast.getTextOfLatestToast());

		// A second screen built at a point about 4.5 km south-west (0.0333° south, 0.0294° west)
		// finds no frame nearby, and it toasts the take-empty message once its lookup completes.
		Async.location(35.681236, 139.767125);
		KokocameraActivity far = kokocamera();
		String empty = far.getString(R.string.kokocamera_take_empty_message);
		Async.waitFor(() -> empty.equals(ShadowToast.getTextOfLatestToast()));
	}

	@Test
	public void aFramedPhotoIsTakenSavedAndListed() throws Exception {
		KokocameraActivity kokocamera = takeAndSave();
		// After the result chain, KokocameraActivity toasts completion, lists the photo and
		// switches the radio group to the taken-pictures tab.
		assertEquals(kokocamera.getString(R.string.kokocamera_complete), ShadowToast.getTextOfLatestToast());
		Gallery taken = kokocamera.findViewById(R.id.takedPicture);
		assertEquals(1, taken.getAdapter().getCount());
		assertEquals(R.id.radioTakedPicture, kokocamera.<android.widget.RadioGroup>findViewById(R.id.radioGroup).getCheckedRadioButtonId());
		// The database row has id 1 and its isTwitter flag is still false.
		KokocameraItem saved = SQLiteDatabaseManager.selectKokocamera(kokocamera).get(0);
		assertEquals(1, saved.id);
		assertFalse(saved.isTwitter);
	}

	@Test
	public void aTakenPhotoOpensItsSpotAndIsDeleted() throws Exception {
		KokocameraActivity kokocamera = takeAndSave();
		Gallery taken = kokocamera.findViewById(R.id.takedPicture);
		// Clicking the taken photo starts KokocameraPictureActivity for a result, and that screen
		// shows the saved image.
		taken.performItemClick(taken.getAdapter().getView(0, null, taken), 0, taken.getSelectedItemId());
		ShadowActivity.IntentForResult toPicture = shadowOf(kokocamera).getNextStartedActivityForResult();
		KokocameraPictureActivity picture = Robolectric.buildActivity(KokocameraPictureActivity.class, toPicture.intent).setup().get();
		assertNotNull(((ImageView) picture.findViewById(R.id.picture)).getDrawable());

		// Clears the activities started during setup, so the next started intent is the one
		// triggered by the detail button.
		shadowOf(picture).clearNextStartedActivities();
		picture.findViewById(R.id.btnDetail).performClick();
		Intent[] started = new Intent[1];
		// The detail intent is started asynchronously, so the poll keeps the first non-null intent
		// in the one-element array for the asserts below.
		Async.waitFor(() -> (started[0] = shadowOf(picture).getNextStartedActivity()) != null);
		assertEquals(DetailActivity.class.getName(), started[0].getComponent().getClassName());
		assertTrue(started[0].getBooleanExtra("hiddenNavigation", false));

		picture.findViewById(R.id.btnShare).performClick();
		Async.waitFor(() -> (started[0] = shadowOf(picture).getNextStartedActivity()) != null);
		assertEquals(ShareActivity.class.getName(), started[0].getComponent().getClassName());
		assertEquals(1, ((KokocameraItem) started[0].getSerializableExtra("data")).id);
		// The share screen receives the saved item with id 1 together with a short URL.
		assertTrue(started[0].getStringExtra("shortUrl").startsWith("http://bit.ly/"));

		// Delete asks for confirmation; the positive button removes both 1.jpg and the database
		// row, then finishes the picture screen.
		picture.findViewById(R.id.btnDelete).performClick();
		((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Async.waitFor(() -> picture.isFinishing());
		assertFalse(new File(picture.getFilesDir(), "1.jpg").exists());
		assertTrue(SQLiteDatabaseManager.selectKokocamera(picture).isEmpty());
		// The result is delivered with a null intent; RESULT_OK alone is enough for
		// KokocameraActivity to toast the delete message.
		shadowOf(kokocamera).receiveResult(toPicture.intent, Activity.RESULT_OK, null);
		assertEquals(kokocamera.getString(R.string.kokocamera_delete_message), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void aTakenPhotoOpenedFromTheMapIsDeleted() throws Exception {
		KokocameraActivity kokocamera = takeAndSave();
		shadowOf(kokocamera).clickMenuItem(1);
		// Tapping the first marker's info window starts the same picture screen for a result as
		// the list does.
		Async.map(kokocamera).clickInfoWindow(Async.map(kokocamera).getMarkers().get(0));
		ShadowActivity.IntentForResult toPicture = shadowOf(kokocamera).getNextStartedActivityForResult();
		KokocameraPictureActivity picture = Robolectric.buildActivity(KokocameraPictureActivity.class, toPicture.intent).setup().get();
		picture.findViewById(R.id.btnDelete).performClick();
		((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Async.waitFor(() -> picture.isFinishing());
		// Here the picture screen's own result code and intent are passed back; KokocameraActivity
		// must stay open and refresh the taken list down to zero entries.
		shadowOf(kokocamera).receiveResult(toPicture.intent, shadowOf(picture).getResultCode(), shadowOf(picture).getResultIntent());
		assertFalse(kokocamera.isFinishing());
		assertEquals(0, kokocamera.<Gallery>findViewById(R.id.takedPicture).getAdapter().getCount());
		assertEquals(kokocamera.getString(R.string.kokocamera_delete_message), ShadowToast.getTextOfLatestToast());
	}
}
