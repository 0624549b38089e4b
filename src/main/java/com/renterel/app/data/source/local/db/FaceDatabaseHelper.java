/*
 * Creates the faces, modules and saved-moji tables, each keyed by a text _id. SQLiteOpenHelper
 * runs onCreate only when the database does not exist yet, so changes to these statements reach
 * only newly created databases.
 */
package com.renterel.app.data.source.local.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The database of faces, modules and saved mojis. Columns are in the order the DAOs bind them;
 * _id is the key that REPLACE overwrites.
 */
public class FaceDatabaseHelper extends SQLiteOpenHelper {
	private static final String DB_NAME = "face.db";
	private static final int DB_VERSION = 1;

	public FaceDatabaseHelper(Context context) {
		super(context, DB_NAME, null, DB_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// sort is TEXT in every table, so ordering by it compares strings; for example, "10" sorts
		// before "9".
		db.execSQL("CREATE TABLE Table_Face (_id TEXT PRIMARY KEY, file_name TEXT, face_width INTEGER, "
				+ "face_rotation REAL, srch_points TEXT, sort TEXT, status INTEGER, type INTEGER)");
		db.execSQL("CREATE TABLE Table_Module (_id TEXT PRIMARY KEY, title TEXT, btid TEXT, sort TEXT, "
				+ "status INTEGER, type INTEGER)");
		// face_id and module_id hold the text _id values of the other tables, and no foreign key
		// constraint is declared on them.
		db.execSQL("CREATE TABLE Table_My_Moji (_id TEXT PRIMARY KEY, file_name TEXT, face_id TEXT, "
				+ "module_id TEXT, sort TEXT, type INTEGER)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}
}
