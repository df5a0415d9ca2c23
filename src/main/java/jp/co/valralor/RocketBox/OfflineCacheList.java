/*
 * Shows the offline caches of one selected category as a list in which each row offers download or
 * delete, plus a title-bar or action-bar button that downloads or deletes them all. On creation it
 * resets each cache's size and update flag, and when a network is present it runs an update check
 * behind a cancelable progress dialog. Callbacks from the check, download and delete tasks post to
 * m_UpdateHandler, which recomputes the right button's mode and rebinds the adapter. Download-all
 * is a chain: allDownloadProcess starts one ContentDownloadTask, and that task's completion
 * listener advances mDownloadIndex and calls allDownloadProcess again until no cache is left. The
 * flags mInitUpdateCheckEnded and mUpdateCheckEnded tell the shared update-check listener whether
 * it is finishing the first check or one started by the download-all button.
 */
package jp.co.valralor.RocketBox;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;

import jp.co.valralor.RocketBox.offlinecache.OfflineCache;
import jp.co.valralor.RocketBox.offlinecache.OfflineCacheActivityExtra;
import jp.co.valralor.RocketBox.offlinecache.OfflineCacheArrayList;
import jp.co.valralor.RocketBox.offlinecache.OfflineCacheDeleteTask;
import jp.co.valralor.RocketBox.offlinecache.OfflineCacheUpdateCheckTask;

/**
 * オフラインキャッシュリスト
 */
public class OfflineCacheList extends Activity
{
    /** 右ボタンのメニューID */
    private static final int MENU_RIGHT_BUTTON = 0;

    /** 右ボタン種別 */
    private enum RIGHT_BUTTON_STATUS { RBS_ALL_DOWNLOAD, RBS_ALL_DELETE };

    /** オフラインキャッシュ(Extra) */
    private OfflineCacheActivityExtra mOfflineCache = null;
    /** オフラインキャッシュ配列 */
    private OfflineCacheArrayList mCaches = null;
    /** キャッシュのアダプタ */
    private CacheAdapter mCacheAdapter = null;
    /** 操作対象のオフラインキャッシュ */
    private OfflineCache mTargetCache = null;
    /** プログレスダイアログ */
    private ProgressDialog mProgressDialog = null;
    /** 右側ボタンの表示状態 */
    private RIGHT_BUTTON_STATUS mRightMenuButtonStatus = RIGHT_BUTTON_STATUS.RBS_ALL_DOWNLOAD;
    /** 右側ボタン(メニュー) */
    private MenuItem mRightMenuButton = null;
    /** 右側ボタン(ボタン) */
    private Button mRightButton = null;
    /** キャッシュ削除の非同期タスク */
    private OfflineCacheDeleteTask mDeleteTask = null;
    /** コンテンツダウンロードの非同期タスク */
    private ContentDownloadTask mContentDownloadTask = null;
    /** オフラインキャッシュ取得の非同期タスク */
    private OfflineCacheUpdateCheckTask mCacheCheckTask = null;
    /** 全ダウンロードで処理中のキャッシュのインデックス */
    private int mDownloadIndex = 0;
    /** ダウンロード済みのオフラインキャッシュ数 */
    private int mDownloadedCount = 0;
    /** ダウンロード予定のサイズ */
    private Long mDownloadSize = 0L;
    /** ダウンロード済みのサイズ */
    private Long mDownloadedSize = 0L;
    /** サイズの初期化を済んだか */
    private boolean mIsInitSize = false;
    /** 更新チェックが成功したか */
    private boolean mUpdateCheckEnded = false;
    /** 初期更新チェックが完了したか(画面読み込み処理の中で実行) */
    private boolean mInitUpdateCheckEnded = false;

