/*
 * Stores and lists Table_My_Moji rows through FaceDatabaseHelper, with a writable database opened
 * in the constructor and closed by close. insertMoji writes one row with REPLACE inside a
 * transaction. queryAllMojis returns every row ordered by sort descending.
 */
package com.renterel.app.data.source.local.dao;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.renterel.app.data.source.local.db.FaceDatabaseHelper;
import com.renterel.app.data.source.local.model.MyMoji;

import java.util.ArrayList;
import java.util.List;

public class MyMojiDao {
	private FaceDatabaseHelper helper;
	private SQLiteDatabase database;

	public MyMojiDao(Context context) {
		helper = new FaceDatabaseHelper(context);
		database = helper.getWritableDatabase();
	}

	public void insertMoji(MyMoji moji) {
		database.beginTransaction();
		try {
			// Six positional values in the table's column order, with the file name bound as both
			// of the first two.
			database.execSQL("REPLACE INTO Table_My_Moji VALUES(?,?,?,?,?,?)", new Object[] {
					moji.getFileName(), moji.getFileName(), moji.getFaceId(), moji.getModuleId(), moji.getSort(), moji.getType() });

			database.setTransactionSuccessful();
		} finally {
			database.endTransaction();
		}
	}

	public List<MyMoji> queryAllMojis() {
		Cursor cursor = database.rawQuery("select * from Table_My_Moji order by sort desc", null);
		// Stays null only if no cursor comes back; an empty table gives an empty list.
		List<MyMoji> mojis = null;

		if (cursor != null) {
			mojis = new ArrayList<MyMoji>();

			// Only file name, face id, module id and sort are mapped. The stored type is not read
			// back into these objects.
			while (cursor.moveToNext()) {
				String fileName = cursor.getString(cursor.getColumnIndex("file_name"));
				String faceId = cursor.getString(cursor.getColumnIndex("face_id"));
				String moduleId = cursor.getString(cursor.getColumnIndex("module_id"));
				String sort = cursor.getString(cursor.getColumnIndex("sort"));

				MyMoji moji = new MyMoji();
				moji.setFileName(fileName);
				moji.setFaceId(faceId);
				moji.setModuleId(moduleId);
				moji.setSort(sort);

				mojis.add(moji);
			}
			cursor.close();
		}

		return mojis;
	}

	public void close() {
		database.close();
	}
}
