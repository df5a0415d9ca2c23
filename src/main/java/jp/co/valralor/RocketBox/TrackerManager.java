/*
 * Sends Google Analytics screen views for app pages through one static Tracker. trackingStart
 * creates the tracker from the google_analytics_id string resource, installs an ExceptionReporter
 * as the default uncaught-exception handler and sets bTracker. Every tracking method checks
 * bTracker and otherwise does nothing; trackingEnd closes the tracker and clears both. Calls made
 * before trackingStart succeeds or after trackingEnd are dropped. Private helpers turn page URLs
 * into view names, and public ones pull numeric IDs out of query strings.
 */
package jp.co.valralor.RocketBox;

import android.content.Context;
import android.text.TextUtils;

import com.google.analytics.tracking.android.ExceptionReporter;
import com.google.analytics.tracking.android.GAServiceManager;
import com.google.analytics.tracking.android.GoogleAnalytics;
import com.google.analytics.tracking.android.Tracker;

public class TrackerManager {
	/**
	 * Non-null only between a successful trackingStart and trackingEnd.
	 */
	private static Tracker tracker = null;
	/**
	 * Gate read by every tracking method; set and cleared together with tracker.
	 */
	private static boolean bTracker = false;
	/**
	 * The handler installed before the first start, kept across restarts so each new reporter
	 * chains to it.
	 */
	private static Thread.UncaughtExceptionHandler previousHandler = null;

	public static void trackingStart(Context context) {
		// A call while a tracker is running does nothing; after trackingEnd a call starts again.
		if (tracker != null) {
			return;
		}

		if (context == null) {
			return;
		}
		// An empty analytics ID leaves tracking off: no tracker, handler or flag is set.
		if (TextUtils.isEmpty(context.getString(R.string.google_analytics_id))) {
			return;
		}

		GoogleAnalytics myInstance = GoogleAnalytics
				.getInstance(context.getApplicationContext());
		tracker = myInstance.getTracker(context
				.getString(R.string.google_analytics_id));
		GAServiceManager.getInstance().setDispatchPeriod(10);
		// The handler from before the first start is passed in so it still runs after the crash is
		// reported; a later start replaces the reporter instead of chaining a second one.
		if (previousHandler == null) {
			previousHandler = Thread.getDefaultUncaughtExceptionHandler();
		}
		Thread.UncaughtExceptionHandler myHandler = new ExceptionReporter(
				tracker, // Currently used Tracker.
				GAServiceManager.getInstance(), // Current GAServiceManager
												// instance.
				previousHandler);
		// Make myHandler the new default uncaught exception handler.
		Thread.setDefaultUncaughtExceptionHandler(myHandler);
		// Marks the next hit sent as the start of a new session.
		tracker.setStartSession(true);
		bTracker = true;

		log("trackingStart");
	}

	public static void trackingEnd() {
		// Returns when tracking never started or has already ended, so repeated trackingEnd calls
		// do nothing.
		if (tracker == null || bTracker == false) {
			return;
		}
		tracker.close();
		tracker = null;
		bTracker = false;

		log("trackingEnd");
	}

	public static void trackingTemplateja(String url) {
		if (bTracker) {
			String tmp_url;
			int nChara = url.indexOf("/template-");
			if (nChara != -1) {
				nChara += "/template-".length();
				tmp_url = url.substring(nChara, url.length());

				// A "/" must follow the template name; without it indexOf returns -1 and
				// substring(0, -1) throws.
				nChara = tmp_url.indexOf("/");
				String first = tmp_url.substring(0, nChara);
				String second = tmp_url.substring(nChara, tmp_url.length());
				tmp_url = first + "/titleHtml" + second;

				// For a Chinese locale folder, everything up to and including the tag is replaced:
				// "shop/titleHtml/zh-rTW/index.html" becomes "zh-Hant_TW/index.html". Only the
				// first match in the order TW, HK, CN is applied.
				if (tmp_url.indexOf("zh-rTW") != -1) {
					nChara = tmp_url.indexOf("zh-rTW") + "zh-rTW".length();
					tmp_url = tmp_url.substring(nChara, tmp_url.length());
					tmp_url = "zh-Hant_TW" + tmp_url;
				} else if (tmp_url.indexOf("zh-rHK") != -1) {
					nChara = tmp_url.indexOf("zh-rHK") + "zh-rHK".length();
					tmp_url = tmp_url.substring(nChara, tmp_url.length());
					tmp_url = "zh-Hant_HK" + tmp_url;
				} else if (tmp_url.indexOf("zh-rCN") != -1) {
					nChara = tmp_url.indexOf("zh-rCN") + "zh-rCN".length();
					tmp_url = tmp_url.substring(nChara, tmp_url.length());
					tmp_url = "zh-Hans" + tmp_url;
				}

				tracker.trackView(tmp_url);
				log(tmp_url);
			}
		}
	}

