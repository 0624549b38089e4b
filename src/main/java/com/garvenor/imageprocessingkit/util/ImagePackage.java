/*
 * The size and pixels are captured once at construction. getBitmap() builds a new ARGB_8888 bitmap
 * from the current fields on every call, so pixels the native side writes show in later results.
 */
package com.garvenor.imageprocessingkit.util;

import android.graphics.Bitmap;

import com.garvenor.imageprocessingkit.oldkits.OpencvUtil;

/**
 * A bitmap as the native kits read and write it: its size and its ARGB pixels, row by row. The
 * native side reads these fields and fills them in the packages it returns.
 */
public class ImagePackage {

	private int width;
	private int height;
	private int[] pixels;

	public ImagePackage(Bitmap bitmap) {
		width = bitmap.getWidth();
		height = bitmap.getHeight();
		pixels = OpencvUtil.BitmapToIntArray(bitmap);
	}

	public Bitmap getBitmap() {
		return OpencvUtil.IntArrayToBitmap(width, height, pixels);
	}
}
