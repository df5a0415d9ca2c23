/*
 * Downloads an image for an ImageView on a background thread and decodes the body into a Bitmap.
 * The bitmap goes into a static URL-keyed cache of soft references that every instance and
 * subclass shares. The view's tag is captured when the task is built, and onPostExecute sets the
 * bitmap only if the tag is unchanged, so a view reused for another image keeps its newer content.
 */
package jp.co.valralor.RocketBox;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.widget.ImageView;

import java.lang.ref.SoftReference;
import java.util.HashMap;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

public class ImageDownloadTask extends AsyncTask<String, Void, Bitmap> {
	/**
	 * SoftReference values let the garbage collector reclaim bitmaps under memory pressure, after
	 * which getCache reports a miss.
	 */
	protected static HashMap<String, SoftReference<Bitmap>> cache = new HashMap<String, SoftReference<Bitmap>>();

	protected ImageView imageView;
	protected String tag;

	public ImageDownloadTask(ImageView v) {
		imageView = v;
		// Snapshot of the tag at construction, compared with the view's current tag when the
		// result arrives.
		tag = (String) v.getTag();
	}
	@Override
	protected void onPreExecute() {}
	@Override
	protected Bitmap doInBackground(String... params) {
		// A cache hit skips the network entirely.
		Bitmap bitmap = getCache(params[0]);
		if (bitmap == null) {
			DefaultHttpClient httpClient = new DefaultHttpClient();
			HttpGet request = new HttpGet(params[0]);
			try {
				HttpResponse response = httpClient.execute(request);
				StatusLine statusLine = response.getStatusLine();
				if(statusLine.getStatusCode() == HttpStatus.SC_OK) {
					HttpEntity entity = response.getEntity();
					byte[] image = EntityUtils.toByteArray(entity);
					bitmap = BitmapFactory.decodeByteArray(image, 0, image.length);
					cache.put(params[0], new SoftReference<Bitmap>(bitmap));
				}
			} catch (Exception e) {
			} finally {
				httpClient.getConnectionManager().shutdown();
			}
		}
		return bitmap;
	}

	@Override
	protected void onPostExecute(Bitmap result) {
		if (result != null) {
			// With no tag there is nothing to compare, so the bitmap is always applied.
			if (tag != null) {
				if (tag.equals(imageView.getTag())) imageView.setImageBitmap(result);
			}
			else {
				imageView.setImageBitmap(result);
			}
		}
	}

	public static void setCache(String url, Bitmap image) {
		cache.put(url, new SoftReference<Bitmap>(image));
	}

	public static Bitmap getCache(String url) {
		Bitmap bitmap = null;
		if (cache.containsKey(url)) {
			SoftReference<Bitmap> softReference = cache.get(url);
			// Returns null both for URLs never cached and for entries whose bitmap was collected.
			bitmap = softReference.get();
		}
		return bitmap;
	}

	public static void clearCache() {
		cache.clear();
		cache = new HashMap<String, SoftReference<Bitmap>>();
	}
}
