/*
 * Cover-flow adapter that shows each item's frame and overlay images. It gives every cell the
 * placeholder bitmap and hands that view to an asynchronous download task.
 */
package jp.co.valralor.RocketBox;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Gallery;
import android.widget.ImageView;

import java.util.List;

public class KokocameraItemAdapterFrame extends KokocameraItemAdapter {
	
    public KokocameraItemAdapterFrame(Activity activity, List<KokocameraItem> items) {
    	super(activity, items);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A new view is built on every call; convertView is not reused.
        ImageView ret = new ImageView(context);
        ret.setImageBitmap(back);
        // Width is half the screen and height is 0.3 × height × (height/width); on 1080×1920 that
        // gives 540 × 1024.
        ret.setLayoutParams(new Gallery.LayoutParams(
        		(int)(metrics.widthPixels * 0.5), 
        		(int)(metrics.heightPixels * 0.3 * ((double)metrics.heightPixels / (double)metrics.widthPixels))));
        ret.setScaleType(ImageView.ScaleType.FIT_CENTER);
        
        KokocameraItem item = items.get(position);
        
        ImageDownloadTaskCover task = new ImageDownloadTaskCover(ret, context);
        // Both URLs go to one task, and the task receives the view that shows the placeholder.
        task.execute(item.frameUrl, item.overlayUrl);

        return ret;
    }
    
}
