/*
 * Fetches an XML list of camera spots over HTTP on a background thread and turns it into
 * KokocameraItem objects while a progress dialog shows. doInBackground makes one pull-parser pass
 * and builds an item for each content element. It fills id, title, location and sub category, and
 * it takes URLs and titles from name/value pairs inside extras/extra. Only items with a frame or
 * overlay URL and a latitude are kept. onPostExecute hands the list to KokocameraActivity, or
 * shows a no-network toast when the result is null.
 */
package jp.co.valralor.RocketBox;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.util.Xml;
import android.widget.Toast;

import java.io.StringReader;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.xmlpull.v1.XmlPullParser;

public class KokocameraRequestTask extends AsyncTask<String, Void, List<KokocameraItem>> {

	/**
	 * Weak so a pending task does not keep the activity alive; the context is kept for strings and
	 * the toast.
	 */
	private WeakReference<KokocameraActivity> activity;
	private Context context;
	
	private ProgressDialog progressDialog;
	
	/**
	 * Collects one extra's name and value until its end tag decides where the value goes.
	 */
	static class ExtraElement {
		public String name;
		public String value;
	}

	public KokocameraRequestTask(KokocameraActivity activity) {
		this.activity = new WeakReference<KokocameraActivity>(activity);
		this.context = activity;
	}
	
	protected void onPreExecute() {
		// The dialog is built only when none is showing; onPostExecute dismisses it and clears the
		// field.
		if (progressDialog == null) {
			progressDialog = new ProgressDialog(this.activity.get());
	 		progressDialog.setMessage(context.getString(R.string.loading));
	 		progressDialog.setCanceledOnTouchOutside(false);
	 		progressDialog.show();
		}
	}
	
