/*
 * Launches the app as a device would and prints what its first screen shows, without asserting
 * anything. It finds the launcher activity by resolving a MAIN/LAUNCHER intent limited to the
 * app's own package, then builds it with setup(). It waits until the web view has a page URL, then
 * reads that page from disk. Finally it prints the page title and links, along with the activity
 * title and its options menu items.
 */
package jp.co.valralor.RocketBox;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.webkit.WebView;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The start command (see README): launches the manifest's launcher activity under Robolectric
 * against the stand-in server and prints what the first screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

	@Test
	@SuppressWarnings("unchecked")
	public void start() throws Exception {
		Async.server();
		Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setPackage(RuntimeEnvironment.getApplication().getPackageName());
		// The first match is used, and the cast is unchecked, hence the warning suppression; if
		// nothing resolves, get(0) throws.
		List<ResolveInfo> found = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(launcher, 0);
		Class<? extends Activity> activityClass = (Class<? extends Activity>) Class.forName(found.get(0).activityInfo.name);
		Activity activity = Robolectric.buildActivity(activityClass, launcher).setup().get();
		WebView web = activity.findViewById(R.id.webView);
		Async.waitFor(() -> shadowOf(web).getLastLoadedUrl() != null);

		String url = shadowOf(web).getLastLoadedUrl();
		String html = new String(Files.readAllBytes(new File(url.substring("file://".length())).toPath()), "UTF-8");
		System.out.println("Started " + activityClass.getName() + " (application " + activity.getApplication().getClass().getName() + ")");
		System.out.println("Title bar: " + activity.getTitle());
		android.view.Menu menu = shadowOf(activity).getOptionsMenu();
		StringBuilder items = new StringBuilder();
		// Joins menu titles with ", "; a null menu leaves the list empty.
		for (int i = 0; menu != null && i < menu.size(); i++) items.append(i == 0 ? "" : ", ").append(menu.getItem(i).getTitle());
		System.out.println("Menu: " + items);
		System.out.println("Home page: " + url);
		// Non-greedy groups stop at the first closing tag. Since "." skips newlines, a title or
		// link split across lines is not printed, and the link pattern only matches anchors whose
		// sole attribute is a double-quoted href.
		Matcher title = Pattern.compile("<title>(.*?)</title>").matcher(html);
		if (title.find()) System.out.println("  " + title.group(1));
		Matcher link = Pattern.compile("<a href=\"([^\"]*)\">(.*?)</a>").matcher(html);
		while (link.find()) System.out.println("  [" + link.group(2) + "] -> " + link.group(1));
	}
}
