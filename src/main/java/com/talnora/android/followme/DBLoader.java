/*
 * An SQLiteOpenHelper over a file that already exists: the path is passed as the database name,
 * and the empty onCreate and onUpgrade leave the schema untouched.
 */
package com.talnora.android.followme;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Opens the show database that the sync downloaded to an absolute path (see
 * FMDatabase.getDatabasePath). The file arrives complete from the server, so there is nothing
 * to create or upgrade here.
 */
public class DBLoader extends SQLiteOpenHelper {

	public DBLoader(Context ctx, String path) {
		// An absolute path as the name makes the helper open that exact file.
		super(ctx, path, null, 1);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}
}
