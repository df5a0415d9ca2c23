/*
 * Stores app items as Java-serialized blobs in the bookmark and kokocamera tables, keyed by the
 * item's id. Each static helper opens a new SQLiteOpenHelperEx, runs its query or change, and
 * closes the database before returning. List reads deserialize every row and return null if any
 * row fails; id reads return plain id lists. Writes serialize the item first and return -1 when
 * that fails. Bookmarks are only inserted, while a kokocamera item is updated in place when its id
 * exists and inserted otherwise.
 */
package jp.co.valralor.RocketBox;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.List;

public class SQLiteDatabaseManager {
	/**
	 * ブックマークをセレクトする
	 *
	 * @param	context	Context
	 * @return	List<BoxItem>	セレクトされたデータ一覧
	 */
	public static List<BoxItem> selectBookmark(Context context) {
		SQLiteOpenHelperEx sqlite = new SQLiteOpenHelperEx(context);
		SQLiteDatabase db = sqlite.getReadableDatabase();
		// No ORDER BY, so items come back in whatever order SQLite returns the rows.
		Cursor c = db.rawQuery("SELECT id,data FROM bookmark;", null);
		c.moveToFirst();
		List<BoxItem> data = new ArrayList<BoxItem>();
		ByteArrayInputStream bin = null;
		ObjectInputStream oin = null;
		// Stays false if any row fails to read or deserialize, turning the whole result into null
		// rather than a partial list.
		boolean result = false;
		try {
			int dataCount = c.getCount();
			// Loops getCount times, stepping the cursor after each row; an empty table gives an
			// empty list, not null.
			for (int i = 0; i < dataCount; i++) {
				// カラムインデックスは０から始まる
				byte[] b = c.getBlob(1);
				bin = new ByteArrayInputStream(b);
				oin = new ObjectInputStream(bin);
				final BoxItem addData = (BoxItem) oin.readObject();
				data.add(addData);
				// Streams are closed per row; the finally block closes the last pair again in case
				// the loop threw midway.
				oin.close();
				bin.close();
				c.moveToNext();
			}
			result = true;
		} catch (Exception e) {
		} finally {
			if (oin != null)
				try {
					oin.close();
				} catch (Exception e) {
				}
			if (bin != null)
				try {
					bin.close();
				} catch (Exception e) {
				}
		}
		c.close();
		db.close();
		if (result == false) data = null;
		return data;
	}

	/**
	 * IDリストを取得する
	 *
	 * @param	context	Context
	 * @return	List<Integer>	IDリスト
	 */
	public static List<Integer> selectBookmarkId(Context context) {
		SQLiteOpenHelperEx sqlite = new SQLiteOpenHelperEx(context);
		SQLiteDatabase db = sqlite.getReadableDatabase();
		// Only column 0 (id) is read here, so no blob is deserialized.
		Cursor c = db.rawQuery("SELECT id FROM bookmark;", null);
		c.moveToFirst();
		List<Integer> data = new ArrayList<Integer>();
		int dataCount = c.getCount();
		for (int i = 0; i < dataCount; i++) {
			// カラムインデックスは０から始まる
			final int id = c.getInt(0);
			data.add(id);
			c.moveToNext();
		}
		c.close();
		db.close();
		return data;
	}

	/**
	 * ブックマークに登録する
	 *
	 * @param	context	Context
	 * @param	data	BoxItem	データ
	 * @return	long	マイナスが失敗
	 */
	public static long insertBookmark(Context context, BoxItem data) {
		SQLiteOpenHelperEx sqlite = new SQLiteOpenHelperEx(context);
		SQLiteDatabase db = sqlite.getWritableDatabase();
		byte[] addData = null;
		ByteArrayOutputStream bout = null;
		ObjectOutputStream oout = null;
		try {
			bout = new ByteArrayOutputStream();
			oout = new ObjectOutputStream(bout);
			// The object graph written here must be serializable; otherwise addData stays null and
			// nothing is inserted.
			oout.writeObject(data);
			addData = bout.toByteArray();
		} catch (Exception e) {
		} finally {
			if (oout != null)
				try {
					oout.close();
				} catch (Exception e) {
				}
			if (bout != null)
				try {
					bout.close();
				} catch (Exception e) {
				}
		}
		// Returns -1 if serialization failed; otherwise insert's row id, which is also -1 when the
		// insert fails, for example on a duplicate primary key id.
		long result = -1;
		if (addData != null) {
			ContentValues values = new ContentValues();
			values.put("id", Integer.valueOf(data.id));
			values.put("data", addData);
			result = db.insert("bookmark", null, values);
		}
		db.close();
		return result;
	}

	/**
	 * ブックマークから削除する
	 *
	 * @param	context	Context
	 * @param	id	Integer	ID
	 * @return	int	削除件数
	 */
	public static int deleteBookmark(Context context, Integer id) {
		// Wraps the single id in a one-element list so both overloads share the IN-clause delete.
		List<Integer> list = new ArrayList<Integer>(1);
		list.add(id);
		return deleteBookmark(context, list);
	}

