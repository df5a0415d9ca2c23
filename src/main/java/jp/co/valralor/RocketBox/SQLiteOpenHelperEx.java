/*
 * Opens rocketbox.db at schema version 1 and creates the bookmark and kokocamera tables, each with
 * an integer primary key id and a non-null data blob. A version change drops both tables and
 * recreates them, discarding all stored rows.
 */
package jp.co.valralor.RocketBox;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class SQLiteOpenHelperEx extends SQLiteOpenHelper {

	static final String DB_NAME = "rocketbox.db";

	static final int DB_VERSION = 1;

	public SQLiteOpenHelperEx(Context context) {
		super(context, DB_NAME, null, DB_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		//	ブックマーク
		StringBuilder sql = new StringBuilder();
		sql.append("CREATE TABLE bookmark(");
		sql.append("id INTEGER PRIMARY KEY, ");
		sql.append("data BLOB NOT NULL");
		sql.append(");");
		db.execSQL(sql.toString());

		// Clears the builder so the second statement starts empty.
		sql.setLength(0);
		sql.append("CREATE TABLE kokocamera(");
		sql.append("id INTEGER PRIMARY KEY, ");
		sql.append("data BLOB NOT NULL");
		sql.append(");");
		db.execSQL(sql.toString());
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		db.execSQL("DROP TABLE " + "kokocamera" + ";");
		db.execSQL("DROP TABLE " + "bookmark" + ";");
		onCreate(db);
	}
}
