/*
 * Bitmap helpers for composing and sizing images: flattening transparency onto white, stamping a
 * corner badge, drawing a transformed sticker, encoding to PNG and decoding, and downscaling.
 * fitTo720 and fitTo1080 both go through computeFitSize, which picks a target size for a
 * resolution level and never returns more than the source size. They rescale only when that target
 * is narrower than the source.
 */
package com.renterel.app.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.RectF;

import java.io.ByteArrayOutputStream;

public class BitmapUtils {

    public static Bitmap flattenOnWhite(Bitmap srcBitmap) {
        // RGB_565 has no alpha channel, so the white fill shows wherever the source is
        // transparent; the result is the same size as the source.
        Bitmap targetBitmap = Bitmap.createBitmap(srcBitmap.getWidth(), srcBitmap.getHeight(), Bitmap.Config.RGB_565);
        Canvas canvas = new Canvas(targetBitmap);
        canvas.drawColor(Color.WHITE);
        Paint paint = new Paint();
        paint.setFilterBitmap(true);
        paint.setAntiAlias(true);
        canvas.drawBitmap(srcBitmap, 0, 0, paint);
        return targetBitmap;
    }

    /**
     * Draws into target in place, so target must be mutable.
     */
    public static void drawCornerBadge(Bitmap target, Bitmap badge) {
        int targetWidth = target.getWidth();
        int badgeWidth = badge.getWidth();
        int badgeHeight = badge.getHeight();

        // The badge width is a fixed fraction of the target width, rounded up, and its height
        // keeps the badge's aspect ratio. For a 1000-wide target and a 100x50 badge: ceil(201.39)
        // = 202 wide, and 202 / 100 * 50 = 101 high.
        int destBadgeWidth = (int) Math.ceil(targetWidth * 0.2013889f);
        int destBadgeHeight = (int) (1.0f * destBadgeWidth / badgeWidth * badgeHeight);

        Canvas canvas = new Canvas(target);
        // Pinned to the top-right corner; the null source rect means the whole badge is scaled
        // into the destination.
        canvas.drawBitmap(badge, null, new RectF(targetWidth - destBadgeWidth, 0, targetWidth, destBadgeHeight), null);

    }

    public static Bitmap scaleToMax(Bitmap src, int max) {
        int width = src.getWidth();
        int height = src.getHeight();

        // The same object is returned only when both sides are strictly below max; a side equal to
        // max still goes through createBitmap at scale 1.
        if (width < max & height < max) {
            return src;
        }

        float scale;
        // Scales by the longer side so that it ends at max. For example, 4000x3000 with max 1000
        // gives scale 0.25 and a 1000x750 result; square images use the height, with the same
        // result.
        if (width > height) {
            scale = 1.0f * max / width;
        } else {
            scale = 1.0f * max / height;
        }
        Matrix matrix = new Matrix();
        matrix.postScale(scale, scale);
        return Bitmap.createBitmap(src, 0, 0, width, height, matrix, true);
    }

    public static Bitmap drawSticker(Bitmap bitmap, Bitmap stickerBitmap, float stickerRotation, float stickerScale, Point translate) {
        // Full opacity (255) and no mirroring.
        return drawStickerWithOptions(bitmap, stickerBitmap, stickerRotation, stickerScale, translate, 255, false);
    }

    public static Bitmap drawStickerWithOptions(Bitmap bitmap, Bitmap stickerBitmap, float stickerRotation, float stickerScale, Point translate, int alpha, boolean flip) {
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setDither(true);
        paint.setFilterBitmap(true);
        Bitmap resultBitmap = bitmap;
        // A mutable input is drawn on and returned as is; an immutable one is copied first, which
        // leaves the input untouched.
        if (!resultBitmap.isMutable()) {
            resultBitmap = resultBitmap.copy(resultBitmap.getConfig(), true);
        }
        Canvas canvas = new Canvas(resultBitmap);

        // The center of the sticker after scaling, used as the pivot for the flip and the
        // rotation.
        float facePointX = stickerBitmap.getWidth() * stickerScale / 2.0f;
        float facePointY = stickerBitmap.getHeight() * stickerScale / 2.0f;
        // This offset moves the scaled sticker's center onto the bitmap's center (the width is
        // halved with integer division), and translate then shifts it from there. For example,
        // with a 400-wide bitmap and a 100-wide sticker at scale 2: facePointX is 100 and minusX
        // is 100, so with translate.x 0 the sticker covers x 100 to 300.
        float minusX = bitmap.getWidth() / 2 - facePointX;
        float minusY = bitmap.getHeight() / 2 - facePointY;
        Matrix matrix = new Matrix();
        // Order matters. Scaling comes first so the pivots computed above match, then the flip and
        // rotation happen around the scaled center, and the translation comes last so the rotation
        // does not move the placement.
        matrix.setScale(stickerScale, stickerScale);
        if (flip) {
            matrix.postScale(-1.0f, 1.0f, facePointX, facePointY);
        }
        matrix.postRotate(stickerRotation, facePointX, facePointY);
        matrix.postTranslate((float) translate.x + minusX, (float) translate.y + minusY);
        paint.setAlpha(alpha);
        canvas.drawBitmap(stickerBitmap, matrix, paint);
        return resultBitmap;
    }

