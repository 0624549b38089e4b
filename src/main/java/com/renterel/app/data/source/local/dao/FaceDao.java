/*
 * SQLite access for Table_Face rows through a FaceDatabaseHelper. The constructor opens a writable
 * database that stays open until close. Writes run inside transactions and use REPLACE, so a row
 * with the same key is overwritten rather than duplicated. Reads map each row's file name, width,
 * rotation, point string, sort, status and type into a new FaceInfo.
 */
package com.renterel.app.data.source.local.dao;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.renterel.app.data.source.local.db.FaceDatabaseHelper;
import com.renterel.app.data.source.local.model.FaceInfo;

import java.util.ArrayList;
import java.util.List;

public class FaceDao {
	private FaceDatabaseHelper helper;
	private SQLiteDatabase database;

	public FaceDao(Context context) {
		helper = new FaceDatabaseHelper(context);
		database = helper.getWritableDatabase();
	}

	public void insertFace(FaceInfo face) {
		database.beginTransaction();
		try {
			// Values are positional, so their order must match the table's column order. The file
			// name is bound twice, as the first two values.
			database.execSQL("REPLACE INTO Table_Face VALUES(?,?,?,?,?,?,?,?)", new Object[] {
					face.getFileName(), face.getFileName(), face.getFaceWidth(), face.getRotation(),
					face.getArchPointsStr(), face.getSort(), face.getDBStatus(), face.getType() });

			database.setTransactionSuccessful();
		} finally {
			database.endTransaction();
		}
	}

	public void insertFaces(List<FaceInfo> faces) {
		// One transaction covers the whole list. If any statement throws, setTransactionSuccessful
		// is skipped and endTransaction rolls back every row inserted so far. An empty list
		// commits nothing.
		database.beginTransaction();
		try {
			for (FaceInfo face : faces) {
				database.execSQL("REPLACE INTO Table_Face VALUES(?,?,?,?,?,?,?,?)", new Object[] {
						face.getFileName(), face.getFileName(), face.getFaceWidth(),
						face.getRotation(), face.getArchPointsStr(), face.getSort(),
						face.getDBStatus(), face.getType() });
			}

			database.setTransactionSuccessful();
		} finally {
			database.endTransaction();
		}
	}

	public void deleteFace(String title) {
		database.beginTransaction();
		try {
			database.execSQL("DELETE FROM Table_Face WHERE file_name = ?", new Object[] { title });
			database.setTransactionSuccessful();
		} finally {
			database.endTransaction();
		}
	}

	public FaceInfo queryFace(String faceId) {
		// Matches on _id, while deleteFace matches on file_name; the insert binds the same file
		// name to the first two values.
		Cursor cursor = database.rawQuery("select * from Table_Face where _id =? order by sort desc", new String[] { faceId });
		FaceInfo face = null;

		// Only the first matching row is mapped; no match returns null.
		if (cursor != null && cursor.moveToNext()) {
			String faceName = cursor.getString(cursor.getColumnIndex("file_name"));
			int faceWidth = cursor.getInt(cursor.getColumnIndex("face_width"));
			float rotation = cursor.getFloat(cursor.getColumnIndex("face_rotation"));
			String archPointsStr = cursor.getString(cursor.getColumnIndex("srch_points"));
			String sort = cursor.getString(cursor.getColumnIndex("sort"));
			int status = cursor.getInt(cursor.getColumnIndex("status"));

			face = new FaceInfo();
			face.setFileName(faceName);
			face.setFaceWidth(faceWidth);
			face.setRotation(rotation);
			face.setArchPointsStr(archPointsStr);
			face.setSort(sort);
			face.setDBStatus(status);
			face.setType(cursor.getInt(cursor.getColumnIndex("type")));
		}
		if (cursor != null) {
			cursor.close();
		}

		return face;
	}

	public List<FaceInfo> queryAllFaces() {
		Cursor cursor = database.rawQuery("select * from Table_Face order by sort desc", null);
		// Null only if rawQuery gives no cursor. A table with no rows yields an empty list,
		// ordered by sort descending otherwise.
		List<FaceInfo> faces = null;

		if (cursor != null) {
			faces = new ArrayList<FaceInfo>();

			while (cursor.moveToNext()) {
				String faceName = cursor.getString(cursor.getColumnIndex("file_name"));
				int faceWidth = cursor.getInt(cursor.getColumnIndex("face_width"));
				float rotation = cursor.getFloat(cursor.getColumnIndex("face_rotation"));
				String archPointsStr = cursor.getString(cursor.getColumnIndex("srch_points"));
				String sort = cursor.getString(cursor.getColumnIndex("sort"));
				int status = cursor.getInt(cursor.getColumnIndex("status"));

				FaceInfo face = new FaceInfo();
				face.setFileName(faceName);
				face.setFaceWidth(faceWidth);
				face.setArchPointsStr(archPointsStr);
				face.setRotation(rotation);
				face.setSort(sort);
				face.setDBStatus(status);
				face.setType(cursor.getInt(cursor.getColumnIndex("type")));

				faces.add(face);
			}
			cursor.close();
		}

		return faces;
	}

	public void close() {
		// Closes the database the constructor opened; this DAO cannot be used afterwards.
		database.close();
	}
}
