/*
 * Renders face stickers from a TJFace template and encodes frames as GIFs. The render methods draw
 * one frame's layers in list order onto a white w×w canvas. Background layers are placed by their
 * own center point. A face layer places the supplied face bitmap by comparing the layer's angle
 * and width with the detected face in FaceInfo. A material layer is positioned through PointMath
 * with the transform left by the most recent face layer. Layer images come through a static LRU
 * cache shared by all calls.
 */
package com.renterel.app.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Point;
import android.util.LruCache;

import com.bumptech.glide.gifencoder.AnimatedGifEncoder;
import com.garvenor.imageprocessingkit.kits.ImageBasicOperation;
import com.renterel.app.R;
import com.renterel.app.data.source.local.model.FaceInfo;
import com.renterel.app.xml.layer.BackgroundLayerInfo;
import com.renterel.app.xml.layer.FaceLayerInfo;
import com.renterel.app.xml.layer.MaterialLayerInfo;
import com.renterel.app.xml.model.TJBackgroudLayer;
import com.renterel.app.xml.model.TJFace;
import com.renterel.app.xml.model.TJFaceLayer;
import com.renterel.app.xml.model.TJLayer;
import com.renterel.app.xml.model.TJMaterialLayer;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

public class FaceRenderer {

    /**
     * Keys are "<name>_<type>", values are the scaled images stored by the loaders, and capacity
     * is counted in bytes.
     */
    private static LruCache<String, Bitmap> bitmapCache;

    static {
        /** 图片缓存(最大内存1/8) */
        int maxMemory = (int) Runtime.getRuntime().maxMemory();
        // One eighth of the heap limit in bytes: a 256 MiB heap allows 32 MiB of cached images.
        bitmapCache = new LruCache<String, Bitmap>(maxMemory / 8) {
            @Override
            protected int sizeOf(String key, Bitmap bitmap) {
                return byteSize(key, bitmap);
            }

            /**
             * 每个Bitmap的字节大小
             */
            protected int byteSize(String key, Bitmap bitmap) {
                // Returning bytes makes the limit above a byte budget rather than an entry count.
                return bitmap.getByteCount();
            }
        };
    }

    public static ByteArrayOutputStream encodeAnimation(List<Bitmap> frames, int frameTime, List<Integer> frameNumList, boolean transparent) {
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        AnimatedGifEncoder gifEncoder = new AnimatedGifEncoder();
        // start binds the encoder to os; the settings and frames that follow are written into it.
        gifEncoder.start(os);
        // 0 makes the GIF loop forever.
        gifEncoder.setRepeat(0);
        gifEncoder.setDelay(frameTime);
        // Disposal 2 clears each frame's area to the background before the next one, so
        // transparent pixels don't show the previous frame.
        gifEncoder.setDispose(2);
        if (transparent) {
            // Pure green pixels become transparent; encodeBinarizedGif fills its frames with that
            // colour for this reason.
            gifEncoder.setTransparent(Color.GREEN);
        }
        // set quality
        gifEncoder.setQuality(20);
        for (int i = 0; i < frames.size(); i++) {
            // frameNumList.get(i) repeats frame i, so the list needs at least one entry per frame.
            // With delay 100 and counts [1, 3], the second image shows for 300 ms.
            for (int j = 0; j < frameNumList.get(i); j++) {
                gifEncoder.addFrame(frames.get(i));
            }
        }
        // Writes the trailer; the stream holds a complete GIF only after this.
        gifEncoder.finish();
        return os;
    }

    /**
     * 将一组bitmap转化为动态的二值gif
     */
    public static ByteArrayOutputStream encodeBinarizedGif(List<Bitmap> frames, int frameTime, List<Integer> frameNumList, int size) {
        List<Bitmap> binframes = new ArrayList<Bitmap>();
        for (int i = 0; i < frames.size(); i++) {
            // Scaled to a square size × size, so non-square frames are stretched.
            Bitmap scaled = Bitmap.createScaledBitmap(frames.get(i), size, size, true);
            Bitmap bitmap = ImageBasicOperation.binaryzationInChannel(scaled, 3, 20);
            Bitmap newbit = Bitmap.createBitmap(size, size, Bitmap.Config.RGB_565);
            Canvas canvas = new Canvas(newbit);
            // Any part the binarized image leaves transparent shows this green, which
            // encodeAnimation then marks transparent.
            canvas.drawColor(Color.GREEN);
            canvas.drawBitmap(bitmap, 0, 0, null);
            binframes.add(newbit);
        }
        // true keys out the green fill in every frame.
        ByteArrayOutputStream os = encodeAnimation(binframes, frameTime, frameNumList, true);
        return os;
    }

