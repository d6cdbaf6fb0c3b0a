/*
 * Looks up one chat contact by username in the local table and maps the row to a User, opening the
 * database through its own DbOpenHelper for each lookup and closing it afterwards.
 */
package com.tallerix.app.db;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.tallerix.app.bean.User;

/**
 * 联系人表的读取
 */
public class UserDao {

	private DbOpenHelper dbHelper;

	public UserDao(Context context) {
		dbHelper = new DbOpenHelper(context);
	}

	/**
	 * 按用户名取联系人，没有时返回null
	 */
	public User getUser(String username) {
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		// The username goes in as a bound argument, not spliced into the SQL text.
		Cursor cursor = db.query(DbOpenHelper.TABLE_USER, null, DbOpenHelper.COLUMN_USERNAME + " = ?",
				new String[] { username }, null, null, null);
		User user = null;
		// Because username is the primary key, at most one row matches; no row leaves user null.
		if (cursor.moveToFirst()) {
			user = new User();
			// The id is taken from the argument rather than the row, since the query already
			// matched on it.
			user.setId(username);
			user.setName(cursor.getString(cursor.getColumnIndex(DbOpenHelper.COLUMN_NICK)));
			user.setHeaderurl(cursor.getString(cursor.getColumnIndex(DbOpenHelper.COLUMN_AVATAR)));
		}
		cursor.close();
		dbHelper.close();
		return user;
	}
}
