/*
 * Shares a comment, with or without a stored photo, to any mix of Twitter, Facebook and Weibo on a
 * background thread. The constructor records which services to use and restores the Facebook and
 * Weibo sessions. onPreExecute shows a progress dialog, and doInBackground posts to each chosen
 * service and adds up failure codes. onPostExecute closes the dialog, shows a toast picked from
 * that sum and finishes the activity. The params are the comment, a KokocameraItem or null, extra
 * text, then a link and a picture value that only the memo Facebook post reads.
 */
package jp.co.valralor.RocketBox;

import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import com.facebook.android.Facebook;
import com.weibo.net.Weibo;
import com.weibo.net.WeiboParameters;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.lang.ref.WeakReference;

import org.json.JSONObject;

public class ShareSubmitTask extends AsyncTask<Object, Void, Integer>{

	private static final String KEY_TOKEN = "access_token";
	private static final String KEY_SOURCE = "source";
	private static final String KEY_PIC = "pic";
	private static final String KEY_STATUS = "status";
	
	/**
	 * Twitter, Facebook and Weibo failures add 1, 2 and 4, so the sum shows which services failed.
	 * A sum of 3 (Twitter and Facebook) equals RESULT_FAIL, and both give the generic message.
	 */
	private static final int RESULT_SUCCESS = 0;
	private static final int RESULT_FAIL_TWITTER = 1;
	private static final int RESULT_FAIL_FACEBOOK = 2;
	private static final int RESULT_FAIL_WEIBO = 4;
	private static final int RESULT_FAIL = 3;
	
	private Context context;
	/**
	 * The activity is the owner of the progress dialog and is finished once the result is shown.
	 */
	private WeakReference<ShareActivity> activity;
	private Facebook facebook;
	private boolean isTwitter;
	private boolean isFacebook;
	private boolean isWeibo;
	private ProgressDialog progressDialog;
	private String twitterHashTag;
	private Weibo weibo;
	
	public ShareSubmitTask(ShareActivity activity, boolean isTwitter, boolean isFacebook, boolean isWeibo, String twitterHashTag){
		this.activity = new WeakReference<ShareActivity>(activity);
		this.context = activity;
		this.isTwitter = isTwitter;
		this.isFacebook = isFacebook;
		// The client is built only when Facebook is chosen, so facebook stays null otherwise;
		// doInBackground reads it only under isFacebook.
		if(isFacebook){
			facebook = new Facebook(activity.getString(R.string.facebook_app_id));
			FacebookSession.restore(facebook, activity);
		}
		this.twitterHashTag = twitterHashTag;
		this.isWeibo = isWeibo;
		// As with Facebook, weibo is set only when Weibo is chosen and is read only under isWeibo.
		if(isWeibo){
			weibo = Weibo.getInstance();
			WeiboSession.restore(weibo, activity);
		}
	}
	
    @Override
    protected void onPreExecute() {
    	// The null check creates the dialog at most once; onPostExecute sets the field back to
    	// null.
    	if(progressDialog == null){
    		progressDialog = new ProgressDialog(activity.get());
    		progressDialog.setMessage(context.getString(R.string.sending));
    	    // Touching outside the dialog does not close it, so it stays up until the result
    	    // arrives.
    	    progressDialog.setCanceledOnTouchOutside(false);
    		progressDialog.show();
    	}
    } 
	
