/*
 * Wraps one SQLite file holding a single camera table. Every helper opens the writable database,
 * and the first open creates the file and runs onCreate.
 */
package com.melbetec.ipcui;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The saved cameras: table listtab, columns in order _id, name, ID, pwd, version.
 */
public class DBHelper extends SQLiteOpenHelper {
	private static final String TBL_NAME = "listtab";

	public DBHelper(Context context) {
		// The schema is version 1 with no cursor factory. Raising the version would call the empty
		// onUpgrade and keep the old table.
		super(context, "ipcui.db", null, 1);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE " + TBL_NAME
				+ " (_id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT, ID TEXT, pwd TEXT, version TEXT)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	/**
	 * Returns every row and column in storage order. The caller owns the cursor and must close it.
	 */
	public Cursor query() {
		return getWritableDatabase().query(TBL_NAME, null, null, null, null, null, null);
	}

	public void insert(ContentValues values) {
		// The new row id, or -1 on failure, is not returned to callers.
		getWritableDatabase().insert(TBL_NAME, null, values);
	}

	public void update(ContentValues values, int _id) {
		// Matches exactly one row by its primary key, passed as a bound argument.
		getWritableDatabase().update(TBL_NAME, values, "_id=?", new String[] { String.valueOf(_id) });
	}
}