	/**
	 * Most page methods below follow this pattern: a fixed name, optionally followed by "/" and
	 * the ID, sent as a view and passed to log while bTracker is set.
	 */
	public static void trackingPageSplash() {
		if (bTracker) {
			tracker.trackView("splash");
			log("splash");
		}
	}

	public static void trackingPreload(String url) {
		if (bTracker) {
			String tmp_url = removeFile(url);
			tracker.trackView(tmp_url);
			log(tmp_url);
		}
	}

	public static void trackingPageVicinity_map() {
		if (bTracker) {
			tracker.trackView("vicinity_map");
			log("vicinity_map");
		}
	}

	public static void trackingPageSearchList(String keyword) {
		if (bTracker) {
			tracker.trackView("search/list/" + keyword);
			log("search/list/" + keyword);
		}
	}

	public static void trackingPageSearchMap(String keyword) {
		if (bTracker) {
			tracker.trackView("search/map/" + keyword);
			log("search/map/" + keyword);
		}
	}

	public static void trackingPageCategoryList(int nID) {
		if (bTracker) {
			tracker.trackView("category/list/" + String.valueOf(nID));
			log("category/list/" + String.valueOf(nID));
		}
	}

	public static void trackingPageCategoryMap(int nID) {
		if (bTracker) {
			tracker.trackView("category/map/" + String.valueOf(nID));
			log("category/map/" + String.valueOf(nID));
		}
	}

	public static void trackingPageDetail(int nID) {
		if (bTracker) {
			tracker.trackView("detail/" + String.valueOf(nID));
			log("detail/" + String.valueOf(nID));
		}
	}

	public static void trackingPageCoupon(int nID) {
		if (bTracker) {
			tracker.trackView("coupon/" + String.valueOf(nID));
			log("coupon/" + String.valueOf(nID));
		}
	}

	public static void trackingPageNavi(int nID) {
		if (bTracker) {
			tracker.trackView("navi/" + String.valueOf(nID));
			log("navi/" + String.valueOf(nID));
		}
	}

	public static void trackingPageArrived(int nID) {
		if (bTracker) {
			tracker.trackView("arrived/" + String.valueOf(nID));
			log("arrived/" + String.valueOf(nID));
		}
	}

	public static void trackingPageCamera(int nID) {
		if (bTracker) {
			tracker.trackView("camera/" + String.valueOf(nID));
			log("camera/" + String.valueOf(nID));
		}
	}

	public static void trackingPageMovie(int nID) {
		if (bTracker) {
			tracker.trackView("movie/" + String.valueOf(nID));
			log("movie/" + String.valueOf(nID));
		}
	}

	public static void trackingPageShare(int nID) {
		if (bTracker) {
			tracker.trackView("share/" + String.valueOf(nID));
			log("share/" + String.valueOf(nID));
		}
	}

	public static void trackingPageCall(int nID) {
		if (bTracker) {
			tracker.trackView("call/" + String.valueOf(nID));
			log("call/" + String.valueOf(nID));
		}
	}

	public static void trackingPageMap_app(int nID) {
		if (bTracker) {
			tracker.trackView("map_app/" + String.valueOf(nID));
			log("map_app/" + String.valueOf(nID));
		}
	}

	public static void trackingPageWebsite(int nID) {
		if (bTracker) {
			tracker.trackView("website/" + String.valueOf(nID));
			log("website/" + String.valueOf(nID));
		}
	}

	public static void trackingPageBookmarked(int nID) {
		if (bTracker) {
			tracker.trackView("bookmarked/" + String.valueOf(nID));
			log("bookmarked/" + String.valueOf(nID));
		}
	}

	public static void trackingPageBookmarkDelete(int nID) {
		if (bTracker) {
			tracker.trackView("bookmark_delete/" + String.valueOf(nID));
			log("bookmark_delete/" + String.valueOf(nID));
		}
	}

	public static void trackingPageTravel(int nID) {
		if (bTracker) {
			tracker.trackView("travel/" + String.valueOf(nID));
			log("travel/" + String.valueOf(nID));
		}
	}

