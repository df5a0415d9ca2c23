/*
 * Fits a frame bitmap to the screen by scaling it uniformly until one side matches the display
 * without the other exceeding it, then shows the result in the ImageView. The constructor draws
 * the bundled frame drawable at once, and a later onPostExecute with a downloaded bitmap redraws
 * it. It also sets the orientation of the activity's overlay layout according to which side limits
 * the scale.
 */
package jp.co.valralor.RocketBox;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.view.Display;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;

import java.lang.ref.WeakReference;

public class ImageDownloadTaskFrame extends ImageDownloadTask {
	private WeakReference<Activity> activity;
	private Context context;

	public ImageDownloadTaskFrame(ImageView v, Activity activity) {
		super(v);
		this.activity = new WeakReference<Activity>(activity);
		context = this.activity.get().getApplicationContext();
		// Draws the default frame straight away, on the calling thread, before the task is
		// executed.
		onPostExecute(null);
	}

	@Override
	protected void onPostExecute(Bitmap b) {
		if (b == null) b = BitmapFactory.decodeResource(context.getResources(), R.drawable.coverflow_frame);
		WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE); 
		Display display = wm.getDefaultDisplay(); 
		int dw = display.getWidth();
		int dh = display.getHeight();
		int iw = b.getWidth();
		int ih = b.getHeight();
		float rx = (float)dw / (float)iw;
		float ry = (float)dh / (float)ih;

		int w, h;
		float s;
		LinearLayout l = (LinearLayout) activity.get().findViewById(R.id.overlay);
		// For a 480x800 display and a 600x900 image, rx is 0.8 and ry about 0.89, so width limits:
		// the bitmap is 480x720, scaled by 0.8, and the layout becomes vertical.
		if (rx < ry) {
			w = dw;
			h = (int)((float)ih * rx);
			s = rx;
			l.setOrientation(LinearLayout.VERTICAL);
		}
		else {
			w = (int)((float)iw * ry);
			h = dh;
			s = ry;
			l.setOrientation(LinearLayout.HORIZONTAL);
		}
		Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);

		Matrix mat = new Matrix();
		mat.postScale(s, s);

		Paint paint = new Paint();
		paint.setAntiAlias(true);
		paint.setFilterBitmap(true);
		paint.setDither(true);

		canvas.drawBitmap(b, mat, paint);
		imageView.setImageBitmap(bitmap);
	}
}
