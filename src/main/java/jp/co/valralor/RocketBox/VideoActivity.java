/*
 * Plays a stream or a local media file named in the launching intent's extras. A "url" extra gets
 * a "/wifi" or "/3g" suffix from the active network type and is streamed; otherwise a "file" extra
 * is played, after being copied to a private temporary file when it lies inside the app's files
 * directory. A progress dialog stays up until the player is prepared or reports an error, a
 * positive "id" extra is sent to TrackerManager on each resume, and the temporary copy is deleted
 * in onDestroy.
 */
package jp.co.valralor.RocketBox;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.widget.MediaController;
import android.widget.VideoView;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class VideoActivity extends Activity {
	private final String MP3 = "mp3";
	private final String M4A = "m4a";
	private ProgressDialog progressDialog;
	private File tmpFile = null;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.video);
		
		VideoView video = (VideoView) findViewById(R.id.videoView);
		video.setMediaController(new MediaController(this));
		// Dismisses the loading dialog and starts playback as soon as the source is ready, without
		// waiting for the controller.
		video.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
			@Override
			public void onPrepared(MediaPlayer mp) {
				if (progressDialog != null) {
					progressDialog.dismiss();
				}
				progressDialog = null;
				
				mp.start();
			}
		});
		video.setOnErrorListener(new MediaPlayer.OnErrorListener() {
			@Override
			public boolean onError (MediaPlayer mp, int what, int extra) {
				if (progressDialog != null) {
					progressDialog.dismiss();
				}
				progressDialog = null;
				
				// Returning false marks the error as unhandled, so VideoView falls back to its
				// default error handling.
				return false;
			}
		});

		
		Bundle bundle = getIntent().getExtras();
		if (bundle != null) {
			if (progressDialog == null) {
				progressDialog = new ProgressDialog(VideoActivity.this);
				progressDialog.setMessage(getString(R.string.loading));
				progressDialog.setCanceledOnTouchOutside(false);
				progressDialog.show();
			}
			
			String url = bundle.getString("url");
			
			if (url != null) {
				ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.
					CONNECTIVITY_SERVICE);
				NetworkInfo wInfo = cm.getActiveNetworkInfo();
				// With no active network the URL is used unchanged; any type other than WiFi gets
				// the 3g suffix, e.g. ".../v1" becomes ".../v1/wifi" on WiFi and ".../v1/3g"
				// otherwise.
				if (wInfo != null) {
					if (wInfo.getType() == ConnectivityManager.TYPE_WIFI) {
						url = url.concat("/wifi");
					} else {
						url = url.concat("/3g");
					}
		        }
				video.setVideoURI(Uri.parse(url));
			} else {
				String filePath = bundle.getString("file");
				
				if (filePath != null) {
					// Audio files get a background image because there is no video frame to show;
					// endsWith is case-sensitive, so "MP3" in capitals does not match.
					if (filePath.endsWith(MP3) || filePath.endsWith(M4A)) {
						video.setBackgroundResource(R.drawable.thumbnail_back);
					} 
					video.setVideoPath(copyFile(filePath));
				}
			}
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		
		Bundle bundle = getIntent().getExtras();
		if (bundle != null) {
			int id = bundle.getInt("id");
			// getInt gives 0 when the key is absent, so only positive ids are tracked.
			if (id > 0) {
				TrackerManager.trackingPageMovie(id);
			}
		}
	}
	
	@Override
	protected void onDestroy() {
		// Deletes the copy made by copyFile, which is set only when that copy was written.
		if (tmpFile != null && tmpFile.exists()) {
			tmpFile.delete();
		}
		
		super.onDestroy();
	}
	
	/**
	 * Canonical paths resolve . and .. segments and symbolic links before the prefix test; the
	 * separator appended to base stops a sibling such as ".../files_old/a.mp4" from matching
	 * ".../files".
	 */
	private boolean isInFilesDir(File file) {
		try {
			String base = getFilesDir().getCanonicalPath();
			String path = file.getCanonicalPath();
			return path.startsWith(base.endsWith(File.separator) ? base : base + File.separator);
		} catch (IOException e) {
			return false;
		}
	}
	
	/**
	 * Returns the path to hand to VideoView: the copy's path when a copy was made, otherwise
	 * srcPath unchanged, as for a file outside the files directory, a missing file or a failed
	 * copy.
	 */
	private String copyFile(String srcPath) {
		if (srcPath == null) {
			return null;
		}
		
		// Strips the file: scheme so a URI-style string can be opened as a path, e.g.
		// "file:/data/a.mp4" becomes "/data/a.mp4".
		File srcFile = new File(srcPath.replace("file:", ""));
		String dstPath = srcPath;

		// Only files in the private files directory are copied to a private temporary file
		if (!isInFilesDir(srcFile)) {
			return dstPath;
		}

		InputStream is = null;
		OutputStream os = null;

		if (!srcFile.exists() || !srcFile.isFile()) {
			return dstPath;
		}

		try {
			int len;
			byte[] buf = new byte[1024];
			is = new FileInputStream(srcFile.getPath());
			// The copy is named tmp_ plus the source name inside the files directory, so a source
			// already named tmp_a.mp4 becomes tmp_tmp_a.mp4.
			os = openFileOutput("tmp_" + srcFile.getName(), MODE_PRIVATE);
			while ((len = is.read(buf)) != -1) {
				os.write(buf, 0, len);
			}

			// openFileOutput writes into getFilesDir, so this path names the copy just written;
			// tmpFile is set only when it exists, marking it for deletion in onDestroy.
			File cachePath = new File(getFilesDir().getPath() + "/tmp_" + srcFile.getName());
			if (cachePath.exists()) {
				dstPath = cachePath.getPath();  
				tmpFile = new File(dstPath);
			}
		} catch (Exception e) {
			Log.e("VideoView(copy)", e.toString());
		} finally {
			if (is != null) {
				try {
					is.close();
				} catch (Exception e) { }
			}
			if (os != null) {
				try {
					os.close();
				} catch (Exception e) { }
			}
		}

		return dstPath;
	}
}
