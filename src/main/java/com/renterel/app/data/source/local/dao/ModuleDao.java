/*
 * SQLite access for Table_Module rows through FaceDatabaseHelper, with a writable database opened
 * in the constructor and kept until close. Inserts use REPLACE with six positional values inside
 * transactions, so writing a module whose key already exists overwrites that row. Queries match by
 * title or read all rows ordered by sort descending. They map title, btid, sort, status and type
 * into new ModuleInfo objects.
 */
package com.renterel.app.data.source.local.dao;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.renterel.app.data.source.local.db.FaceDatabaseHelper;
import com.renterel.app.data.source.local.model.ModuleInfo;

import java.util.ArrayList;
import java.util.List;

public class ModuleDao {
	private FaceDatabaseHelper helper;
	private SQLiteDatabase database;

	public ModuleDao(Context context) {
		helper = new FaceDatabaseHelper(context);
		database = helper.getWritableDatabase();
	}

	public void insertModule(ModuleInfo module) {
		database.beginTransaction();
		try {
			// The title is bound twice, as the first two values, and the value order must match
			// the table's column order. ModuleLocalDataSource.setModuleStatus relies on this
			// overwrite to change one row's status.
			database.execSQL("REPLACE INTO Table_Module VALUES(?,?,?,?,?,?)", new Object[] {
					module.getTitle(), module.getTitle(), module.getBtid(), module.getSort(),
					module.getDBStatus(), module.getType() });

			database.setTransactionSuccessful();
		} finally {
			database.endTransaction();
		}
	}

	public void insertModules(List<ModuleInfo> modules) {
		// All modules commit together; a failure on any row rolls back the whole batch.
		database.beginTransaction();
		try {
			for (ModuleInfo module : modules) {
				database.execSQL("REPLACE INTO Table_Module VALUES(?,?,?,?,?,?)", new Object[] {
						module.getTitle(), module.getTitle(), module.getBtid(), module.getSort(),
						module.getDBStatus(), module.getType() });
			}

			database.setTransactionSuccessful();
		} finally {
			database.endTransaction();
		}
	}

	public void deleteModule(String title) {
		database.beginTransaction();
		try {
			// Removes every row with this title.
			database.execSQL("DELETE FROM Table_Module WHERE title = ?", new Object[] { title });
			database.setTransactionSuccessful();
		} finally {
			database.endTransaction();
		}
	}

	public ModuleInfo queryModule(String title) {
		Cursor cursor = database.rawQuery("select * from Table_Module where title =?", new String[] { title });
		ModuleInfo module = null;

		// Only the first matching row is mapped; no match returns null.
		if (cursor != null && cursor.moveToNext()) {
			String moduleName = cursor.getString(cursor.getColumnIndex("title"));
			String btid = cursor.getString(cursor.getColumnIndex("btid"));
			String sort = cursor.getString(cursor.getColumnIndex("sort"));
			int status = cursor.getInt(cursor.getColumnIndex("status"));

			module = new ModuleInfo();
			module.setTitle(moduleName);
			module.setBtid(btid);
			module.setSort(sort);
			module.setDBStatus(status);
			module.setType(cursor.getInt(cursor.getColumnIndex("type")));
		}
		if (cursor != null) {
			cursor.close();
		}

		return module;
	}

	public boolean existsModule(String title) {
		Cursor cursor = database.rawQuery("select * from Table_Module where title =?", new String[] { title });
		// True when at least one row has this title; no columns are read.
		boolean exists = cursor != null && cursor.moveToNext();
		if (cursor != null) {
			cursor.close();
		}
		return exists;
	}

	public List<ModuleInfo> queryAllModules() {
		Cursor cursor = database.rawQuery("select * from Table_Module order by sort desc", null);
		// Null only when rawQuery returns no cursor; an empty table gives an empty list.
		List<ModuleInfo> modules = null;

		if (cursor != null) {
			modules = new ArrayList<ModuleInfo>();

			while (cursor.moveToNext()) {
				String moduleName = cursor.getString(cursor.getColumnIndex("title"));
				String btid = cursor.getString(cursor.getColumnIndex("btid"));
				String sort = cursor.getString(cursor.getColumnIndex("sort"));
				int status = cursor.getInt(cursor.getColumnIndex("status"));

				ModuleInfo module = new ModuleInfo();
				module.setTitle(moduleName);
				module.setBtid(btid);
				module.setSort(sort);
				module.setDBStatus(status);
				module.setType(cursor.getInt(cursor.getColumnIndex("type")));

				modules.add(module);
			}
			cursor.close();
		}

		return modules;
	}

	public void close() {
		database.close();
	}
}