	@Override
	protected ArrayList<KokocameraItem> doInBackground(String... param) {
		
		final String STR_ID = "id";
		
		final String STR_CONTENT = "content";
		final String STR_TITLE = "title";
		
		final String STR_LOCATION = "location";
		final String STR_LATITUDE = "latitude";
		final String STR_LONGITUDE = "longitude";
		
		final String STR_SUB_CATEGORY_ID = "sub_category";
		
		final String STR_EXTRAS = "extras";
		final String STR_EXTRA = "extra";
		
		final String STR_NAME = "name";
		final String STR_VALUE = "value";
		
		final String STR_VIDEO_URL = "coco_video_url";
		final String STR_PICTURE_FRAME_IMAGE_TITLE = "picture_frame_image_title";
		final String STR_PICTURE_FRAME_IMAGE_URL = "picture_frame_image_url";
		final String STR_OVERLAY_IMAGE_URL = "overlay_image_url";
		final String STR_SPOT_TITLE = "spot_title";
		
		// データ格納用
		ArrayList<KokocameraItem> result = null;
		// 通信用
		DefaultHttpClient client = new DefaultHttpClient();
	    // Only the first parameter is used, as the list URL.
	    HttpGet get = new HttpGet(param[0]);
		try {
			// 実行
			HttpResponse res = client.execute(get);
			StatusLine status = res.getStatusLine();
            int status_code = status.getStatusCode();
            // Any status other than 200 skips parsing and leaves result null.
            switch (status_code) {
            case HttpStatus.SC_OK: // 成功
				byte[] data = EntityUtils.toByteArray(res.getEntity());
				// The body is always decoded as UTF-8, whatever the response headers say.
				String xml = new String(data, "UTF-8");
				// XML解析
				XmlPullParser parser = Xml.newPullParser();
				parser.setInput(new StringReader(xml));
				int eventType = parser.getEventType();
				KokocameraItem item = null;
				String itemTitle = null;
				boolean isExtras = false;
				boolean isExtra = false;
				boolean flagLocation = false;
				ExtraElement extra = null;
				// 実行
				while (eventType != XmlPullParser.END_DOCUMENT) {
					switch (eventType) {
					case XmlPullParser.START_DOCUMENT:
						// The list is created at document start, so an exception during parsing
						// returns the items gathered so far rather than null.
						result = new ArrayList<KokocameraItem>();
						break;
					case XmlPullParser.START_TAG:
						String tagName = parser.getName();
						// Each content element starts a new item. flagLocation and itemTitle are
						// reset so an earlier item's location and title do not count for this one.
						if (tagName.equalsIgnoreCase(STR_CONTENT)) {
							// 要素
							item = new KokocameraItem();
							flagLocation = false;
							itemTitle = null;
							// 属性
							int count = parser.getAttributeCount();
							for (int i = 0; i < count; i++) {
								// Only the first id attribute is read; an empty value leaves id at
								// 0.
								if (parser.getAttributeName(i).equalsIgnoreCase(STR_ID)) {
									String s = parser.getAttributeValue(i);
									if (s.length() > 0) {
										item.id = Integer.parseInt(s);
									}
									break;
								}
							}
						} else if (tagName.equalsIgnoreCase(STR_TITLE)) {
							// itemTitle is reset per content element, so it holds this element's
							// last title text.
							itemTitle = parser.nextText();
						} else if (tagName.equalsIgnoreCase(STR_LOCATION)) {
							// 属性
							int count = parser.getAttributeCount();
							for (int i = 0; i < count; i++) {
								if (parser.getAttributeName(i).equalsIgnoreCase(STR_LATITUDE)) {
									String s = parser.getAttributeValue(i);
									if (s.length() > 0) {
										// Only a non-empty latitude sets flagLocation; a longitude
										// alone does not make the item count as located.
										item.latitude = Double.parseDouble(s);
										flagLocation = true;
									}
								} else if (parser.getAttributeName(i).equalsIgnoreCase(STR_LONGITUDE)) {
									String s = parser.getAttributeValue(i);
									if (s.length() > 0) {
										item.longitude = Double.parseDouble(s);
									}
								}
							}
						} else if (tagName.equalsIgnoreCase(STR_SUB_CATEGORY_ID)) {
							// 属性
							int count = parser.getAttributeCount();
							for (int i = 0; i < count; i++) {
								if (parser.getAttributeName(i).equalsIgnoreCase(STR_ID)) {
									String s = parser.getAttributeValue(i);
									if (s.length() > 0) {
										item.subCategoryId = Integer.parseInt(s);
									}
								}
							}
						} else {
							// Tags outside a content element are ignored because item is null
							// there.
							if (item != null) {
								if (tagName.equalsIgnoreCase(STR_EXTRAS)) {
									isExtras = true;
								} else if (isExtras) {
									if (tagName.equalsIgnoreCase(STR_EXTRA)) {
										extra = new ExtraElement();
										isExtra = true;
									} else if (isExtra) {
										// Name and value are recorded only inside extra, inside
										// extras.
										if (tagName.equalsIgnoreCase(STR_NAME)) {
											extra.name = parser.nextText();
										} else if (tagName.equalsIgnoreCase(STR_VALUE)) {
											extra.value = parser.nextText();
										}
									}
								}
							}
						}
						break;
					case XmlPullParser.END_TAG:
						String endTagName = parser.getName();
						if (endTagName.equalsIgnoreCase(STR_CONTENT)) {
							// Copies the last title text seen in this content element into the
							// item.
							if (item.title == null || item.title.length() == 0) {
								item.title = itemTitle;
							}
							// only items with a frame or overlay image and a location are listed
							if ((item.frameUrl != null && item.frameUrl.length() > 0) || (item.overlayUrl != null && item.overlayUrl.length() > 0)) {
								if (flagLocation) {
									result.add(item);
								}
							}
							// Clearing item makes later tags outside content elements do nothing.
							item = null;
						} else if (endTagName.equalsIgnoreCase(STR_EXTRAS)) {
							isExtras = false;
						} else if (isExtras) {
							if (endTagName.equalsIgnoreCase(STR_EXTRA)) {
								// An extra is applied only if both name and value were seen, and
								// unknown names are dropped. For example, name "spot_title" with
								// value "X" sets spotTitle to "X".
								if (extra.name != null && extra.value != null) {
									if (extra.name.equalsIgnoreCase(STR_VIDEO_URL)) {
										item.videoUrl = extra.value;
									} else if (extra.name.equalsIgnoreCase(STR_PICTURE_FRAME_IMAGE_TITLE)) {
										item.setFrameTitle(extra.value);
									} else if(extra.name.equalsIgnoreCase(STR_PICTURE_FRAME_IMAGE_URL)) {
										item.frameUrl = extra.value;
									} else if(extra.name.equalsIgnoreCase(STR_OVERLAY_IMAGE_URL)) {
										item.overlayUrl = extra.value;
									} else if(extra.name.equalsIgnoreCase(STR_SPOT_TITLE)) {
										item.spotTitle = extra.value;
									}
								}
								isExtra = false;
							}
						}
						// Runs after each end tag while an item is open, so frameTitle follows
						// itemTitle until it becomes non-empty. After that it only changes through
						// a picture_frame_image_title extra.
						if (item != null && (item.getFrameTitle() == null || item.getFrameTitle().length() == 0)) {
							item.setFrameTitle(itemTitle);
						}
						break;
					case XmlPullParser.TEXT:
						break;
					}
					// 次のステップ
					eventType = parser.next();
				}
                break;
				
            default:
				break;
            }
		} catch (Exception e){

		} finally {
			// Runs on every path, including failures, so the client's connections are released.
			client.getConnectionManager().shutdown();
		}
		return result;
    }
	
    // データ取得後の処理
    protected void onPostExecute(List<KokocameraItem> result) {
    	// Dismissed before the result is handled, whether or not it is null.
    	if (progressDialog != null) {
    		progressDialog.dismiss();
    	}
		progressDialog = null;
		if (result != null) {
    		// Assumes the activity is still alive when the task finishes.
    		activity.get().updateKokocameraItems(result);
		} else {
			Toast t = Toast.makeText(context, context.getString(R.string.no_network), Toast.LENGTH_SHORT);
			t.show();
		}
    }

}