    /**
     * 画面生成時に呼び出されるエントリーポイント
     * 
     * @param savedInstanceState 保存しているインスタンス状態[null可]
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // タイトルの設定
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
            // Before Honeycomb the custom title feature has to be requested before setContentView,
            // so the version check is split in two: the feature is requested here and the title
            // layout is filled in after the content is set.
            requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
        } else {
            // On Honeycomb and later the action bar shows an up arrow, and its android.R.id.home
            // selection finishes the activity in onOptionsItemSelected.
            ActionBar actionBar = getActionBar();
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        // 画面レイアウトの作成
        setContentView(R.layout.offlinecache_list);

        // 右ボタンの設定
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
            // The button added here is kept in mRightButton so updateMenuButtonStatus can retitle
            // it; on newer versions the menu item created in onCreateOptionsMenu plays that role
            // instead.
            getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.title);
            LinearLayout title = (LinearLayout) findViewById(R.id.title);
            TitleRightLayout titleRight = new TitleRightLayout(this);
            title.addView(titleRight);
            mRightButton = (Button) titleRight.addButton(getString(R.string.all_download), new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    rightButtonProcess();
                }
            }).findViewWithTag(TitleRightLayout.TAG_BUTTON);
        }

        // オフラインキャッシュ取得
        mOfflineCache = (OfflineCacheActivityExtra) getIntent().getSerializableExtra("offlinecache");

        // サブタイトルを設定
        TextView subTitle = (TextView) findViewById(R.id.subTitleText);
        // The activity requires the "offlinecache" extra, because mOfflineCache is used here
        // without a null check.
        subTitle.setText(mOfflineCache.getSelectedCategoryName());

        // キャッシュを取得
        mCaches = mOfflineCache.getSelectedCaches();

        // サイズの設定
        for (OfflineCache cache : mCaches) {
            // Each cache starts with a zero download size and no pending update. Rows therefore
            // show only "downloaded" or "not downloaded" until the update check reports sizes, and
            // getView prints no size while it is still 0.
            cache.setDownloadSize(0L);
            cache.setIsUpdate(false);
        }

        // アダプタの設定
        mCacheAdapter = new CacheAdapter(mCaches);
        // The adapter holds the same list object as mCaches until a task callback hands it the
        // list taken from the task.
        ListView listView = (ListView) findViewById(R.id.listView);
        listView.setAdapter(mCacheAdapter);

        // 更新チェック
        if (this.isNetworkConnection()) {
            // Cancelling this first dialog, for example with the back key, both cancels the check
            // task and finishes the activity.
            mProgressDialog = new ProgressDialog(this);
            mProgressDialog.setMessage(getString(R.string.loading));
            mProgressDialog.setCanceledOnTouchOutside(false);
            mProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    if (mCacheCheckTask != null) {
                        mCacheCheckTask.cancel(true);
                    }
                    finish();
                }
            });
            mProgressDialog.show();
            mCacheCheckTask = new OfflineCacheUpdateCheckTask();
            // When this check ends, the listener's onTaskComplete sees mInitUpdateCheckEnded still
            // false and treats the run as the first check.
            mCacheCheckTask.start(this, mOfflineCache.getSelectedCaches(), mOfflineCacheUpdateCheckListener);
        } else {
            // With no network no check runs here. Marking the first check as done makes a later
            // check started from the download-all button be handled as a download-all check, and
            // because mUpdateCheckEnded stays false, that button runs the check first.
            mInitUpdateCheckEnded = true;
        }
    }

    /**
     * 画面表示時に呼び出される
     */
    @Override
    protected void onResume() {
        super.onResume();
        // The selected category id is passed to TrackerManager on every resume, not only on the
        // first display.
        TrackerManager.trackingOfflineCacheContentsList(mOfflineCache.getSelectedCategoryId());
    }

