/*
 * Builds a cover-flow image from two URLs, a frame image and an overlay image, drawn onto a
 * bundled background and passed through CoverFlow.createCoverImage. The result goes into the
 * parent's static cache under a key made from both URLs, so a later request for the same pair
 * skips the downloads and drawing. Either download may fail or be absent, and the picture is then
 * composed from whatever arrived.
 */
package jp.co.valralor.RocketBox;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

public class ImageDownloadTaskCover extends ImageDownloadTask {
	private static final String CACHE_NAME_PREFIX = "cover";
	private Context context;

	/**
	 * Stays 0 if reading the display metrics fails, which makes the overlay scale 0.
	 */
	private float mScaledDensity = 0;
	
	public ImageDownloadTaskCover(ImageView v, Context context) {
		super(v);
		this.context = context;

		try{
			mScaledDensity  = this.context.getResources().getDisplayMetrics().scaledDensity;
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		
	}

	@Override
	protected Bitmap doInBackground(String... params) {
		Bitmap bitmap;
		// Exactly two parameters are required, frame URL then overlay URL; any other count yields
		// null.
		if (params.length != 2) {
			bitmap = null;
		}
		else {
			// Null URLs are left out of the key, so ("a", null) gives "covera".
			String cacheName = CACHE_NAME_PREFIX;
			if (params[0] != null) cacheName += params[0];
			if (params[1] != null) cacheName += params[1];
			bitmap = getCache(cacheName);
			if (bitmap == null) {
				DefaultHttpClient httpClient = new DefaultHttpClient();

				// get frame image
				Bitmap frame = null;
				// Only http and https URLs are fetched; anything else leaves the image null.
				if (params[0] != null && (params[0].startsWith("http://") || params[0].startsWith("https://"))) {
					HttpGet request = new HttpGet(params[0]);
					try {
						HttpResponse response = httpClient.execute(request);
						StatusLine statusLine = response.getStatusLine();
						if(statusLine.getStatusCode() == HttpStatus.SC_OK) {
							HttpEntity entity = response.getEntity();
							byte[] image = EntityUtils.toByteArray(entity);
							frame = BitmapFactory.decodeByteArray(image, 0, image.length);
						}
					} catch (Exception e) {}
				}

				// get overlay image
				Bitmap overlay = null;
				if (params[1] != null && (params[1].startsWith("http://") || params[1].startsWith("https://"))) {
					HttpGet request = new HttpGet(params[1]);
					try {
						HttpResponse response = httpClient.execute(request);
						StatusLine statusLine = response.getStatusLine();
						if(statusLine.getStatusCode() == HttpStatus.SC_OK) {
							HttpEntity entity = response.getEntity();
							byte[] image = EntityUtils.toByteArray(entity);
							overlay = BitmapFactory.decodeByteArray(image, 0, image.length);
						}
					} catch (Exception e) {}
				}
				httpClient.getConnectionManager().shutdown();

				// base image
				int rid = overlay != null ? R.drawable.coverflow_bg1 : R.drawable.coverflow_bg2;
				Bitmap base = BitmapFactory.decodeResource(context.getResources(), rid);
				// RGB_565 has no alpha channel, so the composite is opaque.
				Bitmap bg = Bitmap.createBitmap(base.getWidth(), base.getHeight(), Bitmap.Config.RGB_565);

				Paint paint = new Paint();
				paint.setAntiAlias(true);
				paint.setFilterBitmap(true);
				paint.setDither(true);

				Canvas canvas = new Canvas(bg);
				canvas.drawBitmap(base, 0, 0, paint);

				// frame image
				if (frame != null) {
					// The frame is stretched over the full background, whatever its own aspect
					// ratio.
					canvas.drawBitmap(frame, new Rect(0, 0, frame.getWidth(), frame.getHeight()), new Rect(0, 0, bg.getWidth(), bg.getHeight()), paint);
				}

				// overlay image
				if (overlay != null) {
					float defaultSize = 211.3f * mScaledDensity;       // size of overlay image
					Matrix mat = new Matrix();
					float scale = 0.266f * mScaledDensity;
					mat.postScale(scale, scale);
					// Shifts the overlay by half its excess over defaultSize, scaled. With
					// scaledDensity 1.5, scale is 0.399 and defaultSize 316.95, so a
					// 400-pixel-wide overlay gets x = 95 - (400 - 316.95) / 2 * 0.399 ≈ 78.4.
					float x = 95 - (overlay.getWidth() - defaultSize) / 2 * scale;
					float y = 120 - (overlay.getHeight() - defaultSize) / 2 * scale;
					mat.postTranslate(x, y);
					canvas.drawBitmap(overlay, mat, paint);
				}
				bitmap = CoverFlow.createCoverImage(bg);
				setCache(cacheName, bitmap);
			}
		}
		return bitmap;
	}

	@Override
	protected void onPostExecute(Bitmap result) {
		// The view is hidden while its image is swapped and shown again afterwards; unlike the
		// parent, no tag check is made.
		imageView.setVisibility(View.GONE);
		if (result != null) {
			imageView.setImageBitmap(result);
			((BitmapDrawable) imageView.getDrawable()).setAntiAlias(true);
		}
		else {
			// A failed build clears whatever image the view showed.
			imageView.setImageBitmap(null);
		}
		imageView.setVisibility(View.VISIBLE);
	}
}