    /**
     * 将一组bitmap转化为动态gif
     */
    public static ByteArrayOutputStream encodeScaledGif(List<Bitmap> frames, int frameTime, List<Integer> frameNumList, int size) {
        List<Bitmap> binframes = new ArrayList<Bitmap>();
        for (int i = 0; i < frames.size(); i++) {
            Bitmap scaled = Bitmap.createScaledBitmap(frames.get(i), size, size, true);
            // RGB_565 has no alpha, so these frames are opaque and are encoded without a
            // transparent colour.
            Bitmap newbit = Bitmap.createBitmap(size, size, Bitmap.Config.RGB_565);
            Canvas canvas = new Canvas(newbit);
            canvas.drawBitmap(scaled, 0, 0, null);
            binframes.add(newbit);
        }
        ByteArrayOutputStream os = encodeAnimation(binframes, frameTime, frameNumList, false);

        return os;
    }

    /**
     * 加载人脸素材
     */
    private static Bitmap loadFaceImage(Context context, String name, int type) {
        // Same key format as loadCachedImage, so the two share cache entries.
        String key = name + "_" + type;
        Bitmap bitmap = bitmapCache.get(key);
        if (bitmap == null) {
            bitmap = FaceFileUtil.loadFaceBitmap(context, name, type);
            if (bitmap != null) {
                // Only the scaled bitmap is cached, so a hit and a fresh load have both been
                // through scaleToMax with 200.
                bitmap = BitmapUtils.scaleToMax(bitmap, 200);
                bitmapCache.put(key, bitmap);
            }
        }

        // On a miss the method waits 100 ms and tries once more; a second miss returns null.
        if (bitmap == null) {
            try {
                Thread.sleep(100);
            } catch (InterruptedException e1) {
                e1.printStackTrace();
            }
            // The retry has no further wait, so each call makes at most two load attempts.
            bitmap = loadCachedImage(context, name, type);
        }

        return bitmap;
    }

    /**
     * 加载人脸素材
     */
    private static Bitmap loadCachedImage(Context context, String name, int type) {
        // Same lookup and load as loadFaceImage, without the wait and retry, and returns null on a
        // miss.
        String key = name + "_" + type;
        Bitmap bitmap = bitmapCache.get(key);
        if (bitmap == null) {
            bitmap = FaceFileUtil.loadFaceBitmap(context, name, type);
            if (bitmap != null) {
                bitmap = BitmapUtils.scaleToMax(bitmap, 200);
                bitmapCache.put(key, bitmap);
            }
        }
        return bitmap;
    }

