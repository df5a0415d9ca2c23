/*
 * Cover-flow adapter for photos already saved in the app's private files as "<id>.jpg". Each photo
 * is read, decoded and passed through CoverFlow.createCoverImage, and the result is kept in a
 * static map of soft references keyed by file name. Every instance shares that map until
 * clearCache replaces it.
 */
package jp.co.valralor.RocketBox;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Gallery;
import android.widget.ImageView;

import java.io.FileInputStream;
import java.lang.ref.SoftReference;
import java.util.HashMap;
import java.util.List;

public class KokocameraItemAdapterTaked extends KokocameraItemAdapter {
	
	/**
	 * Static, so all adapter instances share it; soft references let the garbage collector free
	 * bitmaps under memory pressure, after which they are read again from file.
	 */
	private static HashMap<String, SoftReference<Bitmap>> cache = new HashMap<String, SoftReference<Bitmap>>();
	
    public KokocameraItemAdapterTaked(Activity activity, List<KokocameraItem> items) {
        super(activity, items);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
    	ImageView ret = new ImageView(context);
    	ret.setImageBitmap(back);
    	ret.setLayoutParams(new Gallery.LayoutParams(
    			(int)(metrics.widthPixels * 0.5), 
    			(int)(metrics.heightPixels * 0.3 * ((double)metrics.heightPixels / (double)metrics.widthPixels))));
    	ret.setScaleType(ImageView.ScaleType.FIT_CENTER);
    	
    	KokocameraItem item = items.get(position);
    	
    	// For item id 42 the key and file name are "42.jpg".
    	String fileName = item.id + ".jpg";
    	
    	Bitmap bitmap = null;
    	// An entry can remain after its bitmap has been collected; get() then returns null and the
    	// file is loaded again below.
    	if (cache.containsKey(fileName)) {
    		bitmap = cache.get(fileName).get();
    	}
    	if (bitmap == null) {
    		FileInputStream fis = null;
            try {
                fis = context.openFileInput(fileName);
                // The buffer is sized by available() and filled with a single read.
                byte[] data = new byte[fis.available()];	
                fis.read(data);
                bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
                bitmap = CoverFlow.createCoverImage(bitmap);
                // Only a decoded bitmap reaches this put; any exception above skips it and leaves
                // bitmap null.
                cache.put(fileName, new SoftReference<Bitmap>(bitmap));
            } catch(Exception e) {
            } finally {
                try {
                	if (fis != null) {
                		fis.close();
                	}
                } catch(Exception e) {
                }
            }
    	}
        // When loading failed, bitmap is null and replaces the placeholder set earlier.
        ret.setImageBitmap(bitmap);
        return ret;
    }
    
    /**
     * Empties the shared map and installs a fresh one, so every instance reloads from file next
     * time.
     */
    public static void clearCache() {
    	cache.clear();
    	cache = new HashMap<String, SoftReference<Bitmap>>();
    }
    
}