	@Override
	protected Integer doInBackground(Object... params) {
    	// If no service is chosen, nothing is posted and the generic failure message is shown.
    	if(!(isTwitter ||isFacebook || isWeibo)){
    		return RESULT_FAIL;
    	}
    	
    	boolean isMemo;
    	// A null item means a text-only memo; anything else is treated as a photo item.
    	if(params[1] == null) {//memo
        	isMemo = true;    		
    	}else{//photo
        	isMemo = false;    		
    	}
    	
        String comment = (String)params[0];
    	int result = RESULT_SUCCESS;
		int fail_count = 0;
		
		Bitmap bmp = null;
		KokocameraItem item = null;
		if(isMemo){
			//none
		}else{
			item = (KokocameraItem)params[1];
			FileInputStream in = null;
			try{
				String filename = item.id+".jpg";
				in = context.openFileInput(filename);
				// The file is read into a buffer sized by available(), and the bytes are decoded
				// for the Twitter and Facebook uploads.
				byte[] array = new byte[in.available()];
				in.read(array);
				bmp = BitmapFactory.decodeByteArray(array, 0, array.length);
			}catch(Throwable e){
				bmp = null;
			}finally{
				try{if(in != null)in.close();}catch(Exception e){}
			}
			if(bmp == null){
				return RESULT_FAIL;
			}
		}

		
        if(isMemo){//memo
        	
        	//twitter
        	if(isTwitter){
        		String tweet = comment;
        		// For example, comment "Hi", extra "url" and hashtag "#tag" give "Hi url", then
        		// the additional text, a space and "#tag".
        		if(params[2]!=null)tweet+=" " + params[2];
        		if(twitterHashTag != null && twitterHashTag.length() > 0){
        			tweet += context.getString(R.string.rocketbox_share_additional_text)+" "+twitterHashTag;
        		}

        		// Each increment adds 1, the same value as RESULT_FAIL_TWITTER.
        		if(!TwitterManager.updateStatus(context, tweet)){
        			fail_count++;
        		}
        		
        	}
        	
        	//facebook
        	if(isFacebook){
	        	Bundle bundle = new Bundle();
	        	bundle.putString("message", comment + context.getString(R.string.rocketbox_share_additional_text));
	        	if(params[3]!=null)bundle.putString("link", (String)params[3]);
	        	if(params[4]!=null)bundle.putString("picture", (String)params[4]);
	        	try {
	        		// A post counts as done only if the response parses as JSON with an "id". If
	        		// the id is missing, getString throws and the catch adds the Facebook failure
	        		// code.
	        		String response = facebook.request("me/feed",bundle, "POST");
	        		JSONObject json = new JSONObject(response);
	        		json.getString("id");
	        	} catch (Exception e) {
	        		fail_count+=RESULT_FAIL_FACEBOOK;
	        	}
        	}
        	
        	//weibo
        	if(isWeibo){
        		WeiboParameters wbp = new WeiboParameters();
        		
        		wbp.add(KEY_SOURCE, Weibo.getAppKey());
        		// The token comes from the session restored in the constructor.
        		wbp.add(KEY_TOKEN, weibo.getAccessToken().getToken());
        		
        		if(params[2]!=null){
        			wbp.add(KEY_STATUS, comment + context.getString(R.string.rocketbox_share_additional_text) + " " + params[2]);
        		}
        		else{
        			wbp.add(KEY_STATUS, comment + context.getString(R.string.rocketbox_share_additional_text));
        		}
            	try {
            		String response = weibo.request(context, context.getString(R.string.weibo_update_url), wbp, "POST", weibo.getAccessToken());
            		JSONObject json = new JSONObject(response);
            		json.getString("id");
            	} catch (Exception e) {
            		Log.e("WeiboUpdate", e.toString());
            		fail_count+=RESULT_FAIL_WEIBO;
            	}
        	}
        	
        }
        else{//photo!

        	//twitter
        	if(isTwitter){
        		String additional = "";
        		if(params[2]!=null)additional +=" " + params[2];
        		if(twitterHashTag != null && twitterHashTag.length() > 0){
        			additional += context.getString(R.string.rocketbox_share_additional_text)+" "+twitterHashTag;
        		}

        		if(!TwitterManager.postTwitpic(context, bmp, comment, additional)){
        			fail_count++;
        		}
        		
        	}
        	
        	//facebook
        	if(isFacebook){
	        	Bundle bundle = new Bundle();
	        	bundle.putString("message", comment + context.getString(R.string.rocketbox_share_additional_text));
	        	
	        	ByteArrayOutputStream bos = new ByteArrayOutputStream();
	        	// The decoded bitmap is re-encoded as JPEG at quality 100 and sent as the "source"
	        	// bytes.
	        	bmp.compress(Bitmap.CompressFormat.JPEG, 100, bos);
	        	bundle.putByteArray("source", bos.toByteArray());
	        	
	        	try {
	        		String response = facebook.request("me/photos",bundle, "POST");
	        		JSONObject json = new JSONObject(response);
	        		json.getString("id");
	        	} catch (Exception e) {
	        		fail_count+=RESULT_FAIL_FACEBOOK;
	        	}
        	}
        	
        	//weibo
        	if(isWeibo){
        		WeiboParameters wbp = new WeiboParameters();
        		
        		wbp.add(KEY_SOURCE, Weibo.getAppKey());
        		wbp.add(KEY_TOKEN, weibo.getAccessToken().getToken());
        		wbp.add(KEY_STATUS, comment + context.getString(R.string.rocketbox_share_additional_text));
            	
            	// Weibo gets the path of the same private file that was decoded above, not the
            	// bitmap bytes.
            	String filename = context.getFilesDir().getPath() + "/" + item.id + ".jpg";
            	wbp.add(KEY_PIC, filename);

            	try {
            		String response = weibo.request(context, context.getString(R.string.weibo_upload_url), wbp, "POST", weibo.getAccessToken());
            		JSONObject json = new JSONObject(response);
            		json.getString("id");
            	} catch (Exception e) {
            		Log.e("WeiboUpload", e.toString());
            		fail_count+=RESULT_FAIL_WEIBO;
            	}
        	}
        	
        	// The share flags are stored whether or not each post worked.
        	item.isWeibo = isWeibo;
        	item.isTwitter = isTwitter;
        	item.isFacebook = isFacebook;
        	SQLiteDatabaseManager.updateKokocamera(context, item);

        }
    	// For example, if Facebook and Weibo both fail, the sum is 2 + 4 = 6. No single case
    	// matches 6, so the generic failure toast is shown.
    	result = fail_count>0?fail_count:RESULT_SUCCESS;
    	return result;
	}
    
    @Override
    protected void onPostExecute(Integer result){
    	if(progressDialog != null){
    		progressDialog.dismiss();
    	}
    	progressDialog = null;
    	String msg = null;
    	if(result == RESULT_SUCCESS){
    		msg = context.getString(R.string.share_success);
    	}
    	else if(result == RESULT_FAIL_TWITTER){
    		msg = context.getString(R.string.share_fail_twitter);
    	}
    	else if(result == RESULT_FAIL_FACEBOOK){
    		msg = context.getString(R.string.share_fail_facebook);
    	}
    	else if(result == RESULT_FAIL_WEIBO){
    		msg = context.getString(R.string.share_fail_weibo);
    	}
    	else{
    		msg = context.getString(R.string.share_fail);
    	}
    	Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
    	
    	// The activity is closed after every outcome, success or failure.
    	activity.get().finish();
    }

}