	public static void trackingPageNavicon(int nID) {
		if (bTracker) {
			tracker.trackView("navicon/" + String.valueOf(nID));
			log("navicon/" + String.valueOf(nID));
		}
	}

	public static void trackingPageTel(int nID) {
		if (bTracker) {
			tracker.trackView("tel/" + String.valueOf(nID));
			log("tel/" + String.valueOf(nID));
		}
	}

	/**
	 * Unlike the internal browser, the full URL is kept and joined with ":" rather than "/".
	 */
	public static void trackingPageEBrowserInfo(String url) {
		if (bTracker) {
			tracker.trackView("external-browser:" + url);
			log("external-browser:" + url);
		}
	}

	public static void trackingPageIBrowser(String url) {
		if (bTracker) {
			// removeWWWandHTTP runs twice, once for the view and once for log, giving the same
			// text.
			tracker.trackView("internal-browser/" + removeWWWandHTTP(url));
			log("internal-browser/" + removeWWWandHTTP(url));
		}
	}

	public static void trackingPageBookmarkList() {
		if (bTracker) {
			tracker.trackView("bookmark/list");
			log("bookmark/list");
		}
	}

	public static void trackingPageBookmarkMap() {
		if (bTracker) {
			tracker.trackView("bookmark/map");
			log("bookmark/map");
		}
	}

	public static void trackingPageBookmark(int nID) {
		if (bTracker) {
			tracker.trackView("bookmark/" + String.valueOf(nID));
			log("bookmark/" + String.valueOf(nID));
		}
	}

	public static void trackingPageBookmarkEdit() {
		if (bTracker) {
			tracker.trackView("bookmark/edit");
			log("bookmark/edit");
		}
	}

	public static void trackingPageCamera_taked(int nID) {
		if (bTracker) {
			tracker.trackView("camera_taked/" + String.valueOf(nID));
			log("camera_taked/" + String.valueOf(nID));
		}
	}

	public static void trackingPageCamera_frameList() {
		if (bTracker) {
			tracker.trackView("camera_frame/list");
			log("camera_frame/list");
		}
	}

	public static void trackingPageCamera_frameMap() {
		if (bTracker) {
			tracker.trackView("camera_frame/map");
			log("camera_frame/map");
		}
	}

	public static void trackingPageCamera_photoList() {
		if (bTracker) {
			tracker.trackView("camera_photo/list");
			log("camera_photo/list");
		}
	}

	public static void trackingPageCamera_photoMap() {
		if (bTracker) {
			tracker.trackView("camera_photo/map");
			log("camera_photo/map");
		}
	}

	public static void trackingPagePhoto_preview(int nID) {
		if (bTracker) {
			tracker.trackView("photo_preview/" + String.valueOf(nID));
			log("photo_preview/" + String.valueOf(nID));
		}
	}

	public static void trackingPageShare_photo(int nID) {
		if (bTracker) {
			tracker.trackView("share_photo/" + String.valueOf(nID));
			log("share_photo/" + String.valueOf(nID));
		}
	}

	public static void trackingPageSettings() {
		if (bTracker) {
			tracker.trackView("settings");
			log("settings");
		}
	}

	public static void trackingPageSettingsFacebook_login() {
		if (bTracker) {
			tracker.trackView("settings/facebook_login");
			log("settings/facebook_login");
		}
	}

	public static void trackingPageSettingsTwitter_login() {
		if (bTracker) {
			tracker.trackView("settings/twitter_login");
			log("settings/twitter_login");
		}
	}

	public static void trackingPageSettingsAbout() {
		if (bTracker) {
			tracker.trackView("settings/about");
			log("settings/about");
		}
	}

	public static void trackingPageSettingsWeibo_login() {
		if (bTracker) {
			tracker.trackView("settings/weibo_login");
			log("settings/weibo_login");
		}
	}
	
	public static void trackingOfflineCacheCategoryList() {
		if (bTracker) {
			String track = "cache/category_list";
			tracker.trackView(track);
			log(track);
		}
	}
	
	/**
	 * Records the cache path ending in "all_delete", the same form the per-category delete below
	 * uses.
	 */
	public static void trackingPageSettingsClear_cache() {
		if (bTracker) {
			String track = "cache/category_list/all_delete";
			tracker.trackView(track);
			log(track);
		}
	}
	
