/*
 * Holds one stored face and turns its point set into a single "x,y;x,y" text and back, so it fits
 * in one database column. getArchPointsStr and setArchPointsStr are inverses, with the location
 * point always first. getReferenceByIndex and setReferenceByIndex reach the arch points by 1-based
 * number. copy gives an object that shares no Point or list with this one.
 */
package com.renterel.app.data.source.local.model;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Point;

import com.renterel.app.util.FaceFileUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * A stored face: its image file name, detected width and rotation, and the landmark (arch) points,
 * relative to the face image centre. Row of Table_Face.
 */
public class FaceInfo {
	private String fileName;
	private int faceWidth;
	/** degrees */
	private float rotation;
	/** landmark points; a template's referenceObject n addresses point n - 1 */
	private List<Point> archPoints = new ArrayList<Point>();
	/** the point of the face image that the template's face location holds; centre by default */
	private Point locPoint = new Point(0, 0);
	private String sort;
	private boolean status;
	private int type;

	public String getFileName() {
		return fileName;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	public int getFaceWidth() {
		return faceWidth;
	}

	public void setFaceWidth(int faceWidth) {
		this.faceWidth = faceWidth;
	}

	public float getRotation() {
		return rotation;
	}

	public void setRotation(float rotation) {
		this.rotation = rotation;
	}

	/**
	 * The list is stored as given, not copied, so later changes to it show through here.
	 */
	public void setArchPoints(List<Point> archPoints) {
		this.archPoints = archPoints;
	}

	/**
	 * Index 1 is the first arch point; 0, or a number past the list's size, throws
	 * IndexOutOfBoundsException.
	 */
	public Point getReferenceByIndex(int index) {
		return archPoints.get(index - 1);
	}

	public void setReferenceByIndex(Point point, int index) {
		archPoints.set(index - 1, point);
	}

	public Point getLocPoint() {
		return locPoint;
	}

	public void setLocPoint(Point locPoint) {
		this.locPoint = locPoint;
	}

	/**
	 * "x,y;x,y;...": the location point first, then the arch points in order.
	 */
	public String getArchPointsStr() {
		StringBuilder sb = new StringBuilder();
		sb.append(locPoint.x).append(',').append(locPoint.y);
		for (Point p : archPoints) {
			sb.append(';').append(p.x).append(',').append(p.y);
		}
		return sb.toString();
	}

	public void setArchPointsStr(String str) {
		// "5,6;1,2;3,4" yields locPoint (5,6) and arch points (1,2) and (3,4). A lone "5,6" gives
		// an empty arch list. An item that is not two integers throws NumberFormatException or
		// ArrayIndexOutOfBoundsException, and both fields are left unchanged because they are
		// assigned only at the end.
		String[] items = str.split(";");
		List<Point> points = new ArrayList<Point>();
		for (String item : items) {
			String[] xy = item.split(",");
			points.add(new Point(Integer.parseInt(xy[0]), Integer.parseInt(xy[1])));
		}
		locPoint = points.remove(0);
		archPoints = points;
	}

	public String getSort() {
		return sort;
	}

	public void setSort(String sort) {
		this.sort = sort;
	}

	public void setStatus(boolean status) {
		this.status = status;
	}

	/**
	 * Maps the flag to the 1/0 integer of the database column; setDBStatus takes any non-zero
	 * value as true.
	 */
	public int getDBStatus() {
		return status ? 1 : 0;
	}

	public void setDBStatus(int status) {
		this.status = status != 0;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	/**
	 * The face image, read from the face folder.
	 */
	public Bitmap getFaceBitmap(Context context) {
		return FaceFileUtil.loadBitmap(context, fileName);
	}

	public FaceInfo copy() {
		FaceInfo info = new FaceInfo();
		info.fileName = fileName;
		info.faceWidth = faceWidth;
		info.rotation = rotation;
		List<Point> points = new ArrayList<Point>();
		for (Point p : archPoints) {
			// New Points, so moving a copy's points leaves this face's points as they are.
			points.add(new Point(p));
		}
		info.archPoints = points;
		info.locPoint = new Point(locPoint);
		info.sort = sort;
		info.status = status;
		info.type = type;
		return info;
	}
}
