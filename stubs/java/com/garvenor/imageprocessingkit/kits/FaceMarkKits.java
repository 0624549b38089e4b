// Stand-in for garvenor's FaceMarkKits, the native face landmark engine (model and haar cascade),
// which can't be had. It finds no real face: detectFace takes the cut-out (mask pixels brighter
// than half) of the given alpha, crops the image with that alpha to the cut-out's extent and lays
// the 68 landmark points out over that extent like a front-facing face; the rgba and alpha results
// are the whole image, opaque, and the alpha as a grey image. No cut-out, no face.
package com.garvenor.imageprocessingkit.kits;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;

import java.util.ArrayList;
import java.util.List;

public class FaceMarkKits {
    private static FaceMarkKits instance;

    private Bitmap result;
    private Bitmap resultRgba;
    private Bitmap resultAlpha;
    private List<Point> keyPoints;

    public static synchronized FaceMarkKits getInstance() {
        if (instance == null) {
            instance = new FaceMarkKits();
        }
        return instance;
    }

    public void initKits(String modelPath, String haarPath) {
    }

    public void releaseKits() {
        result = null;
        resultRgba = null;
        resultAlpha = null;
        keyPoints = null;
    }

    public void detectFace(Bitmap bitmap, Bitmap alpha) {
        releaseKits();
        if (bitmap == null || alpha == null) {
            return;
        }
        int w = Math.min(bitmap.getWidth(), alpha.getWidth());
        int h = Math.min(bitmap.getHeight(), alpha.getHeight());
        int[] mask = new int[w * h];
        alpha.getPixels(mask, 0, w, 0, 0, w, h);
        int left = w, top = h, right = -1, bottom = -1;
        for (int i = 0; i < mask.length; i++) {
            int p = mask[i];
            mask[i] = Color.red(p) * Color.alpha(p) / 255;
            if (mask[i] > 127) {
                int x = i % w, y = i / w;
                left = Math.min(left, x);
                right = Math.max(right, x);
                top = Math.min(top, y);
                bottom = Math.max(bottom, y);
            }
        }
        if (right - left < 8 || bottom - top < 8) {
            return;
        }
        int[] rgb = new int[w * h];
        bitmap.getPixels(rgb, 0, w, 0, 0, w, h);
        int[] show = new int[w * h];
        for (int i = 0; i < rgb.length; i++) {
            rgb[i] = rgb[i] | 0xff000000;
            show[i] = (rgb[i] & 0x00ffffff) | (mask[i] << 24);
            mask[i] = Color.rgb(mask[i], mask[i], mask[i]);
        }
        int cw = right - left + 1, ch = bottom - top + 1;
        resultRgba = Bitmap.createBitmap(rgb, w, h, Bitmap.Config.ARGB_8888);
        resultAlpha = Bitmap.createBitmap(mask, w, h, Bitmap.Config.ARGB_8888);
        result = Bitmap.createBitmap(Bitmap.createBitmap(show, w, h, Bitmap.Config.ARGB_8888), left, top, cw, ch);
        keyPoints = layOutPoints(cw, ch);
    }

    public Bitmap getResult() {
        return result;
    }

    public Bitmap getResultRgba() {
        return resultRgba;
    }

    public Bitmap getResultAlpha() {
        return resultAlpha;
    }

    /**
     * Null when the last detectFace found no face.
     */
    public List<Point> getResultFaceKeyPoint() {
        return keyPoints;
    }

    // the usual 68-point order: jaw 0-16, brows 17-26, nose 27-35, eyes 36-47, mouth 48-67
    private static List<Point> layOutPoints(int w, int h) {
        List<Point> list = new ArrayList<Point>();
        for (int i = 0; i <= 16; i++) {
            double a = Math.PI - Math.PI * i / 16;
            list.add(new Point((int) (w / 2.0 + w / 2.0 * Math.cos(a)), (int) (h * 0.4 + h * 0.6 * Math.sin(a))));
        }
        for (int i = 0; i < 10; i++) {
            double x = i < 5 ? 0.15 + 0.075 * i : 0.55 + 0.075 * (i - 5);
            list.add(new Point((int) (w * x), (int) (h * 0.3)));
        }
        for (int i = 0; i < 4; i++) {
            list.add(new Point(w / 2, (int) (h * (0.38 + 0.07 * i))));
        }
        for (int i = 0; i < 5; i++) {
            list.add(new Point((int) (w * (0.4 + 0.05 * i)), (int) (h * 0.65)));
        }
        ring(list, w * 0.3, h * 0.42, w * 0.08, h * 0.03, 6);
        ring(list, w * 0.7, h * 0.42, w * 0.08, h * 0.03, 6);
        ring(list, w * 0.5, h * 0.8, w * 0.2, h * 0.06, 12);
        ring(list, w * 0.5, h * 0.8, w * 0.14, h * 0.03, 8);
        return list;
    }

    // n points clockwise on an ellipse, starting at its left end
    private static void ring(List<Point> list, double cx, double cy, double rx, double ry, int n) {
        for (int i = 0; i < n; i++) {
            double a = Math.PI - 2 * Math.PI * i / n;
            list.add(new Point((int) (cx + rx * Math.cos(a)), (int) (cy - ry * Math.sin(a))));
        }
    }
}
