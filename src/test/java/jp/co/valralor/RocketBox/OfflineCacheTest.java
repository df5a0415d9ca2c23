/*
 * Tests the offline cache screens. The category list is fetched from the server or read back from
 * its saved copy, the pack list shows each pack's status text, and packs can be downloaded one at
 * a time or all at once. The tests also cover the update check, cancelling it, and deleting one
 * pack or the whole preload directory. Each test starts from MainActivity with free space
 * registered for its files directory, opens the cache screen from home menu item 3, and builds
 * each following screen from the intent the previous one started. Packs are unpacked under
 * preload/<pack>-en in the files directory, which is what the tests check on disk.
 */
package jp.co.valralor.RocketBox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;

import jp.co.valralor.RocketBox.offlinecache.OfflineCacheActivityExtra;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class OfflineCacheTest {
	private Activity home;

	@Before
	public void startHome() {
		Async.server();
		home = Robolectric.buildActivity(MainActivity.class).setup().get();
		// Registers 100000 blocks, all free and available, for the files directory, so a
		// free-space query there reports room for downloads.
		ShadowStatFs.registerStats(home.getFilesDir(), 100000, 100000, 100000);
	}

	private static void offline() {
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setActiveNetworkInfo(null);
	}

	/** The cache button of the home screen, and the screen it opens. */
	private Intent cacheButton() {
		shadowOf(home).clickMenuItem(3);
		Intent[] started = new Intent[1];
		// The cache screen's intent is started asynchronously, so it is polled for.
		Async.waitFor(() -> (started[0] = shadowOf(home).getNextStartedActivity()) != null);
		return started[0];
	}

	private static String status(ListView list, int row) {
		// Builds a fresh row view for the given position and reads its status text, so the result
		// reflects the adapter's current data.
		return ((TextView) list.getAdapter().getView(row, null, list).findViewById(R.id.statusText)).getText().toString();
	}

	private static void ok() {
		// Confirms the latest alert dialog; callers use it for the delete confirmations.
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
	}

	@Test
	public void theCacheListComesFromTheServerThenFromItsSavedCopy() {
		Intent categories = cacheButton();
		assertEquals(OfflineCacheCategoryList.class.getName(), categories.getComponent().getClassName());
		// Online, the category list arrives from the server with two categories.
		assertEquals(2, ((OfflineCacheActivityExtra) categories.getSerializableExtra("offlinecache")).getCategories().size());

		// Offline, the same list is read from the offline_cache_en.xml saved by the first fetch.
		// With that file deleted and still offline, the button shows the download-failed toast
		// instead.
		offline();
		assertEquals("Food guides", ((OfflineCacheActivityExtra) cacheButton().getSerializableExtra("offlinecache"))
				.getCategories().get(1).getName());

		new File(home.getFilesDir(), "offline_cache_en.xml").delete();
		shadowOf(home).clickMenuItem(3);
		String failed = home.getString(R.string.download_failed);
		Async.waitFor(() -> failed.equals(ShadowToast.getTextOfLatestToast()));
	}

	@Test
	public void aCategoryItsPacksTheirUpdateCheckDownloadAndDelete() throws Exception {
		Activity categories = Robolectric.buildActivity(OfflineCacheCategoryList.class, cacheButton()).setup().get();
		ListView categoryList = categories.findViewById(R.id.listView);
		assertEquals("Walking guides", categoryList.getAdapter().getItem(0));
		categoryList.performItemClick(null, 0, 0);
		Intent intent = shadowOf(categories).getNextStartedActivity();
		assertEquals(OfflineCacheList.class.getName(), intent.getComponent().getClassName());

		OfflineCacheList packs = Robolectric.buildActivity(OfflineCacheList.class, intent).setup().get();
		ListView list = packs.findViewById(R.id.listView);
		// Row 1's status shows a size in MB once the size lookup answers, while row 0 is marked
		// not downloaded.
		Async.waitFor(() -> status(list, 1).contains("MB"));
		assertTrue(status(list, 0), status(list, 0).endsWith(packs.getString(R.string.non_downloaded)));

		File asakusa = new File(packs.getFilesDir(), "preload/asakusa-en");
		list.getAdapter().getView(0, null, list).findViewById(R.id.button).performClick();
		// The wait covers both the unpacked index.html and the status change to downloaded.
		Async.waitFor(() -> new File(asakusa, "index.html").exists() && status(list, 0).endsWith(packs.getString(R.string.downloaded)));

		File tower = new File(packs.getFilesDir(), "preload/tower-en");
		// Menu item 0 downloads all packs, which brings in tower as well.
		shadowOf(packs).clickMenuItem(0);
		Async.waitFor(() -> new File(tower, "index.html").exists());

		File served = new File("stubs/server/preload/asakusa/index.html");
		long modified = served.lastModified();
		try {
			// Moving the served file's modification time one minute ahead makes the next update
			// check report asakusa as updatable while tower stays downloaded. The finally block
			// restores the time so later tests see the pack as current.
			served.setLastModified(System.currentTimeMillis() + 60000);
			OfflineCacheList again = Robolectric.buildActivity(OfflineCacheList.class, intent).setup().get();
			ListView againList = again.findViewById(R.id.listView);
			Async.waitFor(() -> status(againList, 0).endsWith(again.getString(R.string.update_available)));
			assertTrue(status(againList, 1).endsWith(again.getString(R.string.downloaded)));
		} finally {
			served.setLastModified(modified);
		}

		OfflineCacheList deleting = Robolectric.buildActivity(OfflineCacheList.class, intent).setup().get();
		ListView deletingList = deleting.findViewById(R.id.listView);
		Async.waitFor(() -> status(deletingList, 1).endsWith(deleting.getString(R.string.downloaded)));
		// On a downloaded pack, the row button deletes after confirmation and removes only tower's
		// directory; pressing it again downloads the pack anew.
		deletingList.getAdapter().getView(1, null, deletingList).findViewById(R.id.button).performClick();
		ok();
		Async.waitFor(() -> !tower.exists());
		assertTrue(asakusa.exists());
		deletingList.getAdapter().getView(1, null, deletingList).findViewById(R.id.button).performClick();
		Async.waitFor(() -> status(deletingList, 1).endsWith(deleting.getString(R.string.downloaded)));
		// With both packs downloaded, menu item 0 asks for confirmation and then removes both
		// directories.
		shadowOf(deleting).clickMenuItem(0);
		ok();
		Async.waitFor(() -> !tower.exists() && !asakusa.exists());
	}

	@Test
	public void cancellingDownloadAllDuringItsUpdateCheckDownloadsNothing() throws Exception {
		Activity categories = Robolectric.buildActivity(OfflineCacheCategoryList.class, cacheButton()).setup().get();
		((ListView) categories.findViewById(R.id.listView)).performItemClick(null, 0, 0);
		Intent intent = shadowOf(categories).getNextStartedActivity();
		// The pack list is built while offline, then Wi-Fi is reported connected so that download
		// all can run its update check.
		offline();
		OfflineCacheList packs = Robolectric.buildActivity(OfflineCacheList.class, intent).setup().get();
		ConnectivityManager cm = (ConnectivityManager) packs.getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
		// Counts the earlier /preload/ requests, so only those made after the click are compared.
		long before = Async.server().requests().stream().filter(r -> r.contains("/preload/")).count();
		shadowOf(packs).clickMenuItem(0);
		// Back on the dialog, before the update check's answer reaches the screen.
		Dialog dialog = ShadowDialog.getLatestDialog();
		// Calls the latest dialog's cancel listener as a Back press would, before the update
		// check's answer arrives.
		shadowOf(dialog).getOnCancelListener().onCancel(dialog);
		// The update check still sends two /preload/ requests. About a second of idling afterwards
		// gives any download the chance to start, and the count must stay at exactly two more.
		Async.waitFor(() -> Async.server().requests().stream().filter(r -> r.contains("/preload/")).count() >= before + 2);
		for (int i = 0; i < 10; i++) {
			Thread.sleep(100);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertEquals(before + 2, Async.server().requests().stream().filter(r -> r.contains("/preload/")).count());
	}

	@Test
	public void deleteAllShowsTheCacheSizeAndEmptiesThePreloadCache() throws Exception {
		File pack = new File(home.getFilesDir(), "preload/market-en");
		pack.mkdirs();
		// A 2 MiB file (2 × 1024 × 1024 bytes) must appear in the delete-all dialog as 2.00MB.
		java.nio.file.Files.write(new File(pack, "index.html").toPath(), new byte[2 * 1024 * 1024]);
		Activity categories = Robolectric.buildActivity(OfflineCacheCategoryList.class, cacheButton()).setup().get();
		// Menu item 0 of the category screen deletes all cached packs once confirmed, and it
		// removes the preload directory itself.
		shadowOf(categories).clickMenuItem(0);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(shadowOf(dialog).getMessage().toString().contains("2.00MB"));
		ok();
		Async.waitFor(() -> !pack.exists());
		assertFalse(new File(home.getFilesDir(), "preload").exists());
	}
}
