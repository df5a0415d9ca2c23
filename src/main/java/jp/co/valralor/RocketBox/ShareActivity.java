/*
 * Lets the user write a post and send it to Twitter, Facebook and, when the weibo_use string is
 * exactly "1", Weibo. onCreate works out a character budget: 140, minus the hash tag, the extra
 * share text, the short URL and a photo link allowance. That budget caps the EditText and drives
 * the remaining-count label. Tapping a service mark flips that service's flag. If the service has
 * no stored login, its authorization flow starts, and the callback writes the login state to the
 * default SharedPreferences and redraws the mark. Submit comes from a title-bar button below
 * Honeycomb and an action bar item from Honeycomb on. It warns when no service is selected and
 * otherwise runs ShareSubmitTask.
 */
package jp.co.valralor.RocketBox;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.facebook.android.DialogError;
import com.facebook.android.Facebook;
import com.facebook.android.Facebook.DialogListener;
import com.facebook.android.FacebookError;
import com.weibo.net.Weibo;
import com.weibo.net.WeiboDialogListener;
import com.weibo.net.WeiboException;
import com.weibo.net.WeiboParameters;

import java.io.FileInputStream;

import org.json.JSONObject;

/**
 * テキストを共有
 * 
 */
public class ShareActivity extends Activity
{
	/**
	 * Request code for TwitterOauthActivity; onActivityResult matches it to reload the Twitter
	 * flag from preferences.
	 */
	private static final int REQUEST_TWITTER_OAUTH = 0;				// TwitterOAuth引数
	private static final int TWITTER_MAX_LENGTH = 140;				// Twitterの長さ
	/**
	 * Characters reserved only when a photo item arrives in the "data" extra.
	 */
	private static final int TWITPIC_URL_LENGTH = 26;				// Twitpicで消費されるツイート文字数

	/**
	 * Keys for the Weibo request parameters and for the uid field of its JSON reply.
	 */
	private static final String KEY_TOKEN = "access_token";
	private static final String KEY_UID = "uid";
	private static final String KEY_SOURCE = "source";

	private static final int MENU_SUBMIT = 0;

	private EditText editText;										// 本文。シェア
	private TextView textCount;										// 文字カウント
	private ImageView twitterMark;									// Twitterマーク
	private ImageView facebookMark;									// Facebookマーク
	private ImageView weiboMark;									// Weiboマーク
	/**
	 * The three flags are read when submitting, passed to ShareSubmitTask, and decide whether the
	 * no-service warning shows.
	 */
	private boolean isTwitter;										// Twitter投稿するか。投稿時に参照
	private boolean isFacebook;										// Facebook投稿するか。投稿時に参照
	private boolean isWeibo;										// Weibo投稿するか。投稿時に参照
	/**
	 * True only while a Facebook authorization started from the mark is pending; onActivityResult
	 * forwards results to authorizeCallback only then.
	 */
	private boolean isFacebookAuth;									// Facebook未認証時の認証実行フラグ
	private boolean isWeiboAuth;									// Weibo未認証時の認証実行フラグ
	private Facebook facebook;										// Facebook インスタンス
	private Weibo weibo;											// Weibo インスタンス
	private SharedPreferences pref;									// 設定
	private String twitterHashTag;									// ハッシュタグ
	/**
	 * Computed once in onCreate and clamped to at least 0; used by both the LengthFilter and the
	 * counter.
	 */
	private int maxLength;											// 文字数制限
	private int id;
	private String url;
	private String thumbnailUrl;
	private String shortUrl;
	/**
	 * Photo item from the "data" extra. When it is set, its image is loaded from data.id + ".jpg"
	 * and submit passes it in place of thumbnailUrl.
	 */
	private KokocameraItem data;


