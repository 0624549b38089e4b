/*
 * Saves a bitmap through BitmapStorage and keeps only the returned Info, then decodes from that
 * path whenever a bitmap is asked for. Every getter therefore reads the file anew and returns a
 * new bitmap. getShowBitmap joins the RGB image and its mask for type 2 through
 * ImageBasicOperation.
 */
package com.welrodor.xcommon.tjbitmap;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.garvenor.imageprocessingkit.kits.ImageBasicOperation;
import com.renterel.app.util.BitmapStorage;

import java.io.File;

/**
 * An image kept on storage and handed between screens by its Info. A type 2 image keeps its mask
 * as "mask" in the same folder as its "rgba" file.
 */
public class TJBitmap {
    private Info info;

    public TJBitmap(Context context, Bitmap bitmap, int type) {
        // The current time in milliseconds goes to BitmapStorage as a string along with "rgba";
        // only the returned path is kept.
        info = new Info(BitmapStorage.saveBitmap(context, bitmap, "rgba", System.currentTimeMillis() + ""), type);
    }

    public TJBitmap(Context context, Info info) {
        this.info = info;
    }

    public Info getInfo() {
        return info;
    }

    /**
     * The image as it is shown: a type 2 image gets its mask as alpha.
     */
    public Bitmap getShowBitmap() {
        Bitmap rgb = getRGBBitmap();
        if (info.getType() != 2) {
            return rgb;
        }
        return ImageBasicOperation.getImageWithMask(rgb, getMaskBitmap());
    }

    public Bitmap getRGBBitmap() {
        return BitmapFactory.decodeFile(info.getPath());
    }

    public Bitmap getMaskBitmap() {
        return BitmapFactory.decodeFile(new File(new File(info.getPath()).getParentFile(), "mask.png").getPath());
    }
}
