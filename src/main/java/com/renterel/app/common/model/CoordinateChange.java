/*
 * Value holder that pairs a scale, a rotation and a translation Point as public mutable fields.
 */
package com.renterel.app.common.model;

import android.graphics.Point;

public class CoordinateChange {
	public float scale;
	public float rotation;
	public Point translate;

	public CoordinateChange(float scale, float rotation, Point translate) {
		super();
		this.scale = scale;
		this.rotation = rotation;
		this.translate = translate;
	}
}