	@Override
	public void onCreate( Bundle savedInstanceState )
	{
		super.onCreate( savedInstanceState );

		// Below Honeycomb the custom title must be requested before setContentView, since the
		// window rejects feature requests once content is set. From Honeycomb on, the up arrow
		// arrives as android.R.id.home in onOptionsItemSelected.
		if ( Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB ) {
			requestWindowFeature( Window.FEATURE_CUSTOM_TITLE );
		} else {
			// ActionBar表示用
			ActionBar bar = getActionBar();
			bar.setDisplayHomeAsUpEnabled( true );
		}
		setContentView( R.layout.share );

		// タイトル設定
		if ( Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB ) {
			// Without an action bar there is no submit menu item (onCreateOptionsMenu adds it only
			// from Honeycomb on), so the submit button goes in the title bar here.
			getWindow().setFeatureInt( Window.FEATURE_CUSTOM_TITLE, R.layout.title );

			LinearLayout titleLayout = (LinearLayout) findViewById( R.id.title );
			TitleRightLayout titleRightLayout = new TitleRightLayout( this );
			titleLayout.addView( titleRightLayout );
			titleRightLayout.addButton( getString( R.string.submit ),
					new OnClickListener() {
						@Override
						public void onClick( View v )
						{
							// The warning text depends on whether Weibo is offered.
							if ( !isTwitter && !isFacebook && !isWeibo ) {
								AlertDialog.Builder alertDialog = new AlertDialog.Builder( ShareActivity.this );
								if ( getString( R.string.weibo_use ).matches( "1" ) ) {
									alertDialog.setMessage( getString( R.string.share_alert_message2 ) );
								} else {
									alertDialog.setMessage( getString( R.string.share_alert_message ) );
								}
								alertDialog.setPositiveButton( getString( R.string.ok ), null );
								alertDialog.create();
								alertDialog.show();
								return;
							}
							
							ShareSubmitTask task = new ShareSubmitTask( ShareActivity.this, isTwitter, isFacebook, isWeibo, twitterHashTag );
							// With a photo item four arguments are sent; otherwise the item is
							// null and thumbnailUrl is appended as a fifth.
							if ( data != null ) {
								task.execute( editText.getText().toString(), data, shortUrl, url );
							} else {
								task.execute( editText.getText().toString(), null, shortUrl, url, thumbnailUrl );
							}
						}
					}
			);
		}

		TextView titleText = (TextView) findViewById( R.id.subTitleText );
		titleText.setText( R.string.share_title );

		// Example: hash tag "#abc" (4) and 10 characters of extra text give 140 - (4 + 1 + 10) =
		// 125. A 20-character short URL then gives 125 - 21 = 104, and a photo item gives 104 - 26
		// = 78.
		maxLength = TWITTER_MAX_LENGTH;

		twitterHashTag = getString( R.string.twitter_hash_tag );
		if ( twitterHashTag != null && twitterHashTag.length() > 0 ) {
			maxLength = maxLength - ( twitterHashTag.length() + 1 + getString( R.string.rocketbox_share_additional_text ).length() );
		} else {
			maxLength -= getString( R.string.rocketbox_share_additional_text ).length();
		}

		String defaultText = "";
		shortUrl = "";
		// The activity must be started with extras, because the bundle is read without a null
		// check.
		Bundle bundle = getIntent().getExtras();
		if ( bundle.getString( "title" ) != null ) {
			defaultText = " " + bundle.getString( "title" );
		}
		// Only a positive id is kept. Otherwise id stays 0 for tracking.
		if ( bundle.getInt( "id" ) > 0 ) {
			id = bundle.getInt( "id" );
		}
		if ( bundle.getString( "url" ) != null ) {
			url = bundle.getString( "url" );
		}
		if ( bundle.getString( "thumbnailUrl" ) != null ) {
			thumbnailUrl = bundle.getString( "thumbnailUrl" );
		}
		// The short URL costs its length plus one character, just as the hash tag does.
		if ( bundle.getString( "shortUrl" ) != null ) {
			shortUrl = bundle.getString( "shortUrl" );
			maxLength -= ( shortUrl.length() + 1 );
		}
		data = (KokocameraItem) getIntent().getSerializableExtra( "data" );
		if ( data != null ) {
			maxLength -= TWITPIC_URL_LENGTH;
			// A photo item's title replaces any "title" extra. The leading space is kept in both
			// cases.
			defaultText = " " + data.title;
			Bitmap bitmap = null;
			FileInputStream fis = null;
			String fileName = data.id + ".jpg";
			try {
				fis = openFileInput( fileName );

				// The buffer is sized by available() and filled by one read. On any failure the
				// exception is dropped and the picture view is left as it was.
				byte[] buf = new byte[fis.available()];
				fis.read( buf );

				bitmap = BitmapFactory.decodeByteArray( buf, 0, buf.length );
				ImageView picture = (ImageView) findViewById( R.id.picture );
				picture.setImageBitmap( bitmap );
				picture.setVisibility( View.VISIBLE );
			} catch ( Exception e ) {
			} finally {
				try {
					if ( fis != null ) {
						fis.close();
					}
				} catch ( Exception e ) {
				}
			}
		}

		// If the reserved text exceeds 140, the budget would go negative; clamping keeps the
		// filter and the counter at zero.
		if ( maxLength < 0 ) {
			maxLength = 0;
		}

		editText = (EditText) findViewById( R.id.editText );
		InputFilter[] filters = new InputFilter[ 1 ];
		filters[0] = new InputFilter.LengthFilter( maxLength );
		editText.setFilters( filters );
		// The watcher reads textCount, which is only assigned below. The setText call that first
		// fires it must stay after that assignment.
		editText.addTextChangedListener( new TextWatcher() {
			@Override
			public void onTextChanged( CharSequence s, int start, int before, int count )
			{
				// 文字カウント
				int remainingLength = maxLength - editText.length();
				if ( remainingLength < 0 ) {
					remainingLength = 0;
				}
				textCount.setText( String.valueOf( remainingLength ) );
			}

			@Override
			public void beforeTextChanged( CharSequence s, int start, int count, int after )
			{
			}

			@Override
			public void afterTextChanged( Editable s )
			{
			}
		} );

		textCount = (TextView) findViewById( R.id.textCount );
		textCount.setText( String.valueOf( maxLength ) );

		editText.setText( defaultText );
		// Selecting everything and then collapsing to 0 leaves the cursor at the start, ahead of
		// the space and the title.
		editText.setSelection( 0, editText.length() );
		editText.setSelection( 0 );

		pref = PreferenceManager.getDefaultSharedPreferences( getApplicationContext() );

		facebook = new Facebook( getString( R.string.facebook_app_id ) );
		isFacebookAuth = false;
		twitterMark = (ImageView) findViewById( R.id.twitterMark );
		// A stored login for a service also makes that service selected when the screen opens.
		isTwitter = pref.getBoolean( getString( R.string.twitter ), false );
		if ( isTwitter == true ) {
			twitterMark.setImageResource( R.drawable.share_twitter_on );
		} else {
			twitterMark.setImageResource( R.drawable.share_twitter_off );
		}
		twitterMark.setOnClickListener( new OnClickListener() {
			@Override
			public void onClick( View v )
			{
				// When Twitter is turned on without a stored login, the flag stays true while
				// TwitterOauthActivity runs, and onActivityResult then resets it from preferences.
				isTwitter = !isTwitter;
				if ( isTwitter == true ) {
					if ( pref.getBoolean( getString( R.string.twitter ), false ) ) {
						twitterMark.setImageResource( R.drawable.share_twitter_on );
					} else {
						Intent intent = new Intent( getApplicationContext(), TwitterOauthActivity.class );
						startActivityForResult( intent, REQUEST_TWITTER_OAUTH );
					}
				} else {
					twitterMark.setImageResource( R.drawable.share_twitter_off );
				}
			}
		} );

		facebookMark = (ImageView) findViewById( R.id.facebookMark );
		isFacebook = pref.getBoolean( getString( R.string.facebook ), false );
		if ( isFacebook == true ) {
			facebookMark.setImageResource( R.drawable.share_facebook_on );
		} else {
			facebookMark.setImageResource( R.drawable.share_facebook_off );
		}
		facebookMark.setOnClickListener( new OnClickListener() {
			@Override
			public void onClick( View v )
			{
				isFacebook = !isFacebook;
				if ( isFacebook == true ) {
					if ( pref.getBoolean( getString( R.string.facebook ), false ) ) {
						isFacebookAuth = false;
						facebookMark.setImageResource( R.drawable.share_facebook_on );
					} else {
						// Unlike Twitter, the Facebook flag goes back to false until
						// LoginDialogListener confirms a valid session.
						isFacebook = false;
						isFacebookAuth = true;
						facebook.authorize( ShareActivity.this, new String[] { "publish_stream" }, new LoginDialogListener() );
					}
				} else {
					isFacebookAuth = false;
					facebookMark.setImageResource( R.drawable.share_facebook_off );
				}
			}
		} );

		// When this is false, weibo and weiboMark stay null and isWeibo stays false, so no Weibo
		// code path runs.
		if ( getString( R.string.weibo_use ).matches( "1" ) ) {
			weibo = Weibo.getInstance();
			weibo.setupConsumerConfig( getString( R.string.weibo_consumer_key ), getString( R.string.weibo_consumer_secret ) );
			weibo.setRedirectUrl( getString( R.string.weibo_callback_url ) );
			isWeiboAuth = false;
			LinearLayout postSelectLayout = (LinearLayout) findViewById( R.id.postSelectLayout );
			weiboMark = new ImageView( getApplicationContext() );
			// The mark is built in code, borrows the Facebook mark's layout params and is appended
			// to postSelectLayout.
			weiboMark.setLayoutParams( facebookMark.getLayoutParams() );
			isWeibo = pref.getBoolean( getString( R.string.weibo ), false );
			if ( isWeibo == true ) {
				weiboMark.setImageResource( R.drawable.share_weibo_on );
			} else {
				weiboMark.setImageResource( R.drawable.share_weibo_off );
			}
			weiboMark.setOnClickListener( new OnClickListener() {
				@Override
				public void onClick( View v )
				{
					isWeibo = !isWeibo;
					if ( isWeibo == true ) {
						if ( pref.getBoolean( getString( R.string.weibo ), false ) ) {
							isWeiboAuth = false;
							weiboMark.setImageResource( R.drawable.share_weibo_on );
						} else {
							// Like Facebook, the Weibo flag stays false until
							// WeiboLoginDialogListener sees a valid session.
							isWeibo = false;
							isWeiboAuth = true;
							weibo.authorize( ShareActivity.this, new WeiboLoginDialogListener() );
						}
					} else {
						isWeiboAuth = false;
						weiboMark.setImageResource( R.drawable.share_weibo_off );
					}
				}
			} );
			postSelectLayout.addView( weiboMark );
		}
	}