    /**
     * オプションメニューの作成
     * 
     * @param menu メニューのリソース
     * @return 可否
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        super.onCreateOptionsMenu(menu);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            // The item is created with an empty title, and updateMenuButtonStatus sets it to
            // download-all or delete-all from the current cache states right away.
            mRightMenuButton = menu.add(0, MENU_RIGHT_BUTTON, 0, "");
            mRightMenuButton.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            this.updateMenuButtonStatus();
        }
        return true;
    }

    /**
     * オプションメニューのボタンを選択したとき
     * 
     * @param item メニューID
     * @return 可否
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item){
        super.onOptionsItemSelected(item);
        // Both the action-bar item (MENU_RIGHT_BUTTON, id 0) and the up arrow are handled here,
        // and true is returned for any item.
        switch (item.getItemId()) {
            case MENU_RIGHT_BUTTON: {
                rightButtonProcess();
                break;
            }
            case android.R.id.home: {
                finish();
                break;
            }
        }
        return true;
    }

    /**
     * 右ボタンタップ時の処理
     */
    private void rightButtonProcess()
    {
        // The action follows mRightMenuButtonStatus as last set by updateMenuButtonStatus:
        // download all when any cache is missing or has an update, otherwise delete all after a
        // confirmation dialog.
        if (mRightMenuButtonStatus == RIGHT_BUTTON_STATUS.RBS_ALL_DOWNLOAD) {
            if (!this.isNetworkConnection()) {
                Toast.makeText(OfflineCacheList.this, R.string.download_failed, Toast.LENGTH_SHORT).show();
            } else {
                TrackerManager.trackingOfflineCacheContentsAllDownload(mOfflineCache.getSelectedCategoryId());
                // The chain restarts from the first cache. mDownloadSize becomes the total bytes
                // to fetch, and clearing mIsInitSize makes the first onProgress swap the spinner
                // for a horizontal bar.
                mDownloadIndex = 0;
                mDownloadedCount = 0;
                mIsInitSize = false;
                mDownloadSize = mCaches.getDownloadSize(OfflineCacheList.this);
                mDownloadedSize = 0L;
                // If no check has succeeded yet (no network at start, or the first check failed),
                // a new check runs first. Its onTaskComplete sees mInitUpdateCheckEnded true,
                // recomputes mDownloadSize and starts the chain; otherwise the chain starts here.
                if (!mUpdateCheckEnded) {
                    mCacheCheckTask = new OfflineCacheUpdateCheckTask();
                    mCacheCheckTask.start(OfflineCacheList.this, mOfflineCache.getSelectedCaches(), mOfflineCacheUpdateCheckListener);
                }else{
                    allDownloadProcess();
                }
                // プログレスダイアログを表示
                mProgressDialog = new ProgressDialog(OfflineCacheList.this);
                mProgressDialog.setMessage(getString(R.string.loading));
                mProgressDialog.setCanceledOnTouchOutside(false);
                mProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // A deferred update check still running would start the downloads.
                        if (mCacheCheckTask != null) {
                            mCacheCheckTask.cancel(true);
                        }
                        if (mContentDownloadTask != null) {
                            mContentDownloadTask.cancel(true);
                        }
                    }
                });
                mProgressDialog.show();
            }
        } else { // 全削除
            // Delete-all passes the whole mCaches list to one OfflineCacheDeleteTask. Its
            // per-cache callback refreshes the rows and its completion dismisses the dialog.
            new AlertDialog.Builder(this)
                .setMessage(R.string.all_cache_delete_alert_message)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        TrackerManager.trackingOfflineCacheContentsAllDelete(mOfflineCache.getSelectedCategoryId());
                        mDeleteTask = new OfflineCacheDeleteTask();
                        mDeleteTask.start(OfflineCacheList.this, mCaches, mOfflineCacheDeleteListener);
                        mProgressDialog = new ProgressDialog(OfflineCacheList.this);
                        mProgressDialog.setMessage(getString(R.string.cache_processed));
                        mProgressDialog.setCanceledOnTouchOutside(false);
                        mProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                mDeleteTask.cancel(true);
                            }
                        });
                        mProgressDialog.show();
                    }
                })
                .setNegativeButton(R.string.cancel, null)
                .create().show();
        }
    }

    /**
     * メニューボタンの状態を更新
     */
    private void updateMenuButtonStatus()
    {
        // The mode starts as delete-all and switches to download-all as soon as one cache has an
        // update or lacks its save directory. For example, three caches where only the second has
        // isUpdate set give download-all, and an empty list keeps delete-all. Both button forms
        // are null-checked because only one exists per API level, and the menu item is null until
        // onCreateOptionsMenu runs.
        mRightMenuButtonStatus = RIGHT_BUTTON_STATUS.RBS_ALL_DELETE;
        for (OfflineCache cache : mCaches) {
            if (cache.getIsUpdate() || !cache.getSaveDirectory(OfflineCacheList.this).exists()) {
                mRightMenuButtonStatus = RIGHT_BUTTON_STATUS.RBS_ALL_DOWNLOAD;
                break;
            }
        }
        if (mRightMenuButtonStatus == RIGHT_BUTTON_STATUS.RBS_ALL_DOWNLOAD) {
            if (mRightMenuButton != null) mRightMenuButton.setTitle(R.string.all_download);
            if (mRightButton != null) mRightButton.setText(R.string.all_download);
        } else {
            if (mRightMenuButton != null) mRightMenuButton.setTitle(R.string.all_delete);
            if (mRightButton != null) mRightButton.setText(R.string.all_delete);
        }
    }

    /**
     * 全ダウンロード処理
     * 
     * @return 新たにダウンロード処理を始めたか(新たな処理を始めなかった場合はfalse)
     */
    private boolean allDownloadProcess()
    {
        int count = mCaches.size();
        // Returns false once mDownloadIndex has passed the last cache, and the completion listener
        // takes that as the end of the chain.
        if (mDownloadIndex >= count) return false;

        // 次のキャッシュをダウンロード
        mTargetCache = mCaches.get(mDownloadIndex);
        File saveDir = mTargetCache.getSaveDirectory(OfflineCacheList.this);
        if (mTargetCache.getIsUpdate() || !saveDir.exists()) {
            // OK
        } else {
            // 今まで落ちていた分は飛ばす
            while (mDownloadIndex < count) {
                mTargetCache = mCaches.get(mDownloadIndex);
                saveDir = mTargetCache.getSaveDirectory(OfflineCacheList.this);
                if (mTargetCache.getIsUpdate() || !saveDir.exists()) {
                    break;
                }
                mDownloadIndex++;
            }
            // ループしてしまった場合は処理を終える
            if (mDownloadIndex == count) {
                return false;
            }
        }
        // Each cache gets a new task stored in mContentDownloadTask, so cancelling a dialog
        // targets whichever cache is being fetched at that moment.
        mContentDownloadTask = new ContentDownloadTask(ContentDownloadTask.DOWNLOAD_MODE.DOWNLOAD_ALL,
                OfflineCacheList.this, Uri.parse(mTargetCache.getLocalPath(OfflineCacheList.this)),
                mAllContentDownloadTaskListener);
        mContentDownloadTask.execute();
        return true;
    }

    /**
     * コンテンツダウンロード完了時の処理
     */
    private ContentDownloadTask.ContentDownloadTaskListenerInterface mAllContentDownloadTaskListener = new ContentDownloadTask.ContentDownloadTaskListenerInterface() {
        public void onRequestComplete(ContentDownloadTask sender, boolean isError) {
            if (isError) {// ダウンロード失敗(途中で失敗)
                // The toast tells a failure on the first cache of the chain apart from one that
                // comes after at least one cache has finished.
                if (mDownloadedCount == 0) {
                    Toast.makeText(OfflineCacheList.this, R.string.download_failed, Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(OfflineCacheList.this, R.string.download_suspended, Toast.LENGTH_SHORT).show();
                }
                mProgressDialog.dismiss();
                mProgressDialog = null;
            } else {
                // ダウンロード成功
                mDownloadIndex++;
                mDownloadedCount++;
                mTargetCache.setIsUpdate(false);
                m_UpdateHandler.sendEmptyMessage(0);
                if (!allDownloadProcess()) {
                    mProgressDialog.dismiss();
                    mProgressDialog = null;
                }
            }
        }
        public void onProgress(ContentDownloadTask sender, long loadedSize, long maxSize) {
            // The first progress report of a chain replaces the spinner with a horizontal bar
            // whose maximum is mDownloadSize converted to int.
            if (!mIsInitSize) {
                if (mProgressDialog != null) {
                    mProgressDialog.dismiss();
                }
                // キャッシュの最大サイズを設定
                mProgressDialog = new ProgressDialog(OfflineCacheList.this);
                mProgressDialog.setMessage(getString(R.string.loading));
                mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                mProgressDialog.setMax(mDownloadSize.intValue());
                mProgressDialog.setCanceledOnTouchOutside(false);
                mProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // This cancels only the task currently held in mContentDownloadTask, which
                        // is the cache being downloaded.
                        mContentDownloadTask.cancel(true);
                    }
                });
                mProgressDialog.show();
                mIsInitSize = true;
            }
            // Each reported loadedSize is added to mDownloadedSize, which is reset only when
            // download-all starts, so the bar keeps adding up across every cache in the chain. For
            // example, reports of 200000 and then 300000 put the progress at 500000 out of the
            // mDownloadSize maximum.
            mDownloadedSize += loadedSize;
            mProgressDialog.setProgress(mDownloadedSize.intValue());
        };
    };

    /**
     * オフラインキャッシュの更新チェック完了時の処理
     */
    private OfflineCacheUpdateCheckTask.OfflineCacheUpdateCheckTaskListenerInterface mOfflineCacheUpdateCheckListener = new OfflineCacheUpdateCheckTask.OfflineCacheUpdateCheckTaskListenerInterface() {
        public void onCacheCheckComplete(OfflineCacheUpdateCheckTask sender, OfflineCache cache) {
            // The task's list replaces mCaches after each checked cache, and the handler pushes it
            // to the adapter so rows update while the check is still running.
            mCaches = sender.getCaches();
            m_UpdateHandler.sendEmptyMessage(0);
        }
        public void onTaskComplete(OfflineCacheUpdateCheckTask sender, boolean isError) {
            mCaches = sender.getCaches();
            m_UpdateHandler.sendEmptyMessage(0);
            // mInitUpdateCheckEnded is already true only for a check started from the download-all
            // button, so that case continues into the download chain.
            if (mInitUpdateCheckEnded) {
                // 全ダウンロード処理からのアップデートの場合
                if (!isError) {
                    // The total is computed again because the check may have changed which caches
                    // have updates and how large they are.
                    mDownloadSize = mCaches.getDownloadSize(OfflineCacheList.this);
                    allDownloadProcess();
                } else {
                    Toast.makeText(OfflineCacheList.this, R.string.download_failed, Toast.LENGTH_SHORT).show();
                    if (mProgressDialog != null) {
                        mProgressDialog.dismiss();
                        mProgressDialog = null;
                    }
                }
            } else {
                // 初回のアップデート
                mInitUpdateCheckEnded = true;
                // Only a successful first check sets mUpdateCheckEnded. After a failure the
                // download-all button runs the check again before downloading.
                if (!isError) {
                    mUpdateCheckEnded = true;
                }
                if (mProgressDialog != null) {
                    mProgressDialog.dismiss();
                    mProgressDialog = null;
                }
            }
        }
    };

    /**
     * 更新ハンドラ
     */
    private Handler m_UpdateHandler = new Handler()
    {
        // Each task callback posts an empty message here. The handler, bound to the looper of the
        // thread that constructs the activity, reruns updateMenuButtonStatus and gives the current
        // mCaches to the adapter.
        public void handleMessage(Message msg)
        {
            updateMenuButtonStatus();
            mCacheAdapter.updateCaches(mCaches);
        }
    };

    /**
     * リストアダプタ
     */
    private class CacheAdapter extends BaseAdapter
    {
        /** 保持するキャッシュ配列 */
        private OfflineCacheArrayList mCaches = null;

        /**
         * コンストラクタ
         * 
         * @param caches キャッシュ配列
         */
        public CacheAdapter(OfflineCacheArrayList caches)
        {
            // The adapter keeps its own reference, separate from the activity's mCaches, and only
            // updateCaches replaces it.
            mCaches = caches;
        }

        /**
         * アダプタのデータを変更する
         */
        public void updateCaches(OfflineCacheArrayList caches)
        {
            mCaches = caches;
            notifyDataSetChanged();
        }

        public int getCount() {
            return mCaches.size();
        }

        public Object getItem(int i) {
            return mCaches.get(i);
        }

        public long getItemId(int i) {
            // Row ids are the row positions.
            return i;
        }

        @Override
        public View getView(int position, View reuseView, ViewGroup parent) {
            View view = reuseView;
            // Recycled row views are reused; a new row is inflated only when none is offered.
            if (view == null) {
                LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
                view = inflater.inflate(R.layout.offlinecache_row, null);
            }
            OfflineCache cache = mCaches.get(position);
            File cacheDir = cache.getSaveDirectory(OfflineCacheList.this);

            // タイトル
            TextView cacheName = (TextView) view.findViewById(R.id.cacheName);
            cacheName.setText(cache.getName());

            // ステータス
            boolean isDownload = false;
            TextView statusText = (TextView) view.findViewById(R.id.statusText);
            // A cache with a save directory shows, in red, the size of the pending update when it
            // has one, or otherwise the size on disk. A cache without a directory shows its
            // download size. Sizes are in decimal megabytes: 2345678 bytes prints as 2.35MB,
            // formatted with the default locale.
            if (cacheDir.exists()) {
                if (cache.getIsUpdate()) {
                    Long size = cache.getDownloadSize();
                    statusText.setText(String.format("%.2f", size / 1000000.0d) + "MB / " + getString(R.string.update_available));
                    statusText.setTextColor(0xffff0000);
                    isDownload = true;
                } else {
                    Long size = cache.getSaveDirectorySize(OfflineCacheList.this);
                    statusText.setText(String.format("%.2f", size / 1000000.0d) + "MB / " + getString(R.string.downloaded));
                    statusText.setTextColor(0xff000000);
                }
            } else {
                Long size = cache.getDownloadSize();
                // A size of 0, the value set in onCreate before any check result, shows only the
                // "not downloaded" text.
                if (size == 0) {
                    statusText.setText(R.string.non_downloaded);
                } else {
                    statusText.setText(String.format("%.2f", size / 1000000.0d) + "MB / " + getString(R.string.non_downloaded));
                }
                statusText.setTextColor(0xff000000);
                isDownload = true;
            }

            // ダウンロードボタン
            Button btn = (Button) view.findViewById(R.id.button);
            // The tag carries the row's cache to the shared click listeners. The label and
            // listener are set on every bind because recycled views may come from a row in the
            // other state.
            btn.setTag(cache);
            if (isDownload) {
                btn.setText(R.string.download);
                btn.setOnClickListener(mDownloadEventListener);
            } else{
                btn.setText(R.string.delete);
                btn.setOnClickListener(mDeleteEventListener);
            }
            return view;
        }
    } 

    /**
     * キャッシュダウンロード操作のリスナー
     */
    private View.OnClickListener mDownloadEventListener = new View.OnClickListener() {
        // A single download needs a network and shows no progress dialog. Its task is not kept in
        // mContentDownloadTask, so the dialogs' cancel handlers do not reach it.
        public void onClick(View v) {
            // ネットワークに繋がっている事を確認
            if (!isNetworkConnection()) {
                Toast.makeText(OfflineCacheList.this, R.string.download_failed, Toast.LENGTH_SHORT).show();
                return;
            }
            //  ダウンロードするオフラインキャッシュをセット
            OfflineCache cache = (OfflineCache) v.getTag();
            mTargetCache = cache;
            TrackerManager.trackingOfflineCacheContentsDownload(mOfflineCache.getSelectedCategoryId(), cache.getId());
            // ダウンロードの実行
            ContentDownloadTask downloadTask = new ContentDownloadTask(ContentDownloadTask.DOWNLOAD_MODE.DOWNLOAD_ONE, OfflineCacheList.this,
                    Uri.parse(cache.getLocalPath(OfflineCacheList.this)),
                    mContentDownloadTaskListener);
            downloadTask.execute();
        }
    };

    /**
     * キャッシュダウンロード終了時の処理
     */
    private ContentDownloadTask.ContentDownloadTaskListenerInterface mContentDownloadTaskListener = new ContentDownloadTask.ContentDownloadTaskListenerInterface() {
        public void onRequestComplete(ContentDownloadTask sender, boolean isError) {
            // On success the update flag of mTargetCache is cleared and the rows refresh; a
            // failure leaves the row unchanged and shows nothing.
            if (!isError) {
                // ダウンロード成功
                mTargetCache.setIsUpdate(false);
                m_UpdateHandler.sendEmptyMessage(0);
            }
        }
        // Single downloads report no progress on this screen.
        public void onProgress(ContentDownloadTask sender, long progress, long max) {}
    };

    /**
     * キャッシュ削除操作のリスナー
     */
    private View.OnClickListener mDeleteEventListener = new View.OnClickListener() {
        public void onClick(View v) {
            //  削除対象のオフラインキャッシュをセット
            OfflineCache cache = (OfflineCache) v.getTag();
            mTargetCache = cache;
            // 念のため確認のダイアログ
            new AlertDialog.Builder(OfflineCacheList.this)
                .setMessage(R.string.delete_selected_content_alert_message)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        TrackerManager.trackingOfflineCacheContentsDelete(mOfflineCache.getSelectedCategoryId(), mTargetCache.getId());
                        mDeleteTask = new OfflineCacheDeleteTask();
                        // The one cache is wrapped in a new list so the same delete task and
                        // listener serve both single and delete-all.
                        OfflineCacheArrayList caches = new OfflineCacheArrayList();
                        caches.add(mTargetCache);
                        mDeleteTask.start(OfflineCacheList.this, caches, mOfflineCacheDeleteListener);
                        mProgressDialog = new ProgressDialog(OfflineCacheList.this);
                        mProgressDialog.setMessage(getString(R.string.cache_processed));
                        mProgressDialog.setCanceledOnTouchOutside(false);
                        mProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                            	mDeleteTask.cancel(true);
                            }
                        });
                        mProgressDialog.show();
                    }
                })
                .setNegativeButton(R.string.cancel, null)
                .create().show();
        }
    };

    /**
     * ネットワーク接続の確認
     * 
     * @return ネットワーク接続状態
     */
    private boolean isNetworkConnection()
    {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo nw = cm.getActiveNetworkInfo();
        // Returns false when there is no active network or it is not connected.
        return nw != null && nw.isConnected();
    }

    /**
     * キャッシュ削除終了時の処理
     */
    private OfflineCacheDeleteTask.OfflineCacheDeleteTaskListenerInterface mOfflineCacheDeleteListener = new OfflineCacheDeleteTask.OfflineCacheDeleteTaskListenerInterface() {
        // The result flag is not read: the rows and the button are refreshed and the dialog closes
        // whether or not the delete succeeded.
        public void onTaskComplete(OfflineCacheDeleteTask sender, boolean result) {
            m_UpdateHandler.sendEmptyMessage(0);
            mProgressDialog.dismiss();
            mProgressDialog = null;
        }
        public void onCacheDeleteComplete(OfflineCacheDeleteTask sender, OfflineCache cache) {
            // Refreshing after each deleted cache lets rows switch to "not downloaded" while the
            // task is still running.
            m_UpdateHandler.sendEmptyMessage(0);
        }
    };
}
