/*
 * Exposes one SQLite table of download progress through a ContentProvider. onCreate builds a
 * DBHelper. Each query, insert, update or delete then opens the database through it and passes the
 * projection, selection, values and sort order directly to the info table. The URI is never used
 * to choose a table or a row.
 */
package com.example.dao;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

/**
 * DownloadDao存放下载进度的ContentProvider
 */
public class DownloadProvider extends ContentProvider {
	private static final String TABLE = "info";
	private SQLiteOpenHelper helper;

	@Override
	public boolean onCreate() {
		helper = new DBHelper(getContext());
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		// Grouping and having are passed as null, so a cursor only ever filters and sorts the
		// single table.
		return helper.getReadableDatabase().query(TABLE, projection, selection, selectionArgs, null, null, sortOrder);
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		helper.getWritableDatabase().insert(TABLE, null, values);
		// The row id that insert returns is dropped, and the caller gets back the same URI it
		// passed in.
		return uri;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		return helper.getWritableDatabase().update(TABLE, values, selection, selectionArgs);
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		return helper.getWritableDatabase().delete(TABLE, selection, selectionArgs);
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}

	private static class DBHelper extends SQLiteOpenHelper {
		public DBHelper(Context context) {
			super(context, "download.db", null, 1);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			// Each row ties a path and a thread id to a downloaded length. SQLiteOpenHelper runs
			// this only when download.db does not exist yet, and it is created at version 1.
			db.execSQL("create table " + TABLE + "(_id integer primary key autoincrement, path varchar(100), threadid varchar(10), downloadlength integer)");
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		}
	}
}
