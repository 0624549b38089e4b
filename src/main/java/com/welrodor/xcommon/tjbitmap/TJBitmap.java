package com.welrodor.xcommon.tjbitmap;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;

import com.renterel.app.util.BitmapStorage;

import java.io.File;

/**
 * An image kept on storage and handed between screens by its Info. A type 2 image keeps its mask
 * as "mask" in the same folder as its "rgba" file.
 */
public class TJBitmap {
    private Info info;

    public TJBitmap(Context context, Bitmap bitmap, int type) {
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
        Bitmap mask = getMaskBitmap();
        int w = rgb.getWidth();
        int h = rgb.getHeight();
        int[] pixels = new int[w * h];
        int[] alphas = new int[w * h];
        rgb.getPixels(pixels, 0, w, 0, 0, w, h);
        Bitmap.createScaledBitmap(mask, w, h, true).getPixels(alphas, 0, w, 0, 0, w, h);
        for (int i = 0; i < pixels.length; i++) {
            pixels[i] = (Color.red(alphas[i]) << 24) | (pixels[i] & 0xFFFFFF);
        }
        return Bitmap.createBitmap(pixels, w, h, Bitmap.Config.ARGB_8888);
    }

    public Bitmap getRGBBitmap() {
        return BitmapFactory.decodeFile(info.getPath());
    }

    public Bitmap getMaskBitmap() {
        return BitmapFactory.decodeFile(new File(new File(info.getPath()).getParentFile(), "mask.png").getPath());
    }
}
