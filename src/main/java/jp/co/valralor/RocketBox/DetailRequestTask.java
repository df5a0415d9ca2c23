/*
 * Downloads one URL on a background thread, parses the XML reply into BoxItem objects and hands
 * the first one to the activity that started the task. The constructor used decides which of three
 * weak activity references is set, and onPreExecute and onPostExecute both read that choice.
 * onPreExecute shows a loading dialog when the flag allows and the activity is still alive.
 * doInBackground fetches and parses, and onPostExecute dismisses the dialog and calls the
 * activity's doAction with the item, or with null plus a network toast.
 */
package jp.co.valralor.RocketBox;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.util.Xml;
import android.widget.Toast;

import java.io.StringReader;
import java.lang.ref.WeakReference;
import java.util.ArrayList;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.xmlpull.v1.XmlPullParser;

public class DetailRequestTask extends AsyncTask<String, Void, BoxItem> {
	/**
	 * Element and attribute names are matched case-insensitively against the reply; content opens
	 * one item and the others fill its fields.
	 */
	protected static final String STR_CONTENT = "content";
	protected static final String STR_ID = "id";
	protected static final String STR_TITLE = "title";
	protected static final String STR_CATCHY_COPY = "catchy_copy";	
	protected static final String STR_OUTLINE = "outline";
	protected static final String STR_ADDRESS = "address";
	protected static final String STR_BUILDING = "building";
	protected static final String STR_FLOOR = "floor";
	protected static final String STR_LOCATION = "location";
	protected static final String STR_LATITUDE = "latitude";
	protected static final String STR_LONGITUDE = "longitude";
	protected static final String STR_BUSINESS_HOURS = "business_hours";
	protected static final String STR_CLOSE_DATE = "close_date";
	protected static final String STR_ENTRANCE_FEE = "entrance_fee";
	protected static final String STR_TEL = "tel";
	protected static final String STR_PC_URL = "pc_url";
	protected static final String STR_EXTRA_URL = "extra_url";
	protected static final String STR_EXTRAS = "extras";
	protected static final String STR_EXTRA = "extra";
	protected static final String STR_NAME = "name";
	protected static final String STR_VALUE = "value";
	protected static final String STR_THUMBNAIL_SMALL = "thumbnail_small";
	protected static final String STR_THUMBNAIL_LARGE = "thumbnail_large";
	protected static final String STR_VIDEO_DATA_URL = "video_data_url";
	protected static final String STR_VIDEO_SEC = "video_sec";
	protected static final String STR_SUB_CATEGORY_ID = "sub_category";

	/**
	 * These names are matched against the name child of an extra element rather than against tags,
	 * and they decide which BoxItem field the value lands in.
	 */
	protected static final String STR_PICTURE_FRAME_IMAGE_URL = "picture_frame_image_url";
	protected static final String STR_OVERLAY_IMAGE_URL = "overlay_image_url";
	protected static final String STR_VIDEO_URL = "coco_video_url";
	protected static final String STR_SPOT_TITLE = "spot_title";

	protected ProgressDialog progressDialog;
	/**
	 * Weak references keep a running task from holding a finished activity alive; each constructor
	 * sets just one of them and leaves the others null.
	 */
	protected WeakReference<WebActivity> activity;
	protected WeakReference<SelectionActivity> selectionActivity;
	protected WeakReference<KokocameraPictureActivity> kokocameraPictureActivity;
	/**
	 * Used for strings and the toast after the activity may be gone; the WebActivity constructor
	 * stores the activity itself, the others its application context.
	 */
	protected Context context;
	private boolean enableProgress = true;

	public DetailRequestTask(WebActivity act, boolean progressFlag) {
		activity = new WeakReference<WebActivity>(act);
		context = act;
		enableProgress = progressFlag;
	}	
	public DetailRequestTask(WebActivity act) {
		this(act, true);
	}

	public DetailRequestTask(SelectionActivity act, boolean progressFlag) {
		selectionActivity = new WeakReference<SelectionActivity>(act);
		context = act.getApplicationContext();
		enableProgress = progressFlag;
	}	
	public DetailRequestTask(SelectionActivity act) {
		this(act, true);
	}

	/**
	 * No progress flag here, so the dialog stays enabled by default.
	 */
	public DetailRequestTask(KokocameraPictureActivity act) {
		kokocameraPictureActivity = new WeakReference<KokocameraPictureActivity>(act);
		context = act.getApplicationContext();
	}	

	@Override
	protected void onPreExecute() {
		if (progressDialog == null) {
			Activity ac = null;
			// Only one reference is non-null, so at most one of these assignments takes effect.
			if (activity != null) ac = activity.get();
			if (selectionActivity != null) ac = selectionActivity.get();
			if (kokocameraPictureActivity != null) ac = kokocameraPictureActivity.get();

			// A collected activity or a false flag skips the dialog, and onPostExecute then has
			// nothing to dismiss.
			if (ac != null && enableProgress) {
				progressDialog = new ProgressDialog(ac);
				progressDialog.setMessage(context.getString(R.string.loading));
				progressDialog.setCanceledOnTouchOutside(false);
				progressDialog.show();
			}
		}
	}

