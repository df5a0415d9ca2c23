/*
 * Downloads an XML content listing from the URL given as the single argument and turns it into
 * BoxItem objects with an XmlPullParser, returning only the first one. Each content element starts
 * a new item, and child tags fill its fields while that item is open. Name/value pairs inside
 * extras are collected and, when each extra closes, mapped to camera, spot title and video fields.
 * On the main thread the result goes to MainActivity.doAction, with null standing for no data.
 */
package jp.co.valralor.RocketBox;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;
import android.util.Xml;
import android.widget.Toast;

import java.io.StringReader;
import java.lang.ref.WeakReference;
import java.util.ArrayList;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.xmlpull.v1.XmlPullParser;

public class ContentRequestTask extends AsyncTask<String, Void, BoxItem> {
	// コンテンツ
	private static final String STR_CONTENT = "content";
	/**
	 * The id attribute name is shared by content and sub_category elements.
	 */
	private static final String STR_ID = "id";
	
	// 共通項目
	private static final String STR_TITLE = "title";
	
	// スポット情報タグ
	private static final String STR_CATCHY_COPY = "catchy_copy";
	private static final String STR_OUTLINE = "outline";
	private static final String STR_ADDRESS = "address";
	private static final String STR_BUILDING = "building";
	private static final String STR_FLOOR = "floor";
	
	/**
	 * location carries its coordinates as latitude and longitude attributes, not as text.
	 */
	private static final String STR_LOCATION = "location";
	private static final String STR_LATITUDE = "latitude";
	private static final String STR_LONGITUDE = "longitude";
	
	private static final String STR_BUSINESS_HOURS = "business_hours";
	private static final String STR_CLOSE_DATE = "close_date";
	private static final String STR_ENTRANCE_FEE = "entrance_fee";//入場料
	
	private static final String STR_TEL = "tel";
	private static final String STR_PC_URL = "pc_url";
	private static final String STR_EXTRA_URL = "extra_url";
	
	/**
	 * extras wraps extra elements, each holding a name child tag and a value child tag.
	 */
	private static final String STR_EXTRAS = "extras";
	private static final String STR_EXTRA = "extra";
	private static final String STR_NAME = "name";
	private static final String STR_VALUE = "value";
	
	// サムネイルタグ
	private static final String STR_THUMBNAIL_SMALL = "thumbnail_small";
	private static final String STR_THUMBNAIL_LARGE = "thumbnail_large";
	
	// ビデオタグ
	private static final String STR_VIDEO_SEC = "video_sec";
	private static final String STR_VIDEO_DATA_URL = "video_data_url";
	
	// サブカテゴリ
	private static final String STR_SUB_CATEGORY_ID = "sub_category";
	
	// 追加
	private static final String STR_SPOT_TITLE = "spot_title";// スポットタイトル
	private static final String STR_VIDEO_URL = "coco_video_url";// ビデオURL
	private static final String STR_PICTURE_FRAME_IMAGE_URL = "picture_frame_image_url";// カメラフレームURL
	private static final String STR_OVERLAY_IMAGE_URL = "overlay_image_url";// カメラオーバレイURL
	
	private WeakReference<MainActivity> activity;
	private Context context;
	private ProgressDialog progressDialog;
	
	public ContentRequestTask(MainActivity activity) {
		this.activity = new WeakReference<MainActivity>(activity);
		this.context = this.activity.get();
	}
	
	@Override
	protected void onPreExecute() {
	}
	
