/*
 * Creates and opens the local SQLite file holding one contacts table keyed by username, with
 * nickname and avatar columns. The column name constants are public so UserDao can build its
 * queries from them.
 */
package com.tallerix.app.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * 本地数据库：聊天联系人的名字和头像
 */
public class DbOpenHelper extends SQLiteOpenHelper {

	private static final String DATABASE_NAME = "tallerix.db";
	private static final int DATABASE_VERSION = 1;

	public static final String TABLE_USER = "users";
	public static final String COLUMN_USERNAME = "username";
	public static final String COLUMN_NICK = "nick";
	public static final String COLUMN_AVATAR = "avatar";

	public DbOpenHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// username is the primary key, so at most one row exists per contact.
		db.execSQL("CREATE TABLE " + TABLE_USER + " (" + COLUMN_USERNAME + " TEXT PRIMARY KEY, "
				+ COLUMN_NICK + " TEXT, " + COLUMN_AVATAR + " TEXT)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}
}