	/**
	 * ブックマークから削除する
	 *
	 * @param	context	Context
	 * @param	idList	List<Integer>	IDリスト
	 * @return	int	削除件数
	 */
	public static int deleteBookmark(Context context, List<Integer> idList) {
		SQLiteOpenHelperEx sqlite = new SQLiteOpenHelperEx(context);
		SQLiteDatabase db = sqlite.getWritableDatabase();
		final int idCount = idList.size();
		StringBuilder whereString = new StringBuilder();
		String[] whereArray = new String[idCount];
		// Builds one placeholder per id; for example, ids [3, 7] give "id IN (?,?)" with arguments
		// {"3","7"}.
		for (int i = 0; i < idCount; i++) {
			if (whereString.length() > 0)
				whereString.append(",");
			whereString.append("?");
			whereArray[i] = idList.get(i).toString();
		}
		String where = "id IN (" + whereString.toString() + ")";
		// The return value is the number of rows removed; ids not present are simply not counted.
		int result = db.delete("bookmark", where, whereArray);
		db.close();
		return result;
	}

	/**
	 * KokocameraItemをセレクトする
	 *
	 * @param	context	Context
	 * @return	List<KokocameraItem>	セレクトされたデータ一覧
	 */
	public static List<KokocameraItem> selectKokocamera(Context context) {
		SQLiteOpenHelperEx sqlite = new SQLiteOpenHelperEx(context);
		SQLiteDatabase db = sqlite.getReadableDatabase();
		Cursor c = db.rawQuery("SELECT id,data FROM kokocamera;", null);
		c.moveToFirst();
		List<KokocameraItem> data = new ArrayList<KokocameraItem>();
		ByteArrayInputStream bin = null;
		ObjectInputStream oin = null;
		boolean result = false;
		try {
			int dataCount = c.getCount();
			for (int i = 0; i < dataCount; i++) {
				// カラムインデックスは０から始まる
				final byte[] b = c.getBlob(1);
				bin = new ByteArrayInputStream(b);
				oin = new ObjectInputStream(bin);
				// Every row's blob must deserialize to KokocameraItem; a failed cast nulls the
				// whole result, as with bookmarks.
				final KokocameraItem addData = (KokocameraItem) oin.readObject();
				data.add(addData);
				oin.close();
				bin.close();
				c.moveToNext();
			}
			result = true;
		} catch (Exception e) {
		} finally {
			if (oin != null)
				try {
					oin.close();
				} catch (Exception e) {
				}
			if (bin != null)
				try {
					bin.close();
				} catch (Exception e) {
				}
		}
		c.close();
		db.close();
		if (result == false) data = null;
		return data;
	}

	/**
	 * IDリストを取得する
	 *
	 * @param	context	Context
	 * @return	List<Integer>	IDリスト
	 */
	public static List<Integer> selectKokocameraId(Context context) {
		SQLiteOpenHelperEx sqlite = new SQLiteOpenHelperEx(context);
		SQLiteDatabase db = sqlite.getReadableDatabase();
		Cursor c = db.rawQuery("SELECT id FROM kokocamera;", null);
		c.moveToFirst();
		List<Integer> data = new ArrayList<Integer>();
		int dataCount = c.getCount();
		for (int i = 0; i < dataCount; i++) {
			// カラムインデックスは０から始まる
			final int id = c.getInt(0);
			data.add(Integer.valueOf(id));
			c.moveToNext();
		}
		c.close();
		db.close();
		return data;
	}

	/**
	 * 履歴に登録・更新する
	 *
	 * @param	context	Context
	 * @param	data	KokocameraItem
	 * @return	long	マイナスは失敗
	 */
	public static long updateKokocamera(Context context, KokocameraItem data) {
		SQLiteOpenHelperEx sqlite = new SQLiteOpenHelperEx(context);
		SQLiteDatabase db = sqlite.getWritableDatabase();
		byte[] addData = null;
		ByteArrayOutputStream bout = null;
		ObjectOutputStream oout = null;
		try {
			bout = new ByteArrayOutputStream();
			oout = new ObjectOutputStream(bout);
			oout.writeObject(data);
			addData = bout.toByteArray();
		} catch (Exception e) {
		} finally {
			if (oout != null)
				try {
					oout.close();
				} catch (Exception e) {
				}
			if (bout != null)
				try {
					bout.close();
				} catch (Exception e) {
				}
		}
		// id is the primary key, so this count is 0 or 1 and picks update over insert.
		String[] args = new String[]{String.valueOf(data.id)};
		Cursor c = db.rawQuery("SELECT count(id) FROM " + "kokocamera" +
			" WHERE id=?;", args);
		c.moveToFirst();
		int dataCount = c.getInt(0);
		c.close();
		long result = -1;
		if (addData != null) {
			ContentValues values = new ContentValues();
			values.put("id", Integer.valueOf(data.id));
			values.put("data", addData);
			// Update returns the number of rows changed (1), while insert returns the new row id;
			// either way -1 means failure.
			if (dataCount == 1) {
				String where = "id=?";
				String[] whereArray = new String[1];
				whereArray[0] = String.valueOf(data.id);
				result = db.update("kokocamera", values, where, whereArray);
			} else {
				result = db.insert("kokocamera", null, values);
			}
		}
		db.close();
		return result;
	}

	/**
	 * 履歴からKokocamerItemを削除する
	 *
	 * @param	context	Context
	 * @param	id	Integer	ID
	 * @return	int	削除件数
	 */
	public static int deleteKokocamera(Context context, Integer id) {
		SQLiteOpenHelperEx sqlite = new SQLiteOpenHelperEx(context);
		SQLiteDatabase db = sqlite.getWritableDatabase();
		String where = "id=?";
		String[] whereArray = new String[1];
		// id must not be null, since toString is called on it; the result is the number of rows
		// deleted, 0 or 1.
		whereArray[0] = id.toString();
		int result = db.delete("kokocamera", where, whereArray);
		db.close();
		return result;
	}
}