	@Override
	protected BoxItem doInBackground(String... arg) {
		// 返回值
		ArrayList<BoxItem> contentList = null;
		
		DefaultHttpClient client = new DefaultHttpClient();
		// arg[0] is the request URL. A non-200 status skips parsing and leaves the list null, so
		// null is returned.
		HttpGet request = new HttpGet(arg[0]);
		try {
			HttpResponse response = client.execute(request);
			StatusLine status = response.getStatusLine();
			if (status.getStatusCode() == HttpStatus.SC_OK) {
				// サーバーからのXMLデータをバイト配列で取得する
				byte[] buf = EntityUtils.toByteArray(response.getEntity());
				String xml = new String(buf, "UTF-8");
				
				// XMLパーサーの作成
				XmlPullParser parser = Xml.newPullParser();
				parser.setInput(new StringReader(xml));
				
				// Parser state: item is the content being filled, isExtras and isExtra mark being
				// inside extras and inside one extra, and extra collects that pair until its end
				// tag.
				BoxItem item = null;
				boolean isExtras = false;
				boolean isExtra = false;
				ExtraElement extra = null;
				// パース処理
				int eventType = parser.getEventType();
				while (eventType != XmlPullParser.END_DOCUMENT) {
					switch (eventType) {
					case XmlPullParser.START_DOCUMENT:
						// The parser starts at START_DOCUMENT, so the list exists as soon as
						// parsing begins.
						contentList = new ArrayList<BoxItem>();
						break;
					case XmlPullParser.START_TAG:
						String startName = parser.getName();
						if (startName.equalsIgnoreCase(STR_CONTENT)) {
							item = new BoxItem();
							// Only the first id attribute is read; an empty value leaves the
							// item's default id.
							int num = parser.getAttributeCount();
							for (int i = 0; i < num; i++) {
								if (parser.getAttributeName(i).equalsIgnoreCase(STR_ID)) {
									String value = parser.getAttributeValue(i);
									if (value.length() > 0) {
										item.id = Integer.parseInt(value);
									}
									break;
								}
							}
						} else if (item != null) {
							// Child tags outside an open content element are ignored. The checks
							// run in order, so a tag that matches a field name, such as title, is
							// taken for the item even inside extras.
							if (startName.equalsIgnoreCase(STR_TITLE)) {
								// nextText reads the element's text and moves to its end tag, so
								// that end tag never reaches the END_TAG case.
								item.title = parser.nextText();
							
							/**
							 * スポット情報タグ
							 */
							} else if (startName.equalsIgnoreCase(STR_CATCHY_COPY)) {
								item.catchyCopy = parser.nextText();
							} else if (startName.equalsIgnoreCase(STR_OUTLINE)) {
								item.outline = parser.nextText();
							} else if (startName.equalsIgnoreCase(STR_ADDRESS)) {
								item.address = parser.nextText();
							} else if (startName.equalsIgnoreCase(STR_BUILDING)) {
								item.building = parser.nextText();
							} else if (startName.equalsIgnoreCase(STR_FLOOR)) {
								item.floor = parser.nextText();
							} else if (startName.equalsIgnoreCase(STR_LOCATION)) {
								int num = parser.getAttributeCount();
								for (int i = 0; i < num; i++) {
									if (parser.getAttributeName(i).equalsIgnoreCase(STR_LATITUDE)) {
										String value = parser.getAttributeValue(i);
										if (value.length() > 0) {
											item.latitude = Double.parseDouble(value);
										}
									} else if (parser.getAttributeName(i).equalsIgnoreCase(STR_LONGITUDE)) {
										String value = parser.getAttributeValue(i);
										if (value.length() > 0) {
											item.longitude = Double.parseDouble(value);
										}
									}
								}
							} else if (startName.equalsIgnoreCase(STR_BUSINESS_HOURS)) {
								item.businessHours = parser.nextText();
							} else if (startName.equalsIgnoreCase(STR_CLOSE_DATE)) {
								item.closeDate = parser.nextText();
							} else if (startName.equalsIgnoreCase(STR_ENTRANCE_FEE)) {
								item.entranceFee = parser.nextText();
							} else if (startName.equalsIgnoreCase(STR_TEL)) {
								item.tel = parser.nextText();
							} else if (startName.equalsIgnoreCase(STR_PC_URL)) {
								item.pcUrl = parser.nextText();
							} else if (startName.equalsIgnoreCase(STR_EXTRA_URL)) {
								item.extraUrl = parser.nextText();

							/**
							 * エクストラタグ
							 */
							} else if (startName.equalsIgnoreCase(STR_EXTRAS)) {
								isExtras = true;
							} else if (isExtras) {
								// Inside extras, an extra tag opens a new pair; name and value are
								// taken only while an extra is open.
								if (startName.equalsIgnoreCase(STR_EXTRA)) {
									extra = new ExtraElement();
									isExtra = true;
								} else if (isExtra) {
									if (startName.equalsIgnoreCase(STR_NAME)) {
										extra.name = parser.nextText();
									} else if (startName.equalsIgnoreCase(STR_VALUE)) {
										extra.value = parser.nextText();
									}
								}
								
							/**
							 * サムネイルタグ
							 */
							} else if (startName.equalsIgnoreCase(STR_THUMBNAIL_SMALL)) {
								item.thumbnailSmall = parser.nextText();
							} else if (startName.equalsIgnoreCase(STR_THUMBNAIL_LARGE)) {
								item.thumbnailLarge = parser.nextText();
							
							/**
							 * ビデオタグ
							 */
							} else if (startName.equalsIgnoreCase(STR_VIDEO_DATA_URL)) {
								item.videoDataUrl = parser.nextText();
							} else if (startName.equalsIgnoreCase(STR_VIDEO_SEC)) {
								String value = parser.nextText();
								if (value.length() > 0) {
									// A number that fails to parse here, or in any other parseInt
									// or parseDouble call, ends the whole parse; items already
									// finished stay in the list.
									item.videoSec= Integer.parseInt(value);
								}
								
							/**
							 * サブカテゴリ
							 */
							} else if (startName.equalsIgnoreCase(STR_SUB_CATEGORY_ID)) {
								int num = parser.getAttributeCount();
								// Unlike the content id, every id attribute is read, so the last
								// one wins.
								for (int i = 0; i < num; i++) {
									if (parser.getAttributeName(i).equalsIgnoreCase(STR_ID)) {
										String value = parser.getAttributeValue(i);
										if (value.length() > 0) {
											item.subCategoryId = Integer.parseInt(value);
										}
									}
								}
								
							}
						}
						break;
					case XmlPullParser.END_TAG:
						String endName = parser.getName();
						if (endName.equalsIgnoreCase(STR_CONTENT)) {
							// The finished item is stored and item is cleared, so tags between
							// content elements are ignored.
							contentList.add(item);
							item = null;
						} else if (endName.equalsIgnoreCase(STR_EXTRAS)) {
							isExtras = false;
						} else if (isExtras && endName.equalsIgnoreCase(STR_EXTRA)) {
							// A pair is used only when both parts are present and the value is not
							// empty. Frame and overlay URLs both go into cameraUrl, so when an
							// item has both, the later extra wins. Either one, or a video URL,
							// marks the item as takeable.
							if (extra.name != null && extra.value != null && extra.value.length() > 0) {
								if (extra.name.equalsIgnoreCase(STR_PICTURE_FRAME_IMAGE_URL)
										|| extra.name.equalsIgnoreCase(STR_OVERLAY_IMAGE_URL)) {
									item.isTake = true;
									item.cameraUrl = extra.value;
								} else if (extra.name.equalsIgnoreCase(STR_SPOT_TITLE)) {
									if (extra.value.length() > 0) {
										item.spotTitle = extra.value;
									}
								} else if (extra.name.equalsIgnoreCase(STR_VIDEO_URL)) {
									item.isTake = true;
									item.videoUrl = extra.value;
								}
							}
							// isExtra is reset even for an unused pair; extra itself is replaced
							// at the next extra tag.
							isExtra = false;
						}
						break;
					}
					
					// 次のタグを処理する
					eventType = parser.next();
				}
			}
		} catch (Exception e) {
			// Any network or parse error is only logged; the result then depends on what was added
			// before the failure.
			Log.e("ContentRequestTask", e.toString());
		} finally {
			client.getConnectionManager().shutdown();
		}
		
		// 最初のデータを戻す
		return (contentList != null && contentList.size() > 0) ? contentList.get(0) : null;
	}
	
	@Override
	protected void onPostExecute(BoxItem item) {
		if (progressDialog != null) {
			progressDialog.dismiss();
		}
		progressDialog = null;
		
		// A screen that has been collected meanwhile gets nothing.
		if (item != null) {
			if (activity.get() != null) activity.get().doAction(item);
		} else {
			// Any null result, including a parse failure, is shown as the no-network message, and
			// the screen closes its loading dialog.
			if (activity.get() != null) activity.get().doAction(null);
			Toast.makeText(context, context.getString(R.string.no_network), Toast.LENGTH_SHORT).show();
		}
	}
	
	/**
	 * Holds one name/value pair from extras while it is being parsed.
	 */
	static class ExtraElement {
		public String name;
		public String value;
	}
}
