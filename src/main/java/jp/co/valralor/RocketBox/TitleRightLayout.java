/*
 * Builds a horizontal strip of title-bar buttons. Each addButton variant first sets the two static
 * separator flags and then calls createButtonLayout. That method reads the flags to decide whether
 * a black separator line and a pale highlight line come before the button. The button then goes
 * into the wrapper, and the wrapper is appended to this view and returned to the caller. All sizes
 * come from the display metrics captured in the constructor, with 44 scaled pixels as the base
 * size.
 */
package jp.co.valralor.RocketBox;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;

public class TitleRightLayout extends LinearLayout {
	private DisplayMetrics metrics = new DisplayMetrics(); 
	/**
	 * Static, so the flags are shared by every instance; they only carry meaning between an
	 * addButton call setting them and its createButtonLayout call reading them.
	 */
	private static Boolean ignoreFirstSeparator;
	private static Boolean ignoreSecondSeparator;
	public final static String TAG_BUTTON = "TAG_BUTTON";
	public TitleRightLayout(Activity activity) {
		super(activity.getApplicationContext());
		// Fills metrics before any button is sized; every size below depends on scaledDensity read
		// here.
		activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
		setLayoutParams(new LinearLayout.LayoutParams(
	            LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.FILL_PARENT));
	}
	public LinearLayout addButton(int resid, View.OnClickListener clickListener) {
		ignoreFirstSeparator = false;
		ignoreSecondSeparator = false;
		LinearLayout layout = createButtonLayout();
 		ImageView btn = new ImageView(getContext());
 		btn.setTag(TAG_BUTTON);
 		// With scaledDensity 2.0 this is 88 pixels, used for both the width and the height of the
 		// icon.
 		int size = (int)(metrics.scaledDensity * 44);
 	    btn.setLayoutParams(new LinearLayout.LayoutParams(size, size));
 	    btn.setScaleType(ImageView.ScaleType.CENTER);
 	    // Shows a half-transparent white background while the finger is down and clears it on
 	    // ACTION_UP.
 	    btn.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
           	 	int action = event.getAction();
       	 		if (action == MotionEvent.ACTION_DOWN) {
       	 			v.setBackgroundColor(Color.argb(128, 255, 255, 255));
       	 		} else if (action == MotionEvent.ACTION_UP) {
       	 			v.setBackgroundColor(Color.TRANSPARENT);
       	 		}
				// Returning false leaves the event unconsumed, so the click listener set below
				// still fires.
				return false;
			}
 	    	
 	    });
 	    btn.setImageResource(resid);
 	    btn.setOnClickListener(clickListener);
 	    layout.addView(btn);
 	    addView(layout);
 	    return layout;
	}
	public LinearLayout addButton(String label, View.OnClickListener clickListener) {
		// Text buttons get neither line, so they sit directly against the previous wrapper.
		ignoreFirstSeparator = true;
		ignoreSecondSeparator = true;
		LinearLayout layout = createButtonLayout();
 		Button btn = new Button(getContext());
 		btn.setTag(TAG_BUTTON);
 		int size = (int)(metrics.scaledDensity * 44);
 	    // Twice the base size wide, e.g. 176 pixels at scaledDensity 2.0, and as tall as the
 	    // strip.
 	    LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(size * 2, LayoutParams.FILL_PARENT);
 	    // The 4-pixel top margin is in raw pixels, not scaled by density.
 	    lp.setMargins(0, 4, 0, 0);
 	    btn.setGravity(Gravity.CENTER);
 	    btn.setLayoutParams(lp);
 	    btn.setText(label);
 	    btn.setOnClickListener(clickListener);
 	    layout.addView(btn);
 	    addView(layout);
 	    return layout;
	}
	public LinearLayout addButton(String label, int color, int textColor, View.OnClickListener clickListener) {
		ignoreFirstSeparator = true;
		ignoreSecondSeparator = true;
		LinearLayout layout = createButtonLayout();
 		Button btn = new Button(getContext());
 		btn.setTag(TAG_BUTTON);
 		int size = (int)(metrics.scaledDensity * 44);
 	    LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(size * 2, LayoutParams.FILL_PARENT);
 	    lp.setMargins(0, 4, 0, 0);
 	    btn.setGravity(Gravity.CENTER);
 	    btn.setLayoutParams(lp);
 	    btn.setText(label);
 	    // MULTIPLY tints this button's own copy of the default background with color.
 	    btn.getBackground().mutate().setColorFilter(color, PorterDuff.Mode.MULTIPLY);
 	    btn.setTextColor(textColor);
 	    // XOR with 0xFFFFFF inverts the RGB channels and keeps alpha, so black text 0xFF000000
 	    // gets a white 0xFFFFFFFF shadow.
 	    btn.setShadowLayer(2, 1, 1, textColor ^ 0xFFFFFF);
 	    btn.setOnClickListener(clickListener);
 	    layout.addView(btn);
 	    addView(layout);
 	    return layout;
	}
	public LinearLayout addButtonFill(int resid, View.OnClickListener clickListener) {
		ignoreFirstSeparator = false;
		// Filled icons keep the black separator but drop the highlight line.
		ignoreSecondSeparator = true;
		LinearLayout layout = createButtonLayout();
 		ImageView btn = new ImageView(getContext());
 		btn.setTag(TAG_BUTTON);
 		int size = (int)(metrics.scaledDensity * 44);
 	    btn.setLayoutParams(new LinearLayout.LayoutParams(size, size));
 	    // CENTER_CROP scales the image to cover the whole square, unlike CENTER in the plain icon
 	    // variant.
 	    btn.setScaleType(ImageView.ScaleType.CENTER_CROP);
 	    btn.setImageResource(resid);
 	    btn.setOnClickListener(clickListener);
 	    layout.addView(btn);
 	    addView(layout);
 	    return layout;
	}
	private LinearLayout createButtonLayout() {
		LinearLayout layout = new LinearLayout(getContext());
 	    layout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
 	    layout.setGravity(Gravity.CENTER_VERTICAL);
 	    View separator = new View(getContext());
 	    // Truncated to int: scaledDensity 1.5 gives 1 pixel, 3.0 gives 3.
 	    int width = (int)(1 * metrics.scaledDensity);
 	    LinearLayout.LayoutParams buttonParams = new LinearLayout.LayoutParams(width, LinearLayout.LayoutParams.FILL_PARENT);
 	    separator.setLayoutParams(buttonParams);
 	    separator.setBackgroundColor(Color.BLACK);
 	    View highlight = new View(getContext());
 	    highlight.setLayoutParams(buttonParams);
 	    highlight.setBackgroundColor(Color.argb(128, 255, 255, 255));
		// When both are added, the separator comes first, then the highlight, and the caller's
		// button follows both.
		if (!ignoreFirstSeparator)
			layout.addView(separator);
		if (!ignoreSecondSeparator)
			layout.addView(highlight);
		return layout;
	}
}
