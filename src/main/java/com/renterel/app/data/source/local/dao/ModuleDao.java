package com.renterel.app.data.source.local.dao;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.renterel.app.data.source.local.db.FaceDatabaseHelper;
import com.renterel.app.data.source.local.model.ModuleInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * Data access for Table_Module in the same database helper as faces. Each instance opens a
 * writable database and must be released with close.
 */
public class ModuleDao {
	private FaceDatabaseHelper helper;
	private SQLiteDatabase database;

	public ModuleDao(Context context) {
		helper = new FaceDatabaseHelper(context);
		database = helper.getWritableDatabase();
	}

	public void insertModule(ModuleInfo book) {
		database.beginTransaction();
		try {
			// Six positional values in column order, with the title bound twice to the first two
			// columns. REPLACE overwrites a row with the same key.
			database.execSQL("REPLACE INTO Table_Module VALUES(?,?,?,?,?,?)", new Object[] {
					book.getTitle(), book.getTitle(), book.getBtid(), book.getSort(),
					book.getDBStatus(), book.getType() });

			database.setTransactionSuccessful();
		} finally {
			database.endTransaction();
		}
	}

	public void insertModules(List<ModuleInfo> books) {
		// All modules are written in one transaction. A throw in any statement rolls back the
		// whole batch.
		database.beginTransaction();
		try {
			for (ModuleInfo book : books) {
				database.execSQL("REPLACE INTO Table_Module VALUES(?,?,?,?,?,?)", new Object[] {
						book.getTitle(), book.getTitle(), book.getBtid(), book.getSort(),
						book.getDBStatus(), book.getType() });
			}

			database.setTransactionSuccessful();
		} finally {
			database.endTransaction();
		}
	}

	public void deleteModule(String title) {
		database.beginTransaction();
		try {
			database.execSQL("DELETE FROM Table_Module WHERE title = ?", new Object[] { title });
			database.setTransactionSuccessful();
		} finally {
			database.endTransaction();
		}
	}

	public ModuleInfo queryModule(String title) {
		// Returns null when no row has this title. Only the first match is read.
		Cursor cursor = database.rawQuery("select * from Table_Module where title =?", new String[] { title });
		ModuleInfo book = null;

		if (cursor != null && cursor.moveToNext()) {
			String bookName = cursor.getString(cursor.getColumnIndex("title"));
			String btid = cursor.getString(cursor.getColumnIndex("btid"));
			String sort = cursor.getString(cursor.getColumnIndex("sort"));
			int status = cursor.getInt(cursor.getColumnIndex("status"));

			book = new ModuleInfo();
			book.setTitle(bookName);
			book.setBtid(btid);
			book.setSort(sort);
			book.setDBStatus(status);
			book.setType(cursor.getInt(cursor.getColumnIndex("type")));
		}
		if (cursor != null) {
			cursor.close();
		}

		return book;
	}

	public boolean existsModule(String title) {
		Cursor cursor = database.rawQuery("select * from Table_Module where title =?", new String[] { title });
		// True when at least one row matches.
		boolean exists = cursor != null && cursor.moveToNext();
		if (cursor != null) {
			cursor.close();
		}
		return exists;
	}

	public List<ModuleInfo> queryAllModules() {
		// Null only for a null cursor. An empty table yields an empty list.
		Cursor cursor = database.rawQuery("select * from Table_Module order by sort desc", null);
		List<ModuleInfo> books = null;

		if (cursor != null) {
			books = new ArrayList<ModuleInfo>();

			while (cursor.moveToNext()) {
				String bookName = cursor.getString(cursor.getColumnIndex("title"));
				String btid = cursor.getString(cursor.getColumnIndex("btid"));
				String sort = cursor.getString(cursor.getColumnIndex("sort"));
				int status = cursor.getInt(cursor.getColumnIndex("status"));

				ModuleInfo book = new ModuleInfo();
				book.setTitle(bookName);
				book.setBtid(btid);
				book.setSort(sort);
				book.setDBStatus(status);
				book.setType(cursor.getInt(cursor.getColumnIndex("type")));

				books.add(book);
			}
			cursor.close();
		}

		return books;
	}

	public void close() {
		database.close();
	}
}
