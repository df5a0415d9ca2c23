/*
 * A Gallery with unchanged behaviour. It only adds a static helper that turns a bitmap into a
 * cover image with a fading mirror reflection beneath it.
 */
package jp.co.valralor.RocketBox;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.widget.Gallery;

/**
 * フレーム・撮影画像を並べるカバーフロー
 */
@SuppressWarnings("deprecation")
public class CoverFlow extends Gallery {

	public CoverFlow(Context context) {
		super(context);
	}

	public CoverFlow(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public CoverFlow(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	/**
	 * The picture with its reflection below it, a third of its height, fading out.
	 */
	public static Bitmap createCoverImage(Bitmap bmp) {
		int width = bmp.getWidth();
		int height = bmp.getHeight();
		Matrix matrix = new Matrix();
		// A y scale of -1 flips the copied strip upside down.
		matrix.preScale(1, -1);
		// The bottom third is mirrored: for a 300 px image, rows 200 to 299 become a 100 px strip.
		Bitmap bmpReverse = Bitmap.createBitmap(bmp, 0, height - height / 3,
				width, height / 3, matrix, false);
		// Room for the image plus a third: 400 px tall for a 300 px image.
		Bitmap bmpWithReverse = Bitmap.createBitmap(width, height + height / 3,
				Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bmpWithReverse);
		canvas.drawBitmap(bmp, 0, 0, null);
		// Drawn 3 px below the original, leaving a thin gap.
		canvas.drawBitmap(bmpReverse, 0, height + 3, null);
		Paint paint = new Paint();
		LinearGradient shader = new LinearGradient(0, height, 0,
				bmpWithReverse.getHeight() + 3, 0x66FFFFFF, 0x00FFFFFF,
				Shader.TileMode.CLAMP);
		paint.setShader(shader);
		// DST_IN keeps the pixels under the rectangle but scales their alpha by the gradient, from
		// about 40 percent at the top of the reflection down to none.
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
		canvas.drawRect(0, height, width, bmpWithReverse.getHeight() + 3, paint);
		return bmpWithReverse;
	}
}
