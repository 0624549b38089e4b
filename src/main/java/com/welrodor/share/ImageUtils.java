/*
 * Turns a bitmap into PNG bytes through BitmapUtils and, if asked, recycles it only after the
 * bytes exist; the caller must then not use the bitmap again.
 */
package com.welrodor.share;

import android.graphics.Bitmap;

import com.renterel.app.util.BitmapUtils;

public class ImageUtils {

    /**
     * The bitmap as PNG bytes; with needRecycle the bitmap is recycled afterwards.
     */
    public static byte[] toByteArray(Bitmap bitmap, boolean needRecycle) {
        byte[] bytes = BitmapUtils.toPngBytes(bitmap);
        if (needRecycle) {
            bitmap.recycle();
        }
        return bytes;
    }
}
