/*
 * Exercises the share screen end to end. It opens the screen from a spot's detail menu or from a
 * saved photo, links Twitter, Facebook and Weibo from its marks, and submits. Each test first
 * counts the existing statuses, Twitpic uploads, and Facebook and Weibo posts, then reads only the
 * entries past that count. This keeps posts from earlier tests in the same run out of the checks.
 * The server field holds the ContentServer that Async.server() returns, whose statuses and
 * twitpics lists record what was sent to Twitter.
 */
package jp.co.valralor.RocketBox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.widget.EditText;
import android.widget.TextView;

import com.facebook.android.Facebook;
import com.weibo.net.Weibo;
import com.weibo.net.WeiboParameters;

import java.io.FileOutputStream;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import server.ContentServer;

@RunWith(RobolectricTestRunner.class)
public class ShareTest {
	private ContentServer server;

	@Before
	public void startServer() {
		server = Async.server();
	}

	/** The share screen of the spot, opened from its detail's share menu. */
	private static Intent shareOfSpot(int id) {
		// Menu item 1 of the detail screen is its share action. The started intent is captured
		// inside the wait lambda through a one-slot array, because a lambda cannot assign a local
		// variable.
		Activity detail = DetailActivityTest.openDetail(id);
		shadowOf(detail).clickMenuItem(1);
		Intent[] started = new Intent[1];
		Async.waitFor(() -> (started[0] = shadowOf(detail).getNextStartedActivity()) != null);
		return started[0];
	}

	/** Links the three services from the share screen's marks, as a person would. */
	private static void linkAll(ShareActivity share) throws Exception {
		// The Twitter mark starts the sign-in for a result. SettingsTest.signInToTwitter drives
		// that sign-in, and the result is answered with RESULT_CANCELED, as on the settings
		// screen.
		share.findViewById(R.id.twitterMark).performClick();
		ShadowActivity.IntentForResult signIn = shadowOf(share).getNextStartedActivityForResult();
		SettingsTest.signInToTwitter(signIn.intent);
		shadowOf(share).receiveResult(signIn.intent, Activity.RESULT_CANCELED, null);
		share.findViewById(R.id.facebookMark).performClick();
		// The last child of the marks layout is clicked by position rather than by id, which links
		// the third service.
		android.widget.LinearLayout marks = share.findViewById(R.id.postSelectLayout);
		marks.getChildAt(marks.getChildCount() - 1).performClick();
	}

	private static void submit(ShareActivity share) {
		// Menu item 0 sends the share. The wait ends once the activity is finishing, and only then
		// are the toast and posts checked.
		shadowOf(share).clickMenuItem(0);
		Async.waitFor(share::isFinishing);
	}