    public static byte[] toPngBytes(Bitmap bitmap) {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        // PNG is lossless, so the quality argument has no effect on the output.
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, baos);
        return baos.toByteArray();
    }

    public static Bitmap decodeBitmap(byte[] data) {
        // Returns null if the bytes cannot be decoded.
        return BitmapFactory.decodeByteArray(data, 0, data.length);
    }

    public static Bitmap fitTo720(Bitmap bitmap) {
        if (bitmap == null) {
            return null;
        }
        // Level 2 targets a 720 short side. The bitmap is rescaled only when the fitted width is
        // smaller than the source width; otherwise the same object is returned.
        Point fitSize = computeFitSize(bitmap.getWidth(), bitmap.getHeight(), 2);
        if (fitSize.x < bitmap.getWidth()) {
            bitmap = Bitmap.createScaledBitmap(bitmap, fitSize.x, fitSize.y, true);
        }
        return bitmap;
    }

    public static Bitmap fitTo1080(Bitmap bitmap) {
        if (bitmap == null) {
            return null;
        }
        // Same as fitTo720 but at level 3, a 1080 short side.
        Point fitSize = computeFitSize(bitmap.getWidth(), bitmap.getHeight(), 3);
        if (fitSize.x < bitmap.getWidth()) {
            bitmap = Bitmap.createScaledBitmap(bitmap, fitSize.x, fitSize.y, true);
        }
        return bitmap;
    }

    /**
     * Computes a target size for the given resolution level: the short side is limited to the level
     * and the long side is kept between 4:3 and 16:9 of it. The result is never larger than the source.
     *
     * @param width  source width
     * @param height source height
     * @param ratio  resolution level of the short side
     *               0. 360p
     *               1. 540p
     *               2. 720p (also used for any other value)
     *               3. 1080p
     *               4. 1440p
     * @return the target width and height
     */
    public static Point computeFitSize(int width, int height, int ratio) {
        // Levels not matched below keep the 720 default.
        int round = 720;
        if (ratio == 4) {
            round = 1440;
        }
        if (ratio == 3) {
            round = 1080;
        }
        if (ratio == 1) {
            round = 540;
        }
        if (ratio == 0) {
            round = 360;
        }

        boolean isVertical;
        int min, max;
        // The work is done in portrait terms: min is the short side and max the long side. Square
        // images count as landscape.
        if (height > width) {
            isVertical = true;
            min = width;
            max = height;
        } else {
            isVertical = false;
            min = height;
            max = width;
        }

        int verticalWidth = min;
        int verticalHeight = max;
        // A short side above the level is cut to the level, and the long side is scaled by the
        // same ratio using integer division.
        if (min > round) {
            verticalWidth = round;
            verticalHeight = round * max / min;
        }

        // The long side is then forced into the range round*4/3 to round*16/9, and the short side
        // is recomputed from the source aspect. For example, 1000x3000 at level 2 first becomes
        // 720x2160; 2160 exceeds 1280, so the height becomes 1280 and the width
        // 720*16*1000/(3000*9) = 426.
        if (verticalHeight < round * 4 / 3) {
            verticalHeight = round * 4 / 3;
            verticalWidth = round * 4 * min / (max * 3);
        } else if (verticalHeight > round * 16 / 9) {
            verticalHeight = round * 16 / 9;
            verticalWidth = round * 16 * min / (max * 9);
        }

        // Swaps the sides back for landscape sources: 1920x1080 at level 2 yields 720x1280 in
        // portrait terms, which becomes 1280x720.
        if (!isVertical) {
            int temp = verticalWidth;
            verticalWidth = verticalHeight;
            verticalHeight = temp;
        }

        // Each side is clamped to the source separately, so a small image whose long side was
        // raised to 4/3 of the level is cut back here.
        if (verticalWidth > width) {
            verticalWidth = width;
        }
        if (verticalHeight > height) {
            verticalHeight = height;
        }
        return new Point(verticalWidth, verticalHeight);
    }

}
