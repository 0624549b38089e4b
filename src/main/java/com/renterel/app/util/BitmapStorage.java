/*
 * Writes bitmaps to fixed PNG paths under files/tjbitmap, so saving the same name and key again
 * overwrites the earlier file.
 */
package com.renterel.app.util;

import android.content.Context;
import android.graphics.Bitmap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Keeps bitmaps as PNG files in the app's files folder: one folder per name, one file per key
 * ("rgba", "mask").
 */
public class BitmapStorage {

    /**
     * @return the path of the saved file, or null when it could not be written
     */
    public static String saveBitmap(Context context, Bitmap bitmap, String key, String name) {
        File dir = new File(context.getFilesDir(), "tjbitmap/" + name);
        // The result is ignored; if the folder cannot be made, opening the stream fails and the
        // method returns null.
        dir.mkdirs();
        File file = new File(dir, key + ".png");
        FileOutputStream out = null;
        try {
            out = new FileOutputStream(file);
            // PNG is lossless, so the quality value has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            return file.getAbsolutePath();
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        } finally {
            ZipUtils.close(out);
        }
    }

    public static void releaseBitmap(Bitmap bitmap) {
        // The bitmap must not be drawn after this.
        bitmap.recycle();
    }
}
