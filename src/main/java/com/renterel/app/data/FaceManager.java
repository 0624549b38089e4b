/*
 * Process-wide face store. init builds the single instance on the application context, and
 * getInstance returns null until then. Reads go through a lazily filled in-memory list that is
 * handed to callers directly, while writes go to the database through FaceLocalDataSource. addFace
 * and removeFace also patch that list, but saveFace and saveFaces do not, so reloadFaces is needed
 * to see their rows.
 */
package com.renterel.app.data;

import android.content.Context;

import com.renterel.app.data.source.local.facade.FaceLocalDataSource;
import com.renterel.app.data.source.local.model.FaceInfo;
import com.renterel.app.util.FaceFileUtil;

import java.util.List;

public class FaceManager {
	private static FaceManager instance;

	private Context context;
	private FaceLocalDataSource localSource;
	private List<FaceInfo> faceCache;

	private FaceManager(Context context) {
		this.context = context;
		localSource = new FaceLocalDataSource(context);
	}

	public static FaceManager getInstance() {
		return instance;
	}

	public static void init(Context context) {
		instance = new FaceManager(context.getApplicationContext());
	}

	// ===========================================================
	// Public
	// ===========================================================

	public void saveFaces(List<FaceInfo> faces) {
		localSource.saveFaces(faces);
	}

	public void saveFace(FaceInfo face) {
		if (face != null) {
			localSource.saveFace(face);
		}
	}

	public void addFace(FaceInfo face) {
		// The sort key becomes the current epoch time in milliseconds as text. Inserting at index
		// 0 of the cache puts the newest face first, as the loaded lists are ordered by sort
		// descending.
		face.setSort(System.currentTimeMillis() + "");
		localSource.saveFace(face);
		if (faceCache != null && !faceCache.contains(face)) {
			faceCache.add(0, face);
		}
	}

	public List<FaceInfo> getFaces() {
		if (faceCache == null) {
			faceCache = localSource.loadFaces();
		}
		return faceCache;
	}

	public List<FaceInfo> reloadFaces() {
		faceCache = localSource.loadFaces();
		return faceCache;
	}

	public void removeFace(FaceInfo face) {
		localSource.deleteFace(face.getFileName());
		if (faceCache != null) {
			faceCache.remove(face);
		}

		// The face's files are deleted by the same file name after the row and the cache entry are
		// gone.
		FaceFileUtil.deleteFaceSet(face.getFileName());
	}

	public FaceInfo findFace(String faceId) {
		return localSource.findFace(faceId);
	}

	public FaceInfo getFirstFace() {
		// Always reloads from the database and replaces the cache. With no stored faces, get(0)
		// throws IndexOutOfBoundsException.
		return reloadFaces().get(0);
	}
}
