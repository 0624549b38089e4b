/*
 * Pixels are copied with the width as row stride, so pixel (x, y) sits at index y * width + x.
 * IntArrayToBitmap needs at least width * height entries in buff.
 */
package com.garvenor.imageprocessingkit.oldkits;

import android.graphics.Bitmap;

/**
 * Moves images between bitmaps and the row-major ARGB int buffers the native kits work on.
 */
public class OpencvUtil {

	public static int[] BitmapToIntArray(Bitmap bitmap) {
		int width = bitmap.getWidth();
		int height = bitmap.getHeight();
		int[] buff = new int[width * height];
		bitmap.getPixels(buff, 0, width, 0, 0, width, height);
		return buff;
	}

	public static Bitmap IntArrayToBitmap(int width, int height, int[] buff) {
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		bitmap.setPixels(buff, 0, width, 0, 0, width, height);
		return bitmap;
	}
}