	@Test
	public void sharesASpotWithItsShortUrlToTwitterFacebookAndWeibo() throws Exception {
		Intent intent = shareOfSpot(1);
		String shortUrl = intent.getStringExtra("shortUrl");
		ShareActivity share = Robolectric.buildActivity(ShareActivity.class, intent).setup().get();
		EditText text = share.findViewById(R.id.editText);
		// The text starts as a space followed by the spot title.
		assertEquals(" Sensoji Temple", text.getText().toString());
		// Characters left for the user: 140 minus the hashtag, one space and the 17-character
		// suffix (12 + 1 + 17 = 30), then minus the short URL and its space. With a 20-character
		// URL, max = 140 − 30 − 21 = 89, and the counter then shows 89 − 15 = 74.
		int max = 140 - ("#japanwalker".length() + 1 + " via Japan Walker".length()) - (shortUrl.length() + 1);
		TextView count = share.findViewById(R.id.textCount);
		assertEquals(String.valueOf(max - " Sensoji Temple".length()), count.getText().toString());
		text.setText("Great gate Sensoji Temple");
		// The counter follows edits, so after setText it shows max minus the new text's length.
		assertEquals(String.valueOf(max - "Great gate Sensoji Temple".length()), count.getText().toString());

		// Sending before any service is linked raises an alert with share_alert_message2 instead
		// of posting.
		shadowOf(share).clickMenuItem(0);
		assertEquals(share.getString(R.string.share_alert_message2),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

		linkAll(share);
		// These counts are taken just before submit, so the new entries sit at exactly these
		// indexes afterwards.
		int statuses = server.statuses.size();
		int facebookPosts = Facebook.getPosts().size();
		int weiboPosts = Weibo.getPosts().size();
		submit(share);
		assertEquals(share.getString(R.string.share_success), ShadowToast.getTextOfLatestToast());
		assertTrue(server.statuses.get(statuses), server.statuses.get(statuses)
				.endsWith(": Great gate Sensoji Temple " + shortUrl + " via Japan Walker #japanwalker"));
		Bundle post = Facebook.getPosts().get(facebookPosts);
		assertEquals("me/feed", post.getString("path"));
		// Facebook's message has no short URL and gets the detail page as link and the thumbnail
		// as picture. Weibo's status puts the short URL last and has no hashtag.
		assertEquals("Great gate Sensoji Temple via Japan Walker", post.getString("message"));
		assertEquals("http://127.0.0.1:8765/site/content/show-details/id/1", post.getString("link"));
		assertEquals("http://127.0.0.1:8765/images/thumb1.png", post.getString("picture"));
		assertEquals("Great gate Sensoji Temple via Japan Walker " + shortUrl,
				Weibo.getPosts().get(weiboPosts).getValue("status"));
	}

	@Test
	public void sharesAPhotoThroughTwitpicAndMarksIt() throws Exception {
		KokocameraItem item = new KokocameraItem();
		item.id = 6;
		item.title = "Imperial Palace East Gardens";
		// The item row and a small JPEG named 6.jpg, after the item id, are both written first, so
		// the picture screen has data and an image to load.
		SQLiteDatabaseManager.updateKokocamera(org.robolectric.RuntimeEnvironment.getApplication(), item);
		Bitmap photo = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
		photo.eraseColor(0xff00aa00);
		FileOutputStream out = org.robolectric.RuntimeEnvironment.getApplication().openFileOutput("6.jpg", 0);
		photo.compress(Bitmap.CompressFormat.JPEG, 90, out);
		out.close();
		KokocameraPictureActivity picture = Robolectric.buildActivity(KokocameraPictureActivity.class,
				new Intent().putExtra("data", item)).setup().get();
		picture.findViewById(R.id.btnShare).performClick();
		Intent[] started = new Intent[1];
		// Same one-slot array capture as in shareOfSpot, here for the intent the picture screen's
		// share button starts.
		Async.waitFor(() -> (started[0] = shadowOf(picture).getNextStartedActivity()) != null);

		ShareActivity share = Robolectric.buildActivity(ShareActivity.class, started[0]).setup().get();
		linkAll(share);
		int pictures = server.twitpics.size();
		int statuses = server.statuses.size();
		int facebookPosts = Facebook.getPosts().size();
		List<WeiboParameters> weibo = Weibo.getPosts();
		submit(share);
		assertEquals(share.getString(R.string.share_success), ShadowToast.getTextOfLatestToast());
		assertEquals(pictures + 1, server.twitpics.size());
		assertTrue(server.statuses.get(statuses), server.statuses.get(statuses).contains("http://twitpic.com/" + (pictures + 1)));
		// Facebook gets the photo through me/photos, and Weibo's pic parameter must point at the
		// saved 6.jpg.
		assertEquals("me/photos", Facebook.getPosts().get(facebookPosts).getString("path"));
		assertTrue(Weibo.getPosts().get(weibo.size()).getValue("pic").endsWith("/6.jpg"));
		// After sharing, the first stored photo item must have all three service flags set.
		KokocameraItem marked = SQLiteDatabaseManager.selectKokocamera(share).get(0);
		assertTrue(marked.isTwitter && marked.isFacebook && marked.isWeibo);
	}

	@Test
	public void aFailingServiceShowsItsFailure() throws Exception {
		ShareActivity share = Robolectric.buildActivity(ShareActivity.class, shareOfSpot(2)).setup().get();
		linkAll(share);
		// Clearing the saved Facebook session after linking makes the Facebook post fail, so the
		// final toast must be share_fail_facebook rather than share_success.
		FacebookSession.clear(share);
		submit(share);
		assertEquals(share.getString(R.string.share_fail_facebook), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void withoutAShortUrlNoShareScreenOpens() {
		Activity detail = DetailActivityTest.openDetail(3);
		// The short-URL task runs directly on the detail screen. The test waits for the no_network
		// toast and then confirms that no activity was started.
		new BitlyRequestTask((DetailActivity) detail).execute("");
		String message = detail.getString(R.string.no_network);
		Async.waitFor(() -> message.equals(ShadowToast.getTextOfLatestToast()));
		assertNull(shadowOf(detail).getNextStartedActivity());
	}
}