    /**
     * 用第一帧的图层绘制表情图片
     */
    public static Bitmap renderFace(Context context, TJFace tjFace, Bitmap face, FaceInfo faceInfo, int w) {
        // Converts template units to output pixels: a 400-wide template rendered at w = 200 gives
        // 0.5.
        float bodyShotScale = w * 1.0f / tjFace.getWidth();
        // 获得所有的bodyLayer，获取FaceLayer，Material素材
        List<TJLayer> tjLayers = tjFace.getFirstFrame().getTjLayers();

        // 人脸图层的位置、缩放和旋转
        Point faceLocPoint = null;
        // These stay zero until a face layer is met, so a material layer before any face layer
        // gets a null face point and zero scale and rotation.
        float faceScale = 0;
        float faceRotation = 0;

        // RGB_565 has no alpha, so the white fill below shows wherever no layer draws.
        Bitmap outBitmap = Bitmap.createBitmap(w, w, Bitmap.Config.RGB_565);
        Canvas outCanvas = new Canvas(outBitmap);
        // The colour comes from resources, so a Context is needed even when every layer image is
        // cached.
        outCanvas.drawColor(context.getResources().getColor(R.color.white));

        for (int i = 0; i < tjLayers.size(); i++) {
            Bitmap layerBitmap;
            BackgroundLayerInfo bg;
            MaterialLayerInfo mat;
            FaceLayerInfo face_layer;
            // Layers draw in list order, so later layers cover earlier ones; node names other than
            // these three cases are skipped.
            switch (tjLayers.get(i).getNodeName()) {
                case "TJBackgroundLayer":
                    bg = new BackgroundLayerInfo((TJBackgroudLayer) tjLayers.get(i), bodyShotScale);
                    layerBitmap = loadFaceImage(context, bg.getTitle(), bg.getImageType());
                    if (layerBitmap == null) {
                        // continue skips only this layer, so a missing image does not stop the
                        // render.
                        continue;
                    }
                    // Makes the image as wide as the layer: a 200 px image with a scaled width of
                    // 100 gives 0.5.
                    float bg_scale = bg.getScaledWidth() * 1.0f / layerBitmap.getWidth();
                    // outBitmap is replaced by drawSticker's result each time, so the next layer
                    // draws on that result.
                    outBitmap = BitmapUtils.drawSticker(outBitmap, layerBitmap, bg.getAngleDegrees(), bg_scale, bg.getCenterPoint());
                    break;
                case "TJMaterialLayer":
                    mat = new MaterialLayerInfo((TJMaterialLayer) tjLayers.get(i), bodyShotScale);
                    layerBitmap = loadFaceImage(context, mat.getTitle(), mat.getImageType());
                    if (layerBitmap == null) {
                        continue;
                    }
                    float mat_scale = mat.getScaledWidth() * 1.0f / layerBitmap.getWidth();
                    // The reference point picked by the layer's reference index, together with the
                    // latest face transform, decides where the material lands.
                    Point materialPoint = PointMath.transformPoint(mat.getLocationPoint(), bodyShotScale, mat.getAngleDegrees(), faceInfo.getReferenceByIndex(mat.getReferenceObject()), faceLocPoint, faceScale, faceRotation);
                    outBitmap = BitmapUtils.drawSticker(outBitmap, layerBitmap, mat.getAngleDegrees(), mat_scale, materialPoint);
                    break;
                case "TJFaceLayer":
                    face_layer = new FaceLayerInfo((TJFaceLayer) tjLayers.get(i), bodyShotScale);
                    // Brings the detected face to the layer's angle: a layer at 10° with a face
                    // rotated 4° gives 6°.
                    faceRotation = face_layer.getAngleDegrees() - faceInfo.getRotation();
                    // A layer face width of 100 px with a detected face 50 px wide gives scale 2.
                    faceScale = face_layer.getFaceWidthPixels() * 1.0f / faceInfo.getFaceWidth();
                    // These three values are also read by the material layers that come after this
                    // one.
                    faceLocPoint = PointMath.transformPoint(faceInfo.getLocPoint(), faceScale, faceRotation, face_layer.getLocationPoint());
                    outBitmap = BitmapUtils.drawSticker(outBitmap, face, faceRotation, faceScale, faceLocPoint);
                    break;
            }
        }
        return outBitmap;
    }