	@Override
	protected void onResume()
	{
		super.onResume();

		// Photo shares are tracked by the item id; other shares by id, which is 0 when no positive
		// id was given.
		if ( data != null ) {
			TrackerManager.trackingPageShare_photo( data.id );
		} else {
			TrackerManager.trackingPageShare( id );
		}
	}

	@Override
	public boolean onCreateOptionsMenu( Menu menu )
	{
		super.onCreateOptionsMenu( menu );
		// Returning true shows the menu even when no item is added below Honeycomb.
		if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB ) {
			MenuItem item;
			item = menu.add( Menu.NONE, MENU_SUBMIT, Menu.NONE, R.string.submit );
			item.setShowAsAction( MenuItem.SHOW_AS_ACTION_WITH_TEXT | MenuItem.SHOW_AS_ACTION_ALWAYS );
		}
		return true;
	}

	@Override
	public boolean onOptionsItemSelected( MenuItem item )
	{
		super.onOptionsItemSelected( item );

		switch ( item.getItemId() ) {
		case MENU_SUBMIT:
			// Same check and dispatch as the title-bar button.
			if ( !isTwitter && !isFacebook && !isWeibo ) {
				AlertDialog.Builder alertDialog = new AlertDialog.Builder( ShareActivity.this );
				if ( getString( R.string.weibo_use ).matches( "1" ) ) {
					alertDialog.setMessage( getString( R.string.share_alert_message2 ) );
				} else {
					alertDialog.setMessage( getString( R.string.share_alert_message ) );
				}
				alertDialog.setPositiveButton( getString( R.string.ok ), null );
				alertDialog.create();
				alertDialog.show();
				break;
			}
			
			ShareSubmitTask task = new ShareSubmitTask( ShareActivity.this, isTwitter, isFacebook, isWeibo, twitterHashTag );
			if ( data != null ) {
				task.execute( editText.getText().toString(), data, shortUrl, url );
			} else {
				task.execute( editText.getText().toString(), null, shortUrl, url, thumbnailUrl );
			}
			break;
			// Sent by the up arrow enabled in onCreate.
			case android.R.id.home:
			finish();
			break;
		}
		return true;
	}

	@Override
	protected void onActivityResult( int requestCode, int resultCode, Intent data )
	{
		super.onActivityResult( requestCode, resultCode, data );

		if ( requestCode == REQUEST_TWITTER_OAUTH ) {
			// The preference is read again whatever resultCode is, so a cancelled login leaves the
			// mark off.
			isTwitter = pref.getBoolean( getString( R.string.twitter ), false );
			if ( isTwitter == true ) {
				twitterMark.setImageResource( R.drawable.share_twitter_on );
			} else {
				twitterMark.setImageResource( R.drawable.share_twitter_off );
			}
		}

		// The Facebook SDK finishes its login through this activity's results, so they are
		// forwarded while a login is pending.
		if ( isFacebookAuth == true ) {
			facebook.authorizeCallback( requestCode, resultCode, data );
		}
	}

	private class LoginDialogListener implements DialogListener
	{
		@Override
		public void onComplete( Bundle values )
		{
			// The session is saved and the flag stored first. The name lookup through the "me"
			// request can then fail without undoing the login; the name is just not stored.
			if ( facebook.isSessionValid() ) {
				FacebookSession.save( facebook, getApplicationContext() );

				PreferenceManager.getDefaultSharedPreferences( getApplicationContext() )
						.edit()
						.putBoolean( getString( R.string.facebook ), true )
						.commit();

				try {
					JSONObject json = new JSONObject( facebook.request( "me" ) );
					String name = json.getString( "name" );
					pref.edit()
							.putString( getString( R.string.facebook_user ), name )
							.commit();
				} catch ( Exception e ) {
				}
				// The preference was just written true, so this normally turns the mark on and
				// selects Facebook.
				isFacebook = pref.getBoolean( getString( R.string.facebook ), false );
				if ( isFacebook == true ) {
					facebookMark.setImageResource( R.drawable.share_facebook_on );
				} else {
					facebookMark.setImageResource( R.drawable.share_facebook_off );
				}
			} else {
				facebookMark.setImageResource( R.drawable.share_facebook_off );
			}
		}

		/**
		 * On error or cancel, isFacebook stays false from the click handler and the mark is
		 * unchanged.
		 */
		@Override
		public void onFacebookError( FacebookError e )
		{
		}

		@Override
		public void onError( DialogError e )
		{
		}

		@Override
		public void onCancel()
		{
		}
	}

	private class WeiboLoginDialogListener implements WeiboDialogListener
	{
		@Override
		public void onComplete( Bundle values )
		{
			// Two GET calls are chained. The first sends the app key and token to the uid URL and
			// gets the uid. The second adds that uid and asks the users-show URL for the display
			// name. A failure in either is logged and only the name is skipped.
			if ( weibo.isSessionValid() ) {
				WeiboSession.save( weibo, getApplicationContext() );

				PreferenceManager.getDefaultSharedPreferences( getApplicationContext() )
						.edit()
						.putBoolean( getString( R.string.weibo ), true )
						.commit();

				WeiboParameters params = new WeiboParameters();
				params.add( KEY_SOURCE, Weibo.getAppKey() );
				params.add( KEY_TOKEN, values.getString( "access_token" ) );

				try {
					JSONObject json = new JSONObject(
								weibo.request(
								getApplicationContext(),
								getString( R.string.weibo_get_uid_url ),
								params,
								"GET",
								weibo.getAccessToken()
							) );
					String uid = json.getString( KEY_UID );
					params.add( KEY_UID, uid );

					json = new JSONObject(
							weibo.request(
							getApplicationContext(),
							getString( R.string.weibo_users_show_url ),
							params,
							"GET",
							weibo.getAccessToken()
							) );
					String name = json.getString( "name" );
					pref.edit()
							.putString( getString( R.string.weibo_user ), name )
							.commit();
				} catch ( Exception e ) {
					Log.d( "WeiboLoginDialogListener", e.toString() );
				}

				isWeibo = pref.getBoolean( getString( R.string.weibo ), false );
				if ( isWeibo == true ) {
					weiboMark.setImageResource( R.drawable.share_weibo_on );
				} else {
					weiboMark.setImageResource( R.drawable.share_weibo_off );
				}
			} else {
				weiboMark.setImageResource( R.drawable.share_weibo_off );
			}
		}

		/**
		 * On error or cancel, isWeibo stays false and the mark is left unchanged.
		 */
		@Override
		public void onWeiboException( WeiboException e )
		{
		}

		@Override
		public void onError( com.weibo.net.DialogError e )
		{
		}

		@Override
		public void onCancel()
		{
		}
	}
}
