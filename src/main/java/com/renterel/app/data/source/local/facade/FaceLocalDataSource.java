/*
 * Wrapper over FaceDao in which each method opens a new DAO, performs one operation and closes its
 * database before returning. The methods are synchronized on this instance, so calls through one
 * FaceLocalDataSource do not overlap. Separate instances are not coordinated with each other.
 */
package com.renterel.app.data.source.local.facade;

import android.content.Context;

import com.renterel.app.data.source.local.dao.FaceDao;
import com.renterel.app.data.source.local.model.FaceInfo;

import java.util.List;

public class FaceLocalDataSource {
	private Context context;

	public FaceLocalDataSource(Context context) {
		this.context = context;
	}

	public synchronized void saveFace(FaceInfo face) {
		FaceDao faceDao = new FaceDao(context);
		faceDao.insertFace(face);
		faceDao.close();
	}

	public synchronized void saveFaces(List<FaceInfo> faces) {
		FaceDao faceDao = new FaceDao(context);
		faceDao.insertFaces(faces);
		faceDao.close();
	}

	/**
	 * The id given here is matched against the file_name column by FaceDao.deleteFace.
	 */
	public synchronized void deleteFace(String faceId) {
		FaceDao faceDao = new FaceDao(context);
		faceDao.deleteFace(faceId);
		faceDao.close();
	}

	public synchronized List<FaceInfo> loadFaces() {
		FaceDao faceDao = new FaceDao(context);
		List<FaceInfo> faces = faceDao.queryAllFaces();
		faceDao.close();
		return faces;
	}

	public synchronized FaceInfo findFace(String faceId) {
		FaceDao faceDao = new FaceDao(context);
		FaceInfo face = faceDao.queryFace(faceId);
		faceDao.close();
		return face;
	}
}