	public static void trackingOfflineCacheContentsList(String categoryId) {
		if (bTracker) {
			// String.format writes a null categoryId as "null".
			String track = String.format("cache/category_list/%s", categoryId);
			tracker.trackView(track);
			log(track);
		}
	}
	
	public static void trackingOfflineCacheContentsDownload(String categoryId, String contentsId) {
		if (bTracker) {
			String track = String.format("cache/category_list/%s/%s/download", categoryId, contentsId);
			tracker.trackView(track);
			log(track);
		}
	}
	
	public static void trackingOfflineCacheContentsDelete(String categoryId, String contentsId) {
		if (bTracker) {
			String track = String.format("cache/category_list/%s/%s/delete", categoryId, contentsId);
			tracker.trackView(track);
			log(track);
		}
	}
	
	public static void trackingOfflineCacheContentsAllDownload(String categoryId) {
		if (bTracker) {
			String track = String.format("cache/category_list/%s/all_download", categoryId);
			tracker.trackView(track);
			log(track);
		}
	}
	
	public static void trackingOfflineCacheContentsAllDelete(String categoryId) {
		if (bTracker) {
			String track = String.format("cache/category_list/%s/all_delete", categoryId);
			tracker.trackView(track);
			log(track);
		}
	}

	// http://www.host.example/page/index.html -> host.example/page/index.html
	private static String removeWWWandHTTP(String url) {
		String tmp_url = url;
		int nResult = 0;
		int nChara = 0;
		
		// remove http://
		nResult = tmp_url.indexOf("http://");
		// The cut starts at index 0 and removes the scheme's 7 or 8 characters, wherever indexOf
		// found the scheme.
		nChara = "http://".length();
		if (nResult == -1) {
			nResult = tmp_url.indexOf("https://");
			nChara = "https://".length();
		}
		if (nResult != -1) {
			tmp_url = tmp_url.substring(nChara, tmp_url.length());
		}

		// remove www.
		nResult = tmp_url.indexOf("www.");
		nChara = "www.".length();
		if (nResult == 0) {
			tmp_url = tmp_url.substring(nChara, tmp_url.length());
		}

		return tmp_url;
	}

	// file:///android_asset/index.html -> android_asset/index.html
	private static String removeFile(String url) {
		String tmp_url = "";
		int nChara = url.indexOf("file:///");
		if (nChara != -1) {
			tmp_url = url.substring(nChara + "file:///".length(),
					url.length());
		}
		return tmp_url;
	}

	/**
	 * Returns -1 when "content_id=" is absent; otherwise it parses everything after the "=" that
	 * follows it, so "detail.html?content_id=12" gives 12. A value followed by more parameters, as
	 * in "content_id=12&x=1", makes parseInt throw NumberFormatException.
	 */
	public static int getDetailID(String url) {
		int result = -1;
		String tmp_url;
		int nChara = url.indexOf("content_id=");
		if (nChara != -1) {
			tmp_url = url.substring(nChara, url.length());
			nChara = tmp_url.indexOf("=");
			tmp_url = tmp_url.substring(nChara + 1, tmp_url.length());

			result = Integer.parseInt(tmp_url);
		}
		return result;
	}
	
	/**
	 * Returns -1 when "category_id=" is absent. "list.html?category_id=7" gives 7, and so does
	 * "list.html?category_id=7&sub_category=3", as the text from the separator before
	 * "sub_category" on is dropped.
	 */
	public static int getCategoryID(String url) {
		int result = -1;
		String tmp_url;
		int nChara = url.indexOf("category_id=");
		if (nChara != -1) {
			tmp_url = url.substring(nChara, url.length());
			nChara = tmp_url.indexOf("=");
			tmp_url = tmp_url.substring(nChara + 1, tmp_url.length());

			nChara = tmp_url.indexOf("sub_category");
			if (nChara != -1) {
				// nChara - 1 also drops the one separator character just before "sub_category",
				// such as "&".
				tmp_url = tmp_url.substring(0, nChara - 1);
			}
			
			// Any trailing parameter other than one starting with "sub_category" reaches parseInt
			// and throws NumberFormatException.
			result = Integer.parseInt(tmp_url);
		}
		return result;
	}
	
	public static int getVideoID(String url) {
		// Video IDs are read from the same "category_id=" parameter, with the same "sub_category"
		// trimming.
		return getCategoryID(url);
	}

	/**
	 * The body is empty, so every log call in this class has no effect and only trackView sends
	 * data.
	 */
	private static void log(String tracking) {
	}

}
