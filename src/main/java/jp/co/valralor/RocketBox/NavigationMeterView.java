/*
 * Draws a horizontal START-to-GOAL meter: a gradient lower half, a track filled in proportion to
 * current over goal, a marker bitmap at that point and a dark balloon above it reading the current
 * distance over the goal. The activity drives it only through setGoal and setCurrent, each of
 * which triggers a redraw; a goal of 0 draws zero progress.
 */
package jp.co.valralor.RocketBox;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.View;

public class NavigationMeterView extends View {

	private static final String START = "START";
	private static final String GOAL = "GOAL";

	/**
	 * Set by the activity in meters; current comes in between 0 and goal.
	 */
	private int goal = 0;
	private int current = 0;

	private Bitmap mark;

	public NavigationMeterView(Context context, AttributeSet attrs) {
		super(context, attrs);
		// Decoded once here and reused by every onDraw.
		mark = BitmapFactory.decodeResource(context.getResources(), R.drawable.meter_mark);
	}

	
	@Override
	protected void onDraw(Canvas canvas) {
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		Resources r = getContext().getResources();

		final int OFFSET = 100;		//START,GOALラインの左右からの幅
		
		final int width = getWidth();
		final int height = getHeight();
		// realHeight divides before multiplying, e.g. height 150 gives 37 * 3 = 111.
		final int realWidth = width - OFFSET * 2;
		final int realHeight = height / 4 * 3;
		
		// E.g. current 1100 and goal 1500 give 0.733; with width 720, realWidth is 520 and the
		// marker sits at 381 + 100 = 481.
		final float per = goal == 0 ? 0 : (float) current / (float) goal;

		int[] colors = { r.getColor(R.color.base_highlight), r.getColor(R.color.base), r.getColor(R.color.base),};
		GradientDrawable gradient = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, colors);
		// The gradient covers only the lower half of the view.
		gradient.setBounds(0, getHeight() / 2, getWidth(), getHeight());

		gradient.draw(canvas);

		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(1);
		paint.setColor(Color.BLACK);

		//実線の始点と終点
		canvas.drawLine(0, height / 2, width , height / 2, paint);

		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(7);
		paint.setColor(Color.BLACK);
		// A black line one pixel higher under the white track outlines it; the sky-blue part then
		// covers the progress.
		canvas.drawLine(OFFSET - 20 + 3, realHeight - 1, realWidth + OFFSET + 16, realHeight - 1, paint);

		paint.setColor(Color.WHITE);
		canvas.drawLine(OFFSET - 20 + 4, realHeight, realWidth + OFFSET + 16, realHeight, paint);

		paint.setColor(r.getColor(R.color.sky_blue));
		canvas.drawLine(OFFSET - 20 + 4, realHeight, (int) (realWidth * per) + OFFSET + 8, realHeight, paint);

		paint.setStyle(Paint.Style.FILL_AND_STROKE);
		paint.setStrokeWidth(1);
		paint.setTextSize(18.0f);
		paint.setColor(Color.BLACK);
		// Black text under white text shifted one pixel left and up gives a shadow.
		canvas.drawText(START, OFFSET - 80.0f, realHeight + -paint.ascent() / 2.0f - 1, paint);
		canvas.drawText(GOAL, width - (paint.measureText(GOAL) + (OFFSET - 80.0f)), realHeight + -paint.ascent() / 2.0f - 1, paint);
		paint.setColor(Color.WHITE);
		canvas.drawText(START, OFFSET - 81.0f, realHeight + -paint.ascent() / 2.0f - 2, paint);
		canvas.drawText(GOAL, width - (paint.measureText(GOAL) + (OFFSET - 80.0f)) - 1, realHeight + -paint.ascent() / 2.0f - 2, paint);

		int centerX = (int) (realWidth * per) +  OFFSET;
		int centerY = realHeight;
		// Marker side is half the height minus 40, e.g. height 160 gives 40.
		int markSize = height / 2 - 40;
		canvas.drawBitmap(mark, new Rect(0, 0, mark.getWidth(), mark.getHeight()),
				new Rect(centerX - markSize / 2, centerY - markSize / 2, centerX + markSize / 2, centerY + markSize / 2), paint);

		paint.setStyle(Paint.Style.FILL_AND_STROKE);
		paint.setStrokeWidth(1);
		paint.setTextSize(24.0f);

		// Sized for the widest expected label plus 40 pixels of padding.
		int balloonWidth = (int) paint.measureText("0000.0 km") + 40;
		int balloonHeight = height / 2 - 10;

		paint.setStyle(Paint.Style.FILL);
		paint.setColor(Color.argb(196, 0, 0, 0));

		// Triangle pointing from the balloon's bottom edge down toward the marker.
		Path bp = new Path();
		bp.moveTo(centerX - markSize / 2, 0 + balloonHeight);
		bp.lineTo(centerX + markSize / 2, 0 + balloonHeight);
		bp.lineTo(centerX, (height / 2 - markSize) / 2 + balloonHeight);
		canvas.drawPath(bp, paint);
		canvas.drawRoundRect(new RectF(centerX - balloonWidth / 2, 0, centerX + balloonWidth / 2, 0 + balloonHeight), 7, 7, paint);

		paint.setStyle(Paint.Style.FILL_AND_STROKE);
		paint.setColor(Color.WHITE);

		String message = convertLabel(current);
		// Right-aligned inside the balloon with 20 pixels of padding.
		canvas.drawText(message, centerX + balloonWidth / 2 - (paint.measureText(message) + 20.0f), (balloonHeight - 50) / 2 - paint.ascent(), paint);

		paint.setTextSize(16.0f); 
		message = "/ " + convertLabel(goal);
		canvas.drawText(message, centerX + balloonWidth / 2 - (paint.measureText(message) + 20.0f), balloonHeight - (balloonHeight - 50) / 2 - paint.descent(), paint);
	}

	private String convertLabel(int distance) {
		String message;
		if (distance >= 1000) {
			// Integer division truncates to whole hundreds of meters first: 1549 becomes 15, then
			// 1.5, shown as "1.5 km"; 1000 shows "1.0 km".
			float km = distance / 100 / 10.0f;
			
			message = String.valueOf(km);
			message = message.concat(" km");
		} else {
			message = String.valueOf(distance);
			message = message.concat(" m");
		}
		return message;
	}

	///////////////////////////////////////////////////////////////////////////
	// get/set
	///////////////////////////////////////////////////////////////////////////

	public int getCurrent() {
		return current;
	}

	/**
	 * invalidate schedules onDraw, so each update redraws the meter.
	 */
	public void setCurrent(int current) {
		this.current = current;
		invalidate();
	}

	public int getGoal() {
		return goal;
	}

	public void setGoal(int goal) {
		this.goal = goal;
		invalidate();
	}
}