    /**
     * 用第一帧的图层绘制含两张人脸的表情图片
     */
    public static Bitmap renderFaceWithTwoFaces(Context context, TJFace tjFace, Bitmap face1, Bitmap face2, FaceInfo faceInfo1, FaceInfo faceInfo2, int w) {
        float bodyShotScale = w * 1.0f / tjFace.getWidth();
        // 获得所有的bodyLayer，获取FaceLayer，Material素材
        List<TJLayer> bodyLayers = tjFace.getFirstFrame().getTjLayers();

        // 第一张人脸图层的位置、缩放和旋转
        Point faceLocPoint = null;
        float faceScale = 0;
        float faceRotation = 0;

        // 第二张人脸图层的位置、缩放和旋转
        Point faceLocPoint2 = null;
        // Second face transform, set only by face layers numbered 2; materials numbered 2 read it,
        // and all other materials read the first.
        float faceScale2 = 0;
        float faceRotation2 = 0;

        Bitmap outBitmap = Bitmap.createBitmap(w, w, Bitmap.Config.RGB_565);
        Canvas outCanvas = new Canvas(outBitmap);
        outCanvas.drawColor(context.getResources().getColor(R.color.white));

        for (int i = 0; i < bodyLayers.size(); i++) {
            Bitmap bg_bitmap;
            BackgroundLayerInfo bg;
            MaterialLayerInfo mat;
            FaceLayerInfo face_layer;
            switch (bodyLayers.get(i).getNodeName()) {
                case "TJBackgroundLayer":
                    bg = new BackgroundLayerInfo((TJBackgroudLayer) bodyLayers.get(i), bodyShotScale);
                    bg_bitmap = loadFaceImage(context, bg.getTitle(), bg.getImageType());
                    if (bg_bitmap == null) {
                        continue;
                    }
                    float bg_scale = bg.getScaledWidth() * 1.0f / bg_bitmap.getWidth();
                    outBitmap = BitmapUtils.drawSticker(outBitmap, bg_bitmap, bg.getAngleDegrees(), bg_scale, bg.getCenterPoint());
                    break;
                case "TJMaterialLayer":
                    mat = new MaterialLayerInfo((TJMaterialLayer) bodyLayers.get(i), bodyShotScale);
                    bg_bitmap = loadFaceImage(context, mat.getTitle(), mat.getImageType());
                    if (bg_bitmap == null) {
                        continue;
                    }
                    // Face number 2 ties the material to the second face and its transform; any
                    // other number uses the first.
                    if (mat.getFaceNumber() == 2) {
                        float material_scale = mat.getScaledWidth() * 1.0f / bg_bitmap.getWidth();
                        Point materialPoint = PointMath.transformPoint(mat.getLocationPoint(), bodyShotScale, mat.getAngleDegrees(), faceInfo2.getReferenceByIndex(mat.getReferenceObject()), faceLocPoint2, faceScale2, faceRotation2);
                        outBitmap = BitmapUtils.drawSticker(outBitmap, bg_bitmap, mat.getAngleDegrees(), material_scale, materialPoint);
                    } else {
                        float material_scale = mat.getScaledWidth() * 1.0f / bg_bitmap.getWidth();
                        Point materialPoint = PointMath.transformPoint(mat.getLocationPoint(), bodyShotScale, mat.getAngleDegrees(), faceInfo1.getReferenceByIndex(mat.getReferenceObject()), faceLocPoint, faceScale, faceRotation);
                        outBitmap = BitmapUtils.drawSticker(outBitmap, bg_bitmap, mat.getAngleDegrees(), material_scale, materialPoint);
                    }
                    break;
                case "TJFaceLayer":
                    face_layer = new FaceLayerInfo((TJFaceLayer) bodyLayers.get(i), bodyShotScale);
                    // face layer 2
                    if (face_layer.getFaceNumber() == 2) {
                        faceRotation2 = face_layer.getAngleDegrees() - faceInfo2.getRotation();
                        faceScale2 = face_layer.getFaceWidthPixels() * 1.0f / faceInfo2.getFaceWidth();
                        faceLocPoint2 = PointMath.transformPoint(faceInfo2.getLocPoint(), faceScale2, faceRotation2, face_layer.getLocationPoint());
                        outBitmap = BitmapUtils.drawSticker(outBitmap, face2, faceRotation2, faceScale2, faceLocPoint2);
                    }
                    // face layer 1
                    else {
                        faceRotation = face_layer.getAngleDegrees() - faceInfo1.getRotation();
                        faceScale = face_layer.getFaceWidthPixels() * 1.0f / faceInfo1.getFaceWidth();
                        faceLocPoint = PointMath.transformPoint(faceInfo1.getLocPoint(), faceScale, faceRotation, face_layer.getLocationPoint());
                        outBitmap = BitmapUtils.drawSticker(outBitmap, face1, faceRotation, faceScale, faceLocPoint);
                    }
                    break;
            }
        }
        return outBitmap;
    }

