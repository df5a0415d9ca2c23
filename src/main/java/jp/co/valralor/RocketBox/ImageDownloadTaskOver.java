/*
 * Downloads an image into an ImageView through the parent's tag check, then reveals a second view
 * and hides a progress bar once the attempt ends. Unlike the parent it never reads or writes the
 * shared cache, so every run fetches again.
 */
package jp.co.valralor.RocketBox;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

public class ImageDownloadTaskOver extends ImageDownloadTask {
	protected ImageView overView;
	protected ProgressBar progress;

	public ImageDownloadTaskOver(ImageView v, ImageView o, ProgressBar p) {
		super(v);
		imageView = v;
		overView = o;
		progress = p;
	}

	@Override
	protected Bitmap doInBackground(String... params) {
		// Stays null on any non-200 status or exception, and the parent's onPostExecute then
		// leaves the view unchanged.
		Bitmap bitmap = null;
		DefaultHttpClient httpClient = new DefaultHttpClient();
		HttpGet request = new HttpGet(params[0]);
		try {
			HttpResponse response = httpClient.execute(request);
			StatusLine statusLine = response.getStatusLine();
			if(statusLine.getStatusCode() == HttpStatus.SC_OK) {
				HttpEntity entity = response.getEntity();
				byte[] image = EntityUtils.toByteArray(entity);
				bitmap = BitmapFactory.decodeByteArray(image, 0, image.length);
			}
		} catch (Exception e) {
		} finally {
			httpClient.getConnectionManager().shutdown();
		}
		return bitmap;
	}

	@Override
	protected void onPostExecute(Bitmap result) {
		super.onPostExecute(result);
		if (overView != null) {
			overView.setVisibility(View.VISIBLE);
		}
		// Runs whether or not an image arrived, so the spinner always disappears; progress must
		// not be null.
		progress.setVisibility(View.GONE);
	}
}
