/*
 * Lists the offline cache categories and opens a per-category list when one is tapped. It also
 * lets the user delete all cached data after a dialog that shows how much space is in use.
 * onCreate reads the serialized "offlinecache" extra and fills the list with its category names.
 * The same object, with the tapped category marked as selected, is then passed on to
 * OfflineCacheList. The delete-all action comes from a title-bar button before Honeycomb or an
 * action-bar item from Honeycomb on, and both lead to deleteAllCache.
 */
package jp.co.valralor.RocketBox;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;

import jp.co.valralor.RocketBox.offlinecache.OfflineCacheActivityExtra;
import jp.co.valralor.RocketBox.offlinecache.OfflineCacheCategoryArrayList;

public class OfflineCacheCategoryList extends Activity{
    /**
     * Item id used both when the menu item is added and when it is matched in
     * onOptionsItemSelected.
     */
    static final private int MENU_DELETE_BUTTON = 0;
    
    /**
     * Filled in onCreate and later changed by the list click listener before being forwarded, so
     * the Intent must carry this extra or the getCategories call fails.
     */
    private OfflineCacheActivityExtra mOfflineCache = null;
    
    @Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);

        // A custom title feature must be requested before setContentView, so this check has to
        // come before the layout is set.
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
            requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
        }else{
            getActionBar().setDisplayHomeAsUpEnabled(true);
        }
        setContentView(R.layout.offlinecache_category_list);
        
        // setFeatureInt can only be applied once the content view exists, which is why this second
        // version check comes after setContentView.
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
            getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.title);

            LinearLayout title = (LinearLayout) findViewById(R.id.title);
            TitleRightLayout titleRight = new TitleRightLayout(this);
            title.addView(titleRight);
            
            titleRight.addButton(getString(R.string.all_delete), new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    deleteAllCache(); // 一括削除
                }
            });
        }
        
        final TextView subTitle = (TextView)findViewById(R.id.subTitleText);
        subTitle.setText(R.string.offlinecache);
        Intent intent = getIntent();
        mOfflineCache = (OfflineCacheActivityExtra) intent.getSerializableExtra("offlinecache");
        
        final ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, R.layout.offlinecache_category_row, R.id.categoryName);
        
        ListView listView = (ListView) findViewById(R.id.listView);
        OfflineCacheCategoryArrayList categories = mOfflineCache.getCategories();
        
        // Names are added in category order, so each list row's position matches the index of its
        // category.
        int count = categories.size();
        for(int i = 0 ; i < count ; i++){
            adapter.add(categories.get(i).getName());
        }
        listView.setOnItemClickListener(mCategoryClickListener);
        listView.setAdapter(adapter);
    }
    
    protected void onResume() {
        super.onResume();

        TrackerManager.trackingOfflineCacheCategoryList();
    }
    
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        int order = Menu.NONE;
        // This item is added only from HONEYCOMB on. Below HONEYCOMB, the title-bar
        // button calls deleteAllCache instead.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            MenuItem item = menu.add(Menu.NONE, MENU_DELETE_BUTTON, order,
                    R.string.all_delete);
            item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        }
        
        
        return true;
    }
    
    public boolean onOptionsItemSelected(MenuItem item) {
        super.onOptionsItemSelected(item);
        // Always returns true, so selecting an unknown item is still reported as handled.
        switch (item.getItemId()) {
        case MENU_DELETE_BUTTON:
            deleteAllCache();
            break;
        // The up arrow enabled in onCreate simply closes this screen.
        case android.R.id.home:
            finish();
        }
        return true;
        
    }
    
    private AdapterView.OnItemClickListener mCategoryClickListener = new AdapterView.OnItemClickListener(){

        @Override
        public void onItemClick(AdapterView<?> a, View v, int index, long id) {
            // ArrayAdapter reports an item's position as its id, so the cast gives the category
            // index.
            mOfflineCache.setSelectedCategory((int)id);
            final Intent intent = new Intent(getApplicationContext(),OfflineCacheList.class);
            intent.putExtra("offlinecache", mOfflineCache);
            startActivity(intent);
            
        }
        
    };
    
    // 全キャッシュ削除処理
    private void deleteAllCache(){
        // 現在のキャッシュサイズ
        String size = String.format("\n\n%s: %s",
                getString(R.string.cache_capacity),
                formatDirSize());

        // 注意メッセージ
        String msg = getString(R.string.cache_caution) + size;

        // The cache size is measured once, when the dialog is built, and is not refreshed while it
        // stays open.
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(this)
                // タイトル
                .setTitle(getString(R.string.all_cache_delete))
                .setMessage(msg)
                // OKボタン
                .setPositiveButton(getString(R.string.ok),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {

                                // Deletion runs in CacheDeleteTask. Cancelling passes a null
                                // listener, so that button just closes the dialog.
                                CacheDeleteTask task = new CacheDeleteTask(
                                        OfflineCacheCategoryList.this);
                                task.execute();

                                TrackerManager.trackingPageSettingsClear_cache();
                            }
                        })
                // キャンセル
                .setNegativeButton(getString(R.string.cancel), null);

        AlertDialog ad = alertDialog.create();
        ad.show();
    }

    /**
     * ディレクトリのサイズを計算 & 取得
     *
     * @return 　指定ディレクトリのサイズ
     */
    private String formatDirSize() {

        // This string is appended straight onto each base path without a separator.
        String PRELOAD = getString(R.string.preload);

        double result_size = 0;

        // external storageが含まれる場合,サイズを計算
        if (Environment.getExternalStorageState().equalsIgnoreCase(
                Environment.MEDIA_MOUNTED)) {
            String dir_path = getExternalCacheDir().getPath() + PRELOAD;

            // 合計サイズ(byte)
            result_size += getDirSize(new File(dir_path));
            Log.d("external", String.valueOf(result_size));
        }

        // /data/でのキャッシュサイズを計算
        String dir_path = getFilesDir().getPath() + PRELOAD;

        // 合計サイズ(byte)
        result_size += getDirSize(new File(dir_path));

        // フォーマット
        String format_size = "0MB";

        // A total of zero keeps "0MB". For example, 1610612736 bytes divided by 1048576 gives 1536
        // MB. That is at least 1024, so it is divided by 1024 again and shown as "1.50GB".
        if (result_size > 0) {
            // byte => MB
            result_size /= (1024 * 1024);

            if (result_size >= 1024) { // to GB
                // MB => GB
                result_size /= 1024;
                format_size = String.format("%.2fGB", result_size);
            } else {
                format_size = String.format("%.2fMB", result_size);
            }
        }

        return format_size;
    }

    /**
     * 指定ディレクトリのサイズ算出
     *
     * @param filepath
     *            　サイズを見るディレクトリフルパス
     * @return byte
     */
    private long getDirSize(File filepath) {
        long size = 0;

        // A missing path adds nothing, so a preload directory that was never created counts as
        // zero bytes.
        if (!filepath.exists()) {
            return 0;
        }

        if (filepath.isDirectory()) {
            // ディレクトリの場合,その配下のファイルのサイズを合計する
            File[] children = filepath.listFiles();
            // listFiles can return null, for example on an I/O error. Such a directory then adds
            // nothing instead of throwing.
            if (children != null) {
                for (File childfile : children) {
                    // Recurses into each child, so nested directories are counted to any depth.
                    size += getDirSize(childfile);
                }
            }
        } else {
            // ファイルの場合、足して、終了
            size += filepath.length();
        }

        return size;
    }
}
