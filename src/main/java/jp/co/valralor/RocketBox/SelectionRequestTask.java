/*
 * Fetches an XML list of selectable items from a URL on a background thread, turns each content
 * element into a BoxItem, and hands the list to the SelectionActivity that started it.
 * onPreExecute shows a cancellable progress dialog. doInBackground runs the HTTP GET and makes one
 * pull-parsing pass, using flags to track whether it is inside content, extras and extra elements.
 * onPostExecute dismisses the dialog and either delivers the list or reports a network error and
 * closes the activity. The HttpGet is kept in a field so the dialog's cancel listener on the UI
 * thread can abort the request running in the background, and cancelling ends the activity through
 * onCancelled.
 */
package jp.co.valralor.RocketBox;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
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

/**
 * 選択肢リクエスト
 */
public class SelectionRequestTask extends AsyncTask<String, Void, List<BoxItem>> {

    /**
     * Tag and attribute names are matched case-insensitively against the response. STR_CONTENT
     * opens one item, and the names from STR_EXTRAS through STR_VALUE describe the nested extras
     * block.
     */
    private static final String STR_CONTENT = "content";
    private static final String STR_ID = "id";
    private static final String STR_SUB_CATEGORY_ID = "sub_category";
    private static final String STR_TITLE = "title";
    private static final String STR_CATCHY_COPY = "catchy_copy";
    private static final String STR_OUTLINE = "outline";
    private static final String STR_ADDRESS = "address";
    private static final String STR_BUILDING = "building";
    private static final String STR_FLOOR = "floor";
    private static final String STR_LOCATION = "location";
    private static final String STR_LATITUDE = "latitude";
    private static final String STR_LONGITUDE = "longitude";
    private static final String STR_BUSINESS_HOURS = "business_hours";
    private static final String STR_CLOSE_DATE = "close_date";
    private static final String STR_ENTRANCE_FEE = "entrance_fee";
    private static final String STR_TEL = "tel";
    private static final String STR_PC_URL = "pc_url";
    private static final String STR_EXTRA_URL = "extra_url";
    private static final String STR_EXTRAS = "extras";
    private static final String STR_EXTRA = "extra";
    private static final String STR_NAME = "name";
    private static final String STR_VALUE = "value";
    /**
     * These four tags, plus sub_category, are read only while the parser is outside an extras
     * block.
     */
    private static final String STR_THUMBNAIL_SMALL = "thumbnail_small";
    private static final String STR_THUMBNAIL_LARGE = "thumbnail_large";
    private static final String STR_VIDEO_DATA_URL = "video_data_url";
    private static final String STR_VIDEO_SEC = "video_sec";
    /**
     * These are compared against an extra's name text when that extra closes, to pick which
     * BoxItem field receives its value.
     */
    private static final String STR_PICTURE_FRAME_IMAGE_URL = "picture_frame_image_url";
    private static final String STR_OVERLAY_IMAGE_URL = "overlay_image_url";
    private static final String STR_SPOT_TITLE = "spot_title";
    private static final String STR_VIDEO_URL = "coco_video_url";

    /**
     * Created in onPreExecute and cleared in onPostExecute.
     */
    private ProgressDialog progressDialog;
    /**
     * Held weakly, and each callback calls get() on it to reach the activity.
     */
    private WeakReference<SelectionActivity> activity;
    private Context context;
    /**
     * Written in doInBackground and read by the cancel listener on the UI thread, so a cancel
     * before the request exists finds null and only cancels the task.
     */
    private HttpGet get;

    /**
     * context keeps the same activity for string and Toast lookups.
     */
    public SelectionRequestTask(SelectionActivity activity) {
        this.activity = new WeakReference<SelectionActivity>(activity);
        context = activity;
    }

