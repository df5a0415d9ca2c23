/*
 * Builds a decorated copy of the shown preview on a background thread and puts it back into the
 * ImageView. doInBackground takes the frame URL and the overlay URL as its two arguments, checks
 * ImageDownloadTask's cache first, and falls back to an HTTP GET. It draws the base image, then
 * the overlay once over each detected face, then the frame stretched over the whole picture, so
 * the frame ends up on top. A progress dialog covers the work from onPreExecute to onPostExecute.
 */
package jp.co.valralor.RocketBox;

import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.media.FaceDetector;
import android.os.AsyncTask;
import android.widget.ImageView;

import java.lang.ref.WeakReference;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

public class CameraConfirmTask extends AsyncTask<String, Void, Bitmap> {
	private WeakReference<CameraConfirmActivity> activity;
	private Context context;
	private ProgressDialog progressDialog;
	private ImageView imageView;
	
	public CameraConfirmTask(CameraConfirmActivity activity, ImageView imageView) {
		this.activity = new WeakReference<CameraConfirmActivity>(activity);
		// The activity must be alive at construction; only the application context is kept
		// strongly, and it is used for string lookups.
		this.context = this.activity.get().getApplicationContext();
		this.imageView = imageView;
	}
	
	@Override
	protected void onPreExecute() {
		if (progressDialog == null) {
			progressDialog = new ProgressDialog(activity.get());
			progressDialog.setMessage(context.getString(R.string.loading));
			progressDialog.setCanceledOnTouchOutside(false);
			progressDialog.show();
		}
	}
	
	@Override
	protected Bitmap doInBackground(String... arg) {
		// paintを持つ
		Paint paint = new Paint();
		paint.setAntiAlias(true);
		paint.setFilterBitmap(true);
		paint.setDither(true);
		
		// 基本の画像をcanvasに描画する
		Bitmap bitmap = ((BitmapDrawable)imageView.getDrawable()).getBitmap();
		// Drawing goes into a new ARGB_8888 bitmap of the same size, so the base can later be
		// converted for face detection without changing the output.
		Bitmap bitmapWithFaceImage = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmapWithFaceImage);
		canvas.drawBitmap(bitmap, 0, 0, paint);
		
		/**
		 * フレーム画像を取得する
		 */
		Bitmap frameBitmap = ImageDownloadTask.getCache(arg[0]);
		// 画面に一度も表示していない
		if (frameBitmap == null) {
			// Only http and https URLs are fetched. A null or other URL, a non-200 status or any
			// error leaves the frame null, and then the frame is not drawn.
			if (arg[0] != null && (arg[0].startsWith("http://") || arg[0].startsWith("https://"))) {
				DefaultHttpClient client = new DefaultHttpClient();
				HttpGet request = new HttpGet(arg[0]);
				try {
					HttpResponse response = client.execute(request);
					StatusLine status = response.getStatusLine();
					if (status.getStatusCode() == HttpStatus.SC_OK) {
						byte[] buf = EntityUtils.toByteArray(response.getEntity());
						frameBitmap = BitmapFactory.decodeByteArray(buf, 0, buf.length);
					}
				} catch (Exception e) {
					// ignore
				} finally {
					client.getConnectionManager().shutdown();
				}
			}
		}
		
		/**
		 * オーバレイ画像を取得する
		 */
		Bitmap overlayBitmap = ImageDownloadTask.getCache(arg[1]);
		// 画面に一度も表示していない
		if (overlayBitmap == null) {
			// Same fetch as for the frame; without an overlay, face detection below is skipped
			// entirely.
			if (arg[1] != null && (arg[1].startsWith("http://") || arg[1].startsWith("https://"))) {
				DefaultHttpClient client = new DefaultHttpClient();
				HttpGet request = new HttpGet(arg[1]);
				try {
					HttpResponse response = client.execute(request);
					StatusLine status = response.getStatusLine();
					if (status.getStatusCode() == HttpStatus.SC_OK) {
						byte[] buf = EntityUtils.toByteArray(response.getEntity());
						overlayBitmap = BitmapFactory.decodeByteArray(buf, 0, buf.length);
					}
				} catch (Exception e) {
					// ignore
				} finally {
					client.getConnectionManager().shutdown();
				}
			}
		}
		
		// 顔認識用にRGB_565へ変換する
		if (bitmap.getConfig() != Bitmap.Config.RGB_565) {
			// FaceDetector accepts only RGB_565 bitmaps; the copy keeps the same width and height,
			// which the frame step below also relies on.
			bitmap = bitmap.copy(Bitmap.Config.RGB_565, false);
		}
		
		// オーバーレイ画像が取れるなら、顔認識をする
		if (overlayBitmap != null) {
			// 認識量
			final int facesMax = 10;
			
			// FaceDetectorを生成
			FaceDetector.Face[] faces = new FaceDetector.Face[facesMax];
			FaceDetector faceDetector = new FaceDetector(
					bitmap.getWidth(),
					bitmap.getHeight(),
					faces.length);
			
			// 顔を認識
			int facesNum = faceDetector.findFaces(bitmap, faces);
			
			// 顔が認識できた場合
			if (facesNum > 0) {
				// 認識された顔を操る
				for (int i = 0; i < facesNum; i++) {
					FaceDetector.Face face = faces[i];
					PointF faceMidPoint = new PointF(0f, 0f);
					face.getMidPoint(faceMidPoint);
					final float faceEyesDistance = face.eyesDistance();
					RectF faceRectF = new RectF();
					// The face box is two eye distances wide and two high, 0.8 above and 1.2 below
					// the midpoint: midpoint (100,120) with distance 40 gives left 60, top 88,
					// right 140, bottom 168.
					faceRectF.left = (faceMidPoint.x - faceEyesDistance);
					faceRectF.top = (faceMidPoint.y - (faceEyesDistance * 0.8f));
					faceRectF.right = (faceMidPoint.x + faceEyesDistance);
					faceRectF.bottom = (faceMidPoint.y + (faceEyesDistance * 1.2f));
					
					Matrix faceImageMatrix = new Matrix();
					// The overlay is scaled so that 320 of its pixels span the box width. It is
					// then shifted by half its size beyond 320, scaled, so that its central
					// 320-pixel area lands on the box. With the box above (width 80, rate 0.25)
					// and a 400-pixel overlay, x is 60 - 40 * 0.25 = 50.
					float rate = faceRectF.width() / 320;
					faceImageMatrix.postScale(rate, rate);
					float x = faceRectF.left - ((overlayBitmap.getWidth() - 320f) / 2 * rate);
					float y = faceRectF.top - ((overlayBitmap.getHeight() - 320f) / 2 * rate);
					faceImageMatrix.postTranslate(x, y);
					
					// 顔画像をcanvasに書く
					canvas.drawBitmap(overlayBitmap, faceImageMatrix, paint);
				}
			}
		}
		
		
		// フレーム画像をcanvasに描画する
		if (frameBitmap != null) {
			// The whole frame image is stretched to the base size, whatever its own aspect ratio.
			Rect src = new Rect(0, 0, frameBitmap.getWidth(), frameBitmap.getHeight());
			Rect dst = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
			canvas.drawBitmap(frameBitmap, src, dst, paint);
		}
		
		return bitmapWithFaceImage;
	}
	
	@Override
	protected void onPostExecute(Bitmap bitmap) {
		if (progressDialog != null) {
			progressDialog.dismiss();
		}
		progressDialog = null;
	
		if (bitmap != null) {
			imageView.setImageBitmap(bitmap);
		}
	}
}
