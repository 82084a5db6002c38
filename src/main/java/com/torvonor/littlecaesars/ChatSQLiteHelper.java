/*
 * Creates and opens the local SQLite database of chat messages through SQLiteOpenHelper, using one
 * table. The public column constants name that table's columns for code that queries it. body,
 * brid and user_id are NOT NULL text, while the flag and timestamp columns are integers with no
 * constraint.
 */
package com.torvonor.littlecaesars;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

public class ChatSQLiteHelper extends SQLiteOpenHelper {

	public static final String TABLE_MESSAGES = "chatMessages";
	public static final String COLUMN_ID = "_id";
	public static final String COLUMN_BODY = "body";
	public static final String COLUMN_BRID = "brid";
	public static final String COLUMN_USER_ID = "user_id";
	public static final String COLUMN_IS_USER = "isUser";
	public static final String COLUMN_IS_BROADCAST = "isBroadcast";
	public static final String COLUMN_IS_IMAGE = "isImage";
	public static final String COLUMN_IS_OWNER = "isOwner";
	public static final String COLUMN_WAS_SEEN = "wasSeen";
	public static final String COLUMN_WAS_SENT = "wasSent";
	public static final String COLUMN_TIMESTAMP = "timestamp";

	private static final String DATABASE_NAME = "commments.db";
	/**
	 * Raising this makes onUpgrade run on existing installs, which wipes every stored message.
	 */
	private static final int DATABASE_VERSION = 1;

	// Database creation sql statement
	private static final String DATABASE_CREATE = "create table " 
			+ TABLE_MESSAGES + "(" 
			+ COLUMN_ID + " integer primary key autoincrement, " 
			+ COLUMN_BODY + " text not null, "
			+ COLUMN_BRID + " text not null, "
			+ COLUMN_USER_ID + " text not null, "
			+ COLUMN_IS_USER + " integer, "
			+ COLUMN_IS_OWNER + " integer, "
			+ COLUMN_IS_BROADCAST + " integer, "
			+ COLUMN_IS_IMAGE + " integer, "
			+ COLUMN_WAS_SEEN + " integer, "
			+ COLUMN_WAS_SENT + " integer, "
			+ COLUMN_TIMESTAMP + " integer "
			+ ");";

	public ChatSQLiteHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase database) {
		database.execSQL(DATABASE_CREATE);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		Log.w(ChatSQLiteHelper.class.getName(),
				"Upgrading database from version " + oldVersion + " to "
						+ newVersion + ", which will destroy all old data");
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_MESSAGES);
		onCreate(db);
	}

}
