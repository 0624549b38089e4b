/*
 * Plain holder with no logic or checks: each getter returns its field exactly as it was stored,
 * nulls included.
 */
package com.renterel.app.data.source.local.model;

/**
 * A saved animated moji (GIF): its file name, the face and module it was made from. Row of
 * Table_My_Moji.
 */
public class MyMoji {
	private String fileName;
	private String faceId;
	private String moduleId;
	private String sort;
	private int type;

	public String getFileName() {
		return fileName;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	/**
	 * Ids are kept as strings and are not checked against any face or module here.
	 */
	public String getFaceId() {
		return faceId;
	}

	public void setFaceId(String faceId) {
		this.faceId = faceId;
	}

	public String getModuleId() {
		return moduleId;
	}

	public void setModuleId(String moduleId) {
		this.moduleId = moduleId;
	}

	public String getSort() {
		return sort;
	}

	public void setSort(String sort) {
		this.sort = sort;
	}

	public int getType() {
		return type;
	}
}