    @Override
    protected void onPreExecute() {
        // A dialog is built only once per task instance.
        if (progressDialog == null) {
            progressDialog = new ProgressDialog(activity.get());
            progressDialog.setMessage(context.getString(R.string.loading));
            progressDialog.setCanceledOnTouchOutside(false);
            if (progressDialog != null) {
                progressDialog.show();
            }
            // Aborting the request makes client.execute or the body read throw, and the catch in
            // doInBackground absorbs it. cancel(true) then routes completion to onCancelled
            // instead of onPostExecute.
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                public void onCancel(DialogInterface dialog) {
                    if (get != null) {
                        get.abort();
                    }
                    cancel(true);
                }
            });
        }
    }

    /**
     * params[0] is the request URL. Returns null when cancelled, when the status is not 200, or
     * when the request fails before parsing starts. Otherwise it returns the list created at
     * START_DOCUMENT, holding only items that had a latitude.
     */
    @Override
	protected List<BoxItem> doInBackground(String... params) {
    	String xml = null;
        List<BoxItem> boxItems = null;
        DefaultHttpClient client = new DefaultHttpClient();

        get = new HttpGet(params[0]);

        try {
        	// Checked before the network call, so a task cancelled before this point never sends
        	// the request.
        	if (isCancelled()) {
        		return null;
        	}
            HttpResponse res = client.execute(get);
            StatusLine status = res.getStatusLine();
            if (status.getStatusCode() == HttpStatus.SC_OK) {
            	byte[] readBytes = EntityUtils.toByteArray(res.getEntity());
                // The body is decoded as UTF-8 whatever the response headers say.
                xml = new String(readBytes, "UTF-8");
                // XMLのタグ解析
                XmlPullParser pullParser = Xml.newPullParser();
                pullParser.setInput(new StringReader(xml));
                int eventType = pullParser.getEventType();
                BoxItem item = null;
                ExtraElement extraElement = null;
                // is_location marks that the current item got a non-empty latitude. is_extras is
                // set between the extras start and end tags, and is_extra between an extra's start
                // and end tags.
                boolean is_location = false;
                boolean is_extras = false;
                boolean is_extra = false;
                try {
                    while (eventType != XmlPullParser.END_DOCUMENT) {
                    	// Checked at every parser event so a cancel stops parsing promptly.
                    	if (isCancelled()) {
                    		return null;
                    	}                    
                        String name = null;
                        switch (eventType) {
                        case XmlPullParser.START_DOCUMENT:
                        	// The list exists from the first event, so a parse error after this
                        	// returns the items already completed instead of null.
                        	boxItems = new ArrayList<BoxItem>();
                        	break;

                        case XmlPullParser.START_TAG:
                            name = pullParser.getName();
                            if (name.equalsIgnoreCase(STR_CONTENT)) {
                            	// 一つの選択肢ごとのまとまり
                            	item = new BoxItem();
                            	// Reset for each item so a previous item's location does not carry
                            	// over.
                            	is_location = false;
                            	// Reads the id attribute and stops at the first one found. An
                            	// empty value leaves the BoxItem's default id.
                            	int len = pullParser.getAttributeCount();
                            	for (int i = 0; i < len; i++) {
                            		if (pullParser.getAttributeName(i).equalsIgnoreCase(STR_ID)) {
                            			// 選択肢のid
                            			String str = pullParser.getAttributeValue(i);
                            			if (str.length() > 0) {
                                			item.id = Integer.parseInt(str);
                            			}
                            			break;
                            		}
                            	}
                            }
                            else {
                            	// Tags outside any content element are skipped, because item is
                            	// null until the first content start and again after each content
                            	// end.
                            	if (item == null) {
                            		break;
                            	}
                                // nextText reads the element's text and leaves the parser on its
                                // end tag, so that end tag never reaches the END_TAG case.
                                if (name.equalsIgnoreCase(STR_TITLE)) {
                                	// タイトル
                                    item.title = pullParser.nextText();
                                }
                                else if (name.equalsIgnoreCase(STR_CATCHY_COPY)) {
                                	// キャッチコピー
                                    item.catchyCopy = pullParser.nextText();
                                }
                                else if (name.equalsIgnoreCase(STR_OUTLINE)) {
                                	// アウトライン
                                    item.outline = pullParser.nextText();
                                }
                                else if (name.equalsIgnoreCase(STR_ADDRESS)) {
                                	// 住所
                                    item.address = pullParser.nextText();
                                }
                                else if (name.equalsIgnoreCase(STR_BUILDING)) {
                                	// 館名
                                    item.building = pullParser.nextText();
                                }
                                else if (name.equalsIgnoreCase(STR_FLOOR)) {
                                	// フロア
                                    item.floor = pullParser.nextText();
                                }
                                else if (name.equalsIgnoreCase(STR_LOCATION)) {
                                	// 位置情報
                                    int len = pullParser.getAttributeCount();
                                    // Example: <location latitude="35.6" longitude="139.7"/> sets
                                    // both fields and marks is_location. An empty or missing
                                    // latitude leaves the item unmarked, so it is dropped at
                                    // content end even if it has a longitude.
                                    for (int i = 0; i < len; i++) {
                                    	if (pullParser.getAttributeName(i).equalsIgnoreCase(STR_LATITUDE)) {
                                    		// 緯度
                                			String str = pullParser.getAttributeValue(i);
                                			if (str.length() > 0) {
                                    			item.latitude = Double.parseDouble(str);
                                    			is_location = true;
                                			}
                                        }
                                        else if (pullParser.getAttributeName(i).equalsIgnoreCase(STR_LONGITUDE)) {
                                        	// 経度
                                			String str = pullParser.getAttributeValue(i);
                                			if (str.length() > 0) {
                                    			item.longitude = Double.parseDouble(str);
                                			}
                                        }
                                    }
                                }
                                else if (name.equalsIgnoreCase(STR_BUSINESS_HOURS)) {
                                	// 営業時間
                                    item.businessHours = pullParser.nextText();
                                }
                                else if (name.equalsIgnoreCase(STR_CLOSE_DATE)) {
                                	// 休業日
                                    item.closeDate = pullParser.nextText();
                                }
                                else if (name.equalsIgnoreCase(STR_ENTRANCE_FEE)) {
                                	// 入場料
                                    item.entranceFee = pullParser.nextText();
                                }
                                else if (name.equalsIgnoreCase(STR_TEL)) {
                                	// 電話番号
                                    item.tel = pullParser.nextText();
                                }
                                else if (name.equalsIgnoreCase(STR_PC_URL)) {
                                	// PCサイトURL
                                    item.pcUrl = pullParser.nextText();
                                }
                                else if (name.equalsIgnoreCase(STR_EXTRA_URL)) {
                                	// 詳細URL
                                    item.extraUrl = pullParser.nextText();
                                }
                                else if (name.equalsIgnoreCase(STR_EXTRAS)) {
                                	// 追加情報
                                	is_extras = true;
                                }
                                else {
                                	// Thumbnail, video and sub-category tags count only outside
                                	// extras. Inside extras, only extra, name and value are
                                	// handled in this branch.
                                	if (!is_extras) {
                                		// 追加情報の子要素以外
                                	    if (name.equalsIgnoreCase(STR_THUMBNAIL_SMALL)) {
                                	    	// サムネイル画像(小)
                                	        item.thumbnailSmall = pullParser.nextText();
                                	    }
                                	    else if (name.equalsIgnoreCase(STR_THUMBNAIL_LARGE)) {
                                	    	// サムネイル画像(大)
                                	        item.thumbnailLarge = pullParser.nextText();
                                	    }
                                	    else if (name.equalsIgnoreCase(STR_VIDEO_DATA_URL)) {
                                	    	// 動画ファイルURL
                                	        item.videoDataUrl = pullParser.nextText();
                                	    }
                                	    else if (name.equalsIgnoreCase(STR_VIDEO_SEC)) {     
                                	    	// 動画再生時間(秒)
                                	        String text = pullParser.nextText();
                                	        // Empty text leaves videoSec unchanged. Non-numeric
                                	        // text throws, and the inner catch ends parsing.
                                	        if (text.length() > 0) {
                                		        item.videoSec = Integer.parseInt(text);
                                	        }
                                	    }
                                	    else if (name.equalsIgnoreCase(STR_SUB_CATEGORY_ID)) {
                                	    	// サブカテゴリID
                                	        int len = pullParser.getAttributeCount();
                                	        // The sub-category id comes from the element's id
                                	        // attribute, not from its text.
                                	        for (int i = 0; i < len; i++) {
                                	        	if (pullParser.getAttributeName(i).equalsIgnoreCase(STR_ID)) {
                                	        		// id
                                	        		String str = pullParser.getAttributeValue(i);
                                	        		if (str.length() > 0) {
                                	        			item.subCategoryId = Integer.parseInt(str);
                                	        		}
                                	            }
                                	        }
                                	    }
                                	}   
                                	else {
                                		// Each extra gets a fresh ExtraElement, so the name and
                                		// value from an earlier extra never mix with this one.
                                		if (name.equalsIgnoreCase(STR_EXTRA)) {
                                			// 追加情報の子要素の開始
                                			extraElement = new ExtraElement();
                                			is_extra = true;
                                		}
                                		else {
                                			// name and value are collected only inside an extra.
                                			if (is_extra) {
                                				if (name.equalsIgnoreCase(STR_NAME)) {
                                					// 名称
                                					extraElement.name = pullParser.nextText();
                                				}
                                				else if (name.equalsIgnoreCase(STR_VALUE)) {
                                					// 値
                                					extraElement.value = pullParser.nextText();
                                				}
                                			}
                                		}

                                	}

                                }
                            }
                            break;

                        case XmlPullParser.END_TAG:
                            name = pullParser.getName();
                            // The item is appended only when is_location was set. It is then
                            // cleared, so tags up to the next content start are ignored.
                            if (name.equalsIgnoreCase(STR_CONTENT)){
                            	if (is_location) {
                                	boxItems.add(item);
                            	}
                            	item = null;
                            }
                            else if (name.equalsIgnoreCase(STR_EXTRAS)) {
                            	// 追加情報の終端
                            	is_extras = false;
                            }
                            else if (is_extras && name.equalsIgnoreCase(STR_EXTRA)) {
                            	// 追加情報の子要素の終端
                            	if ((extraElement.name != null) && (extraElement.value != null) && (extraElement.value.length() > 0)) {
                            		if (extraElement.name.equalsIgnoreCase(STR_PICTURE_FRAME_IMAGE_URL) || extraElement.name.equalsIgnoreCase(STR_OVERLAY_IMAGE_URL)) {
                            			item.isTake = true;
                            			item.cameraUrl = extraElement.value;
                            		}
                            		else if (extraElement.name.equalsIgnoreCase(STR_SPOT_TITLE)) {
                            			item.spotTitle = extraElement.value;
                            		}
                            		else if (extraElement.name.equalsIgnoreCase(STR_VIDEO_URL) || extraElement.name.equalsIgnoreCase(STR_OVERLAY_IMAGE_URL)) {
                            			item.isTake = true;
                            			item.videoUrl = extraElement.value;
                            		}
                            	}
                            	// Clearing is_extra means stray name or value tags outside an
                            	// extra are ignored.
                            	is_extra = false;
                            }
                            break;
                        }
                        // eventType is refreshed only here. After nextText the parser sits on an
                        // end tag, so next() moves to the event after it.
                        eventType = pullParser.next();
                    }
                } 
                catch (Exception e) {
                }
            }
        } 
        catch (Exception e) {
        }
        finally {
            // The connection manager is shut down on every exit path, including the early returns
            // on cancellation.
            client.getConnectionManager().shutdown();
        }
        return boxItems;
	}

    @Override
    protected void onPostExecute(List<BoxItem> result) {
        // The dialog is dismissed before the result is handled.
        if (progressDialog != null) {
        	progressDialog.dismiss();
        }
        progressDialog = null;
        // A null result covers both a non-200 status and request failures, and each shows the
        // no_network toast and closes the activity. An empty list, where no item had a latitude,
        // still goes to updateBoxItems.
        if (result != null) {
            activity.get().updateBoxItems(result);
        }
        else {
        	// 通信エラー
        	Toast.makeText(context, context.getString(R.string.no_network), Toast.LENGTH_SHORT).show();
        	activity.get().finish();
        }
    }

    @Override
    protected void onCancelled() {
        // Runs instead of onPostExecute once the task is cancelled, and closes the activity rather
        // than delivering any items.
        activity.get().finish();
    }

    public void onBackPressed() {
	}

    // 追加情報の子要素をまとめる内部クラス
    static class ExtraElement {
    	/**
    	 * Holds one extra's name and value until its end tag decides which BoxItem field gets the
    	 * value.
    	 */
    	public String name;
    	public String value;
    }

}
