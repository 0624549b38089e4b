/*
 * Each operation reads every pixel into a packed ARGB int array, rewrites the entries in place and
 * builds a new ARGB_8888 bitmap of the source size. The input bitmaps are only read.
 */
package com.garvenor.imageprocessingkit.kits;

import android.graphics.Bitmap;
import android.graphics.Color;

/**
 * Per-pixel operations between an image with transparency and its RGB image and grey mask.
 */
public class ImageBasicOperation {

    /**
     * Channel 0 to 3 is red, green, blue, alpha. That channel becomes 255 where it exceeds the
     * threshold and 0 elsewhere; the other channels stay.
     */
    public static Bitmap binaryzationInChannel(Bitmap source, int channel, int threshold) {
        int[] pixels = getPixels(source);
        // This is the channel's bit offset in a packed ARGB int: red 16, green 8, blue 0 and alpha
        // 24. For example, channel 2 gives 16 - 16 = 0.
        int shift = channel == 3 ? 24 : 16 - 8 * channel;
        for (int i = 0; i < pixels.length; i++) {
            int value = (pixels[i] >>> shift) & 0xff;
            // Clears the channel's byte, then writes 255 or 0 into it. For example, 0x80C04020
            // with channel 0 and threshold 100 has red 0xC0 = 192, which is above 100, so it
            // becomes 0x80FF4020.
            pixels[i] = (pixels[i] & ~(0xff << shift)) | ((value > threshold ? 0xff : 0) << shift);
        }
        return Bitmap.createBitmap(pixels, source.getWidth(), source.getHeight(), Bitmap.Config.ARGB_8888);
    }

    /**
     * The source's colours, opaque.
     */
    public static Bitmap getRgbaImageWithSource(Bitmap source) {
        int[] pixels = getPixels(source);
        for (int i = 0; i < pixels.length; i++) {
            pixels[i] = pixels[i] | 0xff000000;
        }
        return Bitmap.createBitmap(pixels, source.getWidth(), source.getHeight(), Bitmap.Config.ARGB_8888);
    }

    /**
     * The source's alpha as a grey image: white where opaque, black where transparent.
     */
    public static Bitmap getMaskImageWithSource(Bitmap source) {
        int[] pixels = getPixels(source);
        for (int i = 0; i < pixels.length; i++) {
            int a = Color.alpha(pixels[i]);
            // Color.rgb makes the grey fully opaque, so the mask carries no alpha of its own.
            pixels[i] = Color.rgb(a, a, a);
        }
        return Bitmap.createBitmap(pixels, source.getWidth(), source.getHeight(), Bitmap.Config.ARGB_8888);
    }

    /**
     * The inverse of the two above: the image with the grey mask (scaled to it) as its alpha.
     */
    public static Bitmap getImageWithMask(Bitmap rgb, Bitmap mask) {
        int[] pixels = getPixels(rgb);
        // The mask is scaled to the image size so that index i names the same pixel in both
        // arrays.
        int[] alphas = getPixels(Bitmap.createScaledBitmap(mask, rgb.getWidth(), rgb.getHeight(), true));
        for (int i = 0; i < pixels.length; i++) {
            // The mask's red level becomes the alpha byte, and the 0xFFFFFF mask drops the image's
            // old alpha.
            pixels[i] = (Color.red(alphas[i]) << 24) | (pixels[i] & 0xFFFFFF);
        }
        return Bitmap.createBitmap(pixels, rgb.getWidth(), rgb.getHeight(), Bitmap.Config.ARGB_8888);
    }

    private static int[] getPixels(Bitmap source) {
        int[] pixels = new int[source.getWidth() * source.getHeight()];
        source.getPixels(pixels, 0, source.getWidth(), 0, 0, source.getWidth(), source.getHeight());
        return pixels;
    }
}