	@Override
	protected BoxItem doInBackground(String... params) {
		// item is the content element being built, and items collects each finished one; items
		// stays null if parsing never reaches the document start.
		BoxItem item = null;
		ArrayList<BoxItem> items = null;

		DefaultHttpClient httpClient = new DefaultHttpClient();
		// Only the first parameter is used, as the request URL.
		HttpGet request = new HttpGet(params[0]);
		try {
			HttpResponse response = httpClient.execute(request);
			StatusLine statusLine = response.getStatusLine();
			// Any non-200 status skips parsing, so the task returns null.
			if(statusLine.getStatusCode() == HttpStatus.SC_OK) {
				HttpEntity entity = response.getEntity();
				byte[] data = EntityUtils.toByteArray(entity);
				// The body is decoded as UTF-8 regardless of any charset the response declares.
				String s = new String(data, "UTF-8");

				String key;
				XmlPullParser parser = Xml.newPullParser();
				parser.setInput(new StringReader(s));
				int eventType = parser.getEventType();
				// isExtras marks being inside an extras element and isExtra inside one extra;
				// extraElement collects that extra's name and value until its end tag.
				boolean isExtras = false;
				boolean isExtra = false;
				ExtraElement extraElement = null;
				while (eventType != XmlPullParser.END_DOCUMENT) {
					switch (eventType) {
					case XmlPullParser.START_DOCUMENT:
						items = new ArrayList<BoxItem>();
						break;
					case XmlPullParser.START_TAG:
						key = parser.getName();
						// Each content start tag replaces item with a fresh BoxItem. An empty id
						// attribute leaves the id at its default, while a non-numeric one throws
						// and ends parsing through the catch below.
						if (key.equalsIgnoreCase(STR_CONTENT)) {
							item = new BoxItem();
							int num = parser.getAttributeCount();
							for(int i = 0; i < num; i++) {
								if(parser.getAttributeName(i).equalsIgnoreCase(STR_ID)) {
									String v = parser.getAttributeValue(i);
									if (v.length() > 0) {
										item.id = Integer.parseInt(v);
									}
									break;
								}
							}
						} else if (item != null) {
							// nextText reads the element's text and leaves the parser on its end
							// tag, so these elements never reach the END_TAG case below.
							if (key.equalsIgnoreCase(STR_TITLE)) {
								item.title = parser.nextText();
							}
							else if (key.equalsIgnoreCase(STR_CATCHY_COPY)) {
								item.catchyCopy = parser.nextText();
							}
							else if (key.equalsIgnoreCase(STR_OUTLINE)) {
								item.outline = parser.nextText();
							}
							else if (key.equalsIgnoreCase(STR_ADDRESS)) {
								item.address = parser.nextText();
							}
							else if (key.equalsIgnoreCase(STR_BUILDING)) {
								item.building = parser.nextText();
							}
							else if (key.equalsIgnoreCase(STR_FLOOR)) {
								item.floor = parser.nextText();
							}
							else if (key.equalsIgnoreCase(STR_LOCATION)) {
								// Location carries its coordinates as attributes: latitude="35.6"
								// and longitude="139.7" set 35.6 and 139.7, and empty attributes
								// keep the defaults.
								int num = parser.getAttributeCount();
								for(int i = 0; i < num; i++) {
									if(parser.getAttributeName(i).equalsIgnoreCase(STR_LATITUDE)) {
										String v = parser.getAttributeValue(i);
										if (v.length() > 0) {
											item.latitude = Double.parseDouble(v);
										}
									}
									else if(parser.getAttributeName(i).equalsIgnoreCase(STR_LONGITUDE)) {
										String v = parser.getAttributeValue(i);
										if (v.length() > 0) {
											item.longitude = Double.parseDouble(v);
										}
									}
								}
							}
							else if (key.equalsIgnoreCase(STR_BUSINESS_HOURS)) {
								item.businessHours = parser.nextText();
							}
							else if (key.equalsIgnoreCase(STR_CLOSE_DATE)) {
								item.closeDate = parser.nextText();
							}
							else if (key.equalsIgnoreCase(STR_ENTRANCE_FEE)) {
								item.entranceFee = parser.nextText();
							}
							else if (key.equalsIgnoreCase(STR_TEL)) {
								item.tel = parser.nextText();
							}
							else if (key.equalsIgnoreCase(STR_PC_URL)) {
								item.pcUrl = parser.nextText();
							}
							else if (key.equalsIgnoreCase(STR_EXTRA_URL)) {
								item.extraUrl = parser.nextText();
							}
							else if (key.equalsIgnoreCase(STR_EXTRAS)) {
								isExtras = true;
							}
							else if (isExtras) {
								if (key.equalsIgnoreCase(STR_EXTRA)) {
									extraElement = new ExtraElement();
									isExtra = true;
								}
								else if (isExtra) {
									if (key.equalsIgnoreCase(STR_NAME)) {
										extraElement.name = parser.nextText();
									}
									else if (key.equalsIgnoreCase(STR_VALUE)) {
										extraElement.value = parser.nextText();
									}
								}
							}
							else if (key.equalsIgnoreCase(STR_THUMBNAIL_SMALL)) {
								item.thumbnailSmall = parser.nextText();
							}
							else if (key.equalsIgnoreCase(STR_THUMBNAIL_LARGE)) {
								item.thumbnailLarge = parser.nextText();
							}
							else if (key.equalsIgnoreCase(STR_VIDEO_DATA_URL)) {
								item.videoDataUrl = parser.nextText();
							}
							else if (key.equalsIgnoreCase(STR_VIDEO_SEC)) {
								String v = parser.nextText();
								// Empty video_sec text keeps the default; text "90" sets videoSec
								// to 90.
								if (v.length() > 0) item.videoSec = Integer.parseInt(v);
							}
							else if (key.equalsIgnoreCase(STR_SUB_CATEGORY_ID)) {
								// The sub category id comes from the id attribute, not from the
								// element text.
								int num = parser.getAttributeCount();
								for(int i = 0; i < num; i++) {
									if(parser.getAttributeName(i).equalsIgnoreCase(STR_ID)) {
										String v = parser.getAttributeValue(i);
										if (v.length() > 0) {
											item.subCategoryId = Integer.parseInt(v);
										}
									}
								}
								// Leaves the switch early, which skips nothing because the
								// START_TAG case ends here anyway.
								break;
							}
						}
						break;
					case XmlPullParser.END_TAG:
						key = parser.getName();
						// Closing content stores the item and clears it, so tags after it are
						// ignored until the next content.
						if (key.equalsIgnoreCase(STR_CONTENT)) {
							items.add(item);
							item = null;
						}
						else if (key.equalsIgnoreCase(STR_EXTRAS)) {
							isExtras = false;
						}
						else if (isExtras && key.equalsIgnoreCase(STR_EXTRA)) {
							// An extra is applied only when it has a name and a non-empty value.
							// Both picture frame and overlay URLs write cameraUrl, so when both
							// appear the later one wins, and each of them and the video URL set
							// isTake.
							if (extraElement.name != null && extraElement.value != null && extraElement.value.length() > 0) {
								if (extraElement.name.equalsIgnoreCase(STR_PICTURE_FRAME_IMAGE_URL)) {
									item.isTake = true;
									item.cameraUrl = extraElement.value;
								}
								else if (extraElement.name.equalsIgnoreCase(STR_OVERLAY_IMAGE_URL)) {
									item.isTake = true;
									item.cameraUrl = extraElement.value;
								}
								else if (extraElement.name.equalsIgnoreCase(STR_SPOT_TITLE)) {
									item.spotTitle = extraElement.value;
								}
								else if (extraElement.name.equalsIgnoreCase(STR_VIDEO_URL)) {
									item.isTake = true;
									item.videoUrl = extraElement.value;
								}
								else if (extraElement.name.equalsIgnoreCase(STR_OVERLAY_IMAGE_URL)) {
									item.isTake = true;
									item.videoUrl = extraElement.value;
								}
							}
							// Reset even for skipped extras, so name and value tags outside an
							// extra are ignored.
							isExtra = false;
						}						
						break;
					}
					eventType = parser.next();
				}
			}
		} catch (Exception e) {
		} finally {
			// The connection manager is shut down on every path, including parse failures.
			httpClient.getConnectionManager().shutdown();
		}
		// Parsing stops at the first exception, but items already closed remain. A reply that
		// breaks after its first content element therefore still yields that item; otherwise the
		// result is null.
		return items != null && items.size() > 0 ? items.get(0) : null;
	}

	@Override
	protected void onPostExecute(BoxItem result) {
		// Dismisses only if onPreExecute created the dialog.
		if (progressDialog != null) {
			progressDialog.dismiss();
		}
		progressDialog = null;
		if (result != null) {
			// Only the reference the constructor set is non-null, so at most one activity is
			// called, and none once it has been collected.
			if (activity != null && activity.get() != null) activity.get().doAction(result);			
			if (selectionActivity != null && selectionActivity.get() != null) selectionActivity.get().doAction(result);			
			if (kokocameraPictureActivity != null && kokocameraPictureActivity.get() != null) kokocameraPictureActivity.get().doAction(result);			
		}
		else {
			// On failure the Web and Selection activities get doAction(null), the camera picture
			// activity is not called, and a no-network toast appears in every case.
			if (activity != null && activity.get() != null) activity.get().doAction(null);			
			if (selectionActivity != null && selectionActivity.get() != null) selectionActivity.get().doAction(null);			
			Toast.makeText(context, context.getString(R.string.no_network), Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Holds one extra's name and value between the extra start and end tags.
	 */
	static class ExtraElement{
		public String name;
		public String value;
	}
}
