/*
 * Base list adapter that serves KokocameraItem objects by position and prepares drawing state for
 * subclasses. It keeps the screen metrics used to size each cell and a placeholder background
 * bitmap, decoded from a drawable and passed through CoverFlow.createCoverImage. Subclasses
 * override getView.
 */
package jp.co.valralor.RocketBox;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.lang.ref.WeakReference;
import java.util.List;

abstract public class KokocameraItemAdapter extends BaseAdapter {
	
	/**
	 * Held weakly so the adapter does not keep the activity alive; the constructor reads it at
	 * once, so it must be given a live activity.
	 */
	protected WeakReference<Activity> activity;
    protected Context context;
    protected List<KokocameraItem> items;
    protected DisplayMetrics metrics;
    protected Bitmap back;

    public KokocameraItemAdapter(Activity activity, List<KokocameraItem> items) {
    	this.activity = new WeakReference<Activity>(activity);
        // Views built later use the application context rather than the activity.
        context = this.activity.get().getApplicationContext();
        this.items = items;
        metrics = new DisplayMetrics();
        this.activity.get().getWindowManager().getDefaultDisplay().getMetrics(metrics);
        back = BitmapFactory.decodeResource(context.getResources(), R.drawable.coverflow_bg0);
        back = CoverFlow.createCoverImage(back);
    }

    public int getCount() {
        return items.size();
    }

    public KokocameraItem getItem(int position) {
        return items.get(position);
    }

    /**
     * The position doubles as the id, so ids follow list order rather than item.id.
     */
    public long getItemId(int position) {
        return position;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
    	return null;
    }
}
