/*
 * Shows one saved photo, named by a KokocameraItem passed as the "data" extra, with detail, share
 * and delete buttons. The photo is read from the private file "<id>.jpg". Detail always starts a
 * DetailRequestTask. Share starts a BitlyRequestTask when a general site URL is configured and
 * otherwise opens ShareActivity. Delete asks first, then removes the database row and the file and
 * finishes with RESULT_OK. The two doAction overloads open ShareActivity with URLs or
 * DetailActivity with a BoxItem. A RESULT_OK from another activity is passed on with its id.
 */
package jp.co.valralor.RocketBox;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import java.io.File;
import java.io.FileInputStream;

public class KokocameraPictureActivity extends Activity {

	private KokocameraItem data;
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.kokocamera_picture);
        ImageView view = (ImageView)findViewById(R.id.picture);
        
		// The handlers and onResume all read data.id, so the intent must carry the item under
		// "data".
		data = (KokocameraItem) getIntent().getSerializableExtra("data");
		// Final so the delete handler can rebuild the same path that openFileInput reads here.
		final String fileName = data.id + ".jpg";
        
        FileInputStream fis = null;
        // A missing or unreadable file is swallowed, and the ImageView then keeps whatever the
        // layout gives it.
        try {
        	fis = openFileInput(fileName);
            byte[] buf = new byte[fis.available()];	
            fis.read(buf);
            Bitmap bitmap = BitmapFactory.decodeByteArray(buf, 0, buf.length);
            view.setImageBitmap(bitmap);
        } catch(Exception e) {
        } finally {
        	try {
            	if (fis != null) {
            		fis.close();
            	}
            } catch(Exception e) {
            }
        }
        Button btnDetail = (Button)findViewById(R.id.btnDetail);
        // Alpha 192 of 255 makes the button background about 75% opaque.
        btnDetail.getBackground().setAlpha(192);
        btnDetail.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				int content_id = KokocameraPictureActivity.this.data.id;
				
				// For id 42 this gives detail_url + "?media_key=" + media key + "&content_id=42".
				String url = getString(R.string.rocketbox_content_detail_url) + "?media_key=" + getString(R.string.rocketbox_media_key) + "&content_id=" + String.valueOf(content_id);
				
				if (url != null) {
					DetailRequestTask task = new DetailRequestTask(KokocameraPictureActivity.this);
			    	task.execute(url);
				}
			 }
        });
        
        Button btnShare = (Button)findViewById(R.id.btnShare);
        btnShare.getBackground().setAlpha(192);
        btnShare.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// With a site URL set, the page URL is site + "content/show-details/id/42" for id
				// 42. Without one, ShareActivity opens directly, with no title or URL extras.
				if(getString(R.string.rocketbox_general_site_url) != null && getString(R.string.rocketbox_general_site_url).length() > 0) {
					String url = getString(R.string.rocketbox_general_site_url) + "content/show-details/id/" + String.valueOf(data.id);
					BitlyRequestTask task = new BitlyRequestTask(KokocameraPictureActivity.this);
			    	task.execute(url);
				}
				else {
					Intent i = new Intent(getApplicationContext(), ShareActivity.class);
					i.putExtra("data", data);
					i.putExtra("id", data.id);
					startActivity(i);
				}
			}
        });
        
        Button btnDelete = (Button)findViewById(R.id.btnDelete);
        btnDelete.getBackground().setAlpha(192);
        // A single builder is reused; each click sets the message and both buttons again before
        // showing it.
        final AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
        btnDelete.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				alertDialog.setMessage(getString(R.string.kokocamera_delete_alert_message));
				alertDialog.setPositiveButton(getString(R.string.delete), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// The database row is removed first, then the photo file in getFilesDir,
						// if it exists.
						SQLiteDatabaseManager.deleteKokocamera(getApplicationContext(), data.id);
						File file = new File(getFilesDir().toString() + "/" + fileName);
			            if (file.exists()) {
			            	file.delete();
			            }
						// Finishes with RESULT_OK and no data intent.
						setResult(Activity.RESULT_OK);
						finish();
					}
				});
				alertDialog.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
					}
				});
				alertDialog.create();
				alertDialog.show();
			 }
        });
    }

	@Override
	protected void onResume() {
		super.onResume();
        // Runs on every resume, including the return from share or detail screens.
        TrackerManager.trackingPagePhoto_preview(data.id);
	}
    
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		if (resultCode == Activity.RESULT_OK) {
			// Passes the returned id on to this activity's caller and closes the preview.
			int id = intent.getExtras().getInt("id");
			
			Intent i = new Intent();
			i.putExtra("id", id);
			setResult(Activity.RESULT_OK, i);
			finish();
		}
	}

    /**
     * アクティビティ起動処理
     * @param url URL
     */
    public void doAction(final String shortUrl, final String url) {
    	// Sends ShareActivity the item, its title and id, and both the short and full URL.
    	Intent i = new Intent(getApplicationContext(), ShareActivity.class);
    	i.putExtra("title", data.title);
    	i.putExtra("data", data);
		i.putExtra("id", data.id);
		i.putExtra("shortUrl", shortUrl);
		i.putExtra("url", url);
    	startActivity(i);
    }
    
    public void doAction(BoxItem data) {
    	// A null item is ignored; otherwise DetailActivity opens with its navigation hidden.
    	if (data != null) {
    		Intent intent = new Intent(getApplicationContext(), DetailActivity.class);
    		intent.putExtra("data", data);
    		intent.putExtra("hiddenNavigation", true);
    		startActivity(intent);
    	}
    }
    
}
