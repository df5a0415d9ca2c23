package jp.co.valralor.RocketBox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.webkit.WebView;

import java.io.File;
import java.io.FileWriter;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Test;
import server.ContentServer;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	private String startAndLoad() {
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		WebView web = controller.get().findViewById(R.id.webView);
		// The template is prepared off the main thread, so the loaded URL is polled until one
		// appears.
		Async.waitFor(() -> shadowOf(web).getLastLoadedUrl() != null);
		return shadowOf(web).getLastLoadedUrl();
	}

	@Test
	public void offlineStartUnzipsTheBundledTemplateOnceAndShowsItsIndex() throws Exception {
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		// A null active network makes the app treat the device as offline.
		shadowOf(cm).setActiveNetworkInfo(null);
		String url = startAndLoad();
		assertTrue(url, url.startsWith("file://") && url.endsWith("/template-en/index.html"));
		File index = new File(url.substring("file://".length()));
		assertTrue(index.exists());
		assertTrue(new File(index.getParentFile(), "course.html").exists());

		// Rewriting index.html to the 4-byte "kept" and starting again proves the second offline
		// start does not unzip over existing files, since the length stays 4.
		FileWriter writer = new FileWriter(index);
		writer.write("kept");
		writer.close();
		assertEquals(url, startAndLoad());
		assertEquals(4, index.length());
	}

	@Test
	public void onlineStartDownloadsTheTemplateOnceAndFetchesTheIndex() throws Exception {
		ContentServer server = Async.server();
		int before = server.requests().size();
		String url = startAndLoad();
		assertTrue(url, url.endsWith("/template-en/index.html"));
		File index = new File(url.substring("file://".length()));
		assertTrue(new File(index.getParentFile(), "course.html").exists());
		assertEquals(new String(Files.readAllBytes(new File("stubs/server/template/index.html").toPath()), "UTF-8"),
				new String(Files.readAllBytes(index.toPath()), "UTF-8"));
		// The first online start sends HEAD for the zip, downloads it, then fetches index.html.
		// The second start only checks with HEAD and refetches index.html, so an unchanged zip is
		// not downloaded again.
		assertEquals(Arrays.asList("HEAD /template/template.zip", "GET /template/template.zip", "GET /template/index.html"),
				server.requests().subList(before, server.requests().size()));

		before = server.requests().size();
		startAndLoad();
		assertEquals(Arrays.asList("HEAD /template/template.zip", "GET /template/index.html"),
				server.requests().subList(before, server.requests().size()));
	}
}