    /**
     * 逐帧绘制表情并编码为gif
     */
    public static ByteArrayOutputStream renderFaceAnimation(Context context, TJFace tjFace, Bitmap face, FaceInfo faceInfo, int w) {
        // Computed once, since every frame shares the template width.
        float bodyShotScale = w * 1.0f / tjFace.getWidth();

        // Declared outside the frame loop, so a face transform carries over: a material drawn
        // before its frame's face layer uses the last face layer of an earlier frame.
        Point faceLocPoint = null;
        float faceScale = 0;
        float faceRotation = 0;
        List<Bitmap> frames = new ArrayList<Bitmap>();
        for (int i = 0; i < tjFace.getTjFrames().size(); i++) {
            List<TJLayer> tjLayers = tjFace.getTjFrames().get(i).getTjLayers();
            // Each frame gets its own white canvas; nothing from the previous frame is drawn onto
            // it.
            Bitmap outBitmap = Bitmap.createBitmap(w, w, Bitmap.Config.RGB_565);
            Canvas outCanvas = new Canvas(outBitmap);
            outCanvas.drawColor(context.getResources().getColor(R.color.white));

            for (int j = 0; j < tjLayers.size(); j++) {
                Bitmap bg_bitmap;
                BackgroundLayerInfo bg;
                MaterialLayerInfo mat;
                FaceLayerInfo face_layer;
                switch (tjLayers.get(j).getNodeName()) {
                    case "TJBackgroundLayer":
                        bg = new BackgroundLayerInfo((TJBackgroudLayer) tjLayers.get(j), bodyShotScale);
                        bg_bitmap = loadFaceImage(context, bg.getTitle(), bg.getImageType());
                        if (bg_bitmap == null) {
                            continue;
                        }
                        float bg_scale = bg.getScaledWidth() * 1.0f / bg_bitmap.getWidth();
                        outBitmap = BitmapUtils.drawSticker(outBitmap, bg_bitmap, bg.getAngleDegrees(), bg_scale, bg.getCenterPoint());
                        break;
                    case "TJMaterialLayer":
                        mat = new MaterialLayerInfo((TJMaterialLayer) tjLayers.get(j), bodyShotScale);
                        bg_bitmap = loadFaceImage(context, mat.getTitle(), mat.getImageType());
                        if (bg_bitmap == null) {
                            continue;
                        }
                        float material_scale = mat.getScaledWidth() * 1.0f / bg_bitmap.getWidth();
                        // The same faceInfo serves every frame, so materials follow only the
                        // layer's own movement between frames.
                        Point materialPoint = PointMath.transformPoint(mat.getLocationPoint(), bodyShotScale, mat.getAngleDegrees(), faceInfo.getReferenceByIndex(mat.getReferenceObject()), faceLocPoint, faceScale, faceRotation);
                        outBitmap = BitmapUtils.drawSticker(outBitmap, bg_bitmap, mat.getAngleDegrees(), material_scale, materialPoint);
                        break;
                    case "TJFaceLayer":
                        face_layer = new FaceLayerInfo((TJFaceLayer) tjLayers.get(j), bodyShotScale);
                        faceRotation = face_layer.getAngleDegrees() - faceInfo.getRotation();
                        faceScale = face_layer.getFaceWidthPixels() * 1.0f / faceInfo.getFaceWidth();
                        faceLocPoint = PointMath.transformPoint(faceInfo.getLocPoint(), faceScale, faceRotation, face_layer.getLocationPoint());
                        outBitmap = BitmapUtils.drawSticker(outBitmap, face, faceRotation, faceScale, faceLocPoint);
                        break;
                }

            }
            // Finished frames stay in memory until encoding, so memory use grows with the frame
            // count and with w.
            frames.add(outBitmap);
        }

        // Frame time and per-frame repeat counts come from the template, and no colour is keyed
        // out.
        return FaceRenderer.encodeAnimation(frames, tjFace.getFrameTime(), tjFace.getFrameNumList(), false);
    }
}
